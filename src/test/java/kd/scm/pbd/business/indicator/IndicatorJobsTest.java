/*
 * Runs the indicator services on three saved purchase orders and checks their results as flat text
 * trees. Indicators, dims and orders are rebuilt before every test; indicator() saves a
 * pbd_indicator whose formula, dims and options are then changed and saved again, and model()
 * reloads it through the model builder before each calculation. Services are looked up by type
 * through PbdBusinessFactory, so one test can run a base indicator and then a composite that
 * reuses its cached result. The helpers at the end turn results, split periods and filtered
 * queries into strings so that each expected value can be traced by hand from the order data.
 */
package kd.scm.pbd.business.indicator;

import static kd.scm.pbd.PbdTestData.create;
import static kd.scm.pbd.PbdTestData.row;
import static kd.scm.pbd.PbdTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.CRFormula;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.formula.model.PbdCRFormula;
import kd.scm.pbd.business.formula.service.PbdFormulaCalService;
import kd.scm.pbd.business.formula.service.impl.PbdDefaultFormulaCalServiceImpl;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimEntry;
import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimSplitParam;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorCalContext;
import kd.scm.pbd.business.indicator.model.PbdIndicatorCalExtContext;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.model.PbdPostFilter;
import kd.scm.pbd.business.indicator.service.PbdDimSplitService;
import kd.scm.pbd.business.indicator.service.PbdIndicatorExtensionService;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;
import kd.scm.pbd.business.indicator.service.impl.PbdDimSplitByMaterialCategoryService;
import kd.scm.pbd.business.indicator.service.impl.PbdIndicatorExtensionSupplierRelateService;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;
import kd.scm.pbd.business.indicator.util.PbdPostFilterExecutor;

/**
 * Indicator jobs on purchase orders saved in the store:
 * PO1 2024-01-15 SA [Bolt 100 qty 4, Nut 50 qty 1], PO2 2024-02-10 SB [Bolt 200 qty 5], PO3 2024-02-20 SA [Gear 30 qty 10].
 */
class IndicatorJobsTest {

    /**
     * Form number of the purchase orders that every base indicator and dim maps to.
     */
    private static final String PO = "pm_purorderbill";
    /**
     * Parses the fixed order times; dates in the split tests are parsed the same way.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The entity record for the order form; base indicators use it as their business object and
     * dims map their field on it.
     */
    private DynamicObject ePo;
    /**
     * Supplier SA, which owns PO1 and PO3.
     */
    private DynamicObject sa;
    private DynamicObject sb;
    /**
     * Materials used on the order lines; each one is its own material dim value.
     */
    private DynamicObject bolt;
    private DynamicObject nut;
    private DynamicObject gear;
    /**
     * The saved orders; the trial-run test takes their ids to restrict the rows that are read.
     */
    private DynamicObject po1;
    private DynamicObject po2;
    private DynamicObject po3;
    /**
     * Dims on the order's supplier, entry material and business time; indicator() gives every dim
     * the time dim "3", which makes dMonth split by month.
     */
    private DynamicObject dSup;
    private DynamicObject dMat;
    private DynamicObject dMonth;

    @BeforeEach
    void setUp() throws Exception {
        PbdTestData.reset();
        ePo = save("bos_entityobject", "number", PO, "name", "采购订单");
        sa = save("bd_supplier", "number", "S001", "name", "SA");
        sb = save("bd_supplier", "number", "S002", "name", "SB");
        bolt = save("bd_material", "number", "M1", "name", "Bolt");
        nut = save("bd_material", "number", "M2", "name", "Nut");
        gear = save("bd_material", "number", "M3", "name", "Gear");
        // Each four values after the remark make one order line: material, amount, quantity and
        // note.
        po1 = po("PO1", sa, "2024-01-15 10:00:00", "urgent", bolt, 100, 4, "urgent delivery", nut, 50, 1, "normal");
        po2 = po("PO2", sb, "2024-02-10 10:00:00", "x", bolt, 200, 5, "x");
        po3 = po("PO3", sa, "2024-02-20 10:00:00", "", gear, 30, 10, "");
        dSup = dim("supplier", "1", null, ePo, "supplier");
        dMat = dim("material", "1", null, ePo, "billentry.material");
        dMonth = dim("month", "2", null, ePo, "biztime");
    }

    // ---------------------------------------------------------------- basic indicator

    @Test
    void basicIndicatorSumsPerFieldDimAndCachesInContext() {
        // SA has 100 + 50 from PO1 and 30 from PO3, so 180; SB has 200 from PO2; the total is 380.
        DynamicObject amt = indicator("amt", "1", "SUM(billentry.amount)", dSup);
        PbdIndicatorResult r = service("1").calculate(model(amt));
        assertEquals("380 {SA=180, SB=200}", tree(r));
        PbdDimValue saValue = r.getDimResults().get(0).getDimValue();
        assertEquals(sa.getLong("id"), saValue.getValue());
        // The dim value carries the supplier id and also related fields such as the supplier
        // number.
        assertEquals("S001", saValue.getRelatedFieldValueMap().get("supplier.number"));

        DynamicObject orders = indicator("orders", "1", "count(billno)", dSup);
        // Counting bill numbers counts orders: SA has PO1 and PO3, SB has PO2.
        assertEquals("3 {SA=2, SB=1}", tree(service("1").calculate(model(orders))));
        // With at most two returned rows only PO1's two lines (100 + 50) are read, so the only
        // group is SA with 150.
        amt.set("maxreturndata", 2);
        save(amt);
        assertEquals("150 {SA=150}", tree(service("1").calculate(model(amt))));

        PbdIndicatorCalContext ctx = new PbdIndicatorCalContext();
        PbdIndicatorResult first = service("1").calculateWithContext(model(amt), ctx);
        // A second call with the same context returns the same object instead of calculating
        // again.
        assertSame(first, service("1").calculateWithContext(model(amt), ctx));
        // The cache key is the indicator id and the dim id joined by an underscore.
        assertEquals(Collections.singleton(amt.getLong("id") + "_" + dSup.getLong("id")), ctx.getKey2ResultMap().keySet());
    }

    // ---------------------------------------------------------------- composite indicator

    @Test
    void compositeMapsParentDimsOntoVariablesLevelByLevel() {
        // Both variables are split by the same two dims as the composite, so the formula can be
        // applied group by group.
        indicator("amt", "1", "SUM(billentry.amount)", dSup, dMat);
        indicator("qty", "1", "SUM(billentry.qty)", dSup, dMat);
        DynamicObject avg = indicator("avg", "2", "amt / qty", dSup, dMat);
        PbdIndicatorResult r = service("2").calculate(model(avg));
        // each variable keeps exactly the parent's two levels (supplier, material)
        assertEquals("19 {SA=12 {Bolt=25, Nut=50, Gear=3}, SB=40 {Bolt=40}}", tree(r));
        // The value expression shows the top-level variable values put into the formula: 380 over
        // a total quantity of 20.
        assertEquals("380 / 20", r.getValueExpr());
        assertEquals(2, r.getSubIndicatorResults().size());
    }

    @Test
    void compositeUsesVariablesAlreadyInSharedContext() {
        DynamicObject amt = indicator("amt", "1", "SUM(billentry.amount)");
        DynamicObject qty = indicator("qty", "1", "SUM(billentry.qty)");
        DynamicObject avg = indicator("avg", "2", "amt / qty");
        // The variables are listed on the composite's entryentity here, one row per sub-indicator.
        row(avg, "entryentity", "subindicator", amt);
        row(avg, "entryentity", "subindicator", qty);
        save(avg);
        PbdIndicatorCalContext ctx = new PbdIndicatorCalContext();
        // amt is calculated first into the same context, so the composite finds it already there.
        service("1").calculateWithContext(model(amt), ctx);
        // the cached amt result still takes part in the formula
        PbdIndicatorResult r = service("2").calculateWithContext(model(avg), ctx);
        // The composite's 19 is 380 / 20 with neither variable split.
        assertEquals("19", tree(r));
        assertEquals("380 / 20", r.getValueExpr());
    }

    // ---------------------------------------------------------------- trial run

    @Test
    void tryCalRestrictsToGivenDocuments() {
        DynamicObject amt = indicator("amt", "1", "SUM(billentry.amount)");
        indicator("qty", "1", "SUM(billentry.qty)");
        DynamicObject avg = indicator("avg", "2", "amt / qty");
        List<Object> ids23 = Arrays.asList(po2.getLong("id"), po3.getLong("id"));
        PbdIndicatorService base = service("1");

        // Only PO2 and PO3 are read: 200 + 30 = 230.
        assertEquals("230", tree((PbdIndicatorResult) tryCal(base, null, ids23, "indicatorId", amt.getLong("id"))));
        CRFormula qtyFormula = new CRFormula();
        qtyFormula.setExpression("SUM(billentry.qty)");
        // A formula passed in replaces the indicator's own one: quantities 5 + 10 = 15.
        assertEquals("15", tree((PbdIndicatorResult) tryCal(base, qtyFormula, ids23, "indicatorId", amt.getLong("id"))));
        String json = PbdIndicatorModelBuilder.create().indicator2Json(model(amt));
        // The indicator can also be given as model JSON under the key "indicator"; with only PO1
        // this gives 100 + 50 = 150.
        assertEquals("150", tree((PbdIndicatorResult) tryCal(base, null, List.of(po1.getLong("id")), "indicator", json)));
        // the composite's variables only read PO2
        assertEquals("40", tree((PbdIndicatorResult) tryCal(service("2"), null, List.of(po2.getLong("id")), "indicatorId", avg.getLong("id"))));

        // An unknown parameter key, an indicator id with no record and the default formula service
        // all give null.
        assertNull(tryCal(base, null, ids23, "other", 1));
        assertNull(tryCal(base, null, ids23, "indicatorId", 42L));
        assertNull(tryCal(service("2"), null, ids23, "indicatorId", 42L));
        assertNull(tryCal(new PbdDefaultFormulaCalServiceImpl(), null, ids23, "indicatorId", amt.getLong("id")));
    }

    // ---------------------------------------------------------------- time split

    @Test
    void timeSplitBuildsPeriodsWhoseFilterAndConditionAgree() throws Exception {
        // E1 and E2 lie one second apart on each side of the month boundary; the orders from setUp
        // fall in January and February and are not selected by these periods.
        save(PO, "billno", "E1", "biztime", TIME.parse("2024-03-31 23:59:59"));
        save(PO, "billno", "E2", "biztime", TIME.parse("2024-04-01 00:00:00"));
        List<Object> dates = Arrays.asList(TIME.parse("2024-03-30 08:00:00"), null, TIME.parse("2024-04-01 00:00:00"));
        // The null date is skipped, and by default periods come newest first.
        List<PbdDimFilter> months = timeSplit("3", dates, null);
        assertEquals("[2024-04, 2024-03]", names(months));
        // the last second of March belongs to March, under the filter and under its stored condition
        PbdIndicatorModelBuilder builder = PbdIndicatorModelBuilder.create();
        for (List<PbdDimFilter> periods : List.of(months, timeSplit("5", dates, null))) {
            for (PbdDimFilter f : periods) {
                String byFilter = billnos(f.getFilter());
                // The filter and the stored condition JSON it came from must select the same
                // bills, otherwise a split saved and read back would count different rows.
                assertEquals(byFilter, billnos(builder.buildFilterByJson(PO, f.getFilterConditionJson())));
                // Both April periods and the day 2024-04-01 select E2, the day 2024-03-30 selects
                // nothing, and the March month and the day 2024-03-31 select E1.
                assertEquals(f.getName().startsWith("2024-04") ? "[E2]" : f.getName().equals("2024-03-30") ? "[]" : "[E1]",
                        byFilter, f.getName());
            }
        }
        // The same dates grouped by other time dims: one year, two quarters and three days.
        assertEquals("[2024]", names(timeSplit("1", dates, null)));
        assertEquals("[2024-Q2, 2024-Q1]", names(timeSplit("2", dates, null)));
        assertEquals("[2024-04-01, 2024-03-31, 2024-03-30]", names(timeSplit("5", dates, null)));
        // Only the biztime part of the order-by matters here, and ASC makes the periods come
        // oldest first.
        assertEquals("[2024-03, 2024-04]", names(timeSplit("3", dates, "billno DESC,biztime ASC")));
        assertEquals("[2024-04, 2024-03]", names(timeSplit("3", dates, "biztime asc")));
        // An unknown time dim gives no periods, and so do dates that are all null.
        assertEquals("[]", names(timeSplit("9", dates, null)));
        assertEquals("[]", names(timeSplit("3", Arrays.asList((Object) null), null)));
        // A null parameter gives an empty list.
        assertTrue(splitService("2").split(null).isEmpty());
    }

    @Test
    void chainRatioComparesEachPeriodWithTheOlderOne() throws Exception {
        // PO4 adds an April month of 300, so the months are January 150, February 230 and April
        // 300.
        po("PO4", sb, "2024-04-05 10:00:00", "", nut, 300, 5, "");
        DynamicObject amt = indicator("amt", "1", "SUM(billentry.amount)", dMonth);
        amt.set("output", "3");
        save(amt);
        // periods come newest first; each ratio is against the previous (older) period
        assertEquals("null {2024-04=0.30434782608695654, 2024-02=0.5333333333333333, 2024-01=null}",
                tree(service("1").calculate(model(amt))));
        // With biztime ascending the periods are listed oldest first, but each ratio is still
        // taken against the older month.
        amt.set("orderbys_tag", "[{\"fieldName\":\"biztime\",\"sortType\":\"ASC\"}]");
        save(amt);
        assertEquals("null {2024-01=null, 2024-02=0.5333333333333333, 2024-04=0.30434782608695654}",
                tree(service("1").calculate(model(amt))));

        DynamicObject amtCal = indicator("amtcal", "1", "SUM(billentry.amount)", dMonth);
        DynamicObject qty = indicator("qty", "1", "SUM(billentry.qty)", dMonth);
        DynamicObject sum = indicator("sum", "2", "amtcal + qty", dMonth);
        sum.set("output", "3");
        save(sum);
        // the composite keeps the variables' period order (305, 245, 155 per month), not a hash order
        assertEquals("705 {2024-04=0.24489795918367346, 2024-02=0.5806451612903226, 2024-01=null}",
                tree(service("2").calculate(model(sum))));
    }

    // ---------------------------------------------------------------- filter and plug-in splits

    @Test
    void customFilterAndMaterialCategorySplits() {
        DynamicObject size = dim("size", "3", null, ePo, "billentry.amount");
        DynamicObject amt = indicator("amt", "1", "SUM(billentry.amount)");
        // The dim entry brings its own filters (Big at amount 100 or more, Small below 100)
        // instead of values read from the field.
        row(amt, "dimentry", "indicatordim", size, "dimfilters_tag", sizeFilters());
        save(amt);
        // Big is 100 + 200 = 300 and Small is 50 + 30 = 80.
        assertEquals("380 {Big=300, Small=80}", tree(service("1").calculate(model(amt))));
        PbdIndicatorDimEntry sizeEntry = model(amt).getIndicatorDimEntryList().get(0);
        PbdDimSplitParam param = new PbdDimSplitParam();
        param.setIndicatorDimEntry(sizeEntry);
        // The filter split returns the entry's own filter list, the same instance and not a copy.
        assertSame(sizeEntry.getDimFilters(), splitService("3").split(param));

        DynamicObject mcm = save("bd_materialgroupstandard", "number", "S1", "appnumber", "mcm");
        DynamicObject other = save("bd_materialgroupstandard", "number", "S2", "appnumber", "other");
        DynamicObject fasteners = save("bd_materialgroup", "number", "G1", "name", "Fasteners");
        DynamicObject parts = save("bd_materialgroup", "number", "G2", "name", "Parts");
        save("bd_materialgroupdetail", "group", fasteners, "material", bolt, "standard", mcm);
        save("bd_materialgroupdetail", "group", fasteners, "material", nut, "standard", mcm);
        save("bd_materialgroupdetail", "group", parts, "material", gear, "standard", mcm);
        // Bolt is also in Parts, but only under the standard whose appnumber is other, and that
        // grouping is not counted.
        save("bd_materialgroupdetail", "group", parts, "material", bolt, "standard", other);
        DynamicObject category = dim("category", "4", PbdDimSplitByMaterialCategoryService.class.getName(), ePo, "billentry.material");
        DynamicObject byCategory = indicator("bycat", "1", "SUM(billentry.amount)", category);
        PbdIndicatorResult r = service("1").calculate(model(byCategory));
        // Under the mcm standard, Fasteners has Bolt 100 + 200 and Nut 50, so 350, and Parts has
        // Gear 30.
        assertEquals("380 {Fasteners=350, Parts=30}", tree(r));
        assertEquals(fasteners.getLong("id"), r.getDimResults().get(0).getDimValue().getValue());

        // a plug-in named on the indicator's dim entry (not on the dim) splits, also when a composite re-targets it
        DynamicObject category2 = dim("category2", "4", null, ePo, "billentry.material");
        indicator("amtcat", "1", "SUM(billentry.amount)", category2);
        DynamicObject half = indicator("half", "2", "amtcat / 2");
        // Here the plug-in is named in the indicator's dim filters JSON, not on the dim record,
        // whose plugin field is null.
        row(half, "dimentry", "indicatordim", category2, "dimfilters_tag",
                "{\"plugin\":\"" + PbdDimSplitByMaterialCategoryService.class.getName() + "\"}");
        save(half);
        // Every group is halved: 380 / 2 = 190, 350 / 2 = 175 and 30 / 2 = 15.
        assertEquals("190 {Fasteners=175, Parts=15}", tree(service("2").calculate(model(half))));
    }

    // ---------------------------------------------------------------- post filters

    @Test
    void postFiltersKeepRowsWhoseFieldsCompare() {
        DynamicObject amt = indicator("amt", "1", "SUM(billentry.amount)", dSup);
        amt.set("postfilters_tag", "[{\"leftField\":\"billentry.note\",\"operator\":\"3\",\"rightField\":\"remark\"}]");
        save(amt);
        // The Nut line of PO1 (note normal, remark urgent) is dropped, so SA keeps 100 + 30 = 130
        // and SB keeps 200.
        assertEquals("330 {SA=130, SB=200}", tree(service("1").calculate(model(amt))));

        List<PbdPostFilter> onEntry = List.of(new PbdPostFilter("billentry.note", "5", "remark"));
        // Both compared fields are read, plus the row id of the level being compared: billentry.id
        // for an entry field, id for a header field.
        assertEquals(Set.of("billentry.note", "remark", "billentry.id"), PbdPostFilterExecutor.collectPostFilterFields(onEntry, PO));
        assertEquals(Set.of("billno", "remark", "id"),
                PbdPostFilterExecutor.collectPostFilterFields(List.of(new PbdPostFilter("billno", "1", "remark")), PO));
        // Under this operator no row is dropped, so all three orders remain.
        assertEquals("[PO1, PO2, PO3]", filtered(onEntry));
        // All three filters must hold for a row to stay; PO1 is dropped and PO2 and PO3 stay.
        assertEquals("[PO2, PO3]", filtered(List.of(new PbdPostFilter("billno", "2", "remark"), new PbdPostFilter("remark", "1", "billentry.note"),
                new PbdPostFilter("remark", "6", "billentry.note"))));
        // An unknown operator code drops nothing, and with this one no row compares, so nothing is
        // left.
        assertEquals("[PO1, PO2, PO3]", filtered(List.of(new PbdPostFilter("billno", "9", "remark"))));
        assertEquals("[]", filtered(List.of(new PbdPostFilter("billno", "1", "remark"))));
        DataSet ds = query();
        // Without post filters the same DataSet comes back, not a filtered copy.
        assertSame(ds, PbdPostFilterExecutor.filterDataSet(ds, new ArrayList<>(), PO));
    }

    // ---------------------------------------------------------------- result helpers

    @Test
    void resultHelpersConvertPerResultType() {
        // An array result is read from its first element.
        assertEquals(new BigDecimal("0.125"), PbdIndicatorUtil.parseResult(new Object[] {0.125}, "1"));
        // With this result type 2.5 is rounded to a whole 3.
        assertEquals(new BigDecimal("3"), PbdIndicatorUtil.parseResult("2.5", "2"));
        assertEquals(new BigDecimal("1.5"), PbdIndicatorUtil.parseResult(new BigDecimal("1.500"), "3"));
        // whole numbers keep scale 0, not scientific notation
        assertEquals("120", PbdIndicatorUtil.parseResult(new BigDecimal("1.2E+2"), "3").toString());
        assertEquals("280", PbdIndicatorUtil.parseResult(280).toString());
        // A text that cannot be read as a number is returned as it is.
        assertEquals("abc", PbdIndicatorUtil.parseResult("abc", "3"));
        assertEquals("12", PbdIndicatorUtil.parseResult(12, "4"));
        assertEquals(Boolean.FALSE, PbdIndicatorUtil.parseResult(0, "6"));
        assertEquals(Boolean.TRUE, PbdIndicatorUtil.parseResult("TRUE", "6"));
        // This result type keeps all array elements as a list and wraps a single value in a
        // one-element list.
        assertEquals(List.of(1, 2), PbdIndicatorUtil.parseResult(new Object[] {1, 2}, "7"));
        assertEquals(List.of(5), PbdIndicatorUtil.parseResult(5, "7"));
        // A null result type treats an array result as a number taken from its first element.
        assertEquals(new BigDecimal("7"), PbdIndicatorUtil.parseResult(new Object[] {7}, null));
        assertNull(PbdIndicatorUtil.parseResult(null, "2"));
        // The default value depends on the result type: an empty string, null, or zero for an
        // unknown type.
        assertEquals("", PbdIndicatorUtil.getDefaultValueByResultType("4"));
        assertNull(PbdIndicatorUtil.getDefaultValueByResultType("5"));
        assertEquals(BigDecimal.ZERO, PbdIndicatorUtil.getDefaultValueByResultType("9"));

        DynamicObject count = indicator("cnt", "1", "SUM(billentry.amount)", dSup, dMat);
        count.set("output", "2");
        save(count);
        assertEquals("2 {SA=3 {Bolt=0, Nut=0, Gear=0}, SB=1 {Bolt=0}}", tree(service("1").calculate(model(count))));
    }

    // ---------------------------------------------------------------- dim and filter helpers

    @Test
    void dimAndFilterHelpersMatchFormsByNumber() {
        DynamicObject eReg = save("bos_entityobject", "number", "srm_supplierreg", "name", "注册");
        DynamicObject dRegName = dim("regname", "1", null, eReg, "name");
        DynamicObject amt = indicator("amt", "1", "SUM(billentry.amount)");
        DynamicObject reg = indicator("reg", "1", "COUNT(name)");
        reg.set("bizobject", eReg);
        save(reg);
        // a composite has no business object of its own: it is offered where its variables' forms are mapped
        DynamicObject half = indicator("half", "2", "amt / 2");
        row(half, "entryentity", "subindicator", amt);
        save(half);
        // dims and indicators are matched on form numbers
        assertEquals(ids(dSup, dMat, dMonth), PbdIndicatorUtil.getValidDimIdSetByIndicatorIds(List.of(amt.getLong("id"))));
        // The composite half is offered with amt because its variable amt is on the order form.
        assertEquals(ids(amt, half), indicatorIds(PbdIndicatorUtil.getIndicatorFilterByDimIds(ids(dSup))));
        assertEquals(ids(reg), indicatorIds(PbdIndicatorUtil.getIndicatorFilterByDimIds(ids(dRegName))));
        // An empty dim set puts no limit on the indicators, so all three come back.
        assertEquals(ids(amt, reg, half), indicatorIds(PbdIndicatorUtil.getIndicatorFilterByDimIds(new HashSet<>())));
        // With status B, reg is no longer offered for its dim.
        reg.set("status", "B");
        save(reg);
        assertEquals(ids(), indicatorIds(PbdIndicatorUtil.getIndicatorFilterByDimIds(ids(dRegName))));

        DynamicObject size = dim("size", "3", null, ePo, "billentry.amount");
        // The size dim gets a second mapping, onto the registration form's number field, which the
        // conversion below uses.
        row(size, "entryentity", "mappingentity", eReg, "mappingfield", "number");
        save(size);
        DynamicObject bySize = indicator("bysize", "1", "SUM(billentry.amount)");
        row(bySize, "dimentry", "indicatordim", size, "dimfilters_tag", sizeFilters());
        save(bySize);
        PbdIndicatorDimEntry big = model(bySize).getIndicatorDimEntryList().get(0);
        big.setValue("big");
        Map<String, List<QFilter>> formFilters = PbdIndicatorUtil.getFormFilterByIndicatorIds(ids(amt), List.of(big));
        assertEquals(Set.of(PO), formFilters.keySet());
        // Only the Big filter is applied, amount 100 or more, so only PO1 (Bolt 100) and PO2 (Bolt
        // 200) are found.
        assertEquals("[PO1, PO2]", billnos(formFilters.get(PO).get(0)));
        PbdIndicatorDimEntry onReg = PbdIndicatorUtil.convertIndicatorDimEntry(big, "srm_supplierreg");
        // The converted entry uses the size dim's field on the target form, while the original
        // keeps billentry.amount and the chosen value stays big.
        assertEquals("number", onReg.getDimFilters().get(0).getFilter().getProperty());
        assertEquals("billentry.amount", big.getDimFilters().get(0).getFilter().getProperty());
        assertEquals("big", onReg.getValue());

        List<String> fields = PbdIndicatorUtil.flattenTreeToComboItems(PbdIndicatorUtil.buildDynamicPropTree(PO, null))
                .stream().map(item -> item.getValue()).collect(Collectors.toList());
        // The flattened tree holds header fields, fields of referenced base data and entry fields,
        // each with its full dotted path.
        assertTrue(fields.containsAll(List.of("billno", "supplier.name", "billentry.material.number", "billentry.amount")), fields.toString());
    }

    // ---------------------------------------------------------------- model builder

    @Test
    void modelBuilderReadsRecordsAndSurvivesJson() {
        DynamicObject amt = indicator("amt", "1", "SUM(billentry.amount)");
        DynamicObject size = dim("size", "3", null, ePo, "billentry.amount");
        row(amt, "dimentry", "indicatordim", size, "dimfilters_tag", sizeFilters());
        // The indicator's own filter keeps PO1 and PO2, so Small keeps only Nut 50 and the total
        // becomes 300 + 50 = 350.
        amt.set("filtercondition_tag", cond("billno", "IN", "PO1", "PO2"));
        save(amt);
        PbdIndicatorModelBuilder builder = PbdIndicatorModelBuilder.create();
        assertEquals("350 {Big=300, Small=50}", tree(service("1").calculate(builder.getIndicatorById(amt.getLong("id")))));
        // Numbers without a record, such as none, are skipped rather than returned as empty
        // models.
        assertEquals("amt", builder.getIndicatorsByNumbers(List.of("amt", "none")).get(0).getNumber());
        assertEquals(1, builder.getIndicatorsByQFilter(new QFilter("indicatortype", "=", "1")).size());
        assertNull(builder.getIndicatorById(null));
        // A null record gives an empty model rather than null, while a null id gives null.
        assertNull(builder.getIndicatorByDyn(null).getNumber());
        assertEquals("billentry.amount", PbdIndicatorModelBuilder.getDimByNumber("size").getDimEntryList().get(0).getField());
        assertEquals(PO, PbdIndicatorModelBuilder.getDimByID(dSup.getLong("id")).getDimEntryList().get(0).getFormId());
        // The id 42 has no dim record and is left out, so two dims come back.
        assertEquals(2, PbdIndicatorModelBuilder.getDimsByIDs(List.of(dSup.getLong("id"), size.getLong("id"), 42L)).size());

        // JSON: filters come back from their serialized form when no condition JSON is kept
        PbdIndicator model = builder.getIndicatorById(amt.getLong("id"));
        // With the condition JSON removed, parsing the JSON back has to rebuild the filters from
        // their serialized form.
        model.setFilterConditionJson(null);
        model.getIndicatorDimEntryList().get(0).getDimFilters().forEach(f -> f.setFilterConditionJson(null));
        PbdIndicator back = builder.parseIndicatorJson(builder.indicator2Json(model));
        PbdIndicatorResult r = service("1").calculate(back);
        assertEquals("350 {Big=300, Small=50}", tree(r));
        PbdIndicatorResult rBack = builder.parseIndicatorResult(builder.indicatorResult2Json(r));
        assertEquals(tree(r), tree(rBack));
        assertEquals("Big", rBack.getDimResults().get(0).getDimValue().getName());
        PbdIndicatorDimEntry entryBack = builder.parseIndicatorDimEntry(builder.indicatorDimEntry2Json(model.getIndicatorDimEntryList().get(0)));
        // The rebuilt Big filter still selects PO1 and PO2.
        assertEquals("[PO1, PO2]", billnos(entryBack.getDimFilters().get(0).getFilter()));

        // A condition that is not valid JSON leaves the model with no filters instead of failing.
        amt.set("filtercondition_tag", "{not json");
        save(amt);
        assertEquals(0, builder.getIndicatorById(amt.getLong("id")).getFilters().size());
    }

    // ---------------------------------------------------------------- supplier-relate extension

    @Test
    void supplierRelatePluginNamesRelatedCompanies() {
        DynamicObject eReg = save("bos_entityobject", "number", "srm_supplierreg", "name", "注册");
        // Each reg call saves a registered company with one stock row per name.
        reg("Alpha", "Beta");
        reg("Beta", "Zed");
        reg("Gamma", "Zed");
        reg("Delta");
        DynamicObject company = dim("company", "1", null, eReg, "name");
        DynamicObject related = indicator("related", "1", "name", company);
        related.set("bizobject", eReg);
        related.set("resulttype", "4");
        related.set("pluginname", PbdIndicatorExtensionSupplierRelateService.class.getName());
        save(related);
        PbdIndicatorResult r = service("1").calculate(model(related));
        Map<String, Set<String>> byCompany = new HashMap<>();
        for (PbdIndicatorResult d : r.getDimResults()) {
            String text = (String) d.getResult();
            byCompany.put(d.getDimValue().getName(), text.isEmpty() ? Set.of() : Set.of(text.split(",")));
        }
        // A stock name equal to another company's name links the two both ways (Alpha and Beta),
        // and a shared stock name links its holders (Beta and Gamma through Zed); Delta has no
        // link.
        assertEquals(Map.of("Alpha", Set.of("Beta"), "Beta", Set.of("Alpha", "Gamma"), "Gamma", Set.of("Beta"), "Delta", Set.of()), byCompany);
        assertEquals("Beta", r.getResult());
    }

    // ---------------------------------------------------------------- hooks and error paths

    @Test
    void prehandleItemsAndPluginHookRunBeforeTheFormula() {
        DynamicObject amt = indicator("amt", "1", "SUM(billentry.amount)");
        amt.set("pluginname", DoublingPlugin.class.getName());
        // An empty prehandle list is still a prehandle, and the plug-in's doubling applies: 380 ×
        // 2 = 760.
        amt.set("calformula_tag", "{\"expression\":\"SUM(billentry.amount)\",\"formulaVarPrehandle\":{\"varPrehandleItems\":[]}}");
        save(amt);
        // an empty prehandle list still lets the plug-in see the variables
        assertEquals("760", tree(service("1").calculate(model(amt))));
        // The prehandle keeps only amounts above 60; they are 100 and 200, 300 in all, doubled to
        // 600, so the prehandle runs before the plug-in.
        amt.set("calformula_tag", "{\"expression\":\"SUM(billentry.amount)\",\"formulaVarPrehandle\":{\"varPrehandleItems\":"
                + "[{\"variable\":\"billentry.amount\",\"handleFormula\":{\"expression\":\"IF(billentry.amount > 60, billentry.amount, 0)\"}}]}}");
        save(amt);
        assertEquals("600", tree(service("1").calculate(model(amt))));
    }

    @Test
    void errorPaths() {
        DynamicObject blank = indicator("blank", "1", "");
        blank.set("calformula_tag", "");
        save(blank);
        PbdIndicatorCalContext ctx = new PbdIndicatorCalContext();
        // A blank formula gives null, and nothing is stored in the context.
        assertNull(service("1").calculateWithContext(model(blank), ctx));
        assertTrue(ctx.getKey2ResultMap().isEmpty());
        PbdIndicator blankComposite = model(blank);
        blankComposite.setType("2");
        // The composite service turns a blank formula into a result whose value is null, not into
        // a null result.
        assertEquals("null", tree(service("2").calculate(blankComposite)));

        // There is no service for type 9 or for a null type.
        assertNull(PbdBusinessFactory.serviceOf(PbdIndicatorService.class, "9"));
        assertNull(PbdBusinessFactory.serviceOf(PbdIndicatorService.class, null));
        DynamicObject odd = indicator("odd", "9", "SUM(billentry.qty)");
        DynamicObject withOdd = indicator("withodd", "1", "SUM(billentry.amount) + odd");
        row(withOdd, "entryentity", "subindicator", odd);
        withOdd.set("pluginname", "no.such.Plugin");
        save(withOdd);
        // unknown sub-indicator type and a missing plug-in class are skipped: odd stays unbound (null)
        assertEquals("null", tree(service("1").calculate(model(withOdd))));
        DynamicObject amt = indicator("amt", "1", "SUM(billentry.amount)");
        amt.set("pluginname", String.class.getName());
        save(amt);
        // A plug-in class that is not an extension service is ignored and the plain sum 380 stays.
        assertEquals("380", tree(service("1").calculate(model(amt))));

        amt.set("calformula_tag", "{\"expression\":\"SUM(billentry.amount\"}");
        save(amt);
        // An unbalanced parenthesis fails the calculation with a business exception whose message
        // names the indicator.
        KDBizException e = assertThrows(KDBizException.class, () -> service("1").calculate(model(amt)));
        assertTrue(e.getMessage().contains("amt"), e.getMessage());
    }

    /** A plug-in that doubles every amount before the formula runs. */
    public static class DoublingPlugin implements PbdIndicatorExtensionService {
        /**
         * Passes the context through unchanged; only the formula hook does anything.
         */
        @Override
        public PbdIndicatorCalExtContext beforeCalculate(PbdIndicator indicator, PbdIndicatorCalExtContext calExtContext) {
            return calExtContext;
        }

        @Override
        public void beforeExecFormula(PbdCRFormula formulaObj, Map<String, List<Object>> varMap, PbdDimValue dimValue,
                PbdIndicatorCalExtContext calExtContext) {
            // Every value of every variable is replaced by twice its value; the cast assumes the
            // variables hold BigDecimal values.
            varMap.replaceAll((k, values) -> values.stream().map(v -> ((BigDecimal) v).multiply(BigDecimal.valueOf(2)))
                    .collect(Collectors.toList()));
        }
    }

    // ---------------------------------------------------------------- data and helpers

    private DynamicObject po(String billno, DynamicObject supplier, String time, String remark, Object... rows) throws Exception {
        // Every order is saved audited (status C) with its supplier, business time and remark.
        DynamicObject po = create(PO, "billno", billno, "billstatus", "C", "supplier", supplier, "biztime", TIME.parse(time), "remark", remark);
        // Line values come in groups of four, so rows must hold a multiple of four items.
        for (int i = 0; i < rows.length; i += 4) {
            // Amount and quantity go through String.valueOf to BigDecimal, so they keep exactly
            // the digits given.
            row(po, "billentry", "material", rows[i], "amount", new BigDecimal(String.valueOf(rows[i + 1])),
                    "qty", new BigDecimal(String.valueOf(rows[i + 2])), "note", rows[i + 3]);
        }
        return save(po);
    }

    private void reg(String name, String... stockNames) {
        DynamicObject reg = create("srm_supplierreg", "name", name);
        for (String stock : stockNames) {
            row(reg, "regstockentry", "stockname", stock);
        }
        save(reg);
    }

    private static DynamicObject dim(String number, String type, String plugin, DynamicObject form, String field) {
        // The number is also used as the name, and split results show this name.
        DynamicObject dim = create("pbd_dim", "number", number, "name", number, "type", type, "plugin", plugin);
        // One mapping row ties the dim to one form and a field path on it.
        row(dim, "entryentity", "mappingentity", form, "mappingfield", field);
        return save(dim);
    }

    private DynamicObject indicator(String number, String type, String expression, DynamicObject... dims) {
        // Only base indicators (type 1) get the order form as business object; the expression is
        // put straight into the formula JSON.
        DynamicObject ind = create("pbd_indicator", "number", number, "name", number, "indicatortype", type, "output", "1",
                "bizobject", "1".equals(type) ? ePo : null, "enable", "1", "status", "C",
                "calformula_tag", "{\"expression\":\"" + expression + "\"}");
        // Every dim is added with time dim 3, which is what makes dMonth split by month.
        for (DynamicObject dim : dims) {
            row(ind, "dimentry", "indicatordim", dim, "timedim", "3");
        }
        return save(ind);
    }

    private static String sizeFilters() {
        // Two filters on the order form: Big for amounts of 100 or more and Small for amounts
        // below 100, each kept as condition JSON.
        return JSON.toJSONString(Map.of("dimFilters", List.of(
                Map.of("name", "Big", "value", "big", "formId", PO, "filterConditionJson", cond("billentry.amount", "GE", 100)),
                Map.of("name", "Small", "value", "small", "formId", PO, "filterConditionJson", cond("billentry.amount", "LT", 100)))));
    }

    private static String cond(String field, String compareType, Object... values) {
        // Each value is wrapped as a map with the key value, the form used in a filterRow's value
        // list.
        List<Map<String, Object>> vs = Arrays.stream(values).map(v -> Map.of("value", v)).collect(Collectors.toList());
        return JSON.toJSONString(Map.of("filterRow", List.of(Map.of("fieldName", field, "compareType", compareType, "value", vs, "logic", "0"))));
    }

    private static PbdIndicator model(DynamicObject indicator) {
        return PbdIndicatorModelBuilder.create().getIndicatorById(indicator.getLong("id"));
    }

    private static PbdIndicatorService service(String type) {
        return PbdBusinessFactory.serviceOf(PbdIndicatorService.class, type);
    }

    private static PbdDimSplitService splitService(String type) {
        return PbdBusinessFactory.serviceOf(PbdDimSplitService.class, type);
    }

    /** The indicator services are formula trial-run services too. */
    private static Object tryCal(Object service, CRFormula formula, List<Object> ids, String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return ((PbdFormulaCalService) service).tryCal(PO, formula, ids, params);
    }

    private static List<PbdDimFilter> timeSplit(String timeDim, List<Object> dates, String orderBys) {
        // The split reads biztime on the order form, with the given dates standing for the values
        // found in the data.
        PbdDimEntry mapping = new PbdDimEntry();
        mapping.setField("biztime");
        mapping.setFormId(PO);
        PbdIndicatorDimEntry entry = new PbdIndicatorDimEntry();
        entry.setTimeDim(timeDim);
        PbdDimSplitParam param = new PbdDimSplitParam();
        param.setBizObjectFormId(PO);
        param.setMappingDimEntry(mapping);
        param.setIndicatorDimEntry(entry);
        param.setFieldValues(dates);
        param.setOrderBys(orderBys);
        return splitService("2").split(param);
    }

    private static String names(List<PbdDimFilter> filters) {
        return filters.stream().map(PbdDimFilter::getName).collect(Collectors.toList()).toString();
    }

    private static DataSet query() {
        // Reads header and entry fields together, one row per order line, so an order appears once
        // for each line it has.
        return ORM.create().queryDataSet("test", PO, "billno,remark,billentry.note,billentry.id,id", null, null, 0, null);
    }

    /** Bill numbers of the query rows left after the post filters. */
    private static String filtered(List<PbdPostFilter> postFilters) {
        List<String> res = new ArrayList<>();
        // The DataSet is closed after it has been read; each bill number is added once, in the
        // order first seen.
        try (DataSet ds = PbdPostFilterExecutor.filterDataSet(query(), postFilters, PO)) {
            ds.forEach(row -> {
                if (!res.contains(row.getString("billno"))) {
                    res.add(row.getString("billno"));
                }
            });
        }
        return res.toString();
    }

    private static String billnos(QFilter filter) {
        // Bill numbers are sorted and kept once each, so orders with several lines are listed only
        // once.
        return QueryServiceHelper.query(PO, "billno", new QFilter[] {filter}, "billno").stream()
                .map(o -> o.getString("billno")).distinct().collect(Collectors.toList()).toString();
    }

    private static Set<Long> ids(DynamicObject... objs) {
        return Arrays.stream(objs).map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    private static Set<Long> indicatorIds(QFilter filter) {
        // Returns the ids of all indicators that the filter selects.
        return BusinessDataServiceHelper.loadFromCache("pbd_indicator", new QFilter[] {filter}).values().stream()
                .map(o -> o.getLong("id")).collect(Collectors.toSet());
    }

    /** "result {dim=result {…}, …}" with numbers in plain form. */
    private static String tree(PbdIndicatorResult r) {
        // The result comes first, then the dim results in their listed order, nested in braces to
        // any depth.
        return text(r.getResult()) + (r.getDimResults().isEmpty() ? "" : r.getDimResults().stream()
                .map(d -> d.getDimValue().getName() + "=" + tree(d)).collect(Collectors.joining(", ", " {", "}")));
    }

    private static String text(Object v) {
        // BigDecimals are shown without trailing zeros or an exponent, so 380.00 and 3.8E+2 both
        // read 380; anything else, null included, goes through String.valueOf.
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }
}
