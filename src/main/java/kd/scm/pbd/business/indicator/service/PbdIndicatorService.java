/*
 * Common contract for turning one indicator into a result, with a default that reuses results
 * stored in a shared calculation context.
 */
package kd.scm.pbd.business.indicator.service;

import java.util.Map;

import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorCalContext;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;
import kd.scm.pbd.business.indicator.util.PbdIndicatorUtil;

/**
 * 封装指标计算
 */
public interface PbdIndicatorService {

	/**
	 * 计算指标
	 */
	PbdIndicatorResult calculate(PbdIndicator indicator);

	/**
	 * 计算指标时使用计算上下文
	 */
	default PbdIndicatorResult calculateWithContext(PbdIndicator indicator, PbdIndicatorCalContext context) {
		// computeIfAbsent stores the result under the indicator's context key, so a second request
		// with the same key in one context gets the stored result without running calculate again.
		return context.getKey2ResultMap().computeIfAbsent(PbdIndicatorUtil.getCalContextKey(indicator), key -> calculate(indicator));
	}

	/**
	 * 预留转换执行前参数
	 */
	default Object beforeConvertCalParam(String expression, Map<String, Object> totalVarMap) {
		// The default returns null, meaning no converted parameter.
		return null;
	}
}
