// Stand-in for the platform's websocket listener proxy: routes socket events to the ServiceLoader listener whose bizKey prefixes the identify type.
package kd.scm.common.websocket;

import java.util.ServiceLoader;

import kd.bos.exception.KDBizException;
import kd.bos.msgjet.websocket.WebSocketObject;

public class ScmWebSocketListenerProxy {

    public void onConnect(WebSocketObject webSocketObject) {
        listenerOf(webSocketObject).onConnect(webSocketObject);
    }

    public void onMessage(WebSocketObject webSocketObject, String msg) {
        listenerOf(webSocketObject).onMessage(webSocketObject, msg);
    }

    public void onClose(WebSocketObject webSocketObject) {
        listenerOf(webSocketObject).onClose(webSocketObject);
    }

    static ScmWebSocketListener listenerOf(WebSocketObject webSocketObject) {
        String identifyType = webSocketObject.getIdentifyType();
        int cut = identifyType == null ? -1 : identifyType.indexOf('_');
        String bizKey = cut < 0 ? identifyType : identifyType.substring(0, cut);
        for (ScmWebSocketListener listener : ServiceLoader.load(ScmWebSocketListener.class)) {
            if (listener.bizKey().equals(bizKey)) {
                return listener;
            }
        }
        throw new KDBizException("No websocket listener for bizKey " + bizKey);
    }
}
