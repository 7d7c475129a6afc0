package kd.scm.pbd.domain.service;

import java.util.List;
import java.util.Map;

import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;

/**
 * ES配置服务：索引维护与数据同步
 */
public interface EsConfigService {

    /**
     * 创建索引及其映射
     */
    void initIndex(EsConfig esConfig);

    /**
     * 获取索引映射
     */
    Map<String, Object> getIndexMapping(EsConfig esConfig);

    /**
     * 删除索引
     */
    void delIndex(EsConfig esConfig);

    /**
     * 全量同步（新增或覆盖）
     */
    EsSyncResult dataSync(EsConfig esConfig);

    /**
     * 按业务主键同步
     */
    EsSyncResult dataSyncByBusinessKeys(EsConfig esConfig, List<String> businessKeys);

    /**
     * 按业务主键删除
     */
    void delDataByBusinessKeys(EsConfig esConfig, List<String> businessKeys);

    /**
     * 全量更新（只更新已有文档）
     */
    EsSyncResult dataUpdate(EsConfig esConfig);

    /**
     * 获取索引设置
     */
    Object getIndexSetting(EsConfig esConfig);

    /**
     * 更新索引设置
     */
    void updateIndexSetting(EsConfig esConfig, Map<String, Object> settingsMap);

    /**
     * 更新文档
     */
    void updateIndexDoc(EsConfig esConfig, List<EsBatchValue> esBatchValues);

    /**
     * 按条件更新文档
     */
    void updateByQuery(EsConfig esConfig, List<EsFilterField> filters, EsPropertyValue[] upFields);
}
