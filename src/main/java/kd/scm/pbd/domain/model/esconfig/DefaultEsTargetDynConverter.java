/*
 * Default converter that writes an Elasticsearch document's source fields onto a DynamicObject.
 */
package kd.scm.pbd.domain.model.esconfig;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Copies each document field into the target property of the same name; fields the target has no
 * property for are left out.
 */
public class DefaultEsTargetDynConverter implements EsTargetDynConverter {

    public DefaultEsTargetDynConverter(DynamicObject esOutputDyn) {
    }

    @Override
    public DynamicObject convert(Map<String, Object> source, DynamicObject target) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            // Lookup by field name in the target's type: a source key "amount" is copied only when
            // the type declares a property "amount", and a null value is copied as null.
            if (target.getDynamicObjectType().getProperties().get(entry.getKey()) != null) {
                target.set(entry.getKey(), entry.getValue());
            }
        }
        return target;
    }
}
