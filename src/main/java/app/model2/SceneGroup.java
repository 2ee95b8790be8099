/*
 * Holds a named, ordered set of scene items with a creation date, an index and a stored count;
 * findItem looks items up by their item id.
 */
package app.model2;

import java.util.ArrayList;
import java.util.Date;

public class SceneGroup {
    String uniId;
    String name;
    int count;
    Date createDate;
    public ArrayList items;
    int index;

    public ArrayList getItems() {
        return this.items;
    }

    public String getName()
    {
        return name;
    }

    public Date getCreateDate() {
        return this.createDate;
    }

    public int getIndex() {
        return this.index;
    }

    public int getCount() {
        return this.count;
    }

    public String getUniId() {
        return this.uniId;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCreateDate(Date date) {
        this.createDate = date;
    }

    public void setIndex(int index_) {
        this.index = index_;
    }

    /**
     * count is stored as given and is not derived from or kept in step with items.
     */
    public void setCount(int n) {
        this.count = n;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    /**
     * Linear scan returning the first item whose id matches, or null when none does; items is null
     * until setItems is called, and before that the loop throws NullPointerException.
     */
    public SceneItem2 findItem(int itemId) {
        for (Object entry : getItems()) {
            SceneItem2 item = (SceneItem2) entry;
            if (item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }

    public SceneGroup() {
        this.createDate = new Date();
    }
}
