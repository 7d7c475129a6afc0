/*
 * Lists the data types an option item can have, each with a string value. STRUCT's value is
 * upper-case, unlike the others.
 */
package kd.scm.pbd.business.card.model;

/**
 * @Description 配置项类型枚举
 */
public enum PbdCardOptionItemTypeEnum {
    STRING("string"),
    INTEGER("integer"),
    DECIMAL("decimal"),
    BOOLEAN("boolean"),
    STRUCT("STRUCT"),
    ;
    private final String val;

    private PbdCardOptionItemTypeEnum(String val){
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
