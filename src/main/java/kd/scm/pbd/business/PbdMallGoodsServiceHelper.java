/*
 * Maps mall goods records onto master data: brand names to brand records, category numbers to item
 * classes, and e-commerce unit names to measure units, creating any missing master records first.
 * Each public mapping method collects the distinct non-blank values from the goods it is given and
 * looks them up in one batch query. It creates what the query did not find, then writes the
 * resulting ids back onto the goods. Category creation fetches the remote mall category through a
 * dispatched service and recurses upward to create missing parents. Unit mapping also completes
 * unmatched pmm_unitmapping rows, then reloads and saves the goods with options that skip the
 * mapping steps.
 */
package kd.scm.pbd.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.CommonUtil;

/**
 * Holds only static helpers. All working state lives in the passed entities, local maps and the
 * database; the one shared lock is the class monitor used by getOrCreateCategory.
 */
public class PbdMallGoodsServiceHelper {

	private static final Log log = LogFactory.getLog(PbdMallGoodsServiceHelper.class);

	/**
	 * Entity names of the brand and item class master data, used for both queries and save
	 * operations.
	 */
	private static final String MDR_ITEM_BRAND = "mdr_item_brand";

	private static final String MDR_ITEM_CLASS = "mdr_item_class";

	/**
	 * Sets brandid_id on every goods record with a non-blank brandname, creating brand records for
	 * names not found, and saves new brands before updating the goods. The array must be non-null.
	 */
	public static void brandMapping(DynamicObject[] mallGoodsDyns) {
		log.info("开始执行品牌映射");
		// The set removes duplicate names so the batch query asks for each name once; goods with
		// blank names are left unmapped.
		Set<String> brandNameSet = new HashSet<>(mallGoodsDyns.length);
		for (DynamicObject dyn : mallGoodsDyns) {
			String brandName = dyn.getString("brandname");
			if (StringUtils.isNotBlank(brandName)) {
				brandNameSet.add(brandName);
			}
		}

		// Returning here skips the final update, so nothing is written when no goods carries a
		// brand name.
		if (brandNameSet.isEmpty()) {
			return;
		}

		// Only brands whose scope equals ",a," count as existing; a same-named brand with another
		// scope leads to a new record.
		QFilter filter = new QFilter("name", "in", brandNameSet).and("scope", "=", ",a,");

		Map<String, Long> brandName2IdMap = new HashMap<>();
		try (DataSet brandDataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), MDR_ITEM_BRAND,
				"id,name", filter.toArray(), null)) {
			// If two rows share a name, the row read last wins.
			for (Row row : brandDataSet) {
				brandName2IdMap.put(row.getString("name"), row.getLong("id"));
			}
		}

		List<DynamicObject> needCreateBrandDyns = new ArrayList<>(mallGoodsDyns.length);
		// A single ORM instance generates ids for all brands created in this call.
		ORM orm = ORM.create();
		for (DynamicObject dataEntity : mallGoodsDyns) {
			String brandName = dataEntity.getString("brandname");
			if (StringUtils.isNotBlank(brandName)) {
				Long brandId = brandName2IdMap.get(brandName);
				// Caching the new id in the map makes later goods with the same name reuse it, so
				// three goods with brand "X" create one record.
				if (brandId == null) {
					// 构造一个品牌信息
					DynamicObject newBrandDyn = createBrand(brandName, orm);
					needCreateBrandDyns.add(newBrandDyn);
					// The id is generated before saving, so goods can reference the brand before
					// it is persisted.
					brandId = newBrandDyn.getLong("id");
					brandName2IdMap.put(brandName, brandId);
				}
				dataEntity.set("brandid_id", brandId);
			}
		}

		// Brands are saved and their result passed to CommonUtil.check before the goods update, so
		// the goods never point at unsaved brands.
		if (!needCreateBrandDyns.isEmpty()) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", MDR_ITEM_BRAND,
					needCreateBrandDyns.toArray(new DynamicObject[0]), option);
			CommonUtil.check(operationResult);
		}
		log.info("品牌映射更新：" + mallGoodsDyns.length);
		// Every passed goods record is updated, including those whose brand was not touched.
		SaveServiceHelper.update(mallGoodsDyns);
	}

	/**
	 * Builds an unsaved brand with a pre-generated id, using the root org as both creating and
	 * owning org; the caller must save it.
	 */
	private static DynamicObject createBrand(String brandName, ORM orm) {
		DynamicObject newBrandDyn = BusinessDataServiceHelper.newDynamicObject(MDR_ITEM_BRAND, true, OperateOption.create());
		newBrandDyn.set("id", orm.genLongId(MDR_ITEM_BRAND));
		newBrandDyn.set("name", brandName);

		// The root org is looked up once for each new brand.
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		newBrandDyn.set("createorg_id", rootOrgId);
		newBrandDyn.set("createorg", rootOrgId);

		newBrandDyn.set("enable", "1");
		newBrandDyn.set("org_id", rootOrgId);
		newBrandDyn.set("org", rootOrgId);
		newBrandDyn.set("ctrlstrategy", "5");
		newBrandDyn.set("scope", ",a,");
		newBrandDyn.set("status", "C");
		return newBrandDyn;
	}

	/**
	 * Sets group_id from categorynumber by looking up item classes under the standard linked to
	 * the platform; numbers that are not found go through getOrCreateCategory.
	 */
	public static void categoryMapping(DynamicObject[] mallGoodsDyns) {
		log.info("开始执行分类映射");
		Set<String> categoryNumberSet = new HashSet<>(mallGoodsDyns.length);
		String platform = "";
		for (DynamicObject dataEntity : mallGoodsDyns) {
			String categoryNumber = dataEntity.getString("categorynumber");
			// Overwritten on each pass, so the source of the last goods record decides the
			// standard for all of them; goods with sources A then B are looked up under B's
			// standard.
			platform = dataEntity.getString("source");
			if (StringUtils.isNotBlank(categoryNumber)) {
				categoryNumberSet.add(categoryNumber);
			}
		}

		if (categoryNumberSet.isEmpty()) {
			return;
		}
		Map<String, Long> categoryNumber2IdMap = getCategoryNumber2IdMap(categoryNumberSet, platform);
		for (DynamicObject dataEntity : mallGoodsDyns) {
			String categoryNumber = dataEntity.getString("categorynumber");
			if (StringUtils.isNotBlank(categoryNumber)) {
				Long categoryId = categoryNumber2IdMap.get(categoryNumber);
				if (categoryId == null) {
					//取或创建分类
					Tuple<Long, Boolean> categoryIdAndIsNew = getOrCreateCategory(categoryNumber, platform);
					categoryId = categoryIdAndIsNew.item1;
					// A failed creation yields 0, which still lands in group_id but is not cached,
					// so later goods with the same number try again.
					if (0 != categoryId) {
						categoryNumber2IdMap.put(categoryNumber, categoryId);
					}
				}
				dataEntity.set("group_id", categoryId);
			}
		}
		// Unlike brandMapping, this uses a full save of the goods.
		SaveServiceHelper.save(mallGoodsDyns);
	}

	/**
	 * Restricts the number match to the platform's standard; when no admit record exists, the
	 * standard id is 0.
	 */
	private static Map<String, Long> getCategoryNumber2IdMap(Set<String> categoryNumberSet, String platform) {
		QFilter filter = new QFilter("number", "in", categoryNumberSet).and("standard.id", "=", getDefualtStandard(platform));
		Map<String, Long> categoryNumber2IdMap = new HashMap<>();
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), MDR_ITEM_CLASS, "id,number",
				filter.toArray(), null)) {
			for (Row row : dataSet) {
				categoryNumber2IdMap.put(row.getString("number"), row.getLong("id"));
			}
		}
		return categoryNumber2IdMap;
	}

	/**
	 * Class-level synchronization stops two threads in this JVM from creating the same class at
	 * once. Recursion through createCategoryByMalCategory re-enters the same reentrant lock. The
	 * tuple's flag is true only when the class was created by this call; (0, false) means it could
	 * not be found or created.
	 */
	public static synchronized Tuple<Long, Boolean> getOrCreateCategory(String categoryNumber, String platform) {
		Map<String, Long> categoryNumber2IdMap = getCategoryNumber2IdMap(Collections.singleton(categoryNumber), platform);
		Long categoryId = categoryNumber2IdMap.get(categoryNumber);
		// An id of 0 is treated the same as no match.
		if (categoryId == null || categoryId == 0) {
			Tuple<Long, Boolean> categoryByMalCategory = createCategory(categoryNumber, platform);
			if (categoryByMalCategory != null) {
				return categoryByMalCategory;
			}
			return Tuple.create(0L, Boolean.FALSE);
		}
		return Tuple.create(categoryId, Boolean.FALSE);
	}

	private static Tuple<Long, Boolean> createCategory(String categoryNumber, String platform) {
		// A blank number or "0" ends the parent recursion, so a top-level mall category gets no
		// parent lookup.
		if (StringUtils.isBlank(categoryNumber) || "0".equals(categoryNumber)) {
			return null;
		}
		// Asks the mall service for the category. The JSON round trip turns whatever object comes
		// back into a plain Map.
		Object malCategoryObj = DispatchServiceHelper.invokeBizService("scm", "mal", "MallGoodsService",
				"queryMalCategory", new Object[]{categoryNumber, platform});

		if (malCategoryObj != null) {
			Map<String, Object> malCategory = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(malCategoryObj), Map.class);
			Long categoryByMalCategoryId = createCategoryByMalCategory(malCategory);
			return Tuple.create(categoryByMalCategoryId, Boolean.TRUE);
		} else {
			return null;
		}
	}

	/**
	 * Builds an item class from the mall data, resolves or creates its parent first, saves it,
	 * marks a newly created parent as non-leaf, and returns the saved primary key.
	 */
	private static Long createCategoryByMalCategory(Map<String, Object> malCategory) {
		DynamicObject categoryDyn = BusinessDataServiceHelper.newDynamicObject(MDR_ITEM_CLASS, true, OperateOption.create());
		categoryDyn.set("name", malCategory.get("categoryName"));
		categoryDyn.set("number", malCategory.get("categoryNumber"));
		categoryDyn.set("status", "C");
		categoryDyn.set("enable", malCategory.get("state"));


		// The mall level is stored plus one, so mall level 2 becomes 3. JSON numbers may arrive as
		// Integer or as another Number type. If the level is missing or not a number, it is left
		// unset.
		Object levelObj = malCategory.get("level");
		if(levelObj instanceof Integer){
			Integer newLevel = (Integer) levelObj + 1;
			categoryDyn.set("level", newLevel);
		} else if(levelObj instanceof Number){
			Integer newLevel = ((Number) levelObj).intValue() + 1;
			categoryDyn.set("level", newLevel);
		}

		categoryDyn.set("isleaf", malCategory.get("leaf"));
		// The parent is resolved before saving so parent_id is known. A chain of missing ancestors
		// is created from the top down as the recursion unwinds. With no parent, the id is 0.
		Tuple<Long, Boolean> categoryIdAndIsNewTuple = getOrCreateCategory((String) malCategory.get("parentCategoryNumber"), (String) malCategory.get("platform"));
		categoryDyn.set("parent_id", categoryIdAndIsNewTuple.item1);
		categoryDyn.set("standard_id", getDefualtStandard((String) malCategory.get("platform")));
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));
		OperationResult operationResult = OperationServiceHelper.executeOperate("save", MDR_ITEM_CLASS,
				new DynamicObject[]{categoryDyn}, option);
		CommonUtil.check(operationResult);
		//如果是新增父分类，则改变父分类的isleaf
		if (categoryIdAndIsNewTuple.item2) {
			// The parent is reloaded by id because the nested call returns only its id, not the
			// saved object.
			DynamicObject parentCategoryDyn = BusinessDataServiceHelper.loadSingle(categoryIdAndIsNewTuple.item1, MDR_ITEM_CLASS);
			if (parentCategoryDyn != null) {
				log.info("更新parentCategoryDyn为的isleaf为false");
				parentCategoryDyn.set("isleaf", false);
				SaveServiceHelper.save(new DynamicObject[]{parentCategoryDyn});
			}
		}
		// Exactly one object was saved, so its key is the first success id.
		return (Long) operationResult.getSuccessPkIds().get(0);
	}

	/**
	 * Returns the standard of the enabled pmm_ecadmit record for the platform, or 0 if none. For
	 * the self platform value, the = and != conditions cannot both hold, so it always returns 0.
	 */
	private static Long getDefualtStandard(String source) {
		QFilter filter = new QFilter("platform", "=", source);
		filter.and("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal());
		filter.and(new QFilter("enable", "=", "1"));

		DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache("pmm_ecadmit", new QFilter[]{filter});
		return dyo != null ? dyo.getLong("standard.id") : 0L;
	}

	/**
	 * 计量单位自动创建并映射
	 * <p>
	 * 1. 提取所有电商计量单位名称
	 * 2. 批量查找已存在的计量单位（按名称匹配）
	 * 3. 批量创建不存在的计量单位
	 * 4. 回写未映射的pmm_unitmapping记录
	 * 5. 回写未设置计量单位的商品unitid
	 *
	 * @param dataEntities 商品对象数组
	 */
	public static void unitAutoCreateAndMapping(DynamicObject[] dataEntities) {
		// Also makes the dataEntities[0] read below safe.
		if (dataEntities.length == 0) {
			return;
		}

		// The first element's type decides for the whole array; any other entity type is ignored.
		String entityName = dataEntities[0].getDataEntityType().getName();
		if (!"pbd_mallgoods".equals(entityName)) {
			return;
		}

		log.info("$$unitAutoCreateAndMapping 开始执行计量单位自动创建与映射");

		//第一步：收集所有需要处理的电商计量单位名称
		Set<String> ecUnitNames = new HashSet<>(16);
		for (DynamicObject goods : dataEntities) {
			String ecunit = goods.getString("ecunit");

			if (StringUtils.isNotBlank(ecunit)) {
				ecUnitNames.add(ecunit);
			}
		}

		if (ecUnitNames.isEmpty()) {
			log.info("$$unitAutoCreateAndMapping 无电商计量单位需要处理，跳过");
			return;
		}

		log.info("$$unitAutoCreateAndMapping 收集到电商计量单位数量=" + ecUnitNames.size());

		//第二步：批量查询已存在的计量单位（把名称转为bd计量单位id）
		Map<String, Long> bdUnitMap = getBdMeasureUnitsMap(ecUnitNames);
		log.info("$$unitAutoCreateAndMapping 基础资料已有计量单位数量=" + bdUnitMap.size());

		//第三步：筛选基础资料中不存在的计量单位名称
		Set<String> needCreateNames = new HashSet<>(16);
		for (String ecunit : ecUnitNames) {
			if (null == bdUnitMap.get(ecunit)) {
				needCreateNames.add(ecunit);
			}
		}
		log.info("$$unitAutoCreateAndMapping 需要自动创建的计量单位数量=" + needCreateNames.size());

		//第四步：批量创建计量单位 - 统一创建，避免重复
		if (!needCreateNames.isEmpty()) {
			Map<String, Long> createdUnitMap = autoCreateBdMeasureUnits(needCreateNames);
			log.info("$$unitAutoCreateAndMapping 成功创建计量单位数量=" + createdUnitMap.size());
			bdUnitMap.putAll(createdUnitMap);
		}

		//第五步：批量查询已有的映射关系
		Map<String, Long> unitMappingMap = getUnitMappingMap(ecUnitNames);

		//第六步：收集需要更新的映射关系和需要回写的商品
		//需要更新映射的：pmm_unitmapping中存在但未映射计量单位：needUpdateMappingKeys
		//需要回写商品的：商品尚未设置计量单位：needUpdateGoodsUnit
		Map<String, Long> needUpdateMappingKeys = new HashMap<>(16);
		Map<Long, Long> needUpdateGoodsUnit = new HashMap<>(16);
        for (DynamicObject goods : dataEntities) {
			String ecunit = goods.getString("ecunit");
			String platform = goods.getString("source");

			if (StringUtils.isBlank(ecunit)) {
				continue;
			}

			// A mapping key joins source and unit, for example source "P1" with unit "box" gives
			// "P1_box", matching the keys built in getUnitMappingMap.
			String key = platform + "_" + ecunit;
			Long bdUnitId = bdUnitMap.get(ecunit);
			if (bdUnitId != null) {
				Long mappingUnitId = unitMappingMap.get(key);
				//映射记录存在但未映射计量单位时，才需要更新pmm_unitmapping
				if (mappingUnitId != null&&mappingUnitId == 0) {
					needUpdateMappingKeys.put(key, bdUnitId);
				}
				//商品未设置计量单位时（无论映射是否已处理）回写商品的unitid_id
				if(0l == goods.getLong("unitid_id") || 0l == goods.getLong("unitid.id")){
					// Keyed by goods id, so if the same id appears twice, the later record's unit
					// wins.
					needUpdateGoodsUnit.put(goods.getLong("id"), bdUnitId);
				}
			}
		}

		log.info("$$unitAutoCreateAndMapping 需要更新映射表数量=" + needUpdateMappingKeys.size()
				+ ", 需要回写商品unitid数量=" + needUpdateGoodsUnit.size());

		// ========== 第七步：批量更新映射关系 ==========

		if (!needUpdateMappingKeys.isEmpty()) {
			// Mapping rows are completed before the goods are written back; each step saves
			// independently.
			updateUnitMappingToMatched(needUpdateMappingKeys);
		}

		// ========== 第八步：回写商品unitid ==========
		if (!needUpdateGoodsUnit.isEmpty()) {
			updateGoodsUnitId(needUpdateGoodsUnit);
		}

		log.info("$$unitAutoCreateAndMapping 计量单位自动创建与映射完成");
	}

	/**
	 * 批量查询系统已有的计量单位（按名称匹配）
	 *
	 * @param ecUnitNames 电商计量单位名称集合
	 * @return 基础资料计量单位名称 -> bd计量单位id 映射表
	 */
	public static Map<String, Long> getBdMeasureUnitsMap(Set<String> ecUnitNames) {
		// Only enabled records with status C are matched. If two units share a name, the row read
		// last wins. This is also reused to recover after a failed batch create.
		Map<String, Long> bdUnitMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("name", "in", ecUnitNames);
		qFilter.and(new QFilter("enable", "=", "1"));
		qFilter.and(new QFilter("status", "=", "C"));

		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"bd_measureunits", "name,id",
				qFilter.toArray(), null)) {
			for (Row row : dataSet) {
				bdUnitMap.put(row.getString("name"), row.getLong("id"));
			}
		}
		return bdUnitMap;
	}

	/**
	 * 批量查询映射表（按ecunit查询）
	 *
	 * @param ecUnitNames 电商计量单位名称集合
	 * @return platform_ecunit -> unit映射表 key的格式为 "{platform}_{ecunit}", value为unit字段的id（0表示未映射）
	 */
	private static Map<String, Long> getUnitMappingMap(Set<String> ecUnitNames) {
		// A row whose unit is empty maps to 0, which is what unitAutoCreateAndMapping tests for.
		Map<String, Long> unitMappingMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("ecunit", "in", ecUnitNames);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"pmm_unitmapping", "ecunit,platform,unit",
				qFilter.toArray(), null)) {
			for (Row row : dataSet) {
				// 按platform_ecunit组合构建key，避免不同平台记录错误匹配
				unitMappingMap.put(row.getString("platform") + "_" + row.getString("ecunit"), row.getLong("unit"));
			}
		}
		return unitMappingMap;
	}

	/**
	 * 批量创建bd计量单位
	 *
	 * @param needCreateNames 需要创建的计量单位名称集合（使用名称作为唯一标识）
	 * @return bd计量单位名称 -> id 的映射表
	 */
	private static Map<String, Long> autoCreateBdMeasureUnits(Set<String> needCreateNames) {
		// Ensures the SYS-DS group exists, then creates one unit per name with a number built from
		// its generated id, so id 123 gives "DS-123". Only names confirmed saved, or found on
		// retry, are returned.
		Map<String, Long> createdMap = new HashMap<>(16);

		// 使用SYS-DS作为固定的计量单位组编码，不存在则创建
		QFilter groupQf = new QFilter("number", "=", "SYS-DS");
		DynamicObject unitGroup = QueryServiceHelper.queryOne("bd_measureunitsgroup", "id", groupQf.toArray());

		if (unitGroup == null) {
			log.info("$$autoCreateBdMeasureUnits SYS-DS计量单位组不存在，开始创建");
			DynamicObject measureUnitGroup = ORM.create().newDynamicObject("bd_measureunitsgroup");
			measureUnitGroup.set("number", "SYS-DS");
			measureUnitGroup.set("name", ResManager.loadKDString("电商计量单位组", "PbdMallGoodsServiceHelper_0",
					"scm-pbd-business", new Object[0]));
			measureUnitGroup.set("enable", "1");
			measureUnitGroup.set("status", "C");
			measureUnitGroup.set("creator", RequestContext.get().getCurrUserId());
			// Assigning the key before saving makes the group id usable on success without
			// re-querying.
			ORM.create().setPrimaryKey(measureUnitGroup);
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult groupResult = OperationServiceHelper.executeOperate("save", "bd_measureunitsgroup",
					new DynamicObject[]{measureUnitGroup}, option);
			if (groupResult.isSuccess()) {
				unitGroup = measureUnitGroup;
				log.info("$$autoCreateBdMeasureUnits SYS-DS计量单位组创建成功，id=" + unitGroup.getLong("id"));
			} else {
				// 并发情况下可能已被其他节点创建，重新查询
				unitGroup = QueryServiceHelper.queryOne("bd_measureunitsgroup", "id", groupQf.toArray());
				if (unitGroup == null) {
					log.error("$$autoCreateBdMeasureUnits SYS-DS计量单位组创建失败且查询不到");
					// An empty result leaves these names without a unit id, so the caller's later
					// steps skip them.
					return createdMap;
				}
				log.info("$$autoCreateBdMeasureUnits SYS-DS计量单位组已被其他节点创建，id=" + unitGroup.getLong("id"));
			}
		}
		List<DynamicObject> addUnits = new ArrayList<>(16);
		Map<String, DynamicObject> nameToUnit = new HashMap<>(16);
		for (String unitName : needCreateNames) {
			DynamicObject measureUnit = ORM.create().newDynamicObject("bd_measureunits");
			// The key must be set first because the number is derived from it.
			ORM.create().setPrimaryKey(measureUnit);
			measureUnit.set("number", "DS-" + measureUnit.getString("id"));
			measureUnit.set("name", unitName);
			measureUnit.set("enable", "1");
			measureUnit.set("status", "C");
			measureUnit.set("group_id", unitGroup.getLong("id"));
			measureUnit.set("precisionaccount", "1");
			measureUnit.set("precision", 0);
			addUnits.add(measureUnit);
			nameToUnit.put(unitName, measureUnit);
			log.info("$$autoCreateBdMeasureUnits 准备创建计量单位: name=" + unitName + ", number=DS-" + measureUnit.getString("id"));
		}

		// 批量保存
		if (!addUnits.isEmpty()) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			OperationResult result = OperationServiceHelper.executeOperate("save", "bd_measureunits",
					addUnits.toArray(new DynamicObject[0]), option);
			// Partial success is accepted: only names whose pre-set id appears among the success
			// ids are returned.
			if (result.isSuccess() || !result.getSuccessPkIds().isEmpty()) {
				Set<Object> successPkIds = new HashSet<>(result.getSuccessPkIds());
				for (Map.Entry<String, DynamicObject> entry : nameToUnit.entrySet()) {
					long pkId = entry.getValue().getLong("id");
					if (successPkIds.contains(pkId)) {
						createdMap.put(entry.getKey(), pkId);
					}
				}
				log.info("$$autoCreateBdMeasureUnits bd_measureunits保存成功，成功数=" + successPkIds.size());
			} else {
				// 并发冲突：某些单位可能已被其他节点创建，重新查询已存在的记录
				Map<String, Long> retryMap = getBdMeasureUnitsMap(needCreateNames);
				createdMap.putAll(retryMap);
				log.info("$$autoCreateBdMeasureUnits bd_measureunits保存失败，重新查询已存在记录，数量=" + retryMap.size());
			}
		}
		return createdMap;
	}


	/**
	 * 批量更新映射关系（回写映射关系）
	 * <p>
	 * 将mappingresult为2的映射记录更新为1，并写入unit字段
	 *
	 * @param needUpdateMappingKeys 需要更新的映射关系 key的格式为 "{platform}_{ecunit}", value为unitid
	 */
	private static void updateUnitMappingToMatched(Map<String, Long> needUpdateMappingKeys) {
		log.info("$$updateUnitMappingToMatched 开始回写映射表，待更新数量=" + needUpdateMappingKeys.size());

		// 提取keys中的ecunit列表
		Set<String> ecunits = new HashSet<>(16);
		for (String key : needUpdateMappingKeys.keySet()) {
			// key格式为 "{platform}_{ecunit}"
			String[] parts = key.split("_", 2);
			if (parts.length == 2) {
				ecunits.add(parts[1]);
			}
		}

		// 查询这些ecunit对应的映射记录，platform在下面按key匹配
		QFilter qFilter = new QFilter("mappingresult", "=", "2");
		qFilter.and(new QFilter("ecunit", "in", ecunits));

		// Loads rows for these units across all platforms; the rebuilt key below drops rows from
		// platforms that were not requested.
		DynamicObject[] mappings = BusinessDataServiceHelper.load("pmm_unitmapping",
				"id,platform,ecunit,unit,mappingresult,modifier,modifytime",
				qFilter.toArray());

		List<DynamicObject> toSave = new ArrayList<>(16);
		for (DynamicObject mapping : mappings) {
			String key = mapping.getString("platform") + "_" + mapping.getString("ecunit");
			Long bdUnitId = needUpdateMappingKeys.get(key);

			if (bdUnitId != null) {
				// 更新unit字段、映射结果、修改人和修改时间字段
				mapping.set("unit_id", bdUnitId);
				mapping.set("mappingresult", "1");
				mapping.set("modifier", RequestContext.get().getCurrUserId());
				mapping.set("modifytime", new Date());
				toSave.add(mapping);
				log.info("$$updateUnitMappingToMatched 更新映射: platform_ecunit=" + key + ", bdUnitId=" + bdUnitId);
			}
		}

		if (!toSave.isEmpty()) {
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("isStrict", String.valueOf(false));
			// The save result goes through CommonUtil.check after the rows are prepared.
			CommonUtil.check(OperationServiceHelper.executeOperate("save", "pmm_unitmapping",
					toSave.toArray(new DynamicObject[0]), option));
			log.info("$$updateUnitMappingToMatched 映射表回写完成，保存数量=" + toSave.size());
		}
	}

	/**
	 * 批量回写商品unitid
	 * <p>
	 * 只更新unitid字段，使用保存操作并跳过单位、分类、品牌映射
	 *
	 * @param needUpdateGoodsUnit 需要更新的商品ID -> bd计量单位ID映射表
	 */
	private static void updateGoodsUnitId(Map<Long, Long> needUpdateGoodsUnit) {
		log.info("$$updateGoodsUnitId 开始回写商品unitid，待更新数量=" + needUpdateGoodsUnit.size());

		QFilter qFilter = new QFilter("id", "in", needUpdateGoodsUnit.keySet());
		// Goods are reloaded by id, so ids no longer present in the database are simply not
		// updated.
		DynamicObject[] goodsList = BusinessDataServiceHelper.load("pbd_mallgoods", "id,unitid,source",
				qFilter.toArray());

		List<DynamicObject> toSave = new ArrayList<>(16);
		for (DynamicObject goods : goodsList) {
			Long bdUnitId = needUpdateGoodsUnit.get(goods.getLong("id"));
			// A zero unit id is never written back.
			if (bdUnitId != null && bdUnitId != 0) {
				// 只更新unitid字段，保留其他字段
				goods.set("unitid_id", bdUnitId);
				toSave.add(goods);
			}
		}

		if (!toSave.isEmpty()) {
			// 保存时跳过单位、分类、品牌映射
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
			option.setVariableValue("skip_unit_mapping", String.valueOf(true));
			option.setVariableValue("skip_category_mapping", String.valueOf(true));
			option.setVariableValue("skip_brand_mapping", String.valueOf(true));
			CommonUtil.check(OperationServiceHelper.executeOperate("save", "pbd_mallgoods",
					toSave.toArray(new DynamicObject[0]), option));
			log.info("$$updateGoodsUnitId 商品unitid回写完成，保存数量=" + toSave.size());
		}
	}

}
