// Stand-in for the platform's form show types: how a form is opened.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage,
    Modal,
    NonModal,
    Floating
}
