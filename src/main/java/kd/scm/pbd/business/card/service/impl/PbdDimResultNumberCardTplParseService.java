/*
 * Supplies a number card's value by taking the first map among the chart data values and reading
 * the entry for the first indicator id from it.
 */
package kd.scm.pbd.business.card.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.indicator.model.PbdDimValue;

/**
 * 取第一个维度组合下第一个指标的数值
 */
public class PbdDimResultNumberCardTplParseService extends PbdIndicatorCardTplParseService {

    @Override
    public Object bindData(List<Object> indicatorIds, Map<PbdDimValue, Map<Long, Object>> chartDatas, PbdCardOptionItem cardOptionItem, PbdCardOptionData cardOptionData) {
        // Returns null for no ids or no chart data; a null indicatorIds list would throw here
        // instead.
        if (indicatorIds.isEmpty() || chartDatas == null || chartDatas.size() <= 0) {
            return null;
        }
        // Which combination counts as first follows the map's iteration order, so a HashMap with
        // several entries gives no fixed choice.
        Map<Long, Object> firstChartData = new ArrayList<>(chartDatas.values()).get(0);
        return firstChartData.get(indicatorIds.get(0));
    }
}
