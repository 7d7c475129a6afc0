package kd.scm.pbd.business.formula.service;

import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.CRFormula;

/**
 * 公式计算服务接口
 */
public interface PbdFormulaCalService {

    /**
     * 公式试算
     * @param formId 表单编码
     * @param formulaObj 公式对象
     * @param tryCalDatas 试算的参与数据
     * @param customParams 自定义参数
     * @return 公式运算结果值
     */
    Object tryCal(String formId, CRFormula formulaObj, List<Object> tryCalDatas, Map<String, Object> customParams);
}
