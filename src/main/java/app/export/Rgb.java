/*
 * Holds a red, green, blue triple that is never changed after construction, with value equality
 * over all three channels.
 */
package app.export;

public class Rgb {
    private int red;
    private int green;
    private int blue;

    public Rgb(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Rgb rgb = (Rgb) o;

        if (red != rgb.red) return false;
        if (green != rgb.green) return false;
        return blue == rgb.blue;
    }

    @Override
    public int hashCode() {
        // Combines the channels in order with multiplier 31, so Rgb(1, 2, 3) hashes to (1 * 31 +
        // 2) * 31 + 3 = 1026.
        int result = red;
        result = 31 * result + green;
        result = 31 * result + blue;
        return result;
    }
}
