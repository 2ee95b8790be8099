/*
 * Static gateway to a Retrofit HTTP API for accounts, devices, scenes, groups, firmware checks and
 * voice-assistant linking, plus one path that sends a device command over MQTT. Most public
 * methods build a JSON body with Gson's JsonObject or JsonUtil and turn it into a RequestBody
 * through ColorUtils. They call the matching WelrerioServiceInterface method, fetched from
 * DeviceInfoStore on every request, and pass the result through RxHelper.wrap and ResponseMapper,
 * so callers receive the payload type rather than BaseResponse. A few methods subscribe themselves
 * and only print failures. sendCommandsSync instead blocks on a latch until the batch request ends
 * and turns the outcome into a CommandResult.
 */
package com.welrerio.wifi.WebService;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.welrerio.wifi.COMM.mqtt.MQTTLoginInfo;
import com.welrerio.wifi.COMM.mqtt.usecase.command.MqttCommand;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.WebService.Models.AlexaRequest;
import com.welrerio.wifi.WebService.Models.AlexaUrlResponse;
import model.BaseResponse;
import com.welrerio.wifi.WebService.Models.InsideIcon;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;
import com.welrerio.wifi.WebService.Models.Nation;
import com.welrerio.wifi.WebService.Models.RegisterResponse;
import com.welrerio.wifi.WebService.Models.SOAddGroup;
import com.welrerio.wifi.WebService.Models.SOBindModuleItem;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.Models.SOGroupAddDelete;
import com.welrerio.wifi.WebService.Models.SOGroupInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOOTACheckCode;
import com.welrerio.wifi.WebService.Models.SOOrderInfo;
import com.welrerio.wifi.WebService.Models.SOPayProductInfo;
import com.welrerio.wifi.WebService.Models.SOPayRecord;
import com.welrerio.wifi.WebService.Models.SOSaveSceneDetailItem;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.Models.SOUpdateInfo;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.WebService.Models.SOVipStatusInfo;
import com.welrerio.wifi.WebService.Models.SoAppUpdateDetail;
import com.welrerio.wifi.WebService.Models.SoAppUpdateInfo;
import com.welrerio.wifi.WebService.Models.SoShareDeviceDetail;
import com.welrerio.wifi.WebService.Models.SynchronizeGroupScene;
import com.welrerio.wifi.WebService.Models.WidgetResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import network.ColorUtils;
import network.DeviceInfoStore;
import remote.ErrorConsumer;
import json.JsonUtil;
import rx.RxHelper;
import network.ResponseMapper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import util.HexUtils;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import registry.ServiceRegistry;

import app.device.mqtt.MqttControlUseCase;

import command.CommandResult;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class WelrerioService extends RxHelper {

    /**
     * Retrofit endpoint declarations, each returning an Observable of BaseResponse; GET methods
     * pass their arguments as URL query parameters, POST methods carry a RequestBody, and a POST
     * declared without one is sent with an empty body.
     */
    public interface WelrerioServiceInterface {

        /**
         * Retrofit splits this string at its colon, so the request carries a header named https
         * with the value true; nothing in this class reads that header.
         */
        @Headers({"https:true"})
        @POST("login/ZGBLE")
        Observable<BaseResponse<LoginResponse>> loginUser(@Body RequestBody requestBody);

        @POST("application/order")
        Observable<BaseResponse<SOOrderInfo>> createOrder(@Body RequestBody body);

        /**
         * carrierType is appended as a query parameter, e.g. product/list?carrierType=X.
         */
        @GET("product/list")
        Observable<BaseResponse<List<SOPayProductInfo>>> getProductList(@Query("carrierType") String carrierType);

        @POST("order/list")
        Observable<BaseResponse<List<SOPayRecord>>> getPayRecordList(@Body RequestBody body);

        @Headers({"https:true"})
        @POST("user/cancel/ZGBLE")
        Observable<BaseResponse<Boolean>> cancelUser(@Body RequestBody body);

        @POST("consumption/pay/credentials")
        Observable<BaseResponse<Boolean>> verifyPurchase(@Body RequestBody requestBody);

        @Headers({"https:true"})
        @POST("registerUser/ZGBLE")
        Observable<BaseResponse<RegisterResponse>> registerUser(@Body RequestBody requestBody);

        @Headers({"https:true"})
        @POST("user/verifyCode/ZGBLE")
        Observable<BaseResponse<Boolean>> getVerifyCode(@Body RequestBody requestBody);

        @Headers({"https:true"})
        @POST("forgetPassword/ZGBLE")
        Observable<BaseResponse<Boolean>> forgetPassword(@Body RequestBody requestBody);

        @Headers({"https:true"})
        @POST("updatePassword/ZGBLE")
        Observable<BaseResponse<Boolean>> resetPassword(@Body RequestBody body);

        @GET("getMyBindDevicesAndState/ZGBLE")
        Observable<BaseResponse<List<SOModuleItem>>> getMyBindDevices();

        @POST("checkQualifications")
        Observable<BaseResponse<SOVipStatusInfo>> checkVipQualifications(@Body RequestBody body);

        @GET("loadNation/ZGBLE")
        Observable<BaseResponse<List<Nation>>> getNation();

        @POST("sendRequestCommand/ZGBLE")
        Observable<BaseResponse<String>> sendRequestCommand(@Body RequestBody body);

        @Headers({"https:true"})
        @POST("bindToMeWithModel/ZGBLE")
        Observable<BaseResponse<Boolean>> bindMeWithModuleItem(@Body RequestBody body);

        @POST("bindToMeWithModelAES/ZGBLE")
        Observable<BaseResponse<Boolean>> bindToMeWithModelAES(@Body RequestBody body);

        @POST("saveScene/ZGBLE")
        Observable<BaseResponse<SOSceneItem>> saveScene(@Body RequestBody body);

        /**
         * Deletion here is a GET with the id in the query string, as with deleteSceneDetailItem,
         * deleteUserGroup, removeDevice and removeBindUserItem.
         */
        @GET("deleteScene/ZGBLE")
        Observable<BaseResponse<String>> deleteScene(@Query("sceneUniId") String sceneUniId);

        @POST("saveSceneItems/ZGBLE")
        Observable<BaseResponse<SOSceneItem>> saveSceneDetailItem(@Body RequestBody requestBody);

        @GET("loadSceneById/ZGBLE")
        Observable<BaseResponse<SOSceneItem>> loadSceneById(@Query("sceneUniId") String sceneUniId);

        @GET("deleteSceneItems/ZGBLE")
        Observable<BaseResponse<String>> deleteSceneDetailItem(@Query("sceneItemUniId") String sceneItemUniId);

        @POST("batchDeleteSceneItems/ZGBLE")
        Observable<BaseResponse<List<String>>> deleteMultiSceneDetailItem(@Body RequestBody body);

        @POST("loadScene/ZGBLE")
        Observable<BaseResponse<List<SOSceneItem>>> loadScene();

        @POST("reportError/ZGBLE")
        Observable<BaseResponse<Boolean>> reportError(@Body RequestBody requestBody);

        @GET("getUserGroupList/ZGBLE")
        Observable<BaseResponse<List<SOGroupInfo>>> getUserGroupList();

        @GET("loadSceneIcon/ZGBLE")
        Observable<BaseResponse<List<InsideIcon>>> loadSceneIcon();

        @POST("addUserGroup/ZGBLE")
        Observable<BaseResponse<SOGroupInfo>> addUserGroup(@Body RequestBody body);

        @POST("updateGroupAndDevices/ZGBLE")
        Observable<BaseResponse<SOGroupInfo>> updateGroupAndDevices(@Body RequestBody body);

        @GET("deleteUserGroup/ZGBLE")
        Observable<BaseResponse<Boolean>> deleteUserGroup(@Query("groupUniID") String groupUniID);

        @POST("manipulationGroup/ZGBLE")
        Observable<BaseResponse<WidgetResponse>> manipulationGroup(@Body RequestBody body);

        @POST("manipulationScene/ZGBLE")
        Observable<BaseResponse<WidgetResponse>> manipulationScene(@Body RequestBody body);

        @GET("getBindedUserListByMacAddress/ZGBLE")
        Observable<BaseResponse<List<SOUserAccount>>> getBindUserListByMacAddress(@Query("macAddress") String macAddress);

        @GET("removeDevice/ZGBLE")
        Observable<BaseResponse<Boolean>> removeDevice(@Query("macAddress") String macAddress);

        @GET("removeBindedUserItem/ZGBLE")
        Observable<BaseResponse<Boolean>> removeBindUserItem(@Query("macAddress") String macAddress, @Query("bindedUniID") String bindedUniID);

        @GET("resetedSocketSuccess/ZGBLE")
        Observable<BaseResponse<Boolean>> resetSocketSuccess(@Query("uniID") String uniID);

        @GET("upgradeSuccess/ZGBLE")
        Observable<BaseResponse<Boolean>> upgradeSuccess(@Query("uniID") String uniID);

        @POST("genCheckCode/ZGBLE")
        Observable<BaseResponse<SOOTACheckCode>> genCheckCode(@Body RequestBody requestBody);

        @POST("checkNewVer/ZGBLE")
        Observable<BaseResponse<SOUpdateInfo>> checkNewVer(@Body RequestBody requestBody);

        @POST("change/server")
        Observable<BaseResponse<Boolean>> changeServer(@Body RequestBody requestBody);

        @GET("closeRemoteController/ZGBLE")
        Observable<BaseResponse<Boolean>> closeRemoteController(@Query("macAddress") String macAddress);

        /**
         * Both values become query parameters, giving
         * getOneDeviceAndState/ZGBLE?fromApp=...&macAddress=..., with Retrofit doing the URL
         * encoding.
         */
        @GET("getOneDeviceAndState/ZGBLE")
        Observable<BaseResponse<SOModuleItem>> getSingleDeviceState(@Query("fromApp") String fromApp, @Query("macAddress") String macAddress);

        /**
         * This posts to the bindToGoogle path and takes no body argument, so Retrofit sends an
         * empty body.
         */
        @Headers({"https:true"})
        @POST("bindToGoogle/ZGBLE")
        Observable<BaseResponse<String>> getAuthCode();

        @POST("sendCommandBatch/ZGBLE")
        Observable<BaseResponse<Boolean>> sendCommandBatch(@Body RequestBody body);

        @POST("linkToAlexa/ZGBLE")
        Observable<BaseResponse<Boolean>> linkToAlexa(@Body RequestBody body);

        @POST("postUpdateDeviceName/ZGBLE")
        Observable<BaseResponse<Boolean>> postUpdateDeviceName(@Body RequestBody body);

        @POST("batchGroupScene/ZGBLE")
        Observable<BaseResponse<SynchronizeGroupScene>> batchGroupScene(@Body RequestBody body);

        @POST("oauthCode/ZGBLE")
        Observable<BaseResponse<String>> obtainAlexaAuthCode();

        @POST("unlinkToAlexa/ZGBLE")
        Observable<BaseResponse<Boolean>> unbindAlexa();

        @POST("bindToAlexa/ZGBLE")
        Observable<BaseResponse<AlexaUrlResponse>> bindToAlexa(@Body RequestBody body);

        @POST("shareDevice/ZGBLE")
        Observable<BaseResponse<Boolean>> shareDevice(@Body RequestBody body);

        @POST("versionComparison/ZGBLE")
        Observable<BaseResponse<SoAppUpdateInfo>> loadUpdate(@Body RequestBody body);

        @POST("mqtt/info/ZGBLE")
        Observable<BaseResponse<MQTTLoginInfo>> getMQTTLoginInfo();

    }

    /**
     * No instances are made; all access goes through the static methods.
     */
    private WelrerioService() {
    }

    /**
     * The implementation is looked up from DeviceInfoStore on every request rather than cached, so
     * each call uses whatever the store returns at that moment.
     */
    private static WelrerioServiceInterface getApiService() {
        return DeviceInfoStore.getInstance().getService(WelrerioServiceInterface.class);
    }

    public static Observable<Boolean> changeServer2(String serverCode) {

        JsonObject postData = new JsonObject();
        postData.addProperty("serverCode", serverCode);
        // ColorUtils.toRequestBody turns the JSON text into the body; serverCode X is sent as
        // {"serverCode":"X"}.
        Observable<BaseResponse<Boolean>> request = getApiService().changeServer(ColorUtils.toRequestBody(postData.toString()));
        // The Retrofit Observable is cold, so no request is sent until someone subscribes; the
        // caller then receives a Boolean rather than the BaseResponse wrapper.
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<LoginResponse> loginUser2(String userID, String psw, String clientID) {

        JsonObject postData = new JsonObject();
        postData.addProperty("userID", userID);
        postData.addProperty("password", psw);
        postData.addProperty("clientID", clientID);

        // All three credentials travel in the JSON body, not the URL, and this endpoint carries
        // the https header.
        Observable<BaseResponse<LoginResponse>> request = getApiService().loginUser(ColorUtils.toRequestBody(postData.toString()));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<RegisterResponse> registerUser2(String userID, String password, String code) {
        JsonObject json = new JsonObject();
        json.addProperty("userID", userID);
        json.addProperty("password", password);
        // The code parameter is sent under the key serverCode, the same key changeServer2 uses.
        json.addProperty("serverCode", code);
        Observable<BaseResponse<RegisterResponse>> request = getApiService().registerUser(ColorUtils.toRequestBody(json.toString()));

        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<Boolean> forgetPassword2(String userID) {
        JsonObject json = new JsonObject();
        json.addProperty("userID", userID);

        Observable<BaseResponse<Boolean>> request = getApiService().forgetPassword(ColorUtils.toRequestBody(json.toString()));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<Boolean> resetPassword2(String oldPsw, String newPSW) {

        JsonObject json = new JsonObject();
        json.addProperty("oldPassword", oldPsw);
        json.addProperty("newPassword", newPSW);

        // Posts to the updatePassword path with old and new values only; no user id is part of the
        // body.
        Observable<BaseResponse<Boolean>> request = getApiService().resetPassword(ColorUtils.toRequestBody(json.toString()));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<MQTTLoginInfo> getMQTTLoginInfo2() {
        // The request has no parameters, so it is posted with an empty body.
        Observable<BaseResponse<MQTTLoginInfo>> request = getApiService().getMQTTLoginInfo();
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<List<Nation>> getNation2() {
        Observable<BaseResponse<List<Nation>>> request = getApiService().getNation();
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<List<SOSceneItem>> loadScenes() {

        Observable<BaseResponse<List<SOSceneItem>>> request = getApiService().loadScene();
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<SOSceneItem> saveSceneDetailItem2(SOSaveSceneDetailItem item) {

        // The whole item is serialized by JsonUtil, so the body keys are whatever that serializer
        // derives from SOSaveSceneDetailItem.
        String jsonString = JsonUtil.getInstance().toJson(item);

        Observable<BaseResponse<SOSceneItem>> request = getApiService().saveSceneDetailItem(ColorUtils.toRequestBody(jsonString));
        return RxHelper.wrap(request).map(new ResponseMapper());

    }


    public static Observable<SOSceneItem> saveScene2(SceneItem sceneItem) {

        // Only these four fields are copied by hand, so any other SceneItem field is not sent.
        JsonObject json = new JsonObject();
        json.addProperty("sceneUniId", sceneItem.getSceneUniId());
        json.addProperty("sceneName", sceneItem.getSceneName());
        json.addProperty("fileMd5", sceneItem.getFileMd5());
        json.addProperty("fileFormat", sceneItem.getFileFormat());
        Observable<BaseResponse<SOSceneItem>> request = getApiService().saveScene(ColorUtils.toRequestBody(json.toString()));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<SOSceneItem> saveSceneWithName(SceneItem sceneItem, String newName) {

        JsonObject json = new JsonObject();
        json.addProperty("sceneUniId", sceneItem.getSceneUniId());
        // Same body as saveScene2 except sceneName takes newName; the SceneItem object itself is
        // left unchanged.
        json.addProperty("sceneName", newName);
        json.addProperty("fileMd5", sceneItem.getFileMd5());
        json.addProperty("fileFormat", sceneItem.getFileFormat());
        Observable<BaseResponse<SOSceneItem>> request = getApiService().saveScene(ColorUtils.toRequestBody(json.toString()));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<String> deleteScene2(String sceneId) {


        // sceneId travels as the sceneUniId query parameter of a GET request.
        Observable<BaseResponse<String>> request = getApiService().deleteScene(sceneId);
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<List<SOGroupInfo>> getUserGroupList2() {
        Observable<BaseResponse<List<SOGroupInfo>>> request = getApiService().getUserGroupList();
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<List<InsideIcon>> loadSceneIcons() {
        Observable<BaseResponse<List<InsideIcon>>> request = getApiService().loadSceneIcon();
        // ResponseMapper is applied before RxHelper.wrap here, the reverse of most methods;
        // getBindUserListByMacAddress2, getMyBindDevices2, bindToAlexa2, shareDevice2 and
        // checkAppUpdate do the same.
        return RxHelper.wrap(request.map(new ResponseMapper()));
    }

    public static Observable<SOGroupInfo> addUserGroup2(SOAddGroup group) {

        String postJson = JsonUtil.getInstance().toJson(group);
        Observable<BaseResponse<SOGroupInfo>> request = getApiService().addUserGroup(ColorUtils.toRequestBody(postJson));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<SynchronizeGroupScene> batchGroupScene2(SynchronizeGroupScene scene) {

        String postJson = JsonUtil.getInstance().toJson(scene);
        Observable<BaseResponse<SynchronizeGroupScene>> request = getApiService().batchGroupScene(ColorUtils.toRequestBody(postJson));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }


    public static Observable<SOGroupInfo> updateGroupAndDevices2(SOGroupAddDelete group) {
        String jsonString = JsonUtil.getInstance().toJson(group);
        Observable<BaseResponse<SOGroupInfo>> request = getApiService().updateGroupAndDevices(ColorUtils.toRequestBody(jsonString));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }


    public static Observable<Boolean> deleteUserGroup2(String groupId) {
        Observable<BaseResponse<Boolean>> request = getApiService().deleteUserGroup(groupId);
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<WidgetResponse> manipulateGroup(String groupUniId, boolean on) {

        JsonObject json = new JsonObject();
        json.addProperty("groupUniID", groupUniId);
        // manipulation is a JSON boolean taken from on, e.g.
        // {"groupUniID":"g1","manipulation":true}.
        json.addProperty("manipulation", on);
        Observable<BaseResponse<WidgetResponse>> request = getApiService().manipulationGroup(ColorUtils.toRequestBody(json.toString()));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }


    public static Observable<WidgetResponse> manipulateScene(String sceneUniID) {

        JsonObject json = new JsonObject();
        // Only the scene id is sent, e.g. {"sceneUniID":"s1"}.
        json.addProperty("sceneUniID", sceneUniID);

        Observable<BaseResponse<WidgetResponse>> request = getApiService().manipulationScene(ColorUtils.toRequestBody(json.toString()));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<List<SOUserAccount>> getBindUserListByMacAddress2(String macAddress) {
        Observable<BaseResponse<List<SOUserAccount>>> request = getApiService().getBindUserListByMacAddress(macAddress);
        return RxHelper.wrap(request.map(new ResponseMapper()));
    }


    public static Observable<Boolean> removeDevice2(String macAddress) {

        Observable<BaseResponse<Boolean>> request = getApiService().removeDevice(macAddress);
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<Boolean> removeBindUserItem2(String macAddress, String removeUniId) {
        // Both arguments become query parameters, with removeUniId sent as bindedUniID.
        Observable<BaseResponse<Boolean>> request = getApiService().removeBindUserItem(macAddress, removeUniId);
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static void resetSocketSuccess(String uniId) {
        Observable<BaseResponse<Boolean>> request = getApiService().resetSocketSuccess(uniId);
        // Subscribes on its own and returns nothing: the result is ignored and errors are only
        // printed. The chain is untyped, so the lambda arguments arrive as Object and need casts.
        RxHelper.wrap(request).map(new ResponseMapper()).subscribe(b -> {
        }, err -> {
            ((Throwable) err).printStackTrace();
        });
    }

    public static void reportUpgradeSuccess(String uniId) {
        Observable<BaseResponse<Boolean>> request = getApiService().upgradeSuccess(uniId);
        // Unlike resetSocketSuccess, the success value is handed to onUpgradeReported; errors are
        // still only printed.
        RxHelper.wrap(request).map(new ResponseMapper()).subscribe(b -> {
            onUpgradeReported((Boolean) b);
        }, err -> {
            ((Throwable) err).printStackTrace();
        });
    }

    private static void onUpgradeReported(Boolean b) {
    }


    public static Observable<SOOTACheckCode> genCheckCode2(ModuleDetailInfo moduleDetailInfo) {
        // The module is serialized, reparsed into an org.json object, and extended with appSys
        // "Android" and appVer set to the SDK level as text, e.g. API level 33 gives "33".
        String jsonString = JsonUtil.getInstance().toJson(moduleDetailInfo);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            jsonObject.put("appSys", "Android");
            jsonObject.put("appVer", Build.VERSION.SDK_INT + "");
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON failure the method returns null instead of an Observable, so callers must
            // check for null before subscribing.
            return null;
        }
        Observable<BaseResponse<SOOTACheckCode>> request = getApiService().genCheckCode(ColorUtils.toRequestBody(jsonObject.toString()));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }


    public static Observable<SOUpdateInfo> checkNewVer2(ModuleDetailInfo moduleItem) {
        // Unlike genCheckCode2, the module is sent exactly as serialized, with no app fields
        // added.
        String jsonString = JsonUtil.getInstance().toJson(moduleItem);
        Observable<BaseResponse<SOUpdateInfo>> request = getApiService().checkNewVer(ColorUtils.toRequestBody(jsonString));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }


    public static void reportError2(String uniId, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("uniID", uniId);
        json.addProperty("errorMessage", message);
        // The body looks like {"uniID":"u1","errorMessage":"timeout"}; the result goes to
        // onErrorReported and failures are only printed.
        Observable<BaseResponse<Boolean>> request = getApiService().reportError(ColorUtils.toRequestBody(json.toString()));
        RxHelper.wrap(request).map(new ResponseMapper()).subscribe(b -> {
            onErrorReported((Boolean) b);
        }, err -> {
            ((Throwable) err).printStackTrace();
        });
    }

    private static void onErrorReported(Boolean b) {
    }

    /**
     * Success path of waitForResponse. It overwrites the preset failure values with the delivered
     * payload, code 0 and an empty message.
     */
    private static void storeResponse(BaseResponse test, Object bdata) {

        test.data = bdata;
        test.code = 0;
        test.msg = "";
    }

    // Blocks the calling thread until one of the subscriber callbacks has run.
    private static BaseResponse waitForResponse(Observable observable) throws InterruptedException {
        // A count of one means whichever callback runs first releases await.
        final CountDownLatch done = new CountDownLatch(1);
        // Preset to a failure (code 400, a fixed message, no data), so the result reads as failed
        // unless a callback overwrites it.
        final BaseResponse test = new BaseResponse<>();
        test.data = null;
        test.code = 400;
        test.msg = "未知错误";

        // Subscribing starts the request. Both callbacks write into the same response object and
        // then release this call's latch.
        observable.subscribe(
                bdata -> {
                    storeResponse(test, bdata);
                    done.countDown();
                },
                new ErrorConsumer() {
                    @Override
                    public void onRequestError(RequestErrorException error) {
                        // The error's own code and message replace the preset 400 and message, so
                        // callers see what the request actually reported.
                        test.code = error.getCode();
                        test.msg = error.getMessage();
                        done.countDown();
                    }
                });

        // Returns the object the callbacks filled in once one of them has released the latch.
        done.await();
        return test;
    }

    public static CommandResult sendCommandsSync(List commands) {
        // Returned as constructed when the list is empty or the wait is interrupted, so in those
        // cases neither success nor error is set on it.
        CommandResult bleResult = new CommandResult();
        try {
            // An empty list sends no request at all.
            if (commands.size() > 0) {
                Observable<Boolean> observable = sendCommandBatch2(commands);
                // Blocks the current thread until the batch request succeeds or fails.
                BaseResponse data = waitForResponse(observable);
                // If the filled-in response does not report success, its code and message, whether
                // from the error path or the preset values, are copied into the CommandResult.
                if (!data.isSuccess()) {
                    bleResult.setError(data.code, data.msg);
                } else {
                    bleResult.setSuccess("true");
                }

            }
        } catch (InterruptedException e) {
            // An interrupted wait is only printed, and the untouched CommandResult is returned.
            e.printStackTrace();
        }
        return bleResult;
    }

    public static Observable<Boolean> sendCommandBatch2(List commands) {
        // The list is placed under the key dataCommandItems, giving {"dataCommandItems":[...]},
        // with each element serialized by JsonUtil.
        Map<String, List> map = new HashMap<>();
        map.put("dataCommandItems", commands);

        String jsonString = JsonUtil.getInstance().toJson(map);
        Observable<BaseResponse<Boolean>> request = getApiService().sendCommandBatch(ColorUtils.toRequestBody(jsonString));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<String> sendRequestCommand2(String macAddress, byte[] request, int responseCount) {

        JsonObject json = new JsonObject();
        json.addProperty("macAddress", macAddress);
        // The raw request bytes travel as hex text from HexUtils, and responseCount is sent as a
        // JSON number.
        json.addProperty("hexData", HexUtils.bytesToHex(request));
        json.addProperty("responseCount", responseCount);
        Observable<BaseResponse<String>> call = getApiService().sendRequestCommand(ColorUtils.toRequestBody(json.toString()));
        return RxHelper.wrap(call).map(new ResponseMapper());
    }

    public static Observable<String> sendMqttCommand(String mac, byte[] request, int responseLength)
    {
        // Observable.create defers the work, so each subscription sends a fresh MQTT command;
        // values and errors reach the caller through CommandResponseListener via this emitter.
        return Observable.create(emitter -> {
            dispatchMqttCommand(mac, request, responseLength, emitter);
        });
    }

    private static void dispatchMqttCommand(String mac, byte[] request, int responseLength, ObservableEmitter<String> emitter) {
        // One command carries the request as hex. The listener later accepts replies only from
        // this same MAC whose decoded length is responseLength bytes.
        MqttCommand command = new MqttCommand(mac, HexUtils.bytesToHex(request));
        // The use case is fetched from ServiceRegistry on each call.
        MqttControlUseCase useCase = ServiceRegistry.getInstance().get(MqttControlUseCase.class);
        useCase.sendWithCallback(Collections.singletonList(command), new CommandResponseListener(mac, responseLength, emitter) );
    }

    public static Observable<SOModuleItem> getSingleDeviceState2(String fromApp, String macAddress) {

        Observable<BaseResponse<SOModuleItem>> request = getApiService().getSingleDeviceState(fromApp, macAddress);
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<List<SOModuleItem>> getMyBindDevices2() {

        Observable<BaseResponse<List<SOModuleItem>>> request = getApiService().getMyBindDevices();
        return RxHelper.wrap(request.map(new ResponseMapper()));
    }

    public static Observable<String> getAuthCode2() {

        Observable<BaseResponse<String>> request = getApiService().getAuthCode();
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<Boolean> linkAlexa(String os, String opCode) {
        JsonObject json = new JsonObject();
        json.addProperty("os", os);
        // opCode is sent under the key code, alongside os.
        json.addProperty("code", opCode);

        Observable<BaseResponse<Boolean>> request = getApiService().linkToAlexa(ColorUtils.toRequestBody(json.toString()));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<AlexaUrlResponse> bindToAlexa2(AlexaRequest request) {
        String jsonString = JsonUtil.getInstance().toJson(request);
        Observable<BaseResponse<AlexaUrlResponse>> call = getApiService().bindToAlexa(ColorUtils.toRequestBody(jsonString));
        return RxHelper.wrap(call.map(new ResponseMapper()));
    }

    public static Observable<Boolean> shareDevice2(SoShareDeviceDetail moduleDetailInfo) {
        String jsonString = JsonUtil.getInstance().toJson(moduleDetailInfo);
        Observable<BaseResponse<Boolean>> request = getApiService().shareDevice(ColorUtils.toRequestBody(jsonString));
        return RxHelper.wrap(request.map(new ResponseMapper()));
    }

    public static Observable<Boolean> closeRemoteController2(String macAddress) {

        Observable<BaseResponse<Boolean>> request = getApiService().closeRemoteController(macAddress);
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<Boolean> postUpdateDeviceName2(SODeviceNameInfo info) {
        // The single rename is wrapped in a list, giving {"devices":[info]}.
        ArrayList<SODeviceNameInfo> list = new ArrayList<>();
        list.add(info);
        Map<String, ArrayList<SODeviceNameInfo>> map = new HashMap<>();
        map.put("devices", list);

        String jsonString = JsonUtil.getInstance().toJson(map);
        Observable<BaseResponse<Boolean>> request = getApiService().postUpdateDeviceName(ColorUtils.toRequestBody(jsonString));
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<Boolean> unbindAlexa2() {
        Observable<BaseResponse<Boolean>> request = getApiService().unbindAlexa();
        return RxHelper.wrap(request).map(new ResponseMapper());
    }

    public static Observable<SoAppUpdateInfo> checkAppUpdate(SoAppUpdateDetail detail) {
        String jsonString = JsonUtil.getInstance().toJson(detail);
        Observable<BaseResponse<SoAppUpdateInfo>> request =  getApiService().loadUpdate(ColorUtils.toRequestBody(jsonString));
        return RxHelper.wrap(request.map(new ResponseMapper()));
    }

    public static Observable<Boolean> bindModule(SOModuleItem module, String securityID, String opType) {

        SOBindModuleItem soBindModuleItem = new SOBindModuleItem();
        // The module's deviceName is copied into moduleFriendlyName, and the module itself is
        // nested in the body.
        soBindModuleItem.moduleFriendlyName = module.deviceName;
        soBindModuleItem.module = module;
        soBindModuleItem.opType = opType;
        boolean bAES = false;
        // TextUtils.isEmpty treats null and "" alike, so either one sends the plain bind request
        // without securityID; any other value is added to the body and selects the AES endpoint.
        if (!TextUtils.isEmpty(securityID)) {
            soBindModuleItem.securityID = securityID;
            bAES = true;
        }

        String jsonString = JsonUtil.getInstance().toJson(soBindModuleItem);
        RequestBody requestBody = ColorUtils.toRequestBody(jsonString);
        // Both branches send the same serialized body. Only the endpoint differs, and only the
        // plain endpoint carries the https header.
        if (bAES) {
            Observable<BaseResponse<Boolean>> request = getApiService().bindToMeWithModelAES(requestBody);
            return RxHelper.wrap(request).map(new ResponseMapper());
        } else {
            Observable<BaseResponse<Boolean>> request = getApiService().bindMeWithModuleItem(requestBody);
            return RxHelper.wrap(request).map(new ResponseMapper());
        }

    }
}
