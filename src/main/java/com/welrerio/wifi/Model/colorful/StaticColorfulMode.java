/*
 * Lists the effect modes, each tied to a numeric command type from 1 to 6. valueFromCommandType
 * maps a number back to its mode, and getModeName returns the mode's localized label from string
 * resources.
 */
package com.welrerio.wifi.Model.colorful;

import android.content.Context;

import androidx.annotation.Keep;

import com.welrerio.wifi.ResourceIds4;

@Keep
public enum  StaticColorfulMode {
  Static(1),Running(2),Strobe(3),Jump(4),Breathe(5),Twinkly(6);
  /**
   * Separate from ordinal: Static has command type 1 but ordinal 0, and StaticColorful parcels the
   * ordinal.
   */
  public int commandType;

  StaticColorfulMode(int commandType) {
    this.commandType = commandType;
  }

  /**
   * Linear scan over all constants; a number with no mode, such as 0 or 7, throws a
   * RuntimeException instead of returning null.
   */
  public  static StaticColorfulMode valueFromCommandType(int commandType){
    for (StaticColorfulMode mode : StaticColorfulMode.values()) {
      if(mode.commandType==commandType){
        return mode;
      }
    }
    throw new RuntimeException(commandType + " Unknow");
  }

  /**
   * Each constant has a case, so the default branch throws only if a constant is added without its
   * own case.
   */
  public String getModeName(Context context){
    switch (this){
      case Static:
        return context.getString(ResourceIds4.mode_static);
      case Running:
        return context.getString(ResourceIds4.mode_running);
      case Strobe:
        return context.getString(ResourceIds4.mode_strobe);
      case Jump:
        return context.getString(ResourceIds4.mode_jump);
      case Breathe:
        return context.getString(ResourceIds4.mode_breathe);
      case Twinkly:
        return context.getString(ResourceIds4.mode_twinkly);
      default:
        throw  new RuntimeException("Unknow mode " + this);
    }
  }
}
