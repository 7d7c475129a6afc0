// Stand-in for the platform's websocket connection description: the identify type the client subscribed with.
package kd.bos.msgjet.websocket;

public class WebSocketObject {

    private final String identifyType;

    public WebSocketObject(String identifyType) {
        this.identifyType = identifyType;
    }

    public String getIdentifyType() {
        return identifyType;
    }
}
