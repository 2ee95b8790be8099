package app.device;

import java.util.ArrayList;

/**
 * Interface for entry source.
 */

public interface EntrySource {
    /**
     * This is a raw list, so this interface fixes no element type.
     */
    ArrayList getEntries();

    boolean isValid();
}
