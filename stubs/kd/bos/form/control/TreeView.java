// Stand-in of the kd.bos platform: a tree control; it records the focused node and the expanded ones.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {
    private TreeNode focusNode;
    private final List<String> expanded = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public List<String> getExpanded() {
        return expanded;
    }
}
