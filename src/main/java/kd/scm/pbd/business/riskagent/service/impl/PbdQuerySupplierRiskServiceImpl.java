/*
 * Answers a supplier risk lookup. It resolves a supplier number, either given directly or found by
 * a partial name match on bd_supplier, and then finds the newest pbd_monitor_result row for that
 * number created within the last month, optionally narrowed to one bill. It loads that result in
 * full and maps it into three parts: basic info (check result and score), control info parsed from
 * the ctrlresult_tag JSON, and a list of dimension check items, each holding its indicator rows.
 * Missing input, an unknown supplier name or no recent result each end early with only a localized
 * message in the response.
 */
package kd.scm.pbd.business.riskagent.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.riskagent.model.MonitorDimCheckItemInfo;
import kd.scm.pbd.business.riskagent.model.MonitorIndicatorInfo;
import kd.scm.pbd.business.riskagent.model.PbdQuerySupplierRiskParam;
import kd.scm.pbd.business.riskagent.model.QuerySupplierRiskResponse;
import kd.scm.pbd.business.riskagent.model.SupplierRiskBasicInfo;
import kd.scm.pbd.business.riskagent.model.SupplierRiskMonitorInfo;
import kd.scm.pbd.business.riskagent.service.PbdQuerySupplierRiskService;

public class PbdQuerySupplierRiskServiceImpl implements PbdQuerySupplierRiskService {

    private static final Log log = LogFactory.getLog(PbdQuerySupplierRiskServiceImpl.class);

    private static final String ENTITY_NAME = "pbd_monitor_result";

    private static final String SUPPLIER_ENTITY = "bd_supplier";

    private static final String SELECTOR =
            "id,targetno,targetid,score,createtime," +
                    "result.id,result.name,ctrlresult_tag," +
                    "entryentity.dimvalue,entryentity.dimvalueid," +
                    "entryentity.checkitem.id,entryentity.checkitem.name,entryentity.checkitem.dim.id,entryentity.checkitem.dim.name," +
                    "entryentity.checkresult.id,entryentity.checkresult.name," +
                    "entryentity.itemscore,entryentity.abnormalcount," +
                    "entryentity.subentryentity.indicator.id,entryentity.subentryentity.indicator.name,entryentity.subentryentity.indicatorresult_tag," +
                    "entryentity.subentryentity.indicatorlevel.id,entryentity.subentryentity.indicatorlevel.name,entryentity.subentryentity.indicatorscore,entryentity.subentryentity.abnormal";

    @Override
    public QuerySupplierRiskResponse querySupplierRisk(PbdQuerySupplierRiskParam param) {
        QuerySupplierRiskResponse response = new QuerySupplierRiskResponse();

        // 参数校验
        String supplierNumber;
        // The number takes precedence: when both number and name are given, the name is ignored. A
        // whitespace-only number counts as missing and falls through to the name.
        if (!isBlank(param.getSupplierNumber())) {
            supplierNumber = param.getSupplierNumber().trim();
        } else if (!isBlank(param.getSupplierName())) {
            // The name is trimmed before matching. For example, " abc " searches for suppliers
            // whose name contains "abc".
            supplierNumber = resolveSupplierNumberByName(param.getSupplierName().trim());
            if (supplierNumber == null) {
                // 提示未找到供应商
                String msg = ResManager.loadKDString("未找到供应商：{0}。", "PbdQuerySupplierRiskServiceImpl_0", "scm-pbd-business", param.getSupplierName().trim());
                log.info("querySupplierRisk: supplier not found by name, supplierName={}", param.getSupplierName());
                response.setMessage(msg);
                return response;
            }
        } else {
            // 提示补充供应商信息
            String msg = ResManager.loadKDString("supplierNumber和supplierName至少传一个。", "PbdQuerySupplierRiskServiceImpl_2", "scm-pbd-business");
            // All early returns carry only a message; setSuccess(true) is reached only on the full
            // path below.
            response.setMessage(msg);
            return response;
        }

        // 查询最近一个月最新监控结果
        DynamicObject monitorResult = queryLatestMonitorResult(supplierNumber, param.getBillId());
        if (monitorResult == null) {
            // 提示当前供应商暂无风险监控记录
            String msg = ResManager.loadKDString("供应商\"{0}\"近一个月内暂无风险监控记录。", "PbdQuerySupplierRiskServiceImpl_1", "scm-pbd-business", supplierNumber);
            log.info("querySupplierRisk: no monitor result found, supplierNumber={}, billId={}", supplierNumber, param.getBillId());
            response.setMessage(msg);
            return response;
        }

        // 填充基础信息 & 风险状态
        response.setBasicInfo(buildBasicInfo(monitorResult));
        // The three builders each read the same loaded object independently, so their order does
        // not matter. A failed parse of the control JSON leaves the monitor info partly empty but
        // still returns a successful response.
        response.setMonitorInfo(buildMonitorInfo(monitorResult));

        // 组装维度检查项数据
        response.setDimCheckItems(buildDimCheckItems(monitorResult));

        response.setSuccess(true);
        return response;
    }

    private String resolveSupplierNumberByName(String supplierName) {
        // The LIKE pattern wraps the name in wildcards on both sides, so any supplier whose name
        // contains the text matches. If several do, queryOne supplies one and its number is used.
        QFilter nameFilter = new QFilter("name", QCP.like, "%" + supplierName + "%");
        DynamicObject supplier = QueryServiceHelper.queryOne(SUPPLIER_ENTITY, "id,number,name", nameFilter.toArray());
        return supplier == null ? null : supplier.getString("number");
    }

    private DynamicObject queryLatestMonitorResult(String supplierNumber, String billId) {
        List<QFilter> filters = new ArrayList<>();
        // The lower bound is inclusive and is one calendar month before now. The supplier number
        // must match exactly, and the bill filter is added only for a non-blank billId.
        filters.add(new QFilter("createtime", QCP.big_equals, getOneMonthAgo()));
        filters.add(new QFilter("targetno", QCP.equals, supplierNumber));
        if (!isBlank(billId)) {
            filters.add(new QFilter("targetid", QCP.equals, billId));
        }
        QFilter[] filterArr = filters.toArray(new QFilter[0]);
        // Only the id of the newest row is fetched (ordered by createtime desc, limited to 1).
        // loadSingle then reads the full entity, including the entries and subentries that the
        // builders walk.
        DynamicObjectCollection results = QueryServiceHelper.query(ENTITY_NAME, "id", filterArr, "createtime desc", 1);
        if (results == null || results.isEmpty()) {
            return null;
        }
        long monitorResultId = results.get(0).getLong("id");
        return BusinessDataServiceHelper.loadSingle(monitorResultId, ENTITY_NAME);
    }

    /**
     * Uses the time from TimeServiceHelper.now() and lets Calendar step back one month; when the
     * earlier month is shorter, Calendar clamps the day to that month's last day.
     */
    private Date getOneMonthAgo() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeServiceHelper.now());
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTime();
    }

    private SupplierRiskBasicInfo buildBasicInfo(DynamicObject monitorResult) {
        SupplierRiskBasicInfo info = new SupplierRiskBasicInfo();
        // With no linked check result, the check result id and name stay unset, but the score is
        // still copied.
        DynamicObject result = monitorResult.getDynamicObject("result");
        if (result != null) {
            info.setCheckResultId(result.getLong("id"));
            info.setCheckResult(result.getString("name"));
        }
        info.setScore(monitorResult.getBigDecimal("score"));
        return info;
    }

    private SupplierRiskMonitorInfo buildMonitorInfo(DynamicObject monitorResult) {
        SupplierRiskMonitorInfo info = new SupplierRiskMonitorInfo();
        info.setMonitorResultId(monitorResult.getLong("id"));
        String ctrlResultJson = monitorResult.getString("ctrlresult_tag");
        // When the JSON is blank, only the result id is filled, so isCtrl() on the returned info
        // gives false.
        if (isBlank(ctrlResultJson)) {
            return info;
        }
        try {
            // Any exception is caught, including the NullPointerException thrown when the text
            // parses to a null object. In that case the info keeps the id and whatever was set
            // before the failure, and a warning is logged.
            PbdMonitorCtrlResult ctrlResult = JSON.parseObject(ctrlResultJson, PbdMonitorCtrlResult.class);
            info.setCtrl(ctrlResult.isCtrl());
            info.setCtrlLevel(ctrlResult.getCtrlLevel());
            info.setCtrlTitle(ctrlResult.getTitle());
            info.setCtrlContent(ctrlResult.getContent());
            info.setOperation(ctrlResult.getOperation());
            info.setTargetFormId(ctrlResult.getTargetFormId());
            info.setOpenAI(ctrlResult.isOpenAI());
        } catch (Exception e) {
            log.warn("querySupplierRisk: ctrlresult_tag parse failed, monitorResultId={}, error={}", monitorResult.getLong("id"), e.getMessage());
        }
        return info;
    }

    private List<MonitorDimCheckItemInfo> buildDimCheckItems(DynamicObject monitorResult) {
        List<MonitorDimCheckItemInfo> result = new ArrayList<>();
        // Builds one check item per entry in stored order and returns an empty list, never null,
        // when there are no entries.
        DynamicObjectCollection entryList = monitorResult.getDynamicObjectCollection("entryentity");
        if (entryList == null || entryList.isEmpty()) {
            return result;
        }
        for (DynamicObject entry : entryList) {
            result.add(buildCheckItem(entry));
        }
        return result;
    }

    private MonitorDimCheckItemInfo buildCheckItem(DynamicObject entry) {
        MonitorDimCheckItemInfo item = new MonitorDimCheckItemInfo();
        item.setDimValue(entry.getString("dimvalue"));
        item.setDimValueId(entry.getString("dimvalueid"));
        DynamicObject checkItemDyn = entry.getDynamicObject("checkitem");
        if (checkItemDyn != null) {
            // The dimension name is copied only when both the check item and its dimension are
            // linked; the dimension id is not copied.
            item.setCheckItemId(checkItemDyn.getLong("id"));
            item.setCheckItemName(checkItemDyn.getString("name"));
            DynamicObject dimDyn = checkItemDyn.getDynamicObject("dim");
            if (dimDyn != null) {
                item.setDimName(dimDyn.getString("name"));
            }
        }
        DynamicObject checkResultDyn = entry.getDynamicObject("checkresult");
        if (checkResultDyn != null) {
            // The check result of an entry serves as the check item's level: its id and name fill
            // the level fields.
            item.setCheckItemLevelId(checkResultDyn.getLong("id"));
            item.setCheckItemLevel(checkResultDyn.getString("name"));
        }
        item.setCheckItemScore(entry.getBigDecimal("itemscore"));
        item.setCheckItemWeight(entry.getBigDecimal("checkitemweight"));
        // abnormalcount is read with getInt, so the item always receives a primitive count.
        item.setAbnormalCount(entry.getInt("abnormalcount"));
        item.setIndicators(buildIndicators(entry));
        return item;
    }

    private List<MonitorIndicatorInfo> buildIndicators(DynamicObject entry) {
        List<MonitorIndicatorInfo> result = new ArrayList<>();
        DynamicObjectCollection subList = entry.getDynamicObjectCollection("subentryentity");
        // Each check item gets its own indicator list built from that entry's subentries, and an
        // entry without subentries gets an empty list.
        if (subList == null || subList.isEmpty()) {
            return result;
        }
        for (DynamicObject sub : subList) {
            result.add(buildIndicator(sub));
        }
        return result;
    }

    private MonitorIndicatorInfo buildIndicator(DynamicObject sub) {
        MonitorIndicatorInfo indicator = new MonitorIndicatorInfo();
        DynamicObject indicatorDyn = sub.getDynamicObject("indicator");
        if (indicatorDyn != null) {
            // Only the indicator name is taken; the indicator id is not copied into the result.
            indicator.setIndicatorName(indicatorDyn.getString("name"));
        }
        indicator.setIndicatorResult(sub.getString("indicatorresult_tag"));
        DynamicObject indicatorLevelDyn = sub.getDynamicObject("indicatorlevel");
        if (indicatorLevelDyn != null) {
            indicator.setIndicatorLevel(indicatorLevelDyn.getString("name"));
        }
        indicator.setIndicatorScore(sub.getBigDecimal("indicatorscore"));
        indicator.setIndicatorWeight(sub.getBigDecimal("indicatorweight"));
        // The abnormal flag of a subentry is passed on as read by getBoolean.
        indicator.setAbnormal(sub.getBoolean("abnormal"));
        return indicator;
    }

    /**
     * Whitespace-only text counts as blank; for example, "  " returns true, just like null or "".
     */
    private boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
