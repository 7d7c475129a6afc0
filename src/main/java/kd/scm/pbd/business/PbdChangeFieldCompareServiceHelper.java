/*
 * Runs the "input" business rules for a supplier change bill ("srm_supplierchg") and gathers what
 * is needed to compare changed fields. It calls the pbd IBusinessRulesService through
 * DispatchServiceHelper, then reads the enabled input programmes and their rule configs to map
 * output field keys to display names. The result holds "link", "fieldmap" and "newData", or is
 * empty when the rule call does not succeed.
 */
package kd.scm.pbd.business;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PbdChangeFieldCompareServiceHelper {

    public static Map<String, Object> getDataMap(DynamicObject info) {
        Map<String, Object> dataMap = new HashMap<>(16);
        // Only the id is taken from the argument; the bill is loaded from the cache again by that
        // id.
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache(info.getLong("id"), "srm_supplierchg");
        Object result = DispatchServiceHelper.invokeBizService("scm", "pbd", "IBusinessRulesService", "input", new Object[] { dataEntity.getLong("org.id"), dataEntity.getDataEntityType().getName(), "input", dataEntity });
        if(null == result) {
            return dataMap;
        }
        Map<String, Object> map = (Map<String, Object>) result;
        Object success = map.get("success");
        // Only a Boolean true counts as success; a string "true", false or a missing flag all
        // return the empty map.
        if(success == null || !success.equals(true)) {
            return dataMap;
        }
        Object dataObj = map.get("data");
        if( !(dataObj instanceof DynamicObject)) {
            return dataMap;
        }
        DynamicObject newData = (DynamicObject)dataObj;
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("operator", "=", "input");
        qFilter.and("billentity", "=", dataEntity.getDataEntityType().getName());
        String selectProperties = "id,link.name";
        DynamicObjectCollection programmeDys = QueryServiceHelper.query("pbd_service_programme", selectProperties, new QFilter[] { qFilter });
        Set<Long> configids = new HashSet<>(16);
        String linkName = "";
        // If several programmes match, linkName ends up as the last row's link name; if none
        // match, it stays "".
        for(DynamicObject dynamicObject : programmeDys) {
            long id = dynamicObject.getLong("id");
            configids.add(id);
            linkName = dynamicObject.getString("link.name");
        }
        dataMap.put("link", linkName);
        qFilter = new QFilter("billid", "in", configids);
        // All configs of every matching programme are merged into one map; a target field that
        // appears more than once keeps the name from the last row read.
        DynamicObjectCollection pbdServiceRuleConfigs = QueryServiceHelper.query("pbd_service_rule_config", "outputsfieldmap.outputtargetfield outputtargetfield,outputsfieldmap.outputtargetfieldname outputtargetfieldname", qFilter.toArray());
        Map<String, String> fieldMap = new HashMap<>(16);
        for(DynamicObject row : pbdServiceRuleConfigs) {
            fieldMap.put(row.getString("outputtargetfield"), row.getString("outputtargetfieldname"));
        }
        // Added after the configured entries, so this localized label replaces any configured name
        // for "regcapital".
        fieldMap.put("regcapital", ResManager.loadKDString("注册资本", "PbdChangeFieldComparePlugin_0", "scm-pbd-formplugin", new Object[0]));
        dataMap.put("fieldmap", fieldMap);
        dataMap.put("newData", newData);
        return dataMap;
    }

}
