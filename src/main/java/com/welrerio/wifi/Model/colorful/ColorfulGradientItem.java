/*
 * Wraps a StaticColorful for a list row, adding a selected flag and a list of GradientSettingView
 * stops built in the constructor. getColors returns that list itself, not a copy, so a caller that
 * edits it edits the item.
 */
package com.welrerio.wifi.Model.colorful;

import com.welrerio.wifi.view.GradientSettingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A colorful in the list together with its selected flag.
 */
public class ColorfulGradientItem {

  private StaticColorful colorful;
  // Display stops built from the colorful's colors
  private List stops;
  /**
   * selected has no setter; a new item must be built to change it.
   */
  private boolean selected;

  /**
   * Stops are copied once from each color and position. Later changes to the colorful's colors do
   * not reach them.
   */
  public ColorfulGradientItem(StaticColorful colorful, boolean selected){
    this.colorful = colorful;
    this.selected = selected;
    this.stops = new ArrayList<GradientSettingView.GradientColor>();
    // colorful must be non-null and yield an iterable from getColors; each colour becomes one stop
    // with the same colour and position, so three colours give three stops in the same order.
    for (StaticColorfulColor color : colorful.getColors()) {
      stops.add(new GradientSettingView.GradientColor(color.getColor(),color.getPosition()));
    }
  }


  public StaticColorful getColorful() {
    return colorful;
  }

  public List getColors() {
    return stops;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * Equality and the hash use only the colorful and the flag; stops are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ColorfulGradientItem that = (ColorfulGradientItem) o;
    // Two items wrapping equal colorfuls with the same flag are equal and hash alike, so they
    // collide as keys in a set or map.
    return selected == that.selected &&
            Objects.equals(colorful, that.colorful);
  }

  @Override
  public int hashCode() {
    return Objects.hash(colorful, selected);
  }
}
