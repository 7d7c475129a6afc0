package kd.scm.pbd.business.monitor.service;

import kd.scm.pbd.business.indicator.model.PbdCheckInput;
import kd.scm.pbd.business.monitor.model.PbdCheckItem;
import kd.scm.pbd.business.monitor.model.PbdCheckItemResult;

/**
 * Evaluates a single check item per call. Weighting and scheme-level scoring are not part of this
 * interface.
 */
public interface PbdCheckService {

    /**
     * 执行单个检查项。
     *
     * @param checkItem 检查项定义
     * @param checkInput 检查目标封装输入
     * @return 单个检查项的检查结果
     */
    public PbdCheckItemResult check(PbdCheckItem checkItem, PbdCheckInput checkInput);
}
