/*
 * Builds and fills Elasticsearch indexes from platform entity data, through the storage object
 * each EsConfig supplies. Index creation merges region defaults, an ngram analyzer and the
 * config's own settings, then adds the mapping. Sync pages through the entity in primary-key order
 * and builds one EsBatchValue per key from head fields, separately queried array fields, combo
 * names and pinyin. Each batch passes through optional extension hooks and is saved or updated.
 * After each page, child configs triggered by this config are synced, with their documents keyed
 * by the parent ids. Deletion either nulls mapped fields by query or bulk-deletes by key,
 * depending on isUpdate.
 */
package kd.scm.pbd.domain.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.fulltext.common.util.PinYinUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.es.storage.BizEsErrorCode;
import kd.scm.common.es.storage.EsBatchValue;
import kd.scm.common.es.storage.EsDataType;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsMappingProperty;
import kd.scm.common.es.storage.EsPropertyValue;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pbd.business.PbdBusinessFactory;
import kd.scm.pbd.business.es.service.PbdEsDataSyncExtensionService;
import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;
import kd.scm.pbd.domain.service.EsConfigService;
import kd.scm.pbd.domain.service.EsMappingIndexsBuilderService;
import kd.scm.pbd.domain.service.PbdDomainServiceFactory;

/**
 * Holds no per-call state beyond the logger and a constant; every method works only on the
 * EsConfig it is given.
 */
public class EsConfigServiceImpl implements EsConfigService {

    private static final Log log = LogFactory.getLog(EsConfigServiceImpl.class.getName());

    /**
     * Document field matched by the update-by-query that clears records in delDataByBusinessKeys.
     */
    private static final String BUSINESSKEY = "businesskey";

    /**
     * The mapping is built first but its types are rewritten only after the index exists, just
     * before the mapping is added. Any failure is logged with its stack trace and rethrown as a
     * KDBizException carrying the ES error code.
     */
    @Override
    public void initIndex(EsConfig esConfig) {
        try {
            String indexName = esConfig.getIndexName();
            List<EsMappingProperty> esMappingIndexs = PbdDomainServiceFactory.serviceOf(EsMappingIndexsBuilderService.class, esConfig.getRegion()).build(esConfig);
            Map<String, Object> settingsMap = new HashMap<>(CommonUtil.getIndexSettings(esConfig.getRegion()));
            //定义分词器
            String analysisStr = "{\n" +
                    "      \"analyzer\": {\n" +
                    "        \"ngram_analyzer\": {\n" +
                    "          \"tokenizer\": \"ngram_tokenizer\"\n" +
                    "        }\n" +
                    "      },\n" +
                    "      \"tokenizer\": {\n" +
                    "        \"ngram_tokenizer\": {\n" +
                    "          \"type\": \"ngram\",\n" +
                    "          \"min_gram\": 2,\n" +
                    "          \"max_gram\": 10,\n" +
                    "          \"token_chars\": [\n" +
                    "            \"letter\",\n" +
                    "            \"digit\"\n" +
                    "          ]\n" +
                    "        }\n" +
                    "      }\n" +
                    "    }";
            // The analyzer splits letters and digits into grams of 2 to 10 characters; the
            // max_ngram_diff of 8 set next is exactly 10 minus 2, which the gram range requires.
            settingsMap.put("analysis", JSON.parse(analysisStr));
            //设置ES分词最大差值
            settingsMap.put("max_ngram_diff", 8);
            //增加配置自定义索引设置
            settingsMap.putAll(esConfig.getIndexParameterSettings());
            // Config-specific parameter settings were put into the map last, so they override both
            // the region defaults and the analysis values set above.
            esConfig.getEsStorage().createIndex(esConfig.getRegion(), indexName, settingsMap);
            // Runs on the same list that is then sent as the mapping, so the keyword types are
            // what the index actually receives.
            handleArrayAndEnum2Keyword(esMappingIndexs);
            esConfig.getEsStorage().addMappingIndex(indexName, "_doc", esMappingIndexs.toArray(new EsMappingProperty[0]));
        } catch (Exception e) {
            log.warn("初始化索引失败：" + ExceptionUtil.getStackTrace(e));
            throw new KDBizException(e, BizEsErrorCode.esException, e.getMessage());
        }
    }

    @Override
    public Map<String, Object> getIndexMapping(EsConfig esConfig) {
        // Asks storage for the mapping of a one-element index-name array.
        return esConfig.getEsStorage().getIndexMapping(new String[]{esConfig.getIndexName()});
    }

    /**
     * Rewrites the list in place and recurses into NESTED properties first, so ARRAY and COMBO at
     * any depth become KEYWORD; the NESTED property itself keeps its type.
     */
    private void handleArrayAndEnum2Keyword(List<EsMappingProperty> esMappingIndexs) {
        for (EsMappingProperty esMappingProperty : esMappingIndexs) {
            if (esMappingProperty.getDataType() == EsDataType.NESTED) {
                handleArrayAndEnum2Keyword(esMappingProperty.getNests());
            }
            if (esMappingProperty.getDataType() == EsDataType.ARRAY || esMappingProperty.getDataType() == EsDataType.COMBO) {
                esMappingProperty.setDataType(EsDataType.KEYWORD);
            }
        }
    }

    @Override
    public void delIndex(EsConfig esConfig) {
        esConfig.getEsStorage().deleteIndex(esConfig.getIndexName());
    }

    /**
     * sync data
     *
     * @param esConfig
     * @return
     */
    @Override
    public EsSyncResult dataSync(EsConfig esConfig) {
        // Upserts with the config's own filter; throws if the config is handled by a parent.
        return sync(esConfig, true);
    }

    @Override
    public EsSyncResult dataSyncByBusinessKeys(EsConfig esConfig, List<String> businessKeys) {
        List<QFilter> filter = new ArrayList<>();
        // Keys are parsed as Long, so a non-numeric key throws before any query, and duplicates
        // collapse in the set. This filter replaces the config's own filter rather than adding to
        // it.
        filter.add(new QFilter("id", "in", businessKeys.stream().map(Long::valueOf).collect(Collectors.toSet())));
        return sync(esConfig, true, filter);
    }

    @Override
    public void delDataByBusinessKeys(EsConfig esConfig, List<String> businessKeys) {
        log.info("kd.scm.pbd.domain.service.impl.EsConfigServiceImpl.delDataByBusinessKeys.businessKeys:" + businessKeys);
        // In update mode the documents stay but every non-primary mapped property is set to null
        // for documents whose businesskey is in the list; otherwise the documents are deleted by
        // key.
        if (esConfig.isUpdate()) {
            List<EsMappingProperty> esMappingPropertys = esConfig.getEsMappingPropertys();
            List<EsPropertyValue> upFields = new ArrayList<>(esMappingPropertys.size());
            for (EsMappingProperty esMappingProperty : esMappingPropertys) {
                if (!esMappingProperty.isPrimaryKey()) {
                    upFields.add(new EsPropertyValue(esMappingProperty.getPropertyName(), null));
                }
            }
            this.updateByQuery(esConfig, Collections.singletonList(new EsFilterField(BUSINESSKEY, "in", businessKeys.toArray())), upFields.toArray(new EsPropertyValue[0]));
        } else {
            esConfig.getEsStorage().bulkDelete(esConfig.getIndexName(), "_doc", businessKeys);
        }
    }

    private EsSyncResult sync(EsConfig esConfig, boolean upsert) {
        return this.sync(esConfig, upsert, esConfig.getFilter());
    }

    /**
     * Configs flagged as handled by a parent are refused here; they are synced only through the
     * parent's batchSyn, which does not pass through this check.
     */
    private EsSyncResult sync(EsConfig esConfig, boolean upsert, List<QFilter> filters) {
        if (esConfig.isHandleByParent()) {
            throw new KDBizException(ResManager.loadKDString("该配置数据同步开启了父配置触发，不允许单独触发数据同步。", "EsConfigServiceImpl_0", "scm-pbd-business"));
        }
        return this.batchSyn(esConfig, upsert, filters, null);
    }

    /**
     * Pages through the entity and writes one batch per page. For a top-level run the child map is
     * null and documents keep their own keys; for a child run it maps each child key to the parent
     * ids whose documents receive the child's values.
     */
    private EsSyncResult batchSyn(EsConfig esConfig, boolean upsert, List<QFilter> filters, Map<Object, List<String>> childMappingValueAndParentIdsMap) {
        EsSyncResult res = new EsSyncResult();
        String selectFields = esConfig.getSelectHeadFields();
        List<String> arraySelectFields = esConfig.getArraySelectFields();
        Integer batchSize = esConfig.getBatchSize();
        List<EsMappingProperty> esMappingPropertys = esConfig.getEsMappingPropertys();
        // These two carry-over maps hold at most the one key moved out of the previous full page.
        Map<String, Map<String, EsPropertyValue>> lastIdPropertyValuesMap = new HashMap<>();
        Map<String, EsBatchValue> lastEsBatchValueMap = new HashMap<>();
        int curPage = 0;
        int total = 0;
        boolean isContinue = true;
        Object curPageLastPk = null;
        // Row limit for the next query; starts at batchSize and grows only when a page holds a
        // single key.
        int top = batchSize;
        while (isContinue) {
            // Each page's maps start with the carried key so its re-read rows merge into the
            // values already built.
            LinkedHashMap<String, EsBatchValue> esBatchValueMap = new LinkedHashMap<>(lastEsBatchValueMap);
            List<QFilter> tempQFilter = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
            // Keyset paging ordered by the primary key: each page starts at the key carried from
            // the previous page, whose rows are read again and merge into its carried values.
            if (curPageLastPk != null) tempQFilter.add(new QFilter(esConfig.getPrimaryKeyField(), ">=", curPageLastPk));

            LinkedHashMap<String, Map<String, EsPropertyValue>> idPropertyValuesMap = new LinkedHashMap<>(lastIdPropertyValuesMap);
            int curPageSize = 0;
            // Ordered by primary key and limited to top rows, which keeps the keyset paging and
            // the last-key trimming consistent.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), esConfig.getIndexEntityNumber(), selectFields,
                    tempQFilter.toArray(new QFilter[0]), esConfig.getPrimaryKeyField(), top)) {
                List<Object> primaryKeyValues = new ArrayList<>();
                for (Row row : dataSet) {
                    curPageLastPk = row.get(esConfig.getPrimaryKeyField());
                    curPageSize++;
                    for (EsMappingProperty esMappingProperty : esMappingPropertys) {
                        // ARRAY properties are skipped here and filled by the per-field queries
                        // after the loop.
                        if (!esMappingProperty.getDataType().equals(EsDataType.ARRAY)) this.fillEsPropertyValues(idPropertyValuesMap, row, esMappingProperty, esConfig);
                    }
                    // One key can span several joined rows. The first row creates its batch value
                    // from the property map; later rows only union ARRAY-typed sets such as pinyin
                    // into it, so other scalar fields keep the first row's value, while NESTED
                    // values grow because the same object is reused.
                    EsBatchValue esBatchValue = esBatchValueMap.get(row.getString(esConfig.getPrimaryKeyField()));
                    if (esBatchValue != null) {
                        esBatchValueMap.put(row.getString(esConfig.getPrimaryKeyField()), mergeEsBatchValue(esBatchValue,
                                new ArrayList<>(idPropertyValuesMap.get(row.getString(esConfig.getPrimaryKeyField())).values())));
                    } else {
                        esBatchValueMap.put(row.getString(esConfig.getPrimaryKeyField()), new EsBatchValue(row.getString(esConfig.getPrimaryKeyField()),
                                idPropertyValuesMap.get(row.getString(esConfig.getPrimaryKeyField())).values().toArray(new EsPropertyValue[0])));
                    }
                    // Keys of this page, possibly repeated, that restrict the array-field queries
                    // below.
                    primaryKeyValues.add(row.get(esConfig.getPrimaryKeyField()));
                }
                // One extra query per array field per page.
                for (String arraySelectField : arraySelectFields) {
                    this.addArraysEsBatchValueMapValue(esConfig, arraySelectField, primaryKeyValues, esMappingPropertys, idPropertyValuesMap, esBatchValueMap);
                }
            }
            // A short page ends the loop. When a page is exactly full, one more query reads the
            // carried key's rows again and flushes it.
            if (curPageSize < top) isContinue = false;
            // Example with batchSize 100: a page of 100 rows ending in key K moves K out and
            // rereads from K. If those 100 rows were all K, the map is left empty and the next
            // read takes 200 rows so it can get past K.
            if (isContinue) {
                // A full page may have cut the last key's joined rows short, so that key's values
                // are moved out of this page and carried into the next page's maps, to be sent
                // with the next batch. The last page is never trimmed, so the carried key is still
                // written. A full page holding that one key only is read a batch larger next time.
                top = esBatchValueMap.size() == 1 ? top + batchSize : batchSize;
                // Both maps have the same last key because rows arrive in key order and
                // LinkedHashMap keeps first-insertion order.
                lastIdPropertyValuesMap = getAndRemoveLast(idPropertyValuesMap);
                lastEsBatchValueMap = getAndRemoveLast(esBatchValueMap);
            }
            curPage++;
            // Counts keys, not documents; in a child run one key may become several documents, so
            // the success count can exceed this total.
            total += esBatchValueMap.size();
            // Children are synced from this page's map after the carried key was removed, so that
            // key's children follow the page that finally writes it.
            LinkedHashMap<String, Map<String, EsPropertyValue>> idPropertyValuesMapForChild = idPropertyValuesMap;
            // In a child run, children with no referencing parent are dropped here.
            EsBatchValue[] esBatchValues = this.getEsBatchValues(esBatchValueMap, childMappingValueAndParentIdsMap);

            esBatchValues = this.beforeEsDataSync(esBatchValues, esConfig);

            // On upsert any storage error propagates and ends the whole sync; only the update path
            // below records it and moves on.
            if (upsert) {
                esConfig.getEsStorage().batchSave(esConfig.getIndexName(), "_doc", esBatchValues);
                res.addSuccess(esBatchValues.length);
            } else {
                try {
                    esConfig.getEsStorage().batchUpdate(esConfig.getIndexName(), "_doc", esBatchValues);
                    res.addSuccess(esBatchValues.length);
                } catch (KDException e) {
                    // The error text is cut to its first 50 characters and tagged with the page
                    // number; the failed page adds no success count.
                    if (e.getMessage() != null && e.getMessage().length() > 50) {
                        res.addErrorInfo("curPage:" + curPage + "," + e.getMessage().substring(0, 50));
                    } else {
                        res.addErrorInfo("curPage:" + curPage + "," + e.getMessage());
                    }
                }
            }
            // sync child esconfig
            this.syncChildEsData(esConfig, idPropertyValuesMapForChild, upsert);
        }
        // Total keys over all pages, including the carried key once it is finally written.
        res.setTotal(total);
        return res;
    }

    /**
     * Two optional extension services are looked up by key and applied in a fixed order, the first
     * one's output feeding the second; a service that is absent is skipped.
     */
    private EsBatchValue[] beforeEsDataSync(EsBatchValue[] esBatchValues, EsConfig esConfig) {

        //供应商名称优化针对ES数据同步的数据二开
        PbdEsDataSyncExtensionService pbdEsDataSyncEcSupplierNameExtensionService = PbdBusinessFactory.serviceOf(PbdEsDataSyncExtensionService.class, "EC_SUPPLIER_NAME");
        if (pbdEsDataSyncEcSupplierNameExtensionService != null) {
            esBatchValues = pbdEsDataSyncEcSupplierNameExtensionService.beforeEsDataSync(esBatchValues, esConfig);
        }
        //通用针对ES数据同步的数据二开预留
        PbdEsDataSyncExtensionService otherEsDataSyncExtensionService = PbdBusinessFactory.serviceOf(PbdEsDataSyncExtensionService.class, "OTHER");
        if (otherEsDataSyncExtensionService != null) {
            esBatchValues = otherEsDataSyncExtensionService.beforeEsDataSync(esBatchValues, esConfig);
        }

        return esBatchValues;
    }

    /**
     * Reads the primary key and one array field for the page's keys, one row per element, and
     * folds each element into that key's set. A new field is appended to the end of the values
     * array on its first row; later rows find it as the last element and union into it. Example:
     * key 7 with rows a and b yields one property holding {a, b}.
     */
    private void addArraysEsBatchValueMapValue(EsConfig esConfig, String selectField, List<Object> primaryKeyValues,
                                               List<EsMappingProperty> esMappingPropertys,
                                               LinkedHashMap<String, Map<String, EsPropertyValue>> idPropertyValuesMap,
                                               LinkedHashMap<String, EsBatchValue> esBatchValueMap) {
        // Limits the query to the keys of the page just read.
        QFilter qFilter = new QFilter(esConfig.getPrimaryKeyField(), "in", primaryKeyValues);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), esConfig.getIndexEntityNumber(), esConfig.getPrimaryKeyField() + "," + selectField,
                qFilter.toArray(), esConfig.getPrimaryKeyField())) {
            for (Row row : dataSet) {
                EsMappingProperty currEsMappingProperty = null;
                // If several mapping properties use this field, the last one in the list wins.
                for (EsMappingProperty esMappingProperty : esMappingPropertys) {
                    if (selectField.equals(esMappingProperty.getMappingField())) currEsMappingProperty = esMappingProperty;
                }
                if (currEsMappingProperty != null) {
                    this.fillEsPropertyValues(idPropertyValuesMap, row, currEsMappingProperty, esConfig);

                    // fillEsPropertyValues just put a fresh one-element set for this key, so the
                    // lookup gets only the current row's value.
                    EsPropertyValue newEsPropertyValue = idPropertyValuesMap.get(row.getString(esConfig.getPrimaryKeyField()))
                            .get(currEsMappingProperty.getPropertyName());
                    EsPropertyValue[] values = esBatchValueMap.get(row.getString(esConfig.getPrimaryKeyField())).getValues();
                    EsPropertyValue propertyValue = values[values.length - 1];
                    if (!newEsPropertyValue.getPropertyName().equals(propertyValue.getPropertyName())) {
                        values = Arrays.copyOf(values, values.length + 1);
                        values[values.length - 1] = newEsPropertyValue;
                        esBatchValueMap.put(row.getString(esConfig.getPrimaryKeyField()), new EsBatchValue(row.getString(esConfig.getPrimaryKeyField()),
                                values));
                    } else {
                        Set<Object> value = (Set<Object>) propertyValue.getValue();
                        value.addAll((Collection<?>) newEsPropertyValue.getValue());
                    }
                }
            }
        }
    }

    /**
     * With a child map, each child's values are copied once per referencing parent id, all copies
     * sharing the same values array. Example: child 5 referenced by parents 1 and 2 becomes
     * documents 1 and 2.
     */
    private EsBatchValue[] getEsBatchValues(LinkedHashMap<String, EsBatchValue> esBatchValueMap, Map<Object, List<String>> childMappingValueAndParentIdsMap) {
        if (childMappingValueAndParentIdsMap == null) {
            return esBatchValueMap.values().toArray(new EsBatchValue[0]);
        }
        List<EsBatchValue> esBatchValues = new ArrayList<>(esBatchValueMap.size());
        esBatchValueMap.forEach((childId, esBatchValue) -> {
            List<String> parentIds = childMappingValueAndParentIdsMap.get(childId);
            if (!CollectionUtils.isEmpty(parentIds)) {
                for (String parentId : parentIds) {
                    esBatchValues.add(new EsBatchValue(parentId, esBatchValue.getValues()));
                }
            }
        });
        return esBatchValues.toArray(new EsBatchValue[0]);
    }

    /**
     * Loads, through the cache, the enabled and audited configs that name this config as parent
     * and are flagged as handled by it, and runs a child sync for each. Child results are not
     * merged into the returned result, which stays empty.
     */
    private EsSyncResult syncChildEsData(EsConfig esConfig, Map<String, Map<String, EsPropertyValue>> idPropertyValuesMap, boolean upsert) {
        EsSyncResult res = new EsSyncResult();
        QFilter qFilter = new QFilter("parentesconfig", "=", esConfig.getConfigId());
        qFilter.and("ishandlebyparent", "=", true);
        qFilter.and("status", "=", BillStatusEnum.AUDIT.getVal());
        qFilter.and("enable", "=", "1");
        Map<Object, DynamicObject> childEsConfigs = BusinessDataServiceHelper.loadFromCache("pbd_esconfig", qFilter.toArray());
        if (childEsConfigs != null && !childEsConfigs.isEmpty()) {
            childEsConfigs.forEach((id, dyn) -> {
                this.createChildEcBatchValueAndSyncParent(dyn, idPropertyValuesMap, upsert);
            });
        }
        return res;
    }

    /**
     * The child's ES primary-key field names a property in the parent documents whose value is a
     * child key. Example: parents 1 and 2 both holding 5 give values [5, 5] and map entry "5" to
     * [1, 2]; the child sync then writes child 5's values into documents 1 and 2.
     */
    private EsSyncResult createChildEcBatchValueAndSyncParent(DynamicObject dynamicObject, Map<String, Map<String, EsPropertyValue>> idPropertyValuesMap, boolean upsert) {
        EsSyncResult res = new EsSyncResult();
        EsConfig esConfig = new EsConfig(dynamicObject);
        String esMapping = esConfig.getEsPrimaryKeyField();
        List<Object> values = new ArrayList<>(idPropertyValuesMap.size());
        Map<Object, List<String>> childMappingValueAndParentIdsMap = new HashMap<>(idPropertyValuesMap.size());
        idPropertyValuesMap.forEach((parentId, propertyValuesMap) -> {
            EsPropertyValue propertyValue = propertyValuesMap.get(esMapping);
            if (propertyValue != null && propertyValue.getValue() != null) {
                values.add(propertyValue.getValue());
                // Keys are stored as strings so they match the row.getString keys that
                // getEsBatchValues looks up.
                List<String> parentIds = childMappingValueAndParentIdsMap.computeIfAbsent(propertyValue.getValue().toString(), k -> new ArrayList<>());
                parentIds.add(parentId);
            }
        });
        // With no referencing values, no query runs and an empty result is returned.
        if (!values.isEmpty()) {
            QFilter childQFilter = new QFilter(esConfig.getPrimaryKeyField(), "in", values);
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(childQFilter);
            res = this.batchSyn(esConfig, upsert, filters, childMappingValueAndParentIdsMap);
        }
        return res;
    }

    /**
     * update data
     *
     * @param esConfig
     * @return
     */
    @Override
    public EsSyncResult dataUpdate(EsConfig esConfig) {
        // Update mode: documents are only updated, and per-page errors are recorded instead of
        // thrown.
        return sync(esConfig, false);
    }

    @Override
    public Object getIndexSetting(EsConfig esConfig) {
        // Storage returns settings keyed by index name; only this config's index entry is
        // returned.
        return esConfig.getEsStorage().getIndexSettings(new String[]{esConfig.getIndexName()}).get(esConfig.getIndexName());
    }

    @Override
    public void updateIndexSetting(EsConfig esConfig, Map<String, Object> settingsMap) {
        esConfig.getEsStorage().updateIndexSetting(esConfig.getRegion(), esConfig.getIndexName(), settingsMap);
    }

    @Override
    public void updateIndexDoc(EsConfig esConfig, List<EsBatchValue> esBatchValues) {
        esConfig.getEsStorage().batchUpdate(esConfig.getIndexName(), "_doc", esBatchValues.toArray(new EsBatchValue[0]));
    }

    @Override
    public void updateByQuery(EsConfig esConfig, List<EsFilterField> filters, EsPropertyValue[] upFields) {
        esConfig.getEsStorage().updateByQuery(esConfig.getIndexName(), "_doc", filters, upFields);
    }

    /**
     * Walks to the last entry in iteration order, which on the LinkedHashMaps passed in is the
     * newest key, removes it and returns it as a one-entry map.
     */
    private <T> Map<String, T> getAndRemoveLast(Map<String, T> idPropertyValuesMap) {
        Map<String, T> res = new HashMap<>();
        String lastKey = "";
        for (Map.Entry<String, T> entry : idPropertyValuesMap.entrySet()) {
            lastKey = entry.getKey();
        }
        res.put(lastKey, idPropertyValuesMap.remove(lastKey));
        return res;
    }

    /**
     * Only ARRAY-typed values already in the batch value are unioned, in place, with same-named
     * values from the new row; other values are left as they were. The same object is returned.
     */
    private EsBatchValue mergeEsBatchValue(EsBatchValue esBatchValue, List<EsPropertyValue> propertyValues) {
        for (EsPropertyValue esPropertyValue : esBatchValue.getValues()) {
            if (esPropertyValue.getDataType() == EsDataType.ARRAY) {
                Set<Object> value = (Set<Object>) esPropertyValue.getValue();
                for (EsPropertyValue ortherPropertyValue : propertyValues) {
                    if (esPropertyValue.getPropertyName().equals(ortherPropertyValue.getPropertyName()))
                        value.addAll((Collection<?>) ortherPropertyValue.getValue());
                }
            }
        }
        return esBatchValue;
    }

    /**
     * Works out one property for one row and stores it in the map for the row's key. The inner map
     * is stored only when a value is produced, so a property with nothing to store leaves the
     * outer map unchanged.
     */
    private void fillEsPropertyValues(Map<String, Map<String, EsPropertyValue>> idPropertyValueMap, Row row, EsMappingProperty esMappingProperty, EsConfig esConfig) {
        Map<String, EsPropertyValue> esPropertyValueMap = idPropertyValueMap.getOrDefault(row.getString(esConfig.getPrimaryKeyField()), new HashMap<>());
        EsPropertyValue esPropertyValue = null;
        // With no mapped field, the default value is used. An ARRAY default is parsed as a JSON
        // set, and a parse error is logged and leaves an empty set. Other types with a blank
        // default produce nothing.
        if (StringUtils.isBlank(esMappingProperty.getMappingField())) {
            String defaultValue = esMappingProperty.getDefaultValue();
            if (esMappingProperty.getDataType() == EsDataType.ARRAY) {
                Set<Object> set = new HashSet<>();
                try {
                    if (StringUtils.isNotBlank(defaultValue)) {
                        set = SerializationUtils.fromJsonString(defaultValue, Set.class);
                    }

                } catch (Exception e) {
                    log.info("属性：" + esMappingProperty.getPropertyName() + "，默认值：" + defaultValue + "，解析错误：" + e.getMessage());
                }
                esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), set);
            } else if (StringUtils.isNotBlank(defaultValue)) {
                esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), defaultValue);
            }

        } else if (esMappingProperty.getDataType() == EsDataType.NESTED) {
            // Reuses the existing nested value for this key, so each joined row appends its nested
            // entry to the same list.
            esPropertyValue = esPropertyValueMap.getOrDefault(esMappingProperty.getPropertyName(), new EsPropertyValue(esMappingProperty.getPropertyName(),
                    esMappingProperty.getDataType(), row.get(esMappingProperty.getMappingField())));
            // Nested children fill a temporary map keyed by the row's key; their values are
            // flattened into one list for this row.
            Map<String, Map<String, EsPropertyValue>> nestIdEsPropertyValueMap = new HashMap<>(esMappingProperty.getNests().size() << 2);
            for (EsMappingProperty nestEsMappingProperty : esMappingProperty.getNests()) {
                fillEsPropertyValues(nestIdEsPropertyValueMap, row, nestEsMappingProperty, esConfig);
            }
            List<EsPropertyValue> nestEsPropertyValues = new ArrayList<>();
            nestIdEsPropertyValueMap.forEach((k, v) -> nestEsPropertyValues.addAll(v.values()));
            // Rows re-read for a carried key or repeated by joins would otherwise add the same
            // nested entry twice.
            if (nestValueNotExist(nestEsPropertyValues, esPropertyValue.nests)) {
                esPropertyValue.nests.add(nestEsPropertyValues);
            }

        } else if (esMappingProperty.getDataType() == EsDataType.ARRAY) {
            Set<Object> value = new LinkedHashSet<>();
            value.add(row.get(esMappingProperty.getMappingField()));
            esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), value);
        } else if (esMappingProperty.getDataType() == EsDataType.COMBO) {
            esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), row.get(esMappingProperty.getMappingField()));
            // Adds a companion property named after the property with "_name", holding the display
            // name the config gives for the raw combo value.
            EsPropertyValue enumNameValue = new EsPropertyValue(esMappingProperty.getPropertyName() + "_name",
                    esMappingProperty.getDataType(), esConfig.getComboName(esMappingProperty.getMappingField(), row.getString(esMappingProperty.getMappingField())));
            esPropertyValueMap.put(esMappingProperty.getPropertyName() + "_name", enumNameValue);
        } else if (esMappingProperty.isWithPinyin()) {
            esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), row.get(esMappingProperty.getMappingField()));
            try {
                // Pinyin is added as an ARRAY-typed "_py" property only for non-blank text; a
                // pinyin failure is logged and only the plain value is kept.
                if (StringUtils.isNotBlank(row.get(esMappingProperty.getMappingField()))) {
                    EsPropertyValue pyValue = new EsPropertyValue(esMappingProperty.getPropertyName() + "_py", EsDataType.ARRAY,
                            Arrays.stream(PinYinUtil.getMergePinyin(row.getString(esMappingProperty.getMappingField()))).collect(Collectors.toSet()));
                    esPropertyValueMap.put(esMappingProperty.getPropertyName() + "_py", pyValue);
                }
            } catch (Exception e) {
                log.error(ExceptionUtil.getStackTrace(e));
            }

        } else {
            esPropertyValue = new EsPropertyValue(esMappingProperty.getPropertyName(), esMappingProperty.getDataType(), row.get(esMappingProperty.getMappingField()));
        }
        // Nothing is stored when no value was produced.
        if (esPropertyValue != null) {
            esPropertyValueMap.put(esMappingProperty.getPropertyName(), esPropertyValue);
            idPropertyValueMap.put(row.getString(esConfig.getPrimaryKeyField()), esPropertyValueMap);
        }
    }

    /**
     * Returns false when any existing list entry matches every new property by name and value,
     * where null matches null. Example: new {a=1, b=2} against an existing [a=1, b=2] counts 2,
     * equal to the map size, so it is found; against [a=1, b=3] it counts 1 and the search goes
     * on. Entries that are not lists are ignored.
     */
    private boolean nestValueNotExist(List<EsPropertyValue> nestEsPropertyValues, List<Object> nests) {
        Map<String, Object> map = new HashMap<>(nestEsPropertyValues.size() << 2);
        for (EsPropertyValue esPropertyValue : nestEsPropertyValues) {
            map.put(esPropertyValue.getPropertyName(), esPropertyValue.getValue());
        }
        for (Object nest : nests) {
            if (!(nest instanceof List)) continue;
            List<EsPropertyValue> esPropertyValues = (List<EsPropertyValue>) nest;
            int count = 0;
            for (EsPropertyValue esPropertyValue : esPropertyValues) {
                if (esPropertyValue.getValue() == null && map.get(esPropertyValue.getPropertyName()) == null) {
                    count++;
                } else if (esPropertyValue.getValue() != null && esPropertyValue.getValue().equals(map.get(esPropertyValue.getPropertyName()))) {
                    count++;
                }
            }
            if (count == map.size()) {
                return false;
            }
        }
        return true;
    }

}
