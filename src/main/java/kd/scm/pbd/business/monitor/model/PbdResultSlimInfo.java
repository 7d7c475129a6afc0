/*
 * Serializable pair of a check result's name and its display color; both stay null until set.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;

public class PbdResultSlimInfo  implements Serializable {
    private static final long serialVersionUID = 87564655L;
    private String checkResultName;
    private String displayColor;

    public String getCheckResultName() {
        return checkResultName;
    }

    public void setCheckResultName(String checkResultName) {
        this.checkResultName = checkResultName;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(String displayColor) {
        this.displayColor = displayColor;
    }
}
