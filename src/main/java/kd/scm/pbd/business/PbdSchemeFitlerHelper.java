/*
 * Turns a scheme's stored dynamic condition, a FilterCondition serialized as JSON, into query
 * filters for a bill entity and runs bill queries with them. getFitler deserializes the condition
 * and builds QFilters against the bill's entity metadata. It then appends an "id in" filter for
 * the given bill ids. Both getBills overloads pass its list to QueryServiceHelper.query.
 * getFitlerString builds from the same condition but returns the filter as text and ignores any id
 * set.
 */
package kd.scm.pbd.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>根据方案上动态条件和方案关联的供应商抽取单据</p>
 */
public class PbdSchemeFitlerHelper {

    private static final Log log = LogFactory.getLog(PbdSchemeFitlerHelper.class);

    /**
     * <p>条件过滤</p>
     *
     * @param filterStr 方案上存储的动态条件
     * @param billname  单据标识
     * @param billidSet 供应商关联的单据
     * @return
     */
    public static List<QFilter> getFitler(String filterStr, String billname, Set billidSet) {

        // An empty filterStr skips deserialization and the metadata lookup altogether.
        List<QFilter> qFilters = null;
        FilterCondition condition = StringUtils.isEmpty(filterStr) ? null : SerializationUtils.<FilterCondition>fromJsonString(filterStr, FilterCondition.class);
        if (condition != null) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billname);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter();
            qFilters = filterBuilder.getQFilters();
        }

        // Callers never receive null: with no condition, or when the builder returns null, an
        // empty list is used.
        if (qFilters == null)
            qFilters = new ArrayList<>();

        // A null or empty set adds no id restriction, so every bill matching the condition is
        // returned, not none.
        if ((billidSet != null) && (!billidSet.isEmpty())) {
            QFilter idfilter = new QFilter("id", "in", billidSet);
            qFilters.add(idfilter);
        }

        log.info("单据的过滤条件是:" + qFilters);

        return qFilters;
    }

    /**
     * <p>条件过滤</p>
     *
     * @param filterStr    方案上存储的动态条件
     * @param billname     单据标识
     * @param billidSet    供应商关联的单据
     * @param billselector 返回字段
     * @return
     */
    public static DynamicObjectCollection getBills(String filterStr, String billname, Set billidSet, String billselector) {
        // With an empty filterStr and an empty id set, the query gets no filters and reads every
        // row of billname.
        List<QFilter> qFilters = getFitler(filterStr, billname, billidSet);
        return QueryServiceHelper.query(billname, billselector, qFilters.toArray(new QFilter[0]));
    }

    /**
     * <p>条件过滤</p>
     *
     * @param filterStr    方案上存储的动态条件
     * @param billname     单据标识
     * @param billselector 返回字段
     * @param order        排序
     * @param limit        返回行数
     * @return
     */
    public static DynamicObjectCollection getBills(String filterStr, String billname, String billselector, String order, int limit) {
        // No id set is passed, so only the scheme condition restricts rows; order and limit go
        // straight to the query.
        List<QFilter> qFilters = getFitler(filterStr, billname, null);
        return QueryServiceHelper.query(billname, billselector, qFilters.toArray(new QFilter[0]), order, limit);
    }

    /**
     * <p>条件过滤</p>
     *
     * @param filterStr 方案上存储的动态条件
     * @param billname  单据标识
     * @param billidSet 供应商关联的单据
     * @return
     */
    public static String getFitlerString(String filterStr, String billname, Set billidSet) {

        // Returns null when filterStr is empty or deserializes to null, so callers must handle a
        // null string.
        String fitlerString = null;
        FilterCondition condition = StringUtils.isEmpty(filterStr) ? null : SerializationUtils.<FilterCondition>fromJsonString(filterStr, FilterCondition.class);
        if (condition != null) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billname);
            FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
            filterBuilder.buildFilter();
            fitlerString = filterBuilder.getFilterString();
        }

        return fitlerString;
    }

}
