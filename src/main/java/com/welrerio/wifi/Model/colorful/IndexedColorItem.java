/*
 * A read-only pair of an index and a stop, both set once by the constructor; nothing checks the
 * index range or that the stop is non-null.
 */
package com.welrerio.wifi.Model.colorful;

/**
 * Pairs an index with a stop. The index is held apart from the stop's own index.
 */
public class IndexedColorItem {
  private int index;
  private StaticColorfulColor colorItem;

  public IndexedColorItem(int index, StaticColorfulColor colorItem) {
    this.index = index;
    this.colorItem = colorItem;
  }

  public StaticColorfulColor getColorItem() {
    return colorItem;
  }

  public int getIndex() {
    return index;
  }
}
