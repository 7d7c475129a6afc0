/*
 * Early-warning bill data source that first runs the monitor for the current warn schedule and
 * then limits the standard bill query to the ids that run returns. With no schedule id it queries
 * nothing and returns an empty collection.
 */
package kd.scm.pbd.business.monitor.warnsch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;

public class PbdMonitorEarlyWarnDataSource  extends DefaultEarlyWarnBillDataSource {

    private static final Log log = LogFactory.getLog(PbdMonitorEarlyWarnDataSource.class);

    @Override
    public DynamicObjectCollection getData(String dataSource, List<QFilter> filters, EarlyWarnContext context) {
        log.info("PbdMonitorEarlyWarnDataSource.getData:"+ SerializationUtils.toJsonString(filters));

        // The schedule id drives which monitor run is executed; a blank id skips both the run and
        // the query.
        String warnScheduleId = context.getWarnSchedule().getId();
        if (StringUtils.isNotBlank(warnScheduleId)){
            PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
            List<Object> resultIds = monitorService.monitorByWarnSchedule(warnScheduleId);
            // Appends an id IN filter to the caller's filter list, so only the bill ids returned
            // by the monitor run reach the default query.
            filters.add(new QFilter("id", "in", resultIds));
            return super.getData(dataSource, filters, context);
        }

        // Returned without calling the parent, so no bills are reported when no schedule is
        // attached.
        return new DynamicObjectCollection();
    }
}
