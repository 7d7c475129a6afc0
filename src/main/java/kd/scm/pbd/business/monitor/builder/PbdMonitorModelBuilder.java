/*
 * Turns stored monitor schemes, check items and monitor results into in-memory models for screens
 * and cards, and converts those models to and from JSON. Scheme and check-item loaders feed the
 * result builders. getMonitorResDisplayModelByFilter fills scheme fields and the head card, then
 * fillCheckItemDisplayInfo groups result rows by dimension value and check item, then
 * fillResultDisplayInfo counts indicator levels over the items just built, so that order must
 * hold. A lighter path fills only card-page fields. Card option data is assembled per card
 * component from an item's indicator results, falling back to default chart values and reading AI
 * analysis from session logs when needed.
 */
package kd.scm.pbd.business.monitor.builder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pbd.business.ai.model.PbdAIIndicatorAnalysis;
import kd.scm.pbd.business.card.PbdCardUtil;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDim;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;
import kd.scm.pbd.business.monitor.model.PbdAssessmentMethodEnum;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckItemEntry;
import kd.scm.pbd.business.monitor.model.PbdCheckItemSlimInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDetailDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdHeadCardCompData;
import kd.scm.pbd.business.monitor.model.PbdHeadCardCompSlimData;
import kd.scm.pbd.business.monitor.model.PbdIndicatorSlimInfo;
import kd.scm.pbd.business.monitor.model.PbdMonitorResDisplayModel;
import kd.scm.pbd.business.monitor.model.PbdMonitorResSlimModel;
import kd.scm.pbd.business.monitor.model.PbdMonitorResSwitchInfo;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;
import kd.scm.pbd.business.monitor.model.PbdMonitorSchemeEntry;
import kd.scm.pbd.business.monitor.model.PbdResultSlimInfo;
import kd.scm.pbd.business.monitor.model.PbdSubScoreSlimEntry;
import kd.scm.pbd.business.monitor.model.PbdSubScoreStandardEntry;

/**
 * All members are static and keep nothing between calls. The only fields are the logger and the
 * RESULT name, which serves both as the field of the overall risk level on a monitor result and as
 * the template variable that genMsg fills with the indicator's own value.
 */
public class PbdMonitorModelBuilder {
    private static final Log log = LogFactory.getLog(PbdMonitorModelBuilder.class);

    // 定义变量名常量
    private static final String RESULT = "result";
    
    /**
     * Loads the scheme through the cache by id. When no record exists it returns a new empty
     * PbdMonitorScheme instead of null, so a caller of this method never receives null.
     */
    public static PbdMonitorScheme getMonitorById(Long monitorSchemeId){
        PbdMonitorScheme monitorScheme = new PbdMonitorScheme();
        DynamicObject monitorSchemeDyn = BusinessDataServiceHelper.loadSingleFromCache(monitorSchemeId, "pbd_monitor_scheme");
        if (monitorSchemeDyn != null){
            monitorScheme = getMonitorByDyn(monitorSchemeDyn);
        }
        return monitorScheme;
    }

    /**
     * Unlike getMonitorById, this returns null when the filter matches no scheme. The filter is
     * turned into an array for the cached single-record load.
     */
    public static PbdMonitorScheme getMonitorByFilter(QFilter filter){
        DynamicObject monitorDyn = BusinessDataServiceHelper.loadSingleFromCache("pbd_monitor_scheme", filter.toArray());
        if (monitorDyn != null){
            return getMonitorByDyn(monitorDyn);
        }
        return null;
    }

    /**
     * Builds the scheme model in two passes over the same entry rows. The first pass gathers check
     * item ids and weights so that all check items load in one batch. The second pass builds one
     * scheme entry per row and attaches the loaded item by id. When two rows name the same check
     * item they share one item model, and that model gets the later row's weight. Each scheme
     * entry still keeps its own row weight.
     */
    public static PbdMonitorScheme getMonitorByDyn(DynamicObject monitorSchemeDyn){
        PbdMonitorScheme monitorScheme = new PbdMonitorScheme();
        monitorScheme.setId(monitorSchemeDyn.getLong("id"));
        monitorScheme.setNumber(monitorSchemeDyn.getString("number"));
        DynamicObject bizObjectDyn = monitorSchemeDyn.getDynamicObject("bizobject");
        if (bizObjectDyn != null){
            monitorScheme.setBizObjectFormId(bizObjectDyn.getString("number"));
        }
        monitorScheme.setFilterGrid(monitorSchemeDyn.getString("filtergridtext_tag"));
        DynamicObjectCollection entryCol = monitorSchemeDyn.getDynamicObjectCollection("entryentity");
        List<PbdMonitorSchemeEntry> monitorSchemeEntryList = new ArrayList<>(entryCol.size());
        List<Long> checkItemIds = new ArrayList<>(entryCol.size());
        // Keyed by check item id, so a repeated check item keeps only the last weight put here.
        Map<Long, BigDecimal> checkItemWeight = new HashMap<>();
        for (DynamicObject entry : entryCol) {
            checkItemIds.add(entry.getLong("checkitem_id"));
            checkItemWeight.put(entry.getLong("checkitem_id"), entry.getBigDecimal("weight"));
        }
        // Any id that the batch load does not return is missing from checkItemMap. The entry built
        // for it below then gets a null check item, which getCheckItemId2CardCompIdsMap skips
        // later.
        List<PbdCheckItem> checkItems = getCheckItemByIds(checkItemIds);
        Map<Long,PbdCheckItem> checkItemMap = new HashMap<>(checkItems.size());
        for (PbdCheckItem checkItem : checkItems) {
            // The weight comes from the scheme row, not from the check item record, so the same
            // check item can carry different weights in different schemes.
            checkItem.setCheckitemweight(checkItemWeight.get(checkItem.getId()));
            checkItemMap.put(checkItem.getId(),checkItem);
        }

        // The second pass keeps row order, so the entry list matches the order of the scheme's
        // entry rows.
        for (DynamicObject entry : entryCol) {
            PbdMonitorSchemeEntry monitorSchemeEntry = new PbdMonitorSchemeEntry();
            monitorSchemeEntry.setCheckItem(checkItemMap.get(entry.getLong("checkitem_id")));
            DynamicObjectCollection cardCompDyns = entry.getDynamicObjectCollection("cardcomponent");
            for (DynamicObject cardCompDyn : cardCompDyns) {
                // Card components are a multi-select base-data collection; each element holds the
                // referenced component id in fbasedataid_id.
                monitorSchemeEntry.getCardCompIds().add(cardCompDyn.getLong("fbasedataid_id"));
            }
            monitorSchemeEntry.setWeight(entry.getBigDecimal("weight"));
            monitorSchemeEntryList.add(monitorSchemeEntry);
        }
        monitorScheme.setMonitorSchemeEntryList(monitorSchemeEntryList);
        // Risk level score is optional; without it the id on the model is left at its default.
        if(monitorSchemeDyn.getDynamicObject("risklevelscore") != null){
            monitorScheme.setRisklevelscoreid(monitorSchemeDyn.getDynamicObject("risklevelscore").getLong("id"));
        }
        monitorScheme.setOpenAI(monitorSchemeDyn.getBoolean("openai"));
        monitorScheme.setValidityDays(monitorSchemeDyn.getInt("validitydays"));
        return monitorScheme;
    }

    /**
     * Cached load by id. As with getMonitorById, a missing record gives an empty model rather than
     * null.
     */
    public static PbdCheckItem getCheckItemById(Long checkItemId){
        PbdCheckItem checkItem = new PbdCheckItem();
        DynamicObject checkItemDyn = BusinessDataServiceHelper.loadSingleFromCache(checkItemId,"pbd_check_item");
        if (checkItemDyn != null){
            checkItem = getCheckItemByDyn(checkItemDyn);
        }
        return checkItem;
    }

    /**
     * Reads through loadSingle instead of the cache and returns null when nothing matches the
     * filter.
     */
    public static PbdCheckItem getCheckItemByFilter(QFilter filter){
        DynamicObject checkItemDyn = BusinessDataServiceHelper.loadSingle("pbd_check_item", filter.toArray());
        if (checkItemDyn != null){
            return getCheckItemByDyn(checkItemDyn);
        }
        return null;
    }

    /**
     * Maps a check item record to its model. Indicator ids are collected from every entry row
     * whatever the assessment method. Sub-score standards are built only for the weighted-average
     * and total-deduction methods. For any other method subScoreStandardMap stays null, and that
     * null is passed on to display items and through convertToSlimSubScoreMap. Check entries,
     * which are result and inverted-result rules with filter conditions, become PbdCheckItemEntry
     * objects in row order.
     */
    public static PbdCheckItem getCheckItemByDyn(DynamicObject checkItemDyn){
        PbdCheckItem checkItem = new PbdCheckItem();
        checkItem.setAssessmentmethod(checkItemDyn.getString("assessmentmethod"));
        checkItem.setId(checkItemDyn.getLong("id"));
        checkItem.setName(checkItemDyn.getString("name"));
        checkItem.setNumber(checkItemDyn.getString("number"));
        checkItem.setPluginName(checkItemDyn.getString("pluginname"));
        if (checkItemDyn.getDynamicObject("risklevelscore") != null){
            checkItem.setRisklevelscoreid(checkItemDyn.getDynamicObject("risklevelscore").getLong("id"));
        }
        DynamicObject dimDyn = checkItemDyn.getDynamicObject("dim");
        if (dimDyn != null){
            PbdDim dim = PbdIndicatorModelBuilder.getDim(dimDyn);
            checkItem.setDim(dim);
        }
        checkItem.setType(checkItemDyn.getString("type"));
        DynamicObjectCollection entryCol = checkItemDyn.getDynamicObjectCollection("entryentity");
        Map<Long, List<PbdSubScoreStandardEntry>> subScoreStandardMap = null;
        String assessmentmethod = checkItemDyn.getString("assessmentmethod");
        // A non-null map is the signal the loop below uses to decide whether to build sub-score
        // standards for each row.
        if (PbdAssessmentMethodEnum.WEIGHTED_AVERAGE.getVal().equals(assessmentmethod)
                || PbdAssessmentMethodEnum.TOTAL_DEDUCTION.getVal().equals(assessmentmethod)) {
            subScoreStandardMap = new HashMap<>();
        }
        // Indicator ids are appended in row order, including repeats.
        for (DynamicObject entry : entryCol) {
            checkItem.getIndicatorIds().add(entry.getLong("indicator_id"));
            if (subScoreStandardMap != null) {
                List<PbdSubScoreStandardEntry> subScoreEntryList = createSubScoreStandardEntry(entry);
                // Keyed by indicator id, so a repeated indicator row replaces the earlier list.
                // The stored value may be null when the row has no sub-entry collection or, for a
                // scored row, no sub-entry lines.
                subScoreStandardMap.put(entry.getLong("indicator_id"), subScoreEntryList);
            }
        }
        // Stays null for methods other than weighted average and total deduction.
        checkItem.setSubScoreStandardMap(subScoreStandardMap);
        DynamicObjectCollection checkEntryCol = checkItemDyn.getDynamicObjectCollection("checkentry");
        List<PbdCheckItemEntry> checkItemEntryList = new ArrayList<>(checkEntryCol.size());
        for (DynamicObject checkEntryDyn : checkEntryCol) {
            PbdCheckItemEntry checkItemEntry = getCheckItemEntry(checkEntryDyn);
            checkItemEntryList.add(checkItemEntry);
        }
        checkItem.setCheckEntryList(checkItemEntryList);
        return checkItem;
    }

    /**
     * Returns null when the row has no sub-entry collection. For an unscored row it returns one
     * entry that describes the parent indicator with zero weight, and it ignores sub-entries. For
     * a scored row it returns one entry per sub-entry line, or null when there are none. Example:
     * a scored row with weight 30 and three sub-lines yields three entries. Each has weight 30 and
     * its own item score, result and veto settings.
     */
    private static List<PbdSubScoreStandardEntry> createSubScoreStandardEntry(DynamicObject entry){
        DynamicObjectCollection subentryentityCol = entry.getDynamicObjectCollection("subentryentity");
        if (subentryentityCol == null) {
            return null;
        }
        List<PbdSubScoreStandardEntry> subScoreEntryList = new ArrayList<>();
        // 兼容新旧两个版本：若“是否单项评分”为false，表示新版，获取的指标是父指标，设置其名称和编码，将权重设置为0
        if (!entry.getBoolean("isscore")) {
            // This single entry stands for the whole indicator: it has no business object, filter
            // or result, only the name, number and flags.
            PbdSubScoreStandardEntry subScoreEntry = new PbdSubScoreStandardEntry();
            DynamicObject indicatorDyn = entry.getDynamicObject("indicator");
            subScoreEntry.setIndicatorName(indicatorDyn.getString("name"));
            subScoreEntry.setIndicatorNumber(indicatorDyn.getString("number"));
            subScoreEntry.setWeight(BigDecimal.ZERO);
            subScoreEntry.setCaneditscore(entry.getBoolean("caneditscore"));
            subScoreEntry.setIsscore(entry.getBoolean("isscore"));
            subScoreEntryList.add(subScoreEntry);
            return subScoreEntryList;
        }

        // Only scored rows get here, so an empty sub-entry list means the indicator has no scoring
        // bands and the caller stores null for it.
        if (subentryentityCol.size() == 0) {
            return null;
        }

        // Each sub-line becomes one scoring band. Its filter, score and optional result are read
        // from the sub-line, while the edit and score flags come from the parent row.
        for (DynamicObject subentry : subentryentityCol) {
            PbdSubScoreStandardEntry subScoreEntry = new PbdSubScoreStandardEntry();
            DynamicObject bizObjectDyn = subentry.getDynamicObject("bizobject1");
            if (bizObjectDyn != null){
                subScoreEntry.setBizObject(bizObjectDyn.getString("number"));
            }
            subScoreEntry.setFilterConditionJson(subentry.getString("filtercondition1_tag"));
            subScoreEntry.setFilterConditionDesc(subentry.getString("filtercondition1"));
            subScoreEntry.setItemscore(subentry.getBigDecimal("itemscore"));
            subScoreEntry.setCaneditscore(entry.getBoolean("caneditscore"));
            subScoreEntry.setIsscore(entry.getBoolean("isscore"));
            
            // 设置否决属性
            subScoreEntry.setVeto(subentry.getBoolean("veto"));
            // The veto flag and strategy are read per sub-line and are copied unchanged into slim
            // entries by convertToSlimSubScoreMap.
            subScoreEntry.setVetoStrategy(subentry.getString("vetostrategy"));
            // 调试日志：输出veto属性值
            boolean hasVetoProp = subentry.getDynamicObjectType().getProperties().containsKey("veto");
            // Logs whether the sub-entry type defines a veto property at all, beside the raw and
            // mapped values, so a missing field can be told apart from a stored false.
            log.info("createSubScoreStandardEntry: hasVetoProp=" + hasVetoProp + ", rawVeto=" + subentry.get("veto") + ", veto=" + subScoreEntry.isVeto() + ", vetoStrategy=" + subScoreEntry.getVetoStrategy() + ", filtercondition=" + subentry.getString("filtercondition1"));
            
            // The band's result reference is optional; without it the result id and name stay
            // unset.
            if (subentry.getDynamicObject("checkresult1") != null){
                subScoreEntry.setResultId(subentry.getDynamicObject("checkresult1").getLong("id"));
                subScoreEntry.setResultName(subentry.getDynamicObject("checkresult1").getString("name"));
            }
            // 子行指标分值权重
            if (entry.getBigDecimal("weight") != null){
                // The weight is taken from the parent entry row rather than the sub-line, so every
                // band of one indicator has the same weight, and a missing weight becomes zero.
                subScoreEntry.setWeight(entry.getBigDecimal("weight"));
            } else {
                // 权重为null时补充0
                subScoreEntry.setWeight(BigDecimal.ZERO);
            }

            // Bands are kept in sub-entry row order.
            subScoreEntryList.add(subScoreEntry);
        }
        return subScoreEntryList;
    }

    /**
     * Maps one check entry row. The result and the inverted result are separate optional
     * references, and each leaves its id and name unset when absent. The filter is kept both as
     * its JSON tag and as readable text.
     */
    private static PbdCheckItemEntry getCheckItemEntry(DynamicObject checkEntryDyn) {
        PbdCheckItemEntry checkItemEntry = new PbdCheckItemEntry();

        DynamicObject bizObjectDyn = checkEntryDyn.getDynamicObject("bizobject");
        if (bizObjectDyn != null){
            checkItemEntry.setBizObject(bizObjectDyn.getString("number"));
        }
        DynamicObject checkResultDyn = checkEntryDyn.getDynamicObject("checkresult");
        if (checkResultDyn != null){
            checkItemEntry.setResultId(checkResultDyn.getLong("id"));
            checkItemEntry.setResultName(checkResultDyn.getString("name"));
        }
        // The inverted result is read on its own, independent of whether a normal result is set.
        DynamicObject invertedResultDyn = checkEntryDyn.getDynamicObject("invertedresult");
        if (invertedResultDyn != null){
            checkItemEntry.setInvertedResultId(invertedResultDyn.getLong("id"));
            checkItemEntry.setInvertedResultName(invertedResultDyn.getString("name"));
        }
        // The JSON tag and the description are stored side by side, so display code can show the
        // text without parsing the JSON.
        checkItemEntry.setFilterConditionJson(checkEntryDyn.getString("filtercondition_tag"));
        checkItemEntry.setFilterConditionDesc(checkEntryDyn.getString("filtercondition"));
        return checkItemEntry;
    }

    /**
     * The result follows the iteration order of the map returned by the cache load, not the order
     * of checkItemIds. getMonitorByDyn does not rely on that order because it indexes the items by
     * id.
     */
    public static List<PbdCheckItem> getCheckItemByIds(List<Long> checkItemIds) {
        Map<Object, DynamicObject> id2CheckItemMap = BusinessDataServiceHelper.loadFromCache(checkItemIds.toArray(), "pbd_check_item");
        List<PbdCheckItem> checkItems = new ArrayList<>(id2CheckItemMap.size());
        for (DynamicObject checkItemDyn : id2CheckItemMap.values()) {
            checkItems.add(getCheckItemByDyn(checkItemDyn));
        }
        return checkItems;
    }

    /**
     * Wraps the result id in an id equality filter and delegates. An empty dimValueId makes
     * fillCheckItemDisplayInfo use the first result row's dimension value.
     */
    public static PbdMonitorResDisplayModel getMonitorResDisplayModelByResultId(Long monitorResultId, Object dimValueId) {
        QFilter filter = new QFilter("id", "=", monitorResultId);
        return getMonitorResDisplayModelByFilter(filter, dimValueId);
    }

    /**
     * 通过监控结果ID加载卡片页展示用精简数据（PbdMonitorResSlimModel）
     * 只填充卡片页需要的字段
     */
    public static PbdMonitorResSlimModel getMonitorResSlimModelByResultId(Long monitorResultId, Object dimValueId) {
        // Loads the result with loadSingle each time. A missing result gives an empty slim model
        // with no score, level or check items.
        QFilter filter = new QFilter("id", "=", monitorResultId);
        DynamicObject monitorResultDyn = BusinessDataServiceHelper.loadSingle("pbd_monitor_result", filter.toArray());
        PbdMonitorResSlimModel slimModel = new PbdMonitorResSlimModel();
        if (monitorResultDyn == null) {
            return slimModel;
        }
        // 基础字段：风险等级、分值
        slimModel.setScore(monitorResultDyn.getBigDecimal("score"));
        // The result reference holds the overall risk level. Its name goes on the slim model and
        // its color on the head data, and both stay unset when no level is set.
        DynamicObject resultDyn = monitorResultDyn.getDynamicObject(RESULT);
        if (resultDyn != null) {
            slimModel.setRisklevelname(resultDyn.getString("name"));
        }
        // 卡片标题颜色（展示用），构造轻量级headCardCompData传递颜色
        PbdHeadCardCompSlimData headData = new PbdHeadCardCompSlimData();
        // Only the color is carried in the slim head data; no card id or show flag is set here.
        if (resultDyn != null) {
            headData.setMonitorResultColor(resultDyn.getString("color"));
        }
        slimModel.setHeadCardCompData(headData);

        // 填充精简核查项信息
        fillSlimCheckItemInfo(slimModel, monitorResultDyn, dimValueId);
        // Check items were added by fillSlimCheckItemInfo; there is no level summary on the slim
        // path.
        return slimModel;
    }

    /**
     * Fills the display model in a fixed order: scheme fields and head card, then check items,
     * then the risk summary. fillCheckItemDisplayInfo reads the scheme id set here to look up card
     * ids. fillResultDisplayInfo counts over the items that fill produced. Moving either fill
     * earlier would leave card lists or counts empty. A missing result gives an empty model.
     */
    private static PbdMonitorResDisplayModel getMonitorResDisplayModelByFilter(QFilter filter, Object dimValueId) {
        PbdMonitorResDisplayModel monitorResDisplayModel = new PbdMonitorResDisplayModel();
        DynamicObject monitorResultDyn = BusinessDataServiceHelper.loadSingle("pbd_monitor_result", filter.toArray());
        if (monitorResultDyn == null) {
            return monitorResDisplayModel;
        }

        // 基础字段信息填充
        monitorResDisplayModel.setMonitorResultId(monitorResultDyn.getLong("id"));
        monitorResDisplayModel.setTargetBillId(monitorResultDyn.getLong("targetid"));
        DynamicObject monitorSchemeDyn = monitorResultDyn.getDynamicObject("monitorscheme");
        if (monitorSchemeDyn != null) {
            monitorResDisplayModel.setMonitorSchemeId(monitorSchemeDyn.getLong("id"));
            monitorResDisplayModel.setMonitorSchemeName(monitorSchemeDyn.getString("name"));
            // The dimension id is first read from dim_id and is then overwritten below from the
            // dim reference whenever that reference is present.
            monitorResDisplayModel.setDimId(monitorSchemeDyn.getLong("dim_id"));
            DynamicObject bizObjectDyn = monitorSchemeDyn.getDynamicObject("bizobject");
            if (bizObjectDyn != null) {
                monitorResDisplayModel.setTargetFormId(bizObjectDyn.getString("number"));
            }

            // 标题卡片设置
            DynamicObject headCardCompDyn = monitorSchemeDyn.getDynamicObject("headcardcomp");
            // The head card is shown only when the scheme names a head card component.
            // fillHeadCardCompData depends on this flag before it reads that component's id.
            boolean showHeadCard = headCardCompDyn != null;
            // Called only inside the scheme branch, so a result without a scheme gets no head card
            // data at all.
            fillHeadCardCompData(monitorResultDyn, monitorResDisplayModel, showHeadCard);

            // 设置维度ID
            DynamicObject dimDyn = monitorSchemeDyn.getDynamicObject("dim");
            if (dimDyn != null) {
                monitorResDisplayModel.setDimId(dimDyn.getLong("id"));
            }
        }

        // 更新时间与分值
        monitorResDisplayModel.setUpdateTime(monitorResultDyn.getDate("modifytime"));
        // The score is the stored overall score of the result; nothing here recomputes it.
        monitorResDisplayModel.setScore(monitorResultDyn.getBigDecimal("score"));

        // 风险等级
        if (monitorResultDyn.getDynamicObject(RESULT) != null) {
            monitorResDisplayModel.setRisklevelid(monitorResultDyn.getDynamicObject(RESULT).getLong("id"));
            monitorResDisplayModel.setRisklevelname(monitorResultDyn.getDynamicObject(RESULT).getString("name"));
        }

        // 填充核查项及评分项展示信息
        fillCheckItemDisplayInfo(monitorResDisplayModel, monitorResultDyn, dimValueId);

        // 填充"风险点"展示数据
        fillResultDisplayInfo(monitorResDisplayModel);
        return monitorResDisplayModel;
    }

    /**
     * Color and name come from the result's risk level whenever it exists, independent of
     * showHeadCard. The component id is read only when showHeadCard is true. The caller sets that
     * flag only when both monitorscheme and its headcardcomp are non-null, so the two
     * getDynamicObject calls below find values.
     */
    private static void fillHeadCardCompData(DynamicObject monitorResultDyn, PbdMonitorResDisplayModel monitorResDisplayModel, Boolean showHeadCard) {
        PbdHeadCardCompData headCardCompData = new PbdHeadCardCompData();

        // 设置前端卡片标题颜色
        DynamicObject monitorResult = monitorResultDyn.getDynamicObject(RESULT);
        if (monitorResult != null) {
            String displayColor = monitorResult.getString("color");
            String displayResultName = monitorResult.getString("name");
            headCardCompData.setMonitorResultColor(displayColor);
            headCardCompData.setMonitorResultName(displayResultName);
        }

        // 设置标题卡片ID
        if (showHeadCard) {
            // The scheme and component are read again from the result rather than passed in, so
            // this relies on the same record the caller checked.
            DynamicObject monitorSchemeDyn = monitorResultDyn.getDynamicObject("monitorscheme");
            DynamicObject headCardCompDyn = monitorSchemeDyn.getDynamicObject("headcardcomp");
            Long headCardCompId = headCardCompDyn.getLong("id");
            headCardCompData.setHeadCardCompId(headCardCompId);
        }

        // The show flag is stored even when false, so the front end can hide the head card.
        headCardCompData.setHeadCardShow(showHeadCard);
        monitorResDisplayModel.setHeadCardCompData(headCardCompData);
    }

    /**
     * Builds one PbdCheckItemDisplayInfo for each distinct pair of dimension value and check item
     * among the result rows whose dimvalueid equals dimValueId, in first-seen order. The first row
     * for a pair supplies the item fields and the confirmed result. Every matching row, repeats
     * included, appends its indicator detail lines to that item. Business object metadata is used
     * only to turn the dimension value id into a Long when its mapped field is numeric or a
     * reference.
     */
    private static void fillCheckItemDisplayInfo(PbdMonitorResDisplayModel monitorResDisplayModel, DynamicObject monitorResultDyn, Object dimValueId) {
        DynamicObjectCollection entryCol = monitorResultDyn.getDynamicObjectCollection("entryentity");
        String sessionId = monitorResultDyn.getString("sessionid");
        String bizObjectFormId = "";
        DynamicObject monitorSchemeDyn = monitorResultDyn.getDynamicObject("monitorscheme");
        if (monitorSchemeDyn != null) {
            DynamicObject bizObjectDyn = monitorSchemeDyn.getDynamicObject("bizobject");
            if (bizObjectDyn != null){
                bizObjectFormId = bizObjectDyn.getString("number");
            }
        }
        // If the metadata lookup fails, the error is logged and entityType stays null.
        // parseDimValueIdByFieldType then returns the id unchanged.
        MainEntityType entityType = null;
        if (StringUtils.isNotBlank(bizObjectFormId)) {
            try {
                entityType = EntityMetadataCache.getDataEntityType(bizObjectFormId);
            } catch (Exception e) {
                log.warn("fillCheckItemDisplayInfo: 获取元数据异常, bizObjectFormId=" + bizObjectFormId + ", error=" + e.getMessage());
            }
        }
        // An empty entry collection leaves the model without check items and without a dimension
        // value.
        if (!entryCol.isEmpty()) {
            // With no requested dimension value, the first row's value is used, so only rows for
            // that one value are shown.
            if (ObjectUtils.isEmpty(dimValueId)) {
                dimValueId = entryCol.get(0).get("dimvalueid");
            }

            // Both lookups are done once before the row loop. Check item ids that have no scheme
            // entry get no card ids.
            Map<Long, List<Long>> checkItemId2CardCompIdsMap = getCheckItemId2CardCompIdsMap(monitorResDisplayModel.getMonitorSchemeId());

            // 构建评价类型id->结果展示信息列表的映射
            Map<Long, List<PbdCheckResultDisplayInfo>> evatypeId2DisplayInfoListMap = getResultItemComboList();

            // 按dimValueId和checkItemId联合去重，key为"dimValueId_checkItemId"
            Map<String, PbdCheckItemDisplayInfo> dimValueCheckItemKey2DisplayInfoMap = new LinkedHashMap<>();
            // Rows for other dimension values are ignored, so one call shows a single dimension
            // value.
            for (DynamicObject entryDyn : entryCol) {
                // The comparison is by string form, so a Long 1001 passed in matches a stored
                // "1001".
                if (StringUtils.equals(String.valueOf(dimValueId), entryDyn.getString("dimvalueid"))) {
                    DynamicObject checkItemDyn = entryDyn.getDynamicObject("checkitem");
                    if (checkItemDyn == null) {
                        continue;
                    }
                    Long checkItemId = checkItemDyn.getLong("id");
                    String currentDimValueId = entryDyn.getString("dimvalueid");
                    // Example: dimension value 1001 and check item 7 give the key "1001_7"; a
                    // later row with the same pair reuses that display info and only adds detail
                    // lines.
                    String deduplicateKey = currentDimValueId + "_" + checkItemId;
                    // 用联合key复用或新建，同一组合只保留首条记录的核查项信息
                    PbdCheckItemDisplayInfo checkItemDisplayInfo = dimValueCheckItemKey2DisplayInfoMap.get(deduplicateKey);
                    // Item-level fields are filled only when a key is first seen, so later
                    // duplicate rows cannot change score, weight or confirmed result.
                    if (checkItemDisplayInfo == null) {
                        checkItemDisplayInfo = new PbdCheckItemDisplayInfo();
                        dimValueCheckItemKey2DisplayInfoMap.put(deduplicateKey, checkItemDisplayInfo);
                        // The check item definition is reloaded for each new key. Name, type,
                        // method and sub-score standards therefore come from the current
                        // definition, while score, weight and abnormal count come from the result
                        // row.
                        PbdCheckItem checkItem = getCheckItemById(checkItemId);
                        if (checkItem != null) {
                            // The model-level dimension value id and name are overwritten for each
                            // new key. After the loop they hold the last new key's values, and the
                            // id always equals the requested dimension value.
                            monitorResDisplayModel.setDimValueId(currentDimValueId);
                            String dimValueName = entryDyn.getString("dimvalue");
                            // A blank dimension value name falls back to the id string.
                            if (StringUtils.isBlank(dimValueName)) {
                                dimValueName = monitorResDisplayModel.getDimValueId();
                            }
                            monitorResDisplayModel.setDimValueName(dimValueName);
                            checkItemDisplayInfo.setSessionId(sessionId);
                            checkItemDisplayInfo.setMonitorResultId(monitorResultDyn.getLong("id"));
                            checkItemDisplayInfo.setDimId(checkItemDyn.getLong("dim_id"));
                            // The item may hold a converted Long id, while the model keeps the
                            // string form read from the row.
                            checkItemDisplayInfo.setDimValueId(parseDimValueIdByFieldType(dimValueId, entityType, checkItem.getDim()));
                            checkItemDisplayInfo.setDimValueName(dimValueName);
                            checkItemDisplayInfo.setCheckItemId(checkItem.getId());
                            checkItemDisplayInfo.setCheckItemType(checkItem.getType());;
                            checkItemDisplayInfo.setCheckItemName(checkItem.getName());
                            checkItemDisplayInfo.setItemScore(entryDyn.getBigDecimal("itemscore"));
                            checkItemDisplayInfo.setAbnormalCount(entryDyn.getInt("abnormalcount"));
                            checkItemDisplayInfo.setCheckItemWeight(entryDyn.getBigDecimal("checkitemweight"));
                            // A check item that has no scheme entry gets an empty card list rather
                            // than null.
                            checkItemDisplayInfo.setCardCompIds(checkItemId2CardCompIdsMap.getOrDefault(checkItemDyn.getLong("id"), new ArrayList<>()));
                            checkItemDisplayInfo.setAssessmentMethodVal(checkItem.getAssessmentmethod());
                            // The method name is resolved from the enum only for a non-empty
                            // method value.
                            if(!StringUtils.isEmpty(checkItemDisplayInfo.getAssessmentMethodVal())) {
                                checkItemDisplayInfo.setAssessmentMethodName(PbdAssessmentMethodEnum.fromVal(checkItemDisplayInfo.getAssessmentMethodVal()).getName());
                            }
                            checkItemDisplayInfo.setSubScoreStandardMap(checkItem.getSubScoreStandardMap());
                        }
                        // The filter condition is copied outside the check-item branch, so it is
                        // set even without a loaded definition.
                        checkItemDisplayInfo.setFilterConditionJson(entryDyn.getString("filtercondition_tag"));
                        checkItemDisplayInfo.setFilterConditionDesc(entryDyn.getString("filtercondition"));
                        // 构造展示信息
                        DynamicObject confirmResultDyn = entryDyn.getDynamicObject("confirmresult");
                        // Only a confirmed result gives the item a result display, a combo list
                        // and parsed reason fields; without one these stay unset.
                        if (confirmResultDyn != null) {
                            PbdCheckResultDisplayInfo itemDisplayInfo = new PbdCheckResultDisplayInfo();
                            itemDisplayInfo.setDisplayColor(confirmResultDyn.getString("color"));
                            itemDisplayInfo.setCheckResultId(confirmResultDyn.getLong("id"));
                            itemDisplayInfo.setCheckResultName(confirmResultDyn.getString("name"));
                            // The count is fixed at 1 because this display info stands for the
                            // single confirmed result of the item.
                            itemDisplayInfo.setCount(1);
                            // 下拉只显示同一evatype的结果，查找evatypeId
                            checkItemDisplayInfo.setResultComboList(evatypeId2DisplayInfoListMap.get(confirmResultDyn.getLong("evatype_id")));
                            // The combo list set above holds only grades of the confirmed result's
                            // evaluation type, and it is null when that type has no grade in the
                            // query.
                            checkItemDisplayInfo.setResultDisplayInfo(itemDisplayInfo);
                            String reason = entryDyn.getString("reason");
                            checkItemDisplayInfo.setReason(reason);
                            // 拆分为：理由\n确认人ID\n确认时间
                            String[] resonSplits = reason.split("\n");
                            // Reason text holds up to three newline-separated parts: reason,
                            // confirming user id and confirm time. Example: "late\n42\nT" gives
                            // reason "late", user 42, and a time only when T matches yyyy-MM-dd
                            // HH:mm:ss. Text with no newline fills only the reason.
                            if (resonSplits.length > 0) {
                                checkItemDisplayInfo.setConfirmReason(resonSplits[0]);
                            }
                            if (resonSplits.length > 1) {
                                String confirmUserId = resonSplits[1];
                                // isNumeric guards parseLong, so a non-numeric user id becomes 0
                                // instead of throwing.
                                checkItemDisplayInfo.setConfirmUserId(StringUtils.isNumeric(confirmUserId)? Long.parseLong(confirmUserId):0L);
                            }
                            if (resonSplits.length > 2) {
                                try {
                                    // A time that does not match the pattern is logged and leaves
                                    // the confirm time unset.
                                    checkItemDisplayInfo.setConfirmTime(DateUtil.str2dateByLocalDateTime(resonSplits[2], "yyyy-MM-dd HH:mm:ss"));
                                } catch (DateTimeParseException e) {
                                    log.warn("转换日期异常：" + e.getMessage());
                                }
                            }
                        }
                    }

                    // 构建结果详情，详情级别不去重
                    DynamicObjectCollection detailEntryCol = entryDyn.getDynamicObjectCollection("subentryentity");
                    // Detail lines are added for every matching row, not only the first one per
                    // key, so duplicate rows add all their indicator lines.
                    PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
                    // An empty detail collection adds nothing, and the item keeps whatever detail
                    // lines earlier rows added.
                    if (!detailEntryCol.isEmpty()) {
                        for (DynamicObject detailEntryDyn : detailEntryCol) {
                            PbdCheckResultDetailDisplayInfo detailDisplayInfo = new PbdCheckResultDetailDisplayInfo();
                            DynamicObject indicatorDyn = detailEntryDyn.getDynamicObject("indicator");
                            // Detail lines with no indicator are skipped completely, so they never
                            // reach genMsg or the level summary.
                            if (indicatorDyn != null) {
                                detailDisplayInfo.setIndicatorId(indicatorDyn.getLong("id"));
                                detailDisplayInfo.setIndicatorName(indicatorDyn.getString("name"));
                                detailDisplayInfo.setIndicatorNumber(indicatorDyn.getString("number"));
                                // The indicator result is stored as a tag string and parsed back
                                // into a PbdIndicatorResult, which genMsg and the card builders
                                // read.
                                detailDisplayInfo.setIndicatorResult(indicatorModelBuilder.parseIndicatorResult(detailEntryDyn.getString("indicatorresult_tag")));
                                detailDisplayInfo.setIndicatorScore(detailEntryDyn.getBigDecimal("indicatorscore"));
                                detailDisplayInfo.setIndicatorWeight(detailEntryDyn.getBigDecimal("indicatorweight"));
                                String indicatorreason = detailEntryDyn.getString("indicatorreason");
                                // Splitting a non-null string always yields at least one part, so
                                // the full text set here is then replaced by its first part.
                                detailDisplayInfo.setConfirmReason(detailEntryDyn.getString("indicatorreason"));
                                // 拆分为：理由\n确认人ID\n确认时间
                                String[] reasonSplits = indicatorreason.split("\n");
                                if (reasonSplits.length > 0) {
                                    detailDisplayInfo.setConfirmReason(reasonSplits[0]);
                                }
                                if (reasonSplits.length > 1) {
                                    String confirmUserId = reasonSplits[1];
                                    detailDisplayInfo.setConfirmUserId(StringUtils.isNumeric(confirmUserId)? Long.parseLong(confirmUserId):0L);
                                }
                                if (reasonSplits.length > 2) {
                                    try {
                                        detailDisplayInfo.setConfirmTime(DateUtil.str2dateByLocalDateTime(reasonSplits[2], "yyyy-MM-dd HH:mm:ss"));
                                    } catch (DateTimeParseException e) {
                                        log.warn("转换日期异常：" + e.getMessage());
                                    }
                                }
                                // The indicator level is optional. Without it the level id stays
                                // at its default, which fillResultDisplayInfo skips when counting.
                                if (detailEntryDyn.getDynamicObject("indicatorlevel") != null) {
                                    detailDisplayInfo.setIndicatorLevelId(detailEntryDyn.getDynamicObject("indicatorlevel").getLong("id"));
                                    detailDisplayInfo.setIndicatorLevelName(detailEntryDyn.getDynamicObject("indicatorlevel").getString("name"));
                                    detailDisplayInfo.setIndicatorLevelColor(detailEntryDyn.getDynamicObject("indicatorlevel").getString("color"));
                                }
                                // The message is built last; genMsg reads only the parsed
                                // indicator result.
                                detailDisplayInfo.setShowMsg(genMsg(detailDisplayInfo));
                                checkItemDisplayInfo.getCheckResultDetailDisplayInfoList().add(detailDisplayInfo);
                            }
                        }
                    }
                }
            }
            // 把map中的所有记录（每个dimValueId+checkItemId组合一条）转换为list
            monitorResDisplayModel.getCheckItemDisplayInfos().addAll(dimValueCheckItemKey2DisplayInfoMap.values());
        }
    }

    /**
     * 填充精简核查项信息（PbdMonitorResSlimModel专用，轻量版）
     * 只解析卡片页需要的字段：核查项名称、分值、风险等级、指标结果、评分子项配置
     */
    private static void fillSlimCheckItemInfo(PbdMonitorResSlimModel slimModel, DynamicObject monitorResultDyn, Object dimValueId) {
        // Uses the same grouping as fillCheckItemDisplayInfo: one item per dimension value and
        // check item, with detail lines added from every matching row. It sets no card ids,
        // reasons, dimension conversion or session data, and it reduces sub-score standards to
        // slim entries. Empty entries leave the model without items.
        DynamicObjectCollection entryCol = monitorResultDyn.getDynamicObjectCollection("entryentity");
        if (entryCol.isEmpty()) {
            return;
        }

        // With no requested dimension value, the first row's value is used, as in the full path.
        if (ObjectUtils.isEmpty(dimValueId)) {
            dimValueId = entryCol.get(0).get("dimvalueid");
        }

        // 按dimValueId+checkItemId联合去重
        Map<String, PbdCheckItemSlimInfo> deduplicateMap = new LinkedHashMap<>();
        // One builder instance serves every detail line of the call.
        PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
        for (DynamicObject entryDyn : entryCol) {
            // The match is by string form, as in the full path, so numeric and string ids compare
            // equal.
            if (!StringUtils.equals(String.valueOf(dimValueId), entryDyn.getString("dimvalueid"))) {
                continue;
            }

            DynamicObject checkItemDyn = entryDyn.getDynamicObject("checkitem");
            if (checkItemDyn == null) {
                continue;
            }
            Long checkItemId = checkItemDyn.getLong("id");
            String currentDimValueId = entryDyn.getString("dimvalueid");
            // Example: value 1001 and check item 7 give "1001_7", so repeated rows for that pair
            // add details to one slim item.
            String deduplicateKey = currentDimValueId + "_" + checkItemId;
            PbdCheckItemSlimInfo slimItem = deduplicateMap.get(deduplicateKey);

            if (slimItem == null) {
                slimItem = new PbdCheckItemSlimInfo();
                deduplicateMap.put(deduplicateKey, slimItem);

                // 从缓存获取评分标准（每个核查项只取一次）
                PbdCheckItem checkItem = getCheckItemById(checkItemId);
                // The check item definition supplies only the name and the scoring bands here.
                if (checkItem != null) {
                    slimItem.setCheckItemName(checkItem.getName());
                    // A null standards map, used for methods other than weighted average and total
                    // deduction, stays null.
                    slimItem.setSubScoreStandardMap(convertToSlimSubScoreMap(checkItem.getSubScoreStandardMap()));
                }
                // Score, weight and abnormal count come from the first row of the key, even when
                // the definition failed to load.
                slimItem.setItemScore(entryDyn.getBigDecimal("itemscore"));
                slimItem.setCheckItemWeight(entryDyn.getBigDecimal("checkitemweight"));
                slimItem.setAbnormalCount(entryDyn.getInt("abnormalcount"));

                // 核查项结果（风险等级）
                DynamicObject confirmResultDyn = entryDyn.getDynamicObject("confirmresult");
                // Only the name and color of the confirmed result are kept for the card page.
                if (confirmResultDyn != null) {
                    PbdResultSlimInfo resultInfo = new PbdResultSlimInfo();
                    resultInfo.setCheckResultName(confirmResultDyn.getString("name"));
                    resultInfo.setDisplayColor(confirmResultDyn.getString("color"));
                    slimItem.setResultDisplayInfo(resultInfo);
                }
            }
            // 解析指标结果详情（subentryentity）
            DynamicObjectCollection detailEntryCol = entryDyn.getDynamicObjectCollection("subentryentity");
            // Details are added for every matching row, including repeats of the same pair.
            for (DynamicObject detailEntryDyn : detailEntryCol) {
                DynamicObject indicatorDyn = detailEntryDyn.getDynamicObject("indicator");
                if (indicatorDyn == null) {
                    continue;
                }

                PbdIndicatorSlimInfo slimIndicator = new PbdIndicatorSlimInfo();
                slimIndicator.setIndicatorId(indicatorDyn.getLong("id"));
                slimIndicator.setIndicatorName(indicatorDyn.getString("name"));
                slimIndicator.setIndicatorScore(detailEntryDyn.getBigDecimal("indicatorscore"));
                String indicatorResultTag = detailEntryDyn.getString("indicatorresult_tag");
                // Unlike the full path, a blank result tag leaves the indicator result unset
                // instead of being parsed.
                if (StringUtils.isNotBlank(indicatorResultTag)) {
                    slimIndicator.setIndicatorResult(indicatorModelBuilder.parseIndicatorResult(indicatorResultTag));
                }
                if (detailEntryDyn.getDynamicObject("indicatorlevel") != null) {
                    slimIndicator.setIndicatorLevelId(detailEntryDyn.getDynamicObject("indicatorlevel").getLong("id"));
                    slimIndicator.setIndicatorLevelName(detailEntryDyn.getDynamicObject("indicatorlevel").getString("name"));
                    slimIndicator.setIndicatorLevelColor(detailEntryDyn.getDynamicObject("indicatorlevel").getString("color"));
                }

                // The slim indicator carries id, name, score, optional result and optional level,
                // in row order.
                slimItem.getCheckResultDetailDisplayInfoList().add(slimIndicator);
            }
        }

        slimModel.getCheckItemDisplayInfos().addAll(deduplicateMap.values());
    }

    /**
     * 将完整版 PbdSubScoreStandardEntry map 转换为轻量版 PbdSubScoreSlimEntry map
     * 只保留卡片页算分必要的字段，过滤掉 bizobject、filterCondition_tag 等无关字段
     */
    private static Map<Long, List<PbdSubScoreSlimEntry>> convertToSlimSubScoreMap(Map<Long, List<PbdSubScoreStandardEntry>> fullMap) {
        // Null input gives null. Indicator keys whose list is null are dropped. Each remaining
        // entry keeps result, score, filter text and veto settings, in the original order. Weight,
        // business object, filter JSON and flags are not carried over.
        if (fullMap == null) {
            return null;
        }
        // The ordered map keeps the key order of the input map.
        Map<Long, List<PbdSubScoreSlimEntry>> slimMap = new java.util.LinkedHashMap<>(fullMap.size());
        for (Map.Entry<Long, List<PbdSubScoreStandardEntry>> entry : fullMap.entrySet()) {
            List<PbdSubScoreStandardEntry> fullEntries = entry.getValue();
            // An indicator with no band list is left out of the slim map instead of being mapped
            // to null.
            if (fullEntries == null) {
                continue;
            }
            List<PbdSubScoreSlimEntry> slimEntries = new ArrayList<>(fullEntries.size());
            for (PbdSubScoreStandardEntry full : fullEntries) {
                PbdSubScoreSlimEntry slim = new PbdSubScoreSlimEntry();
                slim.setResultId(full.getResultId());
                slim.setResultName(full.getResultName());
                slim.setItemscore(full.getItemscore());
                slim.setFilterConditionDesc(full.getFilterConditionDesc());
                slim.setVeto(full.isVeto());
                slim.setVetoStrategy(full.getVetoStrategy());
                slimEntries.add(slim);
            }
            slimMap.put(entry.getKey(), slimEntries);
        }
        return slimMap;
    }

    /**
     * 根据实体字段类型解析dimValueId的原始类型。
     * dimValueId为String时，若entry中对应字段是Long或DynamicObject类型，则需要转为Long；否则原样返回。
     *
     * @param dimValueId 原始dimValueId
     * @param entityType 核查单据的实体类型
     * @param dim        维度定义（含dimEntryList，用于获取field和formId）
     * @return 解析后的对象（Long 或 原值）
     */
    public static Object parseDimValueIdByFieldType(Object dimValueId, MainEntityType entityType, PbdDim dim) {
        // Conversion happens only for a String id when both metadata and dimension are present;
        // any other input is returned as it is. The first dimension entry whose form id equals the
        // entity name supplies the field path. Example: "1001" mapped to a Long or reference field
        // becomes 1001L; mapped to a text field it stays "1001".
        if (dimValueId instanceof String && entityType != null && dim != null) {
            // 从dim.dimEntryList中找到与当前实体类型匹配的维度条目，获取field
            String mappingField = null;
            for (PbdDimEntry entry : dim.getDimEntryList()) {
                if (StringUtils.equals(entityType.getName(), entry.getFormId())) {
                    mappingField = entry.getField();
                    // The first matching dimension entry wins, so later entries for the same form
                    // are never consulted.
                    break;
                }
            }
            // Without a field path for this form there is nothing to check the type against, so
            // the string is returned.
            if (StringUtils.isBlank(mappingField)) {
                return dimValueId;
            }
            try {
                IDataEntityProperty property = resolveProperty(entityType, mappingField);
                if (property == null) {
                    return dimValueId;
                }
                // A reference field counts as numeric because its stored value is the referenced
                // record's id.
                Class<?> propType = property.getPropertyType();
                if (Long.class.equals(propType) || DynamicObject.class.isAssignableFrom(propType)) {
                    // A non-numeric string makes Long.valueOf throw NumberFormatException, which
                    // the catch below logs before the original string is returned.
                    return Long.valueOf((String) dimValueId);
                }
            } catch (Exception e) {
                // Any failure while resolving or converting falls through to returning the
                // original id.
                log.warn("parseDimValueIdByFieldType: 解析dimValueId类型异常, mappingField=" + mappingField + ", error=" + e.getMessage());
            }
        }
        return dimValueId;
    }

    /**
     * 解析完整字段路径，支持entry子表字段（支持嵌套多级子表）。
     * 路径格式：实体字段名 或 子表1.子表2.子表n.字段名
     * 子表在元数据中是 CollectionProperty，通过 getItemType() 获取子类型。
     */
    private static IDataEntityProperty resolveProperty(MainEntityType entityType, String fieldPath) {
        // The whole path is first tried as a top-level property. Only when that fails is it split
        // at the first dot into an entry name and a remainder. Example: "entryentity.material"
        // looks up entryentity, then material inside its item type.
        IDataEntityProperty prop = entityType.findProperty(fieldPath);
        if (prop != null) {
            return prop;
        }
        // A dot at position 0, or no dot at all, skips the entry lookup and gives null.
        int dotIdx = fieldPath.indexOf('.');
        if (dotIdx > 0) {
            String head = fieldPath.substring(0, dotIdx);
            String tail = fieldPath.substring(dotIdx + 1);
            IDataEntityProperty headProp = entityType.findProperty(head);
            // A head that is not a collection property ends the search with null.
            if (headProp instanceof ICollectionProperty) {
                // 子表在元数据中是 CollectionProperty，通过 getItemType() 获取 entryentity 类型
                IDataEntityType subType = ((ICollectionProperty) headProp).getItemType();
                return resolvePropertyInSubType(subType, tail);
            }
        }
        // Null means the path could not be resolved, and the caller keeps the id unchanged.
        return null;
    }

    /**
     * 在子类型（含entry）内递归解析多级子表路径，支持嵌套多级子表。
     * 路径格式：字段名 或 子表2.字段名
     */
    private static IDataEntityProperty resolvePropertyInSubType(IDataEntityType subType, String fieldPath) {
        // 首先尝试直接查找字段
        IDataEntityProperty prop = subType.getProperties().get(fieldPath);
        // The whole remaining path is tried as a direct property of this level before it is split.
        if (prop != null) {
            return prop;
        }

        // 检查是否有嵌套子表
        int dotIdx = fieldPath.indexOf('.');
        // Example: "sub1.sub2.field" descends into sub1, then sub2, before finding field. Each
        // level splits only at its first dot, and the recursion ends when no dot remains or a head
        // is not a collection.
        if (dotIdx > 0) {
            String head = fieldPath.substring(0, dotIdx);
            String tail = fieldPath.substring(dotIdx + 1);

            // 尝试作为子表处理
            IDataEntityProperty headProp = subType.getProperties().get(head);
            // Only collection properties lead one level deeper; any other head ends with null.
            if (headProp instanceof ICollectionProperty) {
                IDataEntityType nextSubType = ((ICollectionProperty) headProp).getItemType();
                return resolvePropertyInSubType(nextSubType, tail);
            }
        }

        return null;
    }

    /**
     * 获取核查项ID到确认卡片ID列表的映射
     */
    private static Map<Long, List<Long>> getCheckItemId2CardCompIdsMap(Long monitorSchemeId){
        // Builds a map from check item id to card component ids using the scheme's entries.
        // Entries whose check item did not load are skipped, and a later entry for the same item
        // replaces an earlier one. getMonitorById returns an empty scheme for a missing id.
        PbdMonitorScheme monitorScheme = getMonitorById(monitorSchemeId);
        if (monitorScheme != null){
            List<PbdMonitorSchemeEntry> monitorSchemeEntryList = monitorScheme.getMonitorSchemeEntryList();
            // The initial capacity is twice the entry count.
            Map<Long, List<Long>> checkItemId2CardCompIdsMap = new HashMap<>(monitorSchemeEntryList.size() << 1);
            for (PbdMonitorSchemeEntry monitorSchemeEntry : monitorSchemeEntryList) {
                // A null check item has no id to key by, so its cards are not reachable from any
                // display item.
                if (monitorSchemeEntry.getCheckItem() == null) {
                    continue;
                }
                checkItemId2CardCompIdsMap.put(monitorSchemeEntry.getCheckItem().getId(), monitorSchemeEntry.getCardCompIds());
            }
            return checkItemId2CardCompIdsMap;
        }
        return new HashMap<>();
    }

    /**
     * Reads evaluation grades once per call, newest change first and at most 1000 rows, and groups
     * them by evaluation type id. Each list feeds the result drop-down for confirmed results of
     * that type.
     */
    private static Map<Long, List<PbdCheckResultDisplayInfo>> getResultItemComboList(){
        Map<Long, List<PbdCheckResultDisplayInfo>> evatypeId2DisplayInfoListMap = new HashMap<>(64);
        // try-with-resources closes the DataSet even if building an entry throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "bd_evagrade", "evatype.id,id,name,color", null, "modifytime desc", 1000)){
            for (Row row : dataSet) {
                // Grades inside a type keep the query's order, newest change first.
                List<PbdCheckResultDisplayInfo> resultItemComboList = evatypeId2DisplayInfoListMap.computeIfAbsent(row.getLong("evatype.id"), key -> new ArrayList<>(64));
                PbdCheckResultDisplayInfo resultItemDisplayInfo = new PbdCheckResultDisplayInfo();
                resultItemDisplayInfo.setCheckResultId(row.getLong("id"));
                resultItemDisplayInfo.setCheckResultName(row.getString("name"));
                resultItemDisplayInfo.setDisplayColor(row.getString("color"));
                resultItemComboList.add(resultItemDisplayInfo);
            }
        }
        return evatypeId2DisplayInfoListMap;
    }

    /**
     * Builds a detail message from the indicator's calculation formula. The formula description is
     * the template. Each variable of the formula expression takes the result of the sub-indicator
     * with that number, and "result" takes the indicator's own value. It returns empty text when
     * the result or its indicator id is missing, when the indicator is not found, or when no
     * formula is set.
     */
    private static String genMsg(PbdCheckResultDetailDisplayInfo detailDisplayInfo){
        // 获取指标结果
        PbdIndicatorResult indicatorResult = detailDisplayInfo.getIndicatorResult();

        // 检查指标结果是否有效
        if (indicatorResult == null || indicatorResult.getIndicatorId() == null) {
            // Without an indicator id there is no formula to look up.
            return "";
        }

        // 创建指标建模器，用于获取指标信息
        PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
        // The indicator definition is fetched by id for each detail line.
        PbdIndicator indicator = indicatorModelBuilder.getIndicatorById(indicatorResult.getIndicatorId());

        // 检查指标是否存在
        if (indicator == null) {
            return "";
        }

        // 获取计算公式
        String calformula = indicator.getCalformula();

        // 检查计算公式是否为空
        if (StringUtils.isNotBlank(calformula)) {
            // 将JSON字符串转换为CRFormula对象
            CRFormula formulaObj = SerializationUtils.fromJsonString(calformula, CRFormula.class);

            // 获取消息模板
            String msgTpl = formulaObj.getDescription().getLocaleValue();
            // 从表达式中提取变量
            String[] variables = FormulaEngine.extractVariables(formulaObj.getExpression());

            // 存储变量值的映射
            Map<String, Object> var2ValueMap = new HashMap<>();
            // Sub-results are keyed by indicator number. Variables with no matching sub-result are
            // left out of the map, so doGenMsg keeps their placeholders as written.
            Map<String, PbdIndicatorResult> subResultMap = PbdIndicatorResult.toNumberMap(indicatorResult.getSubIndicatorResults());
            // Only variables that appear in the expression are filled; other sub-results are
            // ignored.
            for (String variable : variables) {
                PbdIndicatorResult varIndicatorResult = subResultMap.get(variable);
                if (varIndicatorResult != null){
                    var2ValueMap.put(variable, varIndicatorResult.getResult());
                }
            }

            // Put last, so a variable literally named result takes the indicator's own value
            // rather than a sub-result.
            var2ValueMap.put(RESULT, indicatorResult.getResult());
            return PbdMonitorModelBuilder.doGenMsg(msgTpl, var2ValueMap);
        }

        return "";
    }

    /**
     * 使用正则表达式格式化字符串
     *
     * @param msgTpl    消息模板，使用{variableName}作为占位符
     * @param var2ValueMap    变量值映射表
     * @return 格式化后的字符串
     */
    public static String doGenMsg(String msgTpl, Map<String, Object> var2ValueMap) {
        // 匹配格式：{当前指标名称}或{公式中的变量}，按{}独立提取，过滤掉model.前缀
        Pattern pattern = Pattern.compile("\\{([^}]+)\\}");
        // Example: the template "Rate {model.rate} is {result}" with rate 0.5 and result 1E+2
        // gives "Rate 0.5 is 100". A placeholder with no value, such as {other}, stays as written.
        // Matching stops at the first closing brace, so braces cannot nest.
        Matcher matcher = pattern.matcher(msgTpl);
        // 使用StringBuffer来构建格式化后的字符串
        StringBuffer result = new StringBuffer();

        // 循环查找所有匹配的模式
        while (matcher.find()) {
            // 提取变量名（大括号内的内容）
            String key = matcher.group(1).trim();
            // 过滤掉model.前缀
            key = key.replace("model.", "");
            // 从映射表中获取对应的值
            Object value = var2ValueMap.get(key);
            // quoteReplacement below keeps any $ or backslash in a value as literal text.
            String replacement;
            // 如果值是BigDecimal类型，使用toPlainString()避免科学计数法
            if (value instanceof BigDecimal) {
                replacement = ((BigDecimal) value).toPlainString();
            } else {
                // 如果找到对应的值，使用该值；否则使用原始的占位符
                replacement = value != null ? value.toString() : matcher.group();
            }
            // 替换匹配到的模式为对应的值
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        // 将剩余的字符串部分添加到结果中
        matcher.appendTail(result);
        // Text outside placeholders is copied unchanged by appendTail.
        return result.toString();
    }

    /**
     * 从计算公式中按{}独立提取字段名，过滤掉model.前缀
     *
     * @param msgTpl 计算公式
     * @return 独立的变量名集合
     */
    public static Set<String> extractVariables(String msgTpl) {
        // Uses the same brace pattern, trimming and model. removal as doGenMsg, so the names it
        // returns match the keys that doGenMsg looks up. The HashSet drops duplicates and does not
        // keep template order.
        Set<String> variables = new HashSet<>();
        Pattern pattern = Pattern.compile("\\{([^}]+)\\}");
        Matcher matcher = pattern.matcher(msgTpl);

        while (matcher.find()) {
            String key = matcher.group(1).trim();
            // 过滤掉model.前缀
            key = key.replace("model.", "");
            variables.add(key);
        }

        return variables;
    }

    /**
     * Counts indicator detail lines per indicator level across all check items, in first-seen
     * order. Lines with level id 0 are skipped. The first line seen for a level supplies its color
     * and name. Example: three details at level A and one at level B give entries A with 3 and B
     * with 1.
     */
    private static void fillResultDisplayInfo(PbdMonitorResDisplayModel monitorResDisplayModel) {
        // 风险等级根据评分项层面的风险等级进行合计，过滤掉空的风险等级
        List<PbdCheckItemDisplayInfo> checkItemDisplayInfos = monitorResDisplayModel.getCheckItemDisplayInfos();
        // The ordered map keeps levels in the order they first appear in the items.
        Map<Long,PbdCheckResultDisplayInfo> resultId2ItemMap = new LinkedHashMap<>(checkItemDisplayInfos.size() << 1);
        for (PbdCheckItemDisplayInfo checkItemDisplayInfo : checkItemDisplayInfos) {
            // 获取指标结果详情，合计风险级别
            for (PbdCheckResultDetailDisplayInfo resultDetailDisplayInfo : checkItemDisplayInfo.getCheckResultDetailDisplayInfoList()) {
                // A level id of 0 is treated as having no level and is left out of the summary.
                if (resultDetailDisplayInfo.getIndicatorLevelId() == 0) {
                    continue;
                }
                // New counters start at 0 and are raised by the increment below, so the first line
                // of a level counts once.
                PbdCheckResultDisplayInfo countItemDisplayInfo = resultId2ItemMap.computeIfAbsent(resultDetailDisplayInfo.getIndicatorLevelId(), key->{
                    PbdCheckResultDisplayInfo itemDisplayInfo = new PbdCheckResultDisplayInfo();
                    itemDisplayInfo.setCount(0);
                    itemDisplayInfo.setDisplayColor(resultDetailDisplayInfo.getIndicatorLevelColor());
                    itemDisplayInfo.setCheckResultId(resultDetailDisplayInfo.getIndicatorLevelId());
                    itemDisplayInfo.setCheckResultName(resultDetailDisplayInfo.getIndicatorLevelName());
                    return itemDisplayInfo;
                });
                // Each detail line adds one, so repeated rows for the same check item add to the
                // count again.
                countItemDisplayInfo.setCount(countItemDisplayInfo.getCount()+1);
            }
        }
        // Appended to whatever list the model already holds.
        monitorResDisplayModel.getCheckResultDisplayInfoList().addAll(resultId2ItemMap.values());
    }

    /**
     * Each indicator result's filters are prepared by serializeIndicatorResultFilters before
     * fastjson writes the item. parseCheckItemDisplayInfo applies the matching deserialization
     * after reading.
     */
    public static String checkItemDisplayInfo2Json(PbdCheckItemDisplayInfo checkItemDisplayInfo){
        // 把指标结果对象转换成json字符串
        PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
        for (PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo : checkItemDisplayInfo.getCheckResultDetailDisplayInfoList()) {
            indicatorModelBuilder.serializeIndicatorResultFilters(checkResultDetailDisplayInfo.getIndicatorResult());
        }
        return JSON.toJSONString(checkItemDisplayInfo);
    }

    /**
     * Same filter preparation as checkItemDisplayInfo2Json, applied to every item of the list
     * before the whole list is written.
     */
    public static String checkItemDisplayInfos2Json(List<PbdCheckItemDisplayInfo> checkItemDisplayInfos){
        // 把指标结果对象转换成json字符串
        PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
        for (PbdCheckItemDisplayInfo checkItemDisplayInfo : checkItemDisplayInfos) {
            for (PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo : checkItemDisplayInfo.getCheckResultDetailDisplayInfoList()) {
                indicatorModelBuilder.serializeIndicatorResultFilters(checkResultDetailDisplayInfo.getIndicatorResult());
            }
        }
        return JSON.toJSONString(checkItemDisplayInfos);
    }

    /**
     * Null or empty JSON gives an empty list. Each element is written back to a string and read
     * through parseCheckItemDisplayInfo so that its filters are deserialized too.
     */
    public static List<PbdCheckItemDisplayInfo> parseCheckItemDisplayInfos(String checkItemDisplayInfosJson){
        JSONArray ja = JSONArray.parseArray(checkItemDisplayInfosJson);
        // An empty array and a null parse result both give a new empty list.
        if (ObjectUtils.isEmpty(ja)) {
            return new ArrayList<>();
        }
        List<PbdCheckItemDisplayInfo> checkItemDisplayInfos = new ArrayList<>(ja.size());
        for (int i = 0; i < ja.size(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            PbdCheckItemDisplayInfo checkItemDisplayInfo = parseCheckItemDisplayInfo(jo.toJSONString());
            checkItemDisplayInfos.add(checkItemDisplayInfo);
        }
        return checkItemDisplayInfos;
    }

    /**
     * Reads one item with fastjson and then deserializes the filters of each detail's indicator
     * result. JSON that parses to null gives a new empty display info instead of null.
     */
    public static PbdCheckItemDisplayInfo parseCheckItemDisplayInfo(String checkItemDisplayInfoJson){
        // 把json字符串转换成核查项展示对象
        PbdCheckItemDisplayInfo checkItemDisplayInfo = JSON.parseObject(checkItemDisplayInfoJson, PbdCheckItemDisplayInfo.class);
        // Filters are restored only when parsing produced an object.
        if (checkItemDisplayInfo != null) {
            // 反序列化指标结果中的过滤条件
            PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
            for (PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo : checkItemDisplayInfo.getCheckResultDetailDisplayInfoList()) {
                indicatorModelBuilder.deserializIndicatorResultFilters(checkResultDetailDisplayInfo.getIndicatorResult());
            }
        } else {
            checkItemDisplayInfo = new PbdCheckItemDisplayInfo();
        }

        return checkItemDisplayInfo;
    }

    /**
     * 通过当前监控结果和结果ID列表获取切换所需的所有信息
     * @param monitorResDisplayModel 当前监控结果
     * @param resultIds 结果ID列表
     * @return 监控结果切换信息
     */
    public static PbdMonitorResSwitchInfo getMonitorResSwitchInfo(PbdMonitorResDisplayModel monitorResDisplayModel, List<Long> resultIds){
        // Groups the given result ids by scheme and then by the scheme's dimension id, in query
        // order. When several results share a scheme and dimension, the later row's id wins. The
        // query also selects entry columns, so a result with several entry rows yields several
        // rows that write the same pair. The current scheme, dimension and dimension value come
        // from the display model passed in.
        PbdMonitorResSwitchInfo monitorResSwitchInfo = new PbdMonitorResSwitchInfo();
        // 存储某个监控方案下的所有结果id
        Map<Long, Map<Long, Long>> schemeId2DimId2ResultIdMap = new LinkedHashMap<>(resultIds.size() << 1);
        // An "in" filter loads all requested results in one query.
        QFilter filter = new QFilter("id", "in", resultIds);
        // 查询监控方案, 维度, 视角值
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "pbd_monitor_result", "id,monitorscheme.id,monitorscheme.dim.id,entryentity.dimvalueid,entryentity.dimvalue", filter.toArray(), null)) {
            for (Row row : dataSet) {
                // The inner map is ordered, so dimensions keep the order in which their results
                // were read.
                Map<Long, Long> dimId2ResultIdMap = schemeId2DimId2ResultIdMap.computeIfAbsent(row.getLong("monitorscheme.id"), key -> new LinkedHashMap<>());
                Long dimId = row.getLong("monitorscheme.dim.id");
                dimId2ResultIdMap.put(dimId, row.getLong("id"));
            }
        }
        // The map is exposed as built, with schemes in first-seen order.
        monitorResSwitchInfo.setSchemeId2DimId2ResultIdMap(schemeId2DimId2ResultIdMap);
        monitorResSwitchInfo.setCurrentMonitorSchemeId(monitorResDisplayModel.getMonitorSchemeId());
        monitorResSwitchInfo.setCurrentDimId(monitorResDisplayModel.getDimId());
        monitorResSwitchInfo.setCurrentDimValueId(monitorResDisplayModel.getDimValueId());
        return monitorResSwitchInfo;
    }

    /**
     * For each card component of the item, builds PbdCardOptionData keyed by card id. For each
     * card it picks the detail results of the indicators the card uses, takes dimension inputs
     * from those indicators when the card has none, and binds the item's dimension value to inputs
     * of the same dimension. It then turns the results into chart data, or a single default row,
     * parses the card, and adds head chart values and any matching AI analysis.
     */
    public static Map<Long, PbdCardOptionData> getCardOptionDatasByCheckItemDisplayInfo(PbdCheckItemDisplayInfo checkItemDisplayInfo){
        if (checkItemDisplayInfo == null) {
            return new HashMap<>();
        }
        // The ordered map keeps cards in the order getCardComps returns them.
        Map<Long, PbdCardOptionData> res = new LinkedHashMap<>(checkItemDisplayInfo.getCardCompIds().size() << 1);
        List<Long> compIds = checkItemDisplayInfo.getCardCompIds();
        List<PbdCardComp> cardComps = PbdCardModelBuilder.getCardComps(compIds);
        if (!cardComps.isEmpty()) {
            for (PbdCardComp cardComp : cardComps) {
                PbdCardParseInput cardParseInput = new PbdCardParseInput();
                cardParseInput.setOutputChartData(true);  // 同时解析配置项插槽和上下文信息插槽
                // The indicator ids referenced by the card's option items decide which detail
                // lines feed this card.
                List<Long> indicatorIds = PbdCardUtil.parseIndicatorIds(cardComp.getCardOptionItems());
                List<PbdCheckResultDetailDisplayInfo> checkResultDetailDisplayInfoList = checkItemDisplayInfo.getCheckResultDetailDisplayInfoList();
                List<PbdIndicatorResult> results = new ArrayList<>(checkResultDetailDisplayInfoList.size());
                // 解析卡片配置的维度输入
                List<PbdIndicatorDimEntry> indicatorDimEntryList = PbdCardUtil.parseDimInputs(cardComp.getCardOptionItems());
                for (PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo : checkResultDetailDisplayInfoList) {
                    if (indicatorIds.contains(checkResultDetailDisplayInfo.getIndicatorId())) {
                        // Checked for each detail, so a card with its own dimension inputs always
                        // prefers dimension results.
                        if (indicatorDimEntryList.isEmpty()) {
                            // 卡片没有配置维度输入，使用指标结果作为数据源
                            results.add(checkResultDetailDisplayInfo.getIndicatorResult());
                        } else {
                            // 卡片配置了维度输入，优先取维度结果作为数据源
                            List<PbdIndicatorResult> dimResults = checkResultDetailDisplayInfo.getIndicatorResult().getDimResults();
                            // A detail with no dimension results falls back to its overall result.
                            if (dimResults.isEmpty()) {
                                results.add(checkResultDetailDisplayInfo.getIndicatorResult());
                            } else {
                                results.addAll(dimResults);
                            }
                        }
                    }
                }
                // 当卡片没有配置维度时，自动从关联指标中获取维度信息
                for (PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo : checkResultDetailDisplayInfoList) {
                    // Runs after the result loop, so that loop still saw the card's own empty
                    // input list. Because emptiness is tested again for each detail, only the
                    // first matching indicator whose definition has dimension entries contributes;
                    // later indicators are skipped once the list is no longer empty.
                    if (indicatorIds.contains(checkResultDetailDisplayInfo.getIndicatorId()) && indicatorDimEntryList.isEmpty()) {
                        // 通过指标ID查询指标，获取其维度信息
                        PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
                        PbdIndicator indicator = indicatorModelBuilder.getIndicatorById(checkResultDetailDisplayInfo.getIndicatorId());
                        if (indicator != null) {
                            // 添加维度输入
                            indicatorDimEntryList.addAll(indicator.getIndicatorDimEntryList());
                        }
                    }
                }

                for (PbdIndicatorDimEntry indicatorDimEntry : indicatorDimEntryList) {
                    // Example: item dimension id 5 with value 1001 sets 1001 on every input whose
                    // dimension id is 5, while inputs of other dimensions keep their values.
                    if (indicatorDimEntry.getDim() != null && Objects.equals(indicatorDimEntry.getDim().getId(), checkItemDisplayInfo.getDimId())) {
                        indicatorDimEntry.setValue(checkItemDisplayInfo.getDimValueId());
                    }
                }
                // 按维度信息解析图表数据
                Map<PbdDimValue, Map<Long, Object>> chartDataMapByResult = PbdCardUtil.getChartDataMapByResult(results, indicatorDimEntryList);
                
                // 当没有关联维度值时，使用指标本身的结果或默认值，创建一个模拟的维度值
                if (chartDataMapByResult.isEmpty()) {
                    // 创建新的图表数据映射
                    chartDataMapByResult = new HashMap<>();
                    // 默认维度值：有维度条目时取第一个维度条目
                    PbdDimValue defaultDimValue = PbdDimValue.EMPTY_DIM_VALUE;
                    // The default key uses the first input's dimension number and value when that
                    // input has a dimension; otherwise it stays EMPTY_DIM_VALUE.
                    if (!indicatorDimEntryList.isEmpty()) {
                        PbdIndicatorDimEntry firstDimEntry = indicatorDimEntryList.get(0);
                        if (firstDimEntry.getDim() != null) {
                            defaultDimValue = new PbdDimValue(firstDimEntry.getDim().getNumber(), firstDimEntry.getValue());
                        }
                    }
                    
                    // 建立指标ID到ResultType的映射
                    Map<Long, String> indicatorResultTypeMap = new java.util.HashMap<>();
                    // Result types are collected for every detail that has a result, not only this
                    // card's indicators, and are used only to choose fallback values.
                    PbdIndicatorModelBuilder indicatorModelBuilderForType = new PbdIndicatorModelBuilder();
                    for (PbdCheckResultDetailDisplayInfo detail : checkResultDetailDisplayInfoList) {
                        if (detail.getIndicatorResult() != null && detail.getIndicatorId() != null) {
                            PbdIndicator indicatorForType = indicatorModelBuilderForType.getIndicatorById(detail.getIndicatorId());
                            if (indicatorForType != null) {
                                indicatorResultTypeMap.put(detail.getIndicatorId(), indicatorForType.getResulttype());
                            }
                        }
                    }
                    
                    // 从 checkResultDetailDisplayInfoList 中获取指标的实际结果值
                    Map<Long, Object> indicatorActualResultMap = new java.util.HashMap<>();
                    // Actual results of this card's indicators take precedence over type defaults
                    // below.
                    for (PbdCheckResultDetailDisplayInfo detail : checkResultDetailDisplayInfoList) {
                        if (indicatorIds.contains(detail.getIndicatorId()) && detail.getIndicatorResult() != null) {
                            indicatorActualResultMap.put(detail.getIndicatorId(), detail.getIndicatorResult().getResult());
                        }
                    }
                    
                    // 创建包含所有指标值的map
                    Map<Long, Object> defaultIndicatorMap = new java.util.HashMap<>(indicatorIds.size());
                    // Example: card indicators 11 and 12 where only 11 has the result 0.8. The row
                    // maps 11 to 0.8 and 12 to whatever getDefaultValueByResultType returns for
                    // 12's type, which is looked up as null when 12 has no detail line.
                    for (Long indicatorId : indicatorIds) {
                        // 优先使用评分结果中的实际结果值
                        Object actualResult = indicatorActualResultMap.get(indicatorId);
                        if (actualResult != null) {
                            defaultIndicatorMap.put(indicatorId, actualResult);
                        } else {
                            // 如果评分结果中没有实际值，才使用默认值兜底
                            String resultType = indicatorResultTypeMap.get(indicatorId);
                            Object defaultValue = PbdIndicatorUtil.getDefaultValueByResultType(resultType);
                            defaultIndicatorMap.put(indicatorId, defaultValue);
                        }
                    }
                    
                    // 将默认值信息添加到chartDataMap中，让parseCardComp能够处理
                    chartDataMapByResult.put(defaultDimValue, defaultIndicatorMap);
                }
                
                // Either the real chart data or the single default row reaches parseCardComp, so
                // the card always has at least one row to render.
                cardParseInput.setChartDataMap(chartDataMapByResult);
                cardParseInput.setOutputOption(true);
                // 设置维度信息，确保卡片解析时能正确处理维度参数
                cardParseInput.setIndicatorDimEntryList(indicatorDimEntryList);
                // The dimension inputs set above, including any borrowed ones and the bound value,
                // are what the card parser sees.
                PbdCardOptionData cardOptionData = PbdCardUtil.parseCardComp(cardComp, cardParseInput);

                // 从Map<indicatorNumber,PbdAIIndicatorAnalysis>结构中得到这个卡片所需要的AI分析结果以展示在图中
                Map<String, PbdAIIndicatorAnalysis> indicatorAnalysisMap = getAIAnalyzeData(checkItemDisplayInfo, cardComp.getCardFormId());

                // Head chart data maps each card indicator id to its overall result. Every matched
                // analysis writes the same indicatorAnalysis option key, so with several matching
                // indicators the last one in detail order is kept.
                for (PbdCheckResultDetailDisplayInfo detail : checkResultDetailDisplayInfoList) {
                    Long indicatorId = detail.getIndicatorId();
                    if (indicatorIds.contains(indicatorId)) {
                        // 设置标题图表数据
                        PbdIndicatorResult indicatorResult = detail.getIndicatorResult();
                        cardOptionData.getHeadChartData().put(indicatorId, indicatorResult.getResult());
                        // Analysis is matched by indicator number, which is how getAIAnalyzeData
                        // keys it.
                        PbdAIIndicatorAnalysis matchedAnalysis = indicatorAnalysisMap.get(detail.getIndicatorNumber());
                        if(matchedAnalysis != null) {
                            cardOptionData.getOption().put("indicatorAnalysis", JSON.toJSONString(matchedAnalysis));
                        }
                    }
                }
                res.put(cardComp.getCardCompId(), cardOptionData);
            }
        }
        // Logs the complete result map as JSON.
        log.info("cardOptinDatas:" + JSON.toJSONString(res));
        return res;
    }

    /**
     * Only describe and AI-analysis card forms, meaning form ids containing either name, get
     * analysis; other cards get an empty map. The list comes from AI log step outputs of the
     * item's chat session whose step type contains generation. The first output whose checkItemId
     * matches this item and whose indicatorAnalysisList is a JSON array is used, keyed by
     * indicator number.
     */
    private static Map<String ,PbdAIIndicatorAnalysis> getAIAnalyzeData( PbdCheckItemDisplayInfo checkItemDisplayInfo, String cardFormId ){
        Map<String, PbdAIIndicatorAnalysis> indicatorAnalysisMap = new HashMap<>();
        if ((cardFormId.contains("pbd_card_describe") || cardFormId.contains("pbd_card_aianalyze")) ){
            List<PbdAIIndicatorAnalysis> indicatorAnalysisList = null;
            String sessionId = checkItemDisplayInfo.getSessionId();
            if(!Objects.equals(sessionId, "")){
                Long checkItemId = checkItemDisplayInfo.getCheckItemId();
                QFilter qFilter = new QFilter("chatsessionid", "=", sessionId).and("entryentity.steptype","like","%generation%");
                // The log query runs once for each qualifying card, so two such cards on one item
                // query the same session twice.
                DynamicObjectCollection indicatorLogList = QueryServiceHelper.query("gai_log", "entryentity.stepoutput_tag", qFilter.toArray());
                if (!indicatorLogList.isEmpty()) {
                    for (DynamicObject indicatorLog : indicatorLogList) {
                        try {
                            String stepOutputTag = indicatorLog.getString("entryentity.stepoutput_tag");
                            // An output that fails to parse is logged and skipped, so one bad log
                            // entry does not stop the search.
                            Map<String, Object> outputMap = JSON.parseObject(stepOutputTag, Map.class);
                            Object checkItemIdInJson = outputMap.get("checkItemId");
                            // Both ids are compared as strings, so a numeric JSON value matches
                            // the Long id whatever its number type.
                            if (checkItemIdInJson != null && Objects.equals(checkItemIdInJson.toString(), checkItemId.toString())) {
                                Object indicatorAnalysisListJson = outputMap.get("indicatorAnalysisList");
                                if (indicatorAnalysisListJson instanceof com.alibaba.fastjson.JSONArray) {
                                    indicatorAnalysisList = JSON.parseArray(((com.alibaba.fastjson.JSONArray) indicatorAnalysisListJson).toJSONString(), PbdAIIndicatorAnalysis.class);
                                    // The search stops at the first matching output; any later log
                                    // entries are not read.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            log.warn("getAIAnalyzeData解析异常："+ ExceptionUtil.getStackTrace(e));
                        }
                    }
                }
            }
            if (indicatorAnalysisList != null) {
                for (PbdAIIndicatorAnalysis analysis : indicatorAnalysisList) {
                    String indicatorNumber = analysis.getIndicatorNumber();
                    // Analyses without an indicator number are dropped, and a later analysis with
                    // the same number replaces an earlier one.
                    if (indicatorNumber != null) {
                        indicatorAnalysisMap.put(indicatorNumber, analysis);
                    }
                }
            }
        }

        return indicatorAnalysisMap;
    }

    /**
     * Uses the same filter preparation as checkItemDisplayInfos2Json but skips details without an
     * indicator result, then writes the whole model, including its summary and switch fields.
     */
    public static String monitorResDisplayModel2Json(PbdMonitorResDisplayModel monitorResDisplayModel){
        // 把指标结果对象转换成json字符串
        PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
        List<PbdCheckItemDisplayInfo> checkItemDisplayInfos = monitorResDisplayModel.getCheckItemDisplayInfos();
        for (PbdCheckItemDisplayInfo checkItemDisplayInfo : checkItemDisplayInfos) {
            for (PbdCheckResultDetailDisplayInfo checkResultDetailDisplayInfo : checkItemDisplayInfo.getCheckResultDetailDisplayInfoList()) {
                if (checkResultDetailDisplayInfo.getIndicatorResult() != null) {
                    indicatorModelBuilder.serializeIndicatorResultFilters(checkResultDetailDisplayInfo.getIndicatorResult());
                }
            }
        }
        return JSON.toJSONString(monitorResDisplayModel);
    }

    /**
     * Reverses monitorResDisplayModel2Json: fastjson reads the model, then the filters of each
     * non-null indicator result are deserialized.
     */
    public static PbdMonitorResDisplayModel parseMonitorResDisplayModel(String monitorResDisplayModelJson){
        PbdMonitorResDisplayModel monitorResDisplayModel = JSON.parseObject(monitorResDisplayModelJson, PbdMonitorResDisplayModel.class);
        PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
        for (PbdCheckItemDisplayInfo checkItemDisplayInfo : monitorResDisplayModel.getCheckItemDisplayInfos()) {
            for (PbdCheckResultDetailDisplayInfo detailDisplayInfo: checkItemDisplayInfo.getCheckResultDetailDisplayInfoList()) {
                if (detailDisplayInfo.getIndicatorResult() != null) {
                    indicatorModelBuilder.deserializIndicatorResultFilters(detailDisplayInfo.getIndicatorResult());
                }
            }
        }
        return monitorResDisplayModel;
    }
}
