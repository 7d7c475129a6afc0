/*
 * Serializable holder for one indicator's result: its name, number, analysis text and suggestion
 * text. Each field is set and read through plain accessors with no checks.
 */
package kd.scm.pbd.business.ai.model;

import java.io.Serializable;

/**
 * 指标分析
 *
 */
public class PbdAIIndicatorAnalysis implements Serializable {
    /**
     * All four fields start as null and stay null until their setter runs; nothing is trimmed or
     * validated.
     */
    private String indicatorName;
    private String indicatorNumber;
    private String indicatorAnalysis;
    private String indicatorSuggestion;

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorNumber(String indicatorNumber) {
        this.indicatorNumber = indicatorNumber;
    }

    public String getIndicatorNumber() {
        return indicatorNumber;
    }

    public void setIndicatorAnalysis(String indicatorAnalysis) {
        this.indicatorAnalysis = indicatorAnalysis;
    }

    public String getIndicatorAnalysis() {
        return indicatorAnalysis;
    }

    public void setIndicatorSuggestion(String indicatorSuggestion) {
        this.indicatorSuggestion = indicatorSuggestion;
    }

    public String getIndicatorSuggestion() {
        return indicatorSuggestion;
    }

}
