// Stand-in for the platform's combo field metadata: its items; captions from the schema ("v=caption"), else the values.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import kd.bos.dataentity.entity.LocaleString;

public class ComboField extends Field<Object> {

    private final List<ComboItem> items = new ArrayList<>();

    public ComboField(String key, List<String> values) {
        this(key, values, v -> v);
    }

    public ComboField(String key, List<String> values, UnaryOperator<String> caption) {
        super(key);
        for (String v : values) {
            items.add(new ComboItem(v, new LocaleString(caption.apply(v))));
        }
    }

    public List<ComboItem> getItems() {
        return items;
    }
}
