// Stand-in for the platform's early-warning run context: names the warning schedule being run.
package kd.bos.entity.earlywarn;

public class EarlyWarnContext {

    private final WarnSchedule warnSchedule;

    public EarlyWarnContext(String warnScheduleId) {
        this.warnSchedule = new WarnSchedule(warnScheduleId);
    }

    public WarnSchedule getWarnSchedule() {
        return warnSchedule;
    }

    public static class WarnSchedule {
        private final String id;

        public WarnSchedule(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
