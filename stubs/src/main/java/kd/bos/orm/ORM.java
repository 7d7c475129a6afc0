// Stand-in for the platform's ORM: data set queries over the in-memory store, plain row conversion and id generation.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.ObjectQuery;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MemoryStore;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** Rows of the stored objects of the form (see ObjectQuery); top <= 0 means all; distinct when d is given. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, WithDistinctable distinct) {
        return ObjectQuery.query(entityName, MemoryStore.list(entityName), selectFields, filters, orderBys, top,
                distinct != null);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return ObjectQuery.toPlain(dataSet);
    }

    public long genLongId(String entityName) {
        return MemoryStore.nextId();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** Gives the object a fresh id unless it has one. */
    public void setPrimaryKey(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            obj.set("id", MemoryStore.nextId());
        }
    }
}
