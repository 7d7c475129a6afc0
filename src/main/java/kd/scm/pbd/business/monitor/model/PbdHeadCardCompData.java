/*
 * Data for a header card component: the monitor result colour and name, the component id and a
 * show flag, exposed through plain accessors only.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;

public class PbdHeadCardCompData implements Serializable {

    /**
     * Colour and name are stored as given strings and are null until set.
     */
    private String monitorResultColor;

    private String monitorResultName;

    private Long headCardCompId;

    /**
     * Boxed Boolean, so it can be null as well as true or false; unboxing it in a condition such
     * as if (getHeadCardShow()) throws NullPointerException when it was never set.
     */
    private Boolean headCardShow;

    public void setHeadCardCompId(Long headCardCompId) {
        this.headCardCompId = headCardCompId;
    }

    public Long getHeadCardCompId() {
        return headCardCompId;
    }

    public void setMonitorResultColor(String monitorResultColor) {
        this.monitorResultColor = monitorResultColor;
    }

    public String getMonitorResultColor() {
        return monitorResultColor;
    }

    public void setMonitorResultName(String monitorResultName) {
        this.monitorResultName = monitorResultName;
    }

    public String getMonitorResultName() {
        return monitorResultName;
    }

    public void setHeadCardShow(Boolean headCardShow) {
        this.headCardShow = headCardShow;
    }

    public Boolean getHeadCardShow() {
        return headCardShow;
    }
}
