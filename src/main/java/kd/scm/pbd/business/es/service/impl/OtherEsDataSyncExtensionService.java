/*
 * Pass-through implementation of the pre-sync hook: whatever the config, it returns the same batch
 * array it received, with no property changed.
 */
package kd.scm.pbd.business.es.service.impl;

import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.pbd.business.es.service.PbdEsDataSyncExtensionService;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

/**
 * 其他实现方式：不对同步数据做任何处理
 */
public class OtherEsDataSyncExtensionService implements PbdEsDataSyncExtensionService {
    /**
     * 不做处理，原样返回
     * @param esBatchValues es索引与值的映射
     * @param esConfig es配置
     * @return esBatchValues
     */
    @Override
    public EsBatchValue[] beforeEsDataSync(EsBatchValue[] esBatchValues, EsConfig esConfig) {
        return esBatchValues;
    }
}
