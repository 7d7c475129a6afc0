// Stand-in for the platform's job dispatcher: records each dispatch as a sch_tasklog_details row (status DISPATCHED); nothing runs.
package kd.bos.schedule.executor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobClient {

    public static final String DISPATCHED = "DISPATCHED";

    public static void dispatch(JobInfo jobInfo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("sch_tasklog_details");
        log.set("job", jobInfo.getId());
        log.set("schedule", jobInfo.getScheduleId());
        log.set("status", DISPATCHED);
        log.set("dispatchtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
