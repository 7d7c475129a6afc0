// Stand-in for the platform's e-commerce platform list: the code and display name of each mall platform.
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {
    ECPLATFORM_SELF("self", "自营商城"),
    ECPLATFORM_JD("jd", "京东"),
    ECPLATFORM_SN("sn", "苏宁易购"),
    ECPLATFORM_OTHER("other", "其他电商平台");

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /** The platform with this code, or null. */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
