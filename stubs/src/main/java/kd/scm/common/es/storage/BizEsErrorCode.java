// Stand-in for the platform's search-store error codes: the code every search-store failure is reported with.
package kd.scm.common.es.storage;

import kd.bos.exception.ErrorCode;

public final class BizEsErrorCode {

    public static final ErrorCode esException = new ErrorCode("bos.es.exception", "{0}");

    private BizEsErrorCode() {
    }
}
