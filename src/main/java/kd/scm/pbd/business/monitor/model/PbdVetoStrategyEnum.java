/*
 * Veto strategies as string codes with localized labels: SCORE_ZERO has code 1 and SCHEME_FAIL has
 * code 2.
 */
package kd.scm.pbd.business.monitor.model;

import kd.bos.dataentity.resource.ResManager;

public enum PbdVetoStrategyEnum {
    SCORE_ZERO("1", scoreZero()),
    SCHEME_FAIL("2", schemeFail());

    private final String val;
    private final String name;

    PbdVetoStrategyEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    // 未匹配时默认返回SCORE_ZERO
    public static PbdVetoStrategyEnum fromVal(String val) {
        // equals is called on each constant's code, so a null or unknown val matches nothing and
        // falls through: "2" gives SCHEME_FAIL, while "3" or null gives SCORE_ZERO.
        for (PbdVetoStrategyEnum strategy : PbdVetoStrategyEnum.values()) {
            if (strategy.getVal().equals(val)) {
                return strategy;
            }
        }
        return SCORE_ZERO;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /**
     * Called from the constant initializers, so each label is resolved once when the enum loads,
     * not on each getName call.
     */
    private static String scoreZero() {
        return ResManager.loadKDString("检查项得分归0",
                "PbdVetoStrategyEnum_0", "scm-pbd-business", new Object[0]);
    }

    private static String schemeFail() {
        return ResManager.loadKDString("全方案不通过",
                "PbdVetoStrategyEnum_1", "scm-pbd-business", new Object[0]);
    }
}
