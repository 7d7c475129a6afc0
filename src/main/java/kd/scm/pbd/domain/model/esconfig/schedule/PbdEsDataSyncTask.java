/*
 * Scheduled run of one sync trigger. It loads the trigger whose id arrives as the trigger
 * parameter, then brings that trigger's index config up to date: an update run when the config is
 * marked for update, a full sync otherwise. Finally it records the run time and count on the
 * trigger.
 */
package kd.scm.pbd.domain.model.esconfig.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

public class PbdEsDataSyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PbdEsDataSyncTask.class);

    /**
     * 执行后台任务，同步全文检索库数据
     *
     * @param context RequestContext
     * @param params Map
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        log.info("执行全文检索库数据同步任务开始：" + params);
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get("trigger"), "pbd_data_sync_trigger");
        DynamicObject esConfigDyn = trigger.getDynamicObject("esconfig");
        // A trigger without an index config does nothing, and its counter is not touched either.
        if (esConfigDyn != null) {
            EsConfig esConfig = new EsConfig(esConfigDyn.getLong("id"));
            if (esConfig.isUpdate()) {
                PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).dataUpdate(esConfig);
            } else {
                PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).dataSync(esConfig);
            }
            log.info("执行全文检索库数据同步任务结束");
            // Reached only when the update or sync call returns normally. An exception leaves the
            // time and count unchanged.
            trigger.set("trigged_time", TimeServiceHelper.now());
            trigger.set("total_count", trigger.getInt("total_count") + 1);
            SaveServiceHelper.save(new DynamicObject[] {trigger});
        }


    }
}
