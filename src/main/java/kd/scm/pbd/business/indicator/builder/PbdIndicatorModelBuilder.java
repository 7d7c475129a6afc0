/*
 * Builds indicator and dimension models from pbd_indicator and pbd_dim records read through the
 * business-data cache, and round-trips those models through fastjson. On the read path,
 * getIndicatorsByQFilter loads records and getIndicatorByDyn maps each one. Along the way it turns
 * stored filter-condition JSON into QFilters through FilterBuilder, parses each dimension entry's
 * tag JSON, and recursively loads sub-indicators. For the JSON path, indicator2Json first writes
 * every QFilter into a serialized string field. parseIndicatorJson rebuilds the QFilters,
 * preferring condition JSON over those strings. Dimension lookups are static, while filter
 * building uses a per-instance cache of entity types keyed by form id.
 */
package kd.scm.pbd.business.indicator.builder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.FieldSort;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.indicator.model.PbdDim;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimTypeEnum;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.model.PbdPostFilter;

/**
 *  指标模型构建工具
 *
 **/
public class PbdIndicatorModelBuilder {

    /**
     * Shared by all instances; filter-building failures are logged here as warnings and
     * post-filter parse failures as info.
     */
    private static final Log log = LogFactory.getLog(PbdIndicatorModelBuilder.class);

    //缓存实体信息
    private final Map<String/*formId*/, MainEntityType> formId2EntityTypeCacheMap = new HashMap<>();

    /**
     * Each call returns a new builder whose entity-type cache starts empty, so reusing one builder
     * across many indicators avoids reloading metadata for the same form id.
     */
    public static PbdIndicatorModelBuilder create(){
        return new PbdIndicatorModelBuilder();
    }

    /**
     * Returns null when no pbd_dim record exists for the id; otherwise the cached record is mapped
     * by getDim.
     */
    public static PbdDim getDimByID(Long dimID){
        DynamicObject dimDyn = BusinessDataServiceHelper.loadSingleFromCache(dimID, "pbd_dim");
        if(dimDyn == null){
            return null;
        }
        return getDim(dimDyn);
    }

    /**
     * Entry rows without a mapping entity are dropped, so the resulting entry list can be shorter
     * than the stored entry collection. For kept rows, relatedfields is split on commas and blank
     * pieces removed. For example, "a,,b" yields [a, b], while a piece with only inner content
     * such as " b" is kept as is.
     */
    public static PbdDim getDim(DynamicObject dimDyn){
        PbdDim dim = new PbdDim();
        dim.setId(dimDyn.getLong("id"));
        dim.setName(dimDyn.getString("name"));
        dim.setNumber(dimDyn.getString("number"));
        dim.setDimType(dimDyn.getString("type"));
        dim.setPlugin(dimDyn.getString("plugin"));
        DynamicObjectCollection entryCol = dimDyn.getDynamicObjectCollection("entryentity");
        List<PbdDimEntry> dimEntryList = new ArrayList<>(entryCol.size());
        for(DynamicObject entry: entryCol){
            DynamicObject mappingEntityDyn = entry.getDynamicObject("mappingentity");
            if(mappingEntityDyn != null){
                PbdDimEntry dimEntry = new PbdDimEntry();
                dimEntry.setField(entry.getString("mappingfield"));
                dimEntry.setFormId(mappingEntityDyn.getString("number"));
                dimEntry.setFormPk(mappingEntityDyn.getString("id"));
                if(StringUtils.isNotBlank(entry.getString("relatedfields"))) {
                    dimEntry.getRelatedFields().addAll(Arrays.asList(entry.getString("relatedfields").split(",")));
                    dimEntry.getRelatedFields().removeIf(StringUtils::isBlank);
                }
                dimEntryList.add(dimEntry);
            }
        }
        dim.setDimEntryList(dimEntryList);
        return dim;
    }

    /**
     * When several dims share the number, the one returned is whichever the loaded map yields
     * first; null when none match.
     */
    public static PbdDim getDimByNumber(String dimNumber){
        List<PbdDim> dims = getDimByFilter(new QFilter("number", "=", dimNumber));
        if(!dims.isEmpty()){
            return dims.get(0);
        }
        return null;
    }

    /**
     * Builds one PbdDim per loaded record in the map's value order, which need not follow the
     * filter or any sort.
     */
    public static List<PbdDim> getDimByFilter(QFilter filter){
        Map<Object, DynamicObject> id2DimDynMap = BusinessDataServiceHelper.loadFromCache("pbd_dim", filter.toArray());
        List<PbdDim> dims = new ArrayList<>(id2DimDynMap.size());
        for (DynamicObject dimDyn: id2DimDynMap.values()){
            dims.add(getDim(dimDyn));
        }
        return dims;
    }

    /**
     * Ids with no record simply produce no element, so the result can be shorter than dimIDs, and
     * its order follows the loaded map rather than the input list.
     */
    public static List<PbdDim> getDimsByIDs(List<Long> dimIDs){
        Map<Object, DynamicObject> dimDyns = BusinessDataServiceHelper.loadFromCache(dimIDs.toArray(), "pbd_dim");
        List<PbdDim> dims = new ArrayList<>(dimDyns.size());
        for (DynamicObject dimDyn: dimDyns.values()){
            PbdDim dim = getDim(dimDyn);
            dims.add(dim);
        }
        return dims;
    }

    /**
     * 根据指标id，构建指标模型
     * @param indicatorId 指标id
     * @return 指标模型
     */
    public PbdIndicator getIndicatorById(Long indicatorId){
        // Null id or no matching record both give null, so callers cannot tell the two cases apart
        // from the result.
        if(indicatorId == null){
            return null;
        }
        List<PbdIndicator> indicatorsByIds = getIndicatorsByIds(Collections.singletonList(indicatorId));
        if(!indicatorsByIds.isEmpty()){
            return indicatorsByIds.get(0);
        }
        return null;
    }

    public List<PbdIndicator> getIndicatorsByIds(List<Long> indicatorIds){
        return getIndicatorsByQFilter(new QFilter("id", "in", indicatorIds));
    }

    public List<PbdIndicator> getIndicatorsByNumbers(List<String> indicatorNumbers){
        return getIndicatorsByQFilter(new QFilter("number", "in", indicatorNumbers));
    }

    /**
     * Each loaded record goes through getIndicatorByDyn, which also loads that indicator's
     * sub-indicators, so one call can read further pbd_indicator records from the cache.
     */
    public List<PbdIndicator> getIndicatorsByQFilter(QFilter qFilter){
        List<PbdIndicator> indicators = new ArrayList<>(64);
        Map<Object, DynamicObject> indicatorDynMap = BusinessDataServiceHelper.loadFromCache("pbd_indicator", new QFilter[]{qFilter});
        for (DynamicObject indicatorDyn: indicatorDynMap.values()){
            indicators.add(getIndicatorByDyn(indicatorDyn));
        }
        return indicators;
    }

    /**
     * A null record yields an empty PbdIndicator rather than null.
     */
    public PbdIndicator getIndicatorByDyn(DynamicObject indicatorDyn){
        PbdIndicator indicator = new PbdIndicator();
        if(indicatorDyn == null){
            return indicator;
        }
        DynamicObject bizObjectDyn = indicatorDyn.getDynamicObject("bizobject");
        // Filters and the raw condition JSON are set only when a business object is present, since
        // the JSON can only be turned into QFilters against that entity's metadata.
        if(bizObjectDyn != null) {
            String bizObjectNumber = bizObjectDyn.getString("number");
            indicator.setBizObjectFormId(bizObjectNumber);
            String filterCondition = indicatorDyn.getString("filtercondition_tag");
            indicator.setFilters(buildFiltersByJson(bizObjectNumber, filterCondition));
            indicator.setFilterConditionJson(filterCondition);
        }
        // 构建公式，使用 tag 存储的字段
        indicator.setCalformula(indicatorDyn.getString("calformula_tag"));
        indicator.setCalformulDesc(indicatorDyn.getString("calformula"));
        indicator.setType(indicatorDyn.getString("indicatortype"));

        DynamicObjectCollection indicatorDimEntryCol = indicatorDyn.getDynamicObjectCollection("dimentry");
        List<PbdIndicatorDimEntry> indicatorDimEntryList = buildIndicatorDimEntryListByDimEntry(indicatorDimEntryCol);
        indicator.setIndicatorDimEntryList(indicatorDimEntryList);

        //基本信息填充
        indicator.setId(indicatorDyn.getLong("id"));
        indicator.setNumber(indicatorDyn.getString("number"));
        indicator.setName(indicatorDyn.getString("name"));
        indicator.setOutput(indicatorDyn.getString("output"));
        indicator.setCalMethod(indicatorDyn.getString("calmethod"));
        indicator.setPluginName(indicatorDyn.getString("pluginname"));
        indicator.setResulttype(indicatorDyn.getString("resulttype"));
        indicator.setResultSuffix(indicatorDyn.getString("resultsuffix"));
        //排序字段 orderBys 处理
        String orderbysJson = indicatorDyn.getString("orderbys_tag");
        // The sort tag is parsed once into FieldSort objects, kept as is, and also flattened by
        // getOrderBys into a single order-by string.
        if(StringUtils.isNotBlank(orderbysJson)){
            List<FieldSort> fieldSorts = SerializationUtils.fromJsonStringToList(orderbysJson, FieldSort.class);
            indicator.getFieldSorts().addAll(fieldSorts);
            indicator.setOrderbys(getOrderBys(fieldSorts));
        }
        indicator.setMaxReturnData(indicatorDyn.getInt("maxreturndata"));

        // 加载后过滤条件配置
        try {
            // Any exception while reading or parsing the post-filter tag is swallowed and logged
            // at info, leaving the indicator's default post filters in place.
            String postFiltersJson = indicatorDyn.getString("postfilters_tag");
            if(StringUtils.isNotBlank(postFiltersJson)){
                List<PbdPostFilter> postFilters = SerializationUtils.fromJsonStringToList(postFiltersJson, PbdPostFilter.class);
                if(postFilters != null) {
                    indicator.setPostFilters(postFilters);
                }
            }
        } catch (Exception e) {
            // 该字段不存在或解析失败，跳过
            log.info("postfilters_tag field not found or parse failed: {}", e.getMessage());
        }

        // 加载子指标
        DynamicObjectCollection entryCol = indicatorDyn.getDynamicObjectCollection("entryentity");
        // Sub-indicator rows with an empty reference are skipped, and the rest are loaded in one
        // cache call. Each sub-indicator is then mapped by this same method, so nesting is
        // resolved to every level stored.
        List<Long> subIndicatorIds = new ArrayList<>(entryCol.size());
        for(DynamicObject entry: entryCol){
            DynamicObject subIndicatorDyn = entry.getDynamicObject("subindicator");
            if(subIndicatorDyn != null){
                subIndicatorIds.add(subIndicatorDyn.getLong("id"));
            }
        }
        if(!subIndicatorIds.isEmpty()){
            Map<Object, DynamicObject> subIndicatorMap = BusinessDataServiceHelper.loadFromCache(subIndicatorIds.toArray(), "pbd_indicator");
            List<PbdIndicator> subIndicators = new ArrayList<>(subIndicatorMap.size());
            for(DynamicObject subIndicatorDyn: subIndicatorMap.values()){
                subIndicators.add(getIndicatorByDyn(subIndicatorDyn));
            }
            indicator.setSubIndicators(subIndicators);
        }
        return indicator;
    }

    /**
     * Runs the result-tree pass before fastjson writes the object, mirroring parseIndicatorResult.
     */
    public String indicatorResult2Json(PbdIndicatorResult indicatorResult){
        serializeIndicatorResultFilters(indicatorResult);
        return JSON.toJSONString(indicatorResult);
    }

    /**
     * Walks dimension results and sub-indicator results depth-first, treating a null list as
     * empty.
     */
    public void serializeIndicatorResultFilters(PbdIndicatorResult indicatorResult){
        if(indicatorResult == null){
            return;
        }
        List<PbdIndicatorResult> dimResults = indicatorResult.getDimResults();
        for(PbdIndicatorResult dimResult: dimResults != null ? dimResults : Collections.<PbdIndicatorResult>emptyList()){
            serializeIndicatorResultFilters(dimResult);
        }
        List<PbdIndicatorResult> subIndicatorResults = indicatorResult.getSubIndicatorResults();
        for(PbdIndicatorResult subIndicatorResult: subIndicatorResults != null ? subIndicatorResults : Collections.<PbdIndicatorResult>emptyList()){
            serializeIndicatorResultFilters(subIndicatorResult);
        }
    }

    /**
     * fastjson builds the object, then the same depth-first walk visits every nested result.
     */
    public PbdIndicatorResult parseIndicatorResult(String indicatorResultJson){
        PbdIndicatorResult indicatorResult = JSON.parseObject(indicatorResultJson, PbdIndicatorResult.class);
        deserializIndicatorResultFilters(indicatorResult);
        return indicatorResult;
    }

    /**
     * Walks the result tree in the same order as serializeIndicatorResultFilters, treating a null
     * list as empty.
     */
    public void deserializIndicatorResultFilters(PbdIndicatorResult indicatorResult){
        if(indicatorResult == null){
            return;
        }
        List<PbdIndicatorResult> dimResults = indicatorResult.getDimResults();
        for(PbdIndicatorResult dimResult: dimResults != null ? dimResults : Collections.<PbdIndicatorResult>emptyList()){
            deserializIndicatorResultFilters(dimResult);
        }
        List<PbdIndicatorResult> subIndicatorResults = indicatorResult.getSubIndicatorResults();
        for(PbdIndicatorResult subIndicatorResult: subIndicatorResults != null ? subIndicatorResults : Collections.<PbdIndicatorResult>emptyList()){
            deserializIndicatorResultFilters(subIndicatorResult);
        }
    }

    /**
     * Mutates the given indicator by filling its serialized-filter fields before writing, so the
     * JSON carries filters as strings that parseIndicatorJson can read back.
     */
    public String indicator2Json(PbdIndicator indicator){
        serializationFilters(indicator);
        return JSON.toJSONString(indicator);
    }

    /**
     * Null filters are skipped, and when the filter list is empty _filterJsons is left untouched.
     * Dimension-entry filters and every sub-indicator are handled the same way, recursively.
     */
    public void serializationFilters(PbdIndicator indicator){
        if(!ObjectUtils.isEmpty(indicator.getFilters())){
            List<String> filterJsons = new ArrayList<>(indicator.getFilters().size());
            for(QFilter filter: indicator.getFilters()){
                if(filter != null) {
                    filterJsons.add(filter.toSerializedString());
                }
            }
            indicator.set_filterJsons(filterJsons);
        }
        List<PbdIndicatorDimEntry> indicatorDimEntryList = indicator.getIndicatorDimEntryList();
        serializationIndicatorDimEntryCol(indicatorDimEntryList);

        List<PbdIndicator> subIndicators = indicator.getSubIndicators();
        if(!ObjectUtils.isEmpty(subIndicators)){
            for(PbdIndicator subIndicator : subIndicators){
                serializationFilters(subIndicator);
            }
        }
    }

    /**
     * Only dim filters that hold a QFilter get a _filterSerial; others keep whatever serial string
     * they already had.
     */
    private static void serializationIndicatorDimEntryCol(List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        if(!ObjectUtils.isEmpty(indicatorDimEntryList)){
            for(PbdIndicatorDimEntry indicatorDimEntry : indicatorDimEntryList){
                List<PbdDimFilter> dimFilters = indicatorDimEntry.getDimFilters();
                if(!ObjectUtils.isEmpty(dimFilters)){
                    for(PbdDimFilter dimFilter: dimFilters){
                        if(dimFilter.getFilter() != null) {
                            dimFilter.set_filterSerial(dimFilter.getFilter().toSerializedString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the single entry in a list so the shared serialization routine can be reused before
     * writing.
     */
    public String indicatorDimEntry2Json(PbdIndicatorDimEntry indicatorDimEntry){
        serializationIndicatorDimEntryCol(Collections.singletonList(indicatorDimEntry));
        return JSON.toJSONString(indicatorDimEntry);
    }

    /**
     * The parsed entry's dim filters are rebuilt with the same precedence as indicators: condition
     * JSON first, then serialized string.
     */
    public PbdIndicatorDimEntry parseIndicatorDimEntry(String indicatorDimEntryJson){
        PbdIndicatorDimEntry indicatorDimEntry = JSON.parseObject(indicatorDimEntryJson, PbdIndicatorDimEntry.class);
        deserializationIndicatorDimEntryList(Collections.singletonList(indicatorDimEntry));
        return indicatorDimEntry;
    }

    /**
     * Inverse of indicator2Json; uses this builder's entity-type cache when condition JSON must be
     * rebuilt.
     */
    public PbdIndicator parseIndicatorJson(String indicatorJson){
        PbdIndicator indicator = JSON.parseObject(indicatorJson, PbdIndicator.class);
        deserializationFilters(indicator);
        return indicator;
    }

    public void deserializationFilters(PbdIndicator indicator){
        // Condition JSON wins over serialized strings because it can be rebuilt against current
        // entity metadata. The serialized strings are used only when no condition JSON was kept.
        if(StringUtils.isNotBlank(indicator.getFilterConditionJson())){
            indicator.setFilters(buildFiltersByJson(indicator.getBizObjectFormId(), indicator.getFilterConditionJson()));
        }else if(!ObjectUtils.isEmpty(indicator.get_filterJsons())){
            // Cleared first so filters already present from the parsed JSON are not doubled when
            // the serialized strings are added back.
            indicator.getFilters().clear();
            for(String filterJson : indicator.get_filterJsons()){
                indicator.getFilters().add(QFilter.fromSerializedString(filterJson));
            }
        }
        List<PbdIndicator> subIndicators = indicator.getSubIndicators();
        if(!ObjectUtils.isEmpty(subIndicators)){
            for(PbdIndicator subIndicator : subIndicators){
                deserializationFilters(subIndicator);
            }
        }
        List<PbdIndicatorDimEntry> indicatorDimEntryList = indicator.getIndicatorDimEntryList();
        deserializationIndicatorDimEntryList(indicatorDimEntryList);
    }

    /**
     * The list and each entry's dim-filter list are iterated directly, so callers pass non-null
     * lists. A filter with neither condition JSON nor serial string keeps its current QFilter.
     */
    public void deserializationIndicatorDimEntryList(List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        for(PbdIndicatorDimEntry indicatorDimEntry : indicatorDimEntryList){
            for(PbdDimFilter dimFilter: indicatorDimEntry.getDimFilters()){
                if(StringUtils.isNotBlank(dimFilter.getFilterConditionJson())){
                    dimFilter.setFilter(
                            buildFilterByJson(dimFilter.getFormId(), dimFilter.getFilterConditionJson())
                    );
                }else if(StringUtils.isNotBlank(dimFilter.get_filterSerial())){
                    dimFilter.setFilter(QFilter.fromSerializedString(dimFilter.get_filterSerial()));
                }
            }
        }
    }

    /**
     * Joins each field name with its sort type's string form. For example, fields a and b with
     * types ASC and DESC give "a ASC,b DESC". Returns an empty string for null or empty input.
     */
    private String getOrderBys(List<FieldSort> fieldSorts) {
        if(ObjectUtils.isEmpty(fieldSorts)){
            return "";
        }
        List<String> orderBys = new ArrayList<>(fieldSorts.size());
        for(FieldSort fieldSort: fieldSorts){
            orderBys.add(fieldSort.getFieldName() + " " + fieldSort.getSortType());
        }
        return StringUtils.join(orderBys.toArray(), ",");
    }

    /**
     * Rows without a dimension are skipped. For each kept row, the timedim column sets the time
     * dimension first, and values from the tag JSON may then override it, depending on the
     * dimension's type.
     */
    public List<PbdIndicatorDimEntry> buildIndicatorDimEntryListByDimEntry(DynamicObjectCollection indicatorDimEntryCol) {
        List<PbdIndicatorDimEntry> indicatorDimEntryList = new ArrayList<>(indicatorDimEntryCol.size());
        for(DynamicObject indicatorDimEntryDyn: indicatorDimEntryCol){
            DynamicObject dimDyn = indicatorDimEntryDyn.getDynamicObject("indicatordim");
            if(dimDyn != null){
                PbdIndicatorDimEntry indicatorDimEntry = new PbdIndicatorDimEntry();
                PbdDim dim = getDim(dimDyn);
                indicatorDimEntry.setDim(dim);
                indicatorDimEntry.setTimeDim(indicatorDimEntryDyn.getString("timedim"));
                indicatorDimEntry.setDimFiltersDesc(indicatorDimEntryDyn.getString("dimfilters"));
                String dimFiltersTag = indicatorDimEntryDyn.getString("dimfilters_tag");
                // Only an object-shaped tag is parsed; any other non-blank text leaves the entry
                // with just its column values.
                if(StringUtils.isNotBlank(dimFiltersTag) && dimFiltersTag.startsWith("{")){
                    JSONObject jo = JSON.parseObject(dimFiltersTag);
                    // Dim filters are read only for FILTER-type dimensions, so a tag holding
                    // dimFilters for another type is ignored.
                    if(PbdDimTypeEnum.FILTER.getVal().equals(dim.getDimType())){
                        String dimFiltersStr = jo.getString("dimFilters");
                        // The list is read as generic maps, and each map is re-serialized and
                        // parsed again to obtain a typed PbdDimFilter.
                        List<Map<String, Object>> dimFilterObjs = SerializationUtils.fromJsonString(dimFiltersStr, List.class);
                        for(Map<String, Object> dimFilterObj: dimFilterObjs){
                            PbdDimFilter dimFilter = SerializationUtils.fromJsonString(
                                    SerializationUtils.toJsonString(dimFilterObj),
                                    PbdDimFilter.class);
                            // The QFilter is built against the filter's own form id; on failure
                            // buildFilterByJson logs and returns null, and the filter is still
                            // added.
                            dimFilter.setFilter(buildFilterByJson(dimFilter.getFormId(), dimFilter.getFilterConditionJson()));
                            indicatorDimEntry.getDimFilters().add(dimFilter);
                        }
                    }
                    String timeDim = jo.getString("timeDim");
                    // The tag's timeDim replaces the column value only for TIMEDIM-type dimensions
                    // and only when it is not blank.
                    if(PbdDimTypeEnum.TIMEDIM.getVal().equals(dim.getDimType()) && StringUtils.isNotBlank(timeDim)){
                        indicatorDimEntry.setTimeDim(timeDim);
                    }
                    String plugin = jo.getString("plugin");
                    // The plugin is set only for PLUGIN-type dimensions with a non-blank plugin in
                    // the tag.
                    if(PbdDimTypeEnum.PLUGIN.getVal().equals(dim.getDimType()) && StringUtils.isNotBlank(plugin)){
                        indicatorDimEntry.setPlugin(plugin);
                    }
                }
                indicatorDimEntryList.add(indicatorDimEntry);
            }
        }
        return indicatorDimEntryList;
    }
    /**
     * 根据过滤条件 json 构造 filters 对象
     * @param formId 实体标识
     * @param conditionJson 过滤条件 json 字符串
     * @return QFilter 列表
     */
    public List<QFilter> buildFiltersByJson(String formId, String conditionJson){
        // Blank form id, blank JSON or any build error all yield a new empty mutable list, so
        // callers never receive null.
        if(StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(conditionJson)){
            try {
                FilterBuilder filterBuilder = getFilterBuilder(formId, conditionJson);
                List<QFilter> qFilters = new ArrayList<>();
                QFilter qFilter = filterBuilder.getQFilter();
                // The list holds at most one element, the combined QFilter, and stays empty when
                // the builder produced none.
                if(qFilter != null)
                    qFilters.add(qFilter);
                return qFilters;
            } catch (Exception e) {
                log.warn("过滤条件构建失败，实体：{}，原因：{}", formId, e.getMessage());
            }
        }
        return new ArrayList<>();
    }

    public QFilter buildFilterByJson(String formId, String conditionJson){
        // Unlike buildFiltersByJson, only the form id is checked here. Blank JSON is passed on to
        // deserialization, and any exception from it is caught and turned into null.
        if(!StringUtils.isBlank(formId)){
            try {
                FilterBuilder filterBuilder = getFilterBuilder(formId, conditionJson);
                return filterBuilder.getQFilter();
            } catch (Exception e) {
                log.warn("过滤条件构建失败，实体：{}，原因：{}", formId, e.getMessage());
            }
        }
        return null;
    }

    private FilterBuilder getFilterBuilder(String formId, String conditionJson) {
        // Entity metadata is cached per form id for the life of this builder instance. If the
        // lookup returns null, computeIfAbsent stores nothing and the lookup repeats on the next
        // call.
        MainEntityType mainEntityType = formId2EntityTypeCacheMap.computeIfAbsent(formId, EntityMetadataCache::getDataEntityType);
        return getFilterBuilder(conditionJson, mainEntityType) ;
    }

    private FilterBuilder getFilterBuilder(String conditionJson, MainEntityType mainEntityType){
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
        // buildFilter must run before getQFilter is read by callers, which is why the builder is
        // returned only after it.
        filterBuilder.buildFilter();
        return filterBuilder;
    }

    /**
     * 构建实体的属性树
     * @param bizObjectFormId 指标的实体
     * @return 根节点
     */
    public static TreeNode buildDynamicPropertyTreeNode(String bizObjectFormId){

        // The options include base-data primary keys, leave out child entities, prefix entry
        // fields with their entry key and keep only physical fields. This method is static and
        // does not use the instance's entity-type cache.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizObjectFormId);
        PropTreeBuildOption propTreeBuildOption = new PropTreeBuildOption();
        propTreeBuildOption.setIncludeBDPropPK(true);
        propTreeBuildOption.setIncludeChildEntity(false);
        propTreeBuildOption.setIncludeEntryEntityAsKeyPrefix(true);
        propTreeBuildOption.setOnlyPhysicsField(true);
        return FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, propTreeBuildOption);
    }
}
