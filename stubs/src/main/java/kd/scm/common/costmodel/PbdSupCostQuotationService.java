// Stand-in for the platform's supplier cost-quotation service: no cost quotation form exists here, so nothing is built.
package kd.scm.common.costmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class PbdSupCostQuotationService {

    private PbdSupCostQuotationService() {
    }

    /** No cost quotation form exists here: nothing is saved. */
    public static List<DynamicObject> saveCostquobill(String spreadJson, Long costmodelid, Object quobillidobj,
            DynamicObject model, boolean istestcal) {
        return new ArrayList<>();
    }

    /** No cost quotation form exists here: nothing is saved. */
    public static List<DynamicObject> saveCostquobill(String spreadJson, Map quoentryidMap, Long costmodelid,
            Object quobillidobj, DynamicObject model, boolean istestcal) {
        return new ArrayList<>();
    }

    /** No cost quotation form exists here: null. */
    public static DynamicObject createCostquobill(DynamicObject bill, DynamicObject model, DynamicObject costModel,
            Map cusCols, JSONObject rowCells, Map quoentryidMap) {
        return null;
    }

    /** No cost quotation form exists here: the entry is left as it is. */
    public static void createCostquoEntry(DynamicObject costentry, Map cusCols, DynamicObject entry, JSONObject rowCells) {
    }

    /** Answers the entities as given. */
    public static DynamicObject[] processData(DynamicObject[] dataEntities) {
        return dataEntities;
    }
}
