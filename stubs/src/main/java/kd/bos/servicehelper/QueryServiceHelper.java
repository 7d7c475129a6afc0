// Stand-in for the platform's query service: plain rows and data sets selected from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.ObjectQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.MemoryStore;

/** An unknown form has no rows. */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        try (DataSet ds = queryDataSet(null, entityName, selectFields, filters, orderBys, top)) {
            return ORM.create().toPlainDynamicObjectCollection(ds);
        }
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.get(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        for (DynamicObject obj : MemoryStore.list(entityName)) {
            if (ObjectQuery.matches(obj, filters)) {
                return true;
            }
        }
        return false;
    }
}
