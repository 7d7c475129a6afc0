/*
 * Builds a gauge card's data as a one-element list holding a map with the first indicator's name
 * and its value. The indicator is looked up by id through PbdIndicatorModelBuilder, and the value
 * is read from the option data's head chart data.
 */
package kd.scm.pbd.business.card.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;

/**
 * 仪表盘：取第一个指标的名称及其在表头图表数据中的值
 */
public class PbdGaugeCardTplParseService extends PbdIndicatorCardTplParseService {
    @Override
    public List<Object> bindData(List<Object> indicatorIds, Map<PbdDimValue, Map<Long, Object>> chartDatas, PbdCardOptionItem cardOptionItem, PbdCardOptionData cardOptionData) {
        // The result always holds exactly one map, which stays empty when there are no ids or the
        // indicator is not found.
        List<Object> res = new ArrayList<>();
        Map<String, Object> valueObj = new HashMap<>();

        if (!indicatorIds.isEmpty()) {
            Object indicatorId = indicatorIds.get(0);
            // The cast assumes ids arrive as Long; any other type throws ClassCastException.
            PbdIndicator indicator = PbdIndicatorModelBuilder.create().getIndicatorById((Long)indicatorId);
            if (indicator != null) {
                valueObj.put("name", indicator.getName());
                // A missing head chart entry yields an empty string rather than null.
                valueObj.put("value", cardOptionData.getHeadChartData().getOrDefault(indicatorId, ""));
            }
        }
        res.add(valueObj);
        return res;
    }
}
