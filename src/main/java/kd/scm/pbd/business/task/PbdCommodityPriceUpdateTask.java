/*
 * Scheduled task that starts the SRM_MYPRICE_UPDATE integration flow through the isc service's
 * start2 call.
 */
package kd.scm.pbd.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;

public class PbdCommodityPriceUpdateTask extends AbstractTask {
    /**
     * 执行后台任务，定时更新宝贝单价
     *
     * @param requestContext RequestContext
     * @param map Map
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The task's parameter map is passed on as the flow's second argument, and the call's
        // return value is ignored.
        DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService",
                "start2", new Object[] { "SRM_MYPRICE_UPDATE", map});
    }
}
