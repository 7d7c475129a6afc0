/*
 * Scheduled health check of the full-text indexes. A run first gives a one-time upgrade job the
 * chance to take over, and if that job was dispatched nothing else happens. Otherwise it disables
 * and re-enables the enabled event triggers, then re-initialises the mappings of every enabled
 * index config. When some configs fail, it deletes, waits out, re-initialises and fully re-syncs
 * each index key group that holds a failure. The run ends by stamping the time and count on the
 * trigger passed as the trigger parameter.
 */
package kd.scm.pbd.domain.model.esconfig.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.fulltext.storage.highlevel.HighLevelAccess;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.schedule.server.ScheduleService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.es.storage.highlevel.EsAccess;
import kd.scm.common.util.CommonUtil;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

import org.elasticsearch.client.RestHighLevelClient;

public class PbdEsInspectionTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PbdEsInspectionTask.class);

    private static final String PBD_DATA_SYNC_TRIGGER = "pbd_data_sync_trigger";


    /**
     * 执行后台任务，巡检全文检索库
     *
     * @param context RequestContext
     * @param params Map
     */
    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        log.info("执行全文检索库巡检任务开始：" + params);
        // A dispatched upgrade ends the run before the trigger reset, the index check and the
        // counter update.
        if (upgradeES7()) {
            log.info("执行6.x升级7.x");
            return ;
        }
        // 先禁用再启用事件触发器
        resetDataSyncTrigger();
        // 检查配置状态和ES索引
        checkEsConfig();

        // This is only reached if the trigger reset and checkEsConfig did not throw. A failed
        // enable, a thrown initialisation, or a failed delete or re-initialisation skips this update.
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(params.get("trigger"), PBD_DATA_SYNC_TRIGGER);
        trigger.set("trigged_time", TimeServiceHelper.now());
        trigger.set("total_count", trigger.getInt("total_count") + 1);
        SaveServiceHelper.save(new DynamicObject[] {trigger});

        log.info("执行全文检索库巡检任务结束");
    }

    /**
     * Dispatches the upgrade job only while the named schedule record has status 1 and no
     * completed task log exists for the job, then disables that schedule and the job. It returns
     * true only on that path.
     */
    private boolean upgradeES7() {
        // 任务ID
        QFilter qFilter = new QFilter("job.id", "=", "4CL+MS4WALDU")
                .and("status", "=", "COMPLETED");
        // 计划任务ID
        QFilter scheduleFilter = new QFilter("id", "=", "4CL04BH7NQFU")
                .and("status", "=", "1");
        if (QueryServiceHelper.exists("sch_schedule", scheduleFilter.toArray())
                && !QueryServiceHelper.exists("sch_tasklog_details", qFilter.toArray())) {
            String jobId = "4CL+MS4WALDU";
            // The stored job is attached to the schedule before dispatch.
            JobInfo jobInfo = ScheduleService.getInstance().getObjectFactory().getJobDao().get(jobId);
            jobInfo.setScheduleId("4CL04BH7NQFU");
            JobClient.dispatch(jobInfo);
            // 禁用当前计划任务
            ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
            scheduleManager.disableSchedule("4CL04BH7NQFU");
            scheduleManager.disableJob(jobId);
            return true;
        }
        return false;
    }

    /**
     * Disables and then re-enables every enabled event trigger. A failed disable is logged and does
     * not stop the inspection; a failed enable would leave the triggers disabled, so it escapes.
     */
    private void resetDataSyncTrigger() {
        // 启用的全文检索触发器
        QFilter filter = new QFilter("enable", "=", "1")
                .and("trigger_type", "=", "event");
        // The primary keys of these triggers are the ids passed to both the disable and the enable
        // operation.
        Map<Object, DynamicObject> triggerDynMap = BusinessDataServiceHelper.loadFromCache(PBD_DATA_SYNC_TRIGGER, new QFilter[]{filter});

        OperateOption option = OperateOption.create();
        // The same option values are used for the operations in checkEsConfig.
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));

        try {
            CommonUtil.check(OperationServiceHelper.executeOperate("disable", PBD_DATA_SYNC_TRIGGER, triggerDynMap.keySet().toArray(), option));
        } catch (Exception e) {
            log.warn("resetDataSyncTrigger失败：" + e.getMessage(), e);
            // Returning here skips the enable step as well.
            return;
        }
        CommonUtil.check(OperationServiceHelper.executeOperate("enable", PBD_DATA_SYNC_TRIGGER, triggerDynMap.keySet().toArray(), option));
    }

    /**
     * 检查启用的ES配置和索引，初始化索引失败时删除并重新初始化失败的索引，再同步数据
     */
    private void checkEsConfig() {
        // Maps each enabled config id to its index key. Several configs may share one key.
        Map<Object, String> id2indexKeyListMap = new HashMap<>();
        // 启用的ES配置
        try (DataSet configDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pbd_esconfig",
                "id,indexkey",new QFilter[] {new QFilter("enable", "=", "1")}, null)) {
            while (configDs.hasNext()) {
                Row row = configDs.next();
                // Keys are the raw id values from the row, and they are later looked up as they
                // are in the success primary keys of the operation result.
                id2indexKeyListMap.put(row.get("id"), row.getString("indexkey"));
            }
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));

        OperationResult initIndexOpResult = null;
        try {
            // If executeOperate itself throws, initIndexOpResult stays null and the exception
            // escapes. Only a result rejected by check leads to the repair path.
            initIndexOpResult = OperationServiceHelper.executeOperate("initmapping", "pbd_esconfig", id2indexKeyListMap.keySet().toArray(), option);
            CommonUtil.check(initIndexOpResult);
        } catch (Exception e) {
            if (null != initIndexOpResult) {
                // 初始化索引失败，找出失败配置所在的索引标识
                Map<String, List<Object>> indexKey2ConfigIdListMap = new HashMap<>(id2indexKeyListMap.size());
                Set<String> needReInitIndexKeySet = new HashSet<>();

                for (Map.Entry<Object, String> entry : id2indexKeyListMap.entrySet()) {
                    // getOrDefault and put together group config ids by index key.
                    List<Object> configIdList = indexKey2ConfigIdListMap.getOrDefault(entry.getValue(), new ArrayList<>());
                    configIdList.add(entry.getKey());
                    indexKey2ConfigIdListMap.put(entry.getValue(), configIdList);
                    // Any config missing from the success ids marks its whole index key for
                    // rebuilding.
                    if (!initIndexOpResult.getSuccessPkIds().contains(entry.getKey())) {
                        needReInitIndexKeySet.add(entry.getValue());
                    }
                }

                // 要重新初始化的ES配置
                List<Object> needReInitIndexIdList = new ArrayList<>(id2indexKeyListMap.size());
                // The rebuild list holds every config of a marked key, including ones whose own
                // initialisation succeeded, because they share the index being rebuilt.
                for (Map.Entry<String, List<Object>> entry : indexKey2ConfigIdListMap.entrySet()) {
                    if (needReInitIndexKeySet.contains(entry.getKey())) {
                        needReInitIndexIdList.addAll(entry.getValue());
                    }
                }
                log.info("发现异常索引标识：" + needReInitIndexKeySet);
                log.info("执行删除索引：" + needReInitIndexIdList);
                OperationResult delOpResult = OperationServiceHelper.executeOperate("delindex", "pbd_esconfig", needReInitIndexIdList.toArray(), option);
                // A failed delete escapes here, before any wait, re-initialisation or sync.
                CommonUtil.check(delOpResult);

                List<EsConfig> esConfigs = new ArrayList<>(needReInitIndexIdList.size());
                for (Object configId : needReInitIndexIdList) {
                    // String.valueOf followed by Long.valueOf converts whatever id type the row
                    // returned into a long.
                    EsConfig esConfig = new EsConfig(Long.valueOf(String.valueOf(configId)));
                    esConfigs.add(esConfig);
                }
                // 检查索引是否删除成功
                checkIndexIsDelete(esConfigs);

                log.info("执行索引初始化：" + needReInitIndexIdList);
                // Only the configs in the rebuild list are initialised again.
                initIndexOpResult = OperationServiceHelper.executeOperate("initmapping", "pbd_esconfig", needReInitIndexIdList.toArray(), option);
                CommonUtil.check(initIndexOpResult);

                log.info("执行索引数据同步：" + needReInitIndexIdList);
                // Each config is synced separately, so a failed sync is logged and the rest still
                // run. Such a failure stops neither the run nor the counter update.
                for (EsConfig esConfig : esConfigs) {
                    try {
                        PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).dataSync(esConfig);
                    } catch (Exception exception) {
                        log.warn("数据同步失败：" + esConfig.getConfigId() + exception.getMessage());
                    }
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Polls each config up to 10 times with 2 s pauses, about 20 s at most, and then continues
     * whether or not the index is gone. Later configs sharing an already-deleted index pass on the
     * first check. An interrupt ends the polling and keeps the thread's interrupt flag.
     */
    private void checkIndexIsDelete(List<EsConfig> esConfigs) {
        for (EsConfig esConfig : esConfigs) {
            // A fresh client is created for each config's region.
            RestHighLevelClient restHighLevelClient = HighLevelAccess.createRestHighLevelClient(esConfig.getRegion());
            // 最多检查10次
            for (int i = 0; i < 10; i++) {
                // Example: if the index is gone on the third check, the loop has slept twice,
                // about 4 s in all.
                boolean indexExist = EsAccess.isIndexExist(restHighLevelClient, esConfig.getIndexKey());
                if (!indexExist) {
                    break;
                }
                try {
                    log.info("索引仍在删除中，等待2s，indexkey:" + esConfig.getIndexKey());
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    log.info("等待2s出现错误：" + e.getMessage());
                    Thread.currentThread().interrupt();
                    // Returning also skips the configs not yet polled, and checkEsConfig moves on
                    // to re-initialisation regardless.
                    return;
                }
            }
        }
    }

}
