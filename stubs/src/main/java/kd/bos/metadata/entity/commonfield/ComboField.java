// Stand-in for the platform's combo field metadata: its items (the schema gives values only, so captions are the values).
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ComboField extends Field<Object> {

    private final List<ComboItem> items = new ArrayList<>();

    public ComboField(String key, List<String> values) {
        super(key);
        for (String v : values) {
            items.add(new ComboItem(v, new LocaleString(v)));
        }
    }

    public List<ComboItem> getItems() {
        return items;
    }
}
