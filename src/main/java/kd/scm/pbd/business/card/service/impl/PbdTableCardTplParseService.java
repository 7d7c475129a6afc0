/*
 * Shapes indicator-bound data as a table: a headers list and a datas list with one row per
 * non-empty dimension value and one cell per bound indicator.
 */
package kd.scm.pbd.business.card.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.indicator.model.PbdDimValue;

public class PbdTableCardTplParseService extends PbdIndicatorCardTplParseService{
    @Override
    public Object bindData(List<Object> indicatorIds, Map<PbdDimValue, Map<Long, Object>> chartDatas
            , PbdCardOptionItem cardOptionItem, PbdCardOptionData cardOptionData) {
        Map<String, List<Object>> resultMap = new HashMap<>(6);
        List<Object> datas = new ArrayList<>(chartDatas.size() << 2);
        List<Object> headers = new ArrayList<>(indicatorIds.size() + 1);
        // With no bound ids, both lists stay empty but are still returned under their keys.
        if (!ObjectUtils.isEmpty(indicatorIds)) {
            // The header starts with a localized dimension column title, then the names split from
            // the item's comma-separated bindValueDesc. These names are not matched against
            // indicatorIds, so headers line up with the cells only when both list the same
            // indicators in the same order.
            String message = ResManager.loadKDString("维度值","PbdTableCardTplParseService_0","scm-pbd-business");
            headers.add(message);
            cardOptionItem.getBindValue();
            String indicatornamestr = cardOptionItem.getBindValueDesc();
            String[] indicatornames = indicatornamestr == null ? new String[0] : indicatornamestr.split(",");
            if(indicatornames.length > 0){
                for(String indicatorname : indicatornames)
                {
                    headers.add(indicatorname);
                }
            }
            chartDatas.forEach((key, value) -> {
                if (!key.equals(PbdDimValue.EMPTY_DIM_VALUE)) {
                    List<Object> row = new ArrayList<>(indicatorIds.size() + 1);
                    PbdDimValue dim = key;
                    Map<Long, Object> datavalue = value;
                    // A row shows the dimension's raw value, not its name, followed by each
                    // indicator's value, or an empty string when it is missing. The cast requires
                    // every id to be a Long, which the base class ensures when it converts bound
                    // ids.
                    row.add(dim.getValue());
                    for(Object indicatorId:indicatorIds)
                    {
                        row.add(datavalue == null ? "" : datavalue.getOrDefault((Long)indicatorId, ""));
                    }
                    datas.add(row);
                }
            });


        }
        resultMap.put("datas", datas);
        resultMap.put("headers", headers);
        return resultMap;
    }
}
