/*
 * Builds the property list for a config's Elasticsearch index by merging the config's own mapping
 * properties with those of its child configs, with duplicates removed by property name.
 */
package kd.scm.pbd.domain.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.es.storage.EsMappingProperty;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.service.EsMappingIndexsBuilderService;

/**
 * The index of a config also holds the documents its child configs write into it (children
 * handled by this parent share its index), so the mapping is the config's own properties followed
 * by those of its enabled, audited child configs. A property name already mapped keeps its first
 * definition.
 */
public class EsMappingIndexsBuilderServiceImpl implements EsMappingIndexsBuilderService {

    @Override
    public List<EsMappingProperty> build(EsConfig esConfig) {
        // getEsMappingPropertys builds new objects on each call, so the result can be changed freely.
        List<EsMappingProperty> res = new ArrayList<>();
        // Records the names already taken; add returns false for a repeat, and that drops later
        // duplicates.
        Set<String> propertyNames = new LinkedHashSet<>();
        // Own properties go in first, so they win any name clash with a child.
        addProperties(res, propertyNames, esConfig.getEsMappingPropertys());

        // Children are configs whose parent is this one, marked as handled by the parent, audited
        // and enabled.
        QFilter qFilter = new QFilter("parentesconfig", "=", esConfig.getConfigId());
        qFilter.and("ishandlebyparent", "=", true);
        qFilter.and("status", "=", BillStatusEnum.AUDIT.getVal());
        qFilter.and("enable", "=", "1");
        // Loaded through the cache; a null result adds no child properties.
        Map<Object, DynamicObject> childEsConfigs = BusinessDataServiceHelper.loadFromCache("pbd_esconfig", qFilter.toArray());
        if (childEsConfigs != null) {
            for (DynamicObject childDyn : childEsConfigs.values()) {
                // Among children, the map's iteration order decides which one wins a clash. If the
                // parent maps supplier and a child maps supplier and amount, the result is the
                // parent's supplier followed by the child's amount.
                addProperties(res, propertyNames, new EsConfig(childDyn).getEsMappingPropertys());
            }
        }
        return res;
    }

    private static void addProperties(List<EsMappingProperty> res, Set<String> propertyNames, List<EsMappingProperty> properties) {
        for (EsMappingProperty property : properties) {
            if (propertyNames.add(property.getPropertyName())) {
                res.add(property);
            }
        }
    }
}
