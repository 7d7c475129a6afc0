package kd.scm.pbd.domain.model.esconfig;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 接口对象转换器：把一个ES文档的字段写入目标对象
 */
public interface EsTargetDynConverter {

    /**
     * Fills target from the document source and returns target.
     */
    DynamicObject convert(Map<String, Object> source, DynamicObject target);
}
