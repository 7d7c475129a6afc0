/*
 * Checks a set of bills against a risk-control scheme and returns a pass or fail entry per bill
 * number. process narrows the bills with the scheme's bill filter and maps each bill number to its
 * id. checkDatas then gathers the monitor results for those ids that were modified in the last
 * three days. For ids with no such result, it asks the pbd riskAnalysis service to create results.
 * It reapplies the scheme's risk filter to find the flagged targets, and process turns each flag
 * into success false with a message type chosen from controlmode.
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
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.pbd.business.bdcontrol.IBasedataControl;

/**
 * 风险管控方案插件
 */
public class PbdMonitorSchemeControl implements IBasedataControl {
    /**
     * Shared by every call; the class handed to getLog only names the logger.
     */
    private static Log log = LogFactory.getLog(AptitudeExpireControl.class);
    /**
     * billidSet must hold at least one id, since its first element is read without a check;
     * results are keyed by bill number, plus one "customparams" entry.
     */
    @Override
    public Map process(DynamicObject scheme, String billname, Set billidSet, DynamicObjectCollection objcol) {
        Map<String, Map<String, Object>> results = new HashMap<>(64);
        // A controlmode of "1" reports flagged bills as warnings; any other value, including null,
        // reports them as errors.
        String messagetype = "error";
        String controlmode = scheme.getString("controlmode");
        if ("1".equals(controlmode)) {
            messagetype = "warning";
        }
        String tooltips = scheme.getString("tooltips");
        log.info("获取pbd_billregister");

        Map<String, String> billidMap = new HashMap<>(64);
        // The grid filter is built against the bill entity, while the new-page filter is built
        // against pbd_monitor_result and later narrowed by target id and date.
        String filterStr = scheme.getString("filtergridtext_tag");
        String filterpagenewstr = scheme.getString("filterpagenew_tag");
        List<QFilter> qFilters = null;
        List<QFilter> riskFilters = null;
        // qFilters also carries "id in billidSet"; riskFilters gets no id condition here, because
        // getMonitorResult adds the target ids itself.
        qFilters = getFitler(filterStr, billname, billidSet);
        riskFilters = getFitler(filterpagenewstr, "pbd_monitor_result", null);
        boolean exists = false;
        // Only the first id is tested. If it is null, "0" or not stored, no bills are queried,
        // billidMap stays empty and the result holds only customparams.
        Object pkid = billidSet.iterator().next();
        exists = QueryServiceHelper.exists(billname, pkid);
        Set billids = new HashSet(64);
        if (pkid != null && !pkid.toString().equals("0") && exists) {
            // An empty instance is created only to read the entity's properties, so the number
            // field can be chosen without loading data.
            DynamicObject fbill = BusinessDataServiceHelper.newDynamicObject(billname);
            String billnostr = "billno";
            // 没有billno字段用number字段
            if (fbill != null && fbill.getDataEntityType().getProperties().containsKey("billno")) {
                billnostr = "billno";
            } else {
                billnostr = "number";
            }
            StringBuilder billselector = new StringBuilder();
            billselector.append("id,").append(billnostr);
            DynamicObjectCollection billdatas = QueryServiceHelper.query(billname, billselector.toString(), qFilters.toArray(new QFilter[0]));
            // When the filter matches none of the bills, an empty map is returned with no
            // customparams entry, and no risk check runs.
            if (billdatas.size() == 0) {
                return results;
            }
            for (DynamicObject bill : billdatas) {
                billids.add(bill.get("id"));
                // Keys are bill numbers and values are id strings; two bills with the same number
                // keep only the later id.
                billidMap.put(bill.getString(billnostr), bill.get("id").toString());
            }
        }
        // 查询各单据风控检查结果
        Map map = checkDatas(riskFilters, tooltips, billids, scheme, billname);
        try {
            Map<String, String> suppliererrorMap = (Map) map.get("suppliererror");
            Set<Map.Entry<String, String>> entrySet = billidMap.entrySet();
            for (Map.Entry entry : entrySet) {
                Map<String, Object> result = new HashMap<>(32);
                result.put("success", true);
                // suppliererrorMap is keyed by target id strings, which is why the bill's id
                // string (the entry value) is looked up. For example, bill "PO-1" with id 123,
                // flagged under warning mode, gives
                // {"success":false,"messageType":"warning","message":tooltips}.
                if (suppliererrorMap.get(entry.getValue()) != null) {
                    result.put("success", false);
                    result.put("messageType", messagetype);
                    // 返回用户操作提醒
                    result.put("message", suppliererrorMap.get(entry.getValue()));
                }
                results.put((String) entry.getKey(), result);
            }
            Map customparams = new HashMap<>();
            customparams.put("monitorresultids", map.get("monitorresultids"));
            customparams.put("aiparams", map.get("aiparams"));
            // Monitor result ids cover every recent or newly created result, while aiparams covers
            // only results that passed the risk filter.
            results.put("customparams", customparams);
            return results;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure while building the result is logged and rethrown as a KDException that
            // carries the original message.
            throw new KDException(new ErrorCode("444", e.getMessage()), e);
        }
    }

    /**
     * 查询单据的监控结果，缺少结果的单据先做风险分析，再按风险过滤条件生成提示信息
     */
    protected Map<String, Object> checkDatas(List<QFilter> riskFilters, String tooltips, Set<Long> billidSet, DynamicObject scheme, String billname) {
        if (scheme == null) {
            return null;
        }
        // The ids become strings because getMonitorResult matches them against targetid with an
        // "in" condition.
        List billidsstr = new ArrayList(billidSet.size());
        for (Long billid : billidSet) {
            billidsstr.add(billid.toString());
        }

        // 获取最近3天内的所有结果
        DynamicObjectCollection bills = getMonitorResult(null, billidsstr);
        List targetids = new ArrayList(bills.size());
        Set noResultids = new HashSet(16);
        for (DynamicObject bill : bills) {
            // targetid is parsed to Long so that contains compares it with the Long ids in
            // billidSet.
            targetids.add(Long.parseLong(bill.getString("targetid")));
        }
        // For example, ids {1,2,3} with recent results only for 1 and 3 give noResultids {2}.
        for (Long billid : billidSet) {
            if (!targetids.contains(billid)) {
                noResultids.add(billid);
            }
        }
        //无结果的，调用方法生成一个结果
        Map<String, Object> results = null;
        if (noResultids.size() > 0) {
            //riskAnalysis
            results = (Map) DispatchServiceHelper.invokeBizService(
                    "scm", "pbd", "IPbdMonitorSchemeService", "riskAnalysis",
                    new Object[]{noResultids, null, billname});
            if (results != null && results.get("ids") != null) {
                List billidList = new ArrayList(billidSet.size());
                List ids = (List) results.get("ids");
                for (Object billid : ids) {
                    if (billid != null) {
                        billidList.add(billid.toString());
                    }
                }
                if (billidList.size() > 0) {
                    // The answer's ids are the saved monitor results' ids.
                    DynamicObjectCollection newbills = QueryServiceHelper.query("pbd_monitor_result",
                            "id,targetno,targetid,monitorscheme.openai", new QFilter("id", "in", billidList).toArray());
                    // The new results are appended so that the second, filtered query and
                    // monitorresultids also include them.
                    bills.addAll(newbills);
                }
            }
        }

        List ltargetids = new ArrayList(bills.size());
        List monitorresultids = new ArrayList(bills.size());
        StringBuilder error = new StringBuilder();
        Map aiparams = new HashMap(16);
        Map<String, String> suppliererrorMap = new HashMap<>(64);
        for (DynamicObject bill : bills) {
            // 获取监控结果单的监控对象字段
            ltargetids.add(bill.getString("targetid"));
            monitorresultids.add(bill.get("id"));
        }
        // The second pass keeps the same three-day window and target ids but adds the scheme's
        // risk conditions; only the results it returns count as flagged.
        DynamicObjectCollection rbills = getMonitorResult(riskFilters, ltargetids);
        for (DynamicObject bill : rbills) {
            // The message is always just the tooltip; a target with several matching results is
            // written again with the same text.
            error.setLength(0);
            error.append(tooltips);

            String targetid = bill.getString("targetid");
            // 接收后续的错误信息
            suppliererrorMap.put(targetid, error.toString());
            // Keyed by monitor result id, holding that result's scheme openai flag.
            aiparams.put(bill.get("id"), bill.getBoolean("monitorscheme.openai"));
        }
        Map<String, Object> map = new HashMap<>(8);
        map.put("monitorresultids", monitorresultids);
        map.put("suppliererror", suppliererrorMap);
        map.put("aiparams", aiparams);
        return map;
    }

    /**
     * The window starts three days before the server's current time and is tested on modifytime.
     * Both conditions are appended to the given list, and the whole list is used as the query
     * filter.
     */
    private DynamicObjectCollection getMonitorResult(List<QFilter> riskFilters, List billidsstr) {
        if (riskFilters == null) {
            riskFilters = new ArrayList<>();
        }
        Date date = DateUtil.addDays(TimeServiceHelper.now(), -3);
        QFilter billFilter = new QFilter("targetid", "in", billidsstr);
        QFilter dateFilter = new QFilter("modifytime", ">=", date);
        riskFilters.add(billFilter);
        riskFilters.add(dateFilter);
        String selector = "id,targetno,targetid,monitorscheme.openai";
        DynamicObjectCollection bills = QueryServiceHelper.query("pbd_monitor_result", selector, riskFilters.toArray(new QFilter[0]));
        return bills;
    }

    /**
     * 单据获取过滤数据
     */
    private List<QFilter> getFitler(String filterStr, String billname, Set billidSet) {
        // Returns a list that is never null. A blank filter string adds no condition, and the "id
        // in" condition is added only for a non-empty id set.
        List<QFilter> qFilters = null;
        FilterCondition condition = StringUtils.isEmpty(filterStr) ? null : SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
        if (condition != null) {
            // The serialized condition is resolved against the named entity's metadata before it
            // becomes a QFilter.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billname);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter();
            qFilters = new ArrayList<>();
            qFilters.add(filterBuilder.getQFilter());
            log.info("单据的过滤条件是:" + qFilters);
        }
        if (qFilters == null) {
            qFilters = new ArrayList<>();
        }
        if (billidSet != null && billidSet.size() > 0) {
            qFilters.add(new QFilter("id", "in", billidSet));
        }
        return qFilters;
    }
}
