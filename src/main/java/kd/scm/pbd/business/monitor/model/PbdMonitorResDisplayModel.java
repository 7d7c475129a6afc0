/*
 * Serializable view model for showing one monitor result on a page. It identifies the scheme, the
 * result, the dimension and dimension value, the update time, and the checked bill with its form.
 * It also carries the overall score and risk level, lists of check-result and check-item display
 * rows, and head card data in two separate objects. Both lists start empty rather than null, so
 * readers can iterate without null checks unless a setter passes null. The class has only plain
 * accessors.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 监控结果展示对象
 */
public class PbdMonitorResDisplayModel implements Serializable {

    /**
     * Fixed version id; changing it breaks deserialization of stored instances.
     */
    private static final long serialVersionUID = 456789745451L;

    /**
     * 检测方案Id
     */
    private Long monitorSchemeId;

    /**
     * 检测方案名称
     */
    private String monitorSchemeName;

    /**
     * 检测结果Id
     */
    private Long monitorResultId;

    /**
     * 检测维度Id
     */
    private Long dimId;

    /**
     * 维度值名称
     */
    private String dimValueName;

    /**
     * 维度值ID
     */
    private String dimValueId;

    /**
     * 更新时间
     */
    private Date updateTime;


    /**
     * Starts as an empty ArrayList; the getter returns this live list, so callers may append rows
     * directly.
     */
    private List<PbdCheckResultDisplayInfo> checkResultDisplayInfoList = new ArrayList<>();

    private List<PbdCheckItemDisplayInfo> checkItemDisplayInfos = new ArrayList<>();

    /**
     * Null until set, so display code must handle a missing score.
     */
    private BigDecimal score;

    /**
     * risklevelid is a primitive long (0 when unset), unlike the boxed ids above, which read null.
     */
    private long risklevelid;

    private String risklevelname;

    /**
     * 被检测单据Id
     */
    private Long targetBillId;

    /**
     * 被检测业务平台formId
     */
    private String targetFormId;

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public long getRisklevelid() {
        return risklevelid;
    }

    public void setRisklevelid(long risklevelid) {
        this.risklevelid = risklevelid;
    }

    public String getRisklevelname() {
        return risklevelname;
    }

    public void setRisklevelname(String risklevelname) {
        this.risklevelname = risklevelname;
    }

    public Long getMonitorResultId() {
        return monitorResultId;
    }

    public void setMonitorResultId(Long monitorResultId) {
        this.monitorResultId = monitorResultId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getMonitorSchemeId() {
        return monitorSchemeId;
    }

    public void setMonitorSchemeId(Long monitorSchemeId) {
        this.monitorSchemeId = monitorSchemeId;
    }

    public String getMonitorSchemeName() {
        return monitorSchemeName;
    }

    public void setMonitorSchemeName(String monitorSchemeName) {
        this.monitorSchemeName = monitorSchemeName;
    }

    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }

    /**
     * Kept as a String although dimId is a Long, so callers convert any numeric dimension value
     * before setting it.
     */
    public String getDimValueId() {
        return dimValueId;
    }

    public void setDimValueId(String dimValueId) {
        this.dimValueId = dimValueId;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Holds one head card display object; the getter is spelled getheadCardCompDisplayInfo and
     * callers must use that exact name.
     */
    private PbdHeadCompDisplayInfo headCardCompDisplayInfos;

    public PbdHeadCompDisplayInfo getheadCardCompDisplayInfo() {
        return headCardCompDisplayInfos;
    }

    public void setHeadCardCompDisplayInfo(PbdHeadCompDisplayInfo headCardCompDisplayInfos) {
        this.headCardCompDisplayInfos = headCardCompDisplayInfos;
    }


    public List<PbdCheckResultDisplayInfo> getCheckResultDisplayInfoList() {
        return checkResultDisplayInfoList;
    }

    public void setCheckResultDisplayInfoList(List<PbdCheckResultDisplayInfo> checkResultDisplayInfoList) {
        this.checkResultDisplayInfoList = checkResultDisplayInfoList;
    }

    public List<PbdCheckItemDisplayInfo> getCheckItemDisplayInfos() {
        return checkItemDisplayInfos;
    }

    public void setCheckItemDisplayInfos(List<PbdCheckItemDisplayInfo> checkItemDisplayInfos) {
        this.checkItemDisplayInfos = checkItemDisplayInfos;
    }




    /**
     * Separate from headCardCompDisplayInfos; setting one does not fill the other.
     */
    private PbdHeadCardCompData headCardCompData;


    public PbdHeadCardCompData getHeadCardCompData() {
        return headCardCompData;
    }

    public void setHeadCardCompData(PbdHeadCardCompData headCardCompData) {
        this.headCardCompData = headCardCompData;
    }

    /**
     * Long here, whereas PbdMonitorCtrlResult stores the target id as Object.
     */
    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(String targetFormId) {
        this.targetFormId = targetFormId;
    }
}
