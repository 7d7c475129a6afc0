/*
 * Rewrites the supplier name of goods documents before they are synced to ES, but only when the
 * config number is es_goods_ec. It first builds a platform-to-supplier-name map from a pmm_ecadmit
 * query. It then walks each batch entry, reads its source property as the platform key, and
 * overwrites its suppliername properties with the mapped name or, failing that, the platform
 * enum's name. Property objects are changed in place and the same array is returned.
 */
package kd.scm.pbd.business.es.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.pbd.business.es.service.PbdEsDataSyncExtensionService;
import kd.scm.pbd.domain.model.esconfig.EsConfig;

/**
 * es商品数据同步扩展接口实现：供应商名称使用平台供应商名称赋值，无则使用平台名称
 */
public class PbdEsDataSyncEcSupplierNameExtensionService implements PbdEsDataSyncExtensionService {

    private static final Log log = LogFactory.getLog(PbdEsDataSyncEcSupplierNameExtensionService.class.getName());

    @Override
    public EsBatchValue[] beforeEsDataSync(EsBatchValue[] esBatchValues, EsConfig esConfig) {
        if("es_goods_ec".equals(esConfig.getNumber())){// 平台商品数据
            // 1、查询平台供应商信息，封装成映射对象
            DynamicObjectCollection ecadmits = QueryServiceHelper.query("pmm_ecadmit", "platform,malsupplier.name", new QFilter[]{
                    // 排除自有平台
                    new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal())
            });
            // The map is keyed by platform value; if several admission rows share a platform, the
            // row iterated last overwrites the earlier ones.
            Map<String, String> platformSupplierNameMap = new HashMap<>(ecadmits.size());
            for (DynamicObject ecadmit : ecadmits){
                // Rows with a blank supplier name are left out, so their platform falls back to
                // the enum name below instead of mapping to a blank.
                if(StringUtils.isNotBlank(ecadmit.get("malsupplier.name"))){
                    platformSupplierNameMap.put(ecadmit.getString("platform"), ecadmit.getString("malsupplier.name"));
                }
            }
            // The whole map is logged as JSON on every call for this config.
            log.info("平台供应商名称映射表：" + SerializationUtils.toJsonString(platformSupplierNameMap));

            // 2、使用 映射对象，更新 es商品数据对象 的suppliername
            for (EsBatchValue esBatchValue : esBatchValues){
                EsPropertyValue[] values = esBatchValue.getValues();
                // With this empty default, an entry that has no non-null source property is
                // skipped entirely; if several source properties are present, the last non-null
                // one wins.
                String platform = "";
                for (EsPropertyValue value : values){
                    if("source".equals(value.getPropertyName()) && value.getValue() != null){
                        platform = value.getValue().toString();
                    }
                }
                if(StringUtils.isNotBlank(platform)){
                    for (EsPropertyValue value : values){
                        if("suppliername".equals(value.getPropertyName())){
                            // The self platform was excluded from the query, so entries from it
                            // find no name here and take the fallback.
                            String supplierName = platformSupplierNameMap.get(platform);
                            if(StringUtils.isBlank(supplierName)){
                                // 重新将平台名称赋值给suppliername
                                supplierName = EcPlatformEnum.fromVal(platform).getName();
                            }
                            value.setValue(supplierName);
                        }
                    }
                }
            }
        }
        // Configs other than es_goods_ec reach this point untouched.
        return esBatchValues;
    }
}
