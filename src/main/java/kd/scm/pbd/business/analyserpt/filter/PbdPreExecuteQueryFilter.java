/*
 * Base class for filters that query data before the analysis runs. It supplies shared helpers: a
 * row cap read from the indicator, a date and organization filter built from common params,
 * conversion of param values to sets of Long ids, and a check for whether a config is the last one
 * in the context. PbdFRGCategoryAmountQueryFilter uses the cap, the id conversion and the
 * last-config check.
 */
package kd.scm.pbd.business.analyserpt.filter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.scm.pbd.analyse.PbdAnalyseQueryContext;
import kd.sdk.scm.pbd.analyse.PbdDimQueryConfig;
import kd.sdk.scm.pbd.analyse.PbdQueryConfig;
import kd.sdk.scm.pbd.analyse.filter.AbstractPbdQueryFilter;

/**
 * 执行前预查询的过滤器基类
 *
 */
public class PbdPreExecuteQueryFilter extends AbstractPbdQueryFilter {

    /**
     * The cap comes from "maxreturndata" on the pbd_indicator record of the first dim config's
     * indicator, loaded from cache. With no dim configs or a stored 0, it is 100000; for example,
     * a stored 5000 gives 5000.
     */
    protected int getMaxReturnData(PbdQueryConfig config) {
        List<PbdDimQueryConfig> mcmDimQueryConfigs = config.getMcmDimQueryConfigs();
        int maxReturnData = 100000;
        if (!mcmDimQueryConfigs.isEmpty()) {
            PbdDimQueryConfig pbdDimQueryConfig = mcmDimQueryConfigs.get(0);
            long indicatorId = pbdDimQueryConfig.getIndicatorId();
            DynamicObject indicator = BusinessDataServiceHelper.loadSingleFromCache(indicatorId, "pbd_indicator");
            maxReturnData = indicator.getInt("maxreturndata");
            if (maxReturnData == 0) {
                maxReturnData = 100000;
            }
        }
        return maxReturnData;
    }


    /**
     * Builds a createtime range that includes both ends, from the "startdate" and "enddate"
     * params. It adds entry request-org and receive-org "in" conditions only when those params
     * yield at least one id.
     */
    protected QFilter getQFilterFromParams(Map<String, Object> params) {
        Object startdate = params.get("startdate");
        Object enddate = params.get("enddate");
        Object reqorg = params.get("reqorg");
        Object recorg = params.get("recorg");
        QFilter qFilter = new QFilter("createtime",QCP.large_equals, startdate);
        qFilter.and(new QFilter("createtime",QCP.less_equals, enddate));

        Set<Long> reqorgIds = getMulBaseDataIds(reqorg);
        Set<Long> recorgIds = getMulBaseDataIds(recorg);

        // 申请组织、收货组织过滤
        if (!reqorgIds.isEmpty()) {
            qFilter.and(new QFilter("billentry.entryreqorg.id",QCP.in, reqorgIds));
        }
        if (!recorgIds.isEmpty()) {
            qFilter.and(new QFilter("billentry.entryrecorg.id", QCP.in, recorgIds));
        }
        return qFilter;
    }


    /**
     * Accepts a multi-basedata collection (read through "fbasedataid_id"), a single Long, or any
     * Collection. Only Long values are kept, so a list [3L, "4", 5L] gives {3, 5}, and any other
     * input type gives an empty set.
     */
    protected Set<Long> getMulBaseDataIds(Object baseDatas) {
        Set<Long>  baseDataIds = new HashSet<>();

        if (baseDatas instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection values = (MulBasedataDynamicObjectCollection) baseDatas;
            for (DynamicObject baseData : values) {
                addLongValue(baseDataIds, baseData.getLong("fbasedataid_id"));
            }
        }
        else if ((baseDatas instanceof Long)){
            addLongValue(baseDataIds, baseDatas);
        }
        else if ((baseDatas instanceof Collection)){
            for (Object baseData : ((Collection<?>)baseDatas)) {
                addLongValue(baseDataIds, baseData);
            }
        }
        return baseDataIds;
    }

    private void addLongValue(Set<Long> baseDataIds, Object baseDatas) {
        if (baseDatas instanceof Long) {
            baseDataIds.add(((Long) baseDatas));
        }
    }

    /**
     * The last config is matched by reference (==), not by equals. A null or empty config list
     * returns false, and the method is final, so subclasses cannot change the check.
     */
    public final  boolean testLastFilter(PbdAnalyseQueryContext query, PbdQueryConfig config) {
        // 最后的过滤器
        List<PbdQueryConfig> mcmQueryConfigs = query.getMcmQueryConfigs();
        if (mcmQueryConfigs != null && !mcmQueryConfigs.isEmpty()) {
            return query.getMcmQueryConfigs().get(query.getMcmQueryConfigs().size() - 1) == config;
        }
        return false;
    }



}
