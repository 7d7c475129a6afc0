package kd.scm.pbd.business.es.service;

import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

/**
 * es数据同步扩展接口
 */
public interface PbdEsDataSyncExtensionService {

    /**
     * 在同步数据到es服务器之前执行的逻辑，可以在这里修改esBatchValues
     * @param esBatchValues es索引与值的映射
     * @param esConfig es配置
     * @return 处理后的esBatchValues
     */
    EsBatchValue[] beforeEsDataSync(EsBatchValue[] esBatchValues, EsConfig esConfig);
}
