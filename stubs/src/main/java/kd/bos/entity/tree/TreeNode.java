// Stand-in for the platform's tree node: an id (a property path such as supplier.name), a text and child nodes.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;
    private String text;
    private boolean isOpened;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    /**
     * The parentid argument is ignored in this stub, which keeps no parent id, unlike the
     * platform's TreeNode, which stores it.
     */
    public TreeNode(String parentid, String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /** The child nodes; empty for a leaf. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    /** This node or the first descendant (depth first) with this id, or null. */
    public TreeNode getTreeNode(String id) {
        if (id == null) {
            return null;
        }
        if (id.equals(this.id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return id;
    }
}
