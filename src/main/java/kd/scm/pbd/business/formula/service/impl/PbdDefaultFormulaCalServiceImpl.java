package kd.scm.pbd.business.formula.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.CRFormula;
import kd.scm.pbd.business.formula.service.PbdFormulaCalService;

/**
 * 公式计算默认实现方式
 */
public class PbdDefaultFormulaCalServiceImpl implements PbdFormulaCalService {
    /**
     * 后台试算入口，默认实现(没有作用)
     * @param formId 表单编码
     * @param formulaObj 公式对象
     * @param tryCalDatas 试算数据
     * @param customParams 自定义参数
     * @return null
     */
    @Override
    public Object tryCal(String formId, CRFormula formulaObj, List<Object> tryCalDatas, Map<String, Object> customParams) {
        // Always returns null whatever the input, so null means no trial result rather than a
        // computed value.
        return null;
    }
}
