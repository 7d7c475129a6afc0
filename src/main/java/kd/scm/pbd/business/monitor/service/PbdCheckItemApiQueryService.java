package kd.scm.pbd.business.monitor.service;

import kd.scm.pbd.business.monitor.model.PbdCheckItemResult;

/**
 * check item 执行API
 */
public interface PbdCheckItemApiQueryService {
    /**
     * 直接执行检查项
     * @param checkItemNumber 检查项编码
     * @param targetFormId 目标单据类型
     * @param queryField 字段名
     * @param queryValue 字段值
     * @return 执行该检查项的检查结果
     */
    PbdCheckItemResult executeCheckItem(String checkItemNumber, String targetFormId, String queryField, String queryValue);
}
