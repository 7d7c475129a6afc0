/*
 * A static facade in which every method passes its arguments unchanged to the same-named method of
 * kd.scm.common.costmodel.PbdCostModelSpreadService and returns that result. It keeps no state and
 * adds no checks, so behavior, null handling and exceptions are exactly those of the common
 * implementation.
 */
package kd.scm.pbd.business;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;

public class PbdCostModelSpreadService{
	public static String createSpreadModel(DynamicObject model) {
		return kd.scm.common.costmodel.PbdCostModelSpreadService.createSpreadModel(model);
	}

	public static Map<String, Object> getSpreadModel(DynamicObject model) {
		return kd.scm.common.costmodel.PbdCostModelSpreadService.getSpreadModel(model);
	}

	/**
	 * Tree nodes here are kd.scm.common.costmodel.CostModelEntryInfo, not the CostModelEntryInfo
	 * in this package, so instances of the local class cannot be passed in.
	 */
	public static void createFirstRow(IClientViewProxy view, String spreadKey, List<kd.scm.common.costmodel.CostModelEntryInfo> roots) {
		kd.scm.common.costmodel.PbdCostModelSpreadService.createFirstRow(view, spreadKey, roots);
	}

	/**
	 * cusRows is a raw Map, so its key and value types are unchecked here and are interpreted only
	 * by the delegate.
	 */
	public static String createSpreadModelBysup(DynamicObject model, Map cusRows) {
		return kd.scm.common.costmodel.PbdCostModelSpreadService.createSpreadModelBysup(model, cusRows);
	}

	public static String createSpreadModelByShowSupperPrice(DynamicObject model, Map cusRows, DynamicObjectCollection cols) {
		return kd.scm.common.costmodel.PbdCostModelSpreadService.createSpreadModelByShowSupperPrice(model, cusRows, cols);
	}

	public static List<kd.scm.common.costmodel.CostModelEntryInfo> buildEntryTree(DynamicObjectCollection entrys,int maxdepth) {
		return kd.scm.common.costmodel.PbdCostModelSpreadService.buildEntryTree(entrys, maxdepth);
	}

	public static int countLeaves(kd.scm.common.costmodel.CostModelEntryInfo node, int maxdeep) {
		return kd.scm.common.costmodel.PbdCostModelSpreadService.countLeaves(node, maxdeep);
	}

	/**
	 * modelMap is likewise a raw Map, passed through unchanged together with spreadJson and
	 * billname.
	 */
	public static DynamicObject spreadJsonParse(String spreadJson, String billname, Map modelMap) {
		return kd.scm.common.costmodel.PbdCostModelSpreadService.spreadJsonParse(spreadJson, billname, modelMap);
	}

	public static LinkedHashMap<String, Object> getcusCols() {
		return kd.scm.common.costmodel.PbdCostModelSpreadService.getcusCols();
	}

	public static List<kd.scm.common.costmodel.CostModelEntryInfo> getAllnodes(DynamicObjectCollection entrys, int maxdepth) {
		return kd.scm.common.costmodel.PbdCostModelSpreadService.getAllnodes(entrys, maxdepth);
	}

	public static kd.scm.common.costmodel.CostModelEntryInfo createEntryInfo(DynamicObject entry,int maxdepth) {
		return kd.scm.common.costmodel.PbdCostModelSpreadService.createEntryInfo(entry, maxdepth);
	}
}
