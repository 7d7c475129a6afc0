/*
 * Passes extension data into an indicator calculation: a map of named variables that plugins read,
 * and an extension service object. The map starts empty and the service stays null until it is
 * set.
 */
package kd.scm.pbd.business.indicator.model;

import java.util.HashMap;
import java.util.Map;

import kd.scm.pbd.business.indicator.service.PbdIndicatorExtensionService;

/**
 * 指标计算扩展插件上下文
 */
public class PbdIndicatorCalExtContext {

    /**
     * 扩展参数变量
     * <p>
     * 配合插件使用，插件获取变量。
     * </p>
     */
    private Map<String, Object> extVarMap = new HashMap<>();

    /**
     * Extension service handed to plugins. It stays null unless setIndicatorExtensionService is
     * called, so readers must check it.
     */
    private PbdIndicatorExtensionService indicatorExtensionService;

    public PbdIndicatorExtensionService getIndicatorExtensionService() {
        return indicatorExtensionService;
    }

    public void setIndicatorExtensionService(PbdIndicatorExtensionService indicatorExtensionService) {
        this.indicatorExtensionService = indicatorExtensionService;
    }

    public Map<String, Object> getExtVarMap() {
        return extVarMap;
    }

    public void setExtVarMap(Map<String, Object> extVarMap) {
        this.extVarMap = extVarMap;
    }
}
