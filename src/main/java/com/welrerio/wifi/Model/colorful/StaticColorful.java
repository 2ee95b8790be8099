/*
 * Describes a lighting effect as a mode, a list of color stops, a gradient flag, a speed and a
 * direction. toPointColor samples the effect at evenly spaced positions from 0 to 1, and
 * getPointColor turns each position into a color. In gradient mode it blends a stop with the stop
 * found through findColorByIndex(index + 1); otherwise it uses hard steps. Parcel reading and
 * writing must keep the same field order. clone copies the stop list deeply. createDefaultList
 * builds the preset effects.
 */
package com.welrerio.wifi.Model.colorful;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.util.ColorUtils;

@Keep
public class StaticColorful implements Parcelable, Cloneable {
  /**
   * Random UUID in the convenience constructor and presets; because equals and hashCode include
   * it, two otherwise identical effects with different ids are unequal.
   */
  private String id;
  /**
   * Parcelled by ordinal, not by commandType, so reordering the enum constants changes what a
   * stored ordinal decodes to.
   */
  private StaticColorfulMode mode;
  /**
   * Stops are expected in ascending position, with index matching list order, because
   * getPointColor stops scanning at the first stop past the sample and finds the next stop by
   * index + 1.
   */
  private List<StaticColorfulColor> colors;
  private boolean isGradient;
  private int speed;
  /**
   * Parcelled and copied by clone, but not part of equals or hashCode.
   */
  private int direction;

  /**
   * Reads id, mode ordinal, stops, gradient byte, speed and direction in exactly the order
   * writeToParcel writes them; any mismatch misreads every later field.
   */
  protected StaticColorful(Parcel in) {
    this.id = in.readString();
    this.mode = StaticColorfulMode.values()[in.readInt()];
    this.colors = in.createTypedArrayList(StaticColorfulColor.CREATOR);
    this.isGradient = in.readByte()!=0;
    this.speed = in.readInt();
    this.direction = in.readInt();
  }

  /**
   * Default effect: one red stop at position 0, plus a blue stop with index 1 at 1.0 when it is a
   * gradient, in Static mode with speed 100 and direction 1.
   */
  public StaticColorful(boolean isGradient){
    this.id = UUID.randomUUID().toString();
    this.isGradient = isGradient;
    this.mode = StaticColorfulMode.Static;
    this.colors = new ArrayList<>();
    StaticColorfulColor c0 = new StaticColorfulColor(0, Color.RED,0);
    colors.add(c0);
    if(isGradient) {
      StaticColorfulColor c1 = new StaticColorfulColor(1, Color.BLUE, 1.0f);
      colors.add(c1);
    }
    this.speed = 100;
    this.direction = 1;
  }

  /**
   * Keeps the given list reference as is, so later changes to that list show up in this effect.
   */
  public StaticColorful(String id, StaticColorfulMode mode, List<StaticColorfulColor> colors, boolean isGradient, int speed, int direction) {
    this.id = id;
    this.mode = mode;
    this.colors = colors;
    this.isGradient = isGradient;
    this.speed = speed;
    this.direction = direction;
  }

  public static final Creator<StaticColorful> CREATOR = new Creator<StaticColorful>() {
    @Override
    public StaticColorful createFromParcel(Parcel in) {
      return new StaticColorful(in);
    }

    @Override
    public StaticColorful[] newArray(int size) {
      return new StaticColorful[size];
    }
  };

  /**
   * Returns 13 presets, each with a fresh UUID and speed 100. The first four are solid-step
   * effects using command types 1 to 4 (Static, Running, Strobe, Jump). The next four are
   * gradients over the same types. The last five are Static gradients with direction 0. Stop
   * indexes follow array order, and positions ascend.
   */
  public static List<StaticColorful> createDefaultList(){
    List<StaticColorful> defaultList = new ArrayList<>();

    int[] c0 = new int[]{Color.parseColor("#00FF6A"), Color.parseColor("#00FFFF"), Color.parseColor("#A200FF"), Color.parseColor("#E5FF00"), Color.parseColor("#FF0015"), Color.parseColor("#004EFF"), Color.parseColor("#FF9D00")};
    float[] p0 = new float[]{0f, 0.06f, 0.31f, 0.37f, 0.63f, 0.69f, 0.94f};
    List<StaticColorfulColor> list0 = new ArrayList<>();
    for (int i = 0; i < c0.length; i++) {
      list0.add(new StaticColorfulColor(i,c0[i],p0[i]));
    }
    // valueFromCommandType throws for an unknown number, so each command type used here must exist
    // in StaticColorfulMode.
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(1), list0,false,100,1));

    int[] c1 = new int[]{Color.parseColor("#FF002E"), Color.parseColor("#CE00E8"), Color.parseColor("#00FFFF"), Color.parseColor("#F39700"), Color.parseColor("#00FF6E"), Color.parseColor("#004EFF")};
    float[] p1 = new float[]{0f, 0.3f, 0.5f, 0.68f, 0.83f, 0.94f};
    List<StaticColorfulColor> list1 = new ArrayList<>();
    for (int i = 0; i < c1.length; i++) {
      list1.add(new StaticColorfulColor(i,c1[i],p1[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(2),list1,false,100,1));

    int[] c2 = new int[]{Color.parseColor("#00FF1E"), Color.parseColor("#FF009D"), Color.parseColor("#0000FF"), Color.parseColor("#FFA100"), Color.parseColor("#0073FF")};
    float[] p2 = new float[]{0f, 0.3f, 0.38f, 0.48f, 0.83f};
    List<StaticColorfulColor> list2 = new ArrayList<>();
    for (int i = 0; i < c2.length; i++) {
      list2.add(new StaticColorfulColor(i,c2[i],p2[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(3),list2,false,100,1));

    int[] c3 = new int[]{Color.parseColor("#FF0022"), Color.parseColor("#0000FF"), Color.parseColor("#22FF00"), Color.parseColor("#FFFF00"), Color.parseColor("#FF0099")};
    float[] p3 = new float[]{0f, 0.3f, 0.36f, 0.45f, 0.85f};
    List<StaticColorfulColor> list3 = new ArrayList<>();
    for (int i = 0; i < c3.length; i++) {
      list3.add(new StaticColorfulColor(i,c3[i],p3[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(4),list3,false,100,1));

    int[] c4 = new int[]{Color.parseColor("#FF0000"), Color.parseColor("#FFFF00"), Color.parseColor("#00FF00"), Color.parseColor("#00FFFF"), Color.parseColor("#0000FF"), Color.parseColor("#FF00FF"),Color.parseColor("#FF0000")};
    float[] p4 = new float[]{0f, 0.16f, 0.33f, 0.5f, 0.66f, 0.83f, 1.0f};
    List<StaticColorfulColor> list4 = new ArrayList<>();
    for (int i = 0; i < c4.length; i++) {
      list4.add(new StaticColorfulColor(i,c4[i],p4[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(1),list4,true,100,1));

    int[] c5 = new int[]{Color.parseColor("#FF0015"), Color.parseColor("#FFD500"), Color.parseColor("#00FF77"), Color.parseColor("#D900FF"), Color.parseColor("#05EAF8"), Color.parseColor("#FF9000")};
    float[] p5 = new float[]{0.06f,0.20f,0.35f,0.54f,0.76f,0.94f};
    List<StaticColorfulColor> list5 = new ArrayList<>();
    for (int i = 0; i < c5.length; i++) {
      list5.add(new StaticColorfulColor(i,c5[i],p5[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(), StaticColorfulMode.valueFromCommandType(2),list5,true,100,1));

    int[] c6 = new int[]{Color.parseColor("#006EFF"), Color.parseColor("#5500FF"), Color.parseColor("#FF007B"), Color.parseColor("#FFC400"), Color.parseColor("#00FFFF"), Color.parseColor("#26FF00")};

    float[] p6 = new float[]{0,0.14f,0.38f,0.61f,0.80f,1};
    List<StaticColorfulColor> list6 = new ArrayList<>();
    for (int i = 0; i < c6.length; i++) {
      list6.add(new StaticColorfulColor(i,c6[i],p6[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(3),list6,true,100,1));

    int[] c7 = new int[]{Color.parseColor("#00FFFF"), Color.parseColor("#FF00AE"), Color.parseColor("#FF8C00"), Color.parseColor("#00FF3B"), Color.parseColor("#D500FF")};
    float[] p7 = new float[]{0,0.25f,0.51f,0.88f,1};
    List<StaticColorfulColor> list7 = new ArrayList<>();
    for (int i = 0; i < c7.length; i++) {
      list7.add(new StaticColorfulColor(i,c7[i],p7[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(4),list7,true,100,1));

    int[] c8 = new int[]{Color.parseColor("#6A00FF"), Color.parseColor("#9C09FF"), Color.parseColor("#FF00F3"), Color.parseColor("#FFEF03")};
    float[] p8 = new float[]{0,0.25f,0.59f,1};
    List<StaticColorfulColor> list8 = new ArrayList<>();
    for (int i = 0; i < c8.length; i++) {
      list8.add(new StaticColorfulColor(i,c8[i],p8[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(1),list8,true,100,0));

    int[] c9 = new int[]{Color.parseColor("#FF00FF"),Color.parseColor("#00FFFF")};
    float[] p9 = new float[]{0.09f,0.86f};
    List<StaticColorfulColor> list9 = new ArrayList<>();
    for (int i = 0; i < c9.length; i++) {
      list9.add(new StaticColorfulColor(i,c9[i],p9[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(1),list9,true,100,0));

    int[] c10 = new int[]{Color.parseColor("#37FF00"),Color.parseColor("#FFF000"),Color.parseColor("#FF0400")};
    float[] p10 = new float[]{0f,0.5f,1};
    List<StaticColorfulColor> list10 = new ArrayList<>();
    for (int i = 0; i < c10.length; i++) {
      list10.add(new StaticColorfulColor(i,c10[i],p10[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(1),list10,true,100,0));

    int[] c11 = new int[]{Color.parseColor("#E5FF00"),Color.parseColor("#00FFFF"),Color.parseColor("#5900FF")};
    float[] p11 = new float[]{0f,0.55f,1};
    List<StaticColorfulColor> list11 = new ArrayList<>();
    for (int i = 0; i < c11.length; i++) {
      list11.add(new StaticColorfulColor(i,c11[i],p11[i]));
    }
    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(1),list11,true,100,0));


    int[] c13 = new int[]{Color.parseColor("#FF037D"),Color.parseColor("#FF8000"),Color.parseColor("#03FFFF")};
    float[] p13 = new float[]{0f,0.5f,1};
    List<StaticColorfulColor> list13 = new ArrayList<>();
    for (int i = 0; i < c13.length; i++) {
      list13.add(new StaticColorfulColor(i,c13[i],p13[i]));
    }

    defaultList.add(new StaticColorful(UUID.randomUUID().toString(),StaticColorfulMode.valueFromCommandType(1),list13,true,100,0));
    return defaultList;
  }

  /**
   * Gradient mode finds the last stop at or before position. If the position is exact, it returns
   * that stop's color; otherwise it blends toward the next-index stop. Example with stops at 0,
   * 0.5 and 1: for 0.25, the stop at 0 and the stop at 0.5 blend with ratio (0.25 - 0) / (0.5 - 0)
   * = 0.5. Step mode returns the last stop strictly before position, or the first stop. An empty
   * list throws in either mode.
   */
  private int getPointColor(List<StaticColorfulColor> list, float position){
    if (isGradient) {

      StaticColorfulColor colorfulColor = null;
      for (StaticColorfulColor colorItem : list) {
        if (colorItem.getPosition()<=position){
          colorfulColor = colorItem;
        }else{
          break;
        }
      }
      // No stop lies at or before position (for example 0.0 when the first stop sits at 0.09), so
      // the lowest-positioned stop's color is used.
      if (colorfulColor==null){
        return Collections.min(list,new Comparator<StaticColorfulColor>() {
          @Override
          public int compare(StaticColorfulColor o1, StaticColorfulColor o2) {
            return Float.compare(o1.getPosition(), o2.getPosition());
          }
        }).getColor();
      }else{
        if (colorfulColor.getPosition()==position){
          return colorfulColor.getColor();
        }
        // Interpolate between this stop and the one with the next index
        StaticColorfulColor nColor = findColorByIndex(colorfulColor.getIndex() + 1);
        // Past the last stop there is no next index, and equal positions would divide by zero;
        // both cases return the flat color instead of blending.
        if (nColor!=null&&colorfulColor.getPosition()!=nColor.getPosition()){
          float fullSize = 1.0f * nColor.getPosition() - 1.0f * colorfulColor.getPosition();
          float ps = (1.0f * position) - (1.0f * colorfulColor.getPosition());
          return ColorUtils.blendColors(colorfulColor.getColor(), nColor.getColor(), ps/fullSize);
        }else{
          return colorfulColor.getColor();
        }

      }

    } else {
      // Scans from the end for a stop strictly below position. With stops at 0 and 0.06, position
      // 0.06 still gets the stop at 0, and 0.1 gets the stop at 0.06, so each color covers up to
      // the next stop's position inclusive.
      StaticColorfulColor sol = null;
      for (int i = list.size()-1; i >=0 ; i--) {
        if (list.get(i).getPosition()<position){
          sol = list.get(i);
          break;
        }
      }
      if (sol==null){
        return list.get(0).getColor();
      }else {
        return sol.getColor();
      }
    }

  }

  /**
   * super.clone shares the stop list, so this replaces it with a list of cloned stops; editing the
   * copy's stops then leaves the original untouched.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    StaticColorful c = (StaticColorful)super.clone();
    if(c!=null){
      List<StaticColorfulColor> _colors = new ArrayList<>();
      for (StaticColorfulColor color : c.getColors()) {
        _colors.add((StaticColorfulColor)color.clone());
      }
      c.setColors(_colors);
    }
    return c;
  }

  /**
   * Matches on each stop's index field, not its list position, and returns the first match or null
   * when none exists.
   */
  public StaticColorfulColor findColorByIndex(int index){
    for (StaticColorfulColor color : this.colors) {
      if(color.getIndex()==index){
        return color;
      }
    }
    return null;
  }

  public List<StaticColorfulColor> getColors() {
    return colors;
  }

  public int getDirection() {
    return direction;
  }

  public String getId() {
    return id;
  }

  public StaticColorfulMode getMode() {
    return mode;
  }

  public int getSpeed() {
    return speed;
  }

  public boolean isGradient() {
    return isGradient;
  }

  public void setColors(List<StaticColorfulColor> colors) {
    this.colors = colors;
  }

  public void setGradient(boolean gradient) {
    isGradient = gradient;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setMode(StaticColorfulMode mode) {
    this.mode = mode;
  }

  public void setSpeed(int speed) {
    this.speed = speed;
  }



  /**
   * Samples positions i / (pointNumber - 1); for 5 points these are 0, 0.25, 0.5, 0.75 and 1. For
   * 1 point, 0f / 0 is NaN, every comparison fails, and the first or lowest stop's color results.
   * For 0 points the list is empty, and a negative count makes the ArrayList constructor throw.
   */
  public List<Integer> toPointColor(int pointNumber){
    List<Integer> list = new ArrayList<>(pointNumber);

    for (int i = 0; i <= pointNumber -1 ; i++) {
      list.add(getPointColor(colors,1.0f * i / (pointNumber-1)));
    }

    return list;
  }

  /**
   * Stop lists compare element by element with StaticColorfulColor's inherited identity equals, so
   * a clone that has stops is not equal to its source.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    StaticColorful that = (StaticColorful) o;
    return isGradient == that.isGradient &&
            speed == that.speed &&
            Objects.equals(id, that.id) &&
            mode == that.mode &&
            Objects.equals(colors, that.colors);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, keeping the two consistent.
    return Objects.hash(id, mode, colors, isGradient, speed );
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The mode is written as its ordinal and the flag as a single byte; the Parcel constructor must
   * read them back in this order.
   */
  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.id);
    parcel.writeInt(this.mode.ordinal());
    parcel.writeTypedList(this.colors);
    parcel.writeByte((byte) (this.isGradient?1:0));
    parcel.writeInt(this.speed);
    parcel.writeInt(this.direction);
  }
}
