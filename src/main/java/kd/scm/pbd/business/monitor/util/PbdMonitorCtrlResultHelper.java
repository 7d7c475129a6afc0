/*
 * Copies a monitor scheme's openAI flag onto a control result;
 * PbdMonitorUtil.showSlideMonitorResult reads that flag to choose which form to open.
 */
package kd.scm.pbd.business.monitor.util;

import kd.scm.pbd.business.monitor.model.PbdMonitorCtrlResult;
import kd.scm.pbd.business.monitor.model.PbdMonitorScheme;

/**
 * 监控方案异常结果辅助类
 *
 */
public final class PbdMonitorCtrlResultHelper {

    private PbdMonitorCtrlResultHelper() {

    }

    /**
     * 同步开启AI对流程的影响到异常结果模型
     */
    public static void syncOpenAI(PbdMonitorCtrlResult ctrlResult, PbdMonitorScheme currentScheme) {
        // If either argument is null, the result is left unchanged.
        if (ctrlResult == null || currentScheme == null) {
            return;
        }

        ctrlResult.setOpenAI(currentScheme.isOpenAI());
    }

}
