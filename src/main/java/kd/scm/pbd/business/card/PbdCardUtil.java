/*
 * Walks a card's tree of option items and pulls indicator ids, dimension inputs and chart data out
 * of it. The two visit methods recurse through the tree and hand each item that has an optional
 * configuration to a consumer; the bind-value variant also expands array items into the rows
 * stored in their bound value. parseIndicatorIds and parseDimInputs build on that walk and read
 * only databind items whose form is pbd_indicator_databind or pbd_dim_databind. parseCardComp
 * loads the component's parse plugin by class name. getChartDataMapByResult descends nested
 * indicator results one dimension at a time into a map from dimension value to indicator id to
 * result.
 */
package kd.scm.pbd.business.card;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardOptionalTypeEnum;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.card.model.PbdOptionalConfig;
import kd.scm.pbd.business.card.service.PbdCardTplParseService;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;

/**
 * 卡片工具
 */
public class PbdCardUtil {

    /**
     * 遍历带可选配置的卡片选项
     */
    public static void visitCardOptionItems(List<PbdCardOptionItem> cardOptionItems, Consumer<PbdCardOptionItem> consumer) {
        // An item with a configuration goes to the consumer and its sub items are not visited;
        // only items without one are descended into.
        for (PbdCardOptionItem cardOptionItem : cardOptionItems) {
            if (StringUtils.isNotBlank(cardOptionItem.getOptionalConfig())) {
                consumer.accept(cardOptionItem);
                continue;
            }
            if (!ObjectUtils.isEmpty(cardOptionItem.getSubOptionItemList())) {
                visitCardOptionItems(cardOptionItem.getSubOptionItemList(), consumer);
            }
        }
    }

    /**
     * 遍历带可选配置的卡片选项，数组类型的选项按其绑定值展开
     */
    public static void visitCardOptionItemsForBindValue(List<PbdCardOptionItem> cardOptionItems, Consumer<PbdCardOptionItem> consumer) {
        // Unlike visitCardOptionItems, a null list is accepted and visits nothing.
        if (cardOptionItems != null) {
            for (PbdCardOptionItem cardOptionItem : cardOptionItems) {
                // For an array item with a bound value and sub items, the bound value is read as a
                // list of row maps. The item itself and its template sub items are not passed on;
                // only the items built from the rows are.
                if (cardOptionItem.isArray() && !ObjectUtils.isEmpty(cardOptionItem.getBindValue()) && !cardOptionItem.getSubOptionItemList().isEmpty()) {
                    List<Map<String, Object>> bindValue = (List<Map<String, Object>>) cardOptionItem.getBindValue();
                    List<PbdCardOptionItem> entryCardOptionItems = new ArrayList<>();
                    for (Map<String, Object> optionKey2CardOptionItemObjMap : bindValue) {
                        for (Object value : optionKey2CardOptionItemObjMap.values()) {
                            // The JSON round trip turns each generic map value into a typed option
                            // item.
                            entryCardOptionItems.add(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(value), PbdCardOptionItem.class));
                        }
                    }
                    // Rows are expanded again here, and so are arrays among their sub items.
                    visitCardOptionItemsForBindValue(entryCardOptionItems, consumer);
                    continue;
                }
                if (StringUtils.isNotBlank(cardOptionItem.getOptionalConfig())) {
                    consumer.accept(cardOptionItem);
                    continue;
                }
                if (!ObjectUtils.isEmpty(cardOptionItem.getSubOptionItemList())) {
                    visitCardOptionItemsForBindValue(cardOptionItem.getSubOptionItemList(), consumer);
                }
            }
        }
    }

    /**
     * 解析指标id
     */
    public static List<Long> parseIndicatorIds(List<PbdCardOptionItem> cardOptionItems) {
        // For example, a matching item bound to "[101,102]" adds 101 and 102 in visiting order.
        List<Long> indicatorIds = new ArrayList<>();
        visitCardOptionItemsForBindValue(cardOptionItems, cardOptionItem -> {
            if (PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())) {
                PbdOptionalConfig dataBindOptionalConfig = cardOptionItem.getOptionalConfig();
                if (dataBindOptionalConfig != null && "pbd_indicator_databind".equals(dataBindOptionalConfig.getFormId())) {
                    if (!ObjectUtils.isEmpty(cardOptionItem.getBindValue())) {
                        List<Object> bindValue = getBindValueOfListType(cardOptionItem);
                        for (Object bindValueObj : bindValue) {
                            // Numbers and numeric strings both convert; a non-numeric entry throws
                            // NumberFormatException.
                            indicatorIds.add(Long.valueOf(String.valueOf(bindValueObj)));
                        }
                    }
                }
            }
        });
        return indicatorIds;
    }

    /**
     * 获取列表形式的绑定值
     */
    public static List<Object> getBindValueOfListType(PbdCardOptionItem cardOptionItem) {
        // A blank bound value yields an empty list, and so does any string not starting with "[",
        // such as a single "5". Only JSON array strings and actual List values give entries.
        if (StringUtils.isBlank(cardOptionItem.getBindValue())) {
            return new ArrayList<>();
        }
        List<Object> bindValue;
        if (cardOptionItem.getBindValue() instanceof String && ((String) cardOptionItem.getBindValue()).startsWith("[")) {
            bindValue = SerializationUtils.fromJsonString((String) cardOptionItem.getBindValue(), List.class);
        } else if (cardOptionItem.getBindValue() instanceof List) {
            bindValue = (List<Object>) cardOptionItem.getBindValue();
        } else {
            bindValue = new ArrayList<>();
        }
        return bindValue;
    }

    /**
     * 解析指标维度输入
     */
    public static List<PbdIndicatorDimEntry> parseDimInputs(List<PbdCardOptionItem> cardOptionItems) {
        List<PbdIndicatorDimEntry> indicatorDimEntryList = new ArrayList<>(16);
        // One builder is shared by every filter built during this walk.
        PbdIndicatorModelBuilder indicatorModelBuilder = PbdIndicatorModelBuilder.create();
        visitCardOptionItemsForBindValue(cardOptionItems, cardOptionItem -> {
            if (PbdCardOptionalTypeEnum.DATABIND.getVal().equals(cardOptionItem.getOptionalType())) {
                PbdOptionalConfig dataBindOptionalConfig = cardOptionItem.getOptionalConfig();
                if (dataBindOptionalConfig != null && "pbd_dim_databind".equals(dataBindOptionalConfig.getFormId())) {
                    List<Object> bindValue = getBindValueOfListType(cardOptionItem);
                    if (!ObjectUtils.isEmpty(bindValue)) {
                        for (Object bindValueObj : bindValue) {
                            // Bound entries arrive as generic objects, so both the entry and each
                            // of its dim filters are re-read through JSON into their typed forms.
                            PbdIndicatorDimEntry indicatorDimEntry = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(bindValueObj), PbdIndicatorDimEntry.class);
                            List<PbdDimFilter> dimFilters = new ArrayList<>(indicatorDimEntry.getDimFilters().size());
                            for (Object dimFilterObj : indicatorDimEntry.getDimFilters()) {
                                PbdDimFilter dimFilter = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(dimFilterObj), PbdDimFilter.class);
                                if (StringUtils.isNotBlank(dimFilter.getFilterConditionJson())) {
                                    // The stored filter JSON is compiled against the filter's form
                                    // id; a filter with no JSON is kept without a compiled filter.
                                    dimFilter.setFilter(indicatorModelBuilder.buildFilterByJson(dimFilter.getFormId(), dimFilter.getFilterConditionJson()));
                                }
                                dimFilters.add(dimFilter);
                            }
                            indicatorDimEntry.setDimFilters(dimFilters);
                            indicatorDimEntryList.add(indicatorDimEntry);
                        }
                    }
                }
            }
        });
        return indicatorDimEntryList;
    }

    /**
     * 解析卡片组件
     */
    public static PbdCardOptionData parseCardComp(PbdCardComp cardComp, PbdCardParseInput cardParseInput) {
        // A blank plugin yields an empty option data object.
        String plugin = cardComp.getPlugin();
        if (StringUtils.isNotBlank(plugin)) {
            try {
                Class<?> cardTplParseServiceClz = Class.forName(plugin);
                // The plugin must name a PbdCardTplParseService with an accessible no-argument
                // constructor. Reflective lookup or construction failures are rethrown unchecked.
                PbdCardTplParseService cardTplParseService = (PbdCardTplParseService) cardTplParseServiceClz.getDeclaredConstructor().newInstance();
                return cardTplParseService.parse(cardComp, cardParseInput);

            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException |
                     InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return new PbdCardOptionData();
    }

    /**
     * 从指标结果中获取图表数据
     */
    public static Map<PbdDimValue, Map<Long, Object>> getChartDataMapByResult(List<PbdIndicatorResult> results, List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        // A TreeMap without a comparator orders keys by PbdDimValue's own ordering, so chart
        // points come out sorted.
        Map<PbdDimValue, Map<Long, Object>> chartDataMap = new TreeMap<>();
        for (PbdIndicatorResult result : results) {
            // Each result gets its own copy of the dimension inputs, because getChartData removes
            // the head of the list it is given.
            getChartData(result.getDimResults(), new ArrayList<>(indicatorDimEntryList), chartDataMap);
        }
        return chartDataMap;
    }

    private static void getChartData(List<PbdIndicatorResult> dimResults, List<PbdIndicatorDimEntry> dimInputs, Map<PbdDimValue, Map<Long, Object>> chartDataMap) {
        if (dimResults.isEmpty() || dimInputs.isEmpty()) {
            return;
        }
        // The removed head is the dimension for this level; what remains describes the deeper
        // levels.
        PbdIndicatorDimEntry indicatorDimEntry = dimInputs.remove(0);
        Object value = indicatorDimEntry.getValue();
        // When this level has no fixed value and deeper levels remain, the first non-empty
        // dimension value among the results is used. For example, with inputs [region, month], no
        // region value and results for regions A then B, only A is descended into.
        if (!dimInputs.isEmpty() && ObjectUtils.isEmpty(value)) {
            for (PbdIndicatorResult dimResult : dimResults) {
                if (ObjectUtils.isEmpty(value) && dimResult.getDimValue() != null) {
                    value = dimResult.getDimValue().getValue();
                }
            }
        }
        for (PbdIndicatorResult dimResult : dimResults) {
            PbdDimValue dimValue = dimResult.getDimValue();
            // Only results whose dimension number matches this level's dimension are considered.
            if (dimValue != null && dimValue.getValue() != null && StringUtils.equals(dimValue.getDimNumber(), indicatorDimEntry.getDim().getNumber())) {
                if (!ObjectUtils.isEmpty(value)) {
                    if (ObjectUtils.nullSafeEquals(value, dimValue.getValue())) {
                        // At the last level, the dimension value becomes the key. Results from
                        // different indicators that share that value are merged into one inner
                        // map.
                        if (dimInputs.isEmpty()) {
                            Map<Long, Object> indicatorId2ResMap = chartDataMap.computeIfAbsent(dimValue, key -> new LinkedHashMap<>());
                            indicatorId2ResMap.put(dimResult.getIndicatorId(), dimResult.getResult());
                        } else {
                            if (!dimResult.getDimResults().isEmpty()) {
                                // A fresh copy of the remaining inputs is passed so that each
                                // matching branch starts from the same deeper dimensions.
                                getChartData(dimResult.getDimResults(), new ArrayList<>(dimInputs), chartDataMap);
                            }
                        }
                    }
                } else {
                    // With no fixed value at the last level, every value of the dimension is kept
                    // as its own key.
                    if (dimInputs.isEmpty()) {
                        // As in the matched branch, indicator order within a key is kept.
                        Map<Long, Object> indicatorId2ResMap = chartDataMap.computeIfAbsent(dimValue, key -> new LinkedHashMap<>());
                        indicatorId2ResMap.put(dimResult.getIndicatorId(), dimResult.getResult());
                    } else {
                        if (!dimResult.getDimResults().isEmpty()) {
                            getChartData(dimResult.getDimResults(), new ArrayList<>(dimInputs), chartDataMap);
                        }
                    }
                }
            }
        }
    }
}
