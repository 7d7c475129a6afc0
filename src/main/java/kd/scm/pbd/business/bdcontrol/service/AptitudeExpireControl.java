/*
 * Checks whether the suppliers on a bill have expired qualifications, and returns a result map for
 * each bill number. process reads the scheme and its bill-register record to find the field paths
 * for supplier, org and material. It then collects supplier ids and per-bill material and group
 * ids. An unsaved bill is read from the passed objects and a saved one from a database query.
 * checkAptitude flags suppliers whose qualification end date has passed. When the new-version
 * parameter is on, suppliers that pass that check are also tested by getMaterialAptitude against
 * the bill's materials and material groups. Each result holds success and, on failure, messageType
 * and message.
 */
package kd.scm.pbd.business.bdcontrol.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pbd.business.bdcontrol.IBasedataControl;

/**
 * 资质过期控制实现类
 *
 */
public class AptitudeExpireControl implements IBasedataControl {
	private static Log log = LogFactory.getLog(AptitudeExpireControl.class);

	/**
	 * Results are keyed by bill number and built only for bills where a supplier was found. A bill
	 * with no supplier value gets no entry.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public Map process(DynamicObject scheme, String billname, Set billidSet, DynamicObjectCollection objcol) {
		String messageType = "error"; // 消息类型
		String controlmode = scheme.getString("controlmode");//单据提交时,后台判断是否存在过期的资质  单据存在过期的资质
		//如果controlmode为1 处理为只警告，否则为错误。
		if ("1".equals(controlmode)) {
			messageType = "warning";
		}
		String tooltips = scheme.getString("tooltips");// 提示信息
		// The referenced pbd_billregister record has entry rows. Each row links a dimension to the
		// path of a field on the bill.
		Long billentityid = scheme.getLong("billentity.id");// 获取要管理的字段
		DynamicObject billentity = BusinessDataServiceHelper.loadSingle(billentityid, "pbd_billregister");
		log.info("获取pbd_billregister");
		// A row's basedatatype number decides which path it fills: supplier, org or material. A
		// later row of the same type overwrites an earlier one.
		DynamicObjectCollection entrys = billentity.getDynamicObjectCollection("entryentity");
		String supplierstr = null;
		String orgstr = null;
		String materialStr = null;
		for (DynamicObject row : entrys) {
			// dimension is dereferenced without a null check, so every register row needs one.
			DynamicObject dimension = row.getDynamicObject("dimension");
			DynamicObject basedatatype = dimension.getDynamicObject("basedatatype");
			if (basedatatype != null && "bd_supplier".equals(basedatatype.getString("number"))) {
				supplierstr = row.getString("billfield");
			} else if (basedatatype != null && "bos_org".equals(basedatatype.getString("number"))) {
				orgstr = row.getString("billfield");
			} else if (basedatatype != null && "bd_material".equals(basedatatype.getString("number"))) {
				materialStr = row.getString("billfield");
			}
		}

		// 准备单据编号与供应商的对应map和供应商id集合
		Map<String, String> supplieridMap = new HashMap<>(64);
		//供应商-物料/物料分组 存放map
		Map<String, Set<Long>> supplier_materialMap = new HashMap<>(64);
		Set<Long> supplieridSet = new HashSet<>(64);
		// Joins the scheme's own filter with an id filter on billidSet. Only the saved-bill branch
		// uses it.
		List<QFilter> qFilters = getFitler(scheme, billname, billidSet);
		// Only the first id picks the branch. next() throws NoSuchElementException on an empty
		// set, so billidSet must hold at least one id.
		Object pkid = billidSet.iterator().next();
		//判断单据是否已保存
		boolean exists = QueryServiceHelper.exists(billname, pkid);
		// A null or 0 id, or an id not yet in the database, means the bill is unsaved. Its data is
		// then taken from objcol in memory rather than queried.
		if (pkid == null || pkid.toString().equals("0") || !exists) {
			// The number of dot-separated parts gives the nesting depth. For example
			// "entryentity.supplier" gives size 2: an entry collection, then the supplier field on
			// each row.
			String[] supplierstrs = StringUtils.split(supplierstr, ".");
			int size = supplierstrs.length;
			String[] materialstrs = null;
			// materialsize stays 0 when no material dimension is registered. setMaterialMap then
			// matches no branch and records nothing.
			int materialsize = 0;
			if (null != materialStr) {
				materialstrs = StringUtils.split(materialStr, ".");
				materialsize = materialstrs.length;
			}
			for (DynamicObject bill : objcol) {
				// Each bill's materials are read from that bill only.
				DynamicObjectCollection billcol = new DynamicObjectCollection();
				billcol.add(bill);
				if (size == 1) {
					DynamicObject supplier = bill.getDynamicObject(supplierstrs[0]);
					if (supplier != null) {
						supplieridSet.add(Long.parseLong(supplier.getPkValue().toString()));
						supplieridMap.put(bill.getString("billno"), supplier.getPkValue().toString());
						// The key is the bill number followed by the supplier id as text, e.g.
						// "B001" + "123" gives "B001123". The saved branch and the later lookup
						// build the same form.
						String key = bill.getString("billno") + supplier.getString("id");
						setMaterialMap(supplier_materialMap, materialsize, materialstrs, billcol, key);
					}
				} else if (size == 2) {
					DynamicObjectCollection rows = bill.getDynamicObjectCollection(supplierstrs[0]);
					for (DynamicObject row : rows) {
						DynamicObject supplier = row.getDynamicObject(supplierstrs[1]);
						if (supplier != null) {
							supplieridSet.add(Long.parseLong(supplier.getPkValue().toString()));
							supplieridMap.put(bill.getString("billno"), supplier.getPkValue().toString());
							String key = bill.getString("billno") + supplier.getString("id");
							setMaterialMap(supplier_materialMap, materialsize, materialstrs, billcol, key);
						}
					}
				} else if (size == 3) {
					DynamicObjectCollection rows = bill.getDynamicObjectCollection(supplierstrs[0]);
					for (DynamicObject row : rows) {
						DynamicObjectCollection crows = row.getDynamicObjectCollection(supplierstrs[1]);
						for (DynamicObject crow : crows) {
							DynamicObject supplier = crow.getDynamicObject(supplierstrs[2]);
							if (supplier != null) {
								supplieridSet.add(Long.parseLong(supplier.getPkValue().toString()));
								supplieridMap.put(bill.getString("billno"), supplier.getPkValue().toString());
								String key = bill.getString("billno") + supplier.getString("id");
								setMaterialMap(supplier_materialMap, materialsize, materialstrs, billcol, key);
							}
						}
					}
				}
			}
		} else {
			// The query selects id, billno, the supplier and org paths and, if set, the material's
			// masterid and group, all as flat columns.
			StringBuilder billselector = new StringBuilder();
			billselector.append("id,billno,").append(supplierstr).append(",").append(orgstr);
			if (null != materialStr) {
				String materialMasterIdStr = materialStr + ".masterid";
				String materialGroupStr = materialStr + ".group";
				billselector.append(",").append(materialMasterIdStr).append(",").append(materialGroupStr);
			}
			DynamicObjectCollection billdatas = QueryServiceHelper.query(billname, billselector.toString(),
					qFilters.toArray(new QFilter[] {}));
			// The material master ids are gathered first, so their groups can be read from
			// bd_material in one query.
			Set<Long> materialIds = new HashSet<>(16);
			for (DynamicObject bill : billdatas) {
				if (null != materialStr) {
					String materialMasterIdStr = materialStr + ".masterid";
					long materialId = bill.getLong(materialMasterIdStr);
					materialIds.add(materialId);
				}
			}
			Map<Long, Long> materialGroupMap = new HashMap<>(16);
			// Maps each material id to its group id. A bill's key then holds both, and an expired
			// qualification on either one matches.
			QFilter qFilter = new QFilter("id", "in", materialIds);
			DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", "group.id,id", qFilter.toArray());
			for (DynamicObject material : materials) {
				materialGroupMap.put(material.getLong("id"), material.getLong("group.id"));
			}
			for (DynamicObject bill : billdatas) {
				// In the flat query row, the supplier path column holds the supplier id itself.
				supplieridSet.add(bill.getLong(supplierstr));
				supplieridMap.put(bill.getString("billno"), bill.getString(supplierstr));
				if (null != materialStr) {
					String materialMasterIdStr = materialStr + ".masterid";
					long materialId = bill.getLong(materialMasterIdStr);
					String key = bill.getString("billno") + bill.getString(supplierstr);

					// The material id always goes under the key. The group id is added only when
					// bd_material returned one.
					setSupplier_materialMap(key, materialId, supplier_materialMap);
					if (null != materialGroupMap.get(materialId)) {
						setSupplier_materialMap(key, materialGroupMap.get(materialId), supplier_materialMap);
					}
				}
			}
		}

		Map<String, Map<String, Object>> results = new HashMap<>(64);

		// Returns the ids of suppliers with an expired qualification, as text, each mapped to the
		// tooltip message.
		Map<String, String> suppliererrorMap = checkAptitude(tooltips, supplieridSet);
		Set<Map.Entry<String, String>> entrySet = supplieridMap.entrySet();

		// Holds only the suppliers that passed the first check. Only these go on to the
		// material-level check.
		Set<Long> newsupplieridSet = new HashSet<>(64);
		for (Map.Entry entry : entrySet) {
			newsupplieridSet.add(Long.parseLong(String.valueOf(entry.getValue())));
			Map<String, Object> result = new HashMap<>(32);
			result.put("success", true);
			// The lookup uses the supplier id text. This works because both maps store the id as
			// the same string form.
			if (suppliererrorMap.get(entry.getValue()) != null) {
				result.put("success", false);
				result.put("messageType", messageType);
				result.put("message", suppliererrorMap.get(entry.getValue()));
				newsupplieridSet.remove(Long.parseLong(String.valueOf(entry.getValue())));
			}
			results.put((String) entry.getKey(), result);
		}
		// The new version is on when pur_updateparamconfig has the key enablenewsrmversion set to
		// "Y". checkAptitude reads the same parameter.
		QFilter qFilter = new QFilter("paramkey", "=", "enablenewsrmversion");
		qFilter.and(new QFilter("paramvalue", "=", "Y"));
		boolean isNewVersion = QueryServiceHelper.exists("pur_updateparamconfig", qFilter.toArray());
		// Both conditions are needed: the new-version parameter, and at least one bill that
		// recorded a material or group id.
		if (isNewVersion && supplier_materialMap.size() > 0) {
			Map<String, Set<Long>> supplierExpMap = getMaterialAptitude(newsupplieridSet);
			// No expired material qualifications means the first-pass results stand.
			if (supplierExpMap.size() == 0) {
				return results;
			}
			// For each supplier with expired material rows, every bill mapped to that supplier is
			// found. Its key is rebuilt, and its material and group ids are compared with the
			// expired ids.
			for (Map.Entry<String, Set<Long>> entry : supplierExpMap.entrySet()) {
				Set<Long> expireId = entry.getValue();
				for (Map.Entry<String, String> map : supplieridMap.entrySet()) {
					if (map.getValue().equals(entry.getKey())) {
						String billno = map.getKey();
						String key = billno + map.getValue();
						if (null != supplier_materialMap.get(key)) {
							Set<Long> materialOrClassIds = supplier_materialMap.get(key);
							// Drops id 0. Otherwise an empty reference on the bill could match an
							// expired qualification row that also carries 0.
							materialOrClassIds.remove(0L);
							if (isExprie(expireId, materialOrClassIds)) {
								// Replaces that bill's earlier success entry with a failure that
								// uses the scheme tooltip.
								Map<String, Object> result = new HashMap<>(32);
								result.put("success", false);
								result.put("messageType", messageType);
								result.put("message", tooltips);
								results.put(billno, result);
							}
						}
					}
				}
			}
		}
		return results;
	}

	/**
	 * Returns true at the first id found in both sets. An empty materialOrClassIds gives false.
	 */
	private boolean isExprie(Set<Long> expireId, Set<Long> materialOrClassIds) {
		for (long id : materialOrClassIds) {
			if (expireId.contains(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads each supplier's material-class qualification rows. A row counts when it is not
	 * long-term, has an end date, and that date is before now. It adds the row's material id, or
	 * its material class id when the material is 0. For example, material 0, class 55 and an end
	 * date of yesterday add 55 under that supplier's id text.
	 */
	private Map<String, Set<Long>> getMaterialAptitude(Set<Long> supplieridSet) {
		QFilter supplieridfilter = new QFilter("supplier.id", "in", supplieridSet);
		String selector = "id,supplier.id,name,materialclassattentry.clsattdateto clsattdateto,materialclassattentry.clslongterm clslongterm,materialclassattentry.materialclass materialclass,materialclassattentry.material material";
		DynamicObjectCollection suppliers = QueryServiceHelper.query("srm_supplier", selector, new QFilter[]{supplieridfilter});
		Date curDate = TimeServiceHelper.now();
		Map<String, Set<Long>> supplierExpMap = new HashMap<>(16);

		for (DynamicObject supplier : suppliers) {
			Date dateto = supplier.getDate("clsattdateto");
			boolean longterm = supplier.getBoolean("clslongterm");
			if (!longterm && dateto != null && dateto.before(curDate)) {
				String supplierid = supplier.getString("supplier.id");
				Set<Long> materialAndGroupIds = new HashSet<>(16);
				if (null != supplierExpMap.get(supplierid)) {
					materialAndGroupIds = supplierExpMap.get(supplierid);
				}
				if (0L != supplier.getLong("material")) {
					materialAndGroupIds.add(supplier.getLong("material"));
				} else {
					materialAndGroupIds.add(supplier.getLong("materialclass"));
				}
				supplierExpMap.put(supplierid, materialAndGroupIds);
			}
		}
		return supplierExpMap;
	}

	/**
	 * The given bills (the current one) are walked for the given key. The material path depth
	 * follows the same 1/2/3 rule as the supplier path.
	 */
	private void setMaterialMap(Map<String, Set<Long>> supplierMaterialMap, int size, String[] materialstrs, DynamicObjectCollection objcol, String key) {
		// The loop runs over the single bill passed in by process, so the key gets only that
		// bill's materials.
		for (DynamicObject bill : objcol) {
			if (size == 1) {
				DynamicObject material = bill.getDynamicObject(materialstrs[0]);
				if (material != null) {
					dealSupplier_materialMap(key, material, supplierMaterialMap);
				}
			} else if (size == 2) {
				DynamicObjectCollection rows = bill.getDynamicObjectCollection(materialstrs[0]);
				for (DynamicObject row : rows) {
					DynamicObject material = row.getDynamicObject(materialstrs[1]);
					if (material != null) {
						dealSupplier_materialMap(key, material, supplierMaterialMap);
					}
				}
			} else if (size == 3) {
				DynamicObjectCollection rows = bill.getDynamicObjectCollection(materialstrs[0]);
				for (DynamicObject row : rows) {
					DynamicObjectCollection crows = row.getDynamicObjectCollection(materialstrs[1]);
					for (DynamicObject crow : crows) {
						DynamicObject material = crow.getDynamicObject(materialstrs[2]);
						if (material != null) {
							dealSupplier_materialMap(key, material, supplierMaterialMap);
						}
					}
				}
			}
		}
	}

	/**
	 * Records the referenced object's own id, then its group id. When the reference is not a
	 * bd_material object, the group is read through its masterid object.
	 */
	private void dealSupplier_materialMap(String key, DynamicObject material, Map<String, Set<Long>> supplierMaterialMap) {
		setSupplier_materialMap(key, material.getLong("id"), supplierMaterialMap);

		if (!"bd_material".equals(material.getDataEntityType().getName())) {
			material = material.getDynamicObject("masterid");
		}
		setSupplier_materialMap(key, material.getLong("group.id"), supplierMaterialMap);
	}

	/**
	 * Gets or creates the set for the key and adds the id. Repeated ids collapse, since the set
	 * keeps one copy.
	 */
	private void setSupplier_materialMap(String key, long materialId, Map<String, Set<Long>> supplierMaterialMap) {
		Set<Long> materialids = new HashSet<>(16);
		if (null != supplierMaterialMap.get(key)) {
			materialids = supplierMaterialMap.get(key);
		}
		materialids.add(materialId);
		supplierMaterialMap.put(key, materialids);
	}

	/**
	 * A supplier is flagged when any of its qualification rows has expired. Later rows only ever
	 * add to the map and never clear a flag. The stored message is always the tooltip.
	 */
	protected Map<String, String> checkAptitude(String tooltips, Set<Long> supplieridSet) {
		QFilter qFilter = new QFilter("paramkey", "=", "enablenewsrmversion");
		qFilter.and(new QFilter("paramvalue", "=", "Y"));
		boolean isNewVersion = QueryServiceHelper.exists("pur_updateparamconfig", qFilter.toArray());

		Map<String, String> suppliererrorMap = new HashMap<>(64);
		QFilter supplieridfilter = new QFilter("supplier.id", "in", supplieridSet);

		if (isNewVersion) {
			String selector = "id,supplier.id,name,attachentry.attdateto,attachentry.longterm";
			DynamicObjectCollection suppliers = QueryServiceHelper.query("srm_supplier", selector, new QFilter[]{supplieridfilter});
			StringBuilder error = new StringBuilder();
			Date curDate = TimeServiceHelper.now();
			for (DynamicObject supplier : suppliers) {
				Date dateto = supplier.getDate("attachentry.attdateto");
				boolean longterm = supplier.getBoolean("attachentry.longterm");
				// The builder is emptied for each row, so each stored message is the tooltip alone
				// and never grows.
				error.setLength(0);
				if (!longterm && dateto != null && dateto.before(curDate)) {
					error.append(tooltips);
					log.info("输出提示信息" + tooltips);
					String supplierid = supplier.getString("supplier.id");
					suppliererrorMap.put(supplierid, error.toString());
				}
			}
		} else {
			// The older layout has no long-term flag, so any end date in the past counts as
			// expired.
			String selector = "id,supplier.id,name,entry_aptitude,entry_aptitude.id,entry_aptitude.dateto,entry_aptitude.aptitudename";
			DynamicObjectCollection suppliers = QueryServiceHelper.query("srm_supplier", selector, new QFilter[]{supplieridfilter});
			StringBuilder error = new StringBuilder();
			Date curDate = TimeServiceHelper.now();
			for (DynamicObject supplier : suppliers) {
				Date dateto = supplier.getDate("entry_aptitude.dateto");
				error.setLength(0);
				if (dateto != null && dateto.before(curDate)) {
					error.append(tooltips);
					log.info("输出提示信息" + tooltips);
					String supplierid = supplier.getString("supplier.id");
					suppliererrorMap.put(supplierid, error.toString());
				}
			}
		}
		return suppliererrorMap;
	}

	/**
	 * Parses the scheme's filtergridtext_tag JSON into a FilterCondition and builds QFilters for
	 * the bill entity. Empty text yields only the id filter.
	 */
	@SuppressWarnings("rawtypes")
	private List<QFilter> getFitler(DynamicObject scheme, String billname, Set billidSet) {
		QFilter idfilter = new QFilter("id", "in", billidSet);
		// 单据的过滤条件
		List<QFilter> qFilters = null;
		String filterStr = scheme.getString("filtergridtext_tag");
		FilterCondition condition = StringUtils.isEmpty(filterStr) ? null : SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
		if (condition != null) {
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billname);
			FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
			filterBuilder.buildFilter();
			qFilters = filterBuilder.getQFilters();
			log.info("单据的过滤条件是:" + qFilters);
		}
		if (qFilters == null) {
			qFilters = new ArrayList<>(16);
		}
		// The id filter is always added, so the saved-bill query covers only the bills being
		// processed.
		qFilters.add(idfilter);
		return qFilters;
	}
}
