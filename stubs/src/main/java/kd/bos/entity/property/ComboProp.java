// Stand-in for the platform's combo field property: a text field with the item values named in the schema.
package kd.bos.entity.property;

import java.util.List;

public class ComboProp extends FieldProp {

    private final List<String> itemValues;

    public ComboProp(String name, List<String> itemValues) {
        super(name, String.class);
        this.itemValues = itemValues;
    }

    public List<String> getItemValues() {
        return itemValues;
    }
}
