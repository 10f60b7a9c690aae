/*
 * Describes a node label as an immutable name and type, plus a flag marking it distributed;
 * equality and hashing look at the name alone.
 */
package org.apache.hadoop.hdfs.protocol;

/**
 * Node label
 */
public class NodeLabel {
  private final String name;
  private final Type type;

  public enum Type {
    PARTITION,
    CONSTRAINT
  }

  // if the type is distributed label
  private boolean isDistributedLabel = false;

  /**
   * The distributed flag defaults to false.
   */
  public NodeLabel(String name, Type type) {
    this(name, type, false);
  }

  public NodeLabel(String name, Type type, boolean isDitributedLabel) {
    this.name = name;
    this.type = type;
    this.isDistributedLabel = isDitributedLabel;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  public boolean isDistributedLabel() {
    return isDistributedLabel;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof NodeLabel)) {
      return false;
    }
    NodeLabel label = (NodeLabel) obj;
    // Type and the distributed flag are ignored, so a HashSet holding PARTITION "x" rejects
    // CONSTRAINT "x"; hashCode must stay name-based to match.
    return name.equals(label.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    // For example, a partition label named x prints as x(type=PARTITION).
    return name + "(type=" + type.name() + ")";
  }
}
