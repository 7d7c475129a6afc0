/*
 * Holds state shared across one indicator calculation run: a flag for whether dimension matches
 * are tried before loading raw data, a map from input key to results already computed, and a map
 * of input variables. The result map starts as a ConcurrentHashMap while inputVarMap is a plain
 * HashMap. setKey2ResultMap can swap the former for any Map type.
 */
package kd.scm.pbd.business.indicator.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 指标计算中间数据上下文
 */
public class PbdIndicatorCalContext {

    /**
     * 是否先匹配维度，再计算。true: 先匹配维度，有匹配结果时，不加载原始数据计算，false:直接加载数据计算
     */
    private boolean forwardMatch = true;
    /**
     * 记录历史输入-结果
     */
    private Map<String, PbdIndicatorResult> key2ResultMap = new ConcurrentHashMap<>();

    /**
     * Named input variables for the calculation. The map starts empty and, unlike key2ResultMap,
     * accepts a null key.
     */
    private Map<String, Object> inputVarMap = new HashMap<>();

    public Map<String, Object> getInputVarMap() {
        return inputVarMap;
    }

    public void setInputVarMap(Map<String, Object> inputVarMap) {
        this.inputVarMap = inputVarMap;
    }

    public Map<String, PbdIndicatorResult> getKey2ResultMap() {
        return key2ResultMap;
    }

    public void setKey2ResultMap(Map<String, PbdIndicatorResult> key2ResultMap) {
        this.key2ResultMap = key2ResultMap;
    }

    public boolean isForwardMatch() {
        return forwardMatch;
    }

    public void setForwardMatch(boolean forwardMatch) {
        this.forwardMatch = forwardMatch;
    }
}
