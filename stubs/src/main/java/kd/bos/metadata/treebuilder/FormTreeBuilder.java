// Stand-in for the platform's property-tree builder: the fields of a form as a tree keyed by property path.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

public final class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    /**
     * Root = the form (id and text its name). Fields are leaves; a basedata field x has the referenced form's
     * fields as children x.f (x.id only with IncludeBDPropPK); an entry e is a node with its fields (e.f with
     * IncludeEntryEntityAsKeyPrefix); a sub-entry s (only with IncludeChildEntity) sits in its entry (node s).
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getName());
        addFields(root, type, "", "", option);
        return root;
    }

    private static void addFields(TreeNode parent, DynamicObjectType type, String keyPrefix, String textPrefix,
            PropTreeBuildOption option) {
        for (IDataEntityProperty p : type.getProperties()) {
            String key = keyPrefix + p.getName();
            String text = textPrefix + p.getName();
            if (p instanceof MulBasedataProp) {
                addLeaf(parent, p, key, text, option);
            } else if (p instanceof ICollectionProperty) {
                DynamicObjectType itemType = ((ICollectionProperty) p).getItemType();
                if (itemType instanceof SubEntryType && !option.isIncludeChildEntity()) {
                    continue;
                }
                TreeNode entry = new TreeNode(parent.getId(), p.getName(), p.getName());
                parent.addChild(entry);
                String prefix = option.isIncludeEntryEntityAsKeyPrefix() ? p.getName() + "." : "";
                addFields(entry, itemType, prefix, p.getName() + ".", option);
            } else if (p instanceof BasedataProp) {
                TreeNode node = new TreeNode(parent.getId(), key, text);
                parent.addChild(node);
                MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                if (ref != null) {
                    for (IDataEntityProperty rp : ref.getProperties()) {
                        if (rp instanceof ICollectionProperty || "id".equals(rp.getName()) && !option.isIncludeBDPropPK()) {
                            continue;
                        }
                        addLeaf(node, rp, key + "." + rp.getName(), text + "." + rp.getName(), option);
                    }
                }
            } else {
                addLeaf(parent, p, key, text, option);
            }
        }
    }

    private static void addLeaf(TreeNode parent, IDataEntityProperty p, String key, String text, PropTreeBuildOption option) {
        IDataEntityProperty m = option.getMatchedProperty();
        if (m == null || m.getPropertyType() == p.getPropertyType()) {
            parent.addChild(new TreeNode(parent.getId(), key, text));
        }
    }
}
