/*
 * Drives the report query filters over a fixed set of suppliers, materials, groups, orders and two
 * indicators. Each test checks three things: the parsed configs, the params each wrap writes, and
 * the QFilter each fill stores in the context's filter map under the indicator id followed by the
 * field. Every filter check is also run against the stored orders through picked, so a condition
 * is judged by the order ids it really selects. Within a test the helpers must run in the order
 * context, wrapAndFill, reset, because fill reads params written by wrap and reset reads params
 * after a JSON round trip.
 */
package kd.scm.pbd.business.analyserpt;

import static kd.scm.pbd.PbdTestData.create;
import static kd.scm.pbd.PbdTestData.row;
import static kd.scm.pbd.PbdTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.DynamicObjectDataModel;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.business.analyserpt.builder.AnalyseCardBuilder;
import kd.scm.pbd.business.analyserpt.builder.AnalyseQueryConfigUtils;
import kd.scm.pbd.business.analyserpt.filter.PbdCategoryQueryFilter;
import kd.scm.pbd.business.analyserpt.filter.PbdEndTimeQueryFilter;
import kd.scm.pbd.business.analyserpt.filter.PbdFRGCategoryAmountQueryFilter;
import kd.scm.pbd.business.analyserpt.filter.PbdSingleOriginSupplierQueryFilter;
import kd.scm.pbd.business.analyserpt.filter.PbdStartTimeQueryFilter;
import kd.scm.pbd.business.analyserpt.filter.PbdTailOrderSourceQueryFilter;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfigItem;

/**
 * Analysis-report query filters, run as the report engine runs them: configs parsed from the report's
 * filter rows and ordered by priority, then wrap (panel -> params), fill (params -> filterMap), reset (params ->
 * panel). Stored rows: suppliers S1, S2; materials M1-M3; groups G1 {M1}, G2 {M2, M3} of the "mcm" standard and
 * G3 {M3} of another standard; orders (supplier, date, status, entry material, amount, source):
 * P1 S1 03-01 C M1 30000 mal_order; P2 S1 03-10 C M2 50000 -; P3 S2 02-25 C M2 20000 mal_order;
 * P4 S2 02-20 C M3 10000 -; P5 S2 03-15 A M1 999999 -.
 */
class AnalyseReportJobsTest {

    private static final String PO = "pm_purorderbill";
    /**
     * Class name of the category filter, used as the filter class column of a filter row.
     */
    private static final String CATEGORY = PbdCategoryQueryFilter.class.getName();

    /**
     * Ids of the saved suppliers, materials, groups, the mcm standard and indicators I1 and I2;
     * setUp assigns them again before every test.
     */
    private long s1, s2, m1, m2, m3, g1, g2, g3, mcm, i1, i2;
    /**
     * Order ids P1 to P5, plus the single entry ids of P2, P3 and P4, which the category-amount
     * filter is expected to return.
     */
    private long p1, p2, p3, p4, p5, e2, e3, e4;
    /**
     * The unsaved panel whose values the filters read and write. model wraps this same object, so
     * a value set through either one is seen by both.
     */
    private DynamicObject panel;
    private IDataModel model;

    @BeforeEach
    void setUp() throws Exception {
        PbdTestData.reset();
        s1 = save("bd_supplier", "number", "S1").getLong("id");
        s2 = save("bd_supplier", "number", "S2").getLong("id");
        m1 = material("M1");
        m2 = material("M2");
        m3 = material("M3");
        // Only this standard carries the mcm app number, and the tests expect the category filters
        // to ignore groups classified under any other standard.
        mcm = save("bd_materialgroupstandard", "number", "PL", "appnumber", "mcm").getLong("id");
        long other = save("bd_materialgroupstandard", "number", "JB").getLong("id");
        g1 = save("bd_materialgroup", "number", "G1").getLong("id");
        g2 = save("bd_materialgroup", "number", "G2").getLong("id");
        g3 = save("bd_materialgroup", "number", "G3").getLong("id");
        // M3 sits in G2 under mcm and in G3 under the other standard, so choosing G3 alone is
        // expected to add no material.
        detail(g1, m1, mcm);
        detail(g2, m2, mcm);
        detail(g2, m3, mcm);
        detail(g3, m3, other);
        // P5 is the only order whose status is not C, and it has a very large amount. Filters that
        // read audited orders are expected to skip it, while plain field filters still pick it.
        p1 = order(s1, "2024-03-01", "C", m1, 30000, "mal_order");
        p2 = order(s1, "2024-03-10", "C", m2, 50000, "");
        p3 = order(s2, "2024-02-25", "C", m2, 20000, "mal_order");
        p4 = order(s2, "2024-02-20", "C", m3, 10000, "");
        p5 = order(s2, "2024-03-15", "A", m1, 999999, "");
        // Each order has exactly one entry, so the single billentry.id returned by the query is
        // that entry.
        e2 = entryOf(p2);
        e3 = entryOf(p3);
        e4 = entryOf(p4);
        // Both indicators point at the purchase-order object through its saved entity record.
        long form = save("bos_entityobject", "number", PO).getLong("id");
        i2 = save("pbd_indicator", "number", "I2", "bizobject", form).getLong("id");
        // I1's stored condition keeps only supplier S1, so before replacement its first filter
        // picks P1 and P2. I2 becomes its sub-indicator through the entry row.
        DynamicObject ind = create("pbd_indicator", "number", "I1", "bizobject", form, "filtercondition_tag",
                "{\"filterRow\":[{\"leftBracket\":\"\",\"fieldName\":\"supplier\",\"compareType\":\"EQUAL\","
                        + "\"value\":[{\"value\":\"" + s1 + "\"}],\"rightBracket\":\"\",\"logic\":\"0\"}]}");
        row(ind, "entryentity", "subindicator", i2);
        i1 = save(ind).getLong("id");
        // The panel is never saved; the filters see it only through the data model.
        panel = create("mcm_analysepanel");
        model = new DynamicObjectDataModel(panel);
    }

    @Test
    void queryConfigAndReplaceIndicatorFilter() {
        // Each row lists the property, filter type and filter class, then indicator and field
        // pairs. The supplier row names I1 twice, so I1 gets two items and I2 gets one.
        PbdAnalyseQueryContext ctx = context(
                new Object[]{"supplier", "1", "", i1, "supplier", i2, "supplier", i1, "supplier"},
                new Object[]{"startdate", "2", "", i1, "biztime"},
                new Object[]{"enddate", "3", CATEGORY, i1, "biztime"},
                new Object[]{"category", "", CATEGORY, i1, "billentry.material"},
                new Object[]{"org", "", "", i1, "org"});
        List<PbdQueryConfig> configs = ctx.getMcmQueryConfigs();
        PbdQueryConfig supplier = configs.get(0);
        assertEquals("supplier", supplier.getQueryProperty());
        assertEquals(List.of(i1, i2), supplier.getMcmDimQueryConfigs().stream().map(PbdDimQueryConfig::getIndicatorId).collect(Collectors.toList()));
        assertEquals(2, supplier.getMcmDimQueryConfigs().get(0).getPbdQueryConfigItems().size());
        PbdQueryConfigItem item = supplier.getMcmDimQueryConfigs().get(1).getPbdQueryConfigItems().get(0);
        assertEquals("supplier", item.getField());
        assertEquals("supplier-name", item.getFieldName());
        // Type 2 yields a start-time filter, and a class name alone yields that class. The org row
        // has neither, so its filter is null and wrapAndFill skips it.
        assertInstanceOf(PbdStartTimeQueryFilter.class, configs.get(1).getQueryFilter());
        // the type's filter wins over a configured class
        assertSame(PbdEndTimeQueryFilter.class, configs.get(2).getQueryFilter().getClass());
        assertInstanceOf(PbdCategoryQueryFilter.class, configs.get(3).getQueryFilter());
        assertNull(configs.get(4).getQueryFilter());

        // Choosing S2 on the panel makes the fill build supplier in (S2), which picks P3, P4 and
        // P5.
        model.setValue("supplier", new Object[]{s2});
        wrapAndFill(ctx);
        PbdIndicator indicator = PbdIndicatorModelBuilder.create().getIndicatorById(i1);
        // Before replacement, I1's stored condition still selects S1's orders.
        assertEquals(Set.of(p1, p2), picked(indicator.getFilters().get(0)));
        AnalyseQueryConfigUtils.replaceIndicatorFilter(ctx, indicator);
        // I1's stored supplier condition is replaced, its condition json dropped; sub-indicator I2 gets the filter added
        assertEquals(1, indicator.getFilters().size());
        assertEquals(Set.of(p3, p4, p5), picked(indicator.getFilters().get(0)));
        assertNull(indicator.getFilterConditionJson());
        PbdIndicator sub = indicator.getSubIndicators().get(0);
        // assertSame shows the sub-indicator receives the very QFilter instance held in the filter
        // map, keyed by I2's id followed by the field name.
        assertSame(ctx.getFilterMap().get(i2 + "supplier"), sub.getFilters().get(0));
        assertEquals(Set.of(p3, p4, p5), picked(sub.getFilters().get(0)));
    }

    @Test
    void cardLayout() {
        // The second card leaves out h and y, and the expectations below show both parsed as 0.
        List<AnalyseCard> cards = AnalyseCardBuilder.buildListFromJson(
                "[{\"h\":4,\"i\":\"amount\",\"w\":6,\"x\":0,\"y\":0},{\"i\":\"count\",\"w\":3,\"x\":6}]");
        assertEquals(2, cards.size());
        AnalyseCard a = cards.get(0);
        assertEquals(List.of(4, "amount", 6, 0, 0), List.of(a.getH(), a.getI(), a.getW(), a.getX(), a.getY()));
        AnalyseCard b = cards.get(1);
        assertEquals(List.of(0, "count", 3, 6, 0), List.of(b.getH(), b.getI(), b.getW(), b.getX(), b.getY()));
    }

    @Test
    void baseDataAndCategoryFilters() {
        PbdAnalyseQueryContext ctx = context(
                new Object[]{"supplier", "1", "", i1, "supplier"},
                new Object[]{"category", "", CATEGORY, i1, "billentry.material"});
        model.setValue("supplier", new Object[]{s2});
        model.setValue("category", new Object[]{g1, g3});
        wrapAndFill(ctx);
        // Wrap stores the chosen supplier ids as a list under the panel property name.
        assertEquals(List.of(s2), ctx.getParams().get("supplier"));
        assertFilter(ctx, i1 + "supplier", "in", Set.of(s2), p3, p4, p5);
        // G3 belongs to another standard: only G1's material M1 counts
        assertFilter(ctx, i1 + "billentry.material", "in", Set.of(m1), p1, p5);

        // After reset, the supplier key is gone from params, and both multi-selects are written
        // back to the panel in their original order.
        reset(ctx);
        assertFalse(ctx.getParams().containsKey("supplier"));
        assertEquals(List.of(s2), ids(panel, "supplier"));
        assertEquals(List.of(g1, g3), ids(panel, "category"));
    }

    @Test
    void startAndEndDates() throws Exception {
        PbdAnalyseQueryContext ctx = context(
                new Object[]{"startdate", "2", "", i1, "biztime"},
                new Object[]{"enddate", "3", "", i1, "biztime"});
        // The times of day are chosen so the test can show wrap widening the range: 10:30 on the
        // start day should become 00:00:00.000, and 08:00 on the end day should become
        // 23:59:59.999.
        panel.set("startdate", time("2024-03-05 10:30:00.000"));
        panel.set("enddate", time("2024-03-14 08:00:00.000"));
        wrapAndFill(ctx);
        Date start = time("2024-03-05 00:00:00.000");
        Date end = time("2024-03-14 23:59:59.999");
        assertEquals(start, ctx.getParams().get("startdate"));
        assertEquals(end, ctx.getParams().get("enddate"));
        // Both bounds live in one QFilter stored under I1 plus biztime: the start is the top
        // condition and the end is nested beneath it.
        QFilter f = ctx.getFilterMap().get(i1 + "biztime");
        assertEquals(List.of("biztime", ">=", start), List.of(f.getProperty(), f.getCP(), f.getValue()));
        QFilter nested = f.getNests(false).get(0).getFilter();
        assertEquals(List.of("biztime", "<=", end), List.of(nested.getProperty(), nested.getCP(), nested.getValue()));
        // Only P2 falls inside the range. P5 is later than the end day, while P1, P3 and P4 are
        // earlier than the start day.
        assertEquals(Set.of(p2), picked(f));

        // a second fill does not add the bounds again
        AnalyseQueryConfigUtils.fillQueryCondition(ctx);
        assertEquals(1, f.getNests(true).size());

        // Reset turns the millisecond values from the JSON round trip back into dates on the
        // panel.
        reset(ctx);
        assertEquals(start, panel.getDate("startdate"));
        assertEquals(end, panel.getDate("enddate"));
    }

    @Test
    void singleOriginSupplier() throws Exception {
        PbdAnalyseQueryContext ctx = context(
                new Object[]{"supnum", "", PbdSingleOriginSupplierQueryFilter.class.getName(), i1, "id"},
                new Object[]{"startdate", "2", "", i1, "biztime"});
        // The start date, type 2, sorts ahead of the supplier-count filter even though it is
        // listed second. Its wrap therefore runs first, and its value is already in params when
        // the count runs.
        assertEquals("startdate", ctx.getMcmQueryConfigs().get(0).getQueryProperty());
        panel.set("startdate", time("2024-03-01 12:00:00.000"));
        // A supnum of 1 asks for groups with one supplier among audited orders from the start date
        // on; params then hold the matching order ids, not group ids.
        panel.set("supnum", 1);
        wrapAndFill(ctx);
        // audited orders from 03-01: G1 {P1: S1}, G2 {P2: S1} -> one supplier each (P3 of S2 is older, P5 not audited)
        assertEquals(Set.of(p1, p2), ctx.getParams().get("supnum"));
        assertFilter(ctx, i1 + "id", "in", Set.of(p1, p2), p1, p2);

        // Changing the panel to 5 before reset shows that reset writes back the wrapped value 1
        // from params.
        panel.set("supnum", 5);
        reset(ctx);
        assertEquals(1, panel.getInt("supnum"));
    }

    @Test
    void categoryAmount() {
        PbdAnalyseQueryContext ctx = context(
                new Object[]{"amountfrom", "", PbdFRGCategoryAmountQueryFilter.class.getName(), i1, "billentry.id"},
                new Object[]{"category", "", CATEGORY, i1, "billentry.material"});
        model.setValue("category", new Object[]{g1, g2});
        // The range runs from 3.01 to 8 in units of 10000. G1's total of 3.00 falls below it and
        // G2's 8.00 is kept, which shows the upper bound is inclusive.
        panel.set("amountfrom", new BigDecimal("3.01"));
        panel.set("amountto", new BigDecimal("8"));
        wrapAndFill(ctx);
        // audited amounts / 10000: G1 = 3.00 (P1), G2 = 5 + 2 + 1 = 8.00 (P2, P3, P4)
        assertEquals(Set.of(e2, e3, e4), ctx.getParams().get("amountfrom-filter"));
        // Filtering billentry.id on G2's entry ids picks the three orders those entries belong to.
        assertFilter(ctx, i1 + "billentry.id", "in", Set.of(e2, e3, e4), p2, p3, p4);
    }

    @Test
    void tailOrderSource() {
        PbdAnalyseQueryContext ctx = context(
                new Object[]{"ordersource", "", PbdTailOrderSourceQueryFilter.class.getName(), i1, "id"},
                new Object[]{"supplier", "1", "", i1, "supplier", i2, "supplier"});
        model.setValue("supplier", new Object[]{s2});
        panel.set("ordersource", "not_mal_order");
        // Only wrap runs here, so the test can show the tail-source filter builds its condition
        // during wrap. Both rows have a filter, so no null check is needed.
        for (PbdQueryConfig config : ctx.getMcmQueryConfigs()) {
            config.getQueryFilter().wrapPbdAnalyseQuery(ctx, config, model);
        }
        // S2's orders with an entry not from the mall: P4, P5; I1's supplier filter is folded in, I2's cleared
        assertEquals(Set.of(i1 + "id"), ctx.getFilterMap().keySet());
        assertFilter(ctx, i1 + "id", "in", Set.of(p4, p5), p4, p5);
        // its own fill adds nothing over it
        AnalyseQueryConfigUtils.fillQueryCondition(ctx);
        assertFilter(ctx, i1 + "id", "in", Set.of(p4, p5), p4, p5);
    }

    @Test
    void checksEmptySelectionsAndDates() {
        // Supplier is left empty, material is set to M1 through the model, org and the end date
        // are left empty, and plaindate is a type 2 date set to now on createtime.
        PbdAnalyseQueryContext ctx = context(
                new Object[]{"supplier", "1", "", i1, "supplier"},
                new Object[]{"material", "1", "", i1, "billentry.material"},
                new Object[]{"org", "1", "", i1, "org"},
                new Object[]{"enddate", "3", "", i1, "biztime"},
                new Object[]{"plaindate", "2", "", i1, "createtime"});
        model.setValue("material", m1);
        panel.set("plaindate", new Date());
        wrapAndFill(ctx);
        // empty optional multi-select and end date, and a date without region type 1, add nothing;
        // the empty required single select filters on -1
        assertEquals(Set.of("material", "org"), ctx.getParams().keySet());
        assertEquals(Set.of(i1 + "billentry.material", i1 + "org"), ctx.getFilterMap().keySet());
        assertFilter(ctx, i1 + "billentry.material", "in", Set.of(m1), p1, p5);
        // An empty required org becomes org in (-1), so the condition picks no order rather than
        // dropping out.
        assertFilter(ctx, i1 + "org", "in", Set.of(-1L));

        reset(ctx);
        // The single-select material comes back as a plain id in material_id, while org and the
        // end date stay null.
        assertEquals(m1, panel.getLong("material_id"));
        assertNull(panel.get("org"));
        assertNull(panel.get("enddate"));
        assertFalse(ctx.getParams().containsKey("org"));
    }

    @Test
    void checksPreExecutingFilterNotLastAndNoStandard() {
        PbdAnalyseQueryContext ctx = context(
                new Object[]{"amountfrom", "", PbdFRGCategoryAmountQueryFilter.class.getName(), i1, "billentry.id"},
                new Object[]{"supnum", "", PbdSingleOriginSupplierQueryFilter.class.getName(), i1, "id"});
        // No start date is configured, so the count runs over audited orders of all dates. G1 has
        // only S1 (P1), while G2 has S1 through P2 and S2 through P3 and P4, so G2 drops out.
        panel.set("supnum", 1);
        wrapAndFill(ctx);
        // the amount filter is not last: it does nothing; the supplier-count filter (all dates) keeps G1 only
        assertFalse(ctx.getParams().containsKey("amountfrom-filter"));
        assertEquals(Set.of(i1 + "id"), ctx.getFilterMap().keySet());
        assertFilter(ctx, i1 + "id", "in", Set.of(p1), p1);

        // without a standard for "mcm" no group qualifies
        DynamicObject standard = BusinessDataServiceHelper.loadSingle(mcm, "bd_materialgroupstandard");
        standard.set("appnumber", "");
        save(standard);
        ctx = context(new Object[]{"supnum", "", PbdSingleOriginSupplierQueryFilter.class.getName(), i1, "id"});
        wrapAndFill(ctx);
        // The filter is still stored, but with an empty id list, so it picks no order at all.
        assertFilter(ctx, i1 + "id", "in", Set.of());
    }

    // --- the engine's run and the test's rows ---

    /** Saves a report whose filter rows are {property, type, class, indicator, field, indicator, field, ...}. */
    private PbdAnalyseQueryContext context(Object[]... filterRows) {
        // The report is saved and then reloaded before parsing, so the configs come from stored
        // rows rather than from the objects built here.
        DynamicObject report = create("mcm_analyserpt", "number", "R1");
        for (Object[] r : filterRows) {
            DynamicObject filterRow = row(report, "filterentry", "propertykey", r[0], "filtertype", r[1], "filterclass", r[2]);
            for (int i = 3; i < r.length; i += 2) {
                // Each field name is the field key followed by -name, which the config test
                // checks.
                row(filterRow, "subentryentity", "indicator", r[i], "field", r[i + 1], "fieldname", r[i + 1] + "-name");
            }
        }
        save(report);
        PbdAnalyseQueryContext ctx = new PbdAnalyseQueryContext();
        for (DynamicObject filterRow : BusinessDataServiceHelper.loadSingle(report.getPkValue(), "mcm_analyserpt")
                .getDynamicObjectCollection("filterentry")) {
            ctx.getMcmQueryConfigs().add(AnalyseQueryConfigUtils.parseQueryConfig(filterRow));
        }
        // A null filter counts as priority 0. List.sort is stable, so rows with equal priority
        // keep their saved order.
        ctx.getMcmQueryConfigs().sort(Comparator.comparingInt(c -> c.getQueryFilter() == null ? 0 : c.getQueryFilter().getPriority()));
        return ctx;
    }

    private void wrapAndFill(PbdAnalyseQueryContext ctx) {
        for (PbdQueryConfig config : ctx.getMcmQueryConfigs()) {
            // Configs without a filter are skipped. fillQueryCondition runs once, after every wrap
            // has written its params.
            if (config.getQueryFilter() != null) {
                config.getQueryFilter().wrapPbdAnalyseQuery(ctx, config, model);
            }
        }
        AnalyseQueryConfigUtils.fillQueryCondition(ctx);
    }

    /** The host keeps the query's params as JSON until the panel is reset (dates come back as ms). */
    private void reset(PbdAnalyseQueryContext ctx) {
        // parseObject gives back a fastjson JSONObject, so each filter's reset reads JSON types
        // rather than the original values. Reset calls every config's filter without a null check,
        // so every row in a test that resets needs a filter.
        ctx.setParams(JSON.parseObject(JSON.toJSONString(ctx.getParams())));
        for (PbdQueryConfig config : ctx.getMcmQueryConfigs()) {
            config.getQueryFilter().resetPbdAnalyseQuery(ctx, config, model);
        }
    }

    /** The filter under the key is "field cp values" and picks exactly the given orders. */
    private void assertFilter(PbdAnalyseQueryContext ctx, String key, String cp, Set<?> values, Long... orders) {
        QFilter f = ctx.getFilterMap().get(key);
        assertEquals(cp, f.getCP());
        // Values are compared as a set, so the order of the filter's list and any duplicates in it
        // do not matter.
        assertEquals(values, new HashSet<>(QFilter.asList(f.getValue())));
        assertEquals(Set.of(orders), picked(f));
    }

    private Set<Long> picked(QFilter filter) {
        // Runs the filter against the purchase-order form and collects the ids into a set, so each
        // order counts once.
        return QueryServiceHelper.query(PO, "id", new QFilter[]{filter}).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    private static List<Long> ids(DynamicObject obj, String mulField) {
        // Multi-select values are read from each row's fbasedataid_id, in row order.
        return obj.getDynamicObjectCollection(mulField).stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    private long material(String number) {
        DynamicObject m = save("bd_material", "number", number);
        // The first save assigns the id; masterid is then set to that same id and the material is
        // saved again.
        m.set("masterid", m.getLong("id"));
        return save(m).getLong("id");
    }

    private void detail(long group, long material, long standard) {
        save("bd_materialgroupdetail", "group", group, "material", material, "standard", standard);
    }

    private long order(long supplier, String date, String status, long material, int amount, String src) throws Exception {
        // The bill number is built from the date, which is unique across the five orders. Each
        // order gets one entry carrying the material, amount and source.
        DynamicObject o = create(PO, "billno", "PO-" + date, "supplier", supplier, "biztime", time(date + " 09:00:00.000"),
                "billstatus", status);
        row(o, "billentry", "material", material, "curamountandtax", new BigDecimal(amount), "srcbillentity", src);
        return save(o).getLong("id");
    }

    private static long entryOf(long order) {
        return QueryServiceHelper.queryOne(PO, "billentry.id", new QFilter[]{new QFilter("id", "=", order)}).getLong("billentry.id");
    }

    private static Date time(String text) throws Exception {
        // Parsing uses the JVM default time zone, so the day bounds in the date test are local
        // midnight and the local end of day.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text);
    }
}
