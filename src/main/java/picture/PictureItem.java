/*
 * Row data for one icon; imageName is used for both fetching and caching the image.
 */
package picture;

/**
 * One scene icon in the icon list (view type 1); imageName is the icon's md5, its download and
 * cache key.
 */
public class PictureItem {
    public String title;
    public String imageName;

    public PictureItem(String title, String imageName) {
        this.title = title;
        this.imageName = imageName;
    }
}
