// Stand-in for the platform's form metadata store: builds a form's type from classpath metadata/<form>.json.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Schema file format: {"name": form, "billno": bill-number field (optional, gives a BillEntityType),
 * "fields": {name: kind}, "operations": {operation: class extending AbstractOperationServicePlugIn} (optional)}.
 * Kinds: text, integer, long, decimal, boolean, date (date:1 = region type 1), combo:v1,v2 (or v1=caption,...),
 * basedata:form, mulbasedata:form, or a nested object = an entry (it may hold sub-entries). A trailing "!"
 * marks a must-input field; a trailing " = value" (after any "!") gives the value a new object starts with. Every form and entry row has a long "id" unless "id": "text" is listed.
 */
public final class SchemaLoader {

    private SchemaLoader() {
    }

    /** The form's type, or null when there is no schema file for it. */
    public static MainEntityType load(String form) {
        String file = "metadata/" + form + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = (cl != null ? cl : SchemaLoader.class.getClassLoader()).getResourceAsStream(file);
        if (in == null) {
            return null;
        }
        String text;
        try (in) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(file, e);
        }
        JSONObject json = JSON.parseObject(text, Feature.OrderedField);
        String billNo = json.getString("billno");
        MainEntityType main = billNo != null ? new BillEntityType(form, billNo) : new MainEntityType(form);
        addFields(main, main, json.getJSONObject("fields"), file);
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            ops.forEach((op, cls) -> main.putOperationHandler(op, String.valueOf(cls)));
        }
        return main;
    }

    private static void addFields(MainEntityType main, EntityType type, JSONObject fields, String file) {
        // An explicit "id": "text" makes the pk a text (e.g. scheduler ids); else it is a Long.
        boolean textId = fields != null && "text".equals(fields.getString("id"));
        type.registerProperty(new FieldProp("id", textId ? String.class : Long.class));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            String name = f.getKey();
            if (f.getValue() instanceof Map) {
                EntryType entry = type instanceof EntryType ? new SubEntryType(name, type) : new EntryType(name, type);
                main.getAllEntities().put(name, entry);
                type.registerProperty(new EntryProp(name, entry));
                addFields(main, entry, (JSONObject) f.getValue(), file);
            } else {
                type.registerProperty(field(name, String.valueOf(f.getValue()), file));
            }
        }
    }

    private static DynamicProperty field(String name, String kind, String file) {
        int def = kind.lastIndexOf(" = ");
        String defaultValue = def < 0 ? null : kind.substring(def + 3).trim();
        kind = def < 0 ? kind.trim() : kind.substring(0, def).trim();
        boolean must = kind.endsWith("!");
        if (must) {
            kind = kind.substring(0, kind.length() - 1);
        }
        int colon = kind.indexOf(':');
        String arg = colon < 0 ? null : kind.substring(colon + 1).trim();
        FieldProp p;
        switch (colon < 0 ? kind.trim() : kind.substring(0, colon).trim()) {
            case "text":
                p = new FieldProp(name, String.class);
                break;
            case "integer":
                p = new FieldProp(name, Integer.class);
                break;
            case "long":
                p = new FieldProp(name, Long.class);
                break;
            case "decimal":
                p = new FieldProp(name, BigDecimal.class);
                break;
            case "boolean":
                p = new FieldProp(name, Boolean.class);
                break;
            case "date":
                p = new DateProp(name, arg == null ? 0 : Integer.parseInt(arg));
                break;
            case "combo":
                p = combo(name, arg);
                break;
            case "basedata":
                p = new BasedataProp(name, arg);
                break;
            case "mulbasedata":
                return mulBasedata(name, arg);
            default:
                throw new IllegalArgumentException(file + ": field " + name + " has unknown kind " + kind);
        }
        p.setMustInput(must);
        if (defaultValue != null) {
            p.setDefaultValue(defaultValue);
        }
        return p;
    }

    // Items "v1,v2" or with captions "v1=caption1,v2=caption2".
    private static FieldProp combo(String name, String arg) {
        List<String> values = new ArrayList<>();
        Map<String, String> captions = new LinkedHashMap<>();
        for (String item : arg == null ? new String[0] : arg.split(",")) {
            int eq = item.indexOf('=');
            values.add(eq < 0 ? item : item.substring(0, eq));
            if (eq >= 0) {
                captions.put(item.substring(0, eq), item.substring(eq + 1));
            }
        }
        return new ComboProp(name, values, captions);
    }

    // A multi-basedata value is a collection of rows (id, fbasedataid -> the referenced object).
    private static DynamicProperty mulBasedata(String name, String form) {
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.registerProperty(new FieldProp("id", Long.class));
        rowType.registerProperty(new BasedataProp("fbasedataid", form));
        return new MulBasedataProp(name, rowType, form);
    }
}
