/*
 * Runs risk-monitoring schemes against business records, stores each outcome as a
 * pbd_monitor_result record, and turns stored results into operation-control messages. monitor
 * picks the target rows from a supplied collection, an id list or the scheme's filter, groups them
 * by id, and hands each group to doMonitor. doMonitor runs every scheme entry's check on a thread
 * pool and folds the results into detail rows, counters, a weighted score and a risk level.
 * saveMonitorResults deletes earlier unconfirmed results with the same target-and-scheme key
 * before saving. monitorCtrl and tryReuseMonitorResults reuse stored results whose scheme
 * fingerprint still matches, and the executeMonitor methods wrap monitor plus save into a reply
 * map that reports errors as codes instead of exceptions.
 */
package kd.scm.pbd.business.monitor.service.impl;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.thread.IThreadPoolService;
import kd.scm.common.thread.ThreadPoolServiceFactory;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DataSetHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.QFilterUtil;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.indicator.model.PbdDim;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.monitor.PbdMonitorSchemeHelper;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemEntryResult;
import kd.scm.pbd.business.monitor.model.PbdCheckItemEntryResultDetail;
import kd.scm.pbd.business.monitor.model.PbdCheckItemResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorMsg;
import kd.scm.pbd.business.monitor.model.PbdMonitorParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorResSlimModel;
import kd.scm.pbd.business.monitor.model.PbdMonitorResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorResultDimValueEntry;
import kd.scm.pbd.business.monitor.model.PbdMonitorResultEntry;
import kd.scm.pbd.business.monitor.model.PbdMonitorResultItemEntry;
import kd.scm.pbd.business.monitor.model.PbdMonitorResultResEntry;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;
import kd.scm.pbd.business.monitor.model.PbdMonitorSchemeEntry;
import kd.scm.pbd.business.monitor.model.PbdVetoStrategyEnum;
import kd.scm.pbd.business.monitor.service.PbdCheckService;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;
import kd.scm.pbd.business.monitor.util.PbdMonitorCtrlResultHelper;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;
import kd.scm.pbd.business.monitor.util.PbdSchemeFingerprint;

/**
 * 监控方案监控类实现。
 */
public class PbdMonitorServiceImpl implements PbdMonitorService {
    private static final Log log = LogFactory.getLog(PbdMonitorServiceImpl.class);

    /**
     * 功能描述：监控
     * @param monitorParam 监控参数
     * @return 监控结果
     */
    @Override
    public List<PbdMonitorResult> monitor(PbdMonitorParam monitorParam) {
        log.info("monitorParam:" + monitorParam);
        long start = System.currentTimeMillis();
        List<PbdMonitorResult> results = new ArrayList<>(64);
        // A scheme already set on the parameter wins; the scheme id is used to load one only when
        // none was supplied.
        PbdMonitorScheme monitorScheme = monitorParam.getMonitorScheme();
        if (null == monitorScheme) {
            monitorScheme = PbdMonitorModelBuilder.getMonitorById(monitorParam.getSchemeId());
        }

        // With no scheme found, nothing is checked and an empty list is returned.
        if (null != monitorScheme) {
            // The purchase-risk feature flag is checked before the license, so either check can
            // stop the call before any data is read.
            if (!ParamConfigUtil.getCacheBooleanParamConfig("enablePurRiskControl")) {
                throw new KDBizException(ResManager.loadKDString("调用采购风控能力需专属权限，请通过云之家联系SRM产品部申请开通", "PbdMonitorServiceImpl_0", "scm-pbd-business", new Object[0]));
            }

            checkLicense();
            // The field list derived from the scheme is used by both the id query and the filter
            // query below.
            Set<String> selectFields = PbdMonitorUtil.getSelectFieldsByMonitorScheme(monitorScheme);
            // Target rows are chosen in this order: an explicit collection, else the id list, else
            // the scheme's business filter. Each source ends up as a map from id to rows, because
            // one id can return several rows.
            Map<Object, DynamicObjectCollection> id2TargetObjectCol = getId2TargetObjColMap(monitorParam.getTargetObjectCol());
            if (ObjectUtils.isEmpty(monitorParam.getTargetObjectCol()) && !ObjectUtils.isEmpty(monitorParam.getTargetObjectIds())) {
                id2TargetObjectCol = getId2TargetObjectColMapByIds(monitorScheme.getBizObjectFormId(), selectFields, monitorParam.getTargetObjectIds());
            }

            if (ObjectUtils.isEmpty(monitorParam.getTargetObjectCol()) && ObjectUtils.isEmpty(monitorParam.getTargetObjectIds())) {
                id2TargetObjectCol = getId2TargetObjectColMapByFilter(monitorScheme.getBizObjectFormId(), selectFields, monitorScheme.getBizFilter());
            }

            // The key stays empty for non-bill forms, so targetObjectNumber is then left unset.
            String billNoKey = "";
            DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(monitorScheme.getBizObjectFormId()).getDynamicObjectType();
            if (dynamicObjectType instanceof BillEntityType) {
                billNoKey = ((BillEntityType)dynamicObjectType).getBillNo();
            }

            // Each distinct target id is monitored separately and yields exactly one result, in
            // the order the ids first appeared in the rows.
            for (Map.Entry<Object, DynamicObjectCollection> entry : id2TargetObjectCol.entrySet()) {
                PbdMonitorResult monitorResult = doMonitor(monitorScheme, entry.getValue(), monitorParam.isTriggerUpdateBusinessInfo());
                monitorResult.setTargetObjectId(entry.getKey());
                // The bill number is read from the first row of the group, since all rows in the
                // group share the same id.
                if (StringUtils.isNotBlank(billNoKey) && !entry.getValue().isEmpty()) {
                    monitorResult.setTargetObjectNumber(entry.getValue().get(0).getString(billNoKey));
                }

                results.add(monitorResult);
            }
        }

        log.info("monitor耗时：" + (System.currentTimeMillis() - start));
        return results;
    }

    private PbdMonitorResult doMonitor(PbdMonitorScheme monitorScheme, DynamicObjectCollection targetObjectCol, boolean triggerUpdateBusinessInfo) {
        PbdMonitorResult monitorResult = new PbdMonitorResult();
        monitorResult.setSchemeId(monitorScheme.getId());
        monitorResult.setRisklevelscore(monitorScheme.getRisklevelscoreid());
        // Futures are kept in submission order, so the merge below and the resulting entry order
        // follow scheme-entry order, then row order.
        List<Future<PbdCheckItemResult>> checkItemResultFutures = new ArrayList<>(monitorScheme.getMonitorSchemeEntryList().size());
        IThreadPoolService threadPoolService = ThreadPoolServiceFactory.create();

        // Metadata is only needed to find each dimension's field on this form. If loading fails,
        // entityType stays null, no field is mapped, and every check item then runs once, on the
        // first row only.
        MainEntityType entityType = null;
        if (StringUtils.isNotBlank(monitorScheme.getBizObjectFormId())) {
            try {
                entityType = EntityMetadataCache.getDataEntityType(monitorScheme.getBizObjectFormId());
            } catch (Exception e) {
                log.warn("doMonitor: 获取元数据异常, bizObjectFormId=" + monitorScheme.getBizObjectFormId() + ", error=" + e.getMessage());
            }
        }

        // The optional business-info pre-fetch runs once per target, before any check is
        // submitted.
        if (triggerUpdateBusinessInfo) {
            updateBusinessInfoOnce(monitorScheme, targetObjectCol);
        }

        // For each scheme entry, the target rows are deduplicated by the value of that entry's
        // dimension field, so a check runs once per distinct value. Example: three rows with
        // dimension values A, B, A give two checks, one for A and one for B.
        for (PbdMonitorSchemeEntry monitorSchemeEntry : monitorScheme.getMonitorSchemeEntryList()) {
            Set<Object> dimValueSet = new HashSet<>(monitorScheme.getMonitorSchemeEntryList().size());

            PbdDim dim = monitorSchemeEntry.getCheckItem() != null ? monitorSchemeEntry.getCheckItem().getDim() : null;
            String mappingField = null;

            // The mapped field is taken from the first dimension entry whose form id equals the
            // entity name; with no match, mappingField stays null and all rows share the null
            // dimension value.
            if (dim != null && dim.getDimEntryList() != null && entityType != null) {
                    for (PbdDimEntry entry : dim.getDimEntryList()) {
                        if (StringUtils.equals(entityType.getName(), entry.getFormId())) {
                            mappingField = entry.getField();
                            break;
                        }
                    }
            }

            for (DynamicObject targetObject : targetObjectCol) {
                Object dimValue = StringUtils.isNotBlank(mappingField) ? targetObject.get(mappingField) : null;
                if (dimValueSet.contains(dimValue)) {
                    continue;
                }

                dimValueSet.add(dimValue);

                // Each task captures its own row and scheme entry and is submitted under the named
                // CHECKITEM_WORKER pool.
                Future<PbdCheckItemResult> checkItemResultFuture = threadPoolService.submit(() -> this.doCheck(monitorSchemeEntry, targetObject, monitorScheme), "scm.pbd.CHECKITEM_WORKER");
                checkItemResultFutures.add(checkItemResultFuture);
            }
        }

        // Results are collected one by one, and get() blocks on each. An interruption or a failed
        // check is rethrown as a RuntimeException, which aborts the whole target. A null result
        // means no check service exists for the item type, and it is skipped.
        for (Future<PbdCheckItemResult> checkItemResultFuture : checkItemResultFutures) {
            try {
                PbdCheckItemResult checkItemResult = checkItemResultFuture.get();
                if (checkItemResult == null) {
                    continue;
                }

                // Each entry result becomes one detail row and also increments three counters: per
                // result id, per check item and result id, and per dimension value and result id.
                for (PbdCheckItemEntryResult checkItemEntryResult : checkItemResult.getCheckItemEntryResultList()) {
                    PbdMonitorResultEntry monitorResultEntry = convert2MonitorResultEntry(checkItemEntryResult, checkItemResult);
                    monitorResult.getMonitorResultEntryList().add(monitorResultEntry);
                    merge2MonitorResultResEntry(checkItemEntryResult, monitorResult.getMonitorResultResEntryList(), checkItemResult);
                    merge2MonitorResultItemEntry(checkItemEntryResult, monitorResult.getMonitorResultItemEntryList(), checkItemResult);
                    merge2MonitorResultDimValueEntry(checkItemEntryResult, monitorResult.getMonitorResultDimValueEntryList(), checkItemResult);
                }
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }

        // The total is the sum of score × weight / 100 over all entries, so weights act as
        // percentages; a missing score or weight counts as zero. Example: scores 80 and 60 with
        // weights 30 and 70 give 24 + 42 = 66.
        BigDecimal totalScore = BigDecimal.ZERO;
        boolean hasSchemeFail = false;

        for (PbdMonitorResultEntry entry : monitorResult.getMonitorResultEntryList()) {
            BigDecimal score = entry.getItemscore() != null ? entry.getItemscore() : BigDecimal.ZERO;
            BigDecimal weight = entry.getWeight() != null ? entry.getWeight() : BigDecimal.ZERO;
            totalScore = totalScore.add(score.multiply(weight).movePointLeft(2));

            // The veto search stops once a detail with veto set and the SCHEME_FAIL strategy is
            // found, but scores keep being summed for every entry.
            if (!hasSchemeFail) {
                PbdCheckItemEntryResult entryResult = entry.getCheckItemEntryResult();
                if (entryResult == null) {
                    log.warn("doMonitor SCHEME_FAIL check: checkItemId=" + entry.getCheckItemId() + ", checkItemEntryResult is null, reference chain broken");
                } else {
                    List<PbdCheckItemEntryResultDetail> details = entryResult.getResultDetails();
                    if (details == null || details.isEmpty()) {
                        log.warn("doMonitor SCHEME_FAIL check: checkItemId=" + entry.getCheckItemId() + ", resultDetails is " + (details == null ? "null" : "empty"));
                    } else {
                        log.info("doMonitor SCHEME_FAIL check: checkItemId=" + entry.getCheckItemId() + ", resultDetails count=" + details.size());
                        for (PbdCheckItemEntryResultDetail detail : details) {
                            if (detail.isVeto() && PbdVetoStrategyEnum.SCHEME_FAIL.getVal().equals(detail.getVetoStrategy())) {
                                hasSchemeFail = true;
                                log.info("doMonitor SCHEME_FAIL veto triggered: checkItemId=" + entry.getCheckItemId() + ", riskLevel will be overridden to preset 'FAIL'");
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The risk level is chosen in this order. Any SCHEME_FAIL veto gives the fixed fail id. If
        // every entry was not hit, the not-hit id is used. Otherwise the total is looked up in the
        // scheme's grade table, and a null or zero lookup also falls back to not-hit.
        Long risklevel;
        if (hasSchemeFail) {
            risklevel = PbdCheckItemEntryResult.SCHEME_FAIL_RESULT_ID;
        } else if (isAllEntriesNotHit(monitorResult.getMonitorResultEntryList())) {
            log.info("doMonitor cascade NOT_HIT short-circuit: schemeId=" + monitorScheme.getId()
                + ", totalScore=" + totalScore + ", entryCount=" + monitorResult.getMonitorResultEntryList().size());
            risklevel = PbdCheckItemEntryResult.NOT_HIT_RESULT_ID;
        } else {
            risklevel = PbdMonitorSchemeHelper.getResult(monitorScheme.getRisklevelscoreid(), totalScore);
            if (risklevel == null || risklevel == 0L) {
                risklevel = PbdCheckItemEntryResult.NOT_HIT_RESULT_ID;
            }
        }

        monitorResult.setItemscore(totalScore);
        monitorResult.setRisklevel(risklevel);
        return monitorResult;
    }

    /**
     * 功能描述：判断所有风险项条目是否都未命中
     *
     * @param entries 风险项结果条目列表
     * @return 所有条目的 checkResultId 均为 NOT_HIT_RESULT_ID 时返回 true
     */
    private static boolean isAllEntriesNotHit(List<PbdMonitorResultEntry> entries) {
        // Null or empty input yields false, which sends a target with no entries to the score
        // lookup in doMonitor, graded on a total of zero.
        if (entries == null || entries.isEmpty()) {
            return false;
        }

        for (PbdMonitorResultEntry entry : entries) {
            if (!PbdCheckItemEntryResult.NOT_HIT_RESULT_ID.equals(entry.getCheckResultId())) {
                return false;
            }
        }

        return true;
    }

    /**
     * 功能描述：当监控方案中包含业务信息指标时，统一做一次前置查询采集。
     */
    private void updateBusinessInfoOnce(PbdMonitorScheme monitorScheme, DynamicObjectCollection targetObjectCol) {
        // Nothing happens unless some check item in the scheme uses an indicator whose form is
        // pbd_business_info.
        if (!hasBusinessInfoIndicator(monitorScheme)) {
            return;
        }

        if (ObjectUtils.isEmpty(targetObjectCol)) {
            return;
        }

        // Only the first target row is read for supplier identifiers; the other rows of the group
        // are not used here.
        Map<String, Object> supplierFields = buildSrmSupplierFieldMap(monitorScheme, targetObjectCol.get(0));
        log.info("updateBusinessInfoOnce supplierFields:{}", supplierFields);
        if (supplierFields.isEmpty()) {
            return;
        }

        // The identifiers are copied onto a new, unsaved srm_supplier object that is passed as the
        // argument of the remote call.
        DynamicObject srmSupplierDyn = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        for (Map.Entry<String, Object> entry : supplierFields.entrySet()) {
            srmSupplierDyn.set(entry.getKey(), entry.getValue());
        }

        // Calls IBusinessRulesService.load in the pbd app with the current org, the srm_supplier
        // form, the riskquery rule and the built object. The return value is only logged and is
        // not used further.
        Object result = DispatchServiceHelper.invokeBizService("scm", "pbd", "IBusinessRulesService", "load", new Object[] { RequestContext.get().getOrgId(), "srm_supplier", "riskquery", srmSupplierDyn });
        log.info("前置调用查询类接口返回result:{}", SerializationUtils.toJsonString(result));
    }

    /**
     * Returns true as soon as any indicator of any check item belongs to pbd_business_info. The
     * indicator builder is created only once a check item actually has indicator ids.
     */
    private static boolean hasBusinessInfoIndicator(PbdMonitorScheme monitorScheme) {
        PbdIndicatorModelBuilder indicatorModelBuilder = null;
        for (PbdMonitorSchemeEntry schemeEntry : monitorScheme.getMonitorSchemeEntryList()) {
            PbdCheckItem checkItem = schemeEntry.getCheckItem();
            if (checkItem == null || checkItem.getIndicatorIds() == null || checkItem.getIndicatorIds().isEmpty()) {
                continue;
            }
            if (indicatorModelBuilder == null) {
                indicatorModelBuilder = new PbdIndicatorModelBuilder();
            }
            for (Long indicatorId : checkItem.getIndicatorIds()) {
                PbdIndicator indicator = indicatorModelBuilder.getIndicatorById(indicatorId);
                if (indicator != null && StringUtils.equals(indicator.getBizObjectFormId(), "pbd_business_info")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads supplier identifiers from the target row. For each business-info indicator's
     * dimension, the field mapped to the scheme's form is read from the row. The dimension's
     * pbd_business_info field then picks the srm_supplier property: suppliername → name,
     * creditcode → societycreditcode, taxnumber → txregisterno.
     */
    private static Map<String, Object> buildSrmSupplierFieldMap(PbdMonitorScheme monitorScheme, DynamicObject targetObject) {
        Map<String, Object> fieldMap = new HashMap<>(4);
        String targetFormId = monitorScheme.getBizObjectFormId();
        PbdIndicatorModelBuilder indicatorModelBuilder = null;
        for (PbdMonitorSchemeEntry schemeEntry : monitorScheme.getMonitorSchemeEntryList()) {
            PbdCheckItem checkItem = schemeEntry.getCheckItem();
            if (checkItem == null || checkItem.getIndicatorIds() == null || checkItem.getIndicatorIds().isEmpty()) {
                continue;
            }
            if (indicatorModelBuilder == null) {
                indicatorModelBuilder = new PbdIndicatorModelBuilder();
            }
            for (Long indicatorId : checkItem.getIndicatorIds()) {
                PbdIndicator indicator = indicatorModelBuilder.getIndicatorById(indicatorId);
                if (indicator == null || !StringUtils.equals(indicator.getBizObjectFormId(), "pbd_business_info")) {
                    continue;
                }
                for (PbdIndicatorDimEntry indicatorDimEntry : indicator.getIndicatorDimEntryList()) {
                    if (indicatorDimEntry.getDim() == null) {
                        continue;
                    }
                    String targetField = getMappingDimField(targetFormId, indicatorDimEntry.getDim());
                    if (StringUtils.isBlank(targetField)) {
                        continue;
                    }
                    Object value = targetObject.get(targetField);
                    // Empty values are skipped, so only non-empty identifiers reach the map.
                    if (ObjectUtils.isEmpty(value)) {
                        continue;
                    }
                    for (PbdDimEntry dimEntry : indicatorDimEntry.getDim().getDimEntryList()) {
                        if (!StringUtils.equals(dimEntry.getFormId(), "pbd_business_info")) {
                            continue;
                        }
                        if ("suppliername".equals(dimEntry.getField())) {
                            fieldMap.put("name", value);
                        } else if ("creditcode".equals(dimEntry.getField())) {
                            fieldMap.put("societycreditcode", value);
                        } else if ("taxnumber".equals(dimEntry.getField())) {
                            fieldMap.put("txregisterno", value);
                        }
                    }
                }
                // The map is returned after the first indicator that contributed any field; later
                // indicators are not consulted.
                if (!fieldMap.isEmpty()) {
                    return fieldMap;
                }
            }
        }
        return fieldMap;
    }

    /**
     * Returns the field of the first dimension entry whose form id matches, or an empty string
     * when none matches or the dimension has no entries; callers treat blank as no mapping.
     */
    private static String getMappingDimField(String formId, PbdDim dim) {
        if (dim.getDimEntryList() == null) {
            return "";
        }
        for (PbdDimEntry entry : dim.getDimEntryList()) {
            if (StringUtils.equals(formId, entry.getFormId())) {
                return entry.getField();
            }
        }
        return "";
    }

    /**
     * Runs one check item on one row. The service is chosen by the check item's type, and the
     * scheme entry's weight and check item id are stamped on its result for the merge and scoring
     * in doMonitor. Returns null when no service is registered for the type.
     */
    private PbdCheckItemResult doCheck(PbdMonitorSchemeEntry monitorSchemeEntry, DynamicObject targetObject, PbdMonitorScheme monitorScheme) {
        PbdCheckService checkService = PbdBusinessFactory.serviceOf(PbdCheckService.class, monitorSchemeEntry.getCheckItem().getType());
        PbdCheckInput checkInput = new PbdCheckInput();
        checkInput.setTargetObj(targetObject);
        checkInput.setTargetFormId(monitorScheme.getBizObjectFormId());
        if (checkService != null) {
            PbdCheckItemResult checkItemResult = checkService.check(monitorSchemeEntry.getCheckItem(), checkInput);
            checkItemResult.setWeight(monitorSchemeEntry.getWeight());
            checkItemResult.setCheckItemId(monitorSchemeEntry.getCheckItem().getId());
            return checkItemResult;
        } else {
            return null;
        }
    }

    /**
     * Loads the rows whose id is in the given id value and groups them exactly like a supplied
     * collection.
     */
    private Map<Object, DynamicObjectCollection> getId2TargetObjectColMapByIds(String targetFormId, Set<String> selectFields, Object targetObjectId) {
        QFilter filter = new QFilter("id", "in", targetObjectId);
        return getId2TargetObjectColMapByFilter(targetFormId, selectFields, filter);
    }

    private static Map<Object, DynamicObjectCollection> getId2TargetObjectColMapByFilter(String targetFormId, Set<String> selectFields, QFilter filter) {
        // The selected fields are joined with commas into the single select string the query
        // expects.
        DynamicObjectCollection allTargetObjectCol = QueryServiceHelper.query(targetFormId, StringUtils.join(selectFields.toArray(), ","), new QFilter[] { filter });
        return getId2TargetObjColMap(allTargetObjectCol);
    }

    private static Map<Object, DynamicObjectCollection> getId2TargetObjColMap(DynamicObjectCollection allTargetObjectCol) {
        // Null or empty input gives an empty map, so the caller's monitoring loop does nothing.
        if (ObjectUtils.isEmpty(allTargetObjectCol)) {
            return new HashMap<>();
        } else {
            Map<Object, DynamicObjectCollection> id2TargetObjectCol = new LinkedHashMap<>(allTargetObjectCol.size());

            // The target form may return several rows per id. Rows are grouped under their id in
            // first-seen order.
            for (DynamicObject targetObj : allTargetObjectCol) {
                id2TargetObjectCol.computeIfAbsent(targetObj.get("id"), (key) -> new DynamicObjectCollection()).add(targetObj);
            }

            return id2TargetObjectCol;
        }
    }

    /**
     * Counts entry results per result id across the whole target. The lookup map is rebuilt from
     * the list on every call. A new row is appended to the list inside computeIfAbsent with count
     * 0 and then incremented, so a first hit ends at 1. Example: two items both yielding result 5
     * give one row with count 2 listing both item ids.
     */
    private void merge2MonitorResultResEntry(PbdCheckItemEntryResult checkItemEntryResult, List<PbdMonitorResultResEntry> monitorResultResEntryList, PbdCheckItemResult checkItemResult) {
        Map<Long, PbdMonitorResultResEntry> resultId2ResEntryMap = new LinkedHashMap<>(monitorResultResEntryList.size() << 1);
        for (PbdMonitorResultResEntry monitorResultResEntry : monitorResultResEntryList) {
            resultId2ResEntryMap.put(monitorResultResEntry.getCheckResultId(), monitorResultResEntry);
        }

        PbdMonitorResultResEntry monitorResultResEntry = resultId2ResEntryMap.computeIfAbsent(checkItemEntryResult.getResultId(), (key) -> {
            PbdMonitorResultResEntry newMonitorResultResEntry = new PbdMonitorResultResEntry();
            newMonitorResultResEntry.setCheckResultId(checkItemEntryResult.getResultId());
            newMonitorResultResEntry.setCount(0);
            List<Long> relateCheckItemIds = new ArrayList<>();
            relateCheckItemIds.add(checkItemResult.getCheckItemId());
            newMonitorResultResEntry.setRelateCheckItemIds(relateCheckItemIds);
            monitorResultResEntryList.add(newMonitorResultResEntry);
            return newMonitorResultResEntry;
        });
        monitorResultResEntry.setCount(monitorResultResEntry.getCount() + 1);
        // Related item ids are added without duplicates, in first-seen order.
        if (!monitorResultResEntry.getRelateCheckItemIds().contains(checkItemResult.getCheckItemId())) {
            monitorResultResEntry.getRelateCheckItemIds().add(checkItemResult.getCheckItemId());
        }

    }

    /**
     * Counts entry results per dimension value and result id. The key is the dimension value's
     * string form followed by the result id, so a null dimension value becomes "null" in the key.
     */
    private void merge2MonitorResultDimValueEntry(PbdCheckItemEntryResult checkItemEntryResult, List<PbdMonitorResultDimValueEntry> monitorResultDimValueEntryList, PbdCheckItemResult checkItemResult) {
        Map<String, PbdMonitorResultDimValueEntry> dimValueAndResultId2EntryMap = new LinkedHashMap<>(monitorResultDimValueEntryList.size() << 1);
        for (PbdMonitorResultDimValueEntry monitorResultItemEntry : monitorResultDimValueEntryList) {
            dimValueAndResultId2EntryMap.put(String.valueOf(monitorResultItemEntry.getDimValue()) + monitorResultItemEntry.getCheckResultId(), monitorResultItemEntry);
        }

        PbdMonitorResultDimValueEntry monitorResultDimValueEntry = dimValueAndResultId2EntryMap.computeIfAbsent(String.valueOf(checkItemResult.getDimValue()) + checkItemEntryResult.getResultId(), (key) -> {
            PbdMonitorResultDimValueEntry newMonitorResultDimValueEntry = new PbdMonitorResultDimValueEntry();
            newMonitorResultDimValueEntry.setDimValue(checkItemResult.getDimValue());
            newMonitorResultDimValueEntry.setCheckResultId(checkItemEntryResult.getResultId());
            newMonitorResultDimValueEntry.setCount(0);
            monitorResultDimValueEntryList.add(newMonitorResultDimValueEntry);
            return newMonitorResultDimValueEntry;
        });
        monitorResultDimValueEntry.setCount(monitorResultDimValueEntry.getCount() + 1);
    }

    /**
     * Counts entry results per check item and result id, keyed by the two ids' string forms joined
     * directly. As in the other merges, the map is rebuilt from the list each call and new rows go
     * into the list itself.
     */
    private void merge2MonitorResultItemEntry(PbdCheckItemEntryResult checkItemEntryResult, List<PbdMonitorResultItemEntry> monitorResultItemEntryList, PbdCheckItemResult checkItemResult) {
        Map<String, PbdMonitorResultItemEntry> checkItemId2ItemEntryMap = new LinkedHashMap<>(monitorResultItemEntryList.size() << 1);
        for (PbdMonitorResultItemEntry monitorResultItemEntry : monitorResultItemEntryList) {
            checkItemId2ItemEntryMap.put(monitorResultItemEntry.getCheckItemId().toString() + monitorResultItemEntry.getCheckResultId().toString(), monitorResultItemEntry);
        }

        PbdMonitorResultItemEntry monitorResultItemEntry = checkItemId2ItemEntryMap.computeIfAbsent(checkItemResult.getCheckItemId().toString() + checkItemEntryResult.getResultId().toString(), (key) -> {
            PbdMonitorResultItemEntry newMonitorResultItemEntry = new PbdMonitorResultItemEntry();
            newMonitorResultItemEntry.setCheckItemId(checkItemResult.getCheckItemId());
            newMonitorResultItemEntry.setCheckResultId(checkItemEntryResult.getResultId());
            newMonitorResultItemEntry.setCount(0);
            monitorResultItemEntryList.add(newMonitorResultItemEntry);
            return newMonitorResultItemEntry;
        });
        monitorResultItemEntry.setCount(monitorResultItemEntry.getCount() + 1);
    }

    /**
     * The detail row keeps references to both the check item result and the entry result;
     * doMonitor's veto search and createSubEntry read them back through these references.
     */
    private PbdMonitorResultEntry convert2MonitorResultEntry(PbdCheckItemEntryResult checkItemEntryResult, PbdCheckItemResult checkItemResult) {
        PbdMonitorResultEntry monitorResultEntry = new PbdMonitorResultEntry();
        monitorResultEntry.setCheckResultId(checkItemEntryResult.getResultId());
        monitorResultEntry.setDimValue(checkItemResult.getDimValue());
        monitorResultEntry.setDimValueName(checkItemResult.getDimValueName());
        monitorResultEntry.setCheckItemResult(checkItemResult);
        monitorResultEntry.setCheckItemEntryResult(checkItemEntryResult);
        monitorResultEntry.setCheckItemId(checkItemResult.getCheckItemId());
        monitorResultEntry.setItemscore(checkItemEntryResult.getItemscore());
        monitorResultEntry.setWeight(checkItemResult.getWeight());
        return monitorResultEntry;
    }

    /**
     * 功能描述：保存监控结果
     * @param monitorResults　监控结果
     * @return 保存成功的结果ID
     */
    @Override
    public List<Object> saveMonitorResults(List<PbdMonitorResult> monitorResults) {
        return this.createMonitorResult(monitorResults);
    }

    /**
     * 功能描述：监控控制
     * @param monitorCtrlParam　监控控制参数
     * @return 控制结果
     */
    @Override
    public List<PbdMonitorCtrlResult> monitorCtrl(PbdMonitorCtrlParam monitorCtrlParam) {
        List<PbdMonitorCtrlResult> ctrlResults = new ArrayList<>(64);
        Set<String> targetIds = new HashSet<>(64);
        // Targets are copied into a new list, so the removals below do not touch the caller's
        // list. The objects themselves are shared, so they do receive the new ids.
        List<DynamicObject> targets = new ArrayList<>(monitorCtrlParam.getTargets());

        List<DynamicObject> needIdTargets = new ArrayList<>();
        // Targets with id 0 get fresh ids before any lookup, because stored results and new
        // results are matched on targetid.
        for (DynamicObject targetDyn : targets) {
            if (0L == targetDyn.getLong("id")) {
                needIdTargets.add(targetDyn);
            }
        }
        if (!needIdTargets.isEmpty()) {
            Map<String, List<DynamicObject>> typeGroup = new HashMap<>();
            for (DynamicObject targetDyn : needIdTargets) {
                typeGroup.computeIfAbsent(targetDyn.getDynamicObjectType().getAlias(), k -> new ArrayList<>()).add(targetDyn);
            }
            for (Map.Entry<String, List<DynamicObject>> entry : typeGroup.entrySet()) {
                // Ids are generated in one batch per entity alias, one per object, and assigned by
                // position in the group.
                long[] ids = DBServiceHelper.genLongIds(entry.getKey(), entry.getValue().size());
                List<DynamicObject> group = entry.getValue();
                for (int i = 0; i < group.size(); i++) {
                    group.get(i).set("id", ids[i]);
                }
            }
        }

        // Target ids are collected as strings, matching the string targetid stored on monitor
        // results.
        for (DynamicObject targetDyn : targets) {
            targetIds.add(targetDyn.getString("id"));
        }

        // Unless forced, control results already stored on results of enabled schemes are reused.
        // A stored result is accepted only when its fingerprint equals the scheme's current one
        // and it was made for the same operation; that target is then dropped from further
        // processing.
        if (!monitorCtrlParam.isForce()) {
            QFilter resultFilter = new QFilter("targetid", "in", targetIds).and(new QFilter("monitorscheme.enable", "=", "1"));
            String selector = "id,targetno,targetid,monitorscheme.openai,monitorscheme.id,ctrlresult_tag";
            DynamicObjectCollection monitorResultDynCol = QueryServiceHelper.query("pbd_monitor_result", selector, resultFilter.toArray());

            for (DynamicObject monitorResultDyn : monitorResultDynCol) {
                String ctrlResultJson = monitorResultDyn.getString("ctrlresult_tag");
                if (StringUtils.isNotBlank(ctrlResultJson)) {
                    PbdMonitorCtrlResult ctrlResult = JSON.parseObject(ctrlResultJson, PbdMonitorCtrlResult.class);
                    long schemeId = monitorResultDyn.getLong("monitorscheme.id");
                    PbdMonitorScheme curScheme = null;
                    if (schemeId > 0L) {
                        curScheme = PbdMonitorModelBuilder.getMonitorById(schemeId);
                        // The stored openAI flag is aligned with the current scheme before the
                        // result can be returned.
                        PbdMonitorCtrlResultHelper.syncOpenAI(ctrlResult, curScheme);
                    }

                    // A scheme id of zero or less leaves the current fingerprint empty. That can
                    // never equal a non-blank history fingerprint, so such results are never
                    // reused.
                    String currentFingerprint = curScheme == null ? "" : PbdSchemeFingerprint.computeForSchemeModel(curScheme);
                    String historyFingerprint = ctrlResult.getSchemeFingerprint();
                    if (StringUtils.isBlank(historyFingerprint) || !historyFingerprint.equals(currentFingerprint)) {
                        log.info("monitorCtrl: 方案指纹不一致，跳过复用，schemeId=" + schemeId
                            + ", historyFp=" + historyFingerprint + ", currentFp=" + currentFingerprint);
                        // 不移出 targets，后续重新 ctrl()
                    } else if (StringUtils.equals(monitorCtrlParam.getOperation(), ctrlResult.getOperation())) {
                        ctrlResults.add(ctrlResult);
                        // Targets are matched on the string forms of the primary key and the
                        // stored target id, so a Long and a String id still compare equal.
                        targets.removeIf((item) -> StringUtils.equals(String.valueOf(item.getPkValue()), String.valueOf(ctrlResult.getTargetObjectId())));
                    }
                }
            }
        }

        // Remaining targets are checked against every scheme bound to this business object and
        // operation that is enabled, in status C, and passes the current org's base-data filter.
        if (!targets.isEmpty()) {
            List<PbdMonitorCtrlResult> newCtrlResults = new ArrayList<>(64);
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pbd_monitor_scheme", RequestContext.get().getOrgId());
            QFilter filter = (new QFilter("bizobject.number", "=", monitorCtrlParam.getBizObjectNumber())).and("ctrlentry.operation", "=", monitorCtrlParam.getOperation()).and("enable", "=", "1").and("status", "=", "C").and(baseDataFilter);
            PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
            log.info("PbdMonitorCtrlService.monitorCtrl.filter:" + filter);
            Map<Object, DynamicObject> monitorSchemeDynMap = BusinessDataServiceHelper.loadFromCache("pbd_monitor_scheme", filter.toArray());
            PbdIndicatorModelBuilder indicatorModelBuilder = PbdIndicatorModelBuilder.create();

            // Each scheme runs in its own try block; an exception skips only that scheme and is
            // logged, and the other schemes still run.
            for (DynamicObject monitorSchemeDyn : monitorSchemeDynMap.values()) {
                try {
                    PbdMonitorScheme monitorScheme = PbdMonitorModelBuilder.getMonitorByDyn(monitorSchemeDyn);

                    // 检索有效结果复用
                    Set<Object> targetPkSet = new HashSet<>(targets.size() << 1);
                    for (DynamicObject t : targets) {
                        targetPkSet.add(t.getPkValue());
                    }
                    // Targets with a still-valid stored result for this scheme are excluded from
                    // monitoring. schemeTargets is copied only when something was hit, so the
                    // shared targets list is not modified here.
                    Map<Object, Long> reuseHits = tryReuseMonitorResults(monitorScheme, targetPkSet);
                    List<DynamicObject> schemeTargets = targets;
                    if (!reuseHits.isEmpty()) {
                        schemeTargets = new ArrayList<>(targets);
                        schemeTargets.removeIf(t -> reuseHits.containsKey(t.getPkValue()));
                        log.info("monitor-reuse: scheme=" + monitorSchemeDyn.getLong("id")
                            + ", hits=" + reuseHits.size());
                    }

                    String[] selectFields = PbdMonitorUtil.getSelectFieldsByMonitorScheme(monitorScheme).toArray(new String[0]);
                    QFilter bizFilter = indicatorModelBuilder.buildFilterByJson(monitorScheme.getBizObjectFormId(), monitorScheme.getFilterGrid());
                    // The filter is rendered to an expression string, with dates as to_date
                    // literals, for DataSet.filter; with no filter the expression "1 = 1" keeps
                    // every row.
                    String bizFilterStr = bizFilter == null ? "1 = 1" : bizFilter.__toStringWithParamEncode(getObjectStringFunction());
                    log.info("bizFilter:" + bizFilterStr);

                    DynamicObjectCollection ctrlEntryCol = monitorSchemeDyn.getDynamicObjectCollection("ctrlentry");
                    List<Object> allResultIds = new ArrayList<>(16);

                    // 正常流程：仅对非命中部分运行监控
                    if (!schemeTargets.isEmpty()) {
                        // The in-memory targets are turned into a DataSet with the scheme's
                        // fields, filtered, and converted back to plain rows. Targets that fail
                        // the scheme filter are never monitored and get no control result from
                        // this scheme. The DataSet is closed by try-with-resources.
                        try (DataSet dataSet = DataSetHelper.toDataSet(schemeTargets.toArray(new DynamicObject[0]),
                                monitorScheme.getBizObjectFormId(), selectFields).filter(bizFilterStr)) {
                            DynamicObjectCollection cols = ORM.create().toPlainDynamicObjectCollection(dataSet);
                            if (!cols.isEmpty()) {
                                log.info("cols:" + cols.size());
                                PbdMonitorParam monitorParam = new PbdMonitorParam();
                                monitorParam.setMonitorScheme(monitorScheme);
                                monitorParam.setTargetObjectCol(cols);
                                // Monitoring and saving go through the service, and the saved
                                // result ids are joined below by the reused ids.
                                List<PbdMonitorResult> monitorResults = monitorService.monitor(monitorParam);
                                if (!monitorResults.isEmpty()) {
                                    allResultIds.addAll(monitorService.saveMonitorResults(monitorResults));
                                }
                            }
                        }
                    }

                    // 复用命中部分：直接用历史结果ID，跳过监控
                    for (Long hit : reuseHits.values()) {
                        allResultIds.add(hit);
                    }

                    // 按控制分录对 allResultIds 逐条生成控制结果
                    if (!allResultIds.isEmpty() && !ctrlEntryCol.isEmpty()) {
                        for (Object monitorResultId : allResultIds) {
                            long resultId = Long.parseLong(String.valueOf(monitorResultId));
                            PbdMonitorCtrlResult lastResult = null;
                            for (DynamicObject ctryEntry : ctrlEntryCol) {
                                if (!StringUtils.equals(monitorCtrlParam.getOperation(), ctryEntry.getString("operation"))) {
                                    continue;
                                }
                                PbdMonitorMsg msg = SerializationUtils.fromJsonString(
                                    ctryEntry.getString("msg_tag"), PbdMonitorMsg.class);
                                // An entry with a missing message, title or content is skipped and
                                // does not count as evaluated.
                                if (msg == null || msg.getTitle() == null || msg.getContent() == null) {
                                    log.warn("monitorCtrl: 方案[" + monitorSchemeDyn.getLong("id")
                                        + "]分录行 msg_tag 无效，跳过该行, operation="
                                        + monitorCtrlParam.getOperation());
                                    continue;
                                }
                                // The shared monitorCtrlParam is changed for each entry, and ctrl
                                // reads the level, conditions and message from it, so these
                                // setters must run before the call.
                                monitorCtrlParam.setCtrlLevel(ctryEntry.getString("ctrllevel"));
                                List<QFilter> conditionFilters = indicatorModelBuilder.buildFiltersByJson(
                                        "pbd_monitor_result", ctryEntry.getString("condition_tag"));
                                monitorCtrlParam.setConditionFilters(conditionFilters);
                                monitorCtrlParam.setMsg(msg);
                                PbdMonitorCtrlResult ctrlResult = ctrl(monitorCtrlParam, resultId, monitorScheme);
                                lastResult = ctrlResult;
                                if (ctrlResult.isCtrl()) {
                                    break;
                                }
                            }
                            if (lastResult != null) {
                                newCtrlResults.add(lastResult);
                            }
                        }
                    }
                } catch (Exception e) {
                    log.warn("monitorCtrl: 方案[" + monitorSchemeDyn.getLong("id") + "]处理异常，跳过该方案继续执行, "
                        + e.getMessage(), e);
                }
            }

            ctrlResults.addAll(newCtrlResults);
        }

        // All collected results, reused and new, are written back onto their monitor result
        // records.
        this.updateMonitorResult(ctrlResults);
        return ctrlResults;
    }

    /**
     * 功能描述：定时监控
     * @param warnScheduleId 预警计划ID
     * @return 保存成功的结果ID
     */
    @Override
    public List<Object> monitorByWarnSchedule(String warnScheduleId) {
        // Looks for the scheme bound to this warning schedule that is in status C, enabled and of
        // monitor type 2. It then monitors every row the scheme's business filter selects and
        // saves the results. With no such scheme, an empty list is returned.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter monitorTypeFilter = new QFilter("monitortype", "=", "2");
        QFilter filter = new QFilter("warnscheduleid", "=", warnScheduleId).and(statusFilter).and(enableFilter).and(monitorTypeFilter);
        PbdMonitorScheme monitorScheme = PbdMonitorModelBuilder.getMonitorByFilter(filter);
        if (monitorScheme != null) {
            PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
            PbdMonitorParam monitorParam = new PbdMonitorParam(monitorScheme);
            List<PbdMonitorResult> monitorResults = monitorService.monitor(monitorParam);
            List<Object> resultIds = monitorService.saveMonitorResults(monitorResults);
            log.info("resultIds:" + resultIds);
            return resultIds;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public Map<Object, Long> tryReuseMonitorResults(PbdMonitorScheme scheme, Set<Object> targetIds) {
        // There is no reuse without a positive validity period, a positive scheme id and at least
        // one target; an empty map means every target must be monitored.
        if (scheme == null || scheme.getValidityDays() <= 0
                || targetIds == null || targetIds.isEmpty()
                || scheme.getId() == null || scheme.getId() <= 0L) {
            return Collections.emptyMap();
        }

        // ==================== 方案指纹校验 ====================
        String currentFingerprint = PbdSchemeFingerprint.computeForSchemeModel(scheme);
        // A blank current fingerprint disables reuse, since nothing could be compared against it.
        if (StringUtils.isBlank(currentFingerprint)) {
            return Collections.emptyMap();
        }

        // Ids are compared as strings against targetid. This map gives back the caller's original
        // id objects, which become the keys of the hit map.
        Map<String, Object> str2Origin = new HashMap<>(targetIds.size() << 1);
        for (Object id : targetIds) {
            if (id != null) {
                str2Origin.put(String.valueOf(id), id);
            }
        }
        if (str2Origin.isEmpty()) {
            return Collections.emptyMap();
        }

        // Days are converted to milliseconds using long arithmetic. Example: 3 days gives 3 ×
        // 86,400,000 = 259,200,000 ms, and the cutoff is that long before now.
        long validityMs = (long) scheme.getValidityDays() * 24L * 60L * 60L * 1000L;
        Date cutoff = new Date(System.currentTimeMillis() - validityMs);

        // Only results of this enabled scheme qualify, and only for the given targets, in
        // cfmstatus A, created at or after the cutoff.
        QFilter filter = (new QFilter("monitorscheme", "=", scheme.getId()))
                .and(new QFilter("monitorscheme.enable", "=", "1"))
                .and(new QFilter("targetid", "in", str2Origin.keySet()))
                .and(new QFilter("cfmstatus", "=", "A"))
                .and(new QFilter("createtime", ">=", cutoff));

        log.info("monitor-reuse-query: schemeId=" + scheme.getId()
            + ", validityDays=" + scheme.getValidityDays()
            + ", cutoff=" + cutoff
            + ", targetIds=" + str2Origin.keySet()
            + ", currentFingerprint=" + currentFingerprint
            + ", filter=" + filter.toString());
        // Rows come newest first, so for each target the first row that passes the fingerprint
        // check is its most recent usable result.
        DynamicObjectCollection rows = QueryServiceHelper.query(
                "pbd_monitor_result",
                "id,targetid,monitorscheme.id,ctrlresult_tag,createtime",
                filter.toArray(), "createtime desc");
        if (rows == null || rows.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Object, Long> hitMap = new LinkedHashMap<>(rows.size() << 1);
        List<Long> toSyncResultIds = new ArrayList<>(rows.size());

        // 第一轮：从ctrlresult_tag中过滤出指纹一致的候选记录
        Map<String, DynamicObject> candidateRowMap = new LinkedHashMap<>(rows.size() << 1);
        Map<String, Long> targetStr2ResultId = new LinkedHashMap<>(rows.size() << 1);
        for (DynamicObject row : rows) {
            String targetStr = row.getString("targetid");
            // A target that already holds a candidate is skipped, which keeps its newest matching
            // row.
            if (candidateRowMap.containsKey(targetStr) || !str2Origin.containsKey(targetStr)) {
                continue;
            }

            // ==================== 方案指纹校验：从ctrlresult_tag读取 ====================
            String ctrlResultJson = row.getString("ctrlresult_tag");
            if (StringUtils.isBlank(ctrlResultJson)) {
                // 无ctrlresult_tag时不复用
                continue;
            }

            String historyFingerprint = "";
            // Unparsable JSON is logged and treated as a blank fingerprint, so that row is not
            // reused.
            try {
                PbdMonitorCtrlResult historyCtrl =
                    JSON.parseObject(ctrlResultJson, PbdMonitorCtrlResult.class);
                if (historyCtrl != null && historyCtrl.getSchemeFingerprint() != null) {
                    historyFingerprint = historyCtrl.getSchemeFingerprint();
                }
            } catch (Exception e) {
                log.warn("monitor-reuse: parse ctrlresult_tag fail, resultId="
                    + row.getLong("id"), e);
            }

            // 指纹匹配：比对历史监控结果保存的指纹与当前方案指纹
            if (StringUtils.isBlank(historyFingerprint)
                    || !currentFingerprint.equals(historyFingerprint)) {
                continue;
            }

            long resultId = row.getLong("id");
            candidateRowMap.put(targetStr, row);
            targetStr2ResultId.put(targetStr, resultId);
        }

        // 第二轮：批量校验结果是否仍存在（处理 hard-delete）
        Set<Long> aliveIds = new HashSet<>();
        // Candidates are reloaded by id in one batch; any id that no longer loads is treated as
        // deleted and dropped below.
        if (!targetStr2ResultId.isEmpty()) {
            QFilter aliveFilter = new QFilter("id", "in", new ArrayList<>(targetStr2ResultId.values()));
            DynamicObject[] aliveDyns = BusinessDataServiceHelper.load(
                "pbd_monitor_result", "id", aliveFilter.toArray());
            if (aliveDyns != null) {
                for (DynamicObject dyn : aliveDyns) {
                    aliveIds.add(dyn.getLong("id"));
                }
            }
        }

        // 第三轮：组装最终命中
        for (Map.Entry<String, Long> entry : targetStr2ResultId.entrySet()) {
            String targetStr = entry.getKey();
            long resultId = entry.getValue();
            if (!aliveIds.contains(resultId)) {
                log.info("monitor-reuse: skip dead result, resultId=" + resultId);
                continue;
            }
            DynamicObject row = candidateRowMap.get(targetStr);
            hitMap.put(str2Origin.get(targetStr), resultId);
            log.info("monitor-reuse hit: resultId=" + resultId
                + ", schemeId=" + row.getLong("monitorscheme.id")
                + ", targetId=" + targetStr);

            // 有 ctrlresult_tag 的结果需同步 openAI
            if (StringUtils.isNotBlank(row.getString("ctrlresult_tag"))) {
                toSyncResultIds.add(resultId);
            }
        }

        // 同步 openAI 字段
        if (!toSyncResultIds.isEmpty()) {
            // The openAI sync runs on the hits before they are returned; it logs its own failures
            // instead of throwing.
            syncCtrlResultOpenAI(toSyncResultIds, scheme);
        }

        return hitMap;
    }
    /**
     * 按方案当前的 openAI 设置同步 ctrlresult_tag.openAI 字段，有变化时更新。
     */
    private void syncCtrlResultOpenAI(List<Long> resultIds, PbdMonitorScheme scheme) {
        // Loads the results, applies the scheme's current openAI flag to each parsed control
        // result, and saves only the records whose flag changed. Any exception is logged and
        // swallowed, so reuse never fails because of this step.
        try {
            QFilter f = new QFilter("id", "in", resultIds);
            DynamicObject[] dyns = BusinessDataServiceHelper.load(
                "pbd_monitor_result", "id,ctrlresult_tag", f.toArray());
            List<DynamicObject> needUpdate = new ArrayList<>(dyns.length);
            for (DynamicObject dyn : dyns) {
                String json = dyn.getString("ctrlresult_tag");
                if (StringUtils.isBlank(json)) continue;
                PbdMonitorCtrlResult ctrlResult = JSON.parseObject(json, PbdMonitorCtrlResult.class);
                if (ctrlResult == null) continue;
                boolean oldOpenAI = ctrlResult.isOpenAI();
                PbdMonitorCtrlResultHelper.syncOpenAI(ctrlResult, scheme);
                if (oldOpenAI != ctrlResult.isOpenAI()) {
                    dyn.set("ctrlresult_tag", SerializationUtils.toJsonString(ctrlResult));
                    needUpdate.add(dyn);
                }
            }
            if (!needUpdate.isEmpty()) {
                SaveServiceHelper.update(needUpdate.toArray(new DynamicObject[0]));
                log.info("monitor-reuse: synced ctrlresult_tag.openAI, count=" + needUpdate.size());
            }
        } catch (Exception e) {
            log.warn("monitor-reuse: sync ctrlresult_tag.openAI failed: " + e.getMessage(), e);
        }
    }

    /**
     * Value formatter for __toStringWithParamEncode: Date values become to_date literals in the
     * pattern yyyy-MM-dd HH:mm:ss, and all other values use QFilterUtil.parametertoString.
     */
    private static Function<Object, String> getObjectStringFunction() {
        return (value) -> {
            if (value instanceof Date) {
                return "to_date('" + DateUtil.date2str((Date)value, "yyyy-MM-dd HH:mm:ss") + "','yyyy-MM-dd HH:mm:ss')";
            }
            return QFilterUtil.parametertoString(value);
        };
    }

    /**
     * Writes each control result onto its monitor result: the title goes into ctrlresult, the full
     * JSON into ctrlresult_tag, and the current time into modifytime. Control results that share a
     * result id collapse to the last one in the list.
     */
    private void updateMonitorResult(List<PbdMonitorCtrlResult> newCtrlResults) {
        Map<Object, PbdMonitorCtrlResult> resultId2CtrlResMap = new HashMap<>(64);

        for (PbdMonitorCtrlResult ctrlResult : newCtrlResults) {
            resultId2CtrlResMap.put(ctrlResult.getResultId(), ctrlResult);
        }

        QFilter filter = new QFilter("id", "in", resultId2CtrlResMap.keySet());
        DynamicObject[] monitorResultDyns = BusinessDataServiceHelper.load("pbd_monitor_result", "id,ctrlresult,ctrlresult_tag,modifytime", filter.toArray());
        // Loaded records with no matching control result are still passed to update, unchanged.
        for (DynamicObject monitorResultDyn : monitorResultDyns) {
            PbdMonitorCtrlResult ctrlResult = resultId2CtrlResMap.get(monitorResultDyn.get("id"));
            if (ctrlResult != null) {
                monitorResultDyn.set("ctrlresult", ctrlResult.getTitle());
                monitorResultDyn.set("ctrlresult_tag", SerializationUtils.toJsonString(ctrlResult));
                monitorResultDyn.set("modifytime", new Date());
            }
        }

        log.info("更新控制结果");
        SaveServiceHelper.update(monitorResultDyns);
    }

    /**
     * Evaluates one control entry against one stored result. The entry's condition filters plus an
     * id filter are queried on pbd_monitor_result, and a returned row means the condition holds.
     */
    private static PbdMonitorCtrlResult ctrl(PbdMonitorCtrlParam monitorCtrlParam, long monitorResultId, PbdMonitorScheme monitorScheme) {
        PbdMonitorMsg msg = monitorCtrlParam.getMsg();
        if (msg != null && msg.getTitle() != null && msg.getContent() != null) {
            // The condition list is copied, so the id filter is not added to the shared
            // parameter's list.
            List<QFilter> conditionFilters = new ArrayList<>(monitorCtrlParam.getConditionFilters());
            conditionFilters.add(new QFilter("id", "=", monitorResultId));
            String titleTpl = msg.getTitle().getLocaleValue();
            String contentTpl = msg.getContent().getLocaleValue();
            // Template variables from both the title and the content are added to the select list,
            // so one query checks the condition and also fetches the values to render.
            Set<String> variables = PbdMonitorModelBuilder.extractVariables(titleTpl);
            variables.addAll(PbdMonitorModelBuilder.extractVariables(contentTpl));
            Set<String> resultSelectFields = new HashSet<>(Arrays.asList("id", "targetid"));
            if (!variables.isEmpty()) {
                resultSelectFields.addAll(variables);
            }

            DynamicObjectCollection monitorResultDynCol = QueryServiceHelper.query("pbd_monitor_result", StringUtils.join(resultSelectFields.toArray(), ","), conditionFilters.toArray(new QFilter[0]));
            PbdMonitorCtrlResult ctrlResult = new PbdMonitorCtrlResult();
            if (!monitorResultDynCol.isEmpty()) {
                Map<String, Object> variablesMap = new HashMap<>(monitorResultDynCol.size());
                for (String variable : variables) {
                    // Each variable's value is taken from the first returned row.
                    variablesMap.put(variable, monitorResultDynCol.get(0).get(variable));
                }

                String title = PbdMonitorModelBuilder.doGenMsg(titleTpl, variablesMap);
                String content = PbdMonitorModelBuilder.doGenMsg(contentTpl, variablesMap);
                ctrlResult.setCtrl(true);
                ctrlResult.setTitle(title);
                ctrlResult.setContent(content);
                ctrlResult.setOperation(monitorCtrlParam.getOperation());
                ctrlResult.setCtrlLevel(monitorCtrlParam.getCtrlLevel());
                ctrlResult.setResultId(monitorResultId);
                ctrlResult.setTargetObjectId(monitorResultDynCol.get(0).get("targetid"));
                ctrlResult.setTargetFormId(monitorCtrlParam.getBizObjectNumber());
                ctrlResult.setOpenAI(monitorScheme.isOpenAI());
                // The scheme fingerprint is saved with the result; monitorCtrl and
                // tryReuseMonitorResults later compare it with the current one to decide on reuse.
                ctrlResult.setSchemeFingerprint(PbdSchemeFingerprint.computeForSchemeModel(monitorScheme));
                return ctrlResult;
            } else {
                // A condition that does not match returns ctrl false with no other fields set,
                // including no result id.
                ctrlResult.setCtrl(false);
                return ctrlResult;
            }
        } else {
            // A missing message, title or content also yields ctrl false.
            PbdMonitorCtrlResult emptyResult = new PbdMonitorCtrlResult();
            emptyResult.setCtrl(false);
            return emptyResult;
        }
    }

    private List<Object> createMonitorResult(List<PbdMonitorResult> resultlist) {
        List<DynamicObject> bills = new ArrayList<>(16);
        List<String> keyList = new ArrayList<>(resultlist.size());
        // The key is the target id followed by the scheme id as text; for example, target 1001 and
        // scheme 7 give "10017". Results without a target or with scheme id 0 get no key and
        // delete nothing.
        for (PbdMonitorResult result : resultlist) {
            if (result.getTargetObjectId() != null && result.getSchemeId() != 0L) {
                keyList.add(result.getTargetObjectId() + String.valueOf(result.getSchemeId()));
            }
        }

        if (!keyList.isEmpty()) {
            // Earlier results with the same key are deleted only while their cfmstatus is A or
            // empty, so results in any other status stay alongside the new one.
            QFilter filter = new QFilter("key", "in", keyList).and("cfmstatus", "in", Arrays.asList("A", ""));
            log.info("删除已存在结果数据：" + filter);
            DynamicObjectCollection toDeleteList = QueryServiceHelper.query("pbd_monitor_result", "id", filter.toArray());
            if (toDeleteList != null && !toDeleteList.isEmpty()) {
                Object[] toDeleteIds = toDeleteList.stream().map((dyn) -> dyn.get("id")).toArray();
                // The delete runs with the rights and validation checks turned off through operate
                // options.
                OperateOption deleteOption = OperateOption.create();
                deleteOption.setVariableValue("ishasright", String.valueOf(true));
                deleteOption.setVariableValue("ignoreValidation", String.valueOf(true));
                OperationServiceHelper.executeOperate("delete", "pbd_monitor_result", toDeleteIds, deleteOption);
            }
        }

        for (PbdMonitorResult result : resultlist) {
            DynamicObject bill = createMonitorResult(result);
            bills.add(bill);
        }

        // The save also turns off rights checking, strict mode, validation and interaction
        // prompts. The outcome goes through CommonUtil.check before the successful primary keys
        // are returned.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pbd_monitor_result", bills.toArray(new DynamicObject[0]), option);
        CommonUtil.check(saveResult);
        return saveResult.getSuccessPkIds();
    }

    /**
     * Maps one PbdMonitorResult onto a new pbd_monitor_result record. It writes the header fields,
     * one entryentity row per detail entry with its indicator sub-rows, one itementry row per item
     * counter, and one resentry row per result counter.
     */
    private static DynamicObject createMonitorResult(PbdMonitorResult result) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("pbd_monitor_result", true, null);
        dynamicObject.set("monitorscheme", result.getSchemeId());
        dynamicObject.set("targetid", String.valueOf(result.getTargetObjectId()));
        dynamicObject.set("targetno", result.getTargetObjectNumber());
        // The org comes from the request context; an org id of 0 falls back to the root org.
        if (RequestContext.get().getOrgId() != 0L) {
            dynamicObject.set("org", RequestContext.get().getOrgId());
        } else {
            dynamicObject.set("org", OrgUnitServiceHelper.getRootOrgId());
        }

        if (result.getTargetObjectId() != null && result.getSchemeId() != 0L) {
            dynamicObject.set("key", String.valueOf(result.getTargetObjectId()) + result.getSchemeId());
        }

        List<PbdMonitorResultEntry> monitorResultEntryList = result.getMonitorResultEntryList();
        DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");

        for (PbdMonitorResultEntry dimEntry : monitorResultEntryList) {
            DynamicObject entry = entryentitys.addNew();
            entry.set("checkitem", dimEntry.getCheckItemId());
            entry.set("dimvalue", dimEntry.getDimValueName());
            entry.set("dimvalueid", dimEntry.getDimValue());
            entry.set("checkresult", dimEntry.getCheckResultId());
            // The confirmresult and confirmscore fields start equal to the checked result and
            // score.
            entry.set("confirmresult", dimEntry.getCheckResultId());
            entry.set("itemscore", dimEntry.getItemscore());
            entry.set("confirmscore", dimEntry.getItemscore());
            entry.set("checkitemweight", dimEntry.getWeight());
            PbdCheckItemResult subResult = dimEntry.getCheckItemResult();
            createSubEntry(entry, subResult, dimEntry.getCheckResultId());
        }

        dynamicObject.set("score", result.getItemscore());
        dynamicObject.set("result", result.getRisklevel());
        List<PbdMonitorResultItemEntry> monitorResultItemEntryList = result.getMonitorResultItemEntryList();
        DynamicObjectCollection itementrys = dynamicObject.getDynamicObjectCollection("itementry");

        for (PbdMonitorResultItemEntry rEntry : monitorResultItemEntryList) {
            DynamicObject entry = itementrys.addNew();
            entry.set("checkitem2", rEntry.getCheckItemId());
            entry.set("checkresult2", rEntry.getCheckResultId());
            entry.set("count2", rEntry.getCount());
        }

        List<PbdMonitorResultResEntry> monitorResultResEntryList = result.getMonitorResultResEntryList();
        DynamicObjectCollection resentrys = dynamicObject.getDynamicObjectCollection("resentry");

        for (PbdMonitorResultResEntry rEntry : monitorResultResEntryList) {
            DynamicObject entry = resentrys.addNew();
            entry.set("checkresult1", rEntry.getCheckResultId());
            entry.set("count1", rEntry.getCount());
            entry.set("relatecheckitems", getMulBasedataValue(rEntry.getRelateCheckItemIds(), entry));
        }

        return dynamicObject;
    }

    /**
     * Fills a detail row's sub-entries from its check item result, using only entry results whose
     * result id equals the row's, so each row lists just the indicators behind its own result.
     */
    private static void createSubEntry(DynamicObject entry, PbdCheckItemResult subResult, Long checkResultId) {
        List<PbdCheckItemEntryResult> resultList = subResult.getCheckItemEntryResultList();
        DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");

        for (PbdCheckItemEntryResult result : resultList) {
            if (!Objects.equals(result.getResultId(), checkResultId)) {
                continue;
            }

            String filtercondition = result.getFilterConditionJson();
            // The filter-condition description and JSON are written only when the JSON is
            // non-empty; if several entry results match, the last non-empty one wins.
            if (kd.bos.util.StringUtils.isNotEmpty(filtercondition)) {
                entry.set("filtercondition", result.getFilterConditionDesc());
                entry.set("filtercondition_tag", result.getFilterConditionJson());
            }

            entry.set("abnormalcount", result.getAbnormalIndicatorcount());
            List<PbdCheckItemEntryResultDetail> detailList = result.getResultDetails();
            PbdIndicatorModelBuilder indicatorModelBuilder = new PbdIndicatorModelBuilder();
            for (PbdCheckItemEntryResultDetail detail : detailList) {
                PbdIndicatorResult detailResult = detail.getIndicatorResult();
                // Details without an indicator result produce no sub-row.
                if (detailResult != null) {
                    DynamicObject subentry = subEntrys.addNew();
                    subentry.set("indicator", detailResult.getIndicatorId());
                    subentry.set("indicatorresult_tag", indicatorModelBuilder.indicatorResult2Json(detail.getIndicatorResult()));
                    Object resultValue = detailResult.getResult();
                    String resultSuffix = detailResult.getResultSuffix();
                    // A null result is written as an empty string. A BigDecimal is written in
                    // plain notation plus any suffix, so 1E+2 with suffix % becomes "100%". Other
                    // values become text only when a suffix is present; otherwise they are written
                    // as they are.
                    if (resultValue == null) {
                        subentry.set("indicatorresult", "");
                    } else if (resultValue instanceof BigDecimal) {
                        String plainValue = ((BigDecimal)resultValue).toPlainString();
                        subentry.set("indicatorresult", StringUtils.isNotEmpty(resultSuffix) ? plainValue + resultSuffix : plainValue);
                    } else {
                        subentry.set("indicatorresult", StringUtils.isNotEmpty(resultSuffix) ? String.valueOf(resultValue) + resultSuffix : resultValue);
                    }

                    // The cindicatorscore and cindicatorlevel fields start with the same values as
                    // indicatorscore and indicatorlevel.
                    subentry.set("indicatorscore", detail.getIndicatorScore());
                    subentry.set("cindicatorscore", detail.getIndicatorScore());
                    subentry.set("indicatorlevel", detail.getIndicatorLevelId());
                    subentry.set("cindicatorlevel", detail.getIndicatorLevelId());
                    subentry.set("veto", detail.isVeto());
                    subentry.set("vetostrategy", detail.getVetoStrategy());
                    subentry.set("indicatorcondition_tag", detail.getIndicatorConditionJson());
                    subentry.set("indicatorcondition", detail.getIndicatorConditionDesc());
                    subentry.set("indicatorweight", detail.getIndicatorWeight());
                    subentry.set("abnormal", detail.isAbnormalIndicator());
                }
            }
        }
    }
    /**
     * Builds the value of the multi-select relatecheckitems field. Each id is loaded from the
     * field's base entity and wrapped in a row of the field's item type, with the loaded record
     * set at property index 1. Ids that do not load are left out, and a null or empty list gives
     * an empty collection.
     */
    private static DynamicObjectCollection getMulBasedataValue(List<Long> idList, DynamicObject entry) {
        DynamicObjectCollection col = new DynamicObjectCollection();
        MulBasedataProp mulBasedataProp = (MulBasedataProp) entry.getDataEntityType().getProperties().get("relatecheckitems");
        DynamicObjectType muldata_EtryType = (DynamicObjectType) mulBasedataProp.getItemType();
        if (null == idList || idList.isEmpty()) {
            return col;
        }
        QFilter idFilter = new QFilter("id", "in", idList);
        DynamicObject[] datas = BusinessDataServiceHelper.load(mulBasedataProp.getBaseEntityId(), "id", new QFilter[]{idFilter});
        for (DynamicObject obj : datas) {
            DynamicObject dynObj = new DynamicObject(muldata_EtryType);
            dynObj.set(1, obj);
            col.add(dynObj);
        }
        return col;
    }

    @Override
    public Map<String, Object> executeMonitor(String schemeNumber, String targetObjNumber, boolean withDetail) {
        log.info("executeMonitor start, schemeNumber={}, targetObjNumber={}, withDetail={}",
            schemeNumber, targetObjNumber, withDetail);

        // The scheme is looked up by number only; a missing scheme returns the SCHEME_NOT_FOUND
        // error map.
        PbdMonitorScheme scheme = PbdMonitorModelBuilder.getMonitorByFilter(new QFilter("number", "=", schemeNumber));
        if (scheme == null) {
            return errorResult(ResManager.loadKDString("未找到监控方案",
                    "PbdMonitorApiQueryServiceImpl_1", "scm-pbd-business"), "SCHEME_NOT_FOUND");
        }

        // Without a target number the id list stays empty, so monitor falls back to the scheme's
        // business filter and may produce many results; the reply describes only the first.
        List<Object> targetIds = Collections.emptyList();
        if (StringUtils.isNotBlank(targetObjNumber)) {
            targetIds = this.resolveTargetObjectIds(scheme.getBizObjectFormId(), targetObjNumber);
            if (targetIds.isEmpty()) {
                return errorResult(ResManager.loadKDString("未找到监控单据：{0}",
                        "PbdMonitorApiQueryServiceImpl_3", "scm-pbd-business", targetObjNumber), "TARGET_OBJ_NOT_FOUND");
            }
        }

        return doExecuteMonitor(schemeNumber, scheme, targetIds, withDetail, true);
    }

    @Override
    public Map<String, Object> executeMonitorByTargetId(String schemeNumber, Object targetObjectId, boolean withDetail) {
        log.info("executeMonitorByTargetId start, schemeNumber={}, targetObjectId={}, withDetail={}", schemeNumber, targetObjectId, withDetail);

        PbdMonitorScheme scheme = PbdMonitorModelBuilder.getMonitorByFilter(new QFilter("number", "=", schemeNumber));
        if (scheme == null) {
            return errorResult(ResManager.loadKDString("未找到监控方案",
                    "PbdMonitorApiQueryServiceImpl_1", "scm-pbd-business"), "SCHEME_NOT_FOUND");
        }

        // The id is passed on without a lookup; if no row has that id, monitor produces no result
        // for it.
        return doExecuteMonitor(schemeNumber, scheme,
                Collections.singletonList(targetObjectId), withDetail, true);
    }

    @Override
    public Map<String, Object> executeMonitorByQuery(String schemeNumber, String targetFormId,
                                                     String queryField, String queryValue, boolean withDetail) {
        log.info("executeMonitorByQuery start, schemeNumber={}, targetFormId={}, queryField={}, queryValue={}, withDetail={}",
            schemeNumber, targetFormId, queryField, queryValue, withDetail);

        // 1. 校验 queryField 在目标表单中真实存在
        MainEntityType entityType;
        // The field is checked against the form's metadata before it is used as a filter property;
        // a form that fails to load or lacks the field returns an error map.
        try {
            entityType = EntityMetadataCache.getDataEntityType(targetFormId);
        } catch (Exception ex) {
            log.error("executeMonitorByQuery: 加载元数据失败 targetFormId=" + targetFormId, ex);
            return errorResult(ResManager.loadKDString("目标表单 {0} 不存在或未发布",
                    "PbdMonitorApiQueryServiceImpl_5", "scm-pbd-business", targetFormId),
                    "TARGET_FORM_META_NOT_FOUND");
        }
        if (entityType == null || entityType.getProperties().get(queryField) == null) {
            return errorResult(ResManager.loadKDString("目标表单 {0} 不存在字段 {1}",
                    "PbdMonitorApiQueryServiceImpl_6", "scm-pbd-business",
                    targetFormId, queryField), "QUERY_FIELD_INVALID");
        }

        // 2. 监控方案校验
        PbdMonitorScheme scheme = PbdMonitorModelBuilder.getMonitorByFilter(new QFilter("number", "=", schemeNumber));
        if (scheme == null) {
            return errorResult(ResManager.loadKDString("未找到监控方案",
                    "PbdMonitorApiQueryServiceImpl_1", "scm-pbd-business"), "SCHEME_NOT_FOUND");
        }

        // 3. 按 (queryField, queryValue) 定位目标对象，最多一条
        QFilter filter = new QFilter(queryField, "=", queryValue);
        DynamicObjectCollection hits = QueryServiceHelper.query(targetFormId, "id," + queryField,
                new QFilter[] { filter });

        // On a miss, a pbd_business_info target triggers a business-info update using a temporary
        // object that holds only the query field. The query is then repeated; for other forms it
        // is simply repeated.
        if (hits == null || hits.isEmpty()) {
            // 首次未命中，尝试触发业务信息更新后重新查询
            log.info("executeMonitorByQuery: 首次未命中，尝试触发业务信息更新后重新查询");
            if (StringUtils.equals(targetFormId, "pbd_business_info")) {
                DynamicObject tempObj = BusinessDataServiceHelper.newDynamicObject(targetFormId);
                tempObj.set(queryField, queryValue);
                DynamicObjectCollection tempCol = new DynamicObjectCollection();
                tempCol.add(tempObj);
                updateBusinessInfoOnce(scheme, tempCol);
            }
            hits = QueryServiceHelper.query(targetFormId, "id," + queryField,
                    new QFilter[] { filter });
        }

        if (hits == null || hits.isEmpty()) {
            return errorResult(ResManager.loadKDString("未找到目标对象（{0} = {1}）",
                    "PbdMonitorApiQueryServiceImpl_7", "scm-pbd-business",
                    queryField, queryValue), "TARGET_OBJ_NOT_FOUND");
        }

        // More than one hit is refused with an error rather than picking one of them.
        if (hits.size() > 1) {
            return errorResult(ResManager.loadKDString("按 {0} = {1} 命中多条目标对象，请改用更精确的查询字段",
                    "PbdMonitorApiQueryServiceImpl_8", "scm-pbd-business",
                    queryField, queryValue), "TARGET_OBJ_QUERY_DUPLICATED");
        }

        // The business-info update is not triggered again during monitoring, because this method
        // already handled the miss case.
        DynamicObject targetObj = hits.get(0);
        Object targetId = targetObj.get("id");
        if (targetId == null) {
            return errorResult(ResManager.loadKDString("目标对象 id 为空",
                    "PbdMonitorApiQueryServiceImpl_9", "scm-pbd-business"), "TARGET_OBJ_NOT_FOUND");
        }
        log.info("executeMonitorByQuery: 定位到目标对象 id={}", targetId);

        // 4. 执行监控
        return doExecuteMonitor(schemeNumber, scheme, Collections.singletonList(targetId), withDetail, false);
    }

    /**
     * Runs monitor and save, then builds the reply: resultId, a message with the result count, the
     * first result's score and risk-level name, and optionally a slim detail of the first saved
     * result. Exceptions from monitor or save become an INTERNAL_ERROR map.
     */
    private Map<String, Object> doExecuteMonitor(String schemeNumber, PbdMonitorScheme scheme,
                                                 List<Object> targetIds, boolean withDetail,
                                                 boolean triggerUpdateBusinessInfo) {
        PbdMonitorParam param = new PbdMonitorParam();
        param.setMonitorScheme(scheme);
        param.setTriggerUpdateBusinessInfo(triggerUpdateBusinessInfo);

        if (!targetIds.isEmpty()) {
            param.setTargetObjectIds(targetIds);
        }

        List<PbdMonitorResult> monitorResults;
        List<Object> resultIds;
        try {
            monitorResults = this.monitor(param);
            resultIds = this.saveMonitorResults(monitorResults);
        } catch (Exception e) {
            log.error("executeMonitor error, schemeNumber={}", schemeNumber, e);
            return errorResult(ResManager.loadKDString("监控执行异常：{0}",
                    "PbdMonitorApiQueryServiceImpl_4", "scm-pbd-business", e.getMessage()),
                    "INTERNAL_ERROR");
        }

        Map<String, Object> result = new HashMap<>(8);
        result.put("resultId", !resultIds.isEmpty() ? resultIds.get(0) : null);
        result.put("message", ResManager.loadKDString("监控执行完成，生成 {0} 条结果",
                "PbdMonitorApiQueryServiceImpl_2", "scm-pbd-business", resultIds.size()));

        result.put("score", null);
        result.put("riskLevel", "");
        if (!monitorResults.isEmpty()) {
            PbdMonitorResult firstResult = monitorResults.get(0);
            result.put("score", firstResult.getItemscore());
            Long riskLevelId = firstResult.getRisklevel();
            // Risk-level ids above zero are resolved to their bd_evagrade name; a missing grade
            // record is logged and riskLevel stays empty.
            if (riskLevelId != null && riskLevelId > 0) {
                DynamicObject levelDyn = BusinessDataServiceHelper.loadSingleFromCache(riskLevelId, "bd_evagrade");
                if (levelDyn != null) {
                    result.put("riskLevel", levelDyn.getString("name"));
                } else {
                    log.warn("风险等级数据不存在, riskLevelId={}", riskLevelId);
                }
            }
        }

        if (withDetail && !resultIds.isEmpty()) {
            try {
                // The first saved key is cast to Long; if the cast or the detail build fails, this
                // is logged and the reply is returned without detail.
                Long firstResultId = (Long) resultIds.get(0);
                PbdMonitorResSlimModel detail = PbdMonitorModelBuilder.getMonitorResSlimModelByResultId(firstResultId, null);
                result.put("detail", detail);
            } catch (Exception e) {
                log.warn("executeMonitor: detail build failed, resultId={}", resultIds.get(0), e);
            }
        }

        log.info("executeMonitor end, schemeNumber={}, resultCount={}", schemeNumber, resultIds.size());
        return result;
    }

    /**
     * The PRO_SRMRISK license group is checked only when the mode type is neither 2 nor 4 and the
     * product version string is at or above "8.0" by case-insensitive string comparison. If the
     * license is missing, the license message is thrown as a KDBizException.
     */
    private static void checkLicense() {
        String productVersion = LicenseServiceHelper.getProductVersion();
        LicenseCheckResult licenseCheckResult = null;
        String licenseMsg = "";
        int modeType = LicenseServiceHelper.getModeType();
        boolean isxk = modeType == 2 || modeType == 4;
        if (!isxk && productVersion != null && productVersion.compareToIgnoreCase("8.0") >= 0) {
            licenseCheckResult = LicenseServiceHelper.checkPerformGroup("PRO_SRMRISK");
            if (licenseCheckResult != null && !licenseCheckResult.getHasLicense()) {
                licenseMsg = licenseCheckResult.getMsg();
            }
        }

        if (licenseCheckResult != null && !licenseCheckResult.getHasLicense()) {
            throw new KDBizException(licenseMsg);
        }
    }

    /**
     * Error replies carry only the error and errorCode keys, which sets them apart from success
     * replies that carry resultId and message.
     */
    private Map<String, Object> errorResult(String message, String errorCode) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("error", message);
        result.put("errorCode", errorCode);
        return result;
    }

    /**
     * Looks the record up by its number field, which is the bill-number property for bill forms
     * and number otherwise. Returns its id as a one-element list, or an empty list when nothing is
     * found.
     */
    private List<Object> resolveTargetObjectIds(String bizObjectFormId, String targetObjNumber) {
        String numberKey = this.getNumberKey(bizObjectFormId);
        QFilter filter = new QFilter(numberKey, "=", targetObjNumber);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(bizObjectFormId, "id", filter.toArray());
        if (obj != null) {
            return Collections.singletonList(obj.get("id"));
        } else {
            return Collections.emptyList();
        }
    }

    private String getNumberKey(String bizObjectFormId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(bizObjectFormId);
        return type instanceof BillEntityType ? ((BillEntityType)type).getBillNo() : "number";
    }
}
