/*
 * Static lookup of the material-group classification standard that an application uses.
 */
package kd.scm.pbd.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料分类标准
 */
public class PbdMaterialStandardHelper {

    /**
     * Private constructor, because the class offers only static methods.
     */
    private PbdMaterialStandardHelper() {
    }

    /**
     * The id of the material-group classification standard (bd_materialgroupstandard) that the
     * application uses, found by the standard's appnumber (the first match when several name it).
     * Returns null when none does.
     */
    public static Long getMaterialStandardId(String appNumber) {
        DynamicObject standard = QueryServiceHelper.queryOne("bd_materialgroupstandard", "id",
                new QFilter[]{new QFilter("appnumber", "=", appNumber)});
        // getLong reads the id column of the single row that queryOne returned.
        return standard == null ? null : standard.getLong("id");
    }
}
