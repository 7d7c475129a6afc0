/*
 * Builds a terms aggregation from one aggregation config row.
 */
package kd.scm.pbd.domain.model.esconfig;

import kd.bos.dataentity.entity.DynamicObject;

import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;

/**
 * 词项聚合处理器：聚合名与聚合字段均为聚合配置（pbd_esaggregation）的编码。
 */
public class TermsEsAggHandler extends EsAggHandler {

    public TermsEsAggHandler(DynamicObject aggDyn, EsConfig esConfig) {
        super(aggDyn, esConfig);
    }

    @Override
    public AggregationBuilder generateBuilder() {
        // The config's number serves as both name and field, so results are read back under that
        // number. No size is set, so Elasticsearch's default bucket count applies.
        return AggregationBuilders.terms(aggDyn.getString("number")).field(aggDyn.getString("number"));
    }
}
