/*
 * Builds a named tree in which each node holds an optional value, a map of children keyed by name,
 * links to its parent and root, and fullPath, the list of nodes from the root to itself. Roots
 * come from createRoot, and further nodes from createChild or addChild, which keep root and
 * fullPath consistent. getFullPathString joins the names along fullPath.
 */
package com.calnetor.paas.utility.pattern.tree;

import com.calnetor.paas.utility.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class TreeNode<V> {

  public static final String ROOT_PATH = "ROOT";
  public static final String PATH_SEPARATOR = "/";

  private TreeNode<V> parent;
  private Map<String, TreeNode<V>> children = new HashMap<>();
  private V value;
  /**
   * Starts with the root and ends with this node, so its size minus one is the node's depth.
   */
  private LinkedList<TreeNode<V>> fullPath;
  private String name;
  private TreeNode<V> root;

  protected TreeNode() {

  }

  public TreeNode<V> getParent() {
    return parent;
  }

  public TreeNode<V> getRoot() {
    return root;
  }

  public Map<String, TreeNode<V>> getChildren() {
    return children;
  }

  public V getValue() {
    return value;
  }

  public void setValue(V value) {
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public LinkedList<TreeNode<V>> getFullPath() {
    return fullPath;
  }

  protected void setParent(TreeNode<V> parent) {
    this.parent = parent;
  }

  protected void setChildren(Map<String, TreeNode<V>> children) {
    this.children = children;
  }

  protected void setFullPath(LinkedList<TreeNode<V>> fullPath) {
    this.fullPath = fullPath;
  }

  protected void setRoot(TreeNode<V> root) {
    this.root = root;
  }

  public static <T> TreeNode<T> createRoot(Class<T> clazz) throws IOException {
    return createRoot(ROOT_PATH, clazz, null);
  }

  public static <T> TreeNode<T> createRoot(String name, T value) throws IOException {
    // The class comes from the value's runtime class, so value must not be null here.
    return createRoot(name, (Class<T>)value.getClass(), value);
  }

  protected static <T> TreeNode<T> createRoot(String name, Class<T> clazz, T value) throws IOException {
    // Rejects blank names and names containing "/"; createChild applies the same check.
    if (StringUtil.isBlank(name) || name.contains(PATH_SEPARATOR)) {
      throw new IOException("Invalid name");
    }

    final TreeNode<T> treeNode = new TreeNode<>();
    treeNode.parent = null;
    treeNode.root = treeNode;
    treeNode.name = name;
    treeNode.value = value;

    final LinkedList<TreeNode<T>> fullPath = new LinkedList<>();
    fullPath.add(treeNode);
    treeNode.fullPath = fullPath;

    return treeNode;
  }

  public TreeNode<V> createChild(String name) throws IOException {
    return createChild(name, null);
  }

  public TreeNode<V> createChild(String name, V value) throws IOException {
    if (StringUtil.isBlank(name) || name.contains(PATH_SEPARATOR)) {
      throw new IOException("Invalid name");
    }

    final TreeNode<V> treeNode = new TreeNode<>();
    treeNode.parent = this;
    treeNode.root = this.root;
    treeNode.name = name;
    treeNode.value = value;

    // Copies the parent's list so that later edits to one node's path leave the other's alone;
    // e.g. parent [ROOT, a] gives child [ROOT, a, b].
    treeNode.fullPath = new LinkedList<>(this.fullPath);
    treeNode.fullPath.add(treeNode);

    // A sibling with the same name is replaced and is no longer reachable through this map.
    this.children.put(name, treeNode);

    return treeNode;
  }

  /**
   * Moves an existing tree under this node, keyed by its name and replacing any child of that
   * name. A subtree taken from another parent leaves that parent's children. Every descendant's
   * root becomes this tree's root and its fullPath swaps the subtree's old ancestors for this
   * node's path; e.g. attaching "b" with path [b] or [ROOT, x, b] under "a" with path [ROOT, a]
   * yields [ROOT, a, b].
   */
  public void addChild(TreeNode<V> subtree) {
    if (subtree == null) {
      return;
    }
    if (subtree.parent != null) {
      subtree.parent.children.remove(subtree.name);
    }
    // Counts the nodes above the subtree in its old tree. Every descendant's fullPath starts with
    // those same nodes, so each one drops this many leading entries.
    final int oldAncestors = subtree.fullPath.size() - 1;
    this.children.put(subtree.name,subtree);
    final Queue<TreeNode<V>> queue = new LinkedList<>();
    subtree.fullPath.subList(0, oldAncestors).clear();
    // Prepends this node's path, so the subtree's list becomes this node's path followed by the
    // subtree itself.
    subtree.fullPath.addAll(0, this.fullPath);
    subtree.root = this.root;
    subtree.parent = this;

    queue.add(subtree);

    // re-root every descendant and swap its old ancestors for this node's path
    while (!queue.isEmpty()) {
      TreeNode<V> currentNode = queue.poll();
      if (currentNode.getChildren() == null) {
        continue;
      }
      for (TreeNode<V> child : currentNode.children.values()) {
        child.root = this.root;
        child.fullPath.subList(0, oldAncestors).clear();
        child.fullPath.addAll(0, this.fullPath);
        queue.add(child);
      }
    }
  }

  public TreeNode<V> createNode(String fullPath, V value) {
    // todo implement creating this nodes further
    return null;
  }

  /**
   * Appends each name followed by the separator, then trims the last character; e.g. [ROOT, a, b]
   * with "/" gives "ROOT/a/b".
   */
  public String getFullPathString(String pathSeparator) {
    final StringBuilder stringBuilder = new StringBuilder();
    for (TreeNode<V> node : this.fullPath) {
      stringBuilder.append(node.name).append(pathSeparator);
    }
    String pathStr = stringBuilder.toString();
    if (!pathStr.isEmpty()) {
      pathStr = pathStr.substring(0, pathStr.length() - 1);
    }
    return pathStr;
  }
}
