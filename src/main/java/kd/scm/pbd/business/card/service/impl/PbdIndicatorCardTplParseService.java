/*
 * Turns a card component's option items into a chart option map and per-dimension chart data.
 * parse merges the card's saved option items with its template's items, resolves indicators and
 * dimension entries, then computes or takes in the rows that map each dimension value to indicator
 * id → value. It filters, sorts and limits those rows and walks the option items recursively to
 * build the option map. bindData is the hook that shapes a data-bound item's value; subclasses
 * read the headChartData map on the shared PbdCardOptionData, so that map must be filled before
 * buildCardOptionItemValues runs.
 */
package kd.scm.pbd.business.card.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.SortType;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.card.PbdCardUtil;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardOptionItemTypeEnum;
import kd.scm.pbd.business.card.model.PbdCardOptionalTypeEnum;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.card.model.PbdCardTpl;
import kd.scm.pbd.business.card.model.PbdIndicatorDataRange;
import kd.scm.pbd.business.card.model.PbdIndicatorDataSort;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;
import kd.scm.pbd.business.card.service.PbdCardTplParseService;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorOutputEnum;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;

/**
 * 指标看板解析标准实现，可继承
 */
public class PbdIndicatorCardTplParseService implements PbdCardTplParseService {
    @Override
    public PbdCardOptionData parse(PbdCardComp cardComp, PbdCardParseInput cardParseInput) {
        // A null input is replaced with a fresh PbdCardParseInput, so every later getter call
        // below has an object to read from.
        if (cardParseInput == null) {
            cardParseInput = new PbdCardParseInput();
        }
        //1.更新option
        List<PbdCardOptionItem> cardOptionItems = update(cardComp);
        //2.构造指标list数据
        List<PbdIndicator> indicators = cardParseInput.getIndicatorList();
        // Indicators passed in take precedence; only when none are given are they loaded from the
        // indicator ids bound in the merged option items.
        if (ObjectUtils.isEmpty(indicators)) {
            indicators = getIndicators(cardOptionItems);
        }
        List<PbdIndicatorDimEntry> indicatorDimEntryList = cardParseInput.getIndicatorDimEntryList();
        // Dimensions follow the same order of precedence: the input first, then entries parsed
        // from the option items, then the first indicator's own dimension entries.
        if (ObjectUtils.isEmpty(indicatorDimEntryList)) {
            indicatorDimEntryList = PbdCardUtil.parseDimInputs(cardOptionItems);
            //未配置维度时取第一个指标的维度
            if (ObjectUtils.isEmpty(indicatorDimEntryList) && !indicators.isEmpty()) {
                // The first indicator's dimensions then become the dimension list for every
                // indicator that handleChartData re-targets.
                indicatorDimEntryList = indicators.get(0).getIndicatorDimEntryList();
            }
        }
        PbdCardOptionData cardOptionData = new PbdCardOptionData();
        // Each row of this map is keyed by a dimension value and holds indicator id → computed
        // value.
        Map<PbdDimValue, Map<Long, Object>> chartDataMap = cardParseInput.getChartDataMap();
        // Without the option flag, nothing is computed, filtered or built, and chartDataMap stays
        // whatever the input held when it is output below.
        if (cardParseInput.isOutputOption()) {
            //1.计算指标数据
            if (ObjectUtils.isEmpty(chartDataMap)) {
                // Besides building the map, this fills headChartData, which subclass bindData
                // methods read.
                chartDataMap = handleChartData(indicators, indicatorDimEntryList, cardOptionData);
            } else {
                // Chart data handed in: each indicator's head value is its value in the first row that has it.
                chartDataMap.values().forEach(values -> values.forEach(cardOptionData.getHeadChartData()::putIfAbsent));
            }
            //数据过滤、排序、限制
            if (!indicators.isEmpty()) {
                // With no indicators the rows skip filtering, sorting and limiting and keep their
                // original order.
                chartDataMap = dataProcess(chartDataMap, cardComp);
            }
            //2.构造数据
            Map<String, Object> optionMap = buildCardOptionItemValues(cardOptionItems, chartDataMap, cardOptionData);
            cardOptionData.setOption(optionMap);
        }
        if (cardParseInput.isOutputChartData()) {
            // The returned chart data is the processed map, so it holds only the rows that passed
            // the card's ranges and limit, in sorted order.
            cardOptionData.setChartDataMap(chartDataMap);
        }
        // These are set whatever the flags are, and they reflect any dimension entries that
        // handleChartData wrote onto the indicators.
        cardOptionData.setIndicatorDimEntryList(indicatorDimEntryList);
        cardOptionData.setIndicatorList(indicators);
        return cardOptionData;
    }

    /**
     * 动态生成chart图表数据
     *
     * @param indicators
     * @param indicatorDimEntryList
     * @param cardOptionData
     * @return
     */
    protected static Map<PbdDimValue, Map<Long, Object>> handleChartData(List<PbdIndicator> indicators, List<PbdIndicatorDimEntry> indicatorDimEntryList, PbdCardOptionData cardOptionData) {
        // Results are collected in indicator order and then pivoted into rows keyed by dimension
        // value.
        List<PbdIndicatorResult> results = new ArrayList<>(indicators.size());
        for (PbdIndicator indicator : indicators) {
            // This overwrites the indicator's own dimensions. COUNT indicators keep theirs. A basic
            // indicator gets copies re-targeted to its own form's mapped field.
            if (!indicatorDimEntryList.isEmpty() && !PbdIndicatorOutputEnum.COUNT.getVal().equals(indicator.getOutput())) {
                String formId = indicator.getBizObjectFormId();
                // With a blank form id, every such indicator shares the very same list object
                // rather than a copy.
                indicator.setIndicatorDimEntryList(StringUtils.isBlank(formId) ? indicatorDimEntryList : indicatorDimEntryList.stream()
                        .map(entry -> PbdIndicatorUtil.convertIndicatorDimEntry(entry, formId)).collect(Collectors.toList()));
            }
            // The calculating service is chosen by the indicator's type; an indicator with no
            // registered service, or whose calculation returns null, is left out of both the
            // results and headChartData without any error.
            PbdIndicatorService indicatorService = PbdBusinessFactory.serviceOf(PbdIndicatorService.class, indicator.getType());
            if (indicatorService != null) {
                PbdIndicatorResult calculateResult = indicatorService.calculate(indicator);
                if (calculateResult != null) {
                    results.add(calculateResult);
                    // headChartData is keyed by indicator id, so a later result with the same id
                    // replaces an earlier one.
                    cardOptionData.getHeadChartData().put(calculateResult.getIndicatorId(), calculateResult.getResult());
                }
            }
        }
        return PbdCardUtil.getChartDataMapByResult(results, indicatorDimEntryList);
    }

    /**
     * 1.更新看板配置项
     *
     * @param cardComp
     * @return
     */
    protected List<PbdCardOptionItem> update(PbdCardComp cardComp) {
        // The template is looked up by the component's template id, and the merged list returned
        // is the component's own list object whenever that list is non-null.
        PbdCardTpl cardTpl = PbdCardModelBuilder.getCardTpl(cardComp.getCardTplId());
        List<PbdCardOptionItem> tplCardOptionItems = cardTpl.getCardOptionItems();
        return compareAndUpdate(cardComp.getCardOptionItems(), tplCardOptionItems);
    }

    /**
     * 用模板配置项 tplCardOptionItems 更新 cardOptionItems
     *
     * @param cardOptionItems
     * @return
     */
    protected List<PbdCardOptionItem> compareAndUpdate(List<PbdCardOptionItem> cardOptionItems, List<PbdCardOptionItem> tplCardOptionItems) {
        if (cardOptionItems == null) {
            cardOptionItems = new ArrayList<>();
        }
        if (tplCardOptionItems == null) {
            tplCardOptionItems = new ArrayList<>();
        }
        // Indexes the card's current items by key; if the card list repeats a key, only the last
        // item with that key stays in the index.
        Map<String, PbdCardOptionItem> key2Item = new HashMap<>(tplCardOptionItems.size() << 1);
        //按key建立索引
        for (PbdCardOptionItem item : cardOptionItems) {
            key2Item.put(item.getOptionItemKey(), item);
        }
        // Example: card keys [a,b,c] and template keys [a,d]. a is merged, d is appended, and b
        // and c are left in key2Item, so the removal below drops them unless they carry an
        // optional type.
        for (PbdCardOptionItem tplItem : tplCardOptionItems) {
            // remove rather than get, so that what stays in key2Item after this loop is exactly
            // the card items the template no longer has.
            PbdCardOptionItem item = key2Item.remove(tplItem.getOptionItemKey());
            if (item == null) {
                // A template key missing from the card is appended as the template's own item
                // object.
                cardOptionItems.add(tplItem);
            } else {
                // Items without an optional type are fixed settings whose default value always
                // follows the template; optional items keep the value saved on the card.
                if (StringUtils.isBlank(tplItem.getOptionalType())) {
                    item.setDefaultValue(tplItem.getDefaultValue());
                }
                // Assumes the template's getSubOptionItemList never returns null.
                if (!tplItem.getSubOptionItemList().isEmpty()) {
                    //递归处理
                    item.setSubOptionItemList(compareAndUpdate(item.getSubOptionItemList(), tplItem.getSubOptionItemList()));
                }
            }
        }
        //删除模板中已不存在的非可选配置项
        cardOptionItems.removeIf(item -> StringUtils.isBlank(item.getOptionalType()) && key2Item.containsKey(item.getOptionItemKey()));
        // The list is modified in place, so callers holding the card's list see the merged result
        // too.
        return cardOptionItems;
    }

    /**
     * 数据处理
     *
     * @param chartDataMap
     * @param cardComp
     * @return
     */
    protected Map<PbdDimValue, Map<Long, Object>> dataProcess(Map<PbdDimValue, Map<Long, Object>> chartDataMap, PbdCardComp cardComp) {
        // Order matters: filtering comes first so that sorting and the limit see only rows inside
        // every range, and the limit then keeps the top rows of the sorted order.
        List<Map.Entry<PbdDimValue, Map<Long, Object>>> entries = dataRange(chartDataMap, cardComp.getIndicatorDataRanges());
        dataSort(entries, cardComp.getIndicatorDataSorts());
        return dataLimit(entries, cardComp.getLimit());
    }

    /**
     * 数据范围
     *
     * @param chartDataMap
     * @param ranges
     * @return
     */
    private List<Map.Entry<PbdDimValue, Map<Long, Object>>> dataRange(Map<PbdDimValue, Map<Long, Object>> chartDataMap, List<PbdIndicatorDataRange> ranges) {
        //数据过滤
        List<Map.Entry<PbdDimValue, Map<Long, Object>>> entries = new ArrayList<>(chartDataMap.entrySet());
        // Each range narrows the previous result, so a row must satisfy all of them. Bounds are
        // inclusive: with from 10 and to 20, the values 10, 15 and 20 stay and 21 is dropped.
        for (PbdIndicatorDataRange range : ranges) {
            entries = entries.stream().filter(entry -> {
                // A row without a value for the range's indicator is dropped even when both bounds
                // are null. compareTo is called on the bound with the stored value, so the two
                // must be mutually comparable types.
                Comparable value = (Comparable) entry.getValue().get(range.getIndicatorId());
                return value != null
                        && (range.getFrom() == null || ((Comparable) range.getFrom()).compareTo(value) <= 0)
                        && (range.getTo() == null || ((Comparable) range.getTo()).compareTo(value) >= 0);
            }).collect(Collectors.toList());
        }
        return entries;
    }

    /**
     * 数据排序
     *
     * @param entries
     * @param indicatorDataSorts
     * @return
     */
    private List<Map.Entry<PbdDimValue, Map<Long, Object>>> dataSort(List<Map.Entry<PbdDimValue, Map<Long, Object>>> entries, List<PbdIndicatorDataSort> indicatorDataSorts) {
        //数据过滤完再排序
        if (indicatorDataSorts.isEmpty()) {
            // An empty sort list keeps the filtered order, which is the iteration order of the
            // incoming chart map.
            return entries;
        }

        //数据排序
        entries.sort((o1, o2) -> {
            int result = 0;
            for (int i = 0; i < indicatorDataSorts.size(); i++) {
                PbdIndicatorDataSort sort = indicatorDataSorts.get(i);
                Comparable value1 = (Comparable) o1.getValue().get(sort.getIndicatorId());
                Comparable value2 = (Comparable) o2.getValue().get(sort.getIndicatorId());
                // A key where both rows lack a value is skipped. A missing value sorts first in
                // ascending order and last in descending order; for example, with ASC, null
                // against 5 gives -1.
                if (value1 != null || value2 != null) {
                    if (value1 == null) {
                        result = sort.getSort() == SortType.DESC ? 1 : -1;
                    } else if (value2 == null) {
                        result = sort.getSort() == SortType.DESC ? -1 : 1;
                    } else {
                        // DESC swaps the operands instead of negating the result, so 3 against 7
                        // yields 7.compareTo(3) > 0 and 7 comes first.
                        result = sort.getSort() == SortType.DESC ? value2.compareTo(value1) : value1.compareTo(value2);
                    }
                    //已经分出大小，排序完成，否则继续排序下一项
                    if (result != 0) {
                        break;
                    }
                }
            }
            // Rows that are equal on every key return 0, and List.sort is stable, so they keep
            // their filtered order.
            return result;
        });
        return entries;
    }

    /**
     * 数据限制，恢复成map表
     *
     * @param entries
     * @param limit
     * @return
     */
    private Map<PbdDimValue, Map<Long, Object>> dataLimit(List<Map.Entry<PbdDimValue, Map<Long, Object>>> entries, int limit) {
        // A zero or negative limit means no limit. LinkedHashMap keeps the sorted order for later
        // iteration, and the merge function never fires because the entries came from a map and
        // their keys are unique.
        if (limit <= 0) {
            return entries.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
        }
        // For example, a limit of 3 over 5 sorted rows keeps the first three.
        return entries.stream().limit(limit).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
    }

    /**
     * 构造看板选项数据
     *
     * @param cardOptionItems
     * @param chartDataMap
     * @return
     */
    protected Map<String, Object> buildCardOptionItemValues(List<PbdCardOptionItem> cardOptionItems, Map<PbdDimValue, Map<Long, Object>> chartDataMap, PbdCardOptionData cardOptionData) {
        // Walks the items in list order and produces key → value. Nested and array items recurse
        // with the same chart data and cardOptionData, so bindData calls at every depth share one
        // headChartData and one list of indicator ids.
        Map<String, Object> optionMap = new LinkedHashMap<>(cardOptionItems.size() << 2);
        // Labels are computed once per call, including once per recursion, and computing them also
        // records the dimension values on cardOptionData.
        List<Object> dimDatas = (List<Object>) getDimData(chartDataMap, cardOptionData);
        for (PbdCardOptionItem cardOptionItem : cardOptionItems) {
            // Optional items take their value from bindValue: data-bound items from chart data,
            // and combo items converted by item type. Any other optional type adds no entry.
            if (StringUtils.isNotBlank(cardOptionItem.getOptionalType())) {
                //如果有类型取bindValue : 绑定数据或者选项数据
                if (PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())) {
                    PbdOptionalConfig optionalConfig = cardOptionItem.getOptionalConfig();
                    if (optionalConfig == null) {
                        // A data-bind item without config adds nothing to the map.
                        continue;
                    }

                    if ("pbd_indicator_databind".equals(optionalConfig.getFormId())) {
                        // Ids turned into Long, as parseIndicatorIds does, for the Map<Long, ...> look-ups.
                        List<Object> indicatorIds = PbdCardUtil.getBindValueOfListType(cardOptionItem).stream()
                                .map(id -> (Object) Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
                        if (cardOptionItem.isSeriesData()) {
                            // Series items also append their id list to cardOptionData, in the
                            // order the items are met during the walk.
                            cardOptionData.getIndicatorIdsList().add(indicatorIds);
                        }
                        //构造数据绑定
                        Object indicatorData = bindData(indicatorIds, chartDataMap, cardOptionItem, cardOptionData);
                        // The value comes from bindData, so the subclass in use decides its shape:
                        // a list, a single value or a table map.
                        optionMap.put(cardOptionItem.getOptionItemKey(), indicatorData);
                    }
                    if ("pbd_dim_databind".equals(optionalConfig.getFormId())) {
                        // Every dimension-bound item receives the same list object of labels.
                        optionMap.put(cardOptionItem.getOptionItemKey(), dimDatas);
                    }
                    continue;
                }
                if (PbdCardOptionalTypeEnum.COMBO.getVal().equals(cardOptionItem.getOptionalType())) {
                    optionMap.put(cardOptionItem.getOptionItemKey(), getValueWithFieldType(cardOptionItem.getBindValue(), cardOptionItem.getOptionItemType()));
                }
                continue;
            }

            // For an array item with sub-items, bindValue holds a list of row maps, and each value
            // in a row is a serialized option item. Each row is rebuilt into items, gets the
            // template sub-items it lacks, and is then built recursively into one map.
            if (cardOptionItem.isArray() && !cardOptionItem.getSubOptionItemList().isEmpty()) {
                List<Map<String, Object>> entryValues = new ArrayList<>(cardOptionItem.getSubOptionItemList().size());

                //数组类型操作
                //运行态
                List<Map<String, Object>> entryCardOptionItemMaps = (List<Map<String, Object>>) cardOptionItem.getBindValue();
                //模板态
                //获取模板最新态
                List<PbdCardOptionItem> subOptionItemList = cardOptionItem.getSubOptionItemList();
                Map<String, PbdCardOptionItem> tplMap = new HashMap<>(subOptionItemList.size());
                for (PbdCardOptionItem item : subOptionItemList) {
                    tplMap.put(item.getOptionItemKey(), item);
                }

                // When bindValue has no rows, the key is left out of the map entirely rather than
                // set to an empty list.
                if (!ObjectUtils.isEmpty(entryCardOptionItemMaps)) {
                    for (Map<String, Object> entryCardOptionItemMap : entryCardOptionItemMaps) {
                        // Copied per row so that each row is checked against the full set of
                        // template sub-items.
                        Map<String, PbdCardOptionItem> entryTplMap = new HashMap<>(tplMap);
                        List<PbdCardOptionItem> entryCardOptionItems = new ArrayList<>(entryCardOptionItemMap.size() << 2);
                        for (Object entryCardOptionItemObj : entryCardOptionItemMap.values()) {
                            // A JSON round trip turns the raw map value into a PbdCardOptionItem.
                            PbdCardOptionItem entryCardOptionItem = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(entryCardOptionItemObj), PbdCardOptionItem.class);
                            if (StringUtils.equals(cardOptionItem.getOptionItemKey(), "series")) {
                                // Items inside the series array are flagged so that the data-bind
                                // branch collects their indicator ids.
                                entryCardOptionItem.setSeriesData(true);
                            }
                            // Removing this row's own keys leaves only the template sub-items the
                            // row lacks.
                            entryTplMap.remove(entryCardOptionItem.getOptionItemKey());
                            entryCardOptionItems.add(entryCardOptionItem);
                        }

                        //补充模板中新增而当前行缺少的字段
                        if (!entryTplMap.isEmpty()) {
                            entryCardOptionItems.addAll(entryTplMap.values());
                        }

                        entryValues.add(buildCardOptionItemValues(entryCardOptionItems, chartDataMap, cardOptionData));
                    }
                    optionMap.put(cardOptionItem.getOptionItemKey(), entryValues);
                }
                continue;
            }

            // A non-array item with sub-items becomes a nested map built from those sub-items.
            if (!ObjectUtils.isEmpty(cardOptionItem.getSubOptionItemList())) {
                Map<String, Object> suRes = buildCardOptionItemValues(cardOptionItem.getSubOptionItemList(), chartDataMap, cardOptionData);
                optionMap.put(cardOptionItem.getOptionItemKey(), suRes);
                continue;
            }


            if (cardOptionItem.isArray()) {
                // A leaf array item is parsed as a JSON array from its default text.
                optionMap.put(cardOptionItem.getOptionItemKey(), JSONObject.parseArray(cardOptionItem.getDefaultValue()));
                continue;
            }

            // Any other leaf item uses its default value converted by item type.
            optionMap.put(cardOptionItem.getOptionItemKey(), getValueWithFieldType(cardOptionItem.getDefaultValue(), cardOptionItem.getOptionItemType()));
        }
        return optionMap;
    }

    /**
     * Labels use the dimension's name, falling back to its value when the name is blank, and they
     * follow the chart map's iteration order, which is the processed order. EMPTY_DIM_VALUE gets
     * no label, and a key already in dimValues is not added a second time.
     */
    private Object getDimData(Map<PbdDimValue, Map<Long, Object>> chartDataMap, PbdCardOptionData cardOptionData) {
        List<Object> res = new ArrayList<>(chartDataMap.size());
        chartDataMap.forEach((key, value) -> {
            if (!key.equals(PbdDimValue.EMPTY_DIM_VALUE)) {
                if (StringUtils.isNotBlank(key.getName())) {
                    res.add(key.getName());
                } else {
                    res.add(key.getValue());
                }
                if (!cardOptionData.getDimValues().contains(key)) {
                    cardOptionData.getDimValues().add(key);
                }
            }
        });
        return res;
    }

    @Override
    public Object bindData(List<Object> indicatorIds, Map<PbdDimValue, Map<Long, Object>> chartDatas, PbdCardOptionItem cardOptionItem, PbdCardOptionData cardOptionData) {
        List<Object> res = new ArrayList<>(chartDatas.size() << 2);
        if (!ObjectUtils.isEmpty(indicatorIds)) {
            // Only the first bound indicator is used. For example, a row named East holding {id1:
            // 5}, with ids [id1, id2], yields {value: 5, name: East}.
            Object indicatorId = indicatorIds.get(0);
            chartDatas.forEach((key, value) -> {
                if (!key.equals(PbdDimValue.EMPTY_DIM_VALUE)) {
                    // A row without that indicator gets an empty string as its value, so every
                    // non-empty dimension still appears.
                    Object valueResult = value.getOrDefault(indicatorId, "");
                    Map<String, Object> valueObj = new HashMap<>(chartDatas.size());
                    valueObj.put("value", valueResult);
                    if (StringUtils.isBlank(key.getName())) {
                        valueObj.put("name", key.getValue());
                    } else {
                        valueObj.put("name", key.getName());
                    }
                    res.add(valueObj);
                }
            });

        }
        return res;
    }

    /**
     * 根据字段类型返回值
     *
     * @param value
     * @param optionItemType
     * @return
     */
    private Object getValueWithFieldType(Object value, String optionItemType) {
        // Empty values map to type defaults: false, 0, BigDecimal.ZERO or "". Other values are
        // converted from their string form, so "12" becomes 12 and "1.50" becomes 1.50, while
        // non-numeric text for INTEGER or DECIMAL throws NumberFormatException.
        if (PbdCardOptionItemTypeEnum.BOOLEAN.getVal().equals(optionItemType)) {
            if (ObjectUtils.isEmpty(value)) {
                return false;
            }
            // Boolean.valueOf yields true only for "true" in any letter case; any other text
            // yields false.
            return Boolean.valueOf(String.valueOf(value));
        }

        if (PbdCardOptionItemTypeEnum.INTEGER.getVal().equals(optionItemType)) {
            if (ObjectUtils.isEmpty(value)) {
                return 0;
            }
            return Integer.valueOf(String.valueOf(value));
        }

        if (PbdCardOptionItemTypeEnum.DECIMAL.getVal().equals(optionItemType)) {
            if (ObjectUtils.isEmpty(value)) {
                return BigDecimal.ZERO;
            }
            return new BigDecimal(String.valueOf(value));
        }
        if (PbdCardOptionItemTypeEnum.STRUCT.getVal().equals(optionItemType)) {
            // STRUCT has no empty check and parses the value's string form as a JSON object.
            return JSONObject.parseObject(String.valueOf(value));
        }
        if (PbdCardOptionItemTypeEnum.STRING.getVal().equals(optionItemType)) {
            if (ObjectUtils.isEmpty(value)) {
                return "";
            }
            return String.valueOf(value);
        }
        // An unknown or blank type returns the value unchanged.
        return value;
    }

    /**
     * 根据模型保存的数据，获取指标信息
     * 可提供扩展
     */
    protected List<PbdIndicator> getIndicators(List<PbdCardOptionItem> cardOptionItems) {
        // Ids are gathered from the merged option items, so indicators added through the template
        // are included as well.
        return PbdIndicatorModelBuilder.create().getIndicatorsByIds(PbdCardUtil.parseIndicatorIds(cardOptionItems));
    }
}
