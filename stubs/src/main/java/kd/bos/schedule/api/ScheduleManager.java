// Stand-in for the platform's schedule manager: disabling a schedule or job marks its sch_schedule / sch_job row in the store.
package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScheduleManager {

    public void disableSchedule(String scheduleId) {
        mark("sch_schedule", scheduleId, "status");
    }

    public void disableJob(String jobId) {
        mark("sch_job", jobId, "enable");
    }

    private static void mark(String form, String id, String field) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, form);
        if (row == null) {
            throw new KDBizException("No " + form + " " + id);
        }
        row.set(field, "0");
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
