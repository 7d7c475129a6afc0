/*
 * Narrows a DataSet to the rows that pass every post filter. It scans a copy, collects the key of
 * each matching row, and then filters the original with an "in" expression on that key. The key is
 * the id of the first entry (collection) property that a filter field falls under. Otherwise it is
 * the header "id", which is also used when no metadata exists for the form.
 * collectPostFilterFields returns the filter fields plus that same key, which are the values
 * filterDataSet reads from each row.
 */
package kd.scm.pbd.business.indicator.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pbd.business.indicator.model.PbdPostFilter;

public class PbdPostFilterExecutor {

	private static final Log log = LogFactory.getLog(PbdPostFilterExecutor.class);

	private PbdPostFilterExecutor() {
	}

	/**
	 * Returns the input unchanged when there are no filters or the match count equals the row
	 * count. Returns an empty result through the always-false expression "1 != 1" when nothing
	 * matches. Otherwise it returns a filter of the form key in (k1,k2,...).
	 */
	public static DataSet filterDataSet(DataSet dataSet, List<PbdPostFilter> postFilters, String bizObjectFormId) {

		if (ObjectUtils.isEmpty(postFilters)) {
			return dataSet;
		}

		String matchKey = resolveMatchKey(bizObjectFormId, postFilters);
		long start = System.currentTimeMillis();
		Set<Object> matchingKeys = new HashSet<>(1024);
		int totalRows = 0;
		// 遍历副本收集匹配的 key,即使循环内抛异常也保证副本关闭
		try (DataSet copyDs = dataSet.copy()) {
			// Rows are read from the copy, leaving dataSet itself available to be filtered
			// afterwards.
			for (Row row : copyDs) {
				totalRows++;
				if (matchAllFilters(row, postFilters)) {
					matchingKeys.add(row.get(matchKey));
				}
			}
		}
		log.info("PbdPostFilterExecutor.filterDataSet: matchKey={}, total={}, matched={}, cost={}ms",
				matchKey, totalRows, matchingKeys.size(), System.currentTimeMillis() - start);

		if (matchingKeys.isEmpty()) {
			return dataSet.filter("1 != 1");
		}
		// The keys form a set, so this shortcut applies only when every row matched with a
		// distinct key. When several rows share a header id, the count is smaller and the "in"
		// filter is built instead, which still keeps all of them.
		if (matchingKeys.size() == totalRows) {
			return dataSet;
		}
		StringBuilder sb = new StringBuilder(matchKey).append(" in (");
		boolean first = true;
		for (Object key : matchingKeys) {
			if (!first) {
				sb.append(',');
			}
			// Keys are appended by their string form without quotes, so ids 5 and 9 under entry
			// entryentity give "entryentity.id in (5,9)".
			sb.append(key);
			first = false;
		}
		sb.append(')');
		return dataSet.filter(sb.toString());
	}

	/**
	 * Logical AND over the filters, stopping at the first one that rejects the row; an empty list
	 * matches every row.
	 */
	private static boolean matchAllFilters(Row row, List<PbdPostFilter> postFilters) {
		for (PbdPostFilter filter : postFilters) {
			if (!filter.matchRow(row)) {
				return false;
			}
		}
		return true;
	}

	public static Set<String> collectPostFilterFields(List<PbdPostFilter> postFilters, String bizObjectFormId) {
		Set<String> fields = new HashSet<>(postFilters.size() << 2);
		for (PbdPostFilter filter : postFilters) {
			if (StringUtils.isNotBlank(filter.getLeftField())) {
				fields.add(filter.getLeftField());
			}
			if (StringUtils.isNotBlank(filter.getRightField())) {
				fields.add(filter.getRightField());
			}
		}
		String matchKey = resolveMatchKey(bizObjectFormId, postFilters);
		fields.add(matchKey);
		return fields;
	}

	/**
	 * Filters are checked in list order, the left field before the right, and the first field
	 * under an entry decides. For example, a left field entryentity.qty, where entryentity is a
	 * collection property, gives "entryentity.id".
	 */
	private static String resolveMatchKey(String bizObjectFormId, List<PbdPostFilter> postFilters) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(bizObjectFormId);
		if (entityType == null) {
			return "id";
		}
		for (PbdPostFilter filter : postFilters) {
			String entryPrefix = findEntryPrefix(entityType, filter.getLeftField());
			if (entryPrefix != null) {
				// 分录字段一律取分录行的 id 作为 distinct key
				return entryPrefix + ".id";
			}
			entryPrefix = findEntryPrefix(entityType, filter.getRightField());
			if (entryPrefix != null) {
				return entryPrefix + ".id";
			}
		}
		return "id";
	}

	/**
	 * Only the segment before the first dot is looked up, and only a collection property counts. A
	 * null field, a field without a dot, or a non-collection prefix gives null.
	 */
	private static String findEntryPrefix(MainEntityType entityType, String fieldPath) {
		if (fieldPath == null || !fieldPath.contains(".")) {
			return null;
		}
		String prefix = fieldPath.substring(0, fieldPath.indexOf('.'));
		IDataEntityProperty prop = entityType.findProperty(prefix);
		if (prop instanceof ICollectionProperty) {
			return prefix;
		}
		return null;
	}
}
