package kd.scm.pbd.business.card.model;

import java.io.Serializable;

/**
 * One fixed choice of a simple (combo) optional config: the stored value and its display name.
 */
public class PbdSimpleOptionalItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private String value;
    private String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
