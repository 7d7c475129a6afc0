/*
 * Display data for a header card component: its id and name, a list of item scores and a list of
 * item names, plus a colour and a result text. Both lists start empty and are set independently,
 * and nothing here ties their sizes together, so a caller pairing score i with name i must keep
 * them aligned itself.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PbdHeadCompDisplayInfo implements Serializable {

    private Long headCardCompId;

    private String headCardCompName;

    /**
     * Both lists start as empty ArrayLists; the setters store the caller's list by reference and
     * can set it to null.
     */
    private List<BigDecimal> itemScoreList = new ArrayList<>();

    private List<String> itemNameList = new ArrayList<>();

    private String displayColor;

    /**
     * displayColor and displayResult stay null until set.
     */
    private String displayResult;

    public Long getHeadCardCompId() {
        return headCardCompId;
    }

    public void setHeadCardCompId(Long headCardCompId) {
        this.headCardCompId = headCardCompId;
    }

    /**
     * Returns the stored headCardCompName, the same value getHeadCardCompName returns.
     */
    public String getDimValueId() {
        return headCardCompName;
    }

    public void setHeadCardCompName(String headCardCompName) {
        this.headCardCompName = headCardCompName;
    }

    public String getHeadCardCompName() {
        return headCardCompName;
    }

    public List<BigDecimal> getItemScoreList() {
        return itemScoreList;
    }

    public void setItemScoreList(List<BigDecimal> itemScoreList) {
        this.itemScoreList = itemScoreList;
    }

    public List<String> getItemNameList() {
        return itemNameList;
    }

    public void setItemNameList(List<String> itemNameList) {
        this.itemNameList = itemNameList;
    }

    public String getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(String displayColor) {
        this.displayColor = displayColor;
    }

    public String getDisplayResult() {
        return displayResult;
    }

    public void setDisplayResult(String displayResult) {
        this.displayResult = displayResult;
    }
}
