/*
 * Reduced form of the header card data that carries only the monitor result colour, serializable
 * with a fixed version id and a single accessor pair.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;

public class PbdHeadCardCompSlimData implements Serializable {

    private static final long serialVersionUID = 456789745453l;

    private String monitorResultColor;

    public String getMonitorResultColor() {
        return monitorResultColor;
    }

    public void setMonitorResultColor(String monitorResultColor) {
        this.monitorResultColor = monitorResultColor;
    }
}
