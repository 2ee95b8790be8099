package com.welrerio.wifi.Model.colorful;

import com.welrerio.wifi.view.GradientSettingView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Editing state for a colorful together with a gradient flag.
 */
public class GradientEditState {

  private StaticColorful colorful;
  // Display stops built from the colorful's colors
  private List stops;
  private boolean gradient;

  /**
   * Stops are copied once from each color and position. Later changes to the colorful's colors do
   * not reach them.
   */
  public GradientEditState(StaticColorful colorful, boolean gradient){
    this.colorful = colorful;
    this.gradient = gradient;
    this.stops = new ArrayList<GradientSettingView.GradientColor>();
    for (StaticColorfulColor color : colorful.getColors()) {
      stops.add(new GradientSettingView.GradientColor(color.getColor(),color.getPosition()));
    }
  }


  public StaticColorful getColorful() {
    return colorful;
  }

  public List getStops() {
    return stops;
  }

  public boolean isGradient() {
    return gradient;
  }

  /**
   * Equality and the hash use only the colorful and the flag; stops are ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GradientEditState that = (GradientEditState) o;
    return gradient == that.gradient &&
            Objects.equals(colorful, that.colorful);
  }

  @Override
  public int hashCode() {
    return Objects.hash(colorful, gradient);
  }
}
