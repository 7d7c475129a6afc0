// Stand-in for the platform's property-tree options: which properties a form's property tree lists and how keyed.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropTreeBuildOption {

    private boolean onlyPhysicsField;
    private boolean includeBDPropPK;
    private boolean includeChildEntity;
    private boolean includeEntryEntityAsKeyPrefix;
    private IDataEntityProperty matchedProperty;

    /** Every schema field is a stored field, so this changes nothing here. */
    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    /** Lists the id (x.id) among a basedata field's children. */
    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    /** Lists the sub-entries of entries. */
    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    /** Keys entry fields as entry.field (else by the bare field name). */
    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    /** Lists only leaf fields whose value type is that of this property. */
    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }
}
