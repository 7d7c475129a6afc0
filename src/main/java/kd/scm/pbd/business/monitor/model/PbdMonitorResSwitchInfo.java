/*
 * Serializable state a result page keeps in order to switch between monitor schemes or analysis
 * dimensions. It stores the currently selected scheme, dimension and dimension value, plus a
 * two-level lookup from scheme id to dimension id to result id.
 */
package kd.scm.pbd.business.monitor.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 检测结果页面切换方案或切换分析维度切换需要的切换数据
 */
public class PbdMonitorResSwitchInfo implements Serializable {

    private static final long serialVersionUID = 78798544L;

    /**
     * 当前检测方案的id
     */
    private Long currentMonitorSchemeId;
    /**
     * 当前选中的分析维度的id
     */
    private Long currentDimId;

    /**
     * 当前选中的分析维度值的id
     */
    private Object currentDimValueId;

    /**
     * 结果id所在schemeId和dimId所在的Map
     */
    private Map<Long, Map<Long, Long>> schemeId2DimId2ResultIdMap = new LinkedHashMap<>();

    public Long getCurrentMonitorSchemeId() {
        return currentMonitorSchemeId;
    }

    public void setCurrentMonitorSchemeId(Long currentMonitorSchemeId) {
        this.currentMonitorSchemeId = currentMonitorSchemeId;
    }

    public Long getCurrentDimId() {
        return currentDimId;
    }

    public void setCurrentDimId(Long currentDimId) {
        this.currentDimId = currentDimId;
    }

    /**
     * Typed Object, so a dimension value of any id type can be selected.
     */
    public Object getCurrentDimValueId() {
        return currentDimValueId;
    }

    public void setCurrentDimValueId(Object currentDimValueId) {
        this.currentDimValueId = currentDimValueId;
    }

    /**
     * Returns the live map. The outer map keeps schemes in insertion order. Example: with {10 ->
     * {20 -> 30}}, get(10L).get(20L) yields result 30, while get(11L).get(20L) throws a
     * NullPointerException because the scheme is missing.
     */
    public Map<Long, Map<Long, Long>> getSchemeId2DimId2ResultIdMap() {
        return schemeId2DimId2ResultIdMap;
    }

    public void setSchemeId2DimId2ResultIdMap(Map<Long, Map<Long, Long>> schemeId2DimId2ResultIdMap) {
        this.schemeId2DimId2ResultIdMap = schemeId2DimId2ResultIdMap;
    }
}
