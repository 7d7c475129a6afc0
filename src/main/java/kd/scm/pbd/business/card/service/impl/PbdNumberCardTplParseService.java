package kd.scm.pbd.business.card.service.impl;

import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.indicator.model.PbdDimValue;

public class PbdNumberCardTplParseService extends PbdIndicatorCardTplParseService{
    /**
     * Returns the first indicator's headChartData result, not per-dimension data, and ignores
     * chartDatas. parse fills that result from the calculation or from the chart data handed in.
     */
    @Override
    public Object bindData(List<Object> indicatorIds, Map<PbdDimValue, Map<Long, Object>> chartDatas
            , PbdCardOptionItem cardOptionItem, PbdCardOptionData cardOptionData) {
        Map<Long,Object> indicatorId2ResMap = cardOptionData.getHeadChartData();
        if(!indicatorIds.isEmpty()){
            return indicatorId2ResMap.get(indicatorIds.get(0));
        }
        return null;
    }
}
