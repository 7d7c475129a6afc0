// Stand-in for the platform's combo field property: a text field with the item values (and captions) named in the schema.
package kd.bos.entity.property;

import java.util.List;
import java.util.Map;

public class ComboProp extends FieldProp {

    private final List<String> itemValues;

    private final Map<String, String> captions;

    public ComboProp(String name, List<String> itemValues) {
        this(name, itemValues, Map.of());
    }

    public ComboProp(String name, List<String> itemValues, Map<String, String> captions) {
        super(name, String.class);
        this.itemValues = itemValues;
        this.captions = captions;
    }

    /** The caption the schema gives the item ("v=caption"), else the value itself. */
    public String getItemCaption(String value) {
        return captions.getOrDefault(value, value);
    }

    public List<String> getItemValues() {
        return itemValues;
    }
}
