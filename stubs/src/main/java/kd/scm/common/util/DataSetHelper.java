// Stand-in for the shared SCM library's data set helper: builds a data set from objects held in memory.
package kd.scm.common.util;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.algo.ObjectQuery;
import kd.bos.dataentity.entity.DynamicObject;

public class DataSetHelper {

    /** Rows of the given objects for the select fields, as a query over them would give. */
    public static DataSet toDataSet(DynamicObject[] objs, String formId, String[] fields) {
        return ObjectQuery.query(formId, Arrays.asList(objs), String.join(",", fields), null, null, -1, false);
    }
}
