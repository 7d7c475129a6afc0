/*
 * Maps option kinds to their stored codes: DATABIND to "2" and COMBO to "3".
 */
package kd.scm.pbd.business.card.model;

/**
 * @Description 看板配置项可选类型枚举
 */
public enum PbdCardOptionalTypeEnum {
    DATABIND("2"),
    COMBO("3"),
    ;
    private final String val;

    private PbdCardOptionalTypeEnum(String val){
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
