/*
 * Describes one configurable option of a card. Options can nest through subOptionItemList.
 * getCardTpl builds them with the seven-argument constructor, leaving seriesData false and the
 * bind value fields null. Saved bind values are instead parsed from JSON into this class through
 * the no-argument constructor and setters. toString leaves out seriesData, bindValue and
 * bindValueDesc.
 */
package kd.scm.pbd.business.card.model;

import java.io.Serializable;
import java.util.List;

/**
 * @Description 看板配置项值实体
 */
public class PbdCardOptionItem implements Serializable {
    private static final long serialVersionUID = 1L;

    // 可选项key
    private String optionItemKey;
    // 数据类型 字符串，整数等
    private String optionItemType;
    // 是否是数组类型
    private boolean isArray;
    // 默认值
    private String defaultValue;
    // 是否系列数据
    private boolean seriesData=false;
    // 参数值
    private Object bindValue;
    // 参数值描述
    private String bindValueDesc;
    // 选项类型
    private String optionalType;
    // 数据绑定类型附件配置
    private PbdOptionalConfig optionalConfig;
    // 当前配置项的子配置
    private List<PbdCardOptionItem> subOptionItemList;

    public boolean isSeriesData() {
        return seriesData;
    }

    public void setSeriesData(boolean seriesData) {
        this.seriesData = seriesData;
    }

    public String getBindValueDesc() {
        return bindValueDesc;
    }

    public void setBindValueDesc(String bindValueDesc) {
        this.bindValueDesc = bindValueDesc;
    }

    public Object getBindValue() {
        return bindValue;
    }

    public void setBindValue(Object bindValue) {
        this.bindValue = bindValue;
    }

    /**
     * Null for items built with the no-argument constructor and no sub-options in the JSON.
     * getCardTpl gives each item its own mutable list and appends child items to it.
     */
    public List<PbdCardOptionItem> getSubOptionItemList() {
        return subOptionItemList;
    }

    public void setSubOptionItemList(List<PbdCardOptionItem> subOptionItemList) {
        this.subOptionItemList = subOptionItemList;
    }

    public String getOptionItemKey() {
        return optionItemKey;
    }

    public void setOptionItemKey(String optionItemKey) {
        this.optionItemKey = optionItemKey;
    }


    public String getOptionItemType() {
        return optionItemType;
    }

    public void setOptionItemType(String optionItemType) {
        this.optionItemType = optionItemType;
    }

    /**
     * Under JavaBeans naming, isArray and setArray expose this field as a property named array.
     */
    public boolean isArray() {
        return isArray;
    }

    public void setArray(boolean array) {
        isArray = array;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getOptionalType() {
        return optionalType;
    }

    public void setOptionalType(String optionalType) {
        this.optionalType = optionalType;
    }

    public PbdOptionalConfig getOptionalConfig() {
        return optionalConfig;
    }

    public void setOptionalConfig(PbdOptionalConfig optionalConfig) {
        this.optionalConfig = optionalConfig;
    }

    /**
     * Takes the caller's sub-option list as it is, so items later added to that list appear under
     * this item.
     */
    public PbdCardOptionItem(String optionItemKey, String optionItemType, boolean isArray, String defaultValue, String optionalType, PbdOptionalConfig optionalConfig, List<PbdCardOptionItem> subOptionItemList) {
        this.optionItemKey = optionItemKey;
        this.optionItemType = optionItemType;
        this.isArray = isArray;
        this.defaultValue = defaultValue;
        this.optionalType = optionalType;
        this.optionalConfig = optionalConfig;
        this.subOptionItemList = subOptionItemList;
    }

    /**
     * Used when saved bind values are parsed into this class; every field keeps its default until
     * set.
     */
    public PbdCardOptionItem() {
    }

    @Override
    public String toString() {
        return "PbdCardOptionItem{" +
                "optionItemKey='" + optionItemKey + '\'' +
                ", optionItemType='" + optionItemType + '\'' +
                ", isArray=" + isArray +
                ", defaultValue='" + defaultValue + '\'' +
                ", optionalType='" + optionalType + '\'' +
                ", optionalConfig=" + optionalConfig +
                ", optionItemList=" + subOptionItemList +
                '}';
    }
}
