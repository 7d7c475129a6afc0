package kd.scm.pbd.domain.model.esconfig;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.common.es.storage.EsDataType;
import kd.scm.common.es.storage.EsMappingProperty;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.common.es.storage.EsStorage;
import kd.scm.common.es.storage.EsStorageFactory;
import kd.scm.common.es.storage.EsTokenizerType;
import kd.scm.common.util.ExceptionUtil;

import org.elasticsearch.search.aggregations.AggregationBuilder;

/**
 * @Description ES配置类
 */
public class EsConfig {

	private static final Log log = LogFactory.getLog(EsConfig.class.getName());

	public static final String SUFFIX_NAME = "_name";
	public static final String SUFFIX_PY = "_py";

	/**
	 * Every reader in this class dereferences dyn. The no-arg constructor leaves it null, and only
	 * the constructors assign it.
	 */
	private DynamicObject dyn;

	// 聚合id-处理器缓存
    private Map<Long, EsAggHandler> aggDynIdHandlerCacheMap;
    // 聚合typeName-处理器缓存
    private Map<String, EsAggHandler> typeNameAggHanlderCacheMap;
    // 聚合key-结果转换器缓存
    private Map<String, EsAggResultConverter> aggKeyResultConverterMap;

    private EsTargetDynConverter esTargetDynConverter;
    // 主键
 	private String primaryKeyField;
 	// esId
 	private String esPrimaryKeyField;

 	// 字段属性键值转换缓存
 	private final Map<String, Map<String, String>> fieldKeyToEnumMap = new HashMap<>();

	public EsConfig() {
	}

	public EsConfig(Long id) {
		// Reads the pbd_esconfig record through the cache by its id.
		this.dyn = BusinessDataServiceHelper.loadSingleFromCache(id, "pbd_esconfig");
	}

	public EsConfig(DynamicObject dyn) {
		this.dyn = dyn;
	}

	/**
	 * @Description 是否由父级配置处理
	 * @return boolean
	 */
	public boolean isHandleByParent() {
		return dyn.getBoolean("ishandlebyparent");
	}

	/**
	 * @Description 主键id，针对业务
	 * @return java.lang.String
	 */
	public String getPrimaryKeyField() {
		// The first property flagged as primary key supplies the business field name. With none,
		// "id" is used. The result is kept for the life of this object.
		if (StringUtils.isBlank(primaryKeyField)) {
			List<EsMappingProperty> esMappingProperties = getEsMappingPropertys();
			for (EsMappingProperty esMappingProperty : esMappingProperties) {
			    if (esMappingProperty.isPrimaryKey()) {
			    	this.primaryKeyField = esMappingProperty.getMappingField();
			        return this.primaryKeyField;
			    }
			}
			this.primaryKeyField = "id";
		}
		return this.primaryKeyField;
	}

	/**
	 * @Description 主键Id，针对es
	 * @return java.lang.String
	 */
	public String getEsPrimaryKeyField() {
		// Same search as getPrimaryKeyField, but returns the ES property name rather than the
		// business mapping field.
		if (StringUtils.isBlank(esPrimaryKeyField)) {
			List<EsMappingProperty> esMappingProperties = getEsMappingPropertys();
			for (EsMappingProperty esMappingProperty : esMappingProperties) {
			    if (esMappingProperty.isPrimaryKey()) {
			    	this.esPrimaryKeyField = esMappingProperty.getPropertyName();
			        return this.esPrimaryKeyField;
			    }
			}
			this.esPrimaryKeyField = "id";
		}
		return this.esPrimaryKeyField;
	}

	public Map<Long, EsAggHandler> getAggDynIdHandlerCacheMap() {
	    if (ObjectUtils.isEmpty(aggDynIdHandlerCacheMap)) {
	        initAggHandlerCacheMap();
	    }
		return aggDynIdHandlerCacheMap;
	}

	public Map<String, EsAggHandler> getTypeNameAggHanlderCacheMap() {
	    // Both handler maps are filled together by initAggHandlerCacheMap, so the id map's state
	    // decides whether the type-name map is built too.
	    if (ObjectUtils.isEmpty(aggDynIdHandlerCacheMap)) {
	        initAggHandlerCacheMap();
	    }
	    return typeNameAggHanlderCacheMap;
	}

	/**
	 * @Description 接口对象转换器
	 * @return kd.scm.pbd.domain.model.esconfig.EsTargetDynConverter
	 */
	public EsTargetDynConverter getEsTargetDynConverter() {
		// Built lazily from the esoutput reference, reloaded by its primary key. With no esoutput
		// the converter stays null and is looked up again on each call, unless one was set through
		// the setter.
		if (esTargetDynConverter == null) {
			DynamicObject esOutputDyn = dyn.getDynamicObject("esoutput");
			if (esOutputDyn != null) {
			    esOutputDyn = BusinessDataServiceHelper.loadSingleFromCache(esOutputDyn.getPkValue(), "pbd_esoutput");
                esTargetDynConverter = new DefaultEsTargetDynConverter(esOutputDyn);
            }
		}
		return esTargetDynConverter;
	}

	public void setEsTargetDynConverter(EsTargetDynConverter esTargetDynConverter) {
	    this.esTargetDynConverter = esTargetDynConverter;
    }

	/**
	 * @Description 获取ES配置的Id
	 * @return java.lang.Long
	 */
	public Long getConfigId() {
		return dyn.getLong("id");
	}

	/**
	 * @Description 获取ES存储所在区域编码
	 */
	public String getRegion() {
		return dyn.getString("region");
	}

	/**
	 * @Description 获取索引实体编码
	 */
	public String getIndexEntityNumber() {
		return dyn.getString("indexentity.number");
	}

	/**
	 * @Description 获取ES配置编码
	 */
	public String getNumber() {
		return dyn.getString("number");
	}

	/**
	 * @Description 获取索引键，存在父级配置时取父级配置的索引键
	 */
	public String getIndexKey() {
		// A parent config's index key takes precedence, so a child config writes into the parent's
		// index. isUpdate tests the same parent reference.
		DynamicObject parentEsconfig = dyn.getDynamicObject("parentesconfig");
		if (parentEsconfig != null) {
			return parentEsconfig.getString("indexkey");
		} else {
			return dyn.getString("indexkey");
		}
	}

	/**
	 * 判断是否更新，存在父级配置时为更新，否则为新增。
	 */
	public boolean isUpdate() {
		return dyn.getDynamicObject("parentesconfig") != null;
	}

	public List<QFilter> getFilter() {
		String filterConditonJson = this.dyn.getString("filtercondition");
		// Returns null rather than an empty list when no filter condition is configured. Otherwise
		// the list always holds exactly one filter.
		if (StringUtils.isBlank(filterConditonJson)) {
			return null;
		}
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditonJson,
				FilterCondition.class);
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(getIndexEntityNumber());
		FilterBuilder filterBuilder = new FilterBuilder(entityType, filterCondition);
		filterBuilder.buildFilter();
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(filterBuilder.getQFilter());
		return qFilters;
	}

	/**
	 * 获取映射字段
	 */
	public List<EsMappingProperty> getEsMappingPropertys() {
		// Nothing is cached: each call rebuilds the whole list and loads the nested property
		// records again. Most getters below call this.
		DynamicObjectCollection entryentityCol = dyn.getDynamicObjectCollection("entryentity");
		List<EsMappingProperty> esMappingProperties = new ArrayList<>(entryentityCol.size());
		for (DynamicObject entry : entryentityCol) {
		    String analyzer = entry.getString("esmapping.estokenizertype");

		    EsMappingProperty esMappingProperty = new EsMappingProperty(entry.getString("esmapping.number"), getDataType(entry), EsTokenizerType.fromVal(analyzer), entry.getBoolean("esmapping.withpinyin"));
		    setFieldMappingParametersByConfig(esMappingProperty, entry);
		    Set<Object> nestsPropIdSet = new HashSet<>();
		    // Derived properties are added before their source property. For a combo entry
		    // "status" with pinyin, the list order is "status_name", "status_py", "status". Both
		    // derived ones copy the entry's withpinyin flag.
		    if (esMappingProperty.getDataType() == EsDataType.COMBO) {
		        EsMappingProperty comboNameProperty = new EsMappingProperty(entry.getString("esmapping.number") + SUFFIX_NAME, EsDataType.KEYWORD, EsTokenizerType.STANDARD, entry.getBoolean("esmapping.withpinyin"));
		        esMappingProperties.add(comboNameProperty);
            }

		    if (esMappingProperty.isWithPinyin()) {
                EsMappingProperty pyProperty = new EsMappingProperty(entry.getString("esmapping.number") + SUFFIX_PY, EsDataType.KEYWORD, EsTokenizerType.STANDARD, entry.getBoolean("esmapping.withpinyin"));
                esMappingProperties.add(pyProperty);
            }

		    if (esMappingProperty.getDataType() == EsDataType.NESTED) {
		    	DynamicObjectCollection nestedCol = entry.getDynamicObjectCollection("esmapping.nests");
		    	for (DynamicObject nested : nestedCol) {
		    		// The nested property ids come from the nests subentry of this entry's
		    		// mapping. The set is created fresh for each entry.
		    		nestsPropIdSet.add(nested.getDynamicObject("fbasedataid").getPkValue());
		    	}
		        Map<Object, DynamicObject> esNestMappingPropertyMap = BusinessDataServiceHelper.loadFromCache("pbd_esmapping_property",
		                new QFilter[]{new QFilter("id", "in", nestsPropIdSet)});
		        buildNests(esMappingProperty, esNestMappingPropertyMap);
		    }

		    esMappingProperties.add(esMappingProperty);
		}
		return esMappingProperties;
	}

	/**
	 * @Description 按照配置设置字段映射的参数
	 * @param esMappingProperty ES字段对象
	 * @param entry 配置单据体对象
	 */
	private void setFieldMappingParametersByConfig(EsMappingProperty esMappingProperty, DynamicObject entry) {
	    esMappingProperty.setBoost(entry.getBigDecimal("esmapping.boost"));
	    esMappingProperty.setIndexEntityNumber(getIndexEntityNumber());
	    esMappingProperty.setMappingField(entry.getString("esmapping.mappingfield"));
	    esMappingProperty.setPrimaryKey(entry.getBoolean("isprimarykey"));
	    esMappingProperty.setDefaultValue(entry.getString("esmapping.defaultvalue"));
	    esMappingProperty.setCoerce(entry.getString("esmapping.coerce"));
	    esMappingProperty.setCopy_to(entry.getString("esmapping.copy_to"));
	    esMappingProperty.setDoc_values(entry.getString("esmapping.doc_values"));
	    esMappingProperty.setDynamic(entry.getString("esmapping.dynamic"));
	    esMappingProperty.setEager_global_ordinals(entry.getString("esmapping.eager_global_ordinals"));
	    esMappingProperty.setEnabled(entry.getString("esmapping.enabled"));
	    esMappingProperty.setFielddata(entry.getString("esmapping.fielddata"));
	    esMappingProperty.setFormat(entry.getString("esmapping.format"));
	    esMappingProperty.setIgnore_above(entry.getString("esmapping.ignore_above"));
	    esMappingProperty.setIgnore_malformed(entry.getString("esmapping.ignore_malformed"));
	    esMappingProperty.setIndex_options(entry.getString("esmapping.index_options"));
	    esMappingProperty.setIndex(entry.getString("esmapping.index"));
	    esMappingProperty.setMeta(entry.getString("esmapping.meta"));
	    esMappingProperty.setNormalizer(entry.getString("esmapping.normalizer"));
	    esMappingProperty.setNull_value(entry.getString("esmapping.null_value"));
	    esMappingProperty.setSearch_analyzer(entry.getString("esmapping.search_analyzer"));
	    esMappingProperty.setSimilarity(entry.getString("esmapping.similarity"));
	    esMappingProperty.setStore(entry.getString("esmapping.store"));
	    esMappingProperty.setTerm_vector(entry.getString("esmapping.term_vector"));
	}


    /**
     * @Description 获取聚合转换器集合，key为聚合编码
     * @return java.util.Map<java.lang.String,kd.scm.pbd.domain.model.esconfig.EsAggResultConverter>
     */
    public Map<String, EsAggResultConverter> getAggKeyResultConverterMap() {
        if (ObjectUtils.isEmpty(aggKeyResultConverterMap)) {
            initAggKeyResultCoverterMap();
        }
        return aggKeyResultConverterMap;
    }

    private void initAggKeyResultCoverterMap() {
        this.aggKeyResultConverterMap = new LinkedHashMap<>(16);
        DynamicObjectCollection aggEntryCol = dyn.getDynamicObjectCollection("aggentry");
        Set<Long> aggIdSet = new LinkedHashSet<>(aggEntryCol.size());
        for (DynamicObject aggEntry : aggEntryCol) {
            // As in getAggregationBuilders, an entry without an aggregation is skipped.
            DynamicObject aggDyn = aggEntry.getDynamicObject("esaggregation");
            if (aggDyn == null) {
                continue;
            }
            aggIdSet.add(aggDyn.getLong("id"));
        }
        // The id set removes duplicate aggregation entries before loading. The map is keyed by
        // aggregation number, so two aggregations with the same number leave only one converter.
        Map<Object, DynamicObject> aggDynMap = BusinessDataServiceHelper.loadFromCache(aggIdSet.toArray(), "pbd_esaggregation");
        for (DynamicObject aggDyn : aggDynMap.values()) {
            aggKeyResultConverterMap.put(aggDyn.getString("number"), new DefaultEsAggResultConverter(aggDyn));
        }
    }

	/**
	 * @Description 获取字段的数据类型
	 * @param entry
	 * @return kd.scm.common.es.storage.EsDataType
	 */
	private EsDataType getDataType(DynamicObject entry) {
		return EsDataType.fromVal(entry.getString("esmapping.datatype"));
	}

	/**
	 * @Description 创建NestedField依赖字段树
	 * @param esMappingProperty
	 * @param esNestMappingPropertyMap
	 */
	private void buildNests(EsMappingProperty esMappingProperty, Map<Object, DynamicObject> esNestMappingPropertyMap) {
	    DynamicObject esNestMappingPropertyDyn;
        for (Map.Entry<Object, DynamicObject> esNestMappingPropertyEntry : esNestMappingPropertyMap.entrySet()) {
            esNestMappingPropertyDyn = esNestMappingPropertyEntry.getValue();
            EsMappingProperty esNestMappingProperty = new EsMappingProperty(esNestMappingPropertyDyn.getString("number"),
                    EsDataType.fromVal(esNestMappingPropertyDyn.getString("datatype")),
                    EsTokenizerType.fromVal(esNestMappingPropertyDyn.getString("estokenizertype")),
                    esNestMappingPropertyDyn.getBoolean("withpinyin"));
            setFieldMappingParameters(esNestMappingProperty, esNestMappingPropertyDyn);
            esNestMappingProperty.setMappingField(getNestMappingField(esMappingProperty,esNestMappingPropertyDyn));
            // A nested child that is itself NESTED recurses with its own nests subentry, building
            // the full property tree.
            if (esNestMappingProperty.getDataType() == EsDataType.NESTED) {
            	DynamicObjectCollection nestedCol = esNestMappingPropertyDyn.getDynamicObjectCollection("nests");
    			Set<Object> nestsPropIdSet = new HashSet<>();
    			for (DynamicObject nested : nestedCol) {
    				nestsPropIdSet.add(nested.getDynamicObject("fbasedataid").getPkValue());
    			}
                Map<Object, DynamicObject> innerEsNestMappingPropertyMap = BusinessDataServiceHelper.loadFromCache(
                    "pbd_esmapping_property", new QFilter[]{new QFilter("id", "in", nestsPropIdSet)});
                buildNests(esNestMappingProperty, innerEsNestMappingPropertyMap);
            }
            esMappingProperty.addNest(esNestMappingProperty);
        }
	}

	/**
	 * @Description 按照字段属性设置字段映射的参数
	 * @param esNestMappingProperty ES字段对象
	 * @param esNestMappingPropertyDyn 字段对象
	 */
	private void setFieldMappingParameters(EsMappingProperty esNestMappingProperty, DynamicObject esNestMappingPropertyDyn) {
		esNestMappingProperty.setBoost(esNestMappingPropertyDyn.getBigDecimal("boost"));
		esNestMappingProperty.setIndexEntityNumber(getIndexEntityNumber());
		esNestMappingProperty.setCoerce(esNestMappingPropertyDyn.getString("coerce"));
		esNestMappingProperty.setCopy_to(esNestMappingPropertyDyn.getString("copy_to"));
		esNestMappingProperty.setDoc_values(esNestMappingPropertyDyn.getString("doc_values"));
		esNestMappingProperty.setDynamic(esNestMappingPropertyDyn.getString("dynamic"));
		esNestMappingProperty.setEager_global_ordinals(esNestMappingPropertyDyn.getString("eager_global_ordinals"));
		esNestMappingProperty.setEnabled(esNestMappingPropertyDyn.getString("enabled"));
		esNestMappingProperty.setFielddata(esNestMappingPropertyDyn.getString("fielddata"));
		esNestMappingProperty.setFormat(esNestMappingPropertyDyn.getString("format"));
		esNestMappingProperty.setIgnore_above(esNestMappingPropertyDyn.getString("ignore_above"));
		esNestMappingProperty.setIgnore_malformed(esNestMappingPropertyDyn.getString("ignore_malformed"));
		esNestMappingProperty.setIndex_options(esNestMappingPropertyDyn.getString("index_options"));
		esNestMappingProperty.setIndex(esNestMappingPropertyDyn.getString("index"));
		esNestMappingProperty.setMeta(esNestMappingPropertyDyn.getString("meta"));
		esNestMappingProperty.setNormalizer(esNestMappingPropertyDyn.getString("normalizer"));
		esNestMappingProperty.setNull_value(esNestMappingPropertyDyn.getString("null_value"));
		esNestMappingProperty.setSearch_analyzer(esNestMappingPropertyDyn.getString("search_analyzer"));
		esNestMappingProperty.setSimilarity(esNestMappingPropertyDyn.getString("similarity"));
		esNestMappingProperty.setStore(esNestMappingPropertyDyn.getString("store"));
		esNestMappingProperty.setTerm_vector(esNestMappingPropertyDyn.getString("term_vector"));
	}


	/**
	 * @Description 获取NestedField字段右映射字段
	 */
	private String getNestMappingField(EsMappingProperty esMappingProperty, DynamicObject esNestMappingPropertyDyn) {
		// Only the text before the first dot of the parent's mapping field is kept, so a parent
		// "entryentity.material" with a nest "qty" gives "entryentity.qty". A nest inside a nest
		// also gets "entryentity." as its prefix, so every level is flattened under the top
		// segment.
		return esMappingProperty.getMappingField().split("\\.")[0] + "."
				+ esNestMappingPropertyDyn.getString("mappingfield");
	}


	/**
	 * 获取ES索引名称
	 */
	public String getIndexName() {
	    // The index name is the region's prefix, an underscore and the index key, so a child
	    // config shares its parent's index name within a region.
	    return CommonUtil.getIndexNamePrefix(getRegion()) + "_" + getIndexKey();
	}

	public EsStorage getEsStorage() {
		return EsStorageFactory.getStorage(getRegion());
	}

	/**
	 * 获取默认搜索字段列表。
	 */
	public String[] getDefaultSearchFields() {
		List<EsMappingProperty> esMappingProperties = getEsMappingPropertys();
		// One entry per property, including the derived "_name" and "_py" properties, in the same
		// order as getEsMappingPropertys.
		String[] res = new String[esMappingProperties.size()];
		int i = 0;
		for (EsMappingProperty pmmEsMappingProperty : esMappingProperties) {
		    res[i++] = pmmEsMappingProperty.getPropertyName();
		}
		return res;
	}

	/**
	 * es查询表头字段
	 */
	public String getSelectHeadFields() {
		StringBuilder resStrBuilder = new StringBuilder();
		List<EsMappingProperty> esMappingProperties = this.getEsMappingPropertys();
		boolean hasIdField = false;
		Set<String> queryProperties = new HashSet<>(esMappingProperties.size());
		for (EsMappingProperty esMappingProperty : esMappingProperties) {
			// Array fields are left out of the head select and returned by getArraySelectFields
			// instead. Mapping fields and nest fields are de-duplicated through queryProperties.
			// For example, "number" plus nested "entry.qty" gives "number,entry.qty,id".
			if (StringUtils.isBlank(esMappingProperty.getMappingField()) || esMappingProperty.getDataType().equals(EsDataType.ARRAY)) {
				continue;
			}
			// Only top-level mapping fields count as the id field. A nest field named "id" does
			// not stop the extra "id" from being appended.
			if ("id".equals(esMappingProperty.getMappingField())) {
				hasIdField = true;
			}
			if (!queryProperties.contains(esMappingProperty.getMappingField())) {
				resStrBuilder.append(esMappingProperty.getMappingField()).append(",");
				queryProperties.add(esMappingProperty.getMappingField());
			}
			if (esMappingProperty.getDataType().equals(EsDataType.NESTED)) {
				for (EsMappingProperty esNestMappingProperty : esMappingProperty.getNests()) {
					if (StringUtils.isBlank(esNestMappingProperty.getMappingField()) || queryProperties.contains(esNestMappingProperty.getMappingField())) {
						continue;
					}
					resStrBuilder.append(esNestMappingProperty.getMappingField()).append(",");
					queryProperties.add(esNestMappingProperty.getMappingField());
				}
			}
		}
		if (!hasIdField) {
			resStrBuilder.append("id,");
		}
		// Drops the trailing comma. The builder is never empty here, because either "id" was
		// appended by the branch above or a field equal to "id" was appended earlier.
		resStrBuilder.delete(resStrBuilder.length() - 1, resStrBuilder.length());
		return resStrBuilder.toString();
	}

	/**
	 * @Description 获取EsArray字段列表
	 * @return java.util.List<java.lang.String>
	 */
	public List<String> getArraySelectFields() {
		List<String> res = new ArrayList<>();
		List<EsMappingProperty> esMappingProperties = this.getEsMappingPropertys();
		for (EsMappingProperty esMappingProperty : esMappingProperties) {
			// Counterpart of the array exclusion in getSelectHeadFields: only array fields with a
			// mapping field are returned.
			if (StringUtils.isNotBlank(esMappingProperty.getMappingField()) && esMappingProperty.getDataType().equals(EsDataType.ARRAY)) {
				res.add(esMappingProperty.getMappingField());
			}
		}
		return res;
	}

	public String getSelectFields() {
		StringBuilder resStrBuilder = new StringBuilder();
		List<EsMappingProperty> esMappingProperties = this.getEsMappingPropertys();
		boolean hasIdField = false;
		// Unlike getSelectHeadFields, this keeps array fields and does not de-duplicate, so a
		// field mapped twice appears twice.
		for (EsMappingProperty esMappingProperty : esMappingProperties) {
			if (StringUtils.isBlank(esMappingProperty.getMappingField())) {
				continue;
			}
			if ("id".equals(esMappingProperty.getMappingField())) {
				hasIdField = true;
			}
			resStrBuilder.append(esMappingProperty.getMappingField()).append(",");
			if (esMappingProperty.getDataType().equals(EsDataType.NESTED)) {
				for (EsMappingProperty esNestMappingProperty : esMappingProperty.getNests()) {
					if (StringUtils.isBlank(esNestMappingProperty.getMappingField())) {
						continue;
					}
					resStrBuilder.append(esNestMappingProperty.getMappingField()).append(",");
				}
			}
		}
		if (!hasIdField) {
			resStrBuilder.append("id,");
		}
		resStrBuilder.delete(resStrBuilder.length() - 1, resStrBuilder.length());
		return resStrBuilder.toString();
	}

	public List<AggregationBuilder> getAggregationBuilders() {
		List<AggregationBuilder> res = new ArrayList<>();
		DynamicObjectCollection aggEntryCol = dyn.getDynamicObjectCollection("aggentry");
		for (DynamicObject aggEntry : aggEntryCol) {
			DynamicObject esAggDyn = aggEntry.getDynamicObject("esaggregation");
			if (esAggDyn == null) {
				continue;
			}
			// An aggregation only contributes when a handler was built for it and that handler
			// returns a builder. Entries failing either check are skipped.
			EsAggHandler esAggHandler = getAggDynIdHandlerCacheMap().get(esAggDyn.getLong("id"));
		    if (esAggHandler == null) {
		        continue;
		    }
		    AggregationBuilder subAgg = esAggHandler.generateBuilder();
		    if (subAgg != null) {
		    	res.add(subAgg);
		    }
		}

		log.info("kd.scm.pmm.domain.model.esconfig.PmmEsConfig.getAggregationBuilders.res:" + res.toString());
		return res;
	}

    private void initAggHandlerCacheMap() {
        this.aggDynIdHandlerCacheMap = new LinkedHashMap<>();
        this.typeNameAggHanlderCacheMap = new LinkedHashMap<>();
        // Loads every aggregation whose index entity matches this config, not only those listed in
        // aggentry. getAggregationBuilders narrows the result to the entries of this config.
        Map<Object, DynamicObject> aggDynsMap = BusinessDataServiceHelper.loadFromCache(BusinessDataServiceHelper.newDynamicObject("pbd_esaggregation").getDynamicObjectType(),
                new QFilter[]{new QFilter("indexentity.number", "in", getIndexEntityNumber())
                });
        for (DynamicObject subAggDyn : aggDynsMap.values()) {
            DynamicObject esSubAggTypeDyn = subAggDyn.getDynamicObject("esaggtype");
            if (esSubAggTypeDyn == null) {
                continue;
            }
            String aggTypeHandler = esSubAggTypeDyn.getString("aggtypehandler");
            if (kd.bos.util.StringUtils.isNotEmpty(aggTypeHandler)) {
                try {
                    // The class named in aggtypehandler must have a constructor taking
                    // (DynamicObject, EsConfig). Any reflection failure is logged at warn and that
                    // aggregation gets no handler, so its builder is silently skipped.
                    EsAggHandler esAggHandler = (EsAggHandler) ReflectionUtils.accessibleConstructor(Class.forName(aggTypeHandler), new Class[]{DynamicObject.class, EsConfig.class})
                            .newInstance(subAggDyn, this);
                    aggDynIdHandlerCacheMap.put(subAggDyn.getLong("id"), esAggHandler);
                    // Keyed by aggregation type number, so when several aggregations share a type,
                    // the last one loaded wins here.
                    typeNameAggHanlderCacheMap.put(esSubAggTypeDyn.getString("number"), esAggHandler);
                } catch (NoSuchMethodException | InvocationTargetException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    log.warn(ExceptionUtil.getStackTrace(e));
                }
            }
        }

        log.info("kd.scm.pbd.domain.model.esconfig.EsConfig.initAggHandlerCacheMap.aggDynIdHandlerCacheMap:"
                + aggDynIdHandlerCacheMap);
        log.info("kd.scm.pbd.domain.model.esconfig.EsConfig.initAggHandlerCacheMap.typeNameAggHanlderCacheMap:"
                + typeNameAggHanlderCacheMap);
    }

	public String getComboName(String mappingField, String value) {
		Map<String, String> comboMap = fieldKeyToEnumMap.get(mappingField);
        if (ObjectUtils.isEmpty(comboMap)) {
            comboMap = new HashMap<>();
            Field<?> field = null;
            EntityMetadata entityMetadata = getEntityMetaData(getIndexEntityNumber());
            // A two-part key "a.b" resolves field "a" as a basedata field and reads "b" from that
            // base entity. Any other key is looked up directly on the index entity. If "a" is not
            // a basedata field, or the field is not a combo, an empty map is stored and null is
            // returned.
            if (mappingField.split("\\.").length == 2) {
                Field<?> basField = (Field<?>) entityMetadata.getFieldByKey(mappingField.split("\\.")[0]);
                if (basField instanceof BasedataField) {
                    String baseEntityId = ((BasedataField) basField).getBaseEntityId();
                    EntityMetadata basEntityMetadata = (EntityMetadata) MetadataDao
                            .readRuntimeMeta(baseEntityId, MetaCategory.Entity);
                    field = (Field<?>) basEntityMetadata.getFieldByKey(mappingField.split("\\.")[1]);
                }
            } else {
                field = (Field<?>) entityMetadata.getFieldByKey(mappingField);
            }
            if (field instanceof ComboField) {
                List<ComboItem> items = ((ComboField) field).getItems();
                for (ComboItem comboItem : items) {
                    // Captions are stored in the locale current at the first lookup, and later
                    // calls reuse them whatever their locale.
                    comboMap.put(comboItem.getValue(), comboItem.getCaption().getLocaleValue());
                }
            }
            fieldKeyToEnumMap.put(mappingField, comboMap);
        }
        return comboMap.get(value);
	}

	private static EntityMetadata getEntityMetaData(String entityId) {
        return (EntityMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber(entityId, MetaCategory.Entity), MetaCategory.Entity);
    }

	/**
	 * @Description 获取创建索引的参数设置
	 * @return java.util.Map<java.lang.String,java.lang.Object>
	 */
	public Map<String, Object> getIndexParameterSettings() {
		DynamicObjectCollection indexParamEntry = dyn.getDynamicObjectCollection("indexparamentry");
		Map<String, Object> settingMap = new HashMap<>(indexParamEntry.size());
		for (DynamicObject entry : indexParamEntry) {
			String paramtype = entry.getString("paramtype");
			// "int" and "long" values are parsed and throw NumberFormatException on non-numeric
			// text. "json" is parsed with fastjson, and any other type is stored as the raw
			// string. A repeated paramname keeps the last entry.
			if ("int".equals(paramtype)) {
				settingMap.put(entry.getString("paramname"), Integer.parseInt(entry.getString("paramvalue")));
			} else if ("json".equals(paramtype)) {
				settingMap.put(entry.getString("paramname"), JSON.parse(entry.getString("paramvalue")));
			} else if ("long".equals(paramtype)) {
				settingMap.put(entry.getString("paramname"), Long.parseLong(entry.getString("paramvalue")));
			} else {
				settingMap.put(entry.getString("paramname"), entry.getString("paramvalue"));
			}
		}
		return settingMap;
	}

	/**
	 * @Description 获取字段排序集合
	 * @return java.util.List<kd.scm.common.es.storage.EsSortField>
	 */
	public List<EsSortField> getEsSort() {
		DynamicObjectCollection esSortEntry = dyn.getDynamicObjectCollection("essortentry");
		List<EsSortField> esSortFields = new ArrayList<>(esSortEntry.size());
		for (DynamicObject dynamicObject : esSortEntry) {
		    EsSortField esSortField = new EsSortField(dynamicObject.getString("espropertysortnumber"), dynamicObject.getString("espropertynestsnumber"));
		    String script = dynamicObject.getString("script");
		    String essortby = dynamicObject.getString("essortby");
		    // A script takes precedence over the direction. Any non-blank sort value other than
		    // exactly "asc" (for example "desc" or "ASC") makes the field descending. A blank
		    // value leaves the field as constructed.
		    if (StringUtils.isNotBlank(script)) {
		        esSortField.setScript(script);
            } else if (StringUtils.isNotBlank(essortby) && !"asc".equals(essortby)) {
                esSortField.setAsc(false);
            }
            esSortFields.add(esSortField);
		}
		return esSortFields;
	}

	/**
	 * @Description 查询的批量大小
	 * @return java.lang.Integer
	 */
	public Integer getBatchSize() {
		// getInt yields a primitive, so the boxed result is never null.
		return dyn.getInt("batchsize");
	}
}
