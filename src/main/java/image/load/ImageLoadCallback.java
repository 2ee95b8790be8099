/*
 * Callback for an image load: success delivers a bitmap with extra data, and failure delivers the
 * exception.
 */
package image.load;

import android.graphics.Bitmap;

import app.export.Rgb;

public interface ImageLoadCallback {
  void onLoaded(Bitmap bitmap, Rgb rgb, String version, String s);
  void onFailure(Exception e);
}
