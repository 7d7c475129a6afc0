/*
 * Runs card parsing end to end against seeded purchase-order data. Each test saves a card
 * template, whose entry rows form an option tree, and a card component that holds JSON bind
 * values. It then runs PbdCardUtil.parseCardComp with one parse-service plugin and compares the
 * option map it gets with totals worked out from the fixture. setUp rebuilds the orders,
 * suppliers, supplier dim and both indicators before every test, so the id fields hold fresh
 * values each time. The helpers row, template, bind and parse go together: parse saves the
 * template from the rows and the component from the bind map, then loads and parses it.
 */
package kd.scm.pbd.business.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.card.builder.PbdCardModelBuilder;
import kd.scm.pbd.business.card.model.PbdCardComp;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.model.PbdCardOptionItem;
import kd.scm.pbd.business.card.model.PbdCardParseInput;
import kd.scm.pbd.business.card.model.PbdCardTpl;
import kd.scm.pbd.business.card.service.impl.PbdDimResultNumberCardTplParseService;
import kd.scm.pbd.business.card.service.impl.PbdGaugeCardTplParseService;
import kd.scm.pbd.business.card.service.impl.PbdIndicatorCardTplParseService;
import kd.scm.pbd.business.card.service.impl.PbdNumberCardTplParseService;
import kd.scm.pbd.business.card.service.impl.PbdRaderCardTplParseService;
import kd.scm.pbd.business.card.service.impl.PbdTableCardTplParseService;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorDimEntry;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.service.PbdIndicatorService;

/**
 * Card jobs on purchase orders: supplier A has 101.5 + 52 (PO1) and 33 (PO2), supplier B has 207 (PO3).
 * Indicator amt = SUM(billentry.amount): A 186.5, B 207, total 393.5; cnt = COUNT(billno): A 2, B 1, total 3.
 */
class CardJobsTest {

    /**
     * Each test passes the same constant to row and to bind for a given key, so the template row's
     * optionalconfig and the stored binding name the same form.
     */
    private static final String IND = "pbd_indicator_databind";
    private static final String DIM = "pbd_dim_databind";

    /**
     * Record ids assigned in setUp; they are read by the helpers and the assertions.
     */
    private long form;
    private long s1;
    private long s2;
    private long supplierDim;
    private long amt;
    private long cnt;

    /**
     * The data store is reset first, so only the three orders below exist and the totals in the
     * class comment hold in every test.
     */
    @BeforeEach
    void setUp() {
        PbdTestData.reset();
        form = PbdTestData.save("bos_entityobject", "number", "pm_purorderbill", "name", "采购订单").getLong("id");
        s1 = PbdTestData.save("bd_supplier", "number", "S1", "name", "供应商A").getLong("id");
        s2 = PbdTestData.save("bd_supplier", "number", "S2", "name", "供应商B").getLong("id");
        // PO1 has two entry rows, so the SUM gives PO1 153.5 and supplier A 153.5 + 33 = 186.5,
        // while COUNT(billno) gives A 2.
        order("PO1", s1, "101.5", "52");
        order("PO2", s1, "33");
        order("PO3", s2, "207");
        // The supplier dim maps the order form's header supplier field and shows supplier.name, so
        // both indicators below group by supplier.
        supplierDim = dim("supplier", "supplier", "supplier.name");
        // An empty dimFiltersTag leaves the dim entry without filter groups; compare groupFilters
        // in the requisition test.
        amt = indicator(form, supplierDim, "", "amt", "金额", "SUM(billentry.amount)");
        cnt = indicator(form, supplierDim, "", "cnt", "单数", "COUNT(billno)");
    }

    @Test
    void baseCardFillsNestedSeriesAndDimNames() {
        // No value is set on this dim entry, and the expected xAxis lists both suppliers.
        PbdIndicatorDimEntry dimInput = new PbdIndicatorDimEntry();
        dimInput.setDim(PbdIndicatorModelBuilder.getDimByID(supplierDim));
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("optionItemKey", "option");
        // The bind map mirrors the template tree option -> xAxis -> data and option -> series; the
        // series bindValue has one element per series, and two elements yield two series, each of
        // which copies the template default type bar.
        option.put("subOptionItemList", List.of(
                Map.of("optionItemKey", "xAxis", "subOptionItemList", List.of(bind("data", DIM, List.of(JSON.toJSON(dimInput))))),
                Map.of("optionItemKey", "series", "array", true, "bindValue", List.of(
                        Map.of("data", bind("data", IND, List.of(amt))), Map.of("data", bind("data", IND, List.of(cnt)))))));

        // Row title has a default and no binding, so it is expected in the output as is; rows 4
        // and 7 carry bindings; row 5 is an array.
        PbdCardOptionData data = parse(PbdIndicatorCardTplParseService.class, Map.of("option", option), null,
                row(1, 0, "title", "string", false, "采购", null, null),
                row(2, 0, "option", "STRUCT", false, null, null, null),
                row(3, 2, "xAxis", "STRUCT", false, null, null, null),
                row(4, 3, "data", "string", false, null, "2", DIM),
                row(5, 2, "series", "STRUCT", true, null, null, null),
                row(6, 5, "type", "string", false, "bar", null, null),
                row(7, 5, "data", "string", false, null, "2", IND));

        // BigDecimal.equals compares scale, so these literals also fix the expected scale: 207
        // passes but 207.00 would not.
        List<Object> amtData = List.of(Map.of("name", "供应商A", "value", dec("186.5")), Map.of("name", "供应商B", "value", dec("207")));
        List<Object> cntData = List.of(Map.of("name", "供应商A", "value", dec("2")), Map.of("name", "供应商B", "value", dec("1")));
        assertEquals(Map.of("title", "采购", "option", Map.of(
                "xAxis", Map.of("data", List.of("供应商A", "供应商B")),
                "series", List.of(Map.of("type", "bar", "data", amtData), Map.of("type", "bar", "data", cntData)))), data.getOption());
        // Indicator ids are expected grouped per series binding, in bind order.
        assertEquals(List.of(List.of(amt), List.of(cnt)), data.getIndicatorIdsList());
        // Dim values are expected as supplier ids in the order A, B.
        assertEquals(List.of(new PbdDimValue("supplier", s1), new PbdDimValue("supplier", s2)), data.getDimValues());
    }

    @Test
    void baseCardFollowsTheSupplierItsDimBindingPins() {
        // The binding is stored as JSON: the pinned id the store made must still match the results' dim values.
        PbdIndicatorDimEntry dimInput = new PbdIndicatorDimEntry();
        dimInput.setDim(PbdIndicatorModelBuilder.getDimByID(supplierDim));
        // With supplier B pinned, the expected xAxis and series hold only B's name and its 207.
        dimInput.setValue(s2);
        Map<String, Object> option = Map.of("optionItemKey", "option", "subOptionItemList", List.of(
                Map.of("optionItemKey", "xAxis", "subOptionItemList", List.of(bind("data", DIM, List.of(JSON.toJSON(dimInput))))),
                Map.of("optionItemKey", "series", "array", true, "bindValue", List.of(Map.of("data", bind("data", IND, List.of(amt)))))));

        // No title row here, so the expected option has only the option key: only keys that have
        // template rows appear.
        PbdCardOptionData data = parse(PbdIndicatorCardTplParseService.class, Map.of("option", option), null,
                row(2, 0, "option", "STRUCT", false, null, null, null),
                row(3, 2, "xAxis", "STRUCT", false, null, null, null),
                row(4, 3, "data", "string", false, null, "2", DIM),
                row(5, 2, "series", "STRUCT", true, null, null, null),
                row(7, 5, "data", "string", false, null, "2", IND));
        assertEquals(Map.of("option", Map.of("xAxis", Map.of("data", List.of("供应商B")),
                "series", List.of(Map.of("data", List.of(Map.of("name", "供应商B", "value", dec("207"))))))), data.getOption());
    }

    @Test
    void numberCardShowsTheTotal() {
        // The bind value is the text "[id]" rather than a list; the expected value is the grand
        // total 186.5 + 207 = 393.5, with no split by supplier.
        PbdCardOptionData data = parse(PbdNumberCardTplParseService.class, Map.of("value", bind("value", IND, "[" + amt + "]")), null,
                row(1, 0, "value", "decimal", false, null, "2", IND), row(2, 0, "unit", "string", false, "元", null, null));
        assertEquals(Map.of("value", dec("393.5"), "unit", "元"), data.getOption());
    }

    @Test
    void gaugeCardShowsNameAndTotal() {
        // Gauge output takes its name from the cnt indicator's name and its value from the total 2
        // + 1 = 3.
        PbdCardOptionData data = parse(PbdGaugeCardTplParseService.class, Map.of("series", bind("series", IND, List.of(cnt))), null,
                row(1, 0, "series", "string", false, null, "2", IND));
        assertEquals(Map.of("series", List.of(Map.of("name", "单数", "value", dec("3")))), data.getOption());
    }

    @Test
    void radarCardUsesChartDataHandedIn() {
        // As the monitor does: results already calculated, the supplier dim pinned to B, chart data handed in.
        PbdIndicatorDimEntry dimInput = dimsOf(amt).get(0);
        // The same entry, with B pinned, goes both into the input's dim list and into building the
        // chart data map.
        dimInput.setValue(s2);
        PbdCardParseInput input = new PbdCardParseInput();
        input.setIndicatorDimEntryList(List.of(dimInput));
        // calc with null dims keeps each indicator's stored dims; the expected radar values [207,
        // 1] are B's amt and then cnt, in bind order.
        input.setChartDataMap(PbdCardUtil.getChartDataMapByResult(List.of(calc(amt, null), calc(cnt, null)), List.of(dimInput)));

        PbdCardOptionData data = parse(PbdRaderCardTplParseService.class, Map.of("data", bind("data", IND, List.of(amt, cnt))), input,
                row(1, 0, "data", "string", false, null, "2", IND));
        assertEquals(Map.of("data", List.of(Map.of("value", List.of(dec("207"), dec("1"))))), data.getOption());
    }

    @Test
    void tableCardListsEachDimValue() {
        // bindValueDesc labels the indicator columns after a leading dim column; each expected
        // data row is [supplier id, amt, cnt], so the first column holds ids, not names.
        Map<String, Object> item = bind("dataset", IND, List.of(amt, cnt));
        item.put("bindValueDesc", "金额,单数");
        PbdCardOptionData data = parse(PbdTableCardTplParseService.class, Map.of("dataset", item), null,
                row(1, 0, "dataset", "STRUCT", false, null, "2", IND));
        assertEquals(Map.of("dataset", Map.of("headers", List.of("维度值", "金额", "单数"),
                "datas", List.of(List.of(s1, dec("186.5"), dec("2")), List.of(s2, dec("207"), dec("1"))))), data.getOption());
    }

    @Test
    void filterDimIsRetargetedToEachIndicatorsForm() {
        // Requisitions name the supplier on the entry: A 5 + 4, B 7. The card's dims come from the first
        // indicator (orders), so the requisition indicator needs them re-targeted to billentry.supplier.
        long reqForm = PbdTestData.save("bos_entityobject", "number", "pm_requirapplybill").getLong("id");
        DynamicObject req = PbdTestData.create("pm_requirapplybill", "billno", "R1");
        // Three entry rows give supplier A 5 + 4 = 9 and supplier B 7.
        PbdTestData.row(req, "billentry", "supplier", s1, "qty", dec("5"));
        PbdTestData.row(req, "billentry", "supplier", s2, "qty", dec("7"));
        PbdTestData.row(req, "billentry", "supplier", s1, "qty", dec("4"));
        PbdTestData.save(req);
        // This dim has one mapping row per form: the order form uses header supplier, the
        // requisition form uses billentry.supplier.
        DynamicObject dim = PbdTestData.create("pbd_dim", "number", "grp", "name", "供应商组", "type", "3");
        PbdTestData.row(dim, "entryentity", "mappingentity", form, "mappingfield", "supplier", "relatedfields", "supplier.name");
        PbdTestData.row(dim, "entryentity", "mappingentity", reqForm, "mappingfield", "billentry.supplier",
                "relatedfields", "billentry.supplier.name");
        long grp = PbdTestData.save(dim).getLong("id");
        // Both indicators get the same two filter groups, each written against its own form's
        // field.
        long amtByGroup = indicator(form, grp, groupFilters("pm_purorderbill", "supplier"), "amtg", "金额", "SUM(billentry.amount)");
        long qty = indicator(reqForm, grp, groupFilters("pm_requirapplybill", "billentry.supplier"), "qty", "数量", "SUM(billentry.qty)");

        PbdCardOptionData data = parse(PbdTableCardTplParseService.class, Map.of("t", bind("t", IND, List.of(amtByGroup, qty))), null,
                row(1, 0, "t", "STRUCT", false, null, "2", IND));
        // The first column is the group value A or B rather than a supplier id; group A combines
        // amt 186.5 from orders with qty 9 from requisitions.
        assertEquals(List.of(List.of("A", dec("186.5"), dec("9")), List.of("B", dec("207"), dec("7"))),
                ((Map<?, ?>) data.getOption().get("t")).get("datas"));
    }

    @Test
    void dimResultNumberCardTakesFirstDimValue() {
        // Bind order is cnt then amt, and the expected 2 is cnt for supplier A, so the first bound
        // indicator and the first dim value are taken.
        PbdCardOptionData data = parse(PbdDimResultNumberCardTplParseService.class, Map.of("value", bind("value", IND, List.of(cnt, amt))), null,
                row(1, 0, "value", "decimal", false, null, "2", IND));
        assertEquals(Map.of("value", dec("2")), data.getOption());
    }

    @Test
    void modelBuilderBuildsTemplateTreeAndComponent() {
        // The number of this form record is what comp.getCardFormId is expected to return.
        long card = PbdTestData.save("bos_formmeta", "number", "pbd_card_bar").getLong("id");
        // Field pairs come before the rows; row c is nested two levels deep under a and b.
        long tplId = template(PbdNumberCardTplParseService.class.getName(), "card", card, "showindicatorresult", true,
                "exampletpl", "样例", "exampletpl_tag", "{\"a\":1}",
                row(1, 0, "a", "STRUCT", false, null, null, null),
                row(2, 1, "b", "STRUCT", false, null, null, null),
                row(3, 2, "c", "string", false, "x", "2", IND),
                row(4, 0, "d", "integer", false, "5", null, null));
        PbdCardTpl tpl = PbdCardModelBuilder.getCardTpl(tplId);
        assertEquals("{\"a\":1}", tpl.getExampleTpl());
        assertEquals("样例", tpl.getExampleTplDesc());
        // Only pid 0 rows are expected at the top level; b and c hang under their parents.
        assertEquals(List.of("a", "d"), keys(tpl.getCardOptionItems()));
        PbdCardOptionItem b = tpl.getCardOptionItems().get(0).getSubOptionItemList().get(0);
        assertEquals(List.of("b"), keys(tpl.getCardOptionItems().get(0).getSubOptionItemList()));
        PbdCardOptionItem c = b.getSubOptionItemList().get(0);
        assertEquals(Arrays.asList("c", "x", IND), Arrays.asList(c.getOptionItemKey(), c.getDefaultValue(), c.getOptionalConfig().getFormId()));
        // For id 1L the builder is expected to return null option items, not an empty list.
        assertNull(PbdCardModelBuilder.getCardTpl(1L).getCardOptionItems());

        // getMainIndicator is expected to give the masterid 42, not the record id.
        long mainIndicator = PbdTestData.save("pbd_indicator", "number", "main", "masterid", 42L).getLong("id");
        // datasort_tag stores the indicator id as fieldName text; it is expected back as
        // getIndicatorId amt with sort DESC.
        long compId = PbdTestData.save("pbd_cardcomp", "name", "卡片", "cardtpl", tplId, "indicator", mainIndicator, "limit", 3,
                "datasort_tag", "[{\"fieldName\":\"" + amt + "\",\"sortType\":\"DESC\"}]").getLong("id");
        // The saved comp is expected at index 0, so the null id yields no element ahead of it.
        PbdCardComp comp = PbdCardModelBuilder.getCardComps(Arrays.asList(null, compId)).get(0);
        assertEquals(Arrays.asList("卡片", PbdNumberCardTplParseService.class.getName(), "pbd_card_bar", true, 42L, 3, tplId, compId),
                Arrays.asList(comp.getCardName(), comp.getPlugin(), comp.getCardFormId(), comp.getCardShowIndicatorResult(),
                        comp.getMainIndicator(), comp.getLimit(), comp.getCardTplId(), comp.getCardCompId()));
        assertEquals(amt, comp.getIndicatorDataSorts().get(0).getIndicatorId());
        assertEquals("DESC", comp.getIndicatorDataSorts().get(0).getSort().name());
        assertNull(PbdCardModelBuilder.getCardCompById(null));
        // The preview comp is flagged as preview and carries the template's example tpl.
        PbdCardComp preview = PbdCardModelBuilder.getCardCompsForPreview(List.of(compId)).get(0);
        assertTrue(preview.isPreview());
        assertEquals("{\"a\":1}", preview.getExampleTpl());

        // JSON helpers: the indicators' filters and dim entries survive the round trip.
        PbdIndicator indicator = PbdIndicatorModelBuilder.create().getIndicatorById(amt);
        // The filter has to survive both JSON round trips below; its toString form is compared.
        indicator.setFilters(new ArrayList<>(List.of(new kd.bos.orm.query.QFilter("billno", "=", "PO1"))));
        PbdCardParseInput input = new PbdCardParseInput();
        input.setIndicatorList(List.of(indicator));
        input.setIndicatorDimEntryList(dimsOf(amt));
        PbdCardParseInput parsedInput = PbdCardModelBuilder.parseCardparseInput(PbdCardModelBuilder.cardParseInput2Json(input));
        assertEquals("billno = 'PO1'", parsedInput.getIndicatorList().get(0).getFilters().get(0).toString());
        assertEquals(supplierDim, parsedInput.getIndicatorDimEntryList().get(0).getDim().getId());
        PbdCardOptionData optionData = new PbdCardOptionData();
        optionData.setIndicatorList(List.of(indicator));
        PbdCardOptionData parsedData = PbdCardModelBuilder.parseCardOptionDataJson(PbdCardModelBuilder.cardOptionDataToJson(optionData));
        assertEquals("billno = 'PO1'", parsedData.getIndicatorList().get(0).getFilters().get(0).toString());
    }

    @Test
    void chartDataFollowsNestedDims() {
        PbdIndicatorDimEntry bySupplier = dimsOf(amt).get(0);
        PbdIndicatorDimEntry byOrder = new PbdIndicatorDimEntry();
        // A second dim on billno nests orders under suppliers.
        byOrder.setDim(PbdIndicatorModelBuilder.getDimByID(dim("order", "billno", "billno")));
        List<PbdIndicatorDimEntry> dims = List.of(bySupplier, byOrder);
        // The result is computed with both dims, so the chart data can go down from supplier to
        // order.
        PbdIndicatorResult result = calc(amt, dims);

        // No value set: the first supplier (A) is followed, and every order under it is kept.
        assertEquals(Map.of("PO1", dec("153.5"), "PO2", dec("33")), chart(result, dims, null, null));
        // Pinning B keeps only PO3; pinning A and PO2 keeps PO2 alone.
        assertEquals(Map.of("PO3", dec("207")), chart(result, dims, s2, null));
        assertEquals(Map.of("PO2", dec("33")), chart(result, dims, s1, "PO2"));
        // An order that is not under the pinned supplier gives an empty map.
        assertEquals(Map.of(), chart(result, dims, s2, "PO1"));
    }

    @Test
    void cardWithoutPluginOrBindValuesGivesEmptyData() {
        // The cast makes the row a single varargs element; a bare Object[] would be spread into
        // its eight fields.
        long tplId = template(null, (Object) row(1, 0, "value", "decimal", false, null, "2", IND));
        PbdCardComp comp = PbdCardModelBuilder.getCardCompById(
                PbdTestData.save("pbd_cardcomp", "name", "无插件", "cardtpl", tplId).getLong("id"));
        // With no plugin the expected option is null and the head chart data is empty.
        PbdCardOptionData none = PbdCardUtil.parseCardComp(comp, null);
        assertNull(none.getOption());
        assertTrue(none.getHeadChartData().isEmpty());

        // A blank bind value is expected to give empty headers, empty datas and no indicators.
        PbdCardOptionData table = parse(PbdTableCardTplParseService.class, Map.of("dataset", bind("dataset", IND, "")), null,
                row(1, 0, "dataset", "STRUCT", false, null, "2", IND));
        assertEquals(Map.of("dataset", Map.of("headers", List.of(), "datas", List.of())), table.getOption());
        assertTrue(table.getIndicatorList().isEmpty());

        PbdCardOptionItem item = new PbdCardOptionItem();
        // Null, blank text, text that is not a list, and a Long are all expected to give an empty
        // list.
        for (Object blank : new Object[]{null, " ", "123", 5L}) {
            item.setBindValue(blank);
            assertTrue(PbdCardUtil.getBindValueOfListType(item).isEmpty());
        }
    }

    @Test
    void dataSortThenLimitKeepsTopRows() {
        // The same rows are reused, so each parse call saves its own template and comp.
        Object[] tpl = {row(1, 0, "data", "string", false, null, "2", IND)};
        Map<String, Object> items = Map.of("data", bind("data", IND, List.of(amt)));
        // The DESC sort on amt ranks B 207 above A 186.5, and limit 1 keeps B only.
        assertEquals(Map.of("data", List.of(Map.of("name", "供应商B", "value", dec("207")))),
                parse(PbdIndicatorCardTplParseService.class, items, null, "[{\"fieldName\":\"" + amt + "\",\"sortType\":\"DESC\"}]", 1, tpl).getOption());
        // An empty sort with limit 0 keeps both rows, so 0 acts as no limit.
        assertEquals(2, ((List<?>) parse(PbdIndicatorCardTplParseService.class, items, null, "", 0, tpl).getOption().get("data")).size());
    }

    // ---- data ----

    private static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    private static void order(String billno, long supplier, String... amounts) {
        // One entry row is added per amount; the supplier sits on the header.
        DynamicObject o = PbdTestData.create("pm_purorderbill", "billno", billno, "supplier", supplier);
        for (String a : amounts) {
            PbdTestData.row(o, "billentry", "amount", new BigDecimal(a));
        }
        PbdTestData.save(o);
    }

    private long dim(String number, String field, String relatedFields) {
        // The dim has a single mapping row, which points at the order form saved in setUp.
        DynamicObject dim = PbdTestData.create("pbd_dim", "number", number, "name", number, "type", "1");
        PbdTestData.row(dim, "entryentity", "mappingentity", form, "mappingfield", field, "relatedfields", relatedFields);
        return PbdTestData.save(dim).getLong("id");
    }

    private static long indicator(long bizForm, long dimId, String dimFiltersTag, String number, String name, String expr) {
        // The expression is joined into JSON text unescaped, so it must contain no double quotes;
        // the expressions used here have none.
        DynamicObject ind = PbdTestData.create("pbd_indicator", "number", number, "name", name, "bizobject", bizForm,
                "calformula_tag", "{\"expression\":\"" + expr + "\"}", "indicatortype", "1", "output", "1", "resulttype", "3");
        // One dim entry per indicator; dimFiltersTag is stored as given.
        PbdTestData.row(ind, "dimentry", "indicatordim", dimId, "dimfilters_tag", dimFiltersTag);
        return PbdTestData.save(ind).getLong("id");
    }

    /** dimfilters_tag of a filter dim: group A = supplier A, group B = supplier B, on the form's field. */
    private String groupFilters(String form, String field) {
        // Each group carries a display name, a value, the form and a filter row that matches the
        // field against one supplier id.
        List<Object> filters = new ArrayList<>();
        for (Object[] group : new Object[][]{{"A", s1}, {"B", s2}}) {
            filters.add(Map.of("name", group[0] + "组", "value", group[0], "formId", form, "filterConditionJson",
                    "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"EQUAL\",\"value\":[{\"value\":\""
                            + group[1] + "\"}],\"logic\":\"0\"}]}"));
        }
        // The dimFilters value is itself a JSON string, so the list is encoded twice.
        return JSON.toJSONString(Map.of("dimFilters", JSON.toJSONString(filters)));
    }

    private static List<PbdIndicatorDimEntry> dimsOf(long indicatorId) {
        // The indicator is loaded fresh on every call, so setValue on the entries returned changes
        // no stored indicator.
        return PbdIndicatorModelBuilder.create().getIndicatorById(indicatorId).getIndicatorDimEntryList();
    }

    private static PbdIndicatorResult calc(long indicatorId, List<PbdIndicatorDimEntry> dims) {
        PbdIndicator indicator = PbdIndicatorModelBuilder.create().getIndicatorById(indicatorId);
        if (dims != null) {
            indicator.setIndicatorDimEntryList(dims);
        }
        // The service is looked up by the indicator's type; a dim list that is passed in replaces
        // the stored one before calculating.
        return PbdBusinessFactory.serviceOf(PbdIndicatorService.class, indicator.getType()).calculate(indicator);
    }

    /** The chart data of the result with the two dim inputs set to the values given, as order -> amount. */
    private Map<Object, Object> chart(PbdIndicatorResult result, List<PbdIndicatorDimEntry> dims, Object supplier, Object order) {
        // Both values are overwritten on every call, so consecutive calls on the same dims do not
        // carry over a pin.
        dims.get(0).setValue(supplier);
        dims.get(1).setValue(order);
        Map<Object, Object> res = new LinkedHashMap<>();
        // Every key is expected to be an order dim value; each value map is keyed by indicator id,
        // and amt's entry is read.
        PbdCardUtil.getChartDataMapByResult(List.of(result), dims).forEach((dimValue, values) -> {
            assertEquals("order", dimValue.getDimNumber());
            res.put(dimValue.getValue(), values.get(amt));
        });
        return res;
    }

    // ---- cards ----

    /** A template entry row: id, pid, key, type, isarray, default value, optional type, bind form. */
    private static Object[] row(long id, long pid, String key, String type, boolean isArray, String defaultValue,
                                String optionalType, String bindForm) {
        // bindForm is wrapped as a formId JSON object, and null stays null.
        return new Object[]{id, pid, key, type, isArray, defaultValue, optionalType,
                bindForm == null ? null : "{\"formId\":\"" + bindForm + "\"}"};
    }

    private static long template(String plugin, Object... fieldsThenRows) {
        // A null plugin is stored as an empty string.
        DynamicObject tpl = PbdTestData.create("pbd_cardtpl", "plugin", plugin == null ? "" : plugin);
        int i = 0;
        // Leading String entries are read as field-value pairs; the first non-String ends the
        // pairs, and every later entry must be an Object[] row.
        for (; i < fieldsThenRows.length && fieldsThenRows[i] instanceof String; i += 2) {
            tpl.set((String) fieldsThenRows[i], fieldsThenRows[i + 1]);
        }
        for (; i < fieldsThenRows.length; i++) {
            Object[] r = (Object[]) fieldsThenRows[i];
            // Null default, optional type and config are stored as empty strings.
            PbdTestData.row(tpl, "entryentity", "id", r[0], "pid", r[1], "optionitemkey", r[2], "optionitemtype", r[3],
                    "isarray", r[4], "defaultvalue", r[5] == null ? "" : r[5], "optionaltype", r[6] == null ? "" : r[6],
                    "optionalconfig", r[7] == null ? "" : r[7]);
        }
        return PbdTestData.save(tpl).getLong("id");
    }

    /** A data-bind item as the card stores it in cardoptionbindvalue_tag. */
    private static Map<String, Object> bind(String key, String bindForm, Object value) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("optionItemKey", key);
        // The optionalType matches what row is given for bound entries.
        item.put("optionalType", "2");
        item.put("optionalConfig", Map.of("formId", bindForm));
        item.put("bindValue", value);
        return item;
    }

    private static PbdCardOptionData parse(Class<?> plugin, Map<String, Object> items, PbdCardParseInput input, Object[]... rows) {
        // The short form uses no data sort and a limit of 0.
        return parse(plugin, items, input, "", 0, (Object[]) rows);
    }

    private static PbdCardOptionData parse(Class<?> plugin, Map<String, Object> items, PbdCardParseInput input,
                                           String dataSort, int limit, Object... rows) {
        // The template is built from the rows and the comp from the bind items as JSON; the
        // top-level item keys name template keys.
        long tplId = template(plugin.getName(), rows);
        long compId = PbdTestData.save("pbd_cardcomp", "name", "卡片", "cardtpl", tplId,
                "cardoptionbindvalue_tag", JSON.toJSONString(items), "datasort_tag", dataSort, "limit", limit).getLong("id");
        // The comp is reloaded by id so that parsing sees the stored tags.
        return PbdCardUtil.parseCardComp(PbdCardModelBuilder.getCardCompById(compId), input);
    }

    private static List<String> keys(List<PbdCardOptionItem> items) {
        List<String> keys = new ArrayList<>();
        // Keys are collected in list order so assertions can compare tree order.
        items.forEach(item -> keys.add(item.getOptionItemKey()));
        return keys;
    }
}
