/*
 * Default converter from one Elasticsearch aggregation result to a plain value. It tests the
 * result's type, flattens buckets or a single metric, and passes anything else through.
 */
package kd.scm.pbd.domain.model.esconfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.metrics.NumericMetricsAggregation;

/**
 * Bucket aggregations become a list of {key, docCount} maps in bucket order, single-value metrics
 * their number; any other aggregation is returned as it is.
 */
public class DefaultEsAggResultConverter implements EsAggResultConverter {

    public DefaultEsAggResultConverter(DynamicObject aggDyn) {
    }

    @Override
    public Object convert(Aggregation aggregation) {
        // The bucket check comes first; an aggregation with no buckets yields an empty list, not
        // null.
        if (aggregation instanceof MultiBucketsAggregation) {
            List<Map<String, Object>> res = new ArrayList<>();
            for (MultiBucketsAggregation.Bucket bucket : ((MultiBucketsAggregation) aggregation).getBuckets()) {
                // Insertion order puts key before docCount; a capacity of 4 holds the two entries
                // without resizing.
                Map<String, Object> item = new LinkedHashMap<>(4);
                // Keys are read as strings, so a terms bucket on a numeric field keyed 42 comes
                // out as "42".
                item.put("key", bucket.getKeyAsString());
                item.put("docCount", bucket.getDocCount());
                res.add(item);
            }
            return res;
        }
        if (aggregation instanceof NumericMetricsAggregation.SingleValue) {
            return ((NumericMetricsAggregation.SingleValue) aggregation).value();
        }
        // A multi-value metric such as stats, for example, is not flattened and reaches the caller
        // as the aggregation object.
        return aggregation;
    }
}
