/*
 * Checks two bill controls by calling process with a scheme, a bill form, a set of bill ids and
 * optional unsaved bill data, then comparing the whole answer map. The map has one entry per bill
 * number holding either success or a failure type and message; the monitor control also adds
 * customparams. setUp saves three suppliers and two materials in groups G1 and G2, and each test
 * adds its own orders, monitor results or supplier aptitudes. The risk-control switch is turned
 * off after every test because one test turns it on in the shared parameter cache.
 */
package kd.scm.pbd.business.bdcontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.scm.common.util.ParamConfigUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.bdcontrol.service.AptitudeExpireControl;
import kd.scm.pbd.business.bdcontrol.service.PbdMonitorSchemeControl;
import kd.scm.pbd.business.monitor.model.PbdMonitorParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorResult;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;
import kd.scm.pbd.business.monitor.service.impl.PbdMonitorServiceImpl;

/**
 * The monitor-scheme and aptitude-expiry controls as the bill-control host calls them: process(scheme, bill form, bill ids, bill data).
 * Suppliers: A has an expired aptitude, B a valid one, C a valid one but an expired class aptitude (group G1).
 */
class BdControlJobsTest {

    private static final String PO = "pm_purorderbill";
    /**
     * One day in milliseconds, held as a long so that days * DAY in daysAgo is computed in long
     * arithmetic; a negative day count gives a future date.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Bill filter that keeps only bills whose billstatus equals C.
     */
    private static final String APPROVED = "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"EQUAL\","
            + "\"value\":[{\"value\":\"C\"}],\"logic\":\"0\"}]}";
    /**
     * Risk filter matching monitor results with a score below 60, so scores of 40 and 30 count as
     * risky and 80 does not.
     */
    private static final String RISKY = "{\"filterRow\":[{\"fieldName\":\"score\",\"compareType\":\"LT\","
            + "\"value\":[{\"value\":\"60\"}],\"logic\":\"0\"}]}";

    private long sA;
    private long sB;
    private long sC;
    private long m1;
    private long m2;
    /**
     * G1 is kept because the aptitude data ties a class attachment row to it.
     */
    private long g1;

    @BeforeEach
    void setUp() {
        PbdTestData.reset();
        sA = PbdTestData.save("bd_supplier", "number", "A").getLong("id");
        sB = PbdTestData.save("bd_supplier", "number", "B").getLong("id");
        sC = PbdTestData.save("bd_supplier", "number", "C").getLong("id");
        g1 = PbdTestData.save("bd_materialgroup", "number", "G1").getLong("id");
        long g2 = PbdTestData.save("bd_materialgroup", "number", "G2").getLong("id");
        m1 = material(g1);
        m2 = material(g2);
    }

    @AfterEach
    void switchOff() {
        ParamConfigUtil.setCacheBooleanParamConfig("enablePurRiskControl", false);
    }

    // ---- monitor-scheme control ----

    @Test
    void controlsBillsByTheirRecentResults() {
        long ms = PbdTestData.save("pbd_monitor_scheme", "number", "MS", "openai", true).getLong("id");
        long po1 = order("PO1", "C", sA, m1);
        long po2 = order("PO2", "C", sB, m1);
        long po3 = order("PO3", "A", sB, m1);
        // Results are dated 0, 1 and 5 days back. PO1's 40 is recent and risky, PO2's 80 from one
        // day ago is recent and safe, and PO2's 30 is too old to count.
        long r1 = result(ms, po1, "40", 0);
        long r2 = result(ms, po2, "80", 1);
        result(ms, po2, "30", 5);
        // With mode 2, a risky bill gets messageType error; the next test shows mode 1 giving
        // warning.
        DynamicObject scheme = scheme("2", APPROVED, RISKY);

        // All three bills are saved, so no bill data is passed.
        Map<?, ?> res = new PbdMonitorSchemeControl().process(scheme, PO, ids(po1, po2, po3), null);
        // PO3 is not approved, so the scheme's bill filter leaves it out; PO2's older risky result is past 3 days.
        assertEquals(Map.of("PO1", fail("error", "供应商存在风险"), "PO2", Map.of("success", true),
                "customparams", Map.of("monitorresultids", List.of(r1, r2), "aiparams", Map.of(r1, true))), res);
    }

    @Test
    void warningModeUnsavedBillsAndBillsWithoutResult() {
        // This scheme is enabled, in status C and bound to the purchase-order entity; the last
        // step relies on it when the form's monitor schemes are looked up.
        long ms = PbdTestData.save("pbd_monitor_scheme", "number", "MS", "enable", "1", "status", "C",
                "bizobject", PbdTestData.save("bos_entityobject", "number", PO)).getLong("id");
        long po1 = order("PO1", "C", sA, m1);
        result(ms, po1, "40", 0);
        assertEquals(fail("warning", "供应商存在风险"),
                new PbdMonitorSchemeControl().process(scheme("1", "", RISKY), PO, ids(po1), null).get("PO1"));
        // An unsaved bill (id 0 or not stored) gets only the custom params.
        Map<String, Object> empty = Map.of("customparams", Map.of("monitorresultids", List.of(), "aiparams", Map.of()));
        assertEquals(empty, new PbdMonitorSchemeControl().process(scheme("1", "", RISKY), PO, ids(0L), null));
        assertEquals(empty, new PbdMonitorSchemeControl().process(scheme("1", "", RISKY), PO, ids(42L), null));
        // No bill passes the bill filter: nothing at all.
        long po2 = order("PO2", "A", sA, m1);
        assertEquals(Map.of(), new PbdMonitorSchemeControl().process(scheme("1", APPROVED, RISKY), PO, ids(po2), null));
        // A bill without a recent result is analysed with the form's monitor schemes: the monitor is refused.
        long po3 = order("PO3", "C", sB, m1);
        // Turning on enablePurRiskControl in the parameter cache lets PO3, which has no recent
        // result, reach the monitor. The thrown message is then checked for PRO_SRMRISK.
        ParamConfigUtil.setCacheBooleanParamConfig("enablePurRiskControl", true);
        KDBizException e = assertThrows(KDBizException.class,
                () -> new PbdMonitorSchemeControl().process(scheme("1", "", RISKY), PO, ids(po1, po3), null));
        assertTrue(e.getMessage().contains("PRO_SRMRISK"), e.getMessage());
    }

    @Test
    void controlsABillByTheResultItsAnalysisJustSaved() throws Exception {
        // Only a scheme for the purchase-order entity is saved, with no monitor results, so PO1
        // has no recent result and must go through an analysis.
        PbdTestData.save("pbd_monitor_scheme", "number", "MS", "enable", "1", "status", "C",
                "bizobject", PbdTestData.save("bos_entityobject", "number", PO));
        long po1 = order("PO1", "C", sA, m1);
        // Begins behind the licence: the monitor answers the bill's result as its own steps give it.
        PbdMonitorService behindLicence = new PbdMonitorServiceImpl() {
            @Override
            public List<PbdMonitorResult> monitor(PbdMonitorParam param) {
                PbdMonitorResult result = new PbdMonitorResult();
                result.setSchemeId(param.getSchemeId());
                result.setTargetObjectId(param.getTargetObjectIds().get(0));
                // 44.4 is below the threshold of 60, so the result saved from this answer is
                // expected to make PO1 fail.
                result.setItemscore(new BigDecimal("44.4"));
                return List.of(result);
            }
        };
        // PbdBusinessFactory's private static serviceMap is opened by reflection and its
        // PbdMonitorService entry is replaced. put returns the previous service, and the finally
        // block puts it back so other tests see the registered one.
        Field field = PbdBusinessFactory.class.getDeclaredField("serviceMap");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Class<?>, Object> services = (Map<Class<?>, Object>) field.get(null);
        Object monitor = services.put(PbdMonitorService.class, behindLicence);
        try {
            Map<?, ?> res = new PbdMonitorSchemeControl().process(scheme("2", "", RISKY), PO, ids(po1), null);
            // The saved result's id is not known in advance, so it is read back as the only
            // pbd_monitor_result row; setUp's reset leaves no other rows.
            long saved = QueryServiceHelper.queryOne("pbd_monitor_result", "id", null).getLong("id");
            assertEquals(Map.of("PO1", fail("error", "供应商存在风险"),
                    "customparams", Map.of("monitorresultids", List.of(saved), "aiparams", Map.of(saved, false))), res);
        } finally {
            services.put(PbdMonitorService.class, monitor);
        }
    }

    // ---- aptitude-expiry control ----

    @Test
    void failsSavedBillsWithExpiredAptitude() {
        aptitudes();
        long po1 = order("PO1", "C", sA, m1);
        long po2 = order("PO2", "C", sB, m1);
        // The register names supplier, org and billentry.material as bill fields. Without the
        // new-version parameter, A's aptitude row that ended ten days ago fails PO1, and B's row
        // ending ten days ahead lets PO2 pass.
        Map<?, ?> res = new AptitudeExpireControl().process(aptitudeScheme(PO, "2", "supplier", "org",
                "billentry.material"), PO, ids(po1, po2), null);
        assertEquals(Map.of("PO1", fail("error", "资质已过期"), "PO2", Map.of("success", true)), res);
    }

    @Test
    void newVersionLongTermClassesWarningAndUnsavedBills() {
        aptitudes();
        // Saving enablenewsrmversion as Y switches the expectations to the attachment rows and
        // class attachment rows instead of the aptitude rows.
        PbdTestData.save("pur_updateparamconfig", "paramkey", "enablenewsrmversion", "paramvalue", "Y");
        long po1 = order("PO1", "C", sA, m1);
        long po2 = order("PO2", "C", sB, m2);
        // C's G1 class row is expired, while its M2 row is expired but long-term, so PO3 (material
        // m1) warns and PO4 (material m2) passes.
        long po3 = order("PO3", "C", sC, m1);
        long po4 = order("PO4", "C", sC, m2);
        // No org field is given, so the register gets only supplier and material rows.
        DynamicObject scheme = aptitudeScheme(PO, "1", "supplier", null, "billentry.material");
        // New version: A's attachment is long-term, B's is expired, C's class G1 (material m1) is expired.
        assertEquals(Map.of("PO1", Map.of("success", true), "PO2", fail("warning", "资质已过期"),
                "PO3", fail("warning", "资质已过期"), "PO4", Map.of("success", true)),
                new AptitudeExpireControl().process(scheme, PO, ids(po1, po2, po3, po4), null));

        // Unsaved bills are read from the bill data, each with its own materials.
        DynamicObjectCollection bills = new DynamicObjectCollection();
        bills.add(bill(PO, "N1", sC, m1));
        bills.add(bill(PO, "N2", sC, m2));
        // The only id passed is 0, so each bill is taken from the collection, and the answer is
        // keyed by that bill's own number.
        assertEquals(Map.of("N1", fail("warning", "资质已过期"), "N2", Map.of("success", true)),
                new AptitudeExpireControl().process(scheme, PO, ids(0L), bills));

        // Suppliers on the entry rows of an unsaved bill.
        String req = "pm_requirapplybill";
        // The requisition carries its supplier on each entry row, so the register's supplier field
        // is billentry.supplier. B's expired attachment makes N3 warn, and A's long-term one lets
        // N4 pass.
        DynamicObject n3 = PbdTestData.create(req, "billno", "N3");
        PbdTestData.row(n3, "billentry", "supplier", sB, "material", m2);
        DynamicObject n4 = PbdTestData.create(req, "billno", "N4");
        PbdTestData.row(n4, "billentry", "supplier", sA, "material", m2);
        bills = new DynamicObjectCollection();
        bills.add(n3);
        bills.add(n4);
        assertEquals(Map.of("N3", fail("warning", "资质已过期"), "N4", Map.of("success", true)),
                new AptitudeExpireControl().process(aptitudeScheme(req, "1", "billentry.supplier", null,
                        "billentry.material"), req, ids(0L), bills));
    }

    // ---- data ----

    private static Set<Object> ids(Object... ids) {
        // A LinkedHashSet keeps the ids in the order given.
        return new LinkedHashSet<>(List.of(ids));
    }

    private static Map<String, Object> fail(String type, String message) {
        // A mutable HashMap with the three failure keys; Map equality compares it with the
        // control's answer by content.
        Map<String, Object> m = new HashMap<>();
        m.put("success", false);
        m.put("messageType", type);
        m.put("message", message);
        return m;
    }

    private static Date daysAgo(int days) {
        // A negative day count gives a future date, so daysAgo(-10) is ten days ahead.
        return new Date(System.currentTimeMillis() - days * DAY);
    }

    private long material(long group) {
        // Materials are saved with only a group; masterid is then set to their own id and they are
        // saved again.
        DynamicObject m = PbdTestData.save("bd_material", "group", group);
        m.set("masterid", m.getLong("id"));
        return PbdTestData.save(m).getLong("id");
    }

    private static DynamicObject bill(String form, String billno, long supplier, long material) {
        DynamicObject o = PbdTestData.create(form, "billno", billno, "supplier", supplier);
        PbdTestData.row(o, "billentry", "material", material);
        return o;
    }

    private static long order(String billno, String status, long supplier, long material) {
        DynamicObject o = bill(PO, billno, supplier, material);
        o.set("billstatus", status);
        return PbdTestData.save(o).getLong("id");
    }

    private static long result(long scheme, long bill, String score, int daysAgo) {
        // targetid stores the bill id as text, and modifytime sets how old the result is.
        return PbdTestData.save("pbd_monitor_result", "monitorscheme", scheme, "targetid", String.valueOf(bill),
                "score", new BigDecimal(score), "modifytime", daysAgo(daysAgo)).getLong("id");
    }

    private static DynamicObject scheme(String mode, String billFilter, String riskFilter) {
        // Control mode, tooltip, bill filter and risk filter go into an unsaved scheme. The
        // tooltip becomes the message in every expected failure.
        return PbdTestData.create("pbd_scheme", "controlmode", mode, "tooltips", "供应商存在风险",
                "filtergridtext_tag", billFilter, "filterpagenew_tag", riskFilter);
    }

    /** A bill register of the form naming the supplier, org and material fields, and a scheme over it. */
    private static DynamicObject aptitudeScheme(String form, String mode, String supplier, String org, String material) {
        DynamicObject reg = PbdTestData.create("pbd_billregister", "number", form + "_001");
        // A null field name leaves that dimension out of the register, as the org is left out in
        // the new-version test.
        String[][] dims = {{"bd_supplier", supplier}, {"bos_org", org}, {"bd_material", material}};
        for (String[] dim : dims) {
            if (dim[1] != null) {
                // Each dimension gets its base-data entity record and a control dimension pointing
                // at it before the register row is added.
                long type = PbdTestData.save("bos_entityobject", "number", dim[0]).getLong("id");
                long d = PbdTestData.save("pbd_controldimension", "number", dim[0], "basedatatype", type).getLong("id");
                PbdTestData.row(reg, "entryentity", "dimension", d, "billfield", dim[1]);
            }
        }
        return PbdTestData.create("pbd_scheme", "controlmode", mode, "tooltips", "资质已过期",
                "billentity", PbdTestData.save(reg).getLong("id"));
    }

    /** Old version: A expired, B and C valid. New version: A long-term, B expired, C valid but class G1 expired. */
    private void aptitudes() {
        DynamicObject a = PbdTestData.create("srm_supplier", "supplier", sA);
        PbdTestData.row(a, "entry_aptitude", "dateto", daysAgo(10));
        // A's attachment has expired but is flagged long-term, so only the new version treats A as
        // valid.
        PbdTestData.row(a, "attachentry", "attdateto", daysAgo(10), "longterm", true);
        DynamicObject b = PbdTestData.create("srm_supplier", "supplier", sB);
        PbdTestData.row(b, "entry_aptitude", "dateto", daysAgo(-10));
        PbdTestData.row(b, "attachentry", "attdateto", daysAgo(1));
        DynamicObject c = PbdTestData.create("srm_supplier", "supplier", sC);
        PbdTestData.row(c, "entry_aptitude", "dateto", daysAgo(-10));
        PbdTestData.row(c, "attachentry", "attdateto", daysAgo(-10));
        // C has two class rows: one by group G1 that expired two days ago, and one by material M2
        // that has also expired but is flagged long-term.
        PbdTestData.row(c, "materialclassattentry", "materialclass", g1, "clsattdateto", daysAgo(2));
        PbdTestData.row(c, "materialclassattentry", "material", m2, "clsattdateto", daysAgo(2), "clslongterm", true);
        // Suppliers are saved only after all their rows are added, so each save stores the
        // complete entries.
        PbdTestData.save(a);
        PbdTestData.save(b);
        PbdTestData.save(c);
    }
}
