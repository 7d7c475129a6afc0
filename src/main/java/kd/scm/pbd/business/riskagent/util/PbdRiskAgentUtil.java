/*
 * Builds the websocket address and the identify type a client needs to receive risk-agent pushes
 * for one chat session.
 */
package kd.scm.pbd.business.riskagent.util;

import kd.bos.context.RequestContext;
import kd.bos.url.UrlService;
import kd.scm.pbd.business.riskagent.service.impl.PbdRiskAgentWebSocketListener;

public class PbdRiskAgentUtil {

    /**
     * 获取websocket连接URL。
     *
     * @param sessionId 用户和机器人对话的会话ID
     * @return 连接URL
     */
    public static String getWebSocketURL(String sessionId) {
        // 取得当前网站域名URL
        String webUrl = UrlService.getDomainContextUrlByTenantCode(RequestContext.get().getTenantCode());
        String webSocketURL = "";
        String tenanSessionKey = "KERPSESSIONID" + RequestContext.get().getTenantCode();
        // https is tested first because an https address also starts with http. A domain URL with
        // neither prefix leaves the address empty, so the result then starts directly with the
        // query string.
        if (webUrl.startsWith("https")) {
            webSocketURL = webUrl.replace("https://", "wss://") + "/msgwatch/";
        } else if (webUrl.startsWith("http")) {
            webSocketURL = webUrl.replace("http://", "ws://") + "/msgwatch/";
        }
        String identifyType = getIdentifyType(sessionId);
        webSocketURL = webSocketURL + "?identifytype=" + identifyType + "&tenantsessionkey=" + tenanSessionKey +
                "&listenerType=kd.scm.common.websocket.ScmWebSocketListenerProxy";
        return webSocketURL;
    }

    public static String getIdentifyType(String sessionId) {
        // For session id s1 this gives riskagent_s1, the identify type carried in the connection
        // URL's query.
        return new PbdRiskAgentWebSocketListener().bizKey() + "_" + sessionId;
    }

}
