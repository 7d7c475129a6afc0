/*
 * Defines how a card component is turned into option data. parse builds a PbdCardOptionData from a
 * component and a parse input. bindData computes the value of one option item from indicator ids
 * and from chart data keyed by dimension value, with access to the option data built so far.
 */
package kd.scm.pbd.business.card.service;

import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.indicator.model.PbdDimValue;

public interface PbdCardTplParseService {
    /**
     * 解析数据
     */
    PbdCardOptionData parse(PbdCardComp comp, PbdCardParseInput input);

    /**
     * 组件项绑定数据
     */
    Object bindData(List<Object> indicatorIds, Map<PbdDimValue, Map<Long, Object>> chartDatas, PbdCardOptionItem cardOptionItem, PbdCardOptionData cardOptionData);

}
