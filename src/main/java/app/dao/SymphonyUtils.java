/*
 * Static helpers for symphony modes, build effects and LED IC type lists. A mode is a DeviceGroup
 * row from CustomSymphonyModeDao whose entries come from CustomSymphonyItemDao by the mode's
 * uniId, and load, save and delete touch both DAOs. Effect definitions are built once into the
 * shared effectMap, which getEffect and getAllEffects fill on first use through initEffects and
 * putEffect. The build-item and IC type lists are rebuilt on every call from string resources and
 * fixed tables.
 */
package app.dao;

import android.content.Context;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.SymphonyEffect;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.ResourceIds4;

import app.database.BaseDao;
import app.model2.DeviceGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public abstract class SymphonyUtils {
    /**
     * Returns null when no mode has that id, otherwise the mode with its entries attached; context
     * is not read.
     */
    public static DeviceGroup loadSymphonyItem(Context context, String symphonyUUId) {
        CustomSymphonyModeDao modeDao = CustomSymphonyModeDao.getInstance();
        CustomSymphonyItemDao itemDao = CustomSymphonyItemDao.getInstance();
        DeviceGroup mode = modeDao.getById(symphonyUUId);
        if(mode == null) return null;
        mode.setDevices(itemDao.getByMasterId(mode.getUniId()));
        return mode;
    }

    /**
     * The mode row goes first, then every entry stored under the same id.
     */
    public static void deleteSymphonyItem(Context context, String symphonyUUId) {
        BaseDao modeDao = CustomSymphonyModeDao.getInstance();
        CustomSymphonyItemDao itemDao = CustomSymphonyItemDao.getInstance();
        modeDao.deleteById(symphonyUUId);
        itemDao.deleteByMasterId(symphonyUUId);
    }

    /**
     * Only modes matching withBuild through getByNewFlag are loaded, followed by one entry query
     * per mode, so n modes cost n + 1 queries.
     */
    public static ArrayList loadAllSymphonyItems(boolean withBuild) {
        CustomSymphonyModeDao modeDao = CustomSymphonyModeDao.getInstance();
        CustomSymphonyItemDao itemDao = CustomSymphonyItemDao.getInstance();

        ArrayList symphonyList = modeDao.getByNewFlag(withBuild);
        for (Object symphony : symphonyList) {
            DeviceGroup mode = (DeviceGroup) symphony;
            ArrayList symphonyColorList = itemDao.getByMasterId(mode.getUniId());
            mode.setDevices(symphonyColorList);
        }
        return symphonyList;
    }

    /**
     * Same steps and result as loadSymphonyItem, without the context parameter.
     */
    public static DeviceGroup loadSymphonyItemWithColors(String symphonyUUId) {
        CustomSymphonyModeDao modeDao = CustomSymphonyModeDao.getInstance();
        CustomSymphonyItemDao itemDao = CustomSymphonyItemDao.getInstance();
        DeviceGroup mode = modeDao.getById(symphonyUUId);
        if(mode == null) return null;
        mode.setDevices(itemDao.getByMasterId(mode.getUniId()));
        return mode;
    }

    /**
     * Saving replaces the entries rather than merging them: the mode row is saved, all stored
     * entries for its uniId are deleted, and then the current device list is saved. Entries
     * removed in memory therefore do not come back on the next load, and an empty list leaves the
     * mode with no entries.
     */
    public static void saveSymphonyItem(DeviceGroup symphonyItem, Context context) {
        CustomSymphonyModeDao modeDao = CustomSymphonyModeDao.getInstance();
        CustomSymphonyItemDao itemDao = CustomSymphonyItemDao.getInstance();
        modeDao.save(symphonyItem);
        itemDao.deleteByMasterId(symphonyItem.getUniId());
        itemDao.saveAll(symphonyItem.getDevices());
    }

    /**
     * Builds a mode in memory only, with a random uniId, the current time as creation date,
     * isBuild stored through setExpanded and an empty device list; the caller saves it.
     */
    public static DeviceGroup createSymphonyItem(String symphonyName, boolean isBuild) {
        DeviceGroup mode = new DeviceGroup();
        mode.setUniId(UUID.randomUUID().toString());
        mode.setName(symphonyName);
        mode.setCreateDate(new Date());
        mode.setExpanded(isBuild);
        mode.setDevices(new ArrayList<>());
        return mode;
    }

    public static ArrayList buildSymphonyBuildItems(Context context)
    {
        ArrayList items = new ArrayList();
        String key = null;
        int id = 0;
        // Builds 300 entries: entry i reads the string named symphony_SymphonyBuild_i and gets
        // value i + 99, so values run from 100 to 399. For i = 1 the value is 100 and the label is
        // "1. " followed by that string.
        for (int i = 1; i <= 300; i++)
        {
            key = "symphony_SymphonyBuild_" + String.valueOf(i);
            // getIdentifier returns 0 for a missing name, and getString(0) then throws
            // Resources.NotFoundException, so every one of the 300 names must exist.
            id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            items.add(new ListValueItem(i + 99, String.valueOf(i) + ". " + context.getString(id)));
        }
        return items;
    }

    /**
     * Lazy cache of effects keyed by boxed Integer id, null until initEffects runs and shared by
     * getEffect and getAllEffects.
     */
    private static HashMap effectMap;

    public static SymphonyEffect getEffect(int paramInt) {
        if (effectMap == null) {
            initEffects();
        }
        // paramInt is boxed to Integer, matching the keys putEffect stores; ids outside 1 to 44
        // return null.
        return (SymphonyEffect)effectMap.get(paramInt);
    }

    public static ArrayList getAllEffects() {
        if (effectMap == null) {
            initEffects();
        }
        // Copies the values into a new list, so sorting never reorders the map, and sorts by
        // ascending id: comparing 3 with 7 gives -4, which puts 3 first. The subtraction cannot
        // overflow for these small ids.
        ArrayList<SymphonyEffect> localArrayList = new ArrayList<SymphonyEffect>(effectMap.values());
        Collections.sort(localArrayList, (symphonyEffect1, symphonyEffect2) ->
                        compareEffects(symphonyEffect1, symphonyEffect2)
        );
        return localArrayList;
    }

    private static int compareEffects(SymphonyEffect paramEffect1, SymphonyEffect paramEffect2)
    {
        return paramEffect1.id - paramEffect2.id;
    }

    private static void initEffects()
    {
        // Returns early once the map holds entries, so a repeat call keeps the first labels. They
        // are read from the application context only once, so a later locale change does not
        // relabel cached effects.
        if ((effectMap != null) && (effectMap.size() > 0)) {
            return;
        }
        Context localContext = App.getInstance();
        effectMap = new HashMap();
        // Ids 1, 3 and 4 use start and end colors, 2 only a foreground color, 5 to 18 foreground
        // and background, 19 to 26 first and second colors, 27 and 28 only a background color, and
        // 29 to 44 no color.
        putEffect(1, localContext.getString(ResourceIds4.symphonyEffectName1), SymphonyEffect.SymphonyEffectUIType.UIType_StartColor_EndColor);
        putEffect(2, localContext.getString(ResourceIds4.symphonyEffectName2), SymphonyEffect.SymphonyEffectUIType.UIType_Only_ForegroundColor);
        putEffect(3, localContext.getString(ResourceIds4.symphonyEffectName3), SymphonyEffect.SymphonyEffectUIType.UIType_StartColor_EndColor);
        putEffect(4, localContext.getString(ResourceIds4.symphonyEffectName4), SymphonyEffect.SymphonyEffectUIType.UIType_StartColor_EndColor);
        putEffect(5, localContext.getString(ResourceIds4.symphonyEffectName5), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(6, localContext.getString(ResourceIds4.symphonyEffectName6), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(7, localContext.getString(ResourceIds4.symphonyEffectName7), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(8, localContext.getString(ResourceIds4.symphonyEffectName8), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(9, localContext.getString(ResourceIds4.symphonyEffectName9), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(10, localContext.getString(ResourceIds4.symphonyEffectName10), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(11, localContext.getString(ResourceIds4.symphonyEffectName11), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(12, localContext.getString(ResourceIds4.symphonyEffectName12), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(13, localContext.getString(ResourceIds4.symphonyEffectName13), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(14, localContext.getString(ResourceIds4.symphonyEffectName14), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(15, localContext.getString(ResourceIds4.symphonyEffectName15), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(16, localContext.getString(ResourceIds4.symphonyEffectName16), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(17, localContext.getString(ResourceIds4.symphonyEffectName17), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(18, localContext.getString(ResourceIds4.symphonyEffectName18), SymphonyEffect.SymphonyEffectUIType.UIType_ForegroundColor_BackgroundColor);
        putEffect(19, localContext.getString(ResourceIds4.symphonyEffectName19), SymphonyEffect.SymphonyEffectUIType.UIType_FirstColor_SecondColor);
        putEffect(20, localContext.getString(ResourceIds4.symphonyEffectName20), SymphonyEffect.SymphonyEffectUIType.UIType_FirstColor_SecondColor);
        putEffect(21, localContext.getString(ResourceIds4.symphonyEffectName21), SymphonyEffect.SymphonyEffectUIType.UIType_FirstColor_SecondColor);
        putEffect(22, localContext.getString(ResourceIds4.symphonyEffectName22), SymphonyEffect.SymphonyEffectUIType.UIType_FirstColor_SecondColor);
        putEffect(23, localContext.getString(ResourceIds4.symphonyEffectName23), SymphonyEffect.SymphonyEffectUIType.UIType_FirstColor_SecondColor);
        putEffect(24, localContext.getString(ResourceIds4.symphonyEffectName24), SymphonyEffect.SymphonyEffectUIType.UIType_FirstColor_SecondColor);
        putEffect(25, localContext.getString(ResourceIds4.symphonyEffectName25), SymphonyEffect.SymphonyEffectUIType.UIType_FirstColor_SecondColor);
        putEffect(26, localContext.getString(ResourceIds4.symphonyEffectName26), SymphonyEffect.SymphonyEffectUIType.UIType_FirstColor_SecondColor);
        putEffect(27, localContext.getString(ResourceIds4.symphonyEffectName27), SymphonyEffect.SymphonyEffectUIType.UIType_Only_BackgroundColor);
        putEffect(28, localContext.getString(ResourceIds4.symphonyEffectName28), SymphonyEffect.SymphonyEffectUIType.UIType_Only_BackgroundColor);
        putEffect(29, localContext.getString(ResourceIds4.symphonyEffectName29), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(30, localContext.getString(ResourceIds4.symphonyEffectName30), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(31, localContext.getString(ResourceIds4.symphonyEffectName31), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(32, localContext.getString(ResourceIds4.symphonyEffectName32), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(33, localContext.getString(ResourceIds4.symphonyEffectName33), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(34, localContext.getString(ResourceIds4.symphonyEffectName34), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(35, localContext.getString(ResourceIds4.symphonyEffectName35), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(36, localContext.getString(ResourceIds4.symphonyEffectName36), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(37, localContext.getString(ResourceIds4.symphonyEffectName37), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(38, localContext.getString(ResourceIds4.symphonyEffectName38), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(39, localContext.getString(ResourceIds4.symphonyEffectName39), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(40, localContext.getString(ResourceIds4.symphonyEffectName40), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(41, localContext.getString(ResourceIds4.symphonyEffectName41), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(42, localContext.getString(ResourceIds4.symphonyEffectName42), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(43, localContext.getString(ResourceIds4.symphonyEffectName43), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
        putEffect(44, localContext.getString(ResourceIds4.symphonyEffectName44), SymphonyEffect.SymphonyEffectUIType.IType_NoColor);
    }

    /**
     * Six types with ids 1 to 6; a paramInt above 1 adds WS2801 and LB1914 as ids 7 and 8, giving
     * 8 entries.
     */
    public static ArrayList buildIcTypes(int paramInt) {
        ArrayList localArrayList = new ArrayList();
        localArrayList.add(new SymphonyICTypeItem(1, "UCS1903", 40, 10, 10, 40, 480));
        localArrayList.add(new SymphonyICTypeItem(2, "SM16703", 18, 6, 0, 18, 1600));
        localArrayList.add(new SymphonyICTypeItem(3, "WS2811", 40, 10, 10, 40, 1000));
        localArrayList.add(new SymphonyICTypeItem(4, "WS2812B", 14, 12, 6, 18, 1000));
        localArrayList.add(new SymphonyICTypeItem(5, "SK6812", 12, 12, 6, 900, 1600));
        localArrayList.add(new SymphonyICTypeItem(6, "INK1003", 12, 12, 6, 900, 1600));
        if (paramInt > 1) {
            localArrayList.add(new SymphonyICTypeItem(7, "WS2801", 12, 12, 6, 900, 1600));
            localArrayList.add(new SymphonyICTypeItem(8, "LB1914", 12, 12, 6, 900, 1600));
        }
        return localArrayList;
    }

    /**
     * Ten types with ids 1 to 10; a paramInt above 1 adds UCS2904B as id 11.
     */
    public static ArrayList buildIcTypesExtended(int paramInt) {
        ArrayList localArrayList = new ArrayList();
        localArrayList.add(new SymphonyICTypeItem(1, "UCS1903", 40, 10, 10, 40, 480));
        localArrayList.add(new SymphonyICTypeItem(2, "SM16703", 18, 6, 0, 18, 1600));
        localArrayList.add(new SymphonyICTypeItem(3, "WS2811", 40, 10, 10, 40, 1000));
        localArrayList.add(new SymphonyICTypeItem(4, "WS2812B", 14, 12, 6, 18, 1000));
        localArrayList.add(new SymphonyICTypeItem(5, "SK6812", 12, 12, 6, 900, 1600));
        localArrayList.add(new SymphonyICTypeItem(6, "INK1003", 12, 12, 6, 900, 1600));
        localArrayList.add(new SymphonyICTypeItem(7, "WS2801", 12, 12, 6, 900, 1600));
        localArrayList.add(new SymphonyICTypeItem(8, "WS2815", 12, 12, 6, 900, 1600));
        localArrayList.add(new SymphonyICTypeItem(9, "APA102", 12, 12, 6, 900, 1600));
        localArrayList.add(new SymphonyICTypeItem(10, "TM1914", 12, 12, 6, 900, 1600));
        if (paramInt > 1) {
            localArrayList.add(new SymphonyICTypeItem(11, "UCS2904B", 12, 12, 6, 900, 1600));
        }
        return localArrayList;
    }

    /**
     * Ids depend on the list chosen: WS2812B is id 4 in buildIcTypes and buildIcTypesExtended but
     * id 1 here, so a stored id only makes sense against the list it was picked from. Passing true
     * gives 7 types and passing false gives 9 before the paramInt additions.
     */
    public static ArrayList buildIcTypesByVersion(boolean paramBoolean, int paramInt) {
        ArrayList localArrayList = new ArrayList();
        if (paramBoolean) {
            localArrayList.add(new SymphonyICTypeItem(1, "WS2812B", 14, 12, 6, 18, 1000));
            localArrayList.add(new SymphonyICTypeItem(2, "WS2811", 40, 10, 10, 40, 1000));
            localArrayList.add(new SymphonyICTypeItem(3, "UCS1903", 40, 10, 10, 40, 480));
            localArrayList.add(new SymphonyICTypeItem(4, "SK6812", 12, 12, 6, 900, 1600));
            localArrayList.add(new SymphonyICTypeItem(5, "SK6812RGBW", 12, 12, 6, 900, 1600));
            localArrayList.add(new SymphonyICTypeItem(6, "INK1003", 12, 12, 6, 900, 1600));
            localArrayList.add(new SymphonyICTypeItem(7, "UCS2904B", 12, 12, 6, 900, 1600));
        } else {
            localArrayList.add(new SymphonyICTypeItem(1, "WS2812B", 14, 12, 6, 18, 1000));
            localArrayList.add(new SymphonyICTypeItem(2, "SM16703", 18, 6, 0, 18, 1600));
            localArrayList.add(new SymphonyICTypeItem(3, "SM16704", 18, 6, 0, 18, 1600));
            localArrayList.add(new SymphonyICTypeItem(4, "WS2811", 40, 10, 10, 40, 1000));
            localArrayList.add(new SymphonyICTypeItem(5, "UCS1903", 40, 10, 10, 40, 480));
            localArrayList.add(new SymphonyICTypeItem(6, "SK6812", 12, 12, 6, 900, 1600));
            localArrayList.add(new SymphonyICTypeItem(7, "SK6812RGBW", 12, 12, 6, 900, 1600));
            localArrayList.add(new SymphonyICTypeItem(8, "INK1003", 12, 12, 6, 900, 1600));
            localArrayList.add(new SymphonyICTypeItem(9, "UCS2904B", 12, 12, 6, 900, 1600));
            // With false and paramInt 2, JY1903 is added as id 10, giving 10 entries.
            if (paramInt >= 2)
            {
                localArrayList.add(new SymphonyICTypeItem(10, "JY1903", 12, 12, 6, 900, 1600));
            }
            // When paramInt is at least 3, WS2812E and WS2815F follow as ids 11 and 38, so
            // paramInt 3 gives 12 entries and the ids are no longer consecutive.
            if (("blev2".equals("blev2")) && (paramInt >= 3))
            {
                localArrayList.add(new SymphonyICTypeItem(11, "WS2812E", 12, 12, 6, 900, 1600));
                localArrayList.add(new SymphonyICTypeItem(38, "WS2815F", 12, 12, 6, 900, 1600));
            }
            if (("blev2".equals("wifi")) && (paramInt >= 3)) {
                localArrayList.add(new SymphonyICTypeItem(12, "CF1903B", 12, 12, 6, 900, 1600));
            }
        }
        return localArrayList;
    }

    /**
     * Called by initEffects after effectMap is created; a second effect with the same id would
     * replace the first.
     */
    private static void putEffect(int paramInt, String paramString, SymphonyEffect.SymphonyEffectUIType paramEffectUIType)
    {
        SymphonyEffect localEffect = new SymphonyEffect(paramInt, paramString, paramEffectUIType);
        effectMap.put(Integer.valueOf(localEffect.id), localEffect);
    }

    /**
     * Searches the 300 build items, not effectMap, so effectId must fall between 100 and 399: 105
     * matches the entry from symphony_SymphonyBuild_6, while effect ids 1 to 44 return null. The
     * full list, with its 300 resource lookups, is rebuilt on each call.
     */
    public static ListValueItem findEffectListItem(int effectId, Context context) {
        ArrayList list = buildSymphonyBuildItems(context);

        for (Object listValueItem : list) {
            ListValueItem localListValueItem = (ListValueItem) listValueItem;
            if(localListValueItem.value == effectId) {
                return localListValueItem;
            }
        }
        return null;
    }
}
