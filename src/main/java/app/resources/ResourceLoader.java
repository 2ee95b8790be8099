/*
 * Reads app assets and drawable resources through the given Android Context. readAssetText returns
 * an asset's text and loadDrawableBytes returns a drawable's raw bytes looked up by name; both log
 * and return null on any exception.
 */
package app.resources;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceLoader {
    private Context context;

    // Constructor
    public ResourceLoader(Context context) {
        this.context = context;
    }

    // Utility method to get resource ID
    private int getDrawableId(String resourceName) {
        // getIdentifier returns 0 when no drawable with that name exists in this package.
        return this.context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }


    /**
     * Lines are appended without separators, so a file holding "a" and "b" on two lines yields
     * "ab"; a missing file or read error yields null.
     */
    public String readAssetText(String filePath) {
        try {
            InputStream is = this.context.getAssets().open(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            return builder.toString();
        } catch (Exception e) {
            Log.e("FileManager", "Error reading JSON file from assets: " + e.getMessage());
            return null;
        }
    }

    // Method to load the drawable/raw GIF file
    public byte[] loadDrawableBytes(String resourceName) {
        try {
            int resourceId = getDrawableId(resourceName);
            // An unknown name gives 0, so null is returned before any stream is opened.
            if (resourceId == 0) {
                return null;
            }

            InputStream inputStream = context.getResources().openRawResource(resourceId);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            int buffer;
            byte[] temp = new byte[2048];
            // read returns up to 2048 bytes or -1 at end; writing only that count means a
            // 5000-byte file is copied as 2048, 2048 and 904 bytes.
            while ((buffer = inputStream.read(temp)) != -1) {
                byteArrayOutputStream.write(temp, 0, buffer);
            }

            byte[] gifData = byteArrayOutputStream.toByteArray();

            inputStream.close();
            byteArrayOutputStream.close();

            Log.i("AndroidFileManager", "loadDrawableFile gifData: " + gifData.length);

            return gifData;
        } catch (Exception e) {
            // Any failure while opening or reading ends here with null, and the streams are not
            // closed on this path.
            Log.e("TAG", "loadDrawableFile error: " + e.getMessage());
            return null;
        }
    }

}
