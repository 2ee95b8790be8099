/*
 * One color stop of a StaticColorful effect. It holds an index used to find the following stop, an
 * Android color int, a position along the effect from 0 to 1, and a needUpdate flag. It is
 * parcelled field by field and cloned shallowly, which copies everything because all fields are
 * primitives.
 */
package com.welrerio.wifi.Model.colorful;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

@Keep
public class StaticColorfulColor implements Parcelable, Cloneable{
  /**
   * StaticColorful looks up index + 1 to find the next stop to blend toward, so indexes are
   * expected to run consecutively in position order.
   */
  private int index;
  private float position;
  private int color;
  /**
   * Starts true from the three-argument constructor and false from the no-argument one; it travels
   * through parcels as one byte.
   */
  private boolean needUpdate;


  /**
   * The sol parameter is stored as the stop's position.
   */
  public StaticColorfulColor(int index, int color, float sol){
    this.index = index;
    this.color = color;
    this.position = sol;
    this.needUpdate = true;
  }

  public StaticColorfulColor(){}

  public static final Creator<StaticColorfulColor> CREATOR = new Creator<StaticColorfulColor>() {
    @Override
    public StaticColorfulColor createFromParcel(Parcel in) {
      return new StaticColorfulColor(in);
    }

    @Override
    public StaticColorfulColor[] newArray(int size) {
      return new StaticColorfulColor[size];
    }
  };

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  public int getColor() {
    return color;
  }

  public int getIndex() {
    return index;
  }

  public float getPosition() {
    return position;
  }

  public boolean isNeedUpdate() {
    return needUpdate;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setNeedUpdate(boolean needUpdate) {
    this.needUpdate = needUpdate;
  }

  public void setPosition(float sol) {
    this.position = sol;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(this.index);
    parcel.writeInt(this.color);
    parcel.writeFloat(this.position);
    parcel.writeByte((byte) (needUpdate?1:0));
  }

  /**
   * Reads index, color, position and flag in the same order writeToParcel writes them.
   */
  protected StaticColorfulColor(Parcel in) {
    this.index = in.readInt();
    this.color = in.readInt();
    this.position = in.readFloat();
    this.needUpdate = in.readByte()!=0;
  }
}
