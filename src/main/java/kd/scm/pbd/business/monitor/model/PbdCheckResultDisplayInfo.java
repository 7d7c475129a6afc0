/*
 * Serializable display row for one check result, holding its name, id, display colour and a count,
 * with plain accessors and no logic.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;

public class PbdCheckResultDisplayInfo implements Serializable {

    private static final long serialVersionUID = 87564654L;

    private String checkResultName;

    private Long checkResultId;

    /**
     * Colour kept as the given string; no format is checked.
     */
    private String displayColor;

    /**
     * count is primitive and defaults to 0, while checkResultId is boxed and stays null until set.
     */
    private int count;

    public String getCheckResultName() {
        return checkResultName;
    }

    public void setCheckResultName(String checkResultName) {
        this.checkResultName = checkResultName;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(String displayColor) {
        this.displayColor = displayColor;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
