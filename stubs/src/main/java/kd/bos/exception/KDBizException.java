// Stand-in for the platform's business exception: a KDException raised with a plain message or an ErrorCode.
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super(message, new ErrorCode("", message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
