// Stand-in for the platform's combo item metadata: a value and its caption.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private final String value;
    private final LocaleString caption;

    public ComboItem(String value, LocaleString caption) {
        this.value = value;
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
