// Stand-in for the platform's client view proxy: the browser side of a form; no member is called here.
package kd.bos.form;

public interface IClientViewProxy {
}
