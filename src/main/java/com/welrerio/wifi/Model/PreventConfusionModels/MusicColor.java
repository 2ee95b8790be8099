/*
 * Mutable holder for red, green and blue channels plus a separate warm channel, read either field
 * by field or packed into an Android color int.
 */
package com.welrerio.wifi.Model.PreventConfusionModels;

import android.graphics.Color;

public class MusicColor {
    public int red ;
    public int green ;
    public int blue ;
    public int warm ;

    public MusicColor(){}
    /**
     * The three-channel form leaves warm at 0.
     */
    public MusicColor(int r,int g,int b){
        red = r;
        green = g;
        blue = b;

    }
    public MusicColor(int r,int g,int b,int w){
        red = r;
        green = g;
        blue = b;
        warm = w;
    }

    /**
     * Delegates to Object, so two instances are equal only when they are the same object, even
     * when every channel matches.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return "MusicColor{" +
                "r=" + red +
                ", g=" + green +
                ", b=" + blue +
                ", w="+warm+
                '}';
    }

    public void setRed(int red) {
        this.red = red;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public void setWarm(int warm) {
        this.warm = warm;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    /**
     * Packs only red, green and blue into an opaque ARGB int and leaves warm out, so channels are
     * expected in 0..255.
     */
    public int getRGB(){
        return Color.rgb(red,green,blue);
    }

    public int getWarm() {
        return warm;
    }
}
