/*
 * Builds radar chart data: rather than one entry per dimension row, it returns a single series
 * entry whose value list holds each bound indicator's head value, in binding order.
 */
package kd.scm.pbd.business.card.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.indicator.model.PbdDimValue;

public class PbdRaderCardTplParseService extends PbdIndicatorCardTplParseService{
    @Override
    public List<Object> bindData(List<Object> indicatorIds, Map<PbdDimValue, Map<Long, Object>> chartDatas
            , PbdCardOptionItem cardOptionItem, PbdCardOptionData cardOptionData) {
        List<Object> res = new ArrayList<>();
        Map<String, Object> valueObj = new HashMap<>();
        List<Object> values = new ArrayList<>(indicatorIds.size());
        for (Object indicatorId : indicatorIds) {
            // An indicator with no head value contributes an empty string, so each position still
            // lines up with its id.
            values.add(cardOptionData.getHeadChartData().getOrDefault(indicatorId, ""));
        }
        valueObj.put("value", values);
        res.add(valueObj);
        return res;
    }
}
