/*
 * Carries a basedata or multi-basedata form field through the query. Wrap collects the selected
 * ids into a list in the params. Fill turns that list into an "in" filter on the item field and
 * ANDs it with any filter already stored under the same key. Reset takes the list back out of the
 * params and restores the form field. A required single basedata field left empty is stored as
 * [-1], which reset maps back to an empty field.
 */
package kd.scm.pbd.business.analyserpt.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfigItem;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/**
 * 基础资料多选 查询过滤器
 *
 */
public class PbdMultiBaseDataQueryFilter extends AbstractPbdQueryFilter {

    @Override
    public void wrapPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {

        List<Object> baseDatas = new ArrayList<>(1);
        Object value = model.getValue(config.getQueryProperty());

        IDataEntityProperty baseDataProperty =model.getDataEntity().getDynamicObjectType().getProperties().get(config.getQueryProperty());

        // A required single basedata field with no value yields [-1], so fill still adds a filter,
        // "in (-1)", and reset can recognise the marker.
        if (value == null && (baseDataProperty instanceof BasedataProp) && ((BasedataProp) baseDataProperty).isMustInput()) {
            baseDatas.add(-1L);
        }

        if (value != null) {
            // For a multi-basedata field, each row's "fbasedataid_id" is added; for a single
            // basedata field, its primary key is added. Other property types add nothing.
            if (baseDataProperty instanceof MulBasedataProp) {
                MulBasedataDynamicObjectCollection values = (MulBasedataDynamicObjectCollection) value;
                for (DynamicObject baseData : values) {
                    baseDatas.add(baseData.getLong("fbasedataid_id"));
                }
            }
            else if (baseDataProperty instanceof BasedataProp){
                baseDatas.add(((DynamicObject) value).getPkValue());
            }
        }

        // An optional empty field or an empty multi selection stores no param, so fill adds no
        // filter for it.
        if (baseDatas.isEmpty()) {
            return;
        }
        query.getParams().put(config.getQueryProperty(), baseDatas);
    }

    @Override
    public void fillPbdAnalyseQueryIndicatorFilter(PbdQueryConfig config, PbdDimQueryConfig dimQueryConfig, PbdQueryConfigItem item, PbdAnalyseQueryContext query) {
        Object value = query.getParams().get(config.getQueryProperty());
        if (value == null) {
            return;
        }
        List<Object> baseDatas = new ArrayList<>(1);

        if (value instanceof List) {
            baseDatas.addAll((List) value);
        } else {
            baseDatas.add(value);
        }

        if (baseDatas.isEmpty()) {
            return;
        }

        QFilter qFilter = query.getFilterMap().get(dimQueryConfig.getIndicatorId() + item.getField());
        // The key is the indicator id followed by the field, for example 42 + "org" gives "42org".
        // A missing entry is created; an existing one gets the new "in" condition ANDed on.
        if (qFilter == null) {
            qFilter = new QFilter(item.getField(), QCP.in, baseDatas);
            query.getFilterMap().put(dimQueryConfig.getIndicatorId() + item.getField(), qFilter);
        } else {
            qFilter.and(new QFilter(item.getField(), QCP.in, baseDatas));
        }
    }

    @Override
    public void resetPbdAnalyseQuery(PbdAnalyseQueryContext query, PbdQueryConfig config, IDataModel model) {

        // The param is removed, so each wrap value is consumed by one reset.
        Object values = query.getParams().remove(config.getQueryProperty());
        IDataEntityProperty baseDataProperty =model.getDataEntity().getDynamicObjectType().getProperties().get(config.getQueryProperty());


        // Only the first element is checked against the marker; String.valueOf makes -1L match
        // "-1". A multi field receives the whole list as an array, and a single field receives the
        // first element. An empty list, or a non-list value, leaves the field as it is, while a
        // missing param clears it.
        if (values instanceof List) {
            Object [] valueArray  = ((List)values).toArray();
            if (valueArray.length > 0) {
                Object value = valueArray[0];
                // 兼容查询字段非多选类型的字段
                if ("-1".equals(String.valueOf(value ))) {
                    model.setValue(config.getQueryProperty(), null);
                }
                else if (baseDataProperty instanceof MulBasedataProp) {
                    model.setValue(config.getQueryProperty(), ((List)values).toArray());
                }
                else if (baseDataProperty instanceof BasedataProp){
                    model.setValue(config.getQueryProperty(), value);
                }
            }

        }
        else if (values == null)   {
            model.setValue(config.getQueryProperty(), null);
        }
    }

}
