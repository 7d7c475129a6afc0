/*
 * Builds one monitor result by hand and checks how the display model builder, the card option
 * lookup, the switch info, the message template and the slim API query read it back. setUp saves
 * the supplier dim, two risk grades plus one grade of another evaluation type, two indicators, two
 * weighted check items, one number card, the scheme, and then the result. The result has a row per
 * check item and supplier, with indicator sub-rows under each row. Every test reads the ids from
 * the fields, and PbdTestData.reset() runs first each time, so no stored record carries over
 * between tests.
 */
package kd.scm.pbd.business.monitor.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.card.model.PbdCardOptionData;
import kd.scm.pbd.business.card.service.impl.PbdDimResultNumberCardTplParseService;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.monitor.builder.PbdMonitorModelBuilder;
import kd.scm.pbd.business.monitor.model.PbdCheckItemDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckItemSlimInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDetailDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdCheckResultDisplayInfo;
import kd.scm.pbd.business.monitor.model.PbdMonitorResDisplayModel;
import kd.scm.pbd.business.monitor.model.PbdMonitorResSlimModel;
import kd.scm.pbd.business.monitor.model.PbdMonitorResSwitchInfo;
import kd.scm.pbd.business.monitor.service.PbdMonitorApiQueryService;

/**
 * The result API and the display model on a stored supplier result (the monitor run itself stops at the licence, so the result is saved here in
 * the shape the save writes): supplier A scored 72.5 (high); item 1 (weighted, card "均值") confirmed high with
 * indicators avg = 186.5 / 2 = 93.25 (high) and cnt = 2 (low); item 2 confirmed low with cnt (high);
 * a row for supplier B is stored too.
 */
class MonitorDisplayJobsTest {

    /**
     * Ids of the records setUp saves. They are reassigned before every test because the store is
     * reset.
     */
    private long supplierForm;
    private long sA;
    private long sB;
    private long dim;
    /**
     * high and low are the two grades of the risk evaluation type. Their modify times decide the
     * order of the combo list.
     */
    private long high;
    private long low;
    private long avg;
    private long cnt;
    private long item1;
    private long item2;
    private long card;
    private long scheme;
    /**
     * Id of the stored pbd_monitor_result that every test reads.
     */
    private long result;

    @BeforeEach
    void setUp() throws Exception {
        // Clears all stored records, so each test sees only what this method saves.
        PbdTestData.reset();
        // The id of this bos_entityobject row is used both as the scheme's bizobject and as the
        // dim's mapping entity. Its number, bd_supplier, is what the display model reports as the
        // target form id.
        supplierForm = PbdTestData.save("bos_entityobject", "number", "bd_supplier", "name", "供应商").getLong("id");
        sA = PbdTestData.save("bd_supplier", "number", "S1", "name", "供应商A").getLong("id");
        sB = PbdTestData.save("bd_supplier", "number", "S2", "name", "供应商B").getLong("id");
        // The dim's entry row maps it to the supplier form's id field, so a dim value is a
        // supplier id.
        DynamicObject d = PbdTestData.create("pbd_dim", "number", "supplier", "name", "供应商", "type", "1");
        PbdTestData.row(d, "entryentity", "mappingentity", supplierForm, "mappingfield", "id");
        dim = PbdTestData.save(d).getLong("id");
        long evatype = PbdTestData.save("bd_evatype", "number", "risk").getLong("id");
        // A grade of a different evaluation type. The combo assertion shows it never joins the
        // risk grades.
        long other = PbdTestData.save("bd_evatype", "number", "other").getLong("id");
        // low is modified later than high, which is why the combo lists 低风险 before 高风险.
        high = PbdTestData.save("bd_evagrade", "number", "H", "name", "高风险", "color", "#f00", "evatype", evatype,
                "modifytime", day("2024-01-01")).getLong("id");
        low = PbdTestData.save("bd_evagrade", "number", "L", "name", "低风险", "color", "#0f0", "evatype", evatype,
                "modifytime", day("2024-02-01")).getLong("id");
        PbdTestData.save("bd_evagrade", "number", "X", "name", "其他", "evatype", other);
        cnt = PbdTestData.save("pbd_indicator", "number", "cnt", "name", "单数", "resulttype", "3").getLong("id");
        // The description holds {result}, {amt} and {cnt}, filled from the stored result and its
        // sub-results. It also holds {x}, which has no value and is left as written in the show
        // message.
        avg = PbdTestData.save("pbd_indicator", "number", "avg", "name", "均值", "resulttype", "3", "calformula_tag",
                "{\"expression\":\"amt/cnt\",\"description\":{\"zh_CN\":\"平均{result}元（{amt}/{cnt}）{x}\"}}").getLong("id");
        // item1 scores avg then cnt, and its detail list keeps that order. item2 has only cnt.
        item1 = checkItem("CI1", "交易风险", avg, cnt);
        item2 = checkItem("CI2", "履约风险", cnt);
        card = numberCard(avg);
        DynamicObject s = PbdTestData.create("pbd_monitor_scheme", "number", "MS1", "name", "供应商风险", "enable", "1",
                "status", "C", "bizobject", supplierForm, "dim", dim, "headcardcomp", card);
        // Only item1's entry gets the card component, so the second display info has an empty card
        // id list.
        PbdTestData.row(PbdTestData.row(s, "entryentity", "checkitem", item1, "weight", new BigDecimal("50")),
                "cardcomponent", "fbasedataid", card);
        PbdTestData.row(s, "entryentity", "checkitem", item2, "weight", new BigDecimal("50"));
        scheme = PbdTestData.save(s).getLong("id");

        // sessionid sess1 ties this result to the gai_log saved in cardsSwitchInfoAndMessages.
        DynamicObject r = PbdTestData.create("pbd_monitor_result", "monitorscheme", scheme, "targetid", String.valueOf(sA),
                "targetno", "S1", "score", new BigDecimal("72.5"), "result", high, "sessionid", "sess1", "cfmstatus", "A");
        // The reason packs three lines: the confirm reason, the user id and the time. The display
        // info splits them into 人工确认, 7L and the parsed time.
        DynamicObject e1 = row(r, item1, sA, "供应商A", high, "60", "人工确认\n7\n2024-05-01 10:00:00");
        // The nested amt and cnt results carry no indicator id. Only their numbers feed the
        // placeholders of avg's description.
        sub(e1, avg, indicatorResult(avg, "avg", "93.25", indicatorResult(null, "amt", "186.5", null),
                indicatorResult(null, "cnt", "2", null)), high);
        // cnt under item1 is graded low. The risk points therefore count high twice (item1's avg
        // and item2's cnt) and low once, giving the counts 2 and 1.
        sub(e1, cnt, indicatorResult(cnt, "cnt", "2", null), low);
        sub(row(r, item2, sA, "供应商A", low, "85", ""), cnt, indicatorResult(cnt, "cnt", "2", null), high);
        // Supplier B's row also sits under item1. It is picked only when sB is asked for as the
        // dim value, which gives score 90 in apiResultDetail.
        sub(row(r, item1, sB, "供应商B", low, "90", ""), cnt, indicatorResult(cnt, "cnt", "1", null), low);
        result = PbdTestData.save(r).getLong("id");
    }

    @Test
    void displayModelOfStoredResult() throws Exception {
        PbdMonitorResDisplayModel m = PbdMonitorModelBuilder.getMonitorResDisplayModelByResultId(result, null);
        // The scheme name and dim come from the scheme, the target form id from its bizobject, and
        // the risk level name from the result's grade.
        assertEquals(Arrays.asList(result, sA, scheme, "供应商风险", dim, "bd_supplier", new BigDecimal("72.5"), high, "高风险"),
                Arrays.asList(m.getMonitorResultId(), m.getTargetBillId(), m.getMonitorSchemeId(), m.getMonitorSchemeName(),
                        m.getDimId(), m.getTargetFormId(), m.getScore(), m.getRisklevelid(), m.getRisklevelname()));
        // The head card takes its color and name from the result's grade and its id from the
        // scheme's headcardcomp, and it is flagged as shown.
        assertEquals(Arrays.asList("#f00", "高风险", card, true), Arrays.asList(m.getHeadCardCompData().getMonitorResultColor(),
                m.getHeadCardCompData().getMonitorResultName(), m.getHeadCardCompData().getHeadCardCompId(),
                m.getHeadCardCompData().getHeadCardShow()));
        // No dim value asked: the first row's (supplier A) rows only, one info per check item.
        assertEquals(Arrays.asList(String.valueOf(sA), "供应商A"), Arrays.asList(m.getDimValueId(), m.getDimValueName()));
        assertEquals(2, m.getCheckItemDisplayInfos().size());
        PbdCheckItemDisplayInfo i1 = m.getCheckItemDisplayInfos().get(0);
        // Assessment method 1 on the check item shows as 加权平均综合法. The confirm fields come from the
        // three lines of the row's reason.
        assertEquals(Arrays.asList(item1, "交易风险", sA, new BigDecimal("60"), List.of(card), "高风险", "#f00", 1, "人工确认", 7L,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 10:00:00"), "加权平均综合法"),
                Arrays.asList(i1.getCheckItemId(), i1.getCheckItemName(), i1.getDimValueId(), i1.getItemScore(),
                        i1.getCardCompIds(), i1.getResultDisplayInfo().getCheckResultName(),
                        i1.getResultDisplayInfo().getDisplayColor(), i1.getResultDisplayInfo().getCount(),
                        i1.getConfirmReason(), i1.getConfirmUserId(), i1.getConfirmTime(), i1.getAssessmentMethodName()));
        // Combo: grades of the same evaluation type, newest modified first.
        assertEquals(List.of("低风险", "高风险"), names(i1.getResultComboList()));
        // The first detail is avg: its result 93.25 comes from the stored JSON, and the message
        // fills result, amt and cnt while {x} is left as written.
        PbdCheckResultDetailDisplayInfo detail = i1.getCheckResultDetailDisplayInfoList().get(0);
        assertEquals(Arrays.asList("均值", "avg", new BigDecimal("93.25"), high, "平均93.25元（186.5/2）{x}"),
                Arrays.asList(detail.getIndicatorName(), detail.getIndicatorNumber(), detail.getIndicatorResult().getResult(),
                        detail.getIndicatorLevelId(), detail.getShowMsg()));
        // cnt has no formula description, so its show message is the empty string, not null.
        assertEquals("", i1.getCheckResultDetailDisplayInfoList().get(1).getShowMsg());
        assertEquals(List.of(), m.getCheckItemDisplayInfos().get(1).getCardCompIds());
        // Risk points: indicator levels over both items, first seen first.
        assertEquals(List.of("高风险", "低风险"), names(m.getCheckResultDisplayInfoList()));
        assertEquals(List.of(2, 1), Arrays.asList(m.getCheckResultDisplayInfoList().get(0).getCount(),
                m.getCheckResultDisplayInfoList().get(1).getCount()));

        // The JSON round trip keeps the details.
        PbdMonitorResDisplayModel back = PbdMonitorModelBuilder.parseMonitorResDisplayModel(
                PbdMonitorModelBuilder.monitorResDisplayModel2Json(m));
        // The BigDecimal comes back with its scale, so 93.25 still equals the original after the
        // round trip.
        assertEquals(new BigDecimal("93.25"), back.getCheckItemDisplayInfos().get(0).getCheckResultDetailDisplayInfoList()
                .get(0).getIndicatorResult().getResult());

        // A scheme without a dim whose entry names a deleted check item: dim id 0, the rows still shown, a row
        // without a check item skipped, and an item outside the scheme has no cards.
        DynamicObject ms2 = PbdTestData.create("pbd_monitor_scheme", "number", "MS2", "name", "无维度");
        PbdTestData.row(ms2, "entryentity", "checkitem", 1L);
        long plain = PbdTestData.save(ms2).getLong("id");
        // ms2 has no dim, so the model reports dim id 0.
        DynamicObject r3 = PbdTestData.create("pbd_monitor_result", "monitorscheme", plain, "targetid", String.valueOf(sB));
        // This row carries a dim value but no check item. The builder skips it, leaving one info.
        PbdTestData.row(r3, "entryentity", "dimvalueid", String.valueOf(sB));
        // item2 is not an entry of ms2, so the card lookup below finds no card for it.
        row(r3, item2, sB, "供应商B", low, "40", "");
        PbdMonitorResDisplayModel p = PbdMonitorModelBuilder.getMonitorResDisplayModelByResultId(PbdTestData.save(r3).getLong("id"), null);
        assertEquals(Arrays.asList(0L, "无维度", 1, new BigDecimal("40")), Arrays.asList(p.getDimId(), p.getMonitorSchemeName(),
                p.getCheckItemDisplayInfos().size(), p.getCheckItemDisplayInfos().get(0).getItemScore()));
        assertTrue(PbdMonitorModelBuilder.getCardOptionDatasByCheckItemDisplayInfo(p.getCheckItemDisplayInfos().get(0)).isEmpty());

        // A result that is not stored gives an empty model.
        assertNull(PbdMonitorModelBuilder.getMonitorResDisplayModelByResultId(1L, null).getMonitorResultId());
    }

    @Test
    void cardsSwitchInfoAndMessages() {
        // The AI log of the result's session: the first generation step for this check item gives the analysis.
        DynamicObject log = PbdTestData.create("gai_log", "chatsessionid", "sess1");
        // A plan step for item1 is passed over, since only answer_generation steps give the
        // analysis.
        PbdTestData.row(log, "entryentity", "steptype", "plan", "stepoutput_tag", "{\"checkItemId\":" + item1 + "}");
        // This generation step belongs to item2, so its 别项 analysis must not reach item1's card.
        PbdTestData.row(log, "entryentity", "steptype", "answer_generation", "stepoutput_tag", "{\"checkItemId\":" + item2
                + ",\"indicatorAnalysisList\":[{\"indicatorNumber\":\"avg\",\"indicatorAnalysis\":\"别项\"}]}");
        // The matching step. Its avg analysis entry becomes the card option's indicatorAnalysis
        // string.
        PbdTestData.row(log, "entryentity", "steptype", "answer_generation", "stepoutput_tag", "{\"checkItemId\":" + item1
                + ",\"indicatorAnalysisList\":[{\"indicatorNumber\":\"avg\",\"indicatorAnalysis\":\"偏高\"}]}");
        PbdTestData.save(log);
        PbdMonitorResDisplayModel m = PbdMonitorModelBuilder.getMonitorResDisplayModelByResultId(result, null);
        // Cards are keyed by card component id. Only item1 has one.
        Map<Long, PbdCardOptionData> cards = PbdMonitorModelBuilder.getCardOptionDatasByCheckItemDisplayInfo(
                m.getCheckItemDisplayInfos().get(0));
        assertEquals(List.of(card), new ArrayList<>(cards.keySet()));
        // value is the bound indicator's result, avg 93.25. The analysis entry is written back as
        // a JSON string with its keys in a different order from the log.
        assertEquals(Map.of("value", new BigDecimal("93.25"), "indicatorAnalysis", "{\"indicatorAnalysis\":\"偏高\",\"indicatorNumber\":\"avg\"}"),
                cards.get(card).getOption());
        // The head chart data maps the bound indicator's id to its value.
        assertEquals(Map.of(avg, new BigDecimal("93.25")), cards.get(card).getHeadChartData());
        // A null display info gives an empty map rather than an exception.
        assertTrue(PbdMonitorModelBuilder.getCardOptionDatasByCheckItemDisplayInfo(null).isEmpty());

        // A second result on the same scheme, for supplier B, with no rows.
        DynamicObject r2 = PbdTestData.create("pbd_monitor_result", "monitorscheme", scheme, "targetid", String.valueOf(sB));
        long result2 = PbdTestData.save(r2).getLong("id");
        // The map keeps one result id per scheme and dim. With result and result2 both on scheme
        // and dim, result2 is the one kept.
        PbdMonitorResSwitchInfo sw = PbdMonitorModelBuilder.getMonitorResSwitchInfo(m, List.of(result, result2));
        assertEquals(Map.of(scheme, Map.of(dim, result2)), sw.getSchemeId2DimId2ResultIdMap());
        // The current scheme, dim and dim value come from the model m, so the dim value is
        // supplier A.
        assertEquals(Arrays.asList(scheme, dim, String.valueOf(sA)),
                Arrays.asList(sw.getCurrentMonitorSchemeId(), sw.getCurrentDimId(), sw.getCurrentDimValueId()));

        // The spaced placeholder { model.score } is resolved against the map, and 1E+2 is written
        // in plain form as 100. {miss} is left untouched.
        assertEquals("得分100，{miss}", PbdMonitorModelBuilder.doGenMsg("得分{ model.score }，{miss}",
                Map.of("score", new BigDecimal("1E+2"))));
    }

    @Test
    void apiResultDetail() {
        // The API service comes from the business factory, not the builder used above.
        PbdMonitorApiQueryService api = PbdBusinessFactory.serviceOf(PbdMonitorApiQueryService.class);
        // A blank dim value behaves like none, so supplier A's rows come back.
        PbdMonitorResSlimModel m = api.queryResultDetail(String.valueOf(result), " ");
        assertEquals(Arrays.asList(new BigDecimal("72.5"), "高风险", "#f00"),
                Arrays.asList(m.getScore(), m.getRisklevelname(), m.getHeadCardCompData().getMonitorResultColor()));
        // Check items come back in the order of the stored rows.
        assertEquals(List.of("交易风险", "履约风险"), List.of(m.getCheckItemDisplayInfos().get(0).getCheckItemName(),
                m.getCheckItemDisplayInfos().get(1).getCheckItemName()));
        PbdCheckItemSlimInfo i1 = m.getCheckItemDisplayInfos().get(0);
        // item1 keeps both indicator details, avg first, with its grade and its 93.25 result.
        assertEquals(Arrays.asList("高风险", new BigDecimal("60"), 2, "均值", high, new BigDecimal("93.25")),
                Arrays.asList(i1.getResultDisplayInfo().getCheckResultName(), i1.getItemScore(),
                        i1.getCheckResultDetailDisplayInfoList().size(),
                        i1.getCheckResultDetailDisplayInfoList().get(0).getIndicatorName(),
                        i1.getCheckResultDetailDisplayInfoList().get(0).getIndicatorLevelId(),
                        i1.getCheckResultDetailDisplayInfoList().get(0).getIndicatorResult().getResult()));
        // The sub-score standards are keyed by indicator id. checkItem gave each indicator one
        // scoring row worth 50.
        assertEquals(new BigDecimal("50"), i1.getSubScoreStandardMap().get(avg).get(0).getItemscore());

        // Another dim value picks its own rows; a result that is not stored gives an empty model.
        PbdMonitorResSlimModel b = api.queryResultDetail(String.valueOf(result), String.valueOf(sB));
        // Supplier B's only row is under item1, with item score 90.
        assertEquals(List.of(new BigDecimal("90")), List.of(b.getCheckItemDisplayInfos().get(0).getItemScore()));
        // "1" names no stored result, so the model carries an empty check item list.
        assertTrue(api.queryResultDetail("1", null).getCheckItemDisplayInfos().isEmpty());
    }

    // ---- data ----

    private static Date day(String text) throws Exception {
        // Parses a day in the default time zone. It is used only for the grades' modify times.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    private static List<String> names(List<PbdCheckResultDisplayInfo> infos) {
        // Keeps the list order, so the assertions that use it also check ordering.
        List<String> names = new ArrayList<>();
        infos.forEach(i -> names.add(i.getCheckResultName()));
        return names;
    }

    /** A weighted check item over the indicators; each indicator scores 50 (high) when hit. */
    private long checkItem(String number, String name, long... indicators) {
        // Assessment method 1 is the one the display shows as 加权平均综合法. The check item is tied to
        // the supplier dim.
        DynamicObject ci = PbdTestData.create("pbd_check_item", "number", number, "name", name, "enable", "1",
                "type", "1", "assessmentmethod", "1", "dim", dim);
        for (long ind : indicators) {
            // Each indicator row gets one scoring sub-row: score 50, result high. This is what
            // getSubScoreStandardMap returns.
            PbdTestData.row(PbdTestData.row(ci, "entryentity", "indicator", ind, "isscore", true, "weight", new BigDecimal("50")),
                    "subentryentity", "itemscore", new BigDecimal("50"), "checkresult1", high);
        }
        return PbdTestData.save(ci).getLong("id");
    }

    /** A describe card (AI analysis shown) whose value is the first bound indicator. */
    private long numberCard(long indicator) {
        // The template's card points to this pbd_card_describe form meta.
        long form = PbdTestData.save("bos_formmeta", "number", "pbd_card_describe").getLong("id");
        // The template's plugin is the number card parser. Its single option item, value, is a
        // decimal bound through pbd_indicator_databind.
        DynamicObject tpl = PbdTestData.create("pbd_cardtpl", "plugin", PbdDimResultNumberCardTplParseService.class.getName(),
                "card", form);
        PbdTestData.row(tpl, "entryentity", "id", 1L, "optionitemkey", "value", "optionitemtype", "decimal",
                "optionaltype", "2", "optionalconfig", "{\"formId\":\"pbd_indicator_databind\"}");
        long tplId = PbdTestData.save(tpl).getLong("id");
        // bindValue is the JSON array text of the indicator ids. The card's value is therefore the
        // result of that indicator.
        String bind = JSON.toJSONString(Map.of("value", Map.of("optionItemKey", "value", "optionalType", "2",
                "optionalConfig", Map.of("formId", "pbd_indicator_databind"), "bindValue", "[" + indicator + "]")));
        return PbdTestData.save("pbd_cardcomp", "name", "均值", "cardtpl", tplId, "cardoptionbindvalue_tag", bind)
                .getLong("id");
    }

    private static DynamicObject row(DynamicObject r, long item, long supplier, String name, long grade, String score,
                                     String reason) {
        // Adds one check item row for a supplier. checkresult and confirmresult get the same
        // grade, and the weight is always 50.
        return PbdTestData.row(r, "entryentity", "checkitem", item, "dimvalue", name, "dimvalueid", String.valueOf(supplier),
                "checkresult", grade, "confirmresult", grade, "itemscore", new BigDecimal(score),
                "checkitemweight", new BigDecimal("50"), "reason", reason);
    }

    private static void sub(DynamicObject entry, long indicator, PbdIndicatorResult res, long level) {
        // The indicator result is stored as JSON by the indicator model builder, the same form the
        // builder parses back for display.
        PbdTestData.row(entry, "subentryentity", "indicator", indicator, "indicatorlevel", level,
                "indicatorresult_tag", new PbdIndicatorModelBuilder().indicatorResult2Json(res),
                "indicatorscore", new BigDecimal("50"), "indicatorweight", new BigDecimal("50"));
    }

    /**
     * Callers that pass a bare null as the varargs hand over a null array, not an array holding
     * null. The check below then leaves the sub-results empty.
     */
    private static PbdIndicatorResult indicatorResult(Long id, String number, String value, PbdIndicatorResult... subs) {
        PbdIndicatorResult res = new PbdIndicatorResult();
        res.setIndicatorId(id);
        res.setIndicatorNumber(number);
        res.setResult(new BigDecimal(value));
        if (subs != null) {
            res.getSubIndicatorResults().addAll(Arrays.asList(subs));
        }
        return res;
    }
}
