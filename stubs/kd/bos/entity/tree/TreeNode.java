// Stand-in of the kd.bos platform: a node of a tree control, read from JSON.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
    private String id;
    private String text;
    private List<TreeNode> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }
}
