/*
 * Turns a link-bill node configuration record ("pbd_linkbillnode") into a flat string map. The map
 * holds the source and target entity numbers and the field keys that join them. One overload loads
 * the record from the cache by id and hands it to the other. The other reads the record's "name"
 * text as JSON into the parameter class named by its definelink, then fills in the join keys
 * according to that parameter's kind.
 */
package kd.scm.pbd.business;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.businesstracking.SRMLinkBillNodeHelper;
import kd.scm.common.helper.businesstracking.domain.BillBotpRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillLinkRelationParam;
import kd.scm.common.helper.businesstracking.domain.BillRelationParam;

public final class PbdBusinessTrackingDataHelper {


    /**
     * Returns an empty map rather than null when the cached load yields no record, so callers can
     * read keys without a null check.
     */
    public static Map<String,String> parseLinkBillConfigMap(String linkConfigId){
        Map<String,String> linkBillNodeConfigMap = new HashMap<>(64);
        DynamicObject linkBillNodeCache = loadLinkBillConfigCache(linkConfigId);
        if(linkBillNodeCache!=null){
            linkBillNodeConfigMap.putAll(parseLinkBillConfigMap(linkBillNodeCache));
        }
        return linkBillNodeConfigMap;
    }

    /**
     * Flattens one link-bill config record into string entries.
     */
    public static Map<String,String> parseLinkBillConfigMap(DynamicObject linkBillConfigCache){
        Map<String,String> linkBillNodeConfigMap = new HashMap<>(64);
        // Entries stored with put may carry null values when the record's fields are empty,
        // because HashMap allows null values.
        linkBillNodeConfigMap.put("id",linkBillConfigCache.getString("id"));
        linkBillNodeConfigMap.put("number",linkBillConfigCache.getString("number"));
        // The ".id" of these base-data references is the entity number, which is also used to
        // fetch the entity metadata needed for full field keys further down.
        String sourceEntityNumber = linkBillConfigCache.getString("sourceentity.id");
        MainEntityType sourceEntityType = EntityMetadataCache.getDataEntityType(sourceEntityNumber);
        linkBillNodeConfigMap.put("sourceentity",sourceEntityNumber);

        String targetEntityNumber = linkBillConfigCache.getString("targetentity.id");
        MainEntityType targetEntityType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        linkBillNodeConfigMap.put("targetentity",targetEntityNumber);


        //解析联查配置业务数据
        linkBillNodeConfigMap.put("definelink",linkBillConfigCache.getString("definelink.id"));

        // definelink must be set: a null reference fails with NullPointerException at the
        // paramtypeclass read.
        DynamicObject definelink = linkBillConfigCache.getDynamicObject("definelink");
        String executelinkconfig = linkBillConfigCache.getString("name");
        String paramTypeClass = definelink.getString("paramtypeclass");
        Class<?> billRelationParamClass = TypesContainer.getOrRegister(paramTypeClass);
        // The record's "name" field holds the JSON for the link parameters; its shape must match
        // the class named in definelink.paramtypeclass, or parsing or the cast fails.
        BillRelationParam billRelationParam = (BillRelationParam) JSONObject.parseObject(executelinkconfig,billRelationParamClass);
        if(billRelationParam instanceof BillLinkRelationParam){
            String originLinkFiledKey = ((BillLinkRelationParam) billRelationParam).getOriginLinkFiledKey();
            linkBillNodeConfigMap.put("sourceFiledKey",originLinkFiledKey);
            String targetLinkFiledKey = ((BillLinkRelationParam) billRelationParam).getTargetLinkFiledKey();
            linkBillNodeConfigMap.put("targetLinkFiledKey",targetLinkFiledKey);


            // Full keys are resolved against each side's entity metadata, so each short field key
            // is qualified within its own entity.
            String fullOriginFiledKey = SRMLinkBillNodeHelper.getFullFiledKey(sourceEntityType, originLinkFiledKey);
            String fullTargetFiledKey = SRMLinkBillNodeHelper.getFullFiledKey(targetEntityType, targetLinkFiledKey);
            linkBillNodeConfigMap.put("fullSourceKey",fullOriginFiledKey);
            linkBillNodeConfigMap.put("fullTargetKey",fullTargetFiledKey);

        }else if(billRelationParam instanceof BillBotpRelationParam){
            // BOTP-based links join on the bill primary key on both sides, so all four key entries
            // are the literal "id".
            linkBillNodeConfigMap.put("sourceFiledKey","id");
            linkBillNodeConfigMap.put("targetLinkFiledKey","id");

            linkBillNodeConfigMap.put("fullSourceKey","id");
            linkBillNodeConfigMap.put("fullTargetKey","id");

        }

        // If the parsed parameter is null or another subtype, neither branch runs and the four key
        // entries are absent rather than null.
        return linkBillNodeConfigMap;

    }

    public static DynamicObject loadLinkBillConfigCache(String linkConfigId){
        return BusinessDataServiceHelper.loadSingleFromCache(linkConfigId, "pbd_linkbillnode");
    }

}
