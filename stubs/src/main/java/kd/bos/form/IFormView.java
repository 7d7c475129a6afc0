// Stand-in for the platform's form view: the page a form runs in, which can open other forms.
package kd.bos.form;

public interface IFormView {

    String getPageId();

    void showForm(FormShowParameter parameter);
}
