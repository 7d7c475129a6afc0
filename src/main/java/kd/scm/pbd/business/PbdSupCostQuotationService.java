/*
 * Each static method forwards its arguments unchanged to the same-named method of the common cost
 * model service and returns that result as is. No method adds checks, conversion or state. Null or
 * invalid arguments therefore reach the common implementation exactly as given, and its exceptions
 * pass through to the caller.
 */
package kd.scm.pbd.business;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>
 * 成本报价单服务，委托给 kd.scm.common.costmodel.PbdSupCostQuotationService
 */


public class PbdSupCostQuotationService {

    private static final Log log = LogFactory.getLog(PbdSupCostQuotationService.class);


    /**
     * <p>保存成本报价单</p>
     */

    public static List<DynamicObject> saveCostquobill(String spreadJson,  Map quoentryidMap,Long costmodelid,Object quobillidobj, DynamicObject model, boolean istestcal){
      return  kd.scm.common.costmodel.PbdSupCostQuotationService.saveCostquobill(spreadJson,  quoentryidMap,costmodelid,quobillidobj,  model,  istestcal);
    }

    /**
     * This overload has no quoentryidMap and calls the common overload with the matching parameter
     * list.
     */
    public static List<DynamicObject> saveCostquobill(String spreadJson,  Long costmodelid,Object quobillidobj, DynamicObject model, boolean istestcal){
        return  kd.scm.common.costmodel.PbdSupCostQuotationService.saveCostquobill(spreadJson,  costmodelid,quobillidobj,  model,  istestcal);
    }


    public static DynamicObject createCostquobill(DynamicObject bill, DynamicObject model, DynamicObject costModel, Map cusCols, JSONObject rowCells,  Map quoentryidMap) {
      return   kd.scm.common.costmodel.PbdSupCostQuotationService.createCostquobill( bill,  model,  costModel,  cusCols,  rowCells,   quoentryidMap);
    }

    /**
     * Returns nothing, so any effect of the call shows only in the objects passed in.
     */
    public static void createCostquoEntry(DynamicObject costentry, Map cusCols, DynamicObject entry, JSONObject rowCells) {

        kd.scm.common.costmodel.PbdSupCostQuotationService.createCostquoEntry(costentry,  cusCols,  entry,  rowCells);

    }

    /**
     * The returned array comes straight from the common service.
     */
    public static DynamicObject[] processData(DynamicObject[] dataEntities) {
        return kd.scm.common.costmodel.PbdSupCostQuotationService.processData( dataEntities);
    }
}
