/*
 * Serializable holder for a device's placement: a height category, a name string, an x/y position,
 * and a description and color that start as empty and black.
 */
package com.welrerio.wifi.activity.NewCamera.Model;

import android.graphics.Color;

import java.io.Serializable;

public class DeviceLocation implements Serializable {

    /**
     * The enum is kept in the field called name and the string in highType.
     * getHighType/setHighType and getName/setName each read and write the same field, so each pair
     * is consistent.
     */
    private DeviceLocation.HighTypeEnum name;
    private String highType;
    /**
     * Both coordinates stay -1 until their setters run.
     */
    private float positionX = -1f;

    private float positionY = -1f;
    public String description = "";
    public int color = Color.BLACK;

    public DeviceLocation.HighTypeEnum getHighType() {
        return name;
    }

    public float getPositionX() {
        return positionX;
    }

    public String getName() {
        return highType;
    }

    public float getPositionY() {
        return positionY;
    }

    public void setHighType(DeviceLocation.HighTypeEnum highType) {
        this.name = highType;
    }

    public void setPositionX(float positionX) {
        this.positionX = positionX;
    }

    public void setName(String highType) {
        this.highType = highType;
    }

    public void setPositionY(float positionY) {
        this.positionY = positionY;
    }

    public enum HighTypeEnum {
        High_Ground(0),
        High_AlignTV(1),
        High_Ceiling(2);

        private int value;

        private HighTypeEnum(int value) {
            this.value = value;
        }
    }
}
