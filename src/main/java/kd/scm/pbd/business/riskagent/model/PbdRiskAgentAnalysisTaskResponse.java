/*
 * Reports the state of an analysis task, identified by its session id. status is a free string
 * whose documented values are processing, completed and failed.
 */
package kd.scm.pbd.business.riskagent.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class PbdRiskAgentAnalysisTaskResponse implements Serializable {

    private static final long serialVersionUID = 45641346L;

    @ApiParam(value = "会话id", required = true, example = "226543012313188160")
    private String sessionId;

    /**
     * Nothing restricts status to the three documented values and no enum backs it, so callers
     * compare it as a plain string.
     */
    @ApiParam(value = "状态：processing, completed, failed", required = true, example = "2265430791876188160")
    private String status;

    public @ApiParam(value = "任务id", required = true, example = "226543012313188160") String getSessionId() {
        return sessionId;
    }

    public void setSessionId(@ApiParam(value = "任务id", required = true, example = "226543012313188160") String sessionId) {
        this.sessionId = sessionId;
    }

    public @ApiParam(value = "状态：processing, completed, failed", required = true, example = "2265430791876188160") String getStatus() {
        return status;
    }

    public void setStatus(@ApiParam(value = "状态：processing, completed, failed", required = true, example = "2265430791876188160") String status) {
        this.status = status;
    }
}
