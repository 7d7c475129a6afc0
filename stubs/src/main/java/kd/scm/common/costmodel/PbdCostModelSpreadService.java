// Stand-in for the platform's cost-model spread service: the cost-item tree from entry rows; no spreadsheet here.
package kd.scm.common.costmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;

public final class PbdCostModelSpreadService {

    private PbdCostModelSpreadService() {
    }

    /** No stored spreadsheet model exists here: null. */
    public static String createSpreadModel(DynamicObject model) {
        return null;
    }

    /** No stored spreadsheet model exists here: empty. */
    public static Map<String, Object> getSpreadModel(DynamicObject model) {
        return new HashMap<>();
    }

    /** Needs a client view; nothing is sent here. */
    public static void createFirstRow(IClientViewProxy view, String spreadKey, List<CostModelEntryInfo> roots) {
    }

    /**
     * This always gives null in this stub and ignores cusRows, whereas the platform service builds
     * a spreadsheet model from the model and those rows.
     */
    public static String createSpreadModelBysup(DynamicObject model, Map cusRows) {
        return null;
    }

    /**
     * This always gives null in this stub and ignores cusRows and cols, whereas the platform
     * service builds a spreadsheet model showing the supplier prices.
     */
    public static String createSpreadModelByShowSupperPrice(DynamicObject model, Map cusRows, DynamicObjectCollection cols) {
        return null;
    }

    /** No spreadsheet and no cost forms exist here: nothing is parsed, null. */
    public static DynamicObject spreadJsonParse(String spreadJson, String billname, Map modelMap) {
        return null;
    }

    /** No custom spreadsheet columns exist here: empty. */
    public static LinkedHashMap<String, Object> getcusCols() {
        return new LinkedHashMap<>();
    }

    /**
     * The roots of the tree of the entry rows, linked by the row's "pid" (0 or absent = root), in row order.
     * Levels count from 1; leaf = no children; leafcount = countLeaves(node, maxdepth).
     */
    public static List<CostModelEntryInfo> buildEntryTree(DynamicObjectCollection entrys, int maxdepth) {
        Map<Long, CostModelEntryInfo> byId = new LinkedHashMap<>();
        Map<Long, Long> parentIds = new HashMap<>();
        for (DynamicObject entry : entrys) {
            CostModelEntryInfo info = createEntryInfo(entry, maxdepth);
            byId.put(info.getId(), info);
            parentIds.put(info.getId(), value(entry, "pid") == null ? 0L : entry.getLong("pid"));
        }
        List<CostModelEntryInfo> roots = new ArrayList<>();
        for (CostModelEntryInfo info : byId.values()) {
            CostModelEntryInfo parent = byId.get(parentIds.get(info.getId()));
            if (parent == null || parent == info) {
                roots.add(info);
            } else {
                info.setParent(parent);
                parent.getChildren().add(info);
            }
        }
        for (CostModelEntryInfo root : roots) {
            settle(root, 1, maxdepth);
        }
        return roots;
    }

    private static void settle(CostModelEntryInfo node, int level, int maxdepth) {
        node.setLevel(level);
        node.setLeaf(node.getChildren().isEmpty());
        for (kd.scm.pbd.business.CostModelEntryInfo child : node.getChildren()) {
            settle((CostModelEntryInfo) child, level + 1, maxdepth);
        }
        node.setLeafcount(countLeaves(node, maxdepth));
    }

    /** The leaves under the node (the node itself when it has no children or is at level maxdeep). */
    public static int countLeaves(CostModelEntryInfo node, int maxdeep) {
        if (node.getChildren() == null || node.getChildren().isEmpty() || node.getLevel() >= maxdeep) {
            return 1;
        }
        int n = 0;
        for (kd.scm.pbd.business.CostModelEntryInfo child : node.getChildren()) {
            n += countLeaves((CostModelEntryInfo) child, maxdeep);
        }
        return n;
    }

    /** Every node of the tree of the entry rows, parents before their children. */
    public static List<CostModelEntryInfo> getAllnodes(DynamicObjectCollection entrys, int maxdepth) {
        List<CostModelEntryInfo> all = new ArrayList<>();
        for (CostModelEntryInfo root : buildEntryTree(entrys, maxdepth)) {
            collect(root, all);
        }
        return all;
    }

    private static void collect(CostModelEntryInfo node, List<CostModelEntryInfo> all) {
        all.add(node);
        for (kd.scm.pbd.business.CostModelEntryInfo child : node.getChildren()) {
            collect((CostModelEntryInfo) child, all);
        }
    }

    /**
     * A node from one entry row: id, key (the id as text), the row's same-named fields (serialnumber, level,
     * itemtype, bizobject, defaultvalue, valueclas, calformula, supplierrequire, pricecomparable, isleaf) and
     * the cost item (basedata "costitem": its id and name); maxdeep = maxdepth.
     */
    public static CostModelEntryInfo createEntryInfo(DynamicObject entry, int maxdepth) {
        CostModelEntryInfo info = new CostModelEntryInfo();
        info.setId(entry.getLong("id"));
        info.setKey(String.valueOf(info.getId()));
        info.setSerialnumber(text(entry, "serialnumber"));
        Object level = value(entry, "level");
        info.setLevel(level == null ? 0 : Integer.parseInt(String.valueOf(level)));
        info.setLeaf(Boolean.parseBoolean(String.valueOf(value(entry, "isleaf"))));
        Object costItem = value(entry, "costitem");
        if (costItem instanceof DynamicObject) {
            info.setCostitemid(Long.valueOf(String.valueOf(((DynamicObject) costItem).getPkValue())));
            info.setCostitemname(((DynamicObject) costItem).getString("name"));
        }
        info.setItemtype(text(entry, "itemtype"));
        info.setBizobject(text(entry, "bizobject"));
        info.setDefaultvalue(text(entry, "defaultvalue"));
        info.setValueclas(text(entry, "valueclas"));
        info.setCalformula(text(entry, "calformula"));
        info.setSupplierrequire(text(entry, "supplierrequire"));
        info.setPricecomparable(Boolean.parseBoolean(String.valueOf(value(entry, "pricecomparable"))));
        info.setMaxdeep(maxdepth);
        return info;
    }

    private static Object value(DynamicObject entry, String name) {
        return entry.getDynamicObjectType().getProperties().containsKey(name) ? entry.get(name) : null;
    }

    private static String text(DynamicObject entry, String name) {
        Object v = value(entry, name);
        return v == null ? null : entry.getString(name);
    }
}
