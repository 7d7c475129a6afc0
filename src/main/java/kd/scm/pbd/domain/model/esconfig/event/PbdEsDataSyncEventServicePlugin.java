/*
 * Keeps full-text index data in step with business entity changes. For an entity event it loads
 * the event-type sync triggers whose index config points at the event's entity, then picks the
 * configs whose trigger lists the event's operation. For each picked config it deletes the event's
 * business keys from the index on a delete operation, or re-syncs them otherwise. Afterwards it
 * stamps the trigger time and count on the matching triggers and saves all loaded triggers.
 */
package kd.scm.pbd.domain.model.esconfig.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

public class PbdEsDataSyncEventServicePlugin implements IEventServicePlugin {

    private static final String TRIGGED_TIME = "trigged_time";
    private static final String TOTAL_COUNT = "total_count";
    private static final String TRIGGER_TYPE = "trigger_type";
    private static final String EVENTS = "events";
    private static final String TRIGGER_TYPE_EVENT = "event";
    private static final String PBD_DATA_SYNC_TRIGGER = "pbd_data_sync_trigger";

    @Override
    public Object handleEvent(KDBizEvent evt) {

        Map<Object, DynamicObject> triggerMap = getTriggers((EntityEvent)evt);
        // A config appears once per match, so two triggers on one config, or an events list such
        // as save,save, make it run twice.
        List<Long> esConfigIds = getEsConfigIds(triggerMap.values(), ((EntityEvent) evt).getOperation());

        for (Long esConfigId : esConfigIds) {
            EsConfig esConfig = new EsConfig(esConfigId);
            if ("delete".equals(((EntityEvent) evt).getOperation())) {
                PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).delDataByBusinessKeys(esConfig, ((EntityEvent) evt).getBusinesskeys());
            } else {
                PbdDomainServiceFactory.serviceOf(EsConfigService.class, esConfig.getRegion()).dataSyncByBusinessKeys(esConfig, ((EntityEvent) evt).getBusinesskeys());
            }
        }
        // 更新触发次数
        for (DynamicObject trigger : triggerMap.values()) {
            // Only triggers whose events name this operation fired.
            if (!("," + trigger.getString(EVENTS) + ",").contains("," + ((EntityEvent) evt).getOperation() + ",")) {
                continue;
            }
            trigger.set(TRIGGED_TIME, TimeServiceHelper.now());
            trigger.set(TOTAL_COUNT,trigger.getInt(TOTAL_COUNT) + 1);
        }
        // Every loaded trigger is saved, including those whose events did not name the operation
        // and were left unchanged.
        SaveServiceHelper.save(triggerMap.values().toArray(new DynamicObject[0]));

        return null;
    }

    private List<Long> getEsConfigIds(Collection<DynamicObject> triggers, String op) {
        List<Long> res = new ArrayList<>();
        for (DynamicObject trigger : triggers) {
            String events = trigger.getString(EVENTS);
            if (StringUtils.isNotBlank(events)) {
                // Entries are compared exactly, without trimming. In save, delete the second entry
                // is " delete" and never matches delete, and the counter check above treats it the
                // same way.
                for (String event : events.split(",")) {
                    if (StringUtils.equals(event, op)) {
                        res.add(trigger.getLong("esconfig.id"));
                    }
                }
            }
        }
        return res;
    }

    private Map<Object, DynamicObject> getTriggers(EntityEvent evt) {
        QFilter filter = new QFilter("esconfig.indexentity", "=", evt.getEntityNumber())
                .and(TRIGGER_TYPE, "=", TRIGGER_TYPE_EVENT);

        // Only the listed fields are loaded, keyed by primary key.
        return BusinessDataServiceHelper.loadFromCache(PBD_DATA_SYNC_TRIGGER, "events,esconfig.id,trigged_time,total_count", new QFilter[]{filter});
    }

}
