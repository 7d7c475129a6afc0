/*
 * Scheduled task that runs one risk monitoring scheme. execute reads the scheme code from the job
 * parameters and loads the matching scheme from cache, then process passes its id to the
 * PbdMonitorService implementation, which first runs the monitor and then saves the results it
 * returns. The class is marked deprecated.
 */
package kd.scm.pbd.business.monitor.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.monitor.model.PbdMonitorParam;
import kd.scm.pbd.business.monitor.model.PbdMonitorResult;

@Deprecated
public class PbdMonitorExeTask extends AbstractTask {
    private final static Log log = LogFactory.getLog(PbdMonitorExeTask.class);

    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> params)
            throws KDException {
        log.info("开始执行风险监控任务：" + params);
        Object schemenumberObj = params.get("monitornumber");
        // A missing monitornumber parameter, or no scheme that passes every filter, ends the task
        // quietly without an error.
        if (schemenumberObj==null){
            return;
        }
        String schemenumber=schemenumberObj.toString();
        Map<Object, DynamicObject> schemecols=getScheme(schemenumber);
        if (schemecols==null || schemecols.size()==0){
            return;
        }
        Set<Map.Entry<Object, DynamicObject>> set= schemecols.entrySet();
        // When several schemes match, only the first entry of the returned map is used.
        DynamicObject scheme=set.iterator().next().getValue();
        process(scheme, params);
    }

    private Map<Object, DynamicObject> getScheme(String schemenumber){
        //查询监控方案
        QFilter status = new QFilter("status", "=", "C"); // 已审核状态
        QFilter enable = new QFilter("enable", "=", "1");//已启用
        QFilter monitortype = new QFilter("monitortype", "=", "2");
        QFilter billentity= new QFilter("number", "=", schemenumber); // 方案编码
        // All four filters must hold together: status C, enable 1, monitortype 2 and the given
        // number.
        Map<Object, DynamicObject> schemecols = BusinessDataServiceHelper.loadFromCache("pbd_monitor_scheme",new QFilter[]{status, enable,billentity, monitortype});
        return schemecols;
    }

    public void process(DynamicObject scheme, Map<String, Object> params) {
        PbdMonitorParam monitorParam = new PbdMonitorParam(scheme.getLong("id"));
        PbdMonitorService monitorService = PbdBusinessFactory.serviceOf(PbdMonitorService.class);
        List<PbdMonitorResult> resultList = monitorService.monitor(monitorParam);
        // Saving comes after monitor because it takes the result list that monitor produced.
        monitorService.saveMonitorResults(resultList);
    }

}
