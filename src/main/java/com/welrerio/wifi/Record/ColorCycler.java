/*
 * Holds a color that a Timer replaces every 2 seconds with a random entry from colors. The color
 * is colors[0] until the first tick. getCurrentColor reads it from any thread, and startCycling
 * cancels any running timer before it starts a new one.
 */
package com.welrerio.wifi.Record;

import android.graphics.Color;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ColorCycler {
    /**
     * The array is package-visible so RecordService's binder can swap in a caller-supplied
     * palette.
     */
    int[] colors = {
            Color.rgb(255, 0, 0),
            Color.rgb(255, 0, 128),
            Color.rgb(0, 255, 0),
            Color.rgb(128, 0, 255),
            Color.rgb(0, 0, 255),
            Color.rgb(0, 128, 255),
            Color.rgb(0, 255, 128),
            Color.rgb(255, 255, 0),
            Color.rgb(0, 255, 255),
            Color.rgb(255, 128, 0),
            Color.rgb(255, 0, 255),
    };

    int currentColor;

    public int getCurrentColor() {
        return currentColor;
    }
    Timer timer;
    public ColorCycler(){
        currentColor= colors[0];
    }

    // picks a random color every 2 seconds
    public void startCycling(){

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A one-entry palette always yields that entry, and an empty array makes colors[0]
                // throw on the timer thread.
                if(colors.length-1<1){
                    currentColor=colors[0];
                    return;
                }

                Random random = new Random();
                int i = random.nextInt(colors.length);
                currentColor=colors[i];
            }
        }, 0, 2000);
    }

    public void stopCycling(){
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }



}
