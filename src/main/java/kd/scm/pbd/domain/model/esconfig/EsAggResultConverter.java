/*
 * Contract for turning one aggregation result into the value returned to callers.
 */
package kd.scm.pbd.domain.model.esconfig;

import org.elasticsearch.search.aggregations.Aggregation;

/**
 * 聚合结果转换器：把一个聚合的查询结果转换为返回给调用方的值
 */
public interface EsAggResultConverter {

    Object convert(Aggregation aggregation);
}
