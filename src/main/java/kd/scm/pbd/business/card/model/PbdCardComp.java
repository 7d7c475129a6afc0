/*
 * Holds the settings of one workbench card, filled in by PbdCardModelBuilder either in full or in
 * the preview form. The full form sets option items, plugin, sorts, limit and main indicator. The
 * preview form sets only name, template, form id, example template and the preview flag. The data
 * range and sort lists start empty, so their getters return non-null lists unless a setter is
 * given null.
 */
package kd.scm.pbd.business.card.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description 工作台卡片组件实体
 */
public class PbdCardComp implements Serializable {
    private static final long serialVersionUID = 1L;

    // 卡片组件插件
    private String plugin;
    // 卡片模板ID
    private Long cardTplId;
    // 卡片标识，用于关联对应的表单标识
    private String cardFormId;
    // 卡片标题
    private String cardName;
    // 是否需要指标结果展示
    private Boolean cardShowIndicatorResult;
    // 卡片配置项值内容
    private List<PbdCardOptionItem> cardOptionItems;
    // 数据范围
    private List<PbdIndicatorDataRange> indicatorDataRanges = new ArrayList<>();
    // 数据排序
    private List<PbdIndicatorDataSort> indicatorDataSorts = new ArrayList<>();
    // 记录数
    private int limit;
    // 是否预览卡片
    private boolean preview = false;
    // 卡片模版样式字符串
    private String exampleTpl;
    // 相关指标
    private Long mainIndicator;
    /**
     * This is a primitive, so it reads 0 whenever the builder found no template on the record.
     */
    private long cardCompId;

    public boolean isPreview() {
        return preview;
    }

    /**
     * Set to true only by the preview mapper; cards built by the full mapper keep false.
     */
    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public String getExampleTpl() {
        return exampleTpl;
    }

    public void setExampleTpl(String exampleTpl) {
        this.exampleTpl = exampleTpl;
    }

    public String getCardFormId() {
        return cardFormId;
    }

    public void setCardFormId(String cardFormId) {
        this.cardFormId = cardFormId;
    }

    public Long getCardTplId() {
        return cardTplId;
    }

    public void setCardTplId(Long cardTplId) {
        this.cardTplId = cardTplId;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public List<PbdIndicatorDataRange> getIndicatorDataRanges() {
        return indicatorDataRanges;
    }

    public void setIndicatorDataRanges(List<PbdIndicatorDataRange> indicatorDataRanges) {
        this.indicatorDataRanges = indicatorDataRanges;
    }

    public List<PbdIndicatorDataSort> getIndicatorDataSorts() {
        return indicatorDataSorts;
    }

    public void setIndicatorDataSorts(List<PbdIndicatorDataSort> indicatorDataSorts) {
        this.indicatorDataSorts = indicatorDataSorts;
    }

    /**
     * A value of 0 means no positive limit was stored, because the builder copies only values
     * above zero.
     */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Null unless the record had non-blank bind value JSON.
     */
    public List<PbdCardOptionItem> getCardOptionItems() {
        return cardOptionItems;
    }

    public void setCardOptionItems(List<PbdCardOptionItem> cardOptionItems) {
        this.cardOptionItems = cardOptionItems;
    }

    public long getCardCompId() {
        return cardCompId;
    }

    public void setCardCompId(long cardCompId) {
        this.cardCompId = cardCompId;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    /**
     * This is a Boolean, so it is null when the template lacks the showindicatorresult property.
     */
    public Boolean getCardShowIndicatorResult() {
        return cardShowIndicatorResult;
    }

    public void setCardShowIndicatorResult(Boolean cardShowIndicatorResult) {
        this.cardShowIndicatorResult = cardShowIndicatorResult;
    }

    public Long getMainIndicator() {
        return mainIndicator;
    }

    public void setMainIndicator(Long mainIndicator) {
        this.mainIndicator = mainIndicator;
    }


}
