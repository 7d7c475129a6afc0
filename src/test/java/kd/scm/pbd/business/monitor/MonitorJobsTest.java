/*
 * Exercises the supplier-risk monitor end to end against in-memory test data rebuilt before every
 * test: single check items, the check-item and monitor APIs, saving and reusing results, submit
 * controls, and the scheme, filter and fingerprint helpers. setUp builds purchase orders, a
 * supplier dimension, a three-band score table, the amount indicator, two check items and the
 * scheme, and most tests read those shared fixtures. Runs that reach the real monitor are expected
 * to stop at a licence refusal once the risk-control switch is on. That switch is a cached
 * parameter, so it is reset after each test.
 */
package kd.scm.pbd.business.monitor;

import static kd.scm.pbd.PbdTestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.PbdSchemeFitlerHelper;
import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.exception.PbdCheckItemApiException;
import kd.scm.pbd.business.monitor.model.*;
import kd.scm.pbd.business.monitor.service.*;
import kd.scm.pbd.business.monitor.service.impl.PbdMonitorServiceImpl;
import kd.scm.pbd.business.monitor.util.PbdMonitorUtil;
import kd.scm.pbd.business.monitor.util.PbdSchemeFingerprint;
import kd.scm.pbd.business.monitor.warnsch.PbdMonitorEarlyWarnDataSource;

/**
 * Monitor runs, results, controls, early warning, the scheduled task, the check-item API and the helpers on a
 * supplier scheme: order amount per supplier (S001: 180, S002: 120), a weighted item (CIW,
 * weight 60) and a total-deduction item (CIT, weight 40) over it; bands [0,60) high (abnormal), [60,100) mid,
 * [100,101) low.
 */
class MonitorJobsTest {
    /**
     * Prefix that every refusal caused by the missing licence starts with; tests match with
     * startsWith or contains rather than equality.
     */
    static final String LICENCE = "未获得许可：PRO_SRMRISK";
    /**
     * Name of the cached boolean parameter the tests turn on; with it off, the monitor refuses
     * earlier with a different message.
     */
    static final String SWITCH = "enablePurRiskControl";
    /**
     * Fixtures filled in by setUp and read by the tests and helpers; JUnit builds a new instance
     * per test, so none of them carry over between tests.
     */
    DynamicObject po2, po3, eSup, s1, s2, dim, gHigh, gMid, gLow, rls, ind, ciw, cit, scheme;
    PbdMonitorService service = PbdBusinessFactory.serviceOf(PbdMonitorService.class);

    /**
     * Resets the test store first, so saved ids and query results start clean for every test.
     */
    @BeforeEach
    void setUp() {
        // Must run before any save; otherwise rows from an earlier test would change counts such
        // as storedResults.
        PbdTestData.reset();
        // Order totals per supplier come from these rows: S001 gets PO1 (100 + 50) plus PO3 (30) =
        // 180, and S002 gets PO2 = 120.
        DynamicObject ePo = save("bos_entityobject", "number", "pm_purorderbill", "name", "PO");
        eSup = save("bos_entityobject", "number", "bd_supplier", "name", "Supplier");
        s1 = save("bd_supplier", "number", "S001", "name", "SA");
        s2 = save("bd_supplier", "number", "S002", "name", "SB");
        po("PO1", s1, 100, 50);
        po2 = po("PO2", s2, 120);
        po3 = po("PO3", s1, 30);
        // The dimension links an order's supplier field to the supplier's id, so the indicator can
        // be grouped per supplier.
        DynamicObject d = create("pbd_dim", "number", "supplier", "name", "Sup", "type", "1");
        row(d, "entryentity", "mappingentity", ePo, "mappingfield", "supplier");
        row(d, "entryentity", "mappingentity", eSup, "mappingfield", "id");
        dim = save(d);
        gHigh = save("bd_evagrade", "number", "H", "name", "高风险");
        gMid = save("bd_evagrade", "number", "M", "name", "中风险");
        gLow = save("bd_evagrade", "number", "L", "name", "低风险");
        // Stored under the fixed not-hit id so a check item that matches no standard resolves to
        // this grade's name.
        save("bd_evagrade", "id", PbdCheckItemEntryResult.NOT_HIT_RESULT_ID, "number", "N", "name", "未检出");
        // Bands are read as [valuefrom, valueto); only the high band is flagged abnormal, and a
        // score of 101 or more falls in no band.
        DynamicObject r = create("pbd_risklevelscore", "number", "RLS");
        row(r, "entryentity", "risklevel", gHigh, "valuefrom", dec(0), "valueto", dec(60), "abnormal", true);
        row(r, "entryentity", "risklevel", gMid, "valuefrom", dec(60), "valueto", dec(100));
        row(r, "entryentity", "risklevel", gLow, "valuefrom", dec(100), "valueto", dec(101));
        rls = save(r);
        // Amount indicator on purchase orders, summing billentry.amount per supplier over the
        // dimension above.
        DynamicObject i = create("pbd_indicator", "number", "amt", "name", "订单金额", "bizobject", ePo, "indicatortype", "1",
                "output", "1", "enable", "1", "status", "C", "calformula_tag", f("SUM(billentry.amount)"));
        row(i, "dimentry", "indicatordim", dim);
        ind = save(i);
        // Weighted item: 180 meets amt >= 150 and scores 90 with mid, while 120 scores 40 with
        // high.
        ciw = item("CIW", "1", 100, "amt >= 150", 90, gMid, "amt < 150", 40, gHigh);
        // Total-deduction item: 180 > 150 deducts 30, while 120 deducts nothing.
        cit = item("CIT", "3", 100, "amt > 150", -30, gHigh, "amt <= 150", 0, gLow);
        // Validity of 7 days bounds result reuse, and warnscheduleid WS1 is what the early-warning
        // source looks up.
        DynamicObject s = create("pbd_monitor_scheme", "number", "SCH1", "enable", "1", "status", "C", "bizobject", eSup,
                "risklevelscore", rls, "monitortype", "2", "warnscheduleid", "WS1", "validitydays", 7);
        row(s, "entryentity", "checkitem", ciw, "weight", dec(60));
        row(s, "entryentity", "checkitem", cit, "weight", dec(40));
        // Submit control with condition score < 80; the title and content templates fill
        // {targetno} and {score} from the result.
        row(s, "ctrlentry", "operation", "submit", "ctrllevel", "1",
                "msg_tag", "{\"title\":{\"zh_CN\":\"{targetno} 风险\"},\"content\":{\"zh_CN\":\"得分 {score}\"}}",
                "condition_tag", "{\"filterRow\":[{\"fieldName\":\"score\",\"compareType\":\"LT\",\"value\":[{\"value\":\"80\"}]}]}");
        scheme = save(s);
    }

    @AfterEach
    void switchOff() {
        // Turns the cached switch off again, because the cache outlives the test and later tests
        // expect the refusal that comes with it off.
        ParamConfigUtil.setCacheBooleanParamConfig(SWITCH, false);
    }

    /**
     * Goes through the string form so an int gives an exact BigDecimal with scale 0, e.g. dec(60)
     * is 60 and dec("59.99") stays 59.99.
     */
    static BigDecimal dec(Object v) {
        return new BigDecimal(String.valueOf(v));
    }

    /**
     * Uses compareTo, so 70 and 70.00 count as equal; assertEquals on BigDecimal would also
     * compare scale.
     */
    static void eq(Object expected, BigDecimal actual) {
        assertEquals(0, dec(expected).compareTo(actual), expected + " <> " + actual);
    }

    /**
     * Wraps an expression in the JSON filter form; the expression is inserted unescaped, so it
     * must not contain double quotes.
     */
    static String f(String expr) {
        return "{\"expression\":\"" + expr + "\"}";
    }

    static long id(DynamicObject o) {
        return o.getLong("id");
    }

    /**
     * Collects primary-key values in argument order, for the service calls and filters that take a
     * list of ids.
     */
    static List<Object> ids(DynamicObject... objs) {
        List<Object> l = new ArrayList<>();
        for (DynamicObject o : objs) {
            l.add(o.getPkValue());
        }
        return l;
    }

    /**
     * Each amount becomes one billentry row with quantity 1, all on a saved, audited-status order
     * for the given supplier.
     */
    DynamicObject po(String no, DynamicObject sup, int... amounts) {
        DynamicObject po = create("pm_purorderbill", "billno", no, "billstatus", "C", "supplier", sup);
        for (int a : amounts) {
            row(po, "billentry", "amount", dec(a), "qty", BigDecimal.ONE);
        }
        return save(po);
    }

    /** A check item over the amount indicator; subs are (condition, item score, level) triples. */
    DynamicObject item(String number, String method, int weight, Object... subs) {
        DynamicObject ci = create("pbd_check_item", "number", number, "name", number, "enable", "1", "type", "1",
                "assessmentmethod", method, "risklevelscore", rls, "dim", dim);
        DynamicObject e = row(ci, "entryentity", "indicator", ind, "isscore", true, "weight", dec(weight));
        for (int k = 0; k < subs.length; k += 3) {
            row(e, "subentryentity", "filtercondition1_tag", f((String) subs[k]), "filtercondition1", subs[k],
                    "itemscore", dec(subs[k + 1]), "checkresult1", subs[k + 2]);
        }
        return save(ci);
    }

    /**
     * Runs a check item for one supplier through check service variant "1", with the target loaded
     * as id, number and name. It asserts that the result's dimension value is the supplier's pk
     * and that there is exactly one entry result, then returns that entry.
     */
    PbdCheckItemEntryResult check(DynamicObject item, DynamicObject supplier) {
        PbdCheckInput in = new PbdCheckInput();
        in.setTargetFormId("bd_supplier");
        in.setTargetObj(QueryServiceHelper.queryOne("bd_supplier", "id,number,name", new QFilter("id", "=", id(supplier)).toArray()));
        PbdCheckItemResult res = PbdBusinessFactory.serviceOf(PbdCheckService.class, "1")
                .check(PbdMonitorModelBuilder.getCheckItemById(id(item)), in);
        assertEquals(supplier.getPkValue(), res.getDimValue());
        assertEquals(1, res.getCheckItemEntryResultList().size());
        return res.getCheckItemEntryResultList().get(0);
    }

    /**
     * Checks both the id and the name of the grade, so a result carrying the right id with a
     * mismatched name still fails.
     */
    void level(DynamicObject grade, PbdCheckItemEntryResult r) {
        assertEquals(id(grade), r.getResultId());
        assertEquals(grade.getString("name"), r.getResultName());
    }

    /**
     * Counts every stored monitor result with no filter, which tests use to show that a refused
     * run saved nothing.
     */
    int storedResults() {
        return QueryServiceHelper.query("pbd_monitor_result", "id", null).size();
    }

    /** A stored result of the scheme for the supplier, created daysAgo, whose control result carries the fingerprint. */
    DynamicObject stored(DynamicObject supplier, String fingerprint, int daysAgo) {
        return save("pbd_monitor_result", "monitorscheme", scheme, "targetid", String.valueOf(id(supplier)),
                "targetno", supplier.getString("number"), "cfmstatus", "A", "score", dec(70),
                "createtime", new Date(System.currentTimeMillis() - daysAgo * 86_400_000L), "ctrlresult_tag", ctrlTag(fingerprint));
    }

    /** The control result monitorCtrl writes on a result, carrying the scheme's fingerprint. */
    static String ctrlTag(String fingerprint) {
        PbdMonitorCtrlResult ctrl = new PbdMonitorCtrlResult();
        ctrl.setSchemeFingerprint(fingerprint);
        ctrl.setOperation("audit");
        ctrl.setOpenAI(true);
        return JSON.toJSONString(ctrl);
    }

    /**
     * S001 totals 180 and matches amt >= 150, giving 90 at mid with no abnormal indicator. S002
     * totals 120 and gets 40 at high, and high counts as one abnormal indicator.
     */
    @Test
    void weightedCheckItem() {
        PbdCheckItemEntryResult r1 = check(ciw, s1);
        eq(90, r1.getItemscore());
        level(gMid, r1);
        // Compared with assertEquals, so the scale of the indicator result must match dec(180)
        // exactly.
        assertEquals(dec(180), r1.getResultDetails().get(0).getIndicatorResult().getResult());
        assertEquals(0, r1.getAbnormalIndicatorcount());
        PbdCheckItemEntryResult r2 = check(ciw, s2);
        eq(40, r2.getItemscore());
        level(gHigh, r2);
        assertEquals(1, r2.getAbnormalIndicatorcount());
    }

    @Test
    void totalDeductionVetoNotHitAndRuleCombination() {
        // base 100 (the largest valuefrom) plus the matched item score
        PbdCheckItemEntryResult t1 = check(cit, s1);
        // S001: 100 - 30 = 70, and the level comes from the band holding 70, [60,100) mid, not
        // from the matched sub's high grade.
        eq(70, t1.getItemscore());
        level(gMid, t1);
        assertEquals(1, t1.getAbnormalIndicatorcount());
        PbdCheckItemEntryResult t2 = check(cit, s2);
        // S002: 120 <= 150 deducts 0, so 100 falls in [100,101) low.
        eq(100, t2.getItemscore());
        level(gLow, t2);
        // a SCORE_ZERO veto on the matched standard zeroes the item score
        DynamicObject vetoed = item("CIV", "3", 100, "amt > 150", -30, gHigh);
        DynamicObject sub = vetoed.getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity").get(0);
        sub.set("veto", true);
        sub.set("vetostrategy", "1");
        PbdCheckItemEntryResult v = check(save(vetoed), s1);
        // The veto zeroes the score, 0 falls in the high band, and the detail is marked as vetoed.
        eq(0, v.getItemscore());
        level(gHigh, v);
        assertTrue(v.getResultDetails().get(0).isVeto());
        // no standard matched: not hit; no weight on the indicator: score 100
        PbdCheckItemEntryResult n = check(item("CIN", "1", 100, "amt > 1000", 90, gLow), s1);
        assertEquals(PbdCheckItemEntryResult.NOT_HIT_RESULT_ID, n.getResultId());
        assertEquals("未检出", n.getResultName());
        // Indicator weight 0: the item's 90 is not used, the score stays 100, and 100 maps to low.
        PbdCheckItemEntryResult u = check(item("CIU", "1", 0, "amt >= 150", 90, gMid), s1);
        eq(100, u.getItemscore());
        level(gLow, u);
        // rule combination: true takes the entry's result, false the inverted one
        DynamicObject rule = create("pbd_check_item", "number", "CIR", "enable", "1", "type", "1", "assessmentmethod", "2",
                "risklevelscore", rls, "dim", dim);
        row(rule, "checkentry", "bizobject", eSup, "checkresult", gHigh, "invertedresult", gLow, "filtercondition_tag", f("amt > 150"));
        PbdCheckItemEntryResult c1 = check(save(rule), s1);
        assertTrue(c1.isResult());
        level(gHigh, c1);
        // The value expression shows the condition with the supplier's computed amount filled in.
        assertEquals("180 > 150", c1.getValueExpr());
        // The saved item is reused here; S002's 120 makes the condition false, so the inverted
        // grade low applies.
        PbdCheckItemEntryResult c2 = check(rule, s2);
        assertFalse(c2.isResult());
        level(gLow, c2);
    }

    @Test
    void apiRunsOneCheckItemAndChecksItsInput() {
        // Same CIT run as in the direct check, but looked up by item number and by a field/value
        // pair on the target form.
        PbdCheckItemApiQueryService api = PbdBusinessFactory.serviceOf(PbdCheckItemApiQueryService.class);
        PbdCheckItemResult r = api.executeCheckItem("CIT", "bd_supplier", "number", "S001");
        eq(70, r.getScore());
        assertEquals(1, r.getAbnormalCount());
        assertEquals("中风险", r.getRiskLevelName());
        // The dimension value name is the supplier's name, SA for S001.
        assertEquals("SA", r.getDimValueName());
        // Second supplier named SA, so a lookup by name finds two rows.
        save("bd_supplier", "number", "S003", "name", "SA");
        // Disabled item and an item of type 2, used in the error cases below.
        save("pbd_check_item", "number", "OFF", "enable", "0", "type", "1", "dim", dim);
        save("pbd_check_item", "number", "THR", "enable", "1", "type", "2", "dim", dim);
        // Each case is expected error code, item number, field and value: blank value, unknown
        // item, disabled item, type 2 item, unknown field, no matching supplier, and a name shared
        // by two suppliers.
        String[][] cases = {{"pbd.100013", "CIW", "number", " "}, {"pbd.400010", "NOPE", "number", "S001"},
                {"pbd.400010", "OFF", "number", "S001"}, {"pbd.500001", "THR", "number", "S001"},
                {"pbd.100014", "CIW", "bogus", "S001"}, {"pbd.400011", "CIW", "number", "S999"},
                {"pbd.400012", "CIW", "name", "SA"}};
        for (String[] c : cases) {
            PbdCheckItemApiException e = assertThrows(PbdCheckItemApiException.class,
                    () -> api.executeCheckItem(c[1], "bd_supplier", c[2], c[3]));
            // The case is passed as the assertion message, so a failure names the row that broke.
            assertEquals(c[0], e.getErrorCode().getCode(), Arrays.toString(c));
        }
    }

    @Test
    void monitorIsRefusedBySwitchThenLicence() {
        // Loads the scheme model by number; it exposes the form id of the business object and both
        // weighted entries.
        PbdMonitorScheme found = PbdMonitorModelBuilder.getMonitorByFilter(new QFilter("number", "=", "SCH1"));
        assertEquals("bd_supplier", found.getBizObjectFormId());
        assertEquals(2, found.getMonitorSchemeEntryList().size());
        PbdMonitorParam param = new PbdMonitorParam(found, ids(s1));
        // With the switch off, the refusal mentions the exclusive permission, before any licence
        // check.
        KDBizException off = assertThrows(KDBizException.class, () -> service.monitor(param));
        assertTrue(off.getMessage().contains("专属权限"), off.getMessage());
        ParamConfigUtil.setCacheBooleanParamConfig(SWITCH, true);
        // With the switch on, the run gets further and is refused for the missing licence.
        KDBizException refused = assertThrows(KDBizException.class, () -> service.monitor(param));
        assertTrue(refused.getMessage().startsWith(LICENCE), refused.getMessage());
    }

    @Test
    void earlyWarningSourceEndsInRefusal() {
        // Switch on, so a schedule that names a scheme reaches the monitor and its licence
        // refusal.
        ParamConfigUtil.setCacheBooleanParamConfig(SWITCH, true);
        PbdMonitorEarlyWarnDataSource source = new PbdMonitorEarlyWarnDataSource();
        List<QFilter> filters = new ArrayList<>();
        KDBizException refused = assertThrows(KDBizException.class,
                () -> source.getData("pbd_monitor_result", filters, new EarlyWarnContext("WS1")));
        assertTrue(refused.getMessage().startsWith(LICENCE));
        // a blank schedule id runs nothing; a schedule no scheme names gives no rows
        assertTrue(source.getData("pbd_monitor_result", filters, new EarlyWarnContext(" ")).isEmpty());
        assertTrue(source.getData("pbd_monitor_result", filters, new EarlyWarnContext("WS9")).isEmpty());
        // The list passed in holds one filter after these calls, so the source adds to the
        // caller's filter list.
        assertEquals(1, filters.size());
    }

    @Test
    void scheduledTaskEndsInRefusal() {
        // Switch on, so a known scheme number reaches the licence refusal instead of the switch
        // refusal.
        ParamConfigUtil.setCacheBooleanParamConfig(SWITCH, true);
        PbdMonitorExeTask task = new PbdMonitorExeTask();
        // A mutable HashMap is passed rather than the immutable result of Map.of.
        Map<String, Object> params = new HashMap<>(Map.of("monitornumber", "SCH1"));
        KDBizException refused = assertThrows(KDBizException.class, () -> task.execute(RequestContext.get(), params));
        assertTrue(refused.getMessage().startsWith(LICENCE));
        // a missing parameter or an unknown number ends the task silently
        task.execute(RequestContext.get(), new HashMap<>());
        task.execute(RequestContext.get(), new HashMap<>(Map.of("monitornumber", "NOPE")));
        // Neither the refused run nor the silent ones saved a result.
        assertEquals(0, storedResults());
    }

    @Test
    void apiRunEndsInRefusalAndChecksItsInput() {
        // Switch on, so the refusal comes from the licence; the API reports it as an error map
        // rather than throwing.
        ParamConfigUtil.setCacheBooleanParamConfig(SWITCH, true);
        PbdMonitorApiQueryService api = PbdBusinessFactory.serviceOf(PbdMonitorApiQueryService.class);
        Map<String, Object> byNumber = api.executeMonitor("SCH1", "S001");
        // The licence refusal comes back as INTERNAL_ERROR with the message in the error entry.
        assertEquals("INTERNAL_ERROR", byNumber.get("errorCode"));
        assertTrue(String.valueOf(byNumber.get("error")).contains(LICENCE));
        assertEquals("INTERNAL_ERROR", api.executeMonitorByQuery("SCH1", "bd_supplier", "name", "SB").get("errorCode"));
        assertEquals(0, storedResults());
        // Makes the name SA ambiguous, for the duplicated-query case below.
        save("bd_supplier", "number", "S003", "name", "SA");
        assertEquals("SCHEME_NOT_FOUND", api.executeMonitor("NOPE", "S001").get("errorCode"));
        assertEquals("TARGET_OBJ_NOT_FOUND", api.executeMonitor("SCH1", "S999").get("errorCode"));
        assertEquals("QUERY_FIELD_INVALID", api.executeMonitorByQuery("SCH1", "bd_supplier", "bogus", "SA").get("errorCode"));
        assertEquals("TARGET_OBJ_QUERY_DUPLICATED", api.executeMonitorByQuery("SCH1", "bd_supplier", "name", "SA").get("errorCode"));
    }

    @Test
    void saveResultsReplacesUnconfirmedOnes() {
        // the result the monitor would build for s1 from CIW alone: 90 x 60% = 54
        PbdCheckItemEntryResult hit = check(ciw, s1);
        // Hand-builds what a run would produce, with the same entry result nested under the
        // entry's check-item result.
        PbdCheckItemResult itemResult = new PbdCheckItemResult();
        itemResult.setCheckItemEntryResultList(List.of(hit));
        PbdMonitorResultEntry entry = new PbdMonitorResultEntry();
        entry.setCheckItemId(id(ciw));
        entry.setCheckResultId(hit.getResultId());
        entry.setDimValue(id(s1));
        entry.setItemscore(hit.getItemscore());
        entry.setWeight(dec(60));
        entry.setCheckItemResult(itemResult);
        PbdMonitorResult result = new PbdMonitorResult();
        result.setSchemeId(id(scheme));
        result.setTargetObjectId(id(s1));
        result.setItemscore(dec(54));
        // High is given because 54 falls in the [0,60) band.
        result.setRisklevel(id(gHigh));
        result.getMonitorResultEntryList().add(entry);
        // Key is the target id followed by the scheme id as text, e.g. target 7 and scheme 12 give
        // "712"; both saved rows share it.
        String key = id(s1) + String.valueOf(id(scheme));
        // This row has no confirm status, so the save replaces it; the row in status B below is
        // kept.
        DynamicObject old = save("pbd_monitor_result", "monitorscheme", scheme, "key", key);
        DynamicObject confirmed = save("pbd_monitor_result", "monitorscheme", scheme, "key", key, "cfmstatus", "B");

        List<Object> saved = service.saveMonitorResults(List.of(result));
        assertNull(BusinessDataServiceHelper.loadSingle(old.getPkValue(), "pbd_monitor_result"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(confirmed.getPkValue(), "pbd_monitor_result"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(saved.get(0), "pbd_monitor_result");
        assertEquals(String.valueOf(id(s1)), row.getString("targetid"));
        assertEquals(key, row.getString("key"));
        // The expected organisation id is the one the save fills in within the test environment.
        assertEquals(100000L, row.getLong("org_id"));
        eq(54, row.getBigDecimal("score"));
        assertEquals(id(gHigh), row.getLong("result_id"));
        DynamicObject e = row.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(String.valueOf(id(s1)), e.getString("dimvalueid"));
        // The entry's confirmed result is the check-item result, mid, while the overall result is
        // high from the 54 band.
        assertEquals(id(gMid), e.getLong("confirmresult_id"));
        eq(60, e.getBigDecimal("checkitemweight"));
        DynamicObject sub = e.getDynamicObjectCollection("subentryentity").get(0);
        // The indicator value 180 is stored as text on the sub-entry along with its level.
        assertEquals("180", sub.getString("indicatorresult"));
        assertEquals(id(gMid), sub.getLong("indicatorlevel_id"));
    }

    @Test
    void reuseTakesTheNewestMatchingResultWithinValidity() {
        PbdMonitorScheme sch = PbdMonitorModelBuilder.getMonitorById(id(scheme));
        // Fingerprint of the scheme as loaded; stored results must carry this value to be
        // reusable.
        String fp = PbdSchemeFingerprint.computeForSchemeModel(sch);
        stored(s1, fp, 3);
        // the newest is the one the monitor saved, with the control result monitorCtrl wrote on it
        PbdMonitorResult saved = new PbdMonitorResult();
        saved.setSchemeId(id(scheme));
        saved.setTargetObjectId(id(s1));
        // Saved through the service now, so its createtime is newer than the three-day-old row for
        // S001.
        DynamicObject newest = BusinessDataServiceHelper.loadSingle(service.saveMonitorResults(List.of(saved)).get(0), "pbd_monitor_result");
        newest.set("ctrlresult_tag", ctrlTag(fp));
        save(newest);
        // For S002, the newer row has another fingerprint and the matching one is 10 days old,
        // past the 7-day validity, so S002 gets nothing.
        stored(s2, "changed-scheme", 1);
        stored(s2, fp, 10);
        // Only S001 is reused, mapped from its pk to the newest matching result's id.
        assertEquals(Map.of(s1.getPkValue(), id(newest)), service.tryReuseMonitorResults(sch, new HashSet<>(ids(s1, s2))));
        // the reused result's openAI follows the scheme (off)
        String tag = BusinessDataServiceHelper.loadSingle(newest.getPkValue(), "pbd_monitor_result").getString("ctrlresult_tag");
        assertFalse(JSON.parseObject(tag, PbdMonitorCtrlResult.class).isOpenAI());
        // With validity 0, even the result saved moments ago is too old to reuse.
        sch.setValidityDays(0);
        assertTrue(service.tryReuseMonitorResults(sch, new HashSet<>(ids(s1))).isEmpty());
    }

    @Test
    void controlFromReusedResultAndRefusalForNewTargets() {
        String fp = PbdSchemeFingerprint.computeForSchemeModel(PbdMonitorModelBuilder.getMonitorById(id(scheme)));
        // One-day-old stored result with score 70 and the current fingerprint, which the submit
        // control can reuse.
        DynamicObject reused = stored(s1, fp, 1);
        PbdMonitorCtrlParam param = new PbdMonitorCtrlParam();
        param.setBizObjectNumber("bd_supplier");
        param.setOperation("submit");
        param.setTargets(List.of(BusinessDataServiceHelper.loadSingle(s1.getPkValue(), "bd_supplier")));
        List<PbdMonitorCtrlResult> ctrl = service.monitorCtrl(param);
        assertEquals(1, ctrl.size());
        PbdMonitorCtrlResult c = ctrl.get(0);
        // 70 < 80 meets the control condition, so the submit is controlled with the message
        // templates filled in.
        assertTrue(c.isCtrl());
        assertEquals("S001 风险", c.getTitle());
        assertEquals("得分 70", c.getContent());
        assertEquals(id(reused), c.getResultId());
        assertEquals(fp, c.getSchemeFingerprint());
        // monitorCtrl writes the control result back on the reused result, including the title.
        DynamicObject written = BusinessDataServiceHelper.loadSingle(reused.getPkValue(), "pbd_monitor_result");
        assertEquals("S001 风险", written.getString("ctrlresult"));
        // the written control result now matches fingerprint and operation: it is answered as stored,
        // though the result's score no longer meets the condition
        written.set("score", dec(90));
        save(written);
        assertEquals("S001 风险", service.monitorCtrl(param).get(0).getTitle());
        // s2 has no reusable result: it goes to the monitor, whose refusal is logged and the scheme skipped
        ParamConfigUtil.setCacheBooleanParamConfig(SWITCH, true);
        List<String> warnings = new ArrayList<>();
        // Captures records from the service implementation's java.util.logging logger; it is
        // removed in finally so no other test collects them.
        Handler handler = new Handler() {
            public void publish(LogRecord r) { warnings.add(r.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        Logger logger = Logger.getLogger(PbdMonitorServiceImpl.class.getName());
        logger.addHandler(handler);
        try {
            param.setTargets(List.of(BusinessDataServiceHelper.loadSingle(s2.getPkValue(), "bd_supplier")));
            // The refused scheme is skipped, so there is no control result at all for S002.
            assertTrue(service.monitorCtrl(param).isEmpty());
        } finally {
            logger.removeHandler(handler);
        }
        assertTrue(warnings.stream().anyMatch(w -> w.contains(LICENCE)), warnings.toString());
        // Only the result saved at the start of this test is stored; the refused run added none.
        assertEquals(1, storedResults());
    }

    @Test
    void bandsScheduleAndBillRegister() {
        // bands are half-open: [from, to)
        assertEquals(id(gHigh), PbdMonitorSchemeHelper.getResult(id(rls), dec("59.99")));
        // 60 is the lower edge of mid, so it is no longer high; 100 likewise falls in low.
        assertEquals(id(gMid), PbdMonitorSchemeHelper.getResult(id(rls), dec(60)));
        assertEquals(id(gLow), PbdMonitorSchemeHelper.getResult(id(rls), dec(100)));
        // 101 is the upper edge of the last band, so no band matches and the result is 0.
        assertEquals(0L, PbdMonitorSchemeHelper.getResult(id(rls), dec(101)));
        // schedule: the scheme's own plan first, else the given one
        save("sch_schedule", "id", 501L, "number", "SC1");
        scheme.set("sheduleplanid", "501");
        save(scheme);
        // The scheme's own plan 501 exists, so the answer is true even though 509 is given.
        assertTrue(PbdMonitorSchemeHelper.isExistSchedule(id(scheme), "509"));
        // No scheme has id 1, so the given 509 is used, and no schedule 509 exists.
        assertFalse(PbdMonitorSchemeHelper.isExistSchedule(1L, "509"));
        // bill register: created once, with the audited, enabled control dimensions
        DynamicObject dimSup = save("pbd_controldimension", "number", "SUP", "status", "C", "enable", "1");
        // Disabled dimension, left out of the register's entries.
        save("pbd_controldimension", "number", "OLD", "status", "C", "enable", "0");
        Long register = PbdMonitorSchemeHelper.getBillentity("pm_purorderbill");
        // A second call returns the same register rather than creating another.
        assertEquals(register, PbdMonitorSchemeHelper.getBillentity("pm_purorderbill"));
        DynamicObject reg = BusinessDataServiceHelper.loadSingle(register, "pbd_billregister");
        assertEquals("pm_purorderbill_001", reg.getString("number"));
        assertEquals(id(dimSup), reg.getDynamicObjectCollection("entryentity").get(0).getLong("dimension_id"));
        assertEquals(1, reg.getDynamicObjectCollection("entryentity").size());
        assertNull(PbdMonitorSchemeHelper.getPbdscheme(register));
        assertFalse(PbdMonitorSchemeHelper.isExistPbdscheme("pm_purorderbill"));
        // A scheme in the monitor group that points at the register, after which both lookups find
        // it.
        DynamicObject ctrlScheme = save("pbd_scheme", "number", "CS1", "billentity", register, "group", PbdMonitorSchemeHelper.monitorschemegrop);
        assertEquals(id(ctrlScheme), PbdMonitorSchemeHelper.getPbdscheme(register));
        assertTrue(PbdMonitorSchemeHelper.isExistPbdscheme("pm_purorderbill"));
    }

    @Test
    void filterFingerprintAndStoredControlResults() {
        // Filter billno IN (PO1, PO2), combined with the id set {PO2, PO3}: only PO2 is in both.
        String billnoIn = "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"IN\",\"value\":[{\"value\":\"PO1\"},{\"value\":\"PO2\"}]}]}";
        DynamicObjectCollection bills = PbdSchemeFitlerHelper.getBills(billnoIn, "pm_purorderbill", new HashSet<>(ids(po2, po3)), "id,billno");
        assertEquals(1, bills.size());
        assertEquals("PO2", bills.get(0).getString("billno"));
        // the fingerprint ignores entry order and trailing zeros, and follows weights
        String fp = PbdSchemeFingerprint.computeForScheme(scheme);
        // Same items with the entries in reverse order and 40.00 in place of 40, expected to give
        // the same fingerprint.
        DynamicObject same = create("pbd_monitor_scheme", "number", "SCH2", "bizobject", eSup, "risklevelscore", rls);
        row(same, "entryentity", "checkitem", cit, "weight", dec("40.00"));
        row(same, "entryentity", "checkitem", ciw, "weight", dec(60));
        assertEquals(fp, PbdSchemeFingerprint.computeForScheme(save(same)));
        // Changes the first entry's weight from 40 to 50 in memory; the fingerprint is computed
        // from the changed object.
        same.getDynamicObjectCollection("entryentity").get(0).set("weight", dec(50));
        assertNotEquals(fp, PbdSchemeFingerprint.computeForScheme(same));
        // stored control results by target id (as text), only for enabled schemes
        stored(s1, fp, 1);
        // Results are keyed by the target id as a string, not by the numeric pk.
        assertEquals(fp, PbdMonitorUtil.getCtrlResultByTargetIds(ids(s1)).get(String.valueOf(id(s1))).getSchemeFingerprint());
        // Once the scheme is disabled, its stored control results are no longer returned.
        scheme.set("enable", "0");
        save(scheme);
        assertTrue(PbdMonitorUtil.getCtrlResultByTargetIds(ids(s1)).isEmpty());
    }
}
