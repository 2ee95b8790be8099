/*
 * Static helpers that join parent and child DAOs into whole objects for gradients, scenes, groups
 * and devices. Gradients pair CustomModeDao rows with ModeColorItemDao rows found by the parent's
 * uniId, and scenes pair SceneItemInfoDao rows with SceneDetailItemDao rows found by the scene
 * uniId. Delete paths remove the children alongside the parent, and the sync pair turns local
 * groups and scenes into a SynchronizeGroupScene and writes one back. Each DAO is fetched as a
 * singleton on every call, so nothing is held here except the mode constants.
 */
package app.dao;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.text.TextUtils;

import com.welrerio.wifi.Data.model.CanvasItem;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.Models.SOGroupDevices;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.WebService.Models.SOSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.Models.SynchronizeGroupScene;

import app.database.BaseDao;
import app.model2.LocalGroup;
import app.model2.SceneGroup;
import app.model2.SceneItem2;
import app.user.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public abstract class SceneUtils {
    /**
     * Index given to every gradient createGradient builds; modeOne to modeThree are the other
     * public values, all plain mutable statics.
     */
    public static int defaultMode = 0x0;

    public static int modeOne = 0x1;
    public static int modeTwo = 0x2;
    public static int modeThree = 0x3;

    /**
     * Loads every gradient and then runs one color query per gradient, so n gradients cost n + 1
     * queries; context is not read.
     */
    public static ArrayList loadAllGradients(Context context) {
        CustomModeDao modeDao = CustomModeDao.getInstance();
        ModeColorItemDao itemDao = ModeColorItemDao.getInstance();

        ArrayList<SceneGroup> gradientList = modeDao.getAll();
        for (SceneGroup group : gradientList) {
            ArrayList items = itemDao.queryByMasterUniId(group.getUniId());
            group.setItems(items);
        }
        return gradientList;
    }

    /**
     * Returns null when no gradient has that id, otherwise the stored gradient with its color
     * stops attached.
     */
    public static SceneGroup loadGradientWithColors(String gradientUUId) {
        CustomModeDao modeDao = CustomModeDao.getInstance();
        ModeColorItemDao itemDao = ModeColorItemDao.getInstance();
        SceneGroup gradient = modeDao.getById(gradientUUId);
        if(gradient == null) return null;
        gradient.setItems(itemDao.queryByMasterUniId(gradient.getUniId()));
        return gradient;
    }

    /**
     * Same steps and result as loadGradientWithColors; context is not read.
     */
    public static SceneGroup loadGradient(Context context, String gradientUUId) {
        CustomModeDao modeDao = CustomModeDao.getInstance();
        ModeColorItemDao itemDao = ModeColorItemDao.getInstance();
        SceneGroup gradient = modeDao.getById(gradientUUId);
        if(gradient == null) return null;
        gradient.setItems(itemDao.queryByMasterUniId(gradient.getUniId()));
        return gradient;
    }

    /**
     * Builds a gradient in memory only: a fresh random uniId, count 20, index defaultMode and four
     * stops red, green, blue and white with indexes 1 to 4, each pointing back at the new uniId.
     * Nothing is saved here, so the caller must store it.
     */
    public static SceneGroup createGradient(String gradientName) {
        SceneGroup mode = new SceneGroup();
        mode.setUniId(UUID.randomUUID().toString());
        mode.setCount(20);
        mode.setIndex(defaultMode);
        mode.setName(gradientName);

        ArrayList items = new ArrayList<>();
        items.add(createColorStop(Color.RED, 0x1, mode.getUniId()));
        items.add(createColorStop(Color.GREEN, 0x2, mode.getUniId()));
        items.add(createColorStop(Color.BLUE, 0x3, mode.getUniId()));
        items.add(createColorStop(Color.WHITE, 0x4, mode.getUniId()));
        mode.setItems(items);

        return mode;
    }

    /**
     * The color goes into itemType, the position into itemId and the owning gradient's uniId into
     * name, and the stop gets a random uniId of its own.
     */
    public static SceneItem2 createColorStop(int colorValue, int index, String gradientUUId) {
        SceneItem2 colorItem = new SceneItem2();
        colorItem.setUniId(UUID.randomUUID().toString());
        colorItem.setItemType(colorValue);
        colorItem.setItemId(index);
        colorItem.setName(gradientUUId);
        return colorItem;
    }

    public static void deleteGradient(Context context, String gradientId) {
        BaseDao modeDao = CustomModeDao.getInstance();
        ModeColorItemDao itemDao = ModeColorItemDao.getInstance();
        // Parent row first, then its color stops under the same id; the second delete still runs
        // when no parent row existed.
        modeDao.deleteById(gradientId);
        itemDao.deleteByMasterUniId(gradientId);
    }

    /**
     * Scene Item
     */
    public static ArrayList buildSceneTypeItems(Context paramContext)
    {
        // Twenty entries with values 37 through 56 in ascending order, each labeled by its string
        // resource and rebuilt on every call.
        ArrayList localArrayList = new ArrayList();
        localArrayList.add(new ListValueItem((byte)37, paramContext.getString(ResourceIds4.sceneTypeName37)));
        localArrayList.add(new ListValueItem((byte)38, paramContext.getString(ResourceIds4.sceneTypeName38)));
        localArrayList.add(new ListValueItem((byte)39, paramContext.getString(ResourceIds4.sceneTypeName39)));
        localArrayList.add(new ListValueItem((byte)40, paramContext.getString(ResourceIds4.sceneTypeName40)));
        localArrayList.add(new ListValueItem((byte)41, paramContext.getString(ResourceIds4.sceneTypeName41)));
        localArrayList.add(new ListValueItem((byte)42, paramContext.getString(ResourceIds4.sceneTypeName42)));
        localArrayList.add(new ListValueItem((byte)43, paramContext.getString(ResourceIds4.sceneTypeName43)));
        localArrayList.add(new ListValueItem((byte)44, paramContext.getString(ResourceIds4.sceneTypeName44)));
        localArrayList.add(new ListValueItem((byte)45, paramContext.getString(ResourceIds4.sceneTypeName45)));
        localArrayList.add(new ListValueItem((byte)46, paramContext.getString(ResourceIds4.sceneTypeName46)));
        localArrayList.add(new ListValueItem((byte)47, paramContext.getString(ResourceIds4.sceneTypeName47)));
        localArrayList.add(new ListValueItem((byte)48, paramContext.getString(ResourceIds4.sceneTypeName48)));
        localArrayList.add(new ListValueItem((byte)49, paramContext.getString(ResourceIds4.sceneTypeName49)));
        localArrayList.add(new ListValueItem((byte)50, paramContext.getString(ResourceIds4.sceneTypeName50)));
        localArrayList.add(new ListValueItem((byte)51, paramContext.getString(ResourceIds4.sceneTypeName51)));
        localArrayList.add(new ListValueItem((byte)52, paramContext.getString(ResourceIds4.sceneTypeName52)));
        localArrayList.add(new ListValueItem((byte)53, paramContext.getString(ResourceIds4.sceneTypeName53)));
        localArrayList.add(new ListValueItem((byte)54, paramContext.getString(ResourceIds4.sceneTypeName54)));
        localArrayList.add(new ListValueItem((byte)55, paramContext.getString(ResourceIds4.sceneTypeName55)));
        localArrayList.add(new ListValueItem((byte)56, paramContext.getString(ResourceIds4.sceneTypeName56)));
        return localArrayList;
    }

    public static ArrayList getScenesByGroup(Context context, String groupUUId) {
        SceneItemInfoDao infoDao = SceneItemInfoDao.getInstance();
        return infoDao.queryByUserUniId(groupUUId);
    }

    public static ArrayList getSceneDetails(Context context, String sceneUUId) {
        SceneDetailItemDao detailItemDao = SceneDetailItemDao.getInstance();
        return detailItemDao.queryByMasterUniId(sceneUUId);
    }

    /**
     * groupUUId is used as the user uniId key for both the group rows and the scenes, so
     * everything stored under that key is removed.
     */
    public static void deleteGroupScenes(String groupUUId) {
        GroupInfoDao groupInfoDao = GroupInfoDao.getInstance();
        SceneItemInfoDao sceneItemInfoDao = SceneItemInfoDao.getInstance();
        SceneDetailItemDao sceneDetailItemDao = SceneDetailItemDao.getInstance();

        groupInfoDao.deleteByUserUniId(groupUUId);
        ArrayList sceneItems = sceneItemInfoDao.queryByUserUniId(groupUUId);
        // For each scene, its detail rows are removed before the scene row itself.
        for (Object item : sceneItems) {
            SceneItem sceneInfo = (SceneItem)item;
            sceneDetailItemDao.deleteByMasterUniId(sceneInfo.getSceneUniId());
            sceneItemInfoDao.deleteById(sceneInfo.getSceneUniId());
        }
    }

    public static void saveScene(Context context, SceneItem sceneItem) {
        SceneItemInfoDao infoDao = SceneItemInfoDao.getInstance();
        infoDao.save(sceneItem);
    }

    public static SynchronizeGroupScene buildSyncScene(String localUserId) {
        SynchronizeGroupScene syncScene = new SynchronizeGroupScene();
        GroupDeviceDao deviceDao = GroupDeviceDao.getInstance();
        GroupInfoDao groupInfoDao = GroupInfoDao.getInstance();

        // Only groups and scenes without an owner or owned by this user are synchronized
        ArrayList groupInfoList = groupInfoDao.queryAll();
        for (Object localGroup : groupInfoList) {
            LocalGroup group = (LocalGroup)localGroup;
            if(TextUtils.isEmpty(group.getUserId()) || group.getUserId().equalsIgnoreCase(localUserId)) {
                // toServiceInfo gets the device DAO so each group is sent with its devices; the
                // match ignores case, so user ids that differ only in letter case still count as
                // this user.
                syncScene.userGroupDTOS.add(group.toServiceInfo(deviceDao));
            }
        }

        SceneDetailItemDao detailItemDao = SceneDetailItemDao.getInstance();
        SceneItemInfoDao sceneItemInfoDao = SceneItemInfoDao.getInstance();

        ArrayList sceneItemList = sceneItemInfoDao.queryAll();
        for (Object sceneItem : sceneItemList) {
            SceneItem sceneInfo = (SceneItem)sceneItem;
            if(TextUtils.isEmpty(sceneInfo.getUserUniId()) || sceneInfo.getUserUniId().equalsIgnoreCase(localUserId)) {
                // Each scene likewise carries its details, read through detailItemDao.
                syncScene.sceneDTOS.add(sceneInfo.toSOSceneItem(detailItemDao));
            }
        }

        return syncScene;
    }

    public static void applySyncScene(SynchronizeGroupScene syncScene, String userId) {
        GroupDeviceDao deviceDao = GroupDeviceDao.getInstance();
        GroupInfoDao groupInfoDao = GroupInfoDao.getInstance();
        SceneDetailItemDao detailItemDao = SceneDetailItemDao.getInstance();
        SceneItemInfoDao sceneItemInfoDao = SceneItemInfoDao.getInstance();

        // Clear the existing local groups and unowned scenes before importing the synchronized ones
        ArrayList groupInfoList = groupInfoDao.queryDefault();
        for (Object localGroup : groupInfoList) {
            LocalGroup group = (LocalGroup)localGroup;
            // Device rows of each group go before the group row, so none are left pointing at a
            // deleted group.
            deviceDao.deleteByGroupUuid(group.getUniId());
            groupInfoDao.deleteById(group.getUniId());
        }

        // The scenes cleared here are the ones queryByUserUniId returns for an empty user id;
        // scenes keyed to a user are left in place.
        ArrayList sceneItemList = sceneItemInfoDao.queryByUserUniId("");
        for (Object sceneItem : sceneItemList) {
            SceneItem sceneInfo = (SceneItem)sceneItem;
            detailItemDao.deleteByMasterUniId(sceneInfo.getSceneUniId());
            sceneItemInfoDao.deleteById(sceneInfo.getSceneUniId());
        }

        for (SOGroupInfo groupInfo : syncScene.userGroupDTOS) {
            // Imported groups are tagged with userId, and every device listed under a group is
            // saved after that group.
            groupInfoDao.save(groupInfo.toGroupInfo(userId));
            for (SOGroupDevices device : groupInfo.userGroupDevices) {
                deviceDao.save(device.toGroupDevice());
            }
        }

        for (SOSceneItem sceneItem : syncScene.sceneDTOS) {
            // The scene is converted first because its uniId is the key every imported detail row
            // is saved under.
            SceneItem sceneInfo = sceneItem.toSceneItem();
            sceneItemInfoDao.save(sceneInfo);
            for (SOSceneDetailItem sceneDetailItem : sceneItem.sceneItems) {
                detailItemDao.save(sceneDetailItem.toSceneDetailItem(sceneInfo.getSceneUniId()));
            }
        }
    }

    public static void saveCanvas(Context context, CanvasItem canvasItem) {
        CanvasItemDao canvasItemDao = CanvasItemDao.getInstance();
        canvasItemDao.save(canvasItem);
    }

    public static void exportSceneImage(Context context, SceneItem sceneItem) {
        SceneItemInfoDao infoDao = SceneItemInfoDao.getInstance();
        // Deletes the scene (the delete path calls this): its detail rows go before its row.
        SceneDetailItemDao.getInstance().deleteByMasterUniId(sceneItem.getSceneUniId());
        infoDao.deleteById(sceneItem.getSceneUniId());
        // getExternalFilesDir can return null when shared storage is unavailable, and that null is
        // passed on to exportImage as it is.
        File mediaDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        AppSettings.getInstance().exportImage(sceneItem.getSceneUniId(), mediaDir);
    }

    /**
     * Device
     */
    public static void saveDeviceName(Context context, String controlKey, String deviceName) {
        // The name is queued as a SODeviceNameInfo row in WaitUploadDevNameDao, with controlKey
        // stored as its macAddress; nothing is sent from here.
        BaseDao nameDao = WaitUploadDevNameDao.getInstance();
        SODeviceNameInfo deviceNameInfo = new SODeviceNameInfo();
        deviceNameInfo.macAddress = controlKey;
        deviceNameInfo.deviceName = deviceName;

        nameDao.save(deviceNameInfo);
    }

    /**
     * Marks every stored device offline, one save at a time. State (the connectType column) is
     * untouched, so getOnlineDevices still returns the same rows afterwards.
     */
    public static void resetDeviceStates() {
        DeviceInfoDao deviceInfoDao = DeviceInfoDao.getInstance();

        ArrayList deviceInfos = deviceInfoDao.getAllDevices();
        for (Object deviceItem : deviceInfos) {
            DeviceInfo deviceInfo = (DeviceInfo)deviceItem;
            deviceInfo.setOnline(false);
            deviceInfoDao.save(deviceInfo);
        }
    }

    /**
     * Linear search over a freshly built buildSceneTypeItems list: paramId 40 returns the fourth
     * entry, and any id outside 37 to 56 returns null.
     */
    public static ListValueItem findListValueItem(int paramId, Context paramContext) {
        ArrayList list = buildSceneTypeItems(paramContext);

        for (Object listValueItem : list) {
            ListValueItem localListValueItem = (ListValueItem) listValueItem;
            if(localListValueItem.value == paramId) {
                return localListValueItem;
            }
        }
        return null;
    }
}
