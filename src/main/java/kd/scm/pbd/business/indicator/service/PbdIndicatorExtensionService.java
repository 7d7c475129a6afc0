/*
 * Defines hooks that extend an indicator calculation: one before the calculation that returns the
 * intermediate context to use, one before the formula expression runs, one that can replace the
 * formula's value, and one after the calculation. Only beforeCalculate must be implemented; the
 * default bodies of the other three change nothing.
 */
package kd.scm.pbd.business.indicator.service;

import java.util.List;
import java.util.Map;

import kd.scm.pbd.business.formula.model.PbdCRFormula;
import kd.scm.pbd.business.indicator.model.PbdDimValue;
import kd.scm.pbd.business.indicator.model.PbdIndicator;
import kd.scm.pbd.business.indicator.model.PbdIndicatorCalExtContext;
import kd.scm.pbd.business.indicator.model.PbdIndicatorResult;

/**
 * 指标扩展插件
 */
public interface PbdIndicatorExtensionService {
	/**
	 * 指标计算前拦截
	 * 
	 * @return 指标计算中间变量
	 */
	PbdIndicatorCalExtContext beforeCalculate(PbdIndicator indicator, PbdIndicatorCalExtContext calExtContext);

	/**
	 * 指标公式表达式执行前拦截
	 */
	default void beforeExecFormula(PbdCRFormula formulaObj, Map<String, List<Object>> varMap, PbdDimValue dimValue,
			PbdIndicatorCalExtContext calExtContext) {

	}

	/**
	 * 指标公式表达式执行
	 */
	default Object execFormula(PbdCRFormula formulaObj, Map<String, Object> varMap, PbdIndicatorCalExtContext calExtContext, Object originResult) {
		// By default the engine's result passes through unchanged, so an implementation overrides
		// this only to substitute its own value.
		return originResult;
	}

	/**
	 * 指标计算后处理
	 */
	default PbdIndicatorResult afterCalculate(PbdIndicatorResult originIndicatorResult, PbdIndicator indicator, PbdIndicatorCalExtContext calExtContext) {
		// The default returns the given result object itself, with no post-processing.
		return originIndicatorResult;
	}

}
