/*
 * Base for aggregation handlers. Each holds one aggregation config row and the owning ES config
 * and turns them into one Elasticsearch AggregationBuilder.
 */
package kd.scm.pbd.domain.model.esconfig;

import kd.bos.dataentity.entity.DynamicObject;

import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * 聚合处理器：由聚合类型（pbd_esaggregation.esaggtype.aggtypehandler）指定的子类，按聚合配置生成ES聚合。
 * Subclasses are built by reflection and must keep the (DynamicObject, EsConfig) constructor.
 */
public abstract class EsAggHandler {

    /**
     * 聚合配置（pbd_esaggregation）
     */
    protected final DynamicObject aggDyn;

    protected final EsConfig esConfig;

    /**
     * Both references are stored as given, without null checks.
     */
    public EsAggHandler(DynamicObject aggDyn, EsConfig esConfig) {
        this.aggDyn = aggDyn;
        this.esConfig = esConfig;
    }

    /**
     * The aggregation to add to a search, or null to add none.
     */
    public abstract AggregationBuilder generateBuilder();
}
