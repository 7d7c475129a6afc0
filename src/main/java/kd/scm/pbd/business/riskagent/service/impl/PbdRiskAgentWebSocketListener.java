/*
 * Registers the risk-agent websocket handling under the business key riskagent and only logs
 * connect, message and close events as JSON of the socket object. Incoming message text is not
 * used.
 */
package kd.scm.pbd.business.riskagent.service.impl;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.websocket.WebSocketObject;
import kd.scm.common.websocket.ScmWebSocketListener;

public class PbdRiskAgentWebSocketListener implements ScmWebSocketListener {

    private static final Log log = LogFactory.getLog(PbdRiskAgentWebSocketListener.class);

    @Override
    public String bizKey() {
        // Also the prefix of every identify type built by PbdRiskAgentUtil.getIdentifyType.
        return "riskagent";
    }

    @Override
    public void onConnect(WebSocketObject webSocketObject) {
        log.info("onConnect:" + JSON.toJSONString(webSocketObject));
    }

    @Override
    public void onMessage(WebSocketObject webSocketObject, String msg) {
        log.info("onMessage:" + JSON.toJSONString(webSocketObject));
    }

    @Override
    public void onClose(WebSocketObject webSocketObject) {
        log.info("onClose:" + JSON.toJSONString(webSocketObject));
    }

}
