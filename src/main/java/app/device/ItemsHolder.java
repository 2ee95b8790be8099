package app.device;

import java.util.ArrayList;

/**
 * Interface for object which hold items.
 */
public interface ItemsHolder {
    boolean hasItems();

    /**
     * This is a raw list, so this interface fixes no element type.
     */
    ArrayList getItems();
}
