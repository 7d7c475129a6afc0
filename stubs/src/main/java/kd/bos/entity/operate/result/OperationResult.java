// Stand-in for the platform's operation result: success flag, the pks that succeeded and the errors of the others.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    /** True when no object failed. */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /** The error messages joined by "; ", or "" on success. */
    public String getMessage() {
        return errors.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("; "));
    }

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + isSuccess() + ", pks=" + successPkIds + ", errors=" + errors + "}";
    }
}
