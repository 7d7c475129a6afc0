// Stand-in for the platform's floating directions: where a floating form is placed.
package kd.bos.form;

public enum FloatingDirection {
    LeftCenter,
    RightCenter,
    Center
}
