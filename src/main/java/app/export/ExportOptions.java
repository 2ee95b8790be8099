/*
 * Carries the settings of one bitmap export: size, compression format and quality, file name, path
 * and an Rgb color. Its fields are set once in the constructor and only read afterwards.
 */
package app.export;

import android.graphics.Bitmap;

public class ExportOptions {

    private Bitmap.CompressFormat format;
    private int width;
    private int height;
    private int quality;
    private String name;
    private String path;
    private Rgb color;

    /**
     * Stores each argument as given, with no range or null checks.
     */
    public ExportOptions(int width, int height, Bitmap.CompressFormat format, int quality,String name, String path, Rgb color) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.quality = quality;
        this.name = name;
        this.path = path;
        this.color = color;
    }
    public Bitmap.CompressFormat getFormat() {
        return format;
    }

    public int getQuality() {
        return quality;
    }

    public Rgb getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
