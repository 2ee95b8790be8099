/*
 * Holds the settings of one widget entry: the widget id, its type, the child it points at and that
 * child's online and open flags, plus a kept value string. Apart from the uniId default, every
 * field is set only through its setter.
 */
package app.model2;

import java.util.UUID;

public class WidgetInfo {
    private String childId;
    private String childName;
    /**
     * Each instance gets a fresh random UUID at construction, which setUniId can replace.
     */
    private String uniId = UUID.randomUUID().toString();
    private int itemNo;
    private int type;
    private boolean isOnline;
    private boolean isOpen;
    private int widgetId;
    private String valueKeep;

    public String getChildId() {
        return this.childId;
    }

    public String getChildName() {
        return this.childName;
    }

    public int getItemNo() {
        return this.itemNo;
    }

    public int getType() {
        return this.type;
    }

    public String getUniId() {
        return this.uniId;
    }

    public String getValueKeep() {
        return this.valueKeep;
    }

    public int getWidgetId() {
        return this.widgetId;
    }

    public boolean isOnline() {
        return this.isOnline;
    }

    public boolean isOpen() {
        return this.isOpen;
    }

    public void setChildId(String chiId) {
        this.childId = chiId;
    }

    public void setChildName(String chiName) {
        this.childName = chiName;
    }

    public void setItemNo(int itemNo) {
        this.itemNo = itemNo;
    }

    public void setOnline(boolean isOnline_) {
        this.isOnline = isOnline_;
    }

    public void setOpen(boolean isOpen_) {
        this.isOpen = isOpen_;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUniId(String uniId) {
        this.uniId = uniId;
    }

    public void setValueKeep(String valueKeep) {
        this.valueKeep = valueKeep;
    }

    public void setWidgetId(int widgetId_) {
        this.widgetId = widgetId_;
    }

    /**
     * Lists all nine fields in one line, wrapping the four strings in single quotes; a null string
     * shows as 'null'.
     */
    @Override
    public String toString() {
        return "WidgetInfo{uniId='" + this.uniId + "', widgetId=" + this.widgetId + ", type=" + this.type + ", childId='" + this.childId + "', itemNo=" + this.itemNo + ", isOnline=" + this.isOnline + ", isOpen=" + this.isOpen + ", childName='" + this.childName + "', valueKeep='" + this.valueKeep + "'}";
    }
}
