/*
 * Describes one step of a scene: which target it acts on, the device and mode types, and up to
 * five values. It turns mode and device type into a localized label, turns the first three values
 * into a color for color modes, and copies itself into an SOSceneDetailItem.
 */
package app.model2;

import android.graphics.Color;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;
import com.welrerio.wifi.ResourceIds4;

import java.util.Date;

public class SceneAction {
    public String uniId;

    public int targetType;

    public int deviceType;

    public int modeType;
    public int value1;
    public int value2;
    public int value3;

    public int value4;
    public String value5;
    public Date recDate;
    public Date lastUpdateDate;
    public String text;
    public String targetUniId;
    public String masterUniId;

    public String getDescription() {
        return describeMode(deviceType, modeType);
    }

    /**
     * Only modes 2 and 8 carry a color: value1, value2 and value3 become red, green and blue, so
     * 255, 128, 0 gives opaque 0xFFFF8000; every other mode returns 0.
     */
    public int getColor() {
        switch (modeType) {
            case 2:
            case 8:
                return Color.rgb(value1, value2, value3);
            default:
                return 0;
        }
    }

    /**
     * Stamps both dates with the creation time; the ids and text start null.
     */
    public SceneAction() {
        recDate = new Date();
        lastUpdateDate = new Date();
        targetType = 0;
    }



    /**
     * Copies twelve fields; text and masterUniId are not carried over.
     */
    public SOSceneDetailItem toSceneDetailItem() {

        SOSceneDetailItem item = new SOSceneDetailItem();
        item.uniId = uniId;
        item.targetUniId = targetUniId;
        item.deviceType = deviceType;
        item.targetType = targetType;
        item.modeType = modeType;
        item.value1=value1;
        item.value2=value2;
        item.value3=value3;
        item.value4=value4;
        item.value5=value5;
        item.recDate=recDate;
        item.lastUpdateDate=lastUpdateDate;
        return item;


    }

    /**
     * Static, so it also serves callers without an action object; getDescription calls it with
     * this action's types. Modes 0 and 1 choose between two strings depending on whether
     * deviceType is one of seven listed types; modes 2 and 8 share one string, as do 4 and 10, and
     * any mode not listed returns the empty string description starts with. Strings are fetched
     * through App.getInstance(), so that instance must exist before this runs.
     */
    public static String describeMode(int deviceType, int modeType) {
        String description = "";
        switch (modeType) {
            case 0:
                int modeZeroId;

                switch (deviceType) {
                    case 11:
                    case 25:
                    case 147:
                    case 148:
                    case 149:
                    case 150:
                    case 151:
                        modeZeroId = ResourceIds4.sceneModeZeroAlt;
                        break;
                    default:
                        modeZeroId = ResourceIds4.sceneModeZero;
                        break;
                }
                description = App.getInstance().getString(modeZeroId);
                break;
            case 1:
                int modeOneId;
                switch (deviceType) {
                    case 11:
                    case 25:
                    case 147:
                    case 148:
                    case 149:
                    case 150:
                    case 151:
                        modeOneId = ResourceIds4.sceneModeOneAlt;
                        break;
                    default:
                        modeOneId = ResourceIds4.sceneModeOne;
                        break;
                }
                description = App.getInstance().getString(modeOneId);
                break;
            case 2:
                description = App.getInstance().getString(ResourceIds4.sceneModeColor);
                break;
            case 3:
                description = App.getInstance().getString(ResourceIds4.sceneModeThree);
                break;
            case 4:
            case 10:
                description = App.getInstance().getString(ResourceIds4.sceneModeFour);
                break;
            case 5:
                description = App.getInstance().getString(ResourceIds4.sceneModeFive);
                break;
            case 6:
                description = App.getInstance().getString(ResourceIds4.sceneModeSix);
                break;
            case 7:
                description = App.getInstance().getString(ResourceIds4.sceneModeSeven);
                break;
            case 8:
                description = App.getInstance().getString(ResourceIds4.sceneModeColor);
                break;
        }
        return description;
    }
}
