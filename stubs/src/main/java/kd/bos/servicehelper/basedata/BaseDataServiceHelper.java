// Stand-in for the platform's base-data helper: no organisation sharing rules here, so the base-data filter lets every row through.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("1", "=", 1);
    }
}
