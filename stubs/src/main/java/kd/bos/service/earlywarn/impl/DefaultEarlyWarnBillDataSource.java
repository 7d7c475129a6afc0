// Stand-in for the platform's early-warning bill data source: queries the form's header fields with the filters it is given.
package kd.bos.service.earlywarn.impl;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DefaultEarlyWarnBillDataSource {

    public DynamicObjectCollection getData(String entityNumber, List<QFilter> filters, EarlyWarnContext context) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type == null) {
            throw new KDBizException("Unknown form " + entityNumber);
        }
        StringJoiner fields = new StringJoiner(",");
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof ICollectionProperty)) {
                fields.add(p.getName());
            }
        }
        return QueryServiceHelper.query(entityNumber, fields.toString(), filters.toArray(new QFilter[0]));
    }
}
