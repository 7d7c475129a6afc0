/*
 * Lists three assessment methods, each pairing a fixed code ("1", "2" or "3") with a localized
 * display name fetched through ResManager.loadKDString by resource key and project, with the
 * inline Chinese text as the default. fromVal turns a stored code back into its constant.
 */
package kd.scm.pbd.business.monitor.model;

import kd.bos.dataentity.resource.ResManager;

public enum PbdAssessmentMethodEnum {

    /**
     * The static name helpers run while the constants are built, so each name is resolved once at
     * class initialization and then kept in the final field.
     */
    WEIGHTED_AVERAGE("1", weightedAverage()),
    RULE_COMBINATION("2", ruleCombination()),
    TOTAL_DEDUCTION("3", totalDeduction());

    /**
     * 规则组合判定法
     */
    private static String ruleCombination(){

        return ResManager.loadKDString("规则组合判定法", "PbdAssessmentMethodEnum_1",
                "scm-pbd-business",
                new Object[0]);
    }

    /**
     * 加权平均综合法
     */
    private static String weightedAverage(){

        return ResManager.loadKDString("加权平均综合法", "PbdAssessmentMethodEnum_0",
                "scm-pbd-business",
                new Object[0]);
    }

    /**
     * 总分扣除法
     */
    private static String totalDeduction(){

        return ResManager.loadKDString("总分扣除法", "PbdAssessmentMethodEnum_2",
                "scm-pbd-business",
                new Object[0]);
    }

    private final String val;
    private final String name;

    PbdAssessmentMethodEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public static PbdAssessmentMethodEnum fromVal(String val) {
        for (PbdAssessmentMethodEnum method : PbdAssessmentMethodEnum.values()) {
            if (method.getVal().equals(val)) {
                return method;
            }
        }
        // A code that matches no constant ends here instead of returning null; null does too,
        // because equals(null) is false.
        throw new IllegalArgumentException("No enum constant with val: " + val);
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }
}
