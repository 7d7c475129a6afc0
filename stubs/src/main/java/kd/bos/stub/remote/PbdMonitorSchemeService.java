// Stand-in for the platform's monitor-scheme service (pbd IPbdMonitorSchemeService): runs the module's monitor for the given bills and saves the results.
package kd.bos.stub.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.monitor.model.PbdMonitorParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorResult;
import kd.scm.pbd.business.monitor.service.PbdMonitorService;

public class PbdMonitorSchemeService {

    /**
     * Monitors the bills with the given scheme, or without one with every enabled, audited scheme of the form,
     * and answers {ids: [saved result ids]}.
     */
    public Map<String, Object> riskAnalysis(Collection<Object> billIds, Long schemeId, String formId) {
        List<Object> ids = new ArrayList<>();
        if (billIds != null && !billIds.isEmpty()) {
            List<Long> schemeIds = new ArrayList<>();
            if (schemeId != null) {
                schemeIds.add(schemeId);
            } else {
                QFilter filter = new QFilter("bizobject.number", "=", formId).and("enable", "=", "1")
                        .and("status", "=", "C");
                for (DynamicObject scheme : QueryServiceHelper.query("pbd_monitor_scheme", "id", filter.toArray())) {
                    schemeIds.add(scheme.getLong("id"));
                }
            }
            PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
            for (Long id : schemeIds) {
                List<PbdMonitorResult> results = monitorService.monitor(new PbdMonitorParam(id, new ArrayList<>(billIds)));
                ids.addAll(monitorService.saveMonitorResults(results));
            }
        }
        Map<String, Object> answer = new HashMap<>();
        answer.put("ids", ids);
        return answer;
    }
}
