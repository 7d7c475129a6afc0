// Stand-in for the SCM library's common helper: check(result) throws a KDBizException carrying the result's error messages when an operation failed.
package kd.scm.common.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public final class CommonUtil {

    private CommonUtil() {
    }

    public static void check(OperationResult result) {
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
