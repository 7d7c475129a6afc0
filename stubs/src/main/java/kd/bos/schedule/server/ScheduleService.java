// Stand-in for the platform's scheduler service: its job dao reads jobs from sch_job rows in the store.
package kd.bos.schedule.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ScheduleService {

    private static final ScheduleService INSTANCE = new ScheduleService();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return new ObjectFactory();
    }

    public static class ObjectFactory {
        public JobDao getJobDao() {
            return new JobDao();
        }
    }

    public static class JobDao {
        /** The job with that id, or null. */
        public JobInfo get(String jobId) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(jobId, "sch_job");
            if (row == null) {
                return null;
            }
            JobInfo job = new JobInfo();
            job.setId(row.getString("id"));
            return job;
        }
    }
}
