/*
 * Describes one dimension: its id, name and number, a type code, the plugin used when values come
 * from a plugin, and the mapping entries that tie it to business-object fields. The entry list is
 * kept non-null by its initializer and setter, while the scalar fields stay null until set.
 */
package kd.scm.pbd.business.indicator.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度（pbd_dim）
 */
public class PbdDim implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so an unset id is null rather than 0.
     */
    private Long id;

    private String name;

    private String number;

    /**
     * 维度类型，取值对应 {@link PbdDimTypeEnum#getVal()}
     */
    private String dimType;

    /**
     * 按插件取值时的插件
     */
    private String plugin;

    /**
     * 维度映射分录
     */
    private List<PbdDimEntry> dimEntryList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    /**
     * Never null; setting null leaves an empty list.
     */
    public List<PbdDimEntry> getDimEntryList() {
        // Returns the live list, so entries the caller adds become part of this dimension.
        return dimEntryList;
    }

    public void setDimEntryList(List<PbdDimEntry> dimEntryList) {
        // Stores the caller's list itself, not a copy.
        this.dimEntryList = dimEntryList != null ? dimEntryList : new ArrayList<>();
    }
}
