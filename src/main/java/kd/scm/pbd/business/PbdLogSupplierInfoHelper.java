/*
 * Creates, renames and looks up logistics supplier records of the "pur_logsupplier" entity.
 * Creation builds a new record from the "number" and "name" map entries, saves it with the
 * "ishasright" option, then submits and audits it. Renaming loads a record and writes it back only
 * when its Chinese name differs. The two lookups each return the id of one matching row, by number
 * or by name, or null when nothing matches. The methods share no state and can be called in any
 * order.
 */
package kd.scm.pbd.business;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public final class PbdLogSupplierInfoHelper {

	/**
	 * Returns the new id only when the save succeeds, otherwise null. The submit and audit results
	 * are not checked, so the saved id is returned even if either step fails. Missing "number" or
	 * "name" keys leave null values in the record.
	 */
	public static Long saveLogisticsSupplierInfo(Map<String, String> paramMap){
		Long LogisticsSupplierId = null;
		String number = paramMap.get("number");
		String name = paramMap.get("name");
		
		DynamicObject logsupplier = BusinessDataServiceHelper.newDynamicObject("pur_logsupplier");
		logsupplier.set("number", number);
		logsupplier.set("name", new LocaleString(Lang.zh_CN.toString(), name));
		logsupplier.set("remark", "auto import");
		logsupplier.set("status", "A");
		logsupplier.set("enable", "1");
		logsupplier.set("creator", 1L);
		logsupplier.set("modifier", 1L);

		// Save, submit and audit all get "ishasright" set to "true"; submit and audit each receive
		// their own copy of the option.
		OperateOption operateOption = OperateOption.create();
		operateOption.setVariableValue("ishasright", String.valueOf(true));
		OperationResult saveOperate = SaveServiceHelper.saveOperate("pur_logsupplier", new DynamicObject[] { logsupplier }, operateOption);
		if (saveOperate.isSuccess()) {
			// Exactly one record was saved, so the first success pk id is the new record's id.
			LogisticsSupplierId = Long.parseLong(saveOperate.getSuccessPkIds().get(0).toString());
			OperationServiceHelper.executeOperate("submit", "pur_logsupplier", new Object[] { LogisticsSupplierId }, operateOption.copy());
			OperationServiceHelper.executeOperate("audit", "pur_logsupplier", new Object[] { LogisticsSupplierId }, operateOption.copy());
		}
		
		return LogisticsSupplierId;
	}
	
	/**
	 * The name must not be null, because equalsIgnoreCase is called on it. Case differences alone
	 * trigger no save: renaming "ABC" to "abc" writes nothing.
	 */
	public static void updateLogisticsSupplierInfo(Long logisticsSupplierId, String name){
		
		DynamicObject logsupplier = BusinessDataServiceHelper.loadSingle(logisticsSupplierId, "pur_logsupplier");
		
		if(!name.equalsIgnoreCase(logsupplier.getLocaleString("name").getLocaleValue_zh_CN())) {
			logsupplier.set("name", new LocaleString(Lang.zh_CN.toString(), name));
			logsupplier.set("modifier", 1L);
			logsupplier.set("modifytime", TimeServiceHelper.now());
			logsupplier.set("remark", "auto update");
			SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] { logsupplier });
		}
		
		
	}
	
	/**
	 * The query asks for one row ordered by id, so if several records share the number, the lowest
	 * id wins. No match leaves the result null.
	 */
	public static Long getLogisticsSupplierIdForNumber(String LogisticsNum){
		Long LogisticsSupplierId = null;
		
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_logsupplier", "id",
					new QFilter[] { new QFilter("number", "=", LogisticsNum) }, "id", 1)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				LogisticsSupplierId = row.getLong("id");
			}
		}
		
		return LogisticsSupplierId;
	}
	
	/**
	 * The match is on the exact stored name, with the same one-row, lowest-id rule as the number
	 * lookup.
	 */
	public static Long getLogisticsSupplierIdForName(String LogisticsName){
		Long LogisticsSupplierId = null;
		
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_logsupplier", "id",
					new QFilter[] { new QFilter("name", "=", LogisticsName) }, "id", 1)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				LogisticsSupplierId = row.getLong("id");
			}
		}
		
		return LogisticsSupplierId;
	}
}
