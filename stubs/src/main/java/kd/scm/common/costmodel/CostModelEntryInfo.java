// Stand-in for the platform's cost-model entry info: one node of a cost-item tree (same bean as the module's own copy).
package kd.scm.common.costmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Node of a cost-item tree: parent and children link nodes both ways. Serializing one node also
 * serializes everything reachable through those links.
 */
public class CostModelEntryInfo implements Serializable {

    /**
     * Fixed so that already serialized instances stay readable; changing it makes them fail to
     * deserialize.
     */
    private static final long serialVersionUID = 6368021209377387981L;

    private String key;

    private String serialnumber;

    private int level;

    private boolean leaf;

    private Long costitemid;

    private String costitemname;

    private Long id;

    private String itemtype;

    private String bizobject;

    private String defaultvalue;

    private String valueclas;

    private String calformula;

    private String supplierrequire;

    private boolean pricecomparable;

    /**
     * The layout counters below stay 0 until a caller sets them; nothing in this class computes
     * them.
     */
    private int leafcount = 0;

    private int maxdeep = 0;

    private int rowindex = 0;

    private int colindex = 0;

    private CostModelEntryInfo parent;
    
    public int getRowindex() {
        return rowindex;
    }

    public void setRowindex(int rowindex) {
        this.rowindex = rowindex;
    }
    

    public int getColindex() {
        return colindex;
    }

    public void setColindex(int colindex) {
        this.colindex = colindex;
    }


    /**
     * Starts empty rather than null, so a new node can be walked as having no children.
     * setChildren can still replace it with null.
     */
    private List<CostModelEntryInfo> children = new ArrayList<>();

    public int getMaxdeep() {
        return maxdeep;
    }

    public void setMaxdeep(int maxdeep) {
        this.maxdeep = maxdeep;
    }

    public int getLeafcount() {
        return leafcount;
    }

    public void setLeafcount(int leafcount) {
        this.leafcount = leafcount;
    }

    public CostModelEntryInfo getParent() {
        return parent;
    }

    /**
     * Does not add this node to the parent's children; callers must set both sides.
     */
    public void setParent(CostModelEntryInfo parent) {
        this.parent = parent;
    }

    /**
     * Returns the live list, so adding to it changes this node. It does not set the added child's
     * parent.
     */
    public List<CostModelEntryInfo> getChildren() {
        return children;
    }

    public void setChildren(List<CostModelEntryInfo> children) {
        this.children = children;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSerialnumber() {
        return serialnumber;
    }

    public void setSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public Long getCostitemid() {
        return costitemid;
    }

    public void setCostitemid(Long costitemid) {
        this.costitemid = costitemid;
    }

    public String getCostitemname() {
        return costitemname;
    }

    public void setCostitemname(String costitemname) {
        this.costitemname = costitemname;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getItemtype() {
        return itemtype;
    }

    public void setItemtype(String itemtype) {
        this.itemtype = itemtype;
    }

    public String getBizobject() {
        return bizobject;
    }

    public void setBizobject(String bizobject) {
        this.bizobject = bizobject;
    }

    public String getDefaultvalue() {
        return defaultvalue;
    }

    public void setDefaultvalue(String defaultvalue) {
        this.defaultvalue = defaultvalue;
    }

    public String getValueclas() {
        return valueclas;
    }

    public void setValueclas(String valueclas) {
        this.valueclas = valueclas;
    }

    public String getCalformula() {
        return calformula;
    }

    public void setCalformula(String calformula) {
        this.calformula = calformula;
    }

    public String getSupplierrequire() {
        return supplierrequire;
    }

    public void setSupplierrequire(String supplierrequire) {
        this.supplierrequire = supplierrequire;
    }

    public boolean isPricecomparable() {
        return pricecomparable;
    }

    public void setPricecomparable(boolean pricecomparable) {
        this.pricecomparable = pricecomparable;
    }

}
