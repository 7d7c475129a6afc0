// Stand-in for the platform's search-store mapping property: a property of an index with its type and parameters.
package kd.scm.common.es.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EsMappingProperty {

    private final String propertyName;
    private EsDataType dataType;
    private final EsTokenizerType tokenizerType;
    private final boolean withPinyin;
    private String mappingField;
    private String defaultValue;
    private boolean primaryKey;
    private BigDecimal boost;
    private String indexEntityNumber;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final List<EsMappingProperty> nests = new ArrayList<>();

    public EsMappingProperty(String propertyName, EsDataType dataType, EsTokenizerType tokenizerType, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.tokenizerType = tokenizerType;
        this.withPinyin = withPinyin;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public void setDataType(EsDataType dataType) {
        this.dataType = dataType;
    }

    public EsTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    public boolean isWithPinyin() {
        return withPinyin;
    }

    public String getMappingField() {
        return mappingField;
    }

    public void setMappingField(String mappingField) {
        this.mappingField = mappingField;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public BigDecimal getBoost() {
        return boost;
    }

    public void setBoost(BigDecimal boost) {
        this.boost = boost;
    }

    public String getIndexEntityNumber() {
        return indexEntityNumber;
    }

    public void setIndexEntityNumber(String indexEntityNumber) {
        this.indexEntityNumber = indexEntityNumber;
    }

    public List<EsMappingProperty> getNests() {
        return nests;
    }

    public void addNest(EsMappingProperty nest) {
        nests.add(nest);
    }

    /** The mapping parameters set through the named setters (blank ones are not kept). */
    public Map<String, String> getParams() {
        return params;
    }

    private void param(String name, String value) {
        if (value == null || value.isBlank()) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    public void setCoerce(String v) {
        param("coerce", v);
    }

    public void setCopy_to(String v) {
        param("copy_to", v);
    }

    public void setDoc_values(String v) {
        param("doc_values", v);
    }

    public void setDynamic(String v) {
        param("dynamic", v);
    }

    public void setEager_global_ordinals(String v) {
        param("eager_global_ordinals", v);
    }

    public void setEnabled(String v) {
        param("enabled", v);
    }

    public void setFielddata(String v) {
        param("fielddata", v);
    }

    public void setFormat(String v) {
        param("format", v);
    }

    public void setIgnore_above(String v) {
        param("ignore_above", v);
    }

    public void setIgnore_malformed(String v) {
        param("ignore_malformed", v);
    }

    public void setIndex_options(String v) {
        param("index_options", v);
    }

    public void setIndex(String v) {
        param("index", v);
    }

    public void setMeta(String v) {
        param("meta", v);
    }

    public void setNormalizer(String v) {
        param("normalizer", v);
    }

    public void setNull_value(String v) {
        param("null_value", v);
    }

    public void setSearch_analyzer(String v) {
        param("search_analyzer", v);
    }

    public void setSimilarity(String v) {
        param("similarity", v);
    }

    public void setStore(String v) {
        param("store", v);
    }

    public void setTerm_vector(String v) {
        param("term_vector", v);
    }

    @Override
    public String toString() {
        return propertyName + ":" + dataType;
    }
}
