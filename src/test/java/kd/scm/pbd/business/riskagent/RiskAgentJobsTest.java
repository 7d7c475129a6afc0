/*
 * Drives the risk agent against one stored monitor result: the actions that turn it into prompt
 * parameters and a markdown table, and the action that patches log outputs. It also covers the
 * websocket listener proxy, each invoke kind of the AI service, the streaming tag processor, the
 * analysis and chat services, and the supplier risk query. setUp clears the data store, the
 * message outboxes and the recorded SDK requests, so each test can index SDKClient.requests() and
 * an outbox from zero. Sends made by the analysis and chat services happen off the test thread,
 * and await polls the outbox for them.
 */
package kd.scm.pbd.business.riskagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.agent.AgentMessage;
import kd.ai.sdk.model.agent.RunAgentRequest;
import kd.ai.sdk.model.agent.RunFlowRequest;
import kd.ai.sdk.model.assistant.ConversationRequest;
import kd.ai.sdk.model.assistant.SkillTypeEnum;
import kd.ai.sdk.model.prompt.PromptMessage;
import kd.ai.sdk.model.prompt.PromptRequest;
import kd.ai.sdk.model.session.CreateSessionRequest;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.msgjet.MsgSender;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.pbd.PbdTestData;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.ai.model.PbdAIInvokeParam;
import kd.scm.pbd.business.ai.model.PbdAIInvokeResponse;
import kd.scm.pbd.business.ai.service.PbdAIService;
import kd.scm.pbd.business.ai.service.PbdAIStreamingTagProcessor;
import kd.scm.pbd.business.card.service.impl.PbdDimResultNumberCardTplParseService;
import kd.scm.pbd.business.indicator.builder.PbdIndicatorModelBuilder;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.riskagent.action.PbdRiskAgentCheckItemAnalysisAction;
import kd.scm.pbd.business.riskagent.action.PbdRiskAgentFullLogAction;
import kd.scm.pbd.business.riskagent.action.PbdRiskAgentOverallAnalysisAction;
import kd.scm.pbd.business.riskagent.action.PbdRiskAnalysisAction;
import kd.scm.pbd.business.riskagent.model.MonitorDimCheckItemInfo;
import kd.scm.pbd.business.riskagent.model.PbdQuerySupplierRiskParam;
import kd.scm.pbd.business.riskagent.model.PbdRiskAgentAnalysisRequest;
import kd.scm.pbd.business.riskagent.model.PbdRiskAgentAnalysisTaskResponse;
import kd.scm.pbd.business.riskagent.model.PbdRiskAgentChatRequest;
import kd.scm.pbd.business.riskagent.model.QuerySupplierRiskResponse;
import kd.scm.pbd.business.riskagent.service.PbdQuerySupplierRiskService;
import kd.scm.pbd.business.riskagent.service.PbdRiskAgentAnalysisService;
import kd.scm.pbd.business.riskagent.service.impl.PbdRiskAgentTagEventHandler;
import kd.scm.pbd.business.riskagent.service.impl.PbdRiskAgentWebSocketListener;
import kd.scm.pbd.business.riskagent.util.PbdRiskAgentUtil;

/**
 * The risk agent's actions, services and listener.
 * Stored: supplier S1 (华东供应商A) monitored by scheme MS1 with score 72 (high): item 交易风险 (weight 60,
 * scored 60, high) with indicator 单数 = 8 split by month (2024-01: 3, 2024-02: 5; weight 40, rule "单数 > 1" gives
 * 60 high) shown on a card, and item 履约风险 (weight 40, scored 90, low). The AI client echoes the request's query.
 */
class RiskAgentJobsTest {

    /**
     * Ids saved in setUp that the assertions compare against. They are reassigned before each
     * test.
     */
    private long sA;
    private long high;
    private long item1;
    private long item2;
    private long scheme;
    private long result;

    @BeforeEach
    void setUp() {
        // Data, outboxes and recorded requests are cleared before each test, so request indexes
        // and outbox contents start fresh.
        PbdTestData.reset();
        MsgSender.clear();
        SDKClient.clearRequests();
        long supplierForm = PbdTestData.save("bos_entityobject", "number", "bd_supplier", "name", "供应商").getLong("id");
        sA = PbdTestData.save("bd_supplier", "number", "S1", "name", "华东供应商A").getLong("id");
        PbdTestData.save("bd_supplier", "number", "S2", "name", "华南供应商B");
        DynamicObject d = PbdTestData.create("pbd_dim", "number", "supplier", "name", "供应商", "type", "1");
        PbdTestData.row(d, "entryentity", "mappingentity", supplierForm, "mappingfield", "id");
        long supplierDim = PbdTestData.save(d).getLong("id");
        // A second dim, months, used only as the indicator's breakdown dim.
        long monthDim = PbdTestData.save("pbd_dim", "number", "month", "name", "月份", "type", "2").getLong("id");
        long evatype = PbdTestData.save("bd_evatype", "number", "risk").getLong("id");
        high = PbdTestData.save("bd_evagrade", "number", "H", "name", "高风险", "color", "#f00", "evatype", evatype).getLong("id");
        long low = PbdTestData.save("bd_evagrade", "number", "L", "name", "低风险", "color", "#0f0", "evatype", evatype).getLong("id");
        DynamicObject ind = PbdTestData.create("pbd_indicator", "number", "cnt", "name", "单数", "resulttype", "3");
        // The month dim on cnt is why its stored result can hold per-month dim results for the
        // prompt.
        PbdTestData.row(ind, "dimentry", "indicatordim", monthDim);
        long cnt = PbdTestData.save(ind).getLong("id");

        DynamicObject ci1 = PbdTestData.create("pbd_check_item", "number", "CI1", "name", "交易风险", "enable", "1",
                "type", "1", "assessmentmethod", "1", "dim", supplierDim);
        // One scoring rule: the filter 单数 > 1 gives score 60 and grade high. The check item prompt
        // shows it as 得分规则.
        PbdTestData.row(PbdTestData.row(ci1, "entryentity", "indicator", cnt, "isscore", true, "weight", new BigDecimal("40")),
                "subentryentity", "filtercondition1", "单数 > 1", "itemscore", new BigDecimal("60"), "checkresult1", high);
        item1 = PbdTestData.save(ci1).getLong("id");
        // item2 has no indicator rows of its own.
        item2 = PbdTestData.save("pbd_check_item", "number", "CI2", "name", "履约风险", "enable", "1", "type", "1",
                "assessmentmethod", "1", "dim", supplierDim).getLong("id");
        long card = numberCard(cnt);
        DynamicObject s = PbdTestData.create("pbd_monitor_scheme", "number", "MS1", "name", "供应商风险", "enable", "1",
                "status", "C", "bizobject", supplierForm, "dim", supplierDim, "headcardcomp", card);
        // Only item1's scheme entry carries the card, and the scheme weights are 60 and 40.
        PbdTestData.row(PbdTestData.row(s, "entryentity", "checkitem", item1, "weight", new BigDecimal("60")),
                "cardcomponent", "fbasedataid", card);
        PbdTestData.row(s, "entryentity", "checkitem", item2, "weight", new BigDecimal("40"));
        scheme = PbdTestData.save(s).getLong("id");

        // The control result is stored as JSON on the result. The supplier query reads back ctrl,
        // level, title and operation.
        PbdMonitorCtrlResult ctrl = new PbdMonitorCtrlResult();
        ctrl.setCtrl(true);
        ctrl.setCtrlLevel("2");
        ctrl.setTitle("风险提示");
        ctrl.setOperation("submit");
        // createtime is set to now. The query message for S2 speaks of a one-month window, and a
        // result outside it would not be found.
        DynamicObject r = PbdTestData.create("pbd_monitor_result", "monitorscheme", scheme, "targetid", String.valueOf(sA),
                "targetno", "S1", "score", new BigDecimal("72"), "result", high, "createtime", new Date(),
                "ctrlresult_tag", JSON.toJSONString(ctrl));
        // Total 8, split by month into 3 and 5. The split becomes the 维度数据 map in the check item
        // prompt.
        PbdIndicatorResult res = indicatorResult(cnt, "8");
        res.getDimResults().add(month(indicatorResult(cnt, "3"), "2024-01"));
        res.getDimResults().add(month(indicatorResult(cnt, "5"), "2024-02"));
        // item1's row: high, score 60, weight 60, one abnormal. Its cnt sub-row scores 60 with
        // weight 40 and is flagged abnormal.
        sub(row(r, item1, high, "60", "60", 1), cnt, res, high, "60", "40", true);
        // item2's row: low, score 90, weight 40, with a cnt sub-row graded low and not abnormal.
        sub(row(r, item2, low, "90", "40", 0), cnt, indicatorResult(cnt, "8"), low, "90", "100", false);
        result = PbdTestData.save(r).getLong("id");
    }

    @Test
    void riskAnalysisOfStoredResult() {
        // With a result id the action reads the stored result instead of running a monitor, and it
        // writes the session id onto it.
        Map<String, String> out = new PbdRiskAnalysisAction().invokeAction("skill",
                Map.of("monitorResultId", String.valueOf(result), "sessionId", "sess1"));
        assertEquals(String.valueOf(result), out.get("monitorResultId"));
        // Check item names come as a JSON array in row order.
        assertEquals("[\"交易风险\",\"履约风险\"]", out.get("checkItemNames"));
        assertEquals(2, JSON.parseArray(out.get("checkItemDisplayInfos")).size());
        JSONObject risk = JSON.parseObject(out.get("riskResult"));
        // The risk score comes back with two decimals, 72.00, and the total score is the string
        // 100.
        assertEquals(Arrays.asList("风险结果汇总", "高风险", new BigDecimal("72.00"), "100", "#f00"), Arrays.asList(
                risk.get("title"), risk.get("riskLevel"), risk.getBigDecimal("riskScore"), risk.get("riskTotalScore"),
                risk.get("riskColor")));
        // One factor per check item, built from the row's grade name and color and its item score.
        assertEquals(JSON.parseArray("[{\"color\":\"#f00\",\"riskLevel\":\"高风险\",\"score\":60.00,\"title\":\"交易风险\"},"
                + "{\"color\":\"#0f0\",\"riskLevel\":\"低风险\",\"score\":90.00,\"title\":\"履约风险\"}]"),
                risk.getJSONArray("riskFactors"));
        assertEquals("sess1", BusinessDataServiceHelper.loadSingle(result, "pbd_monitor_result").getString("sessionid"));

        // Without a result id the bill is monitored first: that run stops at the licence.
        Map<String, String> fresh = Map.of("monitorSchemeId", String.valueOf(scheme), "billId", String.valueOf(sA),
                "formId", "bd_supplier", "sessionId", "sess2");
        // The flag is a cached parameter. It is set back in finally so later tests do not see it
        // switched on.
        ParamConfigUtil.setCacheBooleanParamConfig("enablePurRiskControl", true);
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> new PbdRiskAnalysisAction().invokeAction("skill", fresh));
            assertTrue(e.getMessage().startsWith("未获得许可：PRO_SRMRISK"), e.getMessage());
        } finally {
            ParamConfigUtil.setCacheBooleanParamConfig("enablePurRiskControl", false);
        }
    }

    @Test
    void checkItemPromptFromStoredRows() {
        // The first display info from the analysis action is fed, as JSON, straight into the check
        // item action.
        String infos = new PbdRiskAnalysisAction().invokeAction("skill", Map.of("monitorResultId", String.valueOf(result)))
                .get("checkItemDisplayInfos");
        Map<String, String> out = new PbdRiskAgentCheckItemAnalysisAction().invokeAction("skill",
                Map.of("checkItemDisplayInfo", JSON.parseArray(infos).getJSONObject(0).toJSONString()));
        // assessmentMethodVal keeps the stored code 1 alongside its display name.
        assertEquals(Arrays.asList(String.valueOf(item1), "交易风险", "华东供应商A", "1", "加权平均综合法", "高风险"),
                Arrays.asList(out.get("checkItemId"), out.get("checkItemName"), out.get("dimName"),
                        out.get("assessmentMethodVal"), out.get("assessmentMethodName"), out.get("checkResultName")));
        // Built from the stored rows as: name (编码 number, 权重 weight%), then the scoring rule from
        // the check item's sub-row, the actual value 8, and the month dim's results as a JSON map
        // from month name to value.
        assertEquals("单数（编码cnt，权重40%）\n 得分规则：单数 > 1 触发高风险，该项得分60；\n\n 实际数据：8\n 维度信息：\n"
                + "  维度名称：月份\n  维度数据：{\"2024-01\":\"3\",\"2024-02\":\"5\"}\n", out.get("indicators"));
    }

    @Test
    void overallTableOfTwoCheckItems() {
        // Parallel JSON arrays with one element per check item. Position i of every array makes
        // table row i.
        Map<String, String> params = new HashMap<>();
        params.put("checkItemIdArr", "[\"1\",\"2\"]");
        params.put("checkItemNameArr", "[\"交易风险\",\"履约风险\"]");
        params.put("dimNameArr", "[\"A\",\"A\"]");
        params.put("assessmentMethodNameArr", "[\"加权\",\"扣分\"]");
        params.put("checkResultNameArr", "[\"高\",\"低\"]");
        params.put("indicatorsArr", "[\"单数\",\"金额\"]");
        // Each element is itself a JSON string. Its analysis and suggestion become the last two
        // columns.
        params.put("promptOutputArr", JSON.toJSONString(List.of("{\"checkItemAnalysis\":\"偏多\\n单|笔\",\"checkItemSuggestion\":\"复核\"}",
                "{\"checkItemAnalysis\":\"正常\",\"checkItemSuggestion\":\"无\"}")));
        String table = new PbdRiskAgentOverallAnalysisAction().invokeAction("skill", params).get("checkItemDatas");
        // Two header lines come before the data, so two items give 4 lines and the rows sit at
        // index 2 and 3.
        String[] lines = table.split("\n");
        assertEquals(4, lines.length);
        // Inside a cell a newline becomes <br> and a pipe is escaped as \|, so the markdown
        // columns stay aligned.
        assertEquals("| 交易风险 | A | 加权 | 高 | 单数 | 偏多<br>单\\|笔 | 复核 |", lines[2]);
        assertEquals("| 履约风险 | A | 扣分 | 低 | 金额 | 正常 | 无 |", lines[3]);
    }

    @Test
    void fullLogPatchesJsonOutputsOfTheNode() {
        DynamicObject log = PbdTestData.create("gai_log", "chatsessionid", "s4");
        // Two steps on node 11, one JSON and one plain text, and one step on node 12.
        PbdTestData.row(log, "entryentity", "gptprocessnodeid", 11L, "stepoutput_tag", "{\"a\":1}");
        PbdTestData.row(log, "entryentity", "gptprocessnodeid", 11L, "stepoutput_tag", "纯文本");
        PbdTestData.row(log, "entryentity", "gptprocessnodeid", 12L, "stepoutput_tag", "{}");
        long id = PbdTestData.save(log).getLong("id");
        // paramName and paramValue are added to the JSON step outputs of node 11 in session s4.
        // The action returns an empty map.
        Map<String, String> out = new PbdRiskAgentFullLogAction().invokeAction("skill", Map.of("paramValue", "表",
                "paramName", "checkItemDatas", "sessionId", "s4", "gptProcessNodeId", "11"));
        assertTrue(out.isEmpty());
        List<String> outputs = BusinessDataServiceHelper.loadSingle(id, "gai_log").getDynamicObjectCollection("entryentity")
                .stream().map(e -> e.getString("stepoutput_tag")).collect(Collectors.toList());
        // Plain text on node 11 is left as is, and node 12's output is not touched.
        assertEquals(List.of("{\"a\":1,\"checkItemDatas\":\"表\"}", "纯文本", "{}"), outputs);
    }

    @Test
    void socketListenerReachedThroughTheUrl() throws Exception {
        // identifytype is riskagent_ followed by the session id, and listenerType names the proxy
        // class.
        String url = PbdRiskAgentUtil.getWebSocketURL("s5");
        assertEquals("ws://localhost:8080/msgwatch/?identifytype=riskagent_s5&tenantsessionkey=KERPSESSIONIDtenant"
                + "&listenerType=kd.scm.common.websocket.ScmWebSocketListenerProxy", url);
        Map<String, String> query = new HashMap<>();
        // Splits the query on & and the first =, without URL decoding, so the values are used
        // exactly as written.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // Loads the listener class named in the URL and builds it with its no-argument
        // constructor.
        Object proxy = Class.forName(query.get("listenerType")).getConstructor().newInstance();
        List<String> logged = new ArrayList<>();
        // Captures what the risk agent listener logs through java.util.logging.
        Logger logger = Logger.getLogger(PbdRiskAgentWebSocketListener.class.getName());
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            proxy.getClass().getMethod("onConnect", WebSocketObject.class).invoke(proxy, new WebSocketObject(query.get("identifytype")));
        } finally {
            // The handler is removed in finally, so later logging is not collected into this list.
            logger.removeHandler(handler);
        }
        // onConnect on the proxy reaches the risk agent listener, which logs the socket object as
        // JSON.
        assertEquals(List.of("onConnect:{\"identifyType\":\"riskagent_s5\"}"), logged);
    }

    @Test
    void aiServiceInvokesEachKind() {
        PbdAIService ai = PbdBusinessFactory.serviceOf(PbdAIService.class);
        Map<String, String> vars = Map.of("k", "v");
        // Prompt kind: the prompt number and variables go into a PromptRequest, and the output is
        // read from the prompt message stream.
        PbdAIInvokeParam prompt = PbdAIInvokeParam.paramForPrompt("P001", "提示词输入", vars);
        assertEquals("提示词输入", ai.invoke(prompt).getPromptMessageStream().map(PromptMessage::getMessage).collect(Collectors.joining()));
        // Requests are recorded in call order. This test makes five, indexed 0 to 4.
        PromptRequest pr = (PromptRequest) SDKClient.requests().get(0);
        assertEquals(Arrays.asList("P001", vars), Arrays.asList(pr.getPromptNumber(), pr.getVarParams()));

        // Agent kind: the answer is read from the agent message stream's chat data.
        assertEquals("智能体问题", text(ai.invoke(PbdAIInvokeParam.paramForAgent("A1", "智能体问题", vars))));
        assertEquals("A1", ((RunAgentRequest) SDKClient.requests().get(1)).getAgentNumber());
        // Flow kind: the session id set on the param is passed through to the RunFlowRequest.
        PbdAIInvokeParam flow = PbdAIInvokeParam.paramForFlow("F1", "流程问题", vars);
        flow.setSessionId("s6");
        assertEquals("流程问题", text(ai.invoke(flow)));
        RunFlowRequest fr = (RunFlowRequest) SDKClient.requests().get(2);
        assertEquals(Arrays.asList("F1", vars, "s6"), Arrays.asList(fr.getFlowNumber(), fr.getParams(), fr.getSessionId()));

        // A blank session: a session is made for the assistant and the chat runs in it.
        PbdAIInvokeParam assistant = PbdAIInvokeParam.paramForAssistant(9L, "skill-1", SkillTypeEnum.PROCESS, "助手问题", vars);
        assertEquals("助手问题", text(ai.invoke(assistant)));
        // Index 3 is the session creation for assistant 9, and index 4 is the conversation run in
        // the new session.
        assertEquals(9L, ((CreateSessionRequest) SDKClient.requests().get(3)).getAssistantId());
        ConversationRequest cr = (ConversationRequest) SDKClient.requests().get(4);
        assertEquals(Arrays.asList(assistant.getSessionId(), "skill-1", vars), Arrays.asList(cr.getSessionId(),
                cr.getMessage().getSkillNumber(), cr.getMessage().getInputParams()));
        // The created session id has 32 characters and is written back onto the param.
        assertEquals(32, cr.getSessionId().length());

        PbdAIInvokeParam unknown = new PbdAIInvokeParam();
        unknown.setType("9");
        // An unknown type gives a response with neither stream instead of an exception.
        PbdAIInvokeResponse none = ai.invoke(unknown);
        assertNull(none.getAgentMessageStream());
        assertNull(none.getPromptMessageStream());
    }

    @Test
    void tagsSplitAcrossChunks() {
        // The handler finds this action step's riskResult through session s7 and sends it between
        // the thinking and the report.
        saveActionLog("s7", JSON.toJSONString(Map.of("riskResult", "{\"riskLevel\":\"高风险\"}")));
        PbdAIStreamingTagProcessor processor = new PbdAIStreamingTagProcessor();
        // Messages go to the channel riskagent_s7, and the session s7 is used to look up the log.
        PbdRiskAgentTagEventHandler handler = new PbdRiskAgentTagEventHandler("riskagent_s7", "s7");
        // Tags are cut across chunks, for example <thin + king>. A lone < inside the thinking, as
        // in 想<, is passed on as content.
        for (String chunk : List.of("前言<thin", "king>想<</thi", "nking>\n<rep", "ort>报", "告</re", "port>")) {
            processor.processStream(chunk, handler);
        }
        List<JSONObject> sent = MsgSender.outbox("riskagent_s7").stream().map(JSON::parseObject).collect(Collectors.toList());
        // The thinking pieces joined give 想<, so no character is lost or doubled at the chunk
        // borders.
        assertEquals("想<", joined(sent, "thinkCard", "content"));
        assertEquals("报告", joined(sent, "analysisResultCard", "result"));
        List<JSONObject> risk = sent.stream().filter(m -> m.getJSONObject("message").containsKey("riskResult"))
                .collect(Collectors.toList());
        // The risk result is sent exactly once.
        assertEquals(1, risk.size());
        assertEquals("高风险", risk.get(0).getJSONObject("message").getJSONObject("riskResult").get("riskLevel"));
        // the risk result follows the thinking and comes before the report
        assertEquals("analysisResultCard", sent.get(2).get("status"));
        // The report is streamed piece by piece: message 3 holds only its first chunk, 报.
        assertEquals("报", sent.get(3).getJSONObject("message").get("result"));
    }

    @Test
    void analysisTaskStreamsToTheSession() {
        // Variant "1" of the analysis service, taken from the business factory.
        PbdRiskAgentAnalysisService service = PbdBusinessFactory.serviceOf(PbdRiskAgentAnalysisService.class, "1");
        PbdRiskAgentAnalysisRequest request = analysisRequest("s8");
        // Returns at once with status processing. The conversation runs elsewhere, so its messages
        // are awaited below.
        PbdRiskAgentAnalysisTaskResponse response = service.createAnalysisTask(request);
        assertEquals(Arrays.asList("processing", "s8"), Arrays.asList(response.getStatus(), response.getSessionId()));
        ConversationRequest cr = (ConversationRequest) SDKClient.requests().get(0);
        // The request's ids become the input params, with the query analyze and a fixed skill
        // number.
        assertEquals(Arrays.asList("s8", "analyze", "process-25102809087F4B", Map.of("monitorSchemeId", "1",
                        "billId", "2", "formId", "bd_supplier", "monitorResultId", "3")),
                Arrays.asList(cr.getSessionId(), cr.getMessage().getQuery(), cr.getMessage().getSkillNumber(),
                        cr.getMessage().getInputParams()));
        // The answer holds no tag: the client is told only that the stream ended.
        assertEquals(List.of("{\"status\":\"end\"}"), await("riskagent_s8", m -> m.contains("\"end\"")));

        // A blank session: the session made for it is answered and carries the messages.
        PbdRiskAgentAnalysisTaskResponse made = service.createAnalysisTask(analysisRequest(null));
        // The session made for a blank request has a 32-character id, and messages go to that
        // session's channel.
        assertEquals(32, made.getSessionId().length());
        assertEquals(List.of("{\"status\":\"end\"}"), await("riskagent_" + made.getSessionId(), m -> m.contains("\"end\"")));
        // Nothing is sent to riskagent_null, so a blank session id is never used as the channel.
        assertTrue(MsgSender.outbox("riskagent_null").isEmpty());
    }

    @Test
    void chatWithTheSessionsLog() {
        // The keys of the session's action step output are merged into the chat's input params.
        saveActionLog("s9", "{\"checkItemDatas\":\"|表|\"}");
        DynamicObject log = PbdTestData.create("gai_log", "chatsessionid", "s9");
        // The generation step's output is passed unchanged as reportData.
        PbdTestData.row(log, "entryentity", "steptype", "generation", "stepoutput_tag", "<thinking>x</thinking><report>报告</report>");
        PbdTestData.save(log);
        PbdRiskAgentChatRequest chat = new PbdRiskAgentChatRequest();
        chat.setSessionId("s9");
        chat.setUserInput("有哪些风险？");
        chat.setInputParams(Map.of("billId", "7"));
        // The input params merge the action output, the caller's inputParams and the report. The
        // chat's replies are sent to the session's channel.
        PbdBusinessFactory.serviceOf(PbdRiskAgentAnalysisService.class, "1").chat(chat);
        ConversationRequest cr = (ConversationRequest) SDKClient.requests().get(0);
        assertEquals(Arrays.asList("s9", "process-2511175FCBFCE7", Map.of("checkItemDatas", "|表|", "billId", "7",
                        "reportData", "<thinking>x</thinking><report>报告</report>")),
                Arrays.asList(cr.getSessionId(), cr.getMessage().getSkillNumber(), cr.getMessage().getInputParams()));
        List<JSONObject> sent = await("riskagent_s9", m -> m.contains("\"end\"")).stream().map(JSON::parseObject)
                .collect(Collectors.toList());
        // start comes first and end comes last. The messages between them join to the echoed user
        // input.
        assertEquals("start", sent.get(0).get("status"));
        assertEquals("end", sent.get(sent.size() - 1).get("status"));
        assertEquals("有哪些风险？", sent.subList(1, sent.size() - 1).stream().map(m -> m.getString("message"))
                .collect(Collectors.joining()));

        // Step output that is not JSON is passed over; the chat still runs.
        saveActionLog("s9b", "checkItemDatas: 表");
        chat.setSessionId("s9b");
        // With null input params and no readable log output, the request still carries an empty
        // map, not null.
        chat.setInputParams(null);
        PbdBusinessFactory.serviceOf(PbdRiskAgentAnalysisService.class, "1").chat(chat);
        assertEquals(Map.of(), ((ConversationRequest) SDKClient.requests().get(1)).getMessage().getInputParams());
    }

    @Test
    void supplierRiskByNumberAndName() {
        // The supplier number is trimmed before the lookup.
        QuerySupplierRiskResponse byNumber = query(" S1 ", null);
        assertEquals(true, byNumber.getSuccess());
        assertEquals(Arrays.asList("高风险", high, new BigDecimal("72")), Arrays.asList(byNumber.getBasicInfo().getCheckResult(),
                byNumber.getBasicInfo().getCheckResultId(), byNumber.getBasicInfo().getScore()));
        // The monitor info comes from the stored control result JSON and the result id.
        assertEquals(Arrays.asList(result, true, "2", "风险提示", "submit"), Arrays.asList(byNumber.getMonitorInfo().getMonitorResultId(),
                byNumber.getMonitorInfo().isCtrl(), byNumber.getMonitorInfo().getCtrlLevel(),
                byNumber.getMonitorInfo().getCtrlTitle(), byNumber.getMonitorInfo().getOperation()));
        MonitorDimCheckItemInfo i1 = byNumber.getDimCheckItems().get(0);
        // The check item info comes from item1's row: grade, score 60, weight 60 and abnormal
        // count 1.
        assertEquals(Arrays.asList(item1, "交易风险", "高风险", new BigDecimal("60"), new BigDecimal("60"), 1),
                Arrays.asList(i1.getCheckItemId(), i1.getCheckItemName(), i1.getCheckItemLevel(), i1.getCheckItemScore(),
                        i1.getCheckItemWeight(), i1.getAbnormalCount()));
        // The indicator info comes from the cnt sub-row: grade high, score 60, weight 40,
        // abnormal.
        assertEquals(Arrays.asList("单数", "高风险", new BigDecimal("60"), new BigDecimal("40"), true),
                Arrays.asList(i1.getIndicators().get(0).getIndicatorName(), i1.getIndicators().get(0).getIndicatorLevel(),
                        i1.getIndicators().get(0).getIndicatorScore(), i1.getIndicators().get(0).getIndicatorWeight(),
                        i1.getIndicators().get(0).isAbnormal()));
        // The weight is taken from the row, so item2 shows 40.
        assertEquals(new BigDecimal("40"), byNumber.getDimCheckItems().get(1).getCheckItemWeight());

        // A part of the name finds the supplier.
        QuerySupplierRiskResponse byName = query(null, "供应商A");
        // The failure message is passed on, so a failed lookup shows why.
        assertEquals(true, byName.getSuccess(), byName.getMessage());
        assertEquals(result, byName.getMonitorInfo().getMonitorResultId());
    }

    @Test
    void supplierRiskQueryChecksItsInput() {
        QuerySupplierRiskResponse none = query(" ", null);
        // Neither a number nor a name: success stays null rather than false, and the message asks
        // for at least one.
        assertEquals(Arrays.asList(null, "supplierNumber和supplierName至少传一个。"), Arrays.asList(none.getSuccess(), none.getMessage()));
        // The name is trimmed before it is placed in the not-found message.
        assertEquals("未找到供应商：无此名。", query(null, " 无此名 ").getMessage());
        // S2 exists but has no monitor result, so the no-record message names it.
        assertEquals("供应商\"S2\"近一个月内暂无风险监控记录。", query("S2", null).getMessage());
    }

    // ---- helpers ----

    private static QuerySupplierRiskResponse query(String number, String name) {
        // Sets only the number and name, so each test decides which of the two inputs is present.
        PbdQuerySupplierRiskParam param = new PbdQuerySupplierRiskParam();
        param.setSupplierNumber(number);
        param.setSupplierName(name);
        return PbdBusinessFactory.serviceOf(PbdQuerySupplierRiskService.class).querySupplierRisk(param);
    }

    private static PbdRiskAgentAnalysisRequest analysisRequest(String sessionId) {
        // Fixed ids "1", "2", "3" and form bd_supplier. The analysis test expects exactly these as
        // the conversation's input params.
        PbdRiskAgentAnalysisRequest request = new PbdRiskAgentAnalysisRequest();
        request.setMonitorSchemeId("1");
        request.setBillId("2");
        request.setFormId("bd_supplier");
        request.setMonitorResultId("3");
        request.setSessionId(sessionId);
        return request;
    }

    /** The outbox of the channel once a message passes the test (sends are asynchronous). */
    private static List<String> await(String identifyType, Predicate<String> last) {
        // Polls for up to 5 seconds, every 20 ms, and returns the whole outbox once any message
        // matches, not only the matching ones.
        long until = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < until) {
            List<String> box = MsgSender.outbox(identifyType);
            if (box.stream().anyMatch(last)) {
                return box;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // fail always throws, so this return only satisfies the compiler. Its message lists every
        // outbox for diagnosis.
        return fail("no message to " + identifyType + ": " + MsgSender.outboxes());
    }

    private static String text(PbdAIInvokeResponse response) {
        // Assumes every agent message carries ChatData and joins their texts in stream order.
        return response.getAgentMessageStream().map(m -> ((AgentMessage.ChatData) m.getData()).getMessage())
                .collect(Collectors.joining());
    }

    private static String joined(List<JSONObject> sent, String status, String key) {
        // Keeps the messages with the given status whose message object has the key, and joins
        // those values in send order.
        return sent.stream().filter(m -> status.equals(m.get("status")) && m.getJSONObject("message").containsKey(key))
                .map(m -> m.getJSONObject("message").getString(key)).collect(Collectors.joining());
    }

    private static void saveActionLog(String sessionId, String output) {
        DynamicObject log = PbdTestData.create("gai_log", "chatsessionid", sessionId);
        // The step type is action, the kind of step whose output the tag handler and the chat
        // read.
        PbdTestData.row(log, "entryentity", "steptype", "action", "stepoutput_tag", output);
        PbdTestData.save(log);
    }

    /** A number card on the indicator, shown with its AI analysis. */
    private static long numberCard(long indicator) {
        // The card template's card points to the pbd_card_describe form meta.
        long form = PbdTestData.save("bos_formmeta", "number", "pbd_card_describe").getLong("id");
        DynamicObject tpl = PbdTestData.create("pbd_cardtpl", "plugin", PbdDimResultNumberCardTplParseService.class.getName(),
                "card", form);
        PbdTestData.row(tpl, "entryentity", "id", 1L, "optionitemkey", "value", "optionitemtype", "decimal",
                "optionaltype", "2", "optionalconfig", "{\"formId\":\"pbd_indicator_databind\"}");
        long tplId = PbdTestData.save(tpl).getLong("id");
        // bindValue is the JSON array text of the single indicator id the card shows.
        String bind = JSON.toJSONString(Map.of("value", Map.of("optionItemKey", "value", "optionalType", "2",
                "optionalConfig", Map.of("formId", "pbd_indicator_databind"), "bindValue", "[" + indicator + "]")));
        return PbdTestData.save("pbd_cardcomp", "name", "单数", "cardtpl", tplId, "cardoptionbindvalue_tag", bind).getLong("id");
    }

    private DynamicObject row(DynamicObject r, long item, long grade, String score, String weight, int abnormal) {
        // Every row is for supplier A. Grade, item score, weight and abnormal count vary per call.
        return PbdTestData.row(r, "entryentity", "checkitem", item, "dimvalue", "华东供应商A", "dimvalueid", String.valueOf(sA),
                "checkresult", grade, "confirmresult", grade, "itemscore", new BigDecimal(score),
                "checkitemweight", new BigDecimal(weight), "abnormalcount", abnormal, "reason", "");
    }

    private static void sub(DynamicObject entry, long indicator, PbdIndicatorResult res, long level, String score,
                            String weight, boolean abnormal) {
        // The result is stored as JSON by the indicator model builder, with score, weight and the
        // abnormal flag beside it.
        PbdTestData.row(entry, "subentryentity", "indicator", indicator, "indicatorlevel", level,
                "indicatorresult_tag", new PbdIndicatorModelBuilder().indicatorResult2Json(res),
                "indicatorscore", new BigDecimal(score), "indicatorweight", new BigDecimal(weight), "abnormal", abnormal);
    }

    private static PbdIndicatorResult indicatorResult(long id, String value) {
        // Every result here is cnt, named 单数, so only the id and the value change.
        PbdIndicatorResult res = new PbdIndicatorResult();
        res.setIndicatorId(id);
        res.setIndicatorNumber("cnt");
        res.setIndicatorName("单数");
        res.setResult(new BigDecimal(value));
        return res;
    }

    private static PbdIndicatorResult month(PbdIndicatorResult res, String month) {
        // The dim value's name is set to the month, which is the key shown in the prompt's 维度数据
        // map.
        PbdDimValue value = new PbdDimValue("month", month);
        value.setName(month);
        res.setDimValue(value);
        return res;
    }
}
