package kd.scm.pbd.domain.service;

import java.util.List;

import kd.scm.common.es.storage.EsMappingProperty;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

/**
 * 构建索引映射字段
 */
public interface EsMappingIndexsBuilderService {

    /**
     * The properties of the config's index, as new objects the caller may change.
     */
    List<EsMappingProperty> build(EsConfig esConfig);
}
