/*
 * Row data for a section title, holding only its text.
 */
package picture;

/**
 * A section title in the scene icon list (view type 0).
 */
public class HeaderItem {
    public String title;

    public HeaderItem(String title) {
        this.title = title;
    }
}
