package kd.scm.pbd.business.indicator.service;

import java.util.List;

import kd.scm.pbd.business.indicator.model.PbdDimFilter;
import kd.scm.pbd.business.indicator.model.PbdDimSplitParam;

/**
 * 维度拆分方法接口定义
 */
public interface PbdDimSplitService {
	/**
	 * 拆分维度
	 */
	List<PbdDimFilter> split(PbdDimSplitParam dimSplitParam);
}
