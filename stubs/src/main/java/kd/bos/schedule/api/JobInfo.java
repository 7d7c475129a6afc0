// Stand-in for the platform's scheduled job description: the job id and the schedule it runs under.
package kd.bos.schedule.api;

public class JobInfo {

    private String id;
    private String scheduleId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }
}
