/*
 * Serializable carrier for one websocket push, pairing a status with its payload.
 */
package kd.scm.pbd.business.riskagent.model;

import java.io.Serializable;

/**
 * One message pushed to the client over websocket, sent as JSON {"message":…,"status":…}.
 * status is start, append, end, thinkCard or analysisResultCard; message is text or a JSON object,
 * and stays null for start and end.
 */
public class PbdWebSocketMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Typed Object, so a reader must check the runtime type, because text and object payloads
     * share this field.
     */
    private Object message;

    private String status;

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
