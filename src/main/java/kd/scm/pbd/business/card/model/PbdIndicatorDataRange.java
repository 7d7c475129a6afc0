/*
 * Serializable value naming an indicator and the lower and upper bounds its data should be limited
 * to.
 */
package kd.scm.pbd.business.card.model;

import java.io.Serializable;

/**
 * Limits an indicator's data to the inclusive range from..to; a null bound leaves that side open.
 * Bounds must be Comparable with the indicator's values.
 */
public class PbdIndicatorDataRange implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed, so an absent id reads as null rather than 0.
     */
    private Long indicatorId;
    /**
     * Typed Object so a bound of any Comparable type can be held.
     */
    private Object from;
    private Object to;

    public Long getIndicatorId() {
        return indicatorId;
    }

    public Object getFrom() {
        return from;
    }

    public Object getTo() {
        return to;
    }

    /**
     * Leaves every field null.
     */
    public PbdIndicatorDataRange() {
    }
}
