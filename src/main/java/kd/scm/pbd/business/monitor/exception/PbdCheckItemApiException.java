/*
 * Business exception whose constructor packs the given error code and message into one ErrorCode
 * passed to KDBizException.
 */
package kd.scm.pbd.business.monitor.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 检查项 API 异常，携带接口错误码（如 pbd.400010），可经 getErrorCode() 取回。
 */
public class PbdCheckItemApiException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public PbdCheckItemApiException(String errorCode, String message) {
        super(new ErrorCode(errorCode, message));
    }
}
