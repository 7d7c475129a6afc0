// Stand-in for the platform's entry type: the row type of an entry of a form.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name, EntityType parent) {
        super(name, parent);
    }
}
