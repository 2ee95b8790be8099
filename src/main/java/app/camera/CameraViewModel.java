package app.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.welrerio.wifi.activity.NewCamera.Model.DeviceLocation;
import com.welrerio.wifi.activity.NewCamera.Model.WaveTypeEnum;

import java.util.HashMap;
import java.util.List;

import app.user.AppSettings;

/**
 * Shared by the placement screen and the camera screen of one activity: the devices' places, the
 * wave level, and the colour each device should show for the latest camera frame.
 */
public class CameraViewModel extends ViewModel {
    /** The share of the frame, per side, averaged around a device's place. */
    static final float SAMPLE_SIZE = 0.1f;

    public boolean locationsSaved;
    public final MutableLiveData<HashMap<DeviceLocation, Integer>> colorsData = new MutableLiveData<>();
    public final MutableLiveData<WaveTypeEnum> waveType = new MutableLiveData<>(
            WaveTypeEnum.fromValue(AppSettings.getInstance().getInt("WAVE_SIGNAL", WaveTypeEnum.Wave_Mid.getValue())));
    public final MutableLiveData<List<DeviceLocation>> deviceLocations = new MutableLiveData<>();
    private boolean meshMode;

    public void setMeshMode(boolean meshMode) {
        this.meshMode = meshMode;
    }

    /** Mesh devices take the colour with a wave speed (see getSegments) instead of a plain colour. */
    public boolean isSegmented() {
        return meshMode;
    }

    /** The wave level, sent as the speed of the colour command. */
    public int getSegments() {
        return waveType.getValue().getValue();
    }

    /**
     * Gives every placed device the average colour of the frame around its place. As the focus
     * crop, the frame's axes are swapped: the place's x runs down the rows and its y along the
     * columns. Devices on the ground take the last column, those on the ceiling the first.
     */
    public void processFrame(Bitmap bitmap) {
        List<DeviceLocation> locations = deviceLocations.getValue();
        if (locations == null) {
            return;
        }
        HashMap<DeviceLocation, Integer> colors = new HashMap<>();
        for (DeviceLocation location : locations) {
            float y = location.getPositionY();
            if (location.getHighType() == DeviceLocation.HighTypeEnum.High_Ground) {
                y = 1f;
            } else if (location.getHighType() == DeviceLocation.HighTypeEnum.High_Ceiling) {
                y = 0f;
            }
            colors.put(location, averageColor(bitmap, y, location.getPositionX()));
        }
        colorsData.postValue(colors);
    }

    /** The average colour of the square around the given fractions of width and height. */
    static int averageColor(Bitmap bitmap, float fx, float fy) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int half = Math.max(1, Math.round(Math.min(w, h) * SAMPLE_SIZE / 2));
        int cx = Math.round(Math.max(0f, Math.min(1f, fx)) * (w - 1));
        int cy = Math.round(Math.max(0f, Math.min(1f, fy)) * (h - 1));
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = Math.max(0, cx - half); x <= Math.min(w - 1, cx + half); x++) {
            for (int y = Math.max(0, cy - half); y <= Math.min(h - 1, cy + half); y++) {
                int pixel = bitmap.getPixel(x, y);
                r += Color.red(pixel);
                g += Color.green(pixel);
                b += Color.blue(pixel);
                n++;
            }
        }
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }
}
