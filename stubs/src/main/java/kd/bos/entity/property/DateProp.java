// Stand-in for the platform's date field property: a Date field with its region type from the schema.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {

    private final int regionType;

    public DateProp(String name, int regionType) {
        super(name, Date.class);
        this.regionType = regionType;
    }

    public int getRegionType() {
        return regionType;
    }
}
