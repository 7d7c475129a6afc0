// Stand-in hook for a form's non-standard operation: named in the schema's "operations", run by executeOperate.
package kd.bos.stub;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface OperationHandler {

    /**
     * Runs the operation on one object (a loaded copy, or the caller's object when objects were passed); a throw
     * fails that object in the OperationResult. The handler saves any change itself.
     */
    void execute(String operation, DynamicObject obj, OperateOption option) throws Exception;
}
