/*
 * Lets the user pick one scene image from a grid and returns the choice to the caller. The grid
 * holds four built-in scenes, the saved custom scenes and a final add tile. Tapping the add tile
 * runs a permission check, then a popup offers gallery or camera. Either image is cropped square
 * by UCrop into a cache file, decoded, saved as a bitmap under the last ten characters of its MD5,
 * and stored as a SceneItem. Long-pressing a custom scene opens SceneDeleteDialog. After any save
 * or delete, loadScenes rebuilds the list, and the changed flag picks the result code sent back
 * with the chosen scene's key.
 */
package com.welrerio.wifi.activity.NewSymphony;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.yalantis.ucrop.UCrop;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.StringIds;

import app.dao.SceneItemInfoDao;
import app.dao.SceneUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import app.picker.ValuePickerPopup;
import rx.RxHelper;
import app.user.AppSettings;
import util.FileNameUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ScenesEditActivity extends ActivityBase {
    /**
     * Request codes for startActivityForResult and the camera permission request. The storage
     * permission request uses the literal 1 instead, and onRequestPermissionsResult handles that
     * code in its own branch.
     */
    private final int cameraRequestCode = 11;
    private final int pickRequestCode = 12;
    private final int cameraPermissionRequestCode = 111;
    /**
     * Set to this activity in onCreate and used as the context for the popups and the inflated
     * grid items.
     */
    private Context context11;
    /**
     * View that both value-picker popups are shown from.
     */
    View anchorView;
    GridView gridView;
    private SceneGridAdapter adapter;
    /**
     * Backing list of the grid, holding SceneItem objects, so grid position i is index i here.
     * After loadScenes the add tile is always the last element.
     */
    private ArrayList sceneItems;
    Toolbar toolbar;
    /**
     * URI of the MediaStore row the camera writes into. onActivityResult crops from this field
     * because the capture result intent is not read.
     */
    private Uri cameraUri;
    /**
     * Path given to MediaStore below API 29; it is deleted after a scene is saved.
     */
    private File cameraFile;
    /**
     * UCrop output file, created once as scene.png in the cache dir and reused for every crop.
     */
    private File tempFile;
    /**
     * Width extra from the launching intent; a missing or zero value makes onCreate finish at
     * once.
     */
    private int pickedWidth;
    /**
     * Set once a scene is saved or deleted. It makes onSceneClick return result code 33333 instead
     * of 22222.
     */
    boolean changed = false;

    public ScenesEditActivity() {
        this.sceneItems = new ArrayList();
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, pickRequestCode);
    }

    /**
     * Two-entry popup: value 0 opens the gallery picker, and value 1 goes through the camera
     * permission check before opening the camera.
     */
    private void showImageSourceMenu() {
        ArrayList items = new ArrayList(2);
        items.add(new ListValueItem(0, getString(StringIds.choose_from_gallery)));
        items.add(new ListValueItem(1, getString(StringIds.take_photo)));
        ValuePickerPopup valuePickerPopup = new ValuePickerPopup(this.context11) {
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem) {
                int value = listValueItem.value;
                if (value == 0) {
                    ScenesEditActivity.this.openGallery();
                } else if (value == 1) {
                    ScenesEditActivity.this.checkCameraPermissionAndCapture();
                }
            }
        };
        valuePickerPopup.setItems(items);
        valuePickerPopup.showPopup(this.anchorView);
    }

    /**
     * Orders scenes by creation time, oldest first. Long.compare avoids the overflow that
     * subtracting two millisecond values and narrowing the result to int could hit.
     */
    private static int compareSceneItems(SceneItem a, SceneItem a2) {
        return Long.compare(a.getCreateDate().getTime(), a2.getCreateDate().getTime());
    }

    /**
     * Rebuilds the list from scratch: the four built-in entries, then every scene the DAO stores
     * under NEW_SYMPHONY_SCENES_ID, all sorted by date, then the add tile. The adapter must
     * already exist, and onCreate creates it before the first call. SceneDeleteDialog and
     * saveScene call this again after they change the DAO.
     */
    void loadScenes() {
        this.sceneItems.clear();
        SceneItem item0 = new SceneItem("", "012abcdef1");
        SceneItem item1 = new SceneItem("", "012abcdef2");
        SceneItem item2 = new SceneItem("", "012abcdef3");
        SceneItem item3 = new SceneItem("", "012abcdef4");
        this.sceneItems.add(item0);
        this.sceneItems.add(item1);
        this.sceneItems.add(item2);
        this.sceneItems.add(item3);
        // saveScene stores new scenes under this same id, so they show up here.
        this.sceneItems.addAll(SceneItemInfoDao.getInstance().queryByUserUniId("NEW_SYMPHONY_SCENES_ID"));
        // The built-in entries are sorted too, so their place depends on the dates SceneItem gives
        // them. The add tile is appended only after sorting so that it stays last.
        Collections.sort(this.sceneItems, (o1, o2) -> compareSceneItems((SceneItem) o1, (SceneItem) o2));
        this.sceneItems.add(new SceneItem("", "NEW_SYMPHONY_SCENES_ID_ADD"));
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Creates a MediaStore image row and hands its URI to the camera app as EXTRA_OUTPUT. The
     * photo lands in that row, so onActivityResult can crop cameraUri directly.
     */
    public void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The millisecond timestamp keeps successive captures apart. MediaStore is given this path
        // only below API 29.
        this.cameraFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".png");
        int sdkInt = Build.VERSION.SDK_INT;
        ContentValues contentValues = new ContentValues(1);
        // Below API 29 the row is bound to an explicit file path; from 29 on only a display name
        // is given and MediaStore chooses the location.
        if (sdkInt < 29) {
            contentValues.put(MediaStore.MediaColumns.DATA, cameraFile.getAbsolutePath());
        } else {
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, createImageFileName());
        }
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The URI is kept in a field because the capture result arrives later, in
        // onActivityResult.
        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        // Lets the camera app read the URI. FLAG_INCLUDE_STOPPED_PACKAGES also lets the intent
        // reach apps that are in the stopped state.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        this.startActivityForResult(intent, this.cameraRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled picks and captures are ignored.
        if (requestCode == this.cameraRequestCode && resultCode == RESULT_OK) {
            startCrop(cameraUri);
        } else if (requestCode == this.pickRequestCode && resultCode == RESULT_OK) {
            if (intent.getData() == null) return;
            Uri data = intent.getData();
            if (data == null) return;
            startCrop(data);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            handleCropResult();
        } else if (resultCode == UCrop.RESULT_ERROR) {
            showToastResId(StringIds.crop_failed);
        }
    }

    /**
     * Writes the bitmap under sceneKey in the given directory and records a SceneItem with the
     * NEW_SYMPHONY_SCENES_ID user id. loadScenes queries by that id, and the long-press delete
     * check tests for it. The key is stored as the item's file MD5; fetchThumbnail loads the
     * bitmap with it and onSceneClick returns it as the md5 extra.
     */
    private void saveScene(String sceneKey, File save, Bitmap bitmap) {
        AppSettings.getInstance().saveBitmap(sceneKey, bitmap, save);
        SceneItem item = new SceneItem("","NEW_SYMPHONY_SCENES_ID");
        item.setFileMd5(sceneKey);
        item.setFileFormat("png");
        SceneUtils.saveScene(App.getInstance(), item);
        // Runs once the bitmap is written. tempFile keeps its path afterwards, so the next crop
        // reuses it.
        deleteTempFiles();
        loadScenes();
        changed = true;
        setResult(RESULT_OK);
    }

    /**
     * Decodes the cropped file. If the file is missing or the image cannot be decoded, the method
     * stops here and nothing is saved.
     */
    private void handleCropResult() {
        File save = this.tempFile;
        Uri imagUri = Uri.fromFile(save);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imagUri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bitmap == null) return;
        String md5 = FileNameUtils.getMd5(save);
        // The key is the last ten characters of the MD5 string; for a 32-character digest that is
        // substring(22).
        saveScene(md5.substring(md5.length() - 10), getExternalFilesDir(Environment.DIRECTORY_PICTURES), bitmap);
    }

    private void startCrop(Uri uri) {
        if (this.tempFile == null) {
            this.tempFile = new File(getCacheDir(), "scene.png");
        }
        Uri fromFile = Uri.fromFile(this.tempFile);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(100);
        // Square aspect ratio at quality 100. start(this) reports back through onActivityResult
        // with UCrop.REQUEST_CROP.
        UCrop.of(uri, fromFile).withAspectRatio(1.0f, 1.0f).withOptions(options).start(this);
    }

    /**
     * Opens the camera directly when the permission is held. Otherwise it requests the permission,
     * and onRequestPermissionsResult calls this again after a grant.
     */
    void checkCameraPermissionAndCapture() {
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissions, cameraPermissionRequestCode);
        } else {
            openCamera();
        }
    }

    /**
     * Checks the read permission that matches the API level before showing the image source menu,
     * so the gallery and camera paths both pass through it. Only READ_MEDIA_IMAGES or
     * READ_EXTERNAL_STORAGE is checked, though API 33 and up request more. Every request uses code
     * 1.
     */
    private void checkStoragePermissionAndPick() {
        int sdkInt = Build.VERSION.SDK_INT;
        // API 34 adds the partial-access permission to the request, so the user can grant access
        // to selected photos only.
        if (sdkInt >= 34) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
            };
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 1);
                return;
            }
        } else if (sdkInt == 33) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 1);
                return;
            }
        } else {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 1);
                return;
            }
        }
        showImageSourceMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == cameraPermissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkCameraPermissionAndCapture();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showCustomConfirmDialog(
                        getString(StringIds.permission_title),
                        getString(StringIds.camera_permission_hint),
                        null, null,
                        isPositive -> openAppSettingsForCamera(isPositive)
                );
            }
        } else if (requestCode == 1) { // storage permission request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkStoragePermissionAndPick();
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showCustomConfirmDialog(
                        getString(StringIds.permission_title),
                        getString(StringIds.storage_permission_hint),
                        null, null,
                        isPositive -> openAppSettingsForStorage(isPositive)
                );
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only a positive answer opens the system details page for this package, where the permission
     * can be granted by hand.
     */
    private void openAppSettingsForCamera(boolean isPositive) {
        if (isPositive) {
            Uri uri = Uri.parse("package:" + App.getInstance().getAppPackageName());
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
        }
    }

    private void openAppSettingsForStorage(boolean isPositive) {
        if (isPositive) {
            Uri uri = Uri.parse("package:" + App.getInstance().getAppPackageName());
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
        }
    }

    /**
     * Display name for the MediaStore row on API 29 and above, built from the current time as
     * yyyyMMdd_HHmmss plus .jpg.
     */
    private String createImageFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
    }

    /**
     * Either file may be null: cameraFile is set only once the camera is used, and tempFile only
     * once a crop has started.
     */
    private void deleteTempFiles() {
        File file = cameraFile;
        if (file != null) file.delete();

        File file2 = tempFile;
        if (file2 != null) file2.delete();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_scenes_edit);
        gridView = (GridView) findViewById(ResIds.scene_grid);
        anchorView = findViewById(ResIds.popup_anchor);
        toolbar = (Toolbar) findViewById(ResIds.toolbar);
        // Must be set before any popup or grid item uses context11.
        context11 = this;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener((view) -> onBackClick(view));

        pickedWidth = getIntent().getIntExtra("width", 0);
        // On this path the adapter is never created, so loadScenes must not run.
        if (pickedWidth == 0) {
            finish();
        } else {
            adapter = new SceneGridAdapter();
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener((parent, view, position, id) -> onSceneClick(parent, view, position, id));
            gridView.setOnItemLongClickListener((parent, view, position, id) -> onSceneLongClick(parent, view, position, id));

            loadScenes();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * The add tile starts the add flow. Any other tile is returned to the caller as an md5 extra
     * and closes the activity. Built-in tiles send their fixed id, and custom tiles send the key
     * saveScene stored.
     */
    private void onSceneClick(AdapterView parent, View view, int i, long j) {
        SceneItem sceneItem = (SceneItem) sceneItems.get(i);
        if (sceneItem.getUserUniId().equals("NEW_SYMPHONY_SCENES_ID_ADD")) {
            checkStoragePermissionAndPick();
        } else {
            Intent intent = new Intent();
            if (sceneItem.getUserUniId().equals("012abcdef1")) {
                intent.putExtra("md5", "012abcdef1");
            } else if (sceneItem.getUserUniId().equals("012abcdef2")) {
                intent.putExtra("md5", "012abcdef2");
            } else if (sceneItem.getUserUniId().equals("012abcdef3")) {
                intent.putExtra("md5", "012abcdef3");
            } else if (sceneItem.getUserUniId().equals("012abcdef4")) {
                intent.putExtra("md5", "012abcdef4");
            } else {
                intent.putExtra("md5", sceneItem.getFileMd5());
            }
            // 33333 tells the caller that scenes were added or deleted during this visit, and
            // 22222 that they were not. Either code replaces the RESULT_OK set by saves and
            // deletes.
            setResult(changed ? 33333 : 22222, intent);
            finish();
        }
    }

    /**
     * Only custom scenes can be deleted. The method returns true to consume the long press only
     * when the popup is shown.
     */
    private boolean onSceneLongClick(AdapterView parent, View view, int i, long j) {
        SceneItem sceneItem = (SceneItem) sceneItems.get(i);
        if (sceneItem.getUserUniId().equals("NEW_SYMPHONY_SCENES_ID")) {
            // The single delete entry has value 0, which is the value SceneDeleteDialog acts on.
            ArrayList list = new ArrayList(2);
            list.add(new ListValueItem(0, getString(StringIds.delete)));
            SceneDeleteDialog dialog = new SceneDeleteDialog(this, context11, sceneItem);
            dialog.setItems(list);
            dialog.showPopup(anchorView);
            return true;
        }
        return false;
    }

    /**
     * Reads sceneItems directly, so notifyDataSetChanged after loadScenes is enough to refresh the
     * grid. The item id is just the position.
     */
    private class SceneGridAdapter extends BaseAdapter {
        @Override
        public SceneItem getItem(int i) {
            return (SceneItem) sceneItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public int getCount() {
            return sceneItems.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new item view is inflated on every call, so each thumbnail load writes into its
            // own ImageView.
            View inflate = View.inflate(context11, LayoutIds.item_scene, null);
            ImageView imageView = (ImageView) inflate.findViewById(ResIds.scene_image);
            SceneItem item = getItem(i);

            if (item.getUserUniId().equals("NEW_SYMPHONY_SCENES_ID_ADD")) {
                imageView.setImageResource(ResourceIds.scene_add);
            } else if (item.getUserUniId().equals("012abcdef1")) {
                imageView.setImageResource(ResourceIds.scene_default1);
            } else if (item.getUserUniId().equals("012abcdef2")) {
                imageView.setImageResource(ResourceIds.scene_default2);
            } else if (item.getUserUniId().equals("012abcdef3")) {
                imageView.setImageResource(ResourceIds.scene_default3);
            } else if (item.getUserUniId().equals("012abcdef4")) {
                imageView.setImageResource(ResourceIds.scene_default4);
            } else {
                // Custom scenes load their bitmap through an Observable wrapped by
                // RxHelper.applySchedulers. Success sets the image and an error clears it.
                RxHelper.applySchedulers(Observable.create((emitter) -> {
                    fetchThumbnail(item, (ObservableEmitter) emitter);
                })).subscribe((thumbnail) -> setThumbnail(imageView, thumbnail), (error) -> clearThumbnail(imageView, (Throwable) error));
            }
            return inflate;
        }

        /**
         * Emits one bitmap and no completion. Under RxJava 2 a null bitmap is reported as an
         * error, which leads to clearThumbnail.
         */
        private void fetchThumbnail(SceneItem item, ObservableEmitter emitter) {
            Bitmap thumbnail = AppSettings.getInstance().loadBitmap(item.getFileMd5(), getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            emitter.onNext(thumbnail);
        }

        private void setThumbnail(ImageView imageView, Object thumbnail) {
            imageView.setImageBitmap((Bitmap) thumbnail);
        }

        private void clearThumbnail(ImageView imageView, Throwable error) {
            imageView.setImageBitmap(null);
        }
    }
}
