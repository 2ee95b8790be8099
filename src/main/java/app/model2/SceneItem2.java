/*
 * Plain holder for one scene item's name, type, unique id and numeric item id; SceneGroup.findItem
 * matches items on that numeric id.
 */
package app.model2;

public class SceneItem2 {
    String name;

    int itemType;
    String uniId;
    /**
     * Compared with == in SceneGroup.findItem, so among duplicates the first in list order wins.
     */
    int itemId;

    public int getItemType() {
        return this.itemType;
    }

    public int getItemId() {
        return this.itemId;
    }

    public String getName() {
        return this.name;
    }

    public String getUniId() {
        return this.uniId;
    }

    public void setItemType(int itemType) {
        this.itemType=itemType;
    }

    public void setItemId(int itemId_) {
        this.itemId = itemId_;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }
}
