/*
 * Turns stored card component and card template records, loaded through the platform cache, into
 * plain card models, and converts card option data and parse input to and from JSON. getCardComps
 * and getCardCompsForPreview both load records through getCardCompDynsByQFilter, then map each one
 * with the full mapper or the preview mapper. getCardCompById wraps getCardComps for a single id.
 * getCardTpl rebuilds a tree of option items from a flat entry collection. The JSON methods run
 * PbdIndicatorModelBuilder over each indicator's filters around the fastjson call, so a string
 * written by one to-JSON method should be read back by its matching parse method.
 */
package kd.scm.pbd.business.card.builder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.FieldSort;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.card.model.PbdCardTpl;
import kd.scm.pbd.business.card.model.PbdIndicatorDataSort;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdIndicator;

/**
 * @Description 看板分析模块的实体对象构建类
 */
public class PbdCardModelBuilder {

	/**
	 * @param cardCompIds 看板id
	 * @return 符合条件的工作台卡片实体对象集合
	 */
	public static List<PbdCardComp> getCardComps(List<Long> cardCompIds) {
		// Copies the ids so nulls can be removed without changing the caller's list; a null list
		// itself throws. If no non-null id remains, no query runs and an empty list is returned.
		// Results come in the order of the loaded map's values, one per matched record.
		List<Long> tempCardCompIds = new ArrayList<>(cardCompIds);
		tempCardCompIds.removeIf(Objects::isNull);
		List<PbdCardComp> cardComps = new ArrayList<>(cardCompIds.size());
		if (!ObjectUtils.isEmpty(tempCardCompIds)) {
			QFilter filter = new QFilter("id", "in", tempCardCompIds);
			List<DynamicObject> cardCompDyns = getCardCompDynsByQFilter(filter);
			for (DynamicObject cardCompDyn : cardCompDyns) {
				PbdCardComp cardComp = getCardCompByDyn(cardCompDyn);
				cardComps.add(cardComp);
			}
		}
		return cardComps;
	}

	/**
	 * 预览时用到的工作台卡片对象实体信息
	 *
	 * @param cardCompIds 工作台卡片对象id
	 * @return 符合条件的工作台卡片实体对象集合
	 */
	public static List<PbdCardComp> getCardCompsForPreview(List<Long> cardCompIds) {
		List<PbdCardComp> cardComps = new ArrayList<>(cardCompIds.size());
		// Unlike getCardComps, null ids are not stripped here, and the query runs even for an
		// empty list.
		QFilter filter = new QFilter("id", "in", cardCompIds);
		List<DynamicObject> cardCompDyns = getCardCompDynsByQFilter(filter);
		for (DynamicObject cardCompDyn : cardCompDyns) {
			PbdCardComp cardComp = getCardCompByDynForPreview(cardCompDyn);
			cardComps.add(cardComp);
		}
		return cardComps;
	}

	/**
	 * 预览时用到的工作台卡片对象实体数据
	 *
	 * @param cardCompDyn 工作台卡片对象
	 * @return 工作台卡片实体数据
	 */
	private static PbdCardComp getCardCompByDynForPreview(DynamicObject cardCompDyn) {
		PbdCardComp cardComp = new PbdCardComp();

		// The referenced template is reloaded in full from the cache by its id before its card and
		// exampletpl_tag are read.
		DynamicObject cardtplDyn = cardCompDyn.getDynamicObject("cardtpl");
		if (cardtplDyn != null) {
			cardtplDyn = BusinessDataServiceHelper.loadSingleFromCache(cardtplDyn.getLong("id"), "pbd_cardtpl");
			// cardCompId is set only when a template is referenced; otherwise it keeps its default
			// of 0.
			cardComp.setCardCompId(cardCompDyn.getLong("id"));
			DynamicObject cardDyn = cardtplDyn.getDynamicObject("card");
			if (cardDyn != null) {
				cardComp.setCardFormId(cardDyn.getString("number"));
			}
			cardComp.setExampleTpl(cardtplDyn.getString("exampletpl_tag"));
		}
		cardComp.setCardName(cardCompDyn.getString("name"));
		cardComp.setPreview(true);
		cardComp.setCardTplId(cardCompDyn.getLong("cardtpl_id"));
		return cardComp;
	}

	/**
	 * 加载工作台卡片实体对象
	 *
	 * @param cardCompId 看板id
	 * @return 工作台卡片实体对象
	 */
	public static PbdCardComp getCardCompById(Long cardCompId) {
		// Returns null when the id is null or no record matched, because getCardComps then yields
		// an empty list.
		List<PbdCardComp> cardComps = getCardComps(Collections.singletonList(cardCompId));
		if (!cardComps.isEmpty()) {
			return cardComps.get(0);
		}
		return null;
	}

	/**
	 * 获取工作台卡片实体对象
	 *
	 * @param cardCompDyn 卡片组件对象
	 * @return 工作台卡片实体对象
	 */
	public static PbdCardComp getCardCompByDyn(DynamicObject cardCompDyn) {
		PbdCardComp cardComp = new PbdCardComp();
		String cardName = cardCompDyn.getString("name");
		cardComp.setCardName(cardName);
		// The bind values are stored as a JSON map from option key to item object. Each value is
		// written back to JSON and parsed as a PbdCardOptionItem, and the LinkedHashMap keeps the
		// parsed key order. The capacity is four times the entry count, for example 3 entries give
		// 12.
		String cardOptionbindValueJson = cardCompDyn.getString("cardoptionbindvalue_tag");
		if (StringUtils.isNotBlank(cardOptionbindValueJson)) {

			Map<String, Object> cardOptionBindValueObjMap = SerializationUtils.fromJsonString(cardOptionbindValueJson, Map.class);

			Map<String, PbdCardOptionItem> cardOptionItemMap = new LinkedHashMap<>(cardOptionBindValueObjMap.size() << 2);
			cardOptionBindValueObjMap.forEach((key, value) -> {
				PbdCardOptionItem item = cardOptionItemMap.put(key,
						SerializationUtils.fromJsonString(SerializationUtils.toJsonString(value), PbdCardOptionItem.class));
			});
			cardComp.setCardOptionItems(new ArrayList<>(cardOptionItemMap.values()));
		}
		DynamicObject cardtplDyn = cardCompDyn.getDynamicObject("cardtpl");
		// The main indicator is taken from the referenced indicator's masterid, not its id.
		if (cardCompDyn.getDynamicObject("indicator") != null) {
			cardComp.setMainIndicator((Long) cardCompDyn.getDynamicObject("indicator").get("masterid"));
		}
		if (cardtplDyn != null) {
			cardComp.setPlugin(cardtplDyn.getString("plugin"));
			cardComp.setCardCompId(cardCompDyn.getLong("id"));
			// The flag is read only when the template entity has this property; otherwise it stays
			// null.
			if (cardtplDyn.containsProperty("showindicatorresult")) {
				cardComp.setCardShowIndicatorResult(cardtplDyn.getBoolean("showindicatorresult"));
			}
			DynamicObject cardDyn = cardtplDyn.getDynamicObject("card");
			if (cardDyn != null) {
				cardComp.setCardFormId(cardDyn.getString("number"));
			}
		}
		String dataSortJson = cardCompDyn.getString("datasort_tag");
		if (StringUtils.isNotBlank(dataSortJson)) {
			// Each sort's field name must be a numeric indicator id, or Long.parseLong throws
			// NumberFormatException. For example, field "1001" descending becomes
			// PbdIndicatorDataSort(1001L, descending).
			List<FieldSort> fieldSorts = SerializationUtils.fromJsonStringToList(dataSortJson, FieldSort.class);
			List<PbdIndicatorDataSort> indicatorDataSorts = new ArrayList<>(fieldSorts.size());
			for (FieldSort fieldSort : fieldSorts) {
				indicatorDataSorts.add(new PbdIndicatorDataSort(Long.parseLong(fieldSort.getFieldName()), fieldSort.getSortType()));
			}
			cardComp.setIndicatorDataSorts(indicatorDataSorts);
		}
		int limit = cardCompDyn.getInt("limit");
		// A limit of 0 or less is not copied, so the card keeps 0.
		if (limit > 0) {
			cardComp.setLimit(limit);
		}
		cardComp.setCardTplId(cardCompDyn.getLong("cardtpl_id"));
		return cardComp;
	}

	/**
	 * @param filter 查询条件
	 * @return 动态对象列表
	 */
	private static List<DynamicObject> getCardCompDynsByQFilter(QFilter filter) {
		return new ArrayList<>(BusinessDataServiceHelper.loadFromCache("pbd_cardcomp", filter.toArray()).values());
	}

	/**
	 * @param cardTplId 看板模板id
	 * @return 模板实体对象
	 */
	public static PbdCardTpl getCardTpl(Long cardTplId) {
		PbdCardTpl cardTpl = new PbdCardTpl();
		// A missing template record yields an empty PbdCardTpl rather than null.
		DynamicObject cardTplDyn = BusinessDataServiceHelper.loadSingleFromCache(cardTplId, "pbd_cardtpl");
		if (cardTplDyn != null) {
			cardTpl.setExampleTplDesc(cardTplDyn.getString("exampletpl"));
			cardTpl.setExampleTpl(cardTplDyn.getString("exampletpl_tag"));
			DynamicObjectCollection entryCol = cardTplDyn.getDynamicObjectCollection("entryentity");
			if (!entryCol.isEmpty()) {
				Map<Long, PbdCardOptionItem> cardOptionItemMap = new LinkedHashMap<>(entryCol.size() << 2);
				Set<Long> dupCardOptionItemIdSet = new HashSet<>(entryCol.size() << 2);
				// Entries are read in collection order. Each item is registered under its id. An
				// entry with a nonzero pid is appended to its parent's sub-list, so a parent must
				// come earlier than its children or the lookup returns null and the add throws.
				// For example, entries (1, pid 0) and (2, pid 1) give root item 1 holding item 2.
				for (DynamicObject entry : entryCol) {
					String optionItemKey = entry.getString("optionitemkey");
					String optionItemType = entry.getString("optionitemtype");
					boolean isArray = entry.getBoolean("isarray");
					String defaultValue = entry.getString("defaultvalue");
					String optionalType = entry.getString("optionaltype");
					String optionalConfigJson = entry.getString("optionalconfig");
					// 数据绑定配置
					PbdOptionalConfig optionalConfig = JSONObject.parseObject(optionalConfigJson, PbdOptionalConfig.class);
					long id = entry.getLong("id");
					long pid = entry.getLong("pid");
					List<PbdCardOptionItem> cardOptionItems = new ArrayList<>();
					PbdCardOptionItem cardOptionItem = new PbdCardOptionItem(optionItemKey, optionItemType, isArray,
							defaultValue, optionalType, optionalConfig, cardOptionItems);
					cardOptionItemMap.put(id, cardOptionItem);
					if (pid != 0L) {
						PbdCardOptionItem parentCardOptionItem = cardOptionItemMap.get(pid);
						parentCardOptionItem.getSubOptionItemList().add(cardOptionItem);
						dupCardOptionItemIdSet.add(id);
					}
				}
				// Child ids are removed only after the loop, so a grandchild can still find its
				// parent in the map. The remaining values are the roots, in entry order.
				dupCardOptionItemIdSet.forEach(cardOptionItemMap::remove);
				cardTpl.setCardOptionItems(new ArrayList<>(cardOptionItemMap.values()));
			}
		}
		return cardTpl;
	}

	/**
	 * @param cardOptionDataJson 看板数据问题解析后的json数据
	 * @return 看板数据问题对象实体对象
	 */
	public static PbdCardOptionData parseCardOptionDataJson(String cardOptionDataJson) {
		// The parsed indicator list must be present, since the loop does not check it for null.
		// The dimension entry list is processed only when it is non-empty.
		PbdCardOptionData cardOptionData = JSON.parseObject(cardOptionDataJson, PbdCardOptionData.class);
		// 指标搜索条件数据反序列化
		PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
		for (PbdIndicator indicator : cardOptionData.getIndicatorList()) {
			indicatorModelBuilder.deserializationFilters(indicator);
		}
		if (!ObjectUtils.isEmpty(cardOptionData.getIndicatorDimEntryList())) {
			indicatorModelBuilder.deserializationIndicatorDimEntryList(cardOptionData.getIndicatorDimEntryList());
		}
		return cardOptionData;
	}

	/**
	 * @param cardOptionData 看板数据问题解析后的对象实体
	 * @return 看板数据问题对象json字符串
	 */
	public static String cardOptionDataToJson(PbdCardOptionData cardOptionData) {
		// 指标搜索条件数据序列化
		PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
		// Filters are serialized in place on the indicators, so the passed object is changed
		// before it is turned into JSON.
		for (PbdIndicator indicator : cardOptionData.getIndicatorList()) {
			indicatorModelBuilder.serializationFilters(indicator);
		}
		return JSON.toJSONString(cardOptionData);
	}

	public static String cardParseInput2Json(PbdCardParseInput cardParseInput) {
		// 指标搜索条件数据序列化
		PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
		for (PbdIndicator indicator : cardParseInput.getIndicatorList()) {
			indicatorModelBuilder.serializationFilters(indicator);
		}
		return JSON.toJSONString(cardParseInput);
	}

	public static PbdCardParseInput parseCardparseInput(String cardParseInputJson) {

		// A blank input gives a new empty PbdCardParseInput.
		if (StringUtils.isBlank(cardParseInputJson)) {
			return new PbdCardParseInput();
		}

		PbdCardParseInput cardParseInput = JSON.parseObject(cardParseInputJson, PbdCardParseInput.class);
		// 指标搜索条件数据反序列化
		PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
		// The dimension entry list is deserialized only when an indicator list exists, and it is
		// passed on even if it is itself null.
		if (cardParseInput.getIndicatorList() != null) {
			for (PbdIndicator indicator : cardParseInput.getIndicatorList()) {
				indicatorModelBuilder.deserializationFilters(indicator);
			}

			indicatorModelBuilder.deserializationIndicatorDimEntryList(cardParseInput.getIndicatorDimEntryList());
		}
		return cardParseInput;
	}

}
