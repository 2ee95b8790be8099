package app.device;

import java.util.ArrayList;

/**
 * Interface for object which contains items.
 */
public interface ItemListProvider {
    boolean isLocked();

    /**
     * This is a raw list, so this interface fixes no element type.
     */
    ArrayList getRecords();
}
