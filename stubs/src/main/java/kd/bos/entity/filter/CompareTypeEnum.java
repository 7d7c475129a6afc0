// Stand-in for the platform's filter compare types: the ids stored in filter condition rows.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL, NOT_EQUAL, GT, GE, LT, LE, IN, NOT_IN, LIKE, BETWEEN, IS_NULL, IS_NOT_NULL;

    public String getId() {
        return name();
    }
}
