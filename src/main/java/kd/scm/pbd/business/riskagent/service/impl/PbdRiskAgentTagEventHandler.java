/*
 * Turns the tagged sections of a streaming AI answer into websocket pushes for one risk-agent chat
 * session. Text inside a thinking tag is pushed piece by piece to a think card, and text inside a
 * report tag goes to the analysis result card. When the thinking tag closes, the structured risk
 * result is read from the session's logged action step and pushed to the same result card. Stream
 * completion pushes a bare end status. Every push goes to the identifyType channel given at
 * construction, such as the riskagent_ key built by PbdRiskAgentUtil, while sessionId serves only
 * the log lookup.
 */
package kd.scm.pbd.business.riskagent.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.ai.service.PbdAIStreamingTagEventHandler;
import kd.scm.pbd.business.riskagent.model.PbdWebSocketMessage;

public class PbdRiskAgentTagEventHandler implements PbdAIStreamingTagEventHandler {

    private static final Log log = LogFactory.getLog(PbdRiskAgentTagEventHandler.class);
    /**
     * Channel key used by every send in this handler.
     */
    private final String identifyType;
    /**
     * Read only to filter the gai_log query by chatsessionid in onTagEnd.
     */
    private final String sessionId;

    public PbdRiskAgentTagEventHandler(String identifyType, String sessionId) {
        this.identifyType = identifyType;
        this.sessionId = sessionId;
    }

    /**
     * Each call sends one message with status append, and tags other than thinking and report send
     * nothing.
     */
    @Override
    public void onTagContent(String tagName, String content) {
        // 思考内容以JSON格式推送
        if (StringUtils.equals(tagName, "thinking")) {
            PbdWebSocketMessage webSocketMessage = new PbdWebSocketMessage();
            JSONObject messageJo = new JSONObject();
            messageJo.put("id",  "pre");
            messageJo.put("type",  "pre");
            messageJo.put("status", "append");
            messageJo.put("content",  content);
            webSocketMessage.setMessage(messageJo);
            webSocketMessage.setStatus("thinkCard");
            MsgSendFactory.getSender().send(identifyType, JSON.toJSONString(webSocketMessage));
        }
        // 推送分析结果
        if (StringUtils.equals(tagName, "report")) {
            PbdWebSocketMessage webSocketMessage = new PbdWebSocketMessage();
            JSONObject messageJo = new JSONObject();
            messageJo.put("status",  "append");
            // Report text travels under result, while the risk result sent from onTagEnd uses the
            // riskResult key under the same analysisResultCard status.
            messageJo.put("result",  content);
            webSocketMessage.setMessage(messageJo);
            webSocketMessage.setStatus("analysisResultCard");
            MsgSendFactory.getSender().send(identifyType, JSON.toJSONString(webSocketMessage));
        }
    }

    /**
     * Only the end of the thinking tag does anything, and displayName is not read.
     */
    @Override
    public void onTagEnd(String tagName, String displayName) {
        if (StringUtils.equals(tagName, "thinking")) {
            // 风险结果从本会话动作类型步骤的输出中获取
            QFilter qFilter = new QFilter("chatsessionid", "=", sessionId)
                    .and("entryentity.steptype", "=", "action")
                    .and("entryentity.stepoutput_tag", "like", "%riskResult%");
            // The like match only shows that the output text mentions riskResult somewhere. When
            // no row matches, nothing is sent.
            DynamicObject gaiLogDyn = QueryServiceHelper.queryOne("gai_log",
                    "entryentity.stepoutput_tag", qFilter.toArray());
            if (null != gaiLogDyn) {
                String stepOutput = gaiLogDyn.getString("entryentity.stepoutput_tag");
                JSONObject stepOutputJo = JSONObject.parseObject(stepOutput);
                JSONObject riskResultJo = stepOutputJo.getJSONObject("riskResult");
                // If the parsed output has no riskResult entry, the method ends here without a
                // push.
                if (null != riskResultJo) {
                    PbdWebSocketMessage webSocketMessage = new PbdWebSocketMessage();
                    JSONObject messageJo = new JSONObject();
                    messageJo.put("status",  "append");
                    messageJo.put("riskResult",  riskResultJo);
                    webSocketMessage.setMessage(messageJo);
                    webSocketMessage.setStatus("analysisResultCard");
                    String webSocketMsg = JSON.toJSONString(webSocketMessage);
                    log.info("发送风险结果：" + webSocketMsg);
                    // 向前端发送websocket消息
                    MsgSendFactory.getSender().send(identifyType, webSocketMsg);
                }
            }
        }
    }

    @Override
    public void onStreamComplete() {
        // Tells the client that the analysis stream has ended.
        PbdWebSocketMessage endMessage = new PbdWebSocketMessage();
        endMessage.setStatus("end");
        MsgSendFactory.getSender().send(identifyType, JSON.toJSONString(endMessage));
    }

}
