/*
 * Helpers for monitor schemes: checking that a scheduling record exists, finding or creating the
 * bill registration for a bill entity, finding its scheme, and mapping a check-item score to a
 * risk level. getBillentity looks up pbd_billregister by bill entity and falls back to
 * createBillentity. createBillentity saves a new registration whose entry rows hold every audited,
 * enabled control dimension. The risk-level methods read pbd_risklevelscore entry rows, either
 * queried directly or pre-loaded as a map. They build an in-memory bd_evagrade object from the
 * first row whose range [valuefrom, valueto) contains the score.
 */
package kd.scm.pbd.business.monitor;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.business.monitor.model.RiskLevelScoreEntryInfo;

public class PbdMonitorSchemeHelper {
    /**
     * Group id that getPbdscheme requires of a pbd_scheme record.
     */
    public static final Long monitorschemegrop = 2265376663133119488L;

    /**
     * Uses the schedule plan id stored on the scheme when the scheme is found, otherwise the given
     * scheduleId. Returns true only when an sch_schedule record with that id exists.
     */
    public static  boolean isExistSchedule(Object pkId,String scheduleId) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "pbd_monitor_scheme",
                "sheduleplanid",
                new QFilter[] { new QFilter("id", QCP.equals, pkId) });
        Object sheduleplanid=scheduleId;
        if(Objects.nonNull(dynamicObject)){
            sheduleplanid=dynamicObject.get("sheduleplanid");
        }
        QFilter qf = new QFilter("id", QCP.equals, sheduleplanid);
        DynamicObject jobDb = QueryServiceHelper.queryOne(
                "sch_schedule",
                "job",
                new QFilter[] { qf });
        return Objects.nonNull(jobDb);
    }

    /**
     * Lookup falls through to creation, so calling this for an unregistered bill saves a new
     * registration. The result can be null if the save returns no objects.
     */
    public static Long getBillentity(String billname){
        Long id=null;
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "pbd_billregister",
                "id",
                new QFilter[] { new QFilter("billentity.id", QCP.equals, billname) });
        if (Objects.nonNull(dynamicObject)) {
            id=dynamicObject.getLong("id");
        }else{
            //创建单据登记数据
            id=createBillentity(billname);
        }
        return id;
    }

    /**
     * Both the bill entity and the monitor scheme group must match; returns null when no scheme
     * does.
     */
    public static Long getPbdscheme(Long billentityid){
        Long id=null;
        QFilter idFilter=new QFilter("billentity.id", QCP.equals, billentityid);
        QFilter typeFilter=new QFilter("group", QCP.equals, monitorschemegrop);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "pbd_scheme",
                "id",
                new QFilter[] { idFilter, typeFilter });
        if (Objects.nonNull(dynamicObject)) {
            id=dynamicObject.getLong("id");
        }
        return id;
    }

    /**
     * Unlike getPbdscheme, this applies no group condition, so a scheme in any group counts. It
     * never creates a registration: an unregistered bill gives false.
     */
    public static boolean isExistPbdscheme(String billname){
        Long billentityid=null;
        boolean isExistPbdscheme=false;
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(
                "pbd_billregister",
                "id",
                new QFilter[] { new QFilter("billentity.id", QCP.equals, billname) });
        if (Objects.nonNull(dynamicObject)) {
            billentityid=dynamicObject.getLong("id");
            QFilter idFilter=new QFilter("billentity.id", QCP.equals, billentityid);
            isExistPbdscheme=QueryServiceHelper.exists("pbd_scheme", new QFilter[]{idFilter});
        }
        return isExistPbdscheme;
    }

    /**
     * Returns the id of the saved registration, or null when the save returns nothing. The entry
     * rows reflect the control dimensions that are audited and enabled at the moment of creation.
     */
    public static Long createBillentity(String billname){
        //billregister   主键  billentity.id  状态['Status', 'C']['EnableStatus', '1']  通过选择维度动态生成数据id
        DynamicObject billregister = BusinessDataServiceHelper.newDynamicObject("pbd_billregister");
        //设置单据类型
        billregister.set("billentity_id", billname);
        //获取分录集合
        DynamicObjectCollection entryentity=billregister.getDynamicObjectCollection("entryentity");
        //获取已审核且启用的控制维度
        DynamicObjectCollection dimensions=getdimensions();
        //添加控制维度
        for (DynamicObject dimension : dimensions) {
            // Skips null elements so that no empty dimension row is added.
            if (dimension != null) {
                entryentity.addNew().set("dimension", dimension.getLong("id"));
            }
        }
        //设置单据名
        billregister.set("name",billname);
        //单据编码固定为单据名加上_001
        billregister.set("number",billname+"_001");
        // Status C and enable 1 are the same values that getdimensions filters on, so the
        // registration is saved already audited and enabled, with the current user and time as
        // auditor and audit date.
        billregister.set("status","C");
        billregister.set("enable","1");
        billregister.set("auditor_id", RequestContext.get().getCurrUserId());
        billregister.set("auditdate", TimeServiceHelper.now());
        Object[] datas = SaveServiceHelper.save(new DynamicObject[] { billregister });
        if(datas!=null && datas.length>0){
            DynamicObject newbillregister=(DynamicObject) datas[0];
            return newbillregister.getLong("id");
        }
        return null;
    }

    /**
     * Only the id is selected, which is all createBillentity copies into each entry row.
     */
    private static DynamicObjectCollection getdimensions(){
        String selector = "id";
        QFilter statusFilter = new QFilter("status",QCP.equals,"C");
        QFilter enableFilter = new QFilter("enable",QCP.equals,"1");
        DynamicObjectCollection dimensions= QueryServiceHelper.query("pbd_controldimension", selector, new QFilter[] { statusFilter,enableFilter });
        return dimensions;
    }

    /**
     * 得到检查项对应等级id
     *
     * @param risklevelscoreid
     * @param checkitemScore
     * @return
     */
    public static Long getResult(Long risklevelscoreid, BigDecimal checkitemScore) {
        // Gives 0 rather than null when no range contains the score.
        Long risklevelid = 0L;
        DynamicObject risklevel = getDynamicObjectResult(risklevelscoreid,checkitemScore);
        if (risklevel != null) {
            risklevelid=risklevel.getLong("id");
        }
        return risklevelid;
    }
    //根据维度等级单据id获取分录信息，得到对应等级
    public static Map<Long, RiskLevelScoreEntryInfo> getRisklevelEntry(Long risklevelscoreid) {
        //以等级id为key
        Map<Long, RiskLevelScoreEntryInfo> map = new HashMap<Long, RiskLevelScoreEntryInfo>(16);
        // The query flattens the bill, returning one row per entry. The map is keyed by risk level
        // id, so a later entry with the same level replaces an earlier one.
        String selector="id,entryentity.abnormal,entryentity.risklevel.id,entryentity.risklevel.name,entryentity.risklevel.number,entryentity.risklevel.color,entryentity.valuefrom,entryentity.valueto";
        QFilter filter = new QFilter("id", "=", risklevelscoreid);
        DynamicObjectCollection col= QueryServiceHelper.query("pbd_risklevelscore", selector, new QFilter[] { filter });
        for (DynamicObject bill : col) {
            RiskLevelScoreEntryInfo entry=new RiskLevelScoreEntryInfo();
            entry.setLevelid(bill.getLong("entryentity.risklevel.id"));
            entry.setAbnormal(bill.getBoolean("entryentity.abnormal"));
            entry.setRisklevelcolor(bill.getString("entryentity.risklevel.color"));
            entry.setRisklevelname(bill.getString("entryentity.risklevel.name"));
            entry.setRisklevelnumber(bill.getString("entryentity.risklevel.number"));
            entry.setValuefrom(bill.getBigDecimal("entryentity.valuefrom"));
            entry.setValueto(bill.getBigDecimal("entryentity.valueto"));
            map.put(bill.getLong("entryentity.risklevel.id"), entry);
        }
        return map;
    }

    /**根据分录和检查项结果获取等级动态对象
     *
     * @param map
     * @param checkitemScore
     * @return
     */
    public static DynamicObject getDynamicObjectResult(Map<Long, RiskLevelScoreEntryInfo> map, BigDecimal checkitemScore) {
        //组装等级列表
        DynamicObject risklevel = null;
        // Iterates the map in its own order and stops at the first matching entry. Returns null
        // when no entry matches or the map is empty.
        Long risklevelid = 0L;
        for (Map.Entry<Long, RiskLevelScoreEntryInfo> entry : map.entrySet()) {
            RiskLevelScoreEntryInfo entryinfo=entry.getValue();
            BigDecimal valuefrom=entryinfo.getValuefrom();
            BigDecimal valueto=entryinfo.getValueto();
            // The range includes its lower bound and excludes its upper bound: with valuefrom 60
            // and valueto 80, a score of 60 matches and 80 does not.
            if (checkitemScore.compareTo(valuefrom) >= 0 && checkitemScore.compareTo(valueto) < 0) {
                risklevelid=entryinfo.getLevelid();
                // The grade is built in memory from the entry fields, with only id, name, number
                // and color set, and is not loaded from the database.
                risklevel=BusinessDataServiceHelper.newDynamicObject("bd_evagrade");
                risklevel.set("id", risklevelid);
                risklevel.set("name", entryinfo.getRisklevelname());
                risklevel.set("number", entryinfo.getRisklevelnumber());
                risklevel.set("color", entryinfo.getRisklevelcolor());
                break;
            }
        }
        return risklevel;
    }

    /**根据风险计算方案id和检查项得分获取等级数据动态对象
     *
     * @param risklevelscoreid
     * @param checkitemScore
     * @return
     */
    public static DynamicObject getDynamicObjectResult(Long risklevelscoreid, BigDecimal checkitemScore) {
        DynamicObject risklevel = null;
        Long risklevelid = 0L;
        String selector="id,entryentity.abnormal,entryentity.risklevel.id,entryentity.risklevel.name,entryentity.risklevel.number,entryentity.risklevel.color,entryentity.valuefrom,entryentity.valueto";
        QFilter filter = new QFilter("id", "=", risklevelscoreid);
        // Each returned row is one entry of the risk level score bill, and the first row in query
        // order whose range contains the score wins.
        DynamicObjectCollection col= QueryServiceHelper.query("pbd_risklevelscore", selector, new QFilter[] { filter });
        for (DynamicObject bill : col) {
            //组装等级列表
            BigDecimal valuefrom = bill.getBigDecimal("entryentity.valuefrom");
            BigDecimal valueto = bill.getBigDecimal("entryentity.valueto");
            // Uses the same half-open test as the map-based overload, so both methods give the
            // same level for the same entries when the ranges do not overlap.
            if (checkitemScore.compareTo(valuefrom) >= 0 && checkitemScore.compareTo(valueto) < 0) {
                risklevelid=bill.getLong("entryentity.risklevel.id");
                risklevel=BusinessDataServiceHelper.newDynamicObject("bd_evagrade");
                risklevel.set("id", risklevelid);
                risklevel.set("name", bill.getString("entryentity.risklevel.name"));
                risklevel.set("number", bill.getString("entryentity.risklevel.number"));
                risklevel.set("color", bill.getString("entryentity.risklevel.color"));
                break;
            }
        }
        return risklevel;
    }
}
