/*
 * Abstract base holding four int slots; first and last start at -1.
 */
package util.slots;

public abstract class SlotTable {
  private final int[] slots = new int[4];
  private int first = -1;
  private int last = -1;
}
