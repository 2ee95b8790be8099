/*
 * Builds OkHttp request bodies: JSON text sent as application/json in UTF-8, and an image file
 * sent as a multipart form part.
 */
package network;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/** Request bodies for the cloud calls: JSON text, and an image file as a multipart part. */
public class ColorUtils {

    public static RequestBody toRequestBody(String json) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    }

    /** The part is named "file"; its file name is the md5 plus the format as extension. */
    public static MultipartBody.Part createPart(File file, String md5, String format) {
        RequestBody body = RequestBody.create(MediaType.parse("image/" + format), file);
        // For example, md5 "ab12" and format "png" give the file name ab12.png with the type
        // image/png.
        return MultipartBody.Part.createFormData("file", md5 + "." + format, body);
    }
}
