// Stand-in for the platform's business websocket listener contract, found by its bizKey.
package kd.scm.common.websocket;

import kd.bos.msgjet.websocket.WebSocketObject;

public interface ScmWebSocketListener {

    String bizKey();

    void onConnect(WebSocketObject webSocketObject);

    void onMessage(WebSocketObject webSocketObject, String msg);

    void onClose(WebSocketObject webSocketObject);
}
