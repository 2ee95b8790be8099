/*
 * Downloads scene icons and scene images as Bitmaps and uploads scene images, all through a
 * Retrofit interface obtained from ServiceFactory on each call. Each download observable goes
 * through applySchedulers and is then mapped by a decode helper, which reads the raw body, decodes
 * it with BitmapFactory and stores a successful result in the image cache under the supplied md5
 * in the app's pictures directory. The upload sends the file as a multipart part built by
 * ColorUtils.createPart and unwraps the server's BaseResponse into the updated SOSceneItem.
 */
package com.welrerio.wifi.WebService;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrerio.wifi.Common.App;
import model.BaseResponse;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import network.ColorUtils;
import network.ResponseMapper;
import rx.RxHelper;
import network.ServiceFactory;

import app.user.AppSettings;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * 提供指定场景的图片服务
 * 包裹{@link PictureService.PictureServiceInterface}
 */
public abstract class PictureService extends RxHelper {

    /**
     * 下载场景iconUrl对应的图片
     *
     * @param iconMd5: IconUrl对应的md5
     */
    public static Observable<Bitmap> fetchSceneIcon(String iconMd5) {
        Observable<ResponseBody> observable = PictureService
                .getService()
                .downloadSceneIcon(iconMd5);

        // Decoding happens inside map, so an IOException or RequestErrorException thrown by
        // decodeIconResponse is delivered to the subscriber as an error instead of a Bitmap.
        return applySchedulers(observable)
                .map(responseBody -> decodeIconResponse(iconMd5, (ResponseBody) responseBody));
    }

    /**
     * Only sceneId is sent to the server, as the sceneUniId query; imageMd5 is used only as the
     * cache key for the decoded image.
     */
    public static Observable<Bitmap> fetchSceneImage(String sceneId, String imageMd5) {
        Observable<ResponseBody> observable = PictureService.getService()
                .downloadSceneImg(sceneId);

        return applySchedulers(observable)
                .map(responseBody -> decodeImageResponse(imageMd5, (ResponseBody) responseBody));
    }

    private static PictureServiceInterface getService() {
        return ServiceFactory
                .getInstance()
                .createService(PictureServiceInterface.class);
    }

    private static Bitmap decodeIconResponse(String iconMd5, ResponseBody responseBody) throws IOException {
        MediaType mediaType = responseBody.contentType();
        // Only a body whose content type contains "octet-stream" is decoded; a missing content
        // type also falls through to the 40007 error.
        if (mediaType != null && mediaType.toString().contains("octet-stream")) {
            //返回的就是图片，二进制数据，将其转换成bitmap
            byte[] data = responseBody.bytes();
            // An empty body skips decoding and ends in the 40007 error below, just like a
            // non-binary content type.
            if (data.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Bytes that BitmapFactory cannot decode give null, which is returned without
                // being cached.
                if (null != bitmap) {
                    AppSettings.getImageCache().saveImage(iconMd5, bitmap, App.getInstance().getPicturesDir());
                }

                return bitmap;
            }
        }
        throw new RequestErrorException(40007, "下载图片失败");
    }

    /**
     * Same steps as decodeIconResponse, except that the cache key is the image md5 rather than the
     * icon md5.
     */
    private static Bitmap decodeImageResponse(String imageMd5, ResponseBody responseBody) throws IOException {
        MediaType mediaType = responseBody.contentType();
        if (mediaType != null && mediaType.toString().contains("octet-stream")) {
            //返回的就是图片，二进制数据，将其转换成bitmap
            byte[] data = responseBody.bytes();
            if (data.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (null != bitmap) {
                    AppSettings.getImageCache().saveImage(imageMd5, bitmap, App.getInstance().getPicturesDir());
                }

                return bitmap;
            }
        }
        throw new RequestErrorException(40007, "下载图片失败");
    }

    /**
     * 上传场景图片
     *
     * @param sceneUniId: 上传的图片对应的sceneUniId
     * @param imgFile: 需要上传的图片
     * @param imgMd5: 图片的md5
     * @param fileFormat: 图片格式
     * @return : 返回服务器更新后的场景
     */
    public static Observable<SOSceneItem> uploadSceneImage(String sceneUniId, File imgFile, String imgMd5, String fileFormat) {
        // The md5 and format travel twice: as query parameters and inside the multipart part that
        // ColorUtils.createPart builds from the file.
        Observable<BaseResponse<SOSceneItem>> observable = PictureService.getService()
                .uploadSceneImg(sceneUniId, imgMd5, fileFormat, ColorUtils.createPart(imgFile, imgMd5, fileFormat));

        // ResponseMapper maps each BaseResponse<SOSceneItem> to its SOSceneItem, so callers
        // receive the updated scene directly.
        return applySchedulers(observable)
                .map(new ResponseMapper());
    }

    /**
     * The endpoint paths are relative and are resolved against the Retrofit setup behind
     * ServiceFactory; the upload's second parameter is sent as the fileMd5 query.
     */
    public interface PictureServiceInterface {
        /**
         * 下载iconMd5对应的图片
         * @param iconUrl: icon的md5
         */
        @GET("downloadSceneIcon/ZGBLE")
        Observable<ResponseBody> downloadSceneIcon(@Query("iconMd5") String iconUrl);

        @GET("downloadSceneImg/ZGBLE")
        Observable<ResponseBody> downloadSceneImg(@Query("sceneUniId") String sceneUniId);

        /**
         * 上传场景的图片
         */
        @Multipart
        @POST("uploadSceneImg/ZGBLE")
        Observable<BaseResponse<SOSceneItem>> uploadSceneImg(@Query("sceneUniId") String sceneUniId,
                                                             @Query("fileMd5") String simpleTest,
                                                             @Query("fileFormat") String fileFormat,
                                                             @Part MultipartBody.Part file);
    }
}
