/*
 * Shows the ten scene slots stored on an LED controller, previews a chosen scene image, streams
 * that image to the strip row by row, and saves, selects or deletes slots. Device state and the
 * slot list come from a remote web service when the device is reachable only remotely, and from a
 * direct LAN socket otherwise. Both paths end in parseSceneList, which fills the ThumbnailSlot map
 * and starts a thumbnail load for each stored slot. While a scene bitmap is set, PixelScanTask
 * loops on a worker HandlerThread, reading one bitmap row per pass and handing it to streamPixels,
 * which builds a frame sized to the device's pixel count. stopPreview tears down that thread, its
 * handler and the LAN connection, so a preview can only restart after startBitmapThread runs
 * again. Seek bars and slot taps send a short select packet that also carries speed and
 * brightness.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import util.HexUtils;
import app.util.ColorUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Unbinder;

import com.welrerio.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.ControllerClient;
import com.welrerio.wifi.COMM.LedCommandClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.COMM.Protocol.TimerCommands;
import app.user.AppPreferences;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.WelrerioService;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.NewSymphony.ScenesEditActivity;
import upload.SceneFileUploader;
import com.welrerio.wifi.activity.NewSymphony.view.CircleRouteView;
import com.welrerio.wifi.activity.NewSymphony.view.ColorBar;

import common.ApiResult;
import remote.ErrorConsumer;
import rx.RxHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SceneModeFragment extends BaseFragment {
    private Unbinder unbinder;
    @BindView(R.id.crv)
    CircleRouteView crv;
    @BindView(R.id.iv1)
    ImageView iv1;
    @BindView(R.id.iv2)
    ImageView iv2;
    @BindView(R.id.iv3)
    ImageView iv3;
    @BindView(R.id.iv4)
    ImageView iv4;
    @BindView(R.id.iv5)
    ImageView iv5;
    @BindView(R.id.iv6)
    ImageView iv6;
    @BindView(R.id.iv7)
    ImageView iv7;
    @BindView(R.id.iv8)
    ImageView iv8;
    @BindView(R.id.iv9)
    ImageView iv9;
    @BindView(R.id.iv10)
    ImageView iv10;
    @BindView(R.id.cb)
    ColorBar cb;

    @BindView(R.id.sb_light)
    SeekBar sb_light;

    @BindView(R.id.sb_speed)
    SeekBar sb_speed;

    @BindView(R.id.tv_unAble)
    TextView tv_unAble;

    /**
     * Code of the scene most recently handed back by the scene editor. promptSaveOrEmpty refuses
     * to save while it is null or empty, and confirmDelete replays its preview after a delete.
     */
    private String sceneMd5;

    /**
     * Per-slot state. loaded is true when the device reports a code that is not all 0xFF bytes,
     * sceneCode holds those ten bytes as a string, and thumbnail keeps the full-size bitmap that
     * showSlotPreview draws.
     */
    class ThumbnailSlot {
        public int slotIndex;
        public boolean loaded = false;
        public ImageView imageView;
        public Bitmap thumbnail;
        public String sceneCode;
    }

    /**
     * Keyed 0 to 9, matching both the iv1 to iv10 views and the slot order in the device's scene
     * list.
     */
    private SparseArray<ThumbnailSlot> thumbSlots;


    //图片本地存储路径
    private File picturesDir;

    /**
     * Worker thread whose looper runs PixelScanTask; startBitmapThread replaces it and stopPreview
     * quits it.
     */
    private HandlerThread workerThread;

    /**
     * Posts scanTask onto workerThread. It is null after stopPreview, and that ends the scan loop,
     * because PixelScanTask reposts itself only through a non-null handler.
     */
    private Handler handler;

    /**
     * Request code for the scene editor; onActivityResult also checks the result codes 22222 and
     * 33333 under it.
     */
    private final int requestCode = 11111;

    /**
     * Marks a frame as in flight, so a scan pass that arrives meanwhile drops its row instead of
     * issuing another request.
     */
    private AtomicBoolean sending = new AtomicBoolean(false);

    /**
     * Starts at 300 and is replaced by the device's reported count in loadDeviceState or
     * applyDeviceState; it sizes every stream frame.
     */
    private float pixelCount = 300;//像素点数量

    /**
     * LAN command connection. sendBytes, streamPixels or sendDeleteScene create it on first use,
     * and stopPreview and onDestroyView drop it.
     */
    private LedCommandClient connection;

    //速度相关
    private int scrollStep;

    //正在播放的场景图
    private Bitmap sourceBitmap = null;

    /**
     * Row of sourceBitmap that the next scan pass reads; it advances by scrollStep and wraps to 0
     * at the bitmap height.
     */
    private int scanRow = 0;

    /**
     * Set at the end of onViewCreated, so setUserVisibleHint reloads device state only once
     * deviceInfo and the listeners exist.
     */
    private boolean initialized;
    /**
     * Reusable row buffer, allocated once with the width of the first bitmap scanned.
     */
    private int[] rowPixels = null;

    /**
     * visible mirrors setUserVisibleHint and is checked by every scan pass. previewing turns true
     * on the first pass and makes the seek bars skip sending until stopPreview clears it.
     */
    private boolean visible = false;
    private boolean previewing = false;

    private BaseDeviceInfo deviceInfo;

    //默认缩略图
    private int[] sceneDrawables = {
            R.drawable.scene1,
            R.drawable.scene2,
            R.drawable.scene3,
            R.drawable.scene4,
            R.drawable.scene5,
            R.drawable.scene6,
            R.drawable.scene7,
            R.drawable.scene8,
            R.drawable.scene9,
            R.drawable.scene10,
    };


    /**
     * Inflates the layout, binds the views and builds one ThumbnailSlot per image view, each
     * unloaded with an empty code until parseSceneList fills it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_scene, null);
        unbinder = ButterKnife.bind(this, root);
        thumbSlots = new SparseArray<>();

        ImageView v[] = new ImageView[]{iv1, iv2, iv3, iv4, iv5, iv6, iv7, iv8, iv9, iv10};
        for (int i = 0; i < 10; i++) {
            ThumbnailSlot slot = new ThumbnailSlot();
            slot.slotIndex = i;
            slot.loaded = false;
            slot.imageView = v[i];
            slot.sceneCode = "";
            thumbSlots.put(i, slot);
        }

        return root;
    }

    /**
     * Stops the scan loop and the connection, then the route view and the colour bar. unbind comes
     * last because the calls above still use the bound views.
     */
    @Override
    public void onDestroyView() {
        stopPreview();
        crv.stop();
        cb.stop();
        crv.release();
        if (connection != null) {
            connection.clearConnection();
        }
        connection = null;
        unbinder.unbind();

        super.onDestroyView();
    }


    /**
     * Showing the tab restarts the route animation and the scan loop if a bitmap is already set
     * and, once initialized, reloads device state and the slot list. Hiding the tab stops both.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;
        if (isVisibleToUser) {
            if (sourceBitmap != null) {
                if (crv != null) {
                    crv.start();
                }
                if (handler != null) {
                    // Removing before posting keeps at most one scanTask queued, so repeated show
                    // events do not start parallel loops.
                    handler.removeCallbacks(scanTask);
                    handler.post(scanTask);
                }
            }
            if (initialized)
                loadDeviceState((Ctrl_Mini_RGB_Symphony_new_0xa2) deviceInfo);
        } else {
            if (crv != null) {
                crv.stop();
            }
            if (handler != null) {
                handler.removeCallbacks(scanTask);
            }
        }
    }



    /**
     * 全局规定发送场景
     */

    private void sendScene(int position) {

        // Builds a 5-byte select packet: type 0x57, slot index, speed, brightness, then a checksum
        // over the first four bytes. Position -1, which the seek bars send, becomes 0xFF. Every
        // other value, like speed and brightness, contributes only element 0 of
        // HexUtils.intToBytes.
        byte[] packet = new byte[5];//最终的字节数组

        byte[] bPosition = HexUtils.intToBytes(position);

        int procNum = sb_light.getProgress();

        byte[] bLight = HexUtils.intToBytes(procNum);

        int speedNum = sb_speed.getProgress();

        byte[] bSpeed = HexUtils.intToBytes(speedNum);

        packet[0] = (byte) 0x57; // Command Type
        if (position == -1) {
            packet[1] = (byte) 0xFF; // 编号
        } else {
            packet[1] = bPosition[0]; // 编号
        }

        packet[2] = bSpeed[0]; // 速度

        packet[3] = bLight[0]; // 亮度
        packet[4] = ProtocolCommands.checksum(packet, 4); // Sum

        Observable<?> preparingObservable;
        Consumer<Object> nextAction;
        ErrorConsumer errorListener;
        // A remote-only device gets the packet as a hex string through the batch command service,
        // with a loading dialog that onSendDone or the error handler dismisses. Otherwise the
        // packet goes over the LAN on RxHelper's schedulers, and a successful send ends the
        // preview through onSendFinished.
        if (deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            //云端
            getTabActivity().updateLoadingDialog(getString(R.string.txt_Loading));
            ArrayList<SODataCommandItem> items = new ArrayList();
            {
                SODataCommandItem item = new SODataCommandItem();
                item.macAddress = deviceInfo.getMacAddress();
                item.hexData = HexUtils.bytesToHex(packet);

                items.add(item);
            }
            preparingObservable = WelrerioService.sendCommandBatch2(items);
            nextAction = o -> onSendDone((Boolean) o);
            errorListener = new ErrorConsumer() {
                @Override
                public void onRequestError(RequestErrorException ex) {
                    getTabActivity().dismissLoadingDialog();
                }
            };

        } else {
            //局域网
            preparingObservable = RxHelper.applySchedulers(Observable.create(e -> sendBytes(packet, e)));
            nextAction = o -> onSendFinished(o);
            errorListener = new ErrorConsumer() {
                @Override
                public void onRequestError(RequestErrorException ex) {
                }
            };
        }

        preparingObservable.subscribe(nextAction, errorListener);
    }

    private void onSendDone(Boolean o) {
        getTabActivity().dismissLoadingDialog();
    }

    /**
     * Opens the LAN connection on first use from the client that ConnectionManager holds for this
     * device, then sends without reading a reply. It emits true only when a connection exists;
     * with none it emits nothing, so onSendFinished is not reached.
     */
    private void sendBytes(byte[] command, ObservableEmitter emitter) {
        if (connection == null) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client != null) {
                connection = new LedCommandClient(client.getIp(), client);
            }
        }
        if (connection != null) {
            connection.sendCommand(command);
            emitter.onNext(true);
        }

    }

    /**
     * A successful select send ends the streamed preview and clears previewing, which lets the
     * seek bars send again.
     */
    private void onSendFinished(Object obj) {
        stopPreview();
    }

    /**
     * One pass of the streaming loop, run on workerThread: copy row scanRow of sourceBitmap into
     * rowPixels, advance, stream the row, then repost. Each pass reposts right after streamPixels
     * returns, so the time a frame send takes sets the pace. With a 500-row bitmap and scrollStep
     * 2, a full sweep takes 250 passes before scanRow wraps.
     */
    private class PixelScanTask implements Runnable {
        @Override
        public void run() {
            if (!visible) {
                return;
            }
            if (sourceBitmap == null) {
                return;
            }
            if (rowPixels == null) {
                rowPixels = new int[sourceBitmap.getWidth()];
            }

            // A read failure is only logged. scanRow then stays put, and the previous contents of
            // rowPixels are streamed again.
            try {
                sourceBitmap.getPixels(rowPixels, 0, sourceBitmap.getWidth(), 0, scanRow, sourceBitmap.getWidth(), 1);
                scanRow += scrollStep;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The check runs after the increment, so the next read stays in range. For example,
            // with height 500 and step 2, row 498 is read, scanRow becomes 500 and wraps to 0.
            if (scanRow >= sourceBitmap.getHeight()) {
                scanRow = 0;
            }
            previewing = true;

            streamPixels(rowPixels);
            if (handler != null) {
                handler.post(scanTask);
            }
        }
    }

    private PixelScanTask scanTask = new PixelScanTask();

    //把一行像素作为一帧发送到设备
    private void streamPixels(int[] pixels) {
        if (pixels == null) {
            return;
        }

        // Drops this row while a previous frame is still marked in flight.
        if (sending.get()) {
            return;
        }
        sending.set(true);

        // Frame layout: type 0x53, two length bytes, three bytes per pixel, two pixel-count bytes
        // and a checksum, for a total of pixelCount*3+6. With 300 pixels that is 906 bytes: colour
        // data at 3 to 902, count at 903 and 904, and a checksum at 905 over everything before it.
        int length = (int) (pixelCount * 3) + 6;

        byte[] bytesLength = HexUtils.intToBytes(length);

        byte[] bytePixelCount = HexUtils.intToBytes((int) pixelCount);

        byte[] packet = new byte[length];
        packet[0] = (byte) 0x53; // Command Type
        packet[1] = bytesLength[1]; // params1
        packet[2] = bytesLength[0]; // params2

        // Samples the row evenly down to pixelCount LEDs. A 500-wide row with 300 LEDs gives
        // posStep 1.667, so LED 299 takes column 498. With more LEDs than columns posStep is below
        // 1 and columns repeat. The clamp keeps rounding from reaching past the last column.
        float posStep = pixels.length / pixelCount;

        int color;

        for (int index = 0, pos = 3; index < pixelCount; index++) {
            int offset = (int) (index * posStep);
            if (offset > pixels.length - 1) {
                offset = pixels.length - 1;
            }
            color = pixels[offset];
            // Each channel comes from the adjusted version of the source colour, and the byte cast
            // keeps the low 8 bits of the 0 to 255 value.
            packet[pos++] = (byte) Color.red(toVividColor(color)); // R
            packet[pos++] = (byte) Color.green(toVividColor(color)); // G
            packet[pos++] = (byte) Color.blue(toVividColor(color)); // B
        }

        // A null brightness bar means the view has been unbound, so the frame is built but not
        // sent.
        if (sb_light == null) {
            return;
        }

        // The pixel count uses the same element order as the length in the header.
        packet[packet.length - 3] = bytePixelCount[1];
        packet[packet.length - 2] = bytePixelCount[0];

        packet[packet.length - 1] = ProtocolCommands.checksum(packet, packet.length - 1);

        // The connection is opened on first use, as in sendBytes, and requestWithTimeout is given
        // 3000 as its timeout. Any exception is logged as a timeout and the flag is cleared, so
        // the next pass can send.
        try {
            if (connection == null) {
                ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
                if (client != null) {
                    connection = new LedCommandClient(client.getIp(), client);
                }
            }

            if (connection != null) {
                connection.requestWithTimeout(packet, 3000);
            }
            sending.set(false);
        } catch (Exception ex) {
            Log.e("return", "time out");
            sending.set(false);
        }
    }

    /**
     * Adjusts each colour in HSV before sending. A saturation above 0.2 goes through
     * ColorUtils.mapRange with the ranges 0.2 to 1.0 and 0.5 to 1.0 and is snapped to 1 at 0.95 or
     * more; a saturation of 0.2 or less is kept. A value below 0.2 becomes 0, which turns dim
     * pixels black.
     */
    private int toVividColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (hsv[1] > 0.2) {
            hsv[1] = ColorUtils.mapRange(0.2f, 1.0f, 0.5f, 1.0f, hsv[1]);
            if (hsv[1] >= 0.95) {
                hsv[1] = 1.0f;
            }
        }

        if (hsv[2] < 0.2) {
            hsv[2] = 0.0f;
        }

        return Color.HSVToColor(hsv);
    }


    /**
     * Loads the bitmap for a scene code. Four fixed codes use bundled drawables, and any other
     * code is read by AppPreferences.loadBitmap from picturesDir. On success it swaps the route
     * view's image and schedules the scan loop 200 ms later; a null bitmap changes nothing.
     * handler is used without a null check, so callers run startBitmapThread first, as
     * confirmDelete and onActivityResult do.
     */
    private void showScenePreview(String md5) {

        Bitmap bitmap = null;

        switch (md5) {
            case "012abcdef1":
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.symphony_bitmap1);
                break;
            case "012abcdef2":
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.symphony_bitmap2);
                break;
            case "012abcdef3":
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.symphony_bitmap3);
                break;
            case "012abcdef4":
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.symphony_bitmap4);
                break;
            default:
                bitmap = AppPreferences.getInstance().loadBitmap(md5, picturesDir);
                break;
        }
        if (bitmap != null) {
            cb.setVisibility(View.VISIBLE);
            crv.stop();
            crv.setBitmap(bitmap);
            crv.start();
            handler.removeCallbacks(scanTask);
            handler.postDelayed(scanTask, 200);
        }
    }


    /**
     * Shows a slot in the route view. If its thumbnail has loaded, that image shows with the
     * colour bar. Otherwise the one-based slot number shows and the colour bar is hidden, so slot
     * index 4 shows 5.
     */
    private void showSlotPreview(int slotIndex) {
        crv.stop();
        Bitmap bitmap = thumbSlots.get(slotIndex).thumbnail;
        if (bitmap != null) {
            cb.setVisibility(View.VISIBLE);
            crv.setBitmap(bitmap);
            crv.start();
        } else {
            crv.setShowNumber(slotIndex + 1);
            crv.start();
            cb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scales to exactly 500 by 500 whatever the aspect ratio, so a 1000 by 250 image gets factors
     * 0.5 and 2.0.
     */
    private Bitmap scaleTo500(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = 500;
        int newHeight = 500;

        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return bitmap;
    }

    /**
     * Parses the scene-list reply from either path. Byte 2 is the device's current slot, previewed
     * only if it is 0 to 9 as a signed byte. Slot codes are ten bytes each from offset 15, so slot
     * 9 reads bytes 105 to 114 and the reply needs at least 115 bytes; both queries ask for 116.
     */
    private void parseSceneList(byte[] content) {
        byte curIndex = content[2];
        if (curIndex >= 0 && curIndex <= 9) {
            showSlotPreview(curIndex);
        }

        for (int i = 0; i < 10; ++i) {
            byte[] sceneCodeBytes = new byte[10];
            System.arraycopy(content, i * 10 + 15, sceneCodeBytes, 0, 10);
            ThumbnailSlot slot = thumbSlots.get(i);
            slot.loaded = hasData(sceneCodeBytes);
            slot.sceneCode = new String(sceneCodeBytes);
            // A stored slot shows its default drawable at once, then loads its real thumbnail
            // through RxHelper's schedulers; an empty slot shows the recording icon.
            if (slot.loaded) {
                slot.imageView.setImageResource(sceneDrawables[slot.slotIndex]);
                Observable<Bitmap> o = Observable.create(emitter -> loadThumbnail(slot, emitter));

                RxHelper.applySchedulers(o).subscribe(
                        bitmap -> applyThumbnail(slot, content, bitmap), ex -> onThumbnailError(slot, ex));

            } else {
                slot.imageView.setImageResource(R.drawable.recording);
            }
        }
    }

    /**
     * True as soon as any byte differs from 0xFF; a code of ten 0xFF bytes marks an empty slot.
     */
    private boolean hasData(byte[] sceneCodeBytes) {//判断是否有数据
        for (byte b : sceneCodeBytes) {
            if (b != (byte) 0xFF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads the current sourceBitmap into slot curIndex under the given code, with the code
     * turned into bytes in the platform default charset. The progress dialog cannot be dismissed
     * by back or an outside tap, and its Cancel button stops the uploader. Success refreshes the
     * slot list and selects the new slot. Failure shows a notice whose callback offers to delete
     * that slot.
     */
    private void saveScene(int curIndex, String sceneCode) {

        final SceneFileUploader sender = new SceneFileUploader(sourceBitmap, curIndex, sceneCode.getBytes(), deviceInfo);

        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 水平进度条
        progressDialog.setIndeterminate(false);//设置ProgressDialog的进度条是否明确
        progressDialog.setMax(100); // 设置ProgressDialog 的进度条的最大值
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_cancel),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                        sender.cancel();
                    }
                });

        progressDialog.show();

        sender.setListener(new SceneFileUploader.Listener() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                // Refresh
                refreshScenes();
                sendScene(curIndex);
            }

            @Override
            public void onProgress(int progress) {
                progressDialog.setProgress(progress);
            }

            @Override
            public void onFailure(int curIndex) {
                progressDialog.dismiss();
                sender.cancel();
                getTabActivity().showNotice("", getString(R.string.str_save_error), b -> confirmDeleteScene(curIndex));
            }
        });

        sender.start();
    }


    /**
     * Gets the strip's pixel count before listing scenes. For a remote-only device the count comes
     * from the device info object. Otherwise the controller is queried over the LAN with 2500 as
     * the timeout, and applyDeviceState takes over. A failed query offers a retry that calls this
     * method again.
     */
    private void loadDeviceState(Ctrl_Mini_RGB_Symphony_new_0xa2 device) {
        if (deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            pixelCount = device.getPixelCount();//像素点数量的值
            refreshScenes();
        } else {
            getTabActivity().showLoadingDialog();
            Observable<Object> o = Observable.create(e -> queryDeviceState(e));
            RxHelper.applySchedulers(o).subscribe(result -> applyDeviceState(result),
                    new ErrorConsumer() {
                        @Override
                        public void onRequestError(RequestErrorException ex) {
                            getTabActivity().dismissLoadingDialog();
                            getTabActivity().showConfirmDialog("", getString(R.string.java_Do_you_want_try_again), retry -> retryLoad(device, retry));

                        }
                    });

        }
    }


    private void queryDeviceState(ObservableEmitter emitter) {
        emitter.onNext(TimerCommands.queryDeviceState(deviceInfo.getIpAddress(), 2500));
    }


    /**
     * The pixel count is rebuilt by HexUtils.bytesToInt from the low and high bytes, passed low
     * byte first.
     */
    private void applyDeviceState(Object result) {
        ApiResult pair = (ApiResult) result;
        pixelCount = HexUtils.bytesToInt(new byte[]{((DeviceState) pair.getData()).pixelCountLow,
                ((DeviceState) pair.getData()).pixelCountHigh});
        refreshScenes();
    }

    private void retryLoad(Ctrl_Mini_RGB_Symphony_new_0xa2 device, boolean ok) {
        if (ok) {
            loadDeviceState(device);
        }
    }


    //普通灯串删除情景
    private void sendDeleteScene(int idx, ObservableEmitter emitter) throws Exception {
        // Builds a 15-byte delete packet: type 0x56, slot index, twelve zero bytes and a checksum
        // over the first 14 bytes. Unlike sendBytes, it calls requestWithTimeout, and a missing
        // connection is reported as an error, so onDeleteError runs.
        byte[] temp = new byte[15];
        byte[] bPosition = HexUtils.intToBytes(idx);

        byte[] packet = temp;
        packet[0] = (byte) 0x56;
        packet[1] = bPosition[0]; // 编号

        for (int i = 2; i < 14; ++i) {
            packet[i] = 0;
        }

        packet[14] = ProtocolCommands.checksum(packet, 14);

        if (connection == null) {
            ControllerClient client = ConnectionManager.getCurrent().getClient(deviceInfo);
            if (client != null) {
                connection = new LedCommandClient(client.getIp(), client);
            }
        }

        if (connection != null) {
            connection.requestWithTimeout(packet, 3000);

            emitter.onNext(true);
        } else {
            emitter.onError(new Exception());
        }

    }


    //删除之后调用
    private void onDeleteSuccess(Object obj) {
        getTabActivity().dismissLoadingDialog();
        getTabActivity().showToastResId(R.string.delete_successful);
        // Reloads all ten slots so the list matches the device after the delete.
        refreshScenes();
    }

    //删除错误之后调用
    private void onDeleteError(Throwable throwable) {
        getTabActivity().dismissLoadingDialog();
        getTabActivity().showToastResId(R.string.delete_failed);
    }

    //远程查询场景列表之后调用
    private void onRemoteSceneLoaded(String hex) {//hex是远程返回的未解析数据
        // The remote service returns the reply as a hex string, which is converted back into the
        // byte layout that parseSceneList reads for LAN replies.
        getTabActivity().dismissLoadingDialog();
        byte[] content = HexUtils.hexToBytes(hex);
        parseSceneList(content);
    }

    /**
     * Opens a separate socket to the device rather than using connection. It checks port 5577 with
     * 3000 as the timeout, sends the local form of the scene query and reads a 116-byte reply. The
     * socket is released in finally, whether the read succeeds or throws, and an unreachable port
     * is reported as a plain Exception.
     */
    private void fetchSceneData(ObservableEmitter emitter) {//查询本地场景列表
        LedCommandClient socket = new LedCommandClient(deviceInfo.getIpAddress());
        if (socket.isConnectedTo(5577, 3000)) {
            try {
                byte[] send = ProtocolCommands.buildSceneQuery(false);
                byte[] content = socket.sendChunk(send, 3000, 116);
                emitter.onNext(content);
            } catch (Exception ex) {
                emitter.onError(ex);
            } finally {
                socket.release();
            }
        } else {
            emitter.onError(new Exception());
        }
    }

    //本地查询场景列表之后调用
    private void onLocalSceneLoaded(Object reply) {
        getTabActivity().dismissLoadingDialog();
        byte[] content = (byte[]) (reply);
        parseSceneList(content);
    }

    /**
     * @param confirmed   继续操作还是取消操作 方便判断
     */
    private void confirmDelete(int position, boolean confirmed) {
        // Stops the preview first, which drops the worker thread and the connection, so
        // sendDeleteScene opens a new connection. The delete runs asynchronously, and the sceneMd5
        // preview restarts right away rather than after the delete finishes.
        if (confirmed) {
            stopPreview();
            getTabActivity().showLoadingDialog();

            Observable<?> o = Observable.create(e -> sendDeleteScene(position, e));

            RxHelper.applySchedulers(o).subscribe(obj -> onDeleteSuccess(obj), ex -> onDeleteError(ex));
            if (sceneMd5 != null) {
                startBitmapThread();
                showScenePreview(sceneMd5);
            }
        }
    }

    /**
     * Unschedules the scan and drops the handler, quits the worker thread and closes the LAN
     * connection. After this, scanning restarts only through startBitmapThread followed by
     * showScenePreview; setUserVisibleHint alone cannot restart it.
     */
    private void stopPreview() {
        if (handler != null) {
            handler.removeCallbacks(scanTask);
            handler = null;
        }
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
        }

        previewing = false;

        if (connection != null) {
            connection.clearConnection();
        }
        connection = null;
    }

    /**
     * The old handler's queued scan is removed before its thread quits. A new thread and a handler
     * on its looper then replace both.
     */
    private void startBitmapThread() {
        if (handler != null) {
            handler.removeCallbacks(scanTask);
        }
        if (workerThread != null) {
            workerThread.quit();
        }
        workerThread = new HandlerThread("Bitmap Thread");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }


    /**
     * The list view gets a 500 by 500 copy, while slot.thumbnail keeps the loaded bitmap for the
     * route view and the previous one is recycled. If this slot is the device's current slot, it
     * is previewed again now that its image exists. Byte 2 is read unsigned here.
     */
    private void applyThumbnail(ThumbnailSlot slot, byte[] content, Object loaded) {
        Bitmap bitmap = (Bitmap) loaded;
        if (bitmap != null) {
            slot.imageView.setImageBitmap(scaleTo500(bitmap));
            if (slot.thumbnail != null) slot.thumbnail.recycle();
            slot.thumbnail = bitmap;
        } else {
            slot.imageView.setImageResource(sceneDrawables[slot.slotIndex]);
        }

        int posInt = content[2] & 0xFF;
        if (posInt == slot.slotIndex) {
            showSlotPreview(posInt);
        }
    }


    /**
     * A failed load shows the slot's default drawable.
     */
    private void onThumbnailError(ThumbnailSlot slot, Throwable e) {
        slot.imageView.setImageResource(sceneDrawables[slot.slotIndex]);
    }


    /**
     * Same code-to-bitmap lookup as showScenePreview, keyed by the slot's ten-character code.
     */
    private void loadThumbnail(ThumbnailSlot slot, ObservableEmitter emitter) {

        Bitmap bitmap = null;

        switch (slot.sceneCode) {
            case "012abcdef1":
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.symphony_bitmap1);
                break;
            case "012abcdef2":
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.symphony_bitmap2);
                break;
            case "012abcdef3":
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.symphony_bitmap3);
                break;
            case "012abcdef4":
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.symphony_bitmap4);
                break;
            default:
                bitmap = AppPreferences.getInstance().loadBitmap(slot.sceneCode, picturesDir);
                break;
        }

        emitter.onNext(bitmap);

    }

    /**
     * A tap on a stored slot selects it on the device and previews its thumbnail. A tap on an
     * empty slot offers to save the current scene there.
     */
    private void onSlotTap(int loc) {
        if (thumbSlots.get(loc).loaded) {
            sendScene(loc);
            showSlotPreview(loc);
        } else {
            promptSaveOrEmpty(loc);
        }
    }

    private void onSlotLongPress(int loc) {
        if (thumbSlots.get(loc).loaded) {
            confirmDeleteScene(loc);
        }
    }

    /**
     * Saving needs a LAN connection and a scene from the editor; a remote-only device or an empty
     * sceneMd5 gets only a toast.
     */
    private void promptSaveOrEmpty(int curIndex) {
        if (deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            getTabActivity().showToastResId(R.string.str_remote_save);
        } else if (TextUtils.isEmpty(sceneMd5)) {
            getTabActivity().showToastResId(R.string.str_no_scene);
        } else {
            new AlertDialog.Builder(getContext()).setMessage(R.string.str_save_scene).setCancelable(false)
                    .setPositiveButton(getString(R.string.str_Yes), (dialog, which) -> onSaveConfirmed(curIndex, dialog, which))
                    .setNegativeButton(getString(R.string.str_No), (dialog, which) -> {
                    }).show();
        }
    }


    /**
     * The preview is stopped before the upload; stopPreview leaves sourceBitmap set, so the
     * uploader still receives the current image.
     */
    private void onSaveConfirmed(int curIndex, DialogInterface dialog, int which) {
        stopPreview();
        saveScene(curIndex, sceneMd5);
    }

    /**
     * Reads the ten-slot list in one of two ways. A remote-only device goes through the remote
     * command service with the remote form of the query and a 116-byte reply. Any other device
     * goes over the LAN through fetchSceneData. Both paths feed parseSceneList, both offer a retry
     * that calls this method again, and whichever handler runs dismisses the loading dialog.
     */
    private void refreshScenes() {
        getTabActivity().showLoadingDialog();

        Observable<?> o;
        Consumer<Object> nextAction;
        ErrorConsumer errorListener;
        //根据连接状况选择查询缩略图的方法
        if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            // 云端
            byte[] send = ProtocolCommands.buildSceneQuery(true);
            o = WelrerioService.sendRequestCommand2(deviceInfo.getMacAddress(), send, 116);
            nextAction = s -> onRemoteSceneLoaded((String) s);
            errorListener = new ErrorConsumer() {

                private void retryRefresh(boolean confirmed) {
                    if (confirmed) {
                        refreshScenes();
                    }
                }

                @Override
                public void onRequestError(RequestErrorException ex) {
                    Log.e("return", "remote time out");
                    ActivityBase activity = getTabActivity();
                    if (activity != null) {
                        activity.dismissLoadingDialog();
                        activity.showConfirmDialog("", getString(R.string.java_Do_you_want_try_again), confirmed -> retryRefresh(confirmed));
                    }
                }
            };
        } else {
            // 局域网
            o = RxHelper.applySchedulers(Observable.create(e -> fetchSceneData(e)));
            nextAction = reply -> onLocalSceneLoaded(reply);
            errorListener = new ErrorConsumer() {

                private void retryRefresh(boolean confirmed) {
                    if (confirmed) {
                        refreshScenes();
                    }
                }

                @Override
                public void onRequestError(RequestErrorException ex) {
                    Log.e("return", "remote time out");
                    getTabActivity().dismissLoadingDialog();
                    getTabActivity().showConfirmDialog("", getString(R.string.java_Do_you_want_try_again), confirmed -> retryRefresh(confirmed));
                }
            };
        }

        o.subscribe(nextAction, errorListener);

    }

    /**
     * Each image view maps to its zero-based slot index.
     */
    @OnClick(R.id.iv1)
    void iv1() {
        onSlotTap(0);
    }

    @OnClick(R.id.iv2)
    void iv2() {
        onSlotTap(1);
    }

    @OnClick(R.id.iv3)
    void iv3() {
        onSlotTap(2);
    }


    @OnClick(R.id.iv4)
    void iv4() {
        onSlotTap(3);
    }


    @OnClick(R.id.iv5)
    void iv5() {
        onSlotTap(4);
    }


    @OnClick(R.id.iv6)
    void iv6() {
        onSlotTap(5);
    }


    @OnClick(R.id.iv7)
    void iv7() {
        onSlotTap(6);
    }


    @OnClick(R.id.iv8)
    void iv8() {
        onSlotTap(7);
    }


    @OnClick(R.id.iv9)
    void iv9() {
        onSlotTap(8);
    }

    @OnClick(R.id.iv10)
    void iv10() {
        onSlotTap(9);
    }

    /**
     * Returning true consumes the long press, so the tap handler does not also fire.
     */
    @OnLongClick(R.id.iv1)
    boolean liv1() {
        onSlotLongPress(0);
        return true;
    }

    @OnLongClick(R.id.iv2)
    boolean liv2() {
        onSlotLongPress(1);
        return true;
    }

    @OnLongClick(R.id.iv3)
    boolean liv3() {
        onSlotLongPress(2);
        return true;
    }

    @OnLongClick(R.id.iv4)
    boolean liv4() {
        onSlotLongPress(3);
        return true;
    }

    @OnLongClick(R.id.iv5)
    boolean liv5() {
        onSlotLongPress(4);
        return true;
    }

    @OnLongClick(R.id.iv6)
    boolean liv6() {
        onSlotLongPress(5);
        return true;
    }

    @OnLongClick(R.id.iv7)
    boolean liv7() {
        onSlotLongPress(6);
        return true;
    }

    @OnLongClick(R.id.iv8)
    boolean liv8() {
        onSlotLongPress(7);
        return true;
    }

    @OnLongClick(R.id.iv9)
    boolean liv9() {
        onSlotLongPress(8);
        return true;
    }

    @OnLongClick(R.id.iv10)
    boolean liv10() {
        onSlotLongPress(9);
        return true;
    }

    /**
     * Deleting is offered only over the LAN, and the confirm dialog's answer goes to
     * confirmDelete.
     */
    private void confirmDeleteScene(int loc) {
        if (deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            getTabActivity().showToastResId(R.string.str_remote_delete);

        } else {
            getTabActivity().showConfirmDialog("", getString(R.string.str_delete_scene), b -> confirmDelete(loc, b));
        }
    }

    /**
     * Opens the scene editor with the route view's bitmap width; a remote-only device gets only a
     * toast.
     */
    @OnClick(R.id.add)
    void add() {
        if (deviceInfo.getConnectionStatus().equals(BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly)) {
            getTabActivity().showToastResId(R.string.str_remote_scene);
        } else {
            Intent intent = new Intent(getActivity(), ScenesEditActivity.class);
            intent.putExtra("width", crv.getBitmapW());
            startActivityForResult(intent, requestCode);
        }

    }

    /**
     * RESULT_OK only refreshes the list. Codes 22222 and 33333 both carry an md5 extra. It is
     * previewed after the worker thread restarts and stored as sceneMd5 for later saves, and 33333
     * also refreshes the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            refreshScenes();
        } else if (requestCode == this.requestCode && resultCode == 22222) {
            String rollback_md5 = data.getStringExtra("md5");
            startBitmapThread();
            showScenePreview(rollback_md5);
            sceneMd5 = rollback_md5;
        } else if (requestCode == this.requestCode && resultCode == 33333) {
            String rollback_md5 = data.getStringExtra("md5");
            startBitmapThread();
            showScenePreview(rollback_md5);
            sceneMd5 = rollback_md5;
            refreshScenes();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Uses the first device of the tab activity. With two or more devices the tv_unAble view
        // is shown, and its empty click listener makes it clickable, so it consumes taps on
        // itself.
        deviceInfo = (BaseDeviceInfo) getTabActivity().getDeviceInfos().get(0);
        if (getTabActivity().getDeviceInfos().size() >= 2) {
            tv_unAble.setVisibility(View.VISIBLE);
            tv_unAble.setOnClickListener(v -> {
            });
        }


        // scrollStep is derived from pixelCount as it stands at this point. The default 300 gives
        // 2. A count of 200 gives 2 + 100/50 = 4, and 100 gives 2 + 200/30 = 8 after truncation.
        scrollStep = (int) (2 + ((300 - pixelCount) / (pixelCount > 180 ? 50.0f : 30.0f)));
        startBitmapThread();

        // Each pixel row the route view reports goes straight to the colour bar. Each new image is
        // copied as an immutable ARGB_8888 bitmap into sourceBitmap for PixelScanTask to read.
        crv.setOnBitmapChangeListener(new CircleRouteView.BitmapChangeListener() {
            @Override
            public void onPixelsUpdated(int[] pixels) {
                cb.setPixels(pixels);
            }

            @Override
            public void onBitmapUpdated(Bitmap bitmap) {
                sourceBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
        });

        // Directory where AppPreferences.loadBitmap looks for saved scene images.
        picturesDir = getTabActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        sb_light.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Releasing a bar resends speed and brightness with slot byte 0xFF, but only while no
            // streamed preview is running.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (previewing) {
                    return;
                } else {
                    sendScene(-1);
                }
            }
        });


        sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (previewing) {
                    return;
                } else {
                    sendScene(-1);
                }
            }
        });

        initialized = true;

    }
}
