/*
 * Static helpers for the indicator engine: they expand composite indicators into their basic
 * indicators and match indicators against dimensions by the business forms they use. They also
 * build per-form query filters, re-targeting each dimension condition to the field the dimension
 * maps to on that form, and post-process calculated values by result type, period-over-period
 * ratio or child count. Data usually flows from loaded indicators through
 * recursiveGetBasicIndicators to form ids, and from there to dimension checks or filter maps. No
 * state is shared besides the logger, but getFormFilterByIndicators replaces the dim entry lists
 * on the basic indicators it receives. Property-tree helpers at the end build and flatten a form's
 * field tree for field selection.
 */
package kd.scm.pbd.business.indicator.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDim;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimTypeEnum;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.model.PbdIndicatorTypeEnum;
import kd.scm.pbd.business.indicator.model.PbdResultTypeEnum;

/**
 * 指标工具类
 */
public class PbdIndicatorUtil {

    /**
     * Used only for the warnings logged when parseResult or the chain-ratio calculation fails.
     */
    private static final Log log = LogFactory.getLog(PbdIndicatorUtil.class);

    /**
     * 通过指标ids获取维度ids
     *
     * @param indicatorIds 指标ids
     * @return 可用维度ids
     */
    public static Set<Long> getValidDimIdSetByIndicatorIds(List<Long> indicatorIds) {
        // Loads the indicator models through the builder, then applies the same coverage test as
        // getValidDimIdSet.
        List<PbdIndicator> indicators = PbdIndicatorModelBuilder
                .create()
                .getIndicatorsByIds(indicatorIds);
        return getValidDimIdSet(indicators);
    }

    /**
     * 获取维度id set
     *
     * @param indicators 指标
     * @return 维度ids
     */
    public static Set<Long> getValidDimIdSet(List<PbdIndicator> indicators) {
        // 获取所有指标对应的业务对象id
        Set<String> bizObjectIdSet = recursiveGetBizObjectIds(indicators);
        // 获取所有维度数据
        Map<Object, DynamicObject> dimDynMap = BusinessDataServiceHelper.loadFromCache(
                "pbd_dim",
                new QFilter[]{new QFilter("entryentity.mappingentity.number", "in", bizObjectIdSet)});

        // A dimension qualifies only if its mapping entries cover every form the indicators need;
        // an empty form set passes containsAll, so then every loaded dimension qualifies.
        Set<Long> validDimIdSet = new HashSet<>(dimDynMap.size());
        for (DynamicObject dimDyn : dimDynMap.values()) {
            DynamicObjectCollection entryCol = dimDyn.getDynamicObjectCollection("entryentity");
            Set<Object> dimMappingEntityIdSet = new HashSet<>(entryCol.size());
            for (DynamicObject entry : entryCol) {
                // The indicators' business objects are form numbers (bizobject.number).
                DynamicObject mappingEntity = entry.getDynamicObject("mappingentity");
                dimMappingEntityIdSet.add(mappingEntity == null ? null : mappingEntity.getString("number"));
            }
            //可用维度加入
            if (dimMappingEntityIdSet.containsAll(bizObjectIdSet)) {
                validDimIdSet.add(dimDyn.getLong("id"));
            }
        }
        return validDimIdSet;
    }

    /**
     * 递归获取指标对应的业务对象id
     *
     * @param indicators 指标
     * @return 业务对象id
     */
    public static Set<String> recursiveGetBizObjectIds(List<PbdIndicator> indicators) {
        // The set collapses duplicates, so several basic indicators on one form yield that form
        // once.
        Set<String> bizObjectIdSet = new HashSet<>(64);
        List<PbdIndicator> basicIndicators = recursiveGetBasicIndicators(indicators);
        for (PbdIndicator basicIndicator : basicIndicators) {
            bizObjectIdSet.add(basicIndicator.getBizObjectFormId());
        }
        return bizObjectIdSet;
    }

    /**
     * 递归获取基础指标
     *
     * @param indicators 指标
     * @return 基础指标
     */
    public static List<PbdIndicator> recursiveGetBasicIndicators(List<PbdIndicator> indicators) {
        // A fresh handled-id set per call means expansion history never leaks between calls.
        return innerRecursiveGetBasicIndicators(indicators, new HashSet<>());
    }

    /**
     * 递归获取基础指标
     *
     * @param indicators                 指标
     * @param handledCompositeIndicatorIds 已处理组合指标id
     * @return 基础指标
     */
    private static List<PbdIndicator> innerRecursiveGetBasicIndicators(List<PbdIndicator> indicators, Set<Long> handledCompositeIndicatorIds) {
        // Keyed by indicator id, so a basic indicator reached by several paths appears once, in
        // the order it was first met.
        Map<Long, PbdIndicator> basicIndicatorMap = new LinkedHashMap<>(indicators.size() << 2);
        List<PbdIndicator> compositeSubIndicatorSet = new ArrayList<>(indicators.size());
        for (PbdIndicator indicator : indicators) {
            // Indicators whose type is neither basic nor composite contribute nothing.
            if (PbdIndicatorTypeEnum.BASIC_INDICATOR.getVal().equals(indicator.getType())) {
                basicIndicatorMap.put(indicator.getId(), indicator);
            }
            if (PbdIndicatorTypeEnum.COMPOSITE_INDICATOR.getVal().equals(indicator.getType())
                    && !ObjectUtils.isEmpty(indicator.getSubIndicators())
                    && handledCompositeIndicatorIds.add(indicator.getId())) { //对指标进行去重
                compositeSubIndicatorSet.addAll(indicator.getSubIndicators());
            }
        }
        if (!compositeSubIndicatorSet.isEmpty()) {
            // All sub-indicators of this level are expanded in one recursive call, so the
            // recursion goes level by level rather than per indicator.
            List<PbdIndicator> subBasicIndicators = innerRecursiveGetBasicIndicators(compositeSubIndicatorSet, handledCompositeIndicatorIds);
            for (PbdIndicator subBasicIndicator : subBasicIndicators) {
                // Re-putting an existing id replaces the value but keeps its first insertion
                // position.
                basicIndicatorMap.put(subBasicIndicator.getId(), subBasicIndicator);
            }
        }
        return new ArrayList<>(basicIndicatorMap.values());
    }

    /**
     * 通过维度id获取可用指标的filter
     *
     * @param dimIds 维度ids
     * @return 过滤条件
     */
    public static QFilter getIndicatorFilterByDimIds(Set<Long> dimIds) {
        List<PbdDim> dimsByIDs = PbdIndicatorModelBuilder.getDimsByIDs(new ArrayList<>(dimIds));

        if (dimsByIDs.isEmpty()) {
            // With no dimensions there is nothing to restrict by, so a filter matching every row
            // is returned.
            return QFilter.of("1=1");
        }

        Set<String> allDimBizObjectIdSet = new HashSet<>(dimsByIDs.size() << 3);
        allDimBizObjectIdSet.add("");
        // One form set per dimension: an indicator must fit inside a single dimension, not inside
        // the union of all of them.
        List<Set<String>> dimBizObjectIdSets = new ArrayList<>(dimsByIDs.size());
        for (PbdDim dim : dimsByIDs) {
            List<PbdDimEntry> dimEntryList = dim.getDimEntryList();
            Set<String> dimBizObjectIdSet = new HashSet<>(dimEntryList.size());
            for (PbdDimEntry dimEntry : dimEntryList) {
                allDimBizObjectIdSet.add(dimEntry.getFormPk());
                // Compared below with the indicators' form numbers, not with bizobject ids.
                dimBizObjectIdSet.add(dimEntry.getFormId());
            }
            dimBizObjectIdSets.add(dimBizObjectIdSet);
        }

        // The query narrows candidates to indicators whose bizobject_id is in the union gathered
        // above and whose enable and status fields hold the listed values; the per-dimension
        // coverage test below decides the rest.
        QFilter bizobjectFilter = new QFilter("bizobject_id", "in", allDimBizObjectIdSet);
        bizobjectFilter.and(new QFilter("enable", "=", "1")).and(new QFilter("status", "=", "C"));
        List<PbdIndicator> indicators = PbdIndicatorModelBuilder
                .create()
                .getIndicatorsByQFilter(bizobjectFilter);
        Set<Object> validIndicatorIds = new HashSet<>(indicators.size());
        for (PbdIndicator indicator : indicators) {
            // A composite indicator is judged by the forms of all its basic descendants.
            Set<String> bizObjectIds = recursiveGetBizObjectIds(Collections.singletonList(indicator));
            for (Set<String> dimBizObjectIdSet : dimBizObjectIdSets) {
                // Example: an indicator using forms {A, B} is kept if any one dimension maps both
                // A and B; dimensions mapping only A are skipped.
                if (!dimBizObjectIdSet.containsAll(bizObjectIds)) {
                    continue;
                }
                validIndicatorIds.add(indicator.getId());
            }
        }
        if (validIndicatorIds.isEmpty()) {
            // When no indicator fits, a filter matching no rows is returned instead of an empty
            // in-list.
            return QFilter.of("1!=1");
        }
        return new QFilter("id", "in", validIndicatorIds);
    }

    /**
     * 通过指标id获取单据filter
     *
     * @param indicatorIds         指标ids
     * @param indicatorDimEntryList 条件
     * @return 表单filter
     */
    public static Map<String, List<QFilter>> getFormFilterByIndicatorIds(Set<Long> indicatorIds, List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        List<PbdIndicator> indicators = PbdIndicatorModelBuilder
                .create()
                .getIndicatorsByIds(new ArrayList<>(indicatorIds));
        return getFormFilterByIndicators(indicators, indicatorDimEntryList);
    }

    /**
     * 通过基础指标构造表单过滤条件
     *
     * @param indicators            指标
     * @param indicatorDimEntryList 维度条件
     * @return 表单过滤条件
     */
    public static Map<String, List<QFilter>> getFormFilterByIndicators(List<PbdIndicator> indicators,
                                                                       List<PbdIndicatorDimEntry> indicatorDimEntryList) {
        // Composites are flattened first, so the map keys are the forms of the basic indicators
        // only.
        List<PbdIndicator> basicIndicators = recursiveGetBasicIndicators(indicators);

        Map<String, List<QFilter>> formFilterMap = new LinkedHashMap<>(basicIndicators.size() << 2);
        for (PbdIndicator basicIndicator : basicIndicators) {
            String bizObjectFormId = basicIndicator.getBizObjectFormId();
            // With a null or empty condition list the indicator keeps its own dim entries
            // unchanged.
            if (!ObjectUtils.isEmpty(indicatorDimEntryList)) {
                List<PbdIndicatorDimEntry> copiedDimEntryList = new ArrayList<>(indicatorDimEntryList.size());
                for (PbdIndicatorDimEntry indicatorDimEntry : indicatorDimEntryList) {
                    // Each condition is copied with its dimension filters re-targeted to this
                    // indicator's form, because one condition list is shared by indicators on
                    // different forms.
                    PbdIndicatorDimEntry copiedDimEntry = convertIndicatorDimEntry(indicatorDimEntry, bizObjectFormId);
                    copiedDimEntryList.add(copiedDimEntry);
                }
                // The basic indicator object itself is modified, so its dim entries stay
                // re-targeted after this call returns.
                basicIndicator.setIndicatorDimEntryList(copiedDimEntryList);
            }
            List<QFilter> filters = getBasicFilters(basicIndicator);
            // If two basic indicators use the same form, the later one's filters replace the
            // earlier one's.
            formFilterMap.put(bizObjectFormId, filters);
        }
        return formFilterMap;
    }
    /**
     * 按业务对象转换维度条目
     *
     * @param indicatorDimEntry 维度条目
     * @param bizObjectFormId formId
     * @return 转换后的维度条目
     */
    public static PbdIndicatorDimEntry convertIndicatorDimEntry(PbdIndicatorDimEntry indicatorDimEntry, String bizObjectFormId) {
        // Scalar parts are copied by reference; only the dimension filters are rebuilt below.
        PbdIndicatorDimEntry copiedDimEntry = new PbdIndicatorDimEntry();
        copiedDimEntry.setTimeDim(indicatorDimEntry.getTimeDim());
        copiedDimEntry.setDim(indicatorDimEntry.getDim());
        copiedDimEntry.setValue(indicatorDimEntry.getValue());
        copiedDimEntry.setPlugin(indicatorDimEntry.getPlugin());

        // The field the dimension maps to on the target form, or "" when the dimension has no
        // entry for that form.
        String targetMappingDimField = getMappingDimField(bizObjectFormId, copiedDimEntry);

        for (PbdDimFilter dimFilter : indicatorDimEntry.getDimFilters()) {
            // The source field is looked up by each filter's own form, since filters may have been
            // built against different forms.
            String mappingDimField = getMappingDimField(dimFilter.getFormId(), indicatorDimEntry);

            PbdDimFilter copiedDimFilter = new PbdDimFilter();
            copiedDimFilter.setFormId(bizObjectFormId);
            copiedDimFilter.setName(dimFilter.getName());
            copiedDimFilter.setValue(dimFilter.getValue());

            // Example: a filter on field f1 of form X, re-targeted to form Y where the same
            // dimension maps to f2, becomes the same condition on f2.
            QFilter copiedFilter = replaceFilter(dimFilter, targetMappingDimField, mappingDimField);
            copiedDimFilter.setFilter(copiedFilter);
            copiedDimEntry.getDimFilters().add(copiedDimFilter);
        }
        return copiedDimEntry;
    }

    /**
     * 获取基础指标的过滤条件
     *
     * @param basicIndicator 指标
     * @return 过滤条件
     */
    public static List<QFilter> getBasicFilters(PbdIndicator basicIndicator) {
        List<QFilter> srcFilters = basicIndicator.getFilters();
        List<QFilter> filters = (srcFilters == null) ?
                new ArrayList<>() : new ArrayList<>(srcFilters);
        for (PbdIndicatorDimEntry indicatorDimEntry : basicIndicator.getIndicatorDimEntryList()) {
            // A dimension with no chosen value adds no condition.
            if (ObjectUtils.isEmpty(indicatorDimEntry.getValue())) {
                continue;
            }
            String mappingDimField = getMappingDimField(basicIndicator.getBizObjectFormId(), indicatorDimEntry);
            // Field-type dimensions become an equality test on the mapped field, e.g. value 5
            // gives "mappedField = 5".
            if (PbdDimTypeEnum.FIELD.getVal().equals(indicatorDimEntry.getDim().getDimType())) {
                filters.add(new QFilter(mappingDimField, "=", indicatorDimEntry.getValue()));
            } else {
                List<PbdDimFilter> dimFilters = indicatorDimEntry.getDimFilters();
                for (PbdDimFilter dimFilter : dimFilters) {
                    // Other dimension types add their preset filters whose value equals the chosen
                    // value; several matching presets are all added.
                    if (ObjectUtils.nullSafeEquals(dimFilter.getValue(), indicatorDimEntry.getValue())) {
                        filters.add(dimFilter.getFilter());
                    }
                }
            }
        }
        return filters;
    }

    private static QFilter replaceFilter(PbdDimFilter dimFilter, String targetMappingDimField, String mappingDimField) {
        // With the same field on both sides the original QFilter instance is returned, so the copy
        // and the source share it.
        if (StringUtils.equals(targetMappingDimField, mappingDimField)) {
            return dimFilter.getFilter();
        }
        // The serialize/deserialize round trip gives an independent copy, so renaming properties
        // never alters the source dimension filter.
        QFilter filter = copyQFilter(dimFilter.getFilter());
        // Only properties exactly equal to the source field are renamed; conditions on other
        // fields stay as they are.
        if (filter.getProperty().equals(mappingDimField)) {
            filter.__setProperty(targetMappingDimField);
        }
        // Nested filters returned by getNests(true) are renamed the same way.
        List<QFilter.QFilterNest> filterNests = filter.getNests(true);
        for (QFilter.QFilterNest filterNest : filterNests) {
            QFilter nestFilter = filterNest.getFilter();
            if (nestFilter.getProperty().equals(mappingDimField)) {
                nestFilter.__setProperty(targetMappingDimField);
            }
        }
        return filter;
    }

    private static QFilter copyQFilter(QFilter filter) {
        return QFilter.fromSerializedString(filter.toSerializedString());
    }

    /**
     * Returns "" when the dimension has no entry for the form, which never equals a real field
     * name in the comparisons above.
     */
    private static String getMappingDimField(String bizObjectFormId, PbdIndicatorDimEntry indicatorDimEntry) {
        PbdDimEntry mappingDimEntry = getMappingDimEntry(bizObjectFormId, indicatorDimEntry);
        if (mappingDimEntry == null) {
            return "";
        }
        return mappingDimEntry.getField();
    }

    private static PbdDimEntry getMappingDimEntry(String bizObjectFormId, PbdIndicatorDimEntry indicatorDimEntry) {
        // The first entry whose form id matches wins if a dimension lists a form more than once.
        for (PbdDimEntry entry : indicatorDimEntry.getDim().getDimEntryList()) {
            if (StringUtils.equals(bizObjectFormId, entry.getFormId())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 获取指标计算上下文缓存key
     *
     * @param indicator 指标
     * @return key
     */
    public static String getCalContextKey(PbdIndicator indicator) {
        // Example: indicator 10 with dimensions 3 and 7 gives "10_3_7"; the key follows dim entry
        // order, so the same dimensions in another order give another key.
        List<String> keyItems = new ArrayList<>(indicator.getIndicatorDimEntryList().size() + 1);
        keyItems.add(String.valueOf(indicator.getId()));
        for (PbdIndicatorDimEntry indicatorDimEntry : indicator.getIndicatorDimEntryList()) {
            keyItems.add(String.valueOf(indicatorDimEntry.getDim().getId()));
        }
        return StringUtils.join(keyItems, "_");
    }

    /**
     * 解析指标计算结果（无指定类型）
     */
    public static Object parseResult(Object calResult) {
        // Only the first element is used, and nested arrays recurse to their first element; an
        // empty array is returned unchanged.
        if (calResult instanceof Object[] && !ObjectUtils.isEmpty(calResult)) {
            return parseResult(((Object[]) calResult)[0]); // 仅计算首个
        } else if (calResult instanceof Integer) {
            // Only Integer is converted; Long, Double and other Number types pass through
            // unchanged.
            return stripTrailingZeros(new BigDecimal(String.valueOf(calResult))); // 整数结果转为BigDecimal
        }
        return calResult;
    }

    // Trailing zeros are dropped, but a whole number keeps scale 0 (280, not 2.8E+2).
    private static BigDecimal stripTrailingZeros(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        // Example: 1.50 becomes 1.5, and 280 keeps scale 0 after stripping.
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    /**
     * 根据指定resultType解析计算结果
     */
    public static Object parseResult(Object calResult, String resulttype) {
        // Null short-circuits before any type handling.
        if (calResult == null) {
            return null;
        }

        
        // A blank result type falls back to the untyped parsing above.
        if (StringUtils.isBlank(resulttype)) {
            return parseResult(calResult);
        }

        try {
            // 处理数组类型特殊逻辑
            if (!PbdResultTypeEnum.ARRAY.getVal().equals(resulttype)
                    && calResult instanceof Object[]
                    && !ObjectUtils.isEmpty(calResult)) {
                // calResult is reassigned here, so a later conversion failure returns this first
                // element rather than the whole array.
                calResult = ((Object[])calResult)[0];
            }
            // 根据resultType转换
            if (PbdResultTypeEnum.PERCENTAGE.getVal().equals(resulttype)) {
                // 百分比：转换为BigDecimal，去除末尾的零
                return stripTrailingZeros(toBigDecimal(calResult));
            } else if (PbdResultTypeEnum.INTEGER.getVal().equals(resulttype)) {
                // 数值（整数）：四舍五入到整数
                return toBigDecimal(calResult).setScale(0, RoundingMode.HALF_UP);
            } else if (PbdResultTypeEnum.DECIMAL.getVal().equals(resulttype)) {
                // 数值（小数）：转换为BigDecimal，去除末尾的零
                return stripTrailingZeros(toBigDecimal(calResult));
            } else if (PbdResultTypeEnum.TEXT.getVal().equals(resulttype)) {
                // 文本：转换为String
                return String.valueOf(calResult);
            } else if (PbdResultTypeEnum.DATE.getVal().equals(resulttype)) {
                // 日期：保持原样
                return parseDateResult(calResult);
            } else if (PbdResultTypeEnum.BOOLEAN.getVal().equals(resulttype)) {
                // 布尔：转换为Boolean
                return parseBooleanResult(calResult);
            } else if (PbdResultTypeEnum.ARRAY.getVal().equals(resulttype)) {
                // 数组：转换为List
                return parseArrayResult(calResult);
            }
            // 未知类型，使用默认逻辑
            return parseResult(calResult);
        } catch (Exception e) {
            // 转换失败，返回原始值
            log.warn("parseResult转换异常, resulttype={}, calResult={}, error={}", resulttype, calResult, e.getMessage());
            // Any conversion error, such as a non-numeric string for a numeric type, returns the
            // value unconverted instead of throwing.
            return calResult;
        }
    }

    /**
     * 转为BigDecimal
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            // Going through String.valueOf keeps the shortest decimal form, e.g. Double 0.1
            // becomes exactly 0.1 rather than its binary expansion.
            return new BigDecimal(String.valueOf(value));
        } else if (value instanceof String) {
            // A non-numeric string throws NumberFormatException, which the typed parseResult
            // catches.
            return new BigDecimal((String) value);
        }
        return new BigDecimal(String.valueOf(value));
    }

    /**
     * 解析日期结果
     */
    private static Object parseDateResult(Object calResult) {
        // Both paths return the input unchanged; no date conversion takes place.
        if (calResult instanceof Date) {
            return calResult;
        }
        // 日期类型保持原样（包括BigDecimal、String等）
        return calResult;
    }

    /**
     * 解析布尔结果
     */
    private static Object parseBooleanResult(Object calResult) {
        if (calResult instanceof Boolean) {
            return calResult;
        } else if (calResult instanceof Number) {
            // Any nonzero number is true, e.g. -1 gives true and 0.0 gives false.
            return ((Number) calResult).doubleValue() != 0;
        } else if (calResult instanceof String) {
            // Only "true", ignoring case, gives true; every other string gives false.
            return Boolean.parseBoolean((String) calResult);
        }
        return calResult;
    }

    /**
     * 解析数组结果
     */
    private static Object parseArrayResult(Object calResult) {
        if (calResult instanceof List) {
            return calResult;
        } else if (calResult instanceof Object[]) {
            // Arrays.asList gives a fixed-size view backed by the array, so adding to the returned
            // list fails.
            return Arrays.asList((Object[]) calResult);
        }
        // A single non-collection value is wrapped as a one-element immutable list.
        return Collections.singletonList(calResult);
    }

    /**
     * 建立动态属性树
     * @param formId  formId
     * @param matchedProperty property
     * @return 树
     */
    public static TreeNode buildDynamicPropTree(String formId, IDataEntityProperty matchedProperty) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
        PropTreeBuildOption propTreeBuildOption = new PropTreeBuildOption();
        // The options restrict the tree to physical fields, include base-data primary keys and
        // child entities, and prefix entry fields with their entry key.
        propTreeBuildOption.setOnlyPhysicsField(true);
        propTreeBuildOption.setIncludeBDPropPK(true);
        propTreeBuildOption.setIncludeChildEntity(true);
        propTreeBuildOption.setIncludeEntryEntityAsKeyPrefix(true);
        if (matchedProperty != null) {
            propTreeBuildOption.setMatchedProperty(matchedProperty);
        }
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(mainEntityType, propTreeBuildOption);
        // The root is opened so its first level shows when the tree is displayed.
        treeNode.setIsOpened(true);
        // Sub-entry nodes get their parent entry's name prefixed to their ids.
        appendParentEntryPrefix(treeNode, mainEntityType);
        return treeNode;
    }

    private static void appendParentEntryPrefix(TreeNode treeNode, MainEntityType mainEntityType) {
        for (Map.Entry<String, EntityType> entry : mainEntityType.getAllEntities().entrySet()) {
            EntityType entityType = entry.getValue();
            if (entityType instanceof SubEntryType) {
                String prefix = entityType.getParent().getName();
                // getTreeNode may find no node for a sub-entry; appendPrefix ignores null.
                TreeNode subTreeNode = treeNode.getTreeNode(entityType.getName());
                appendPrefix(subTreeNode, prefix);
            }
        }
    }

    private static void appendPrefix(TreeNode treeNode, String prefix) {
        if (treeNode == null) {
            return;
        }
        // Example: with prefix "p", node id "s.qty" becomes "p.s.qty"; every descendant gets the
        // same prefix.
        treeNode.setId(prefix + "." + treeNode.getId());
        List<TreeNode> children = treeNode.getChildren();
        if (ObjectUtils.isEmpty(children)) {
            return;
        }

        for (TreeNode childNode : children) {
            appendPrefix(childNode, prefix);
        }
    }

    /**
     * Replaces each result with its period-over-period ratio against the preceding period; a list
     * of zero or one result is left unchanged.
     */
    public static void returnRatioReuslt(List<PbdIndicatorResult> dimResults) {
        if (dimResults.size() > 1) {
            // Time-dim periods come newest first unless sorted ascending (PbdDimSplitByTimeDimService);
            // the ratio is always taken against the older period, so such a list is walked reversed.
            List<PbdIndicatorResult> orderedResults = new ArrayList<>(dimResults);
            if (isNewestFirst(orderedResults)) {
                Collections.reverse(orderedResults);
            }
            // 从最后一个开始，向前遍历计算环比
            for (int i = orderedResults.size() - 1; i > 0; i--) {
                PbdIndicatorResult current = orderedResults.get(i);
                PbdIndicatorResult previous = orderedResults.get(i - 1);

                // 计算单个环比
                calculateSingleChainRatio(current, previous);
            }

            // 第一个结果的环比为空
            orderedResults.get(0).setResult(null);
        }
    }

    /**
     * True when the first and last dim values are time-dim period labels ("2024", "2024-Q3", "2024-05",
     * "2024-W20", "2024-05-03") and the first is the later period; the labels compare by their numbers.
     */
    private static boolean isNewestFirst(List<PbdIndicatorResult> dimResults) {
        // Only the first and last labels are compared; the order of the middle entries is assumed
        // to follow.
        String[] first = periodNumbers(dimResults.get(0));
        String[] last = periodNumbers(dimResults.get(dimResults.size() - 1));
        for (int i = 0; first != null && last != null && i < Math.min(first.length, last.length); i++) {
            // Parts compare numerically, so "05" equals 5 and "2024-05" is later than "2023-12".
            int c = Integer.compare(Integer.parseInt(first[i]), Integer.parseInt(last[i]));
            if (c != 0) {
                return c > 0;
            }
        }
        // Unrecognised labels, or labels equal over their shared parts such as "2024" and
        // "2024-05", keep the given order.
        return false;
    }

    private static String[] periodNumbers(PbdIndicatorResult result) {
        Object value = result.getDimValue() == null ? null : result.getDimValue().getValue();
        // Accepts a four-digit year followed by up to two dash groups, each with an optional Q or
        // W and one or two digits.
        if (value instanceof String && ((String) value).matches("\\d{4}(-[QW]?\\d{1,2}){0,2}")) {
            // Example: "2024-Q3" splits into ["2024", "3"] and "2024-05-03" into ["2024", "05",
            // "03"].
            return ((String) value).split("\\D+");
        }
        return null;
    }


    /**
     * 计算单个环比
     *
     * @param current  当前期数据
     * @param previous 上一期数据
     */
    private static void calculateSingleChainRatio(PbdIndicatorResult current, PbdIndicatorResult previous) {
        try {
            Double currentValue = convertToDouble(current.getResult());
            Double previousValue = convertToDouble(previous.getResult());

            // When either side is not numeric, current keeps its raw value rather than a ratio.
            if (currentValue == null || previousValue == null) {
                return;
            }

            // 计算环比率：(当前期 - 上期) / 上期
            Double chainRatio = calculateRatio(currentValue, previousValue);
            // The ratio is a fraction, not a percentage: current 120 against previous 100 gives
            // 0.2.
            current.setResult(chainRatio);
        } catch (Exception e) {
            log.warn("计算环比异常: " + e.getMessage());
        }
    }

    /**
     * 计算比率
     *
     * @param current  当前值
     * @param previous 上一期值
     * @return 比率
     */
    private static Double calculateRatio(Double current, Double previous) {
        if (previous == null || previous == 0) {
            // Against a previous value of 0, a positive current gives positive infinity, and a
            // zero or negative current gives 0.0.
            return current != null && current > 0 ? Double.POSITIVE_INFINITY : 0.0;
        }
        return (current - previous) / previous;
    }

    /**
     * 将结果转换为Double
     *
     * @param result 原始结果
     * @return Double值
     */
    private static Double convertToDouble(Object result) {
        if (result == null) {
            return null;
        }

        if (result instanceof Number) {
            return ((Number) result).doubleValue();
        }

        if (result instanceof String) {
            try {
                // Unparseable strings give null, so the ratio step is skipped for that pair.
                return Double.parseDouble((String) result);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        if (result instanceof List) {
            List<?> list = (List<?>) result;
            if (!list.isEmpty()) {
                // 取维度结果中的第一个PbdIndicatorResult对象的result
                PbdIndicatorResult indicatorResult = (PbdIndicatorResult) list.get(0);
                return convertToDouble(indicatorResult.getResult());
            }
        }

        return null;
    }

    /**
     * 计数结果
     */
    public static void countResult(PbdIndicatorResult indicatorResult) {
        // Any existing result is overwritten with the child count; leaf results end up with 0.
        indicatorResult.setResult(new BigDecimal(String.valueOf(indicatorResult.getDimResults().size())));
        if (!indicatorResult.getDimResults().isEmpty()) {
            for (PbdIndicatorResult dimResult : indicatorResult.getDimResults()) {
                countResult(dimResult);
            }
        }
    }

    public static Object getDefaultValueByResultType(String resultType) {
        PbdResultTypeEnum typeEnum = PbdResultTypeEnum.fromVal(resultType);
        if (typeEnum == null) {
            // A type value that fromVal does not recognise defaults to BigDecimal.ZERO.
            return BigDecimal.ZERO;
        }
        return typeEnum.getDefaultValue();
    }

    /**
     * 将TreeNode拉平为ComboItem列表
     *
     * @param treeNode 树形节点
     * @return ComboItem列表
     */
    public static List<ComboItem> flattenTreeToComboItems(TreeNode treeNode) {
        List<ComboItem> result = new ArrayList<>();
        // The root node itself is never added; only leaves beneath it are collected, depth first.
        if (treeNode == null || ObjectUtils.isEmpty(treeNode.getChildren())) {
            return result;
        }
        for (TreeNode child : treeNode.getChildren()) {
            collectLeafNodes(child, result);
        }
        return result;
    }

    /**
     * 递归收集叶子节点
     */
    private static void collectLeafNodes(TreeNode node, List<ComboItem> result) {
        if (node == null) {
            return;
        }
        List<TreeNode> children = node.getChildren();
        if (ObjectUtils.isEmpty(children)) {
            // 叶子节点，添加到结果
            if (StringUtils.isNotBlank(node.getText())) {
                // Caption is text plus id, e.g. text "Amount" and id "entry.amount" give
                // "Amount(entry.amount)"; branch nodes and leaves with blank text are left out.
                result.add(new ComboItem(new LocaleString(node.getText() + "(" + node.getId() + ")"), node.getId()));
            }
        } else {
            // 递归处理子节点
            for (TreeNode child : children) {
                collectLeafNodes(child, result);
            }
        }
    }
}
