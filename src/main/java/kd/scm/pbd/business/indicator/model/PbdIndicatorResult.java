/*
 * Holds the outcome of one indicator: its identity, the result value, the dimension value it
 * belongs to, a value expression, and child results split per dimension or per sub-indicator, so
 * results nest like the indicators that produced them. setIndicatorInfo copies identity and suffix
 * from a PbdIndicator. filterByRange tests the value against that indicator's from/to bounds, and
 * toNumberMap indexes a list of results by indicator number.
 */
package kd.scm.pbd.business.indicator.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PbdIndicatorResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long indicatorId;

	private String indicatorName;

	private String indicatorNumber;

	private Object result;

	private PbdDimValue dimValue;

	/**
	 * Starts with capacity 64 for per-dimension child results; the initial capacity does not cap
	 * how many can be added.
	 */
	private List<PbdIndicatorResult> dimResults = new ArrayList<>(64);

	private String valueExpr;

	private List<PbdIndicatorResult> subIndicatorResults = new ArrayList<>();

	private String resultSuffix;

	public List<PbdIndicatorResult> getSubIndicatorResults() {
		return subIndicatorResults;
	}

	public void setSubIndicatorResults(List<PbdIndicatorResult> subIndicatorResults) {
		this.subIndicatorResults = subIndicatorResults;
	}

	/**
	 * 将结果列表转成 Map (键=指标编码）
	 *
	 * 当遇到多个相同 key（编码）时，保留最后一个。
	 */
	public static Map<String, PbdIndicatorResult> toNumberMap(List<PbdIndicatorResult> results) {
		if (results == null || results.isEmpty()) {
			return new HashMap<>();
		}
		// Doubling the size leaves room so the map seldom has to grow; for example, 10 results
		// start it at capacity 20.
		Map<String, PbdIndicatorResult> map = new HashMap<>(results.size() << 1);
		for (PbdIndicatorResult r : results) {
			// Results with a null number are left out. With duplicates a later put overwrites, so
			// for [A1, A2] both numbered A, the map keeps A2.
			if (r.getIndicatorNumber() != null) {
				map.put(r.getIndicatorNumber(), r);
			}
			// 为空就跳过
		}
		return map;
	}

	public String getValueExpr() {
		return valueExpr;
	}

	public void setValueExpr(String valueExpr) {
		this.valueExpr = valueExpr;
	}

	public Long getIndicatorId() {
		return indicatorId;
	}

	public void setIndicatorId(Long indicatorId) {
		this.indicatorId = indicatorId;
	}

	public String getIndicatorName() {
		return indicatorName;
	}

	public void setIndicatorName(String indicatorName) {
		this.indicatorName = indicatorName;
	}

	public String getIndicatorNumber() {
		return indicatorNumber;
	}

	public void setIndicatorNumber(String indicatorNumber) {
		this.indicatorNumber = indicatorNumber;
	}

	/**
	 * A null indicator leaves every field unchanged. Otherwise id, name, number and suffix are all
	 * overwritten, even with nulls.
	 */
	public void setIndicatorInfo(PbdIndicator indicator) {
		if (indicator != null) {
			this.indicatorId = indicator.getId();
			this.indicatorName = indicator.getName();
			this.indicatorNumber = indicator.getNumber();
			this.resultSuffix = indicator.getResultSuffix();
		}
	}

	/**
	 * Returns true to keep the result. It stays true when indicator or result is null, or when a
	 * bound is null, not Comparable, or of a different class than result, because those checks are
	 * then skipped. Example: with from = 5 and to = 10 as Integers, result 7 gives 5.compareTo(7)
	 * <= 0 and 10.compareTo(7) >= 0, so true, while 12 fails the upper bound. A BigDecimal result
	 * with Integer bounds skips both checks.
	 */
	public boolean filterByRange(PbdIndicator indicator) {
		boolean isFilter = true;
		if (indicator != null) {
			Object from = indicator.getFrom();
			Object to = indicator.getTo();
			if (result != null) {
				if (from != null && result instanceof Comparable && from instanceof Comparable) {
					if (result.getClass() == from.getClass()) {
						// Bounds are inclusive, so a result equal to from passes.
						isFilter = ((Comparable)from).compareTo(result) <= 0;
					}
				}
			}
			// The upper bound is checked only if the lower bound passed.
			if (isFilter && result != null) {
				if (to != null && result instanceof Comparable && to instanceof Comparable) {
					if (result.getClass() == to.getClass()) {
						isFilter = ((Comparable)to).compareTo(result) >= 0;
					}
				}
			}
		}
		return isFilter;
	}

	public PbdDimValue getDimValue() {
		return dimValue;
	}

	public void setDimValue(PbdDimValue dimValue) {
		this.dimValue = dimValue;
	}

	public List<PbdIndicatorResult> getDimResults() {
		return dimResults;
	}

	public void setDimResults(List<PbdIndicatorResult> dimResults) {
		this.dimResults = dimResults;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getResultSuffix() {
		return resultSuffix;
	}

	public void setResultSuffix(String resultSuffix) {
		this.resultSuffix = resultSuffix;
	}
}
