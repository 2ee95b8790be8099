/*
 * Lets the user choose a home background from the default image, the gallery or the camera,
 * preview it, tune blur and transparency, and save it. The pick button checks storage permission
 * and then shows the source menu. Gallery and camera results are cropped by UCrop to 720x1280,
 * decoded from the crop file and put into ThemeBackgroundFragment's preview. Apply stores the
 * alpha, renders the blurred bitmap, saves it under its md5 name and returns RESULT_OK. Both
 * SeekBar listeners share the updating flag.
 */
package com.welrerio.wifi.activity.Theme;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.picker.ValuePickerPopup;
import rx.RxHelper;
import app.user.AppSettings;
import util.FileNameUtils;

import com.yalantis.ucrop.UCrop;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.DrawableIds;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.ViewIds;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

// 主题页：配置背景模糊和透明度，并保存成自定义背景。
public class ThemeActivity extends ActivityBase {

    /**
     * These request codes are for startActivityForResult and are matched in onActivityResult.
     * Permission requests use separate codes: 1 for storage and 111 for camera.
     */
    private final int requestCamera = 11; // 相机
    private final int requestGallery = 12; // 相册

    private ThemeBackgroundFragment themeFragment;
    public Toolbar toolbar;
    FrameLayout container;
    SeekBar scaleBar;
    SeekBar alphaBar;
    Button applyButton;
    View anchorView;

    /**
     * This is the MediaStore row created in takePhoto. The camera writes into it, and it is
     * cropped after the camera returns.
     */
    private Uri cameraUri; // 相机输出图片的Uri
    private File cameraFile; // 相机输出文件
    /**
     * Created lazily in the cache dir as "scene.png", reused by every crop and deleted after a
     * crop is applied.
     */
    private File cropFile; // 剪切缓存文件

    /**
     * This must run after setContentView, as onCreate does, or the lookups return null.
     */
    private void initViews(){
        this.toolbar = ((Toolbar) this.findViewById(ViewIds.toolbar));
        this.container = ((FrameLayout) this.findViewById(ViewIds.theme_container));
        this.scaleBar = ((SeekBar) this.findViewById(ViewIds.theme_blur_bar));
        this.alphaBar = ((SeekBar) this.findViewById(ViewIds.theme_alpha_bar));
        this.applyButton = ((Button) this.findViewById(ViewIds.theme_apply));
        this.anchorView = this.findViewById(ViewIds.theme_anchor);
        // Picking starts with the storage permission check, not with the menu.
        this.findViewById(ViewIds.theme_pick).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                ThemeActivity.this.requestStoragePermission();
            }
        });
        this.findViewById(ViewIds.theme_apply).setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                ThemeActivity.this.applyBackground();
            }
        });
    }

    private void onNavigateUp(View view){
        this.finish();
    }


    /**
     * This is true only while the alpha bar is being dragged, and during the scale listener's own
     * body. While it is set, blur changes are ignored and alpha changes are applied.
     */
    private boolean updating = false;
    // 正在调整参数的标志

    private void openAppSettingsForCamera(boolean confirmed){
        // Only a confirmed dialog opens this app's system details screen, where the user can grant
        // the permission by hand.
        if(confirmed){
            Uri fromParts = Uri.parse("package:" + App.getInstance().getAppPackageName());
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", fromParts);
            startActivity(intent);
        }
    }

    /**
     * This matches the camera version, but it is used after a storage denial.
     */
    private void openAppSettingsForStorage(boolean confirmed){
        if(confirmed){
            Uri fromParts = Uri.parse("package:" + App.getInstance().getAppPackageName());
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", fromParts);
            startActivity(intent);
        }
    }

    private void openGallery(){
        // ACTION_PICK over external images. The picked item's URI comes back in the result data
        // under requestGallery.
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, requestGallery);
    }

    void requestStoragePermission(){
        // 申请存储权限
        checkStoragePermission();

    }

    /**
     * Code 111 routes the answer to onRequestPermissionsResult. There, a grant calls this method
     * again, which now reaches takePhoto.
     */
    void launchCameraWithPermission(){
        if(checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{"android.permission.CAMERA"}, 111);
        }else{
            takePhoto();
        }
    }

    /**
     * Resets alpha to full and blur to 0 before the new bitmap. The alpha change does not reach
     * the image through the listener because updating is false, so the image alpha is set directly.
     * The blur change runs the reset branch only if the value actually moved.
     */
    private void applyBitmap(Bitmap bitmap){
        // 设置背景到UI
        this.alphaBar.setProgress(this.alphaBar.getMax());
        this.scaleBar.setProgress(0);
        this.themeFragment.setBackgroundBitmap(bitmap);
        // The preview alpha is progress + 50, the same offset used by the alpha listener and by
        // the saved BACKGROUND_ALPHA.
        this.themeFragment.backgroundView.setImageAlpha(this.alphaBar.getMax() + 50);
    }

    private void showImageSourceMenu(){

        ArrayList listValueItems =  new ArrayList(2);
        // Each item's value, not its position, picks the action: 2 is default, 0 is gallery, 1 is
        // camera, so the display order can differ.
        listValueItems.add(new ListValueItem(2, this.getString(StringIds.default_background)));
        listValueItems.add(new ListValueItem(0, this.getString(StringIds.from_gallery)));
        listValueItems.add(new ListValueItem(1, this.getString(StringIds.from_camera)));

        ValuePickerPopup popup = new ValuePickerPopup(this){
            @Override
            public void onItemSelected(int i, ListValueItem listValueItem){
                int index = listValueItem.value;
                if(index == 0){
                    // 相册
                    ThemeActivity.this.openGallery();
                }else if(index == 1){
                    // 相机
                    ThemeActivity.this.launchCameraWithPermission();
                }else if(index == 2){
                    // 默认背景
                    Bitmap bitmap = BitmapFactory.decodeResource(ThemeActivity.this.getResources(), DrawableIds.default_theme_background);
                    applyBitmap(bitmap);
                    alphaBar.setProgress(alphaBar.getMax());
                    // The default background is forced fully opaque at 255, after applyBitmap's
                    // reset.
                    themeFragment.backgroundView.setImageAlpha(255);
                }
            }
        };
        popup.setItems(listValueItems);
        popup.showPopup(this.anchorView);
    }


    public void takePhoto(){
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // The file sits in the external storage root and is named by the current milliseconds. It
        // is only tied to the MediaStore row below API 29.
        cameraFile = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".png");
        int sdkVersionCode = Build.VERSION.SDK_INT;
        ContentValues values = new ContentValues(1);
        // Below API 29 the row points DATA at cameraFile in the storage root. From 29 on, only a
        // display name is given.
        if(sdkVersionCode < Build.VERSION_CODES.Q){
            values.put(MediaStore.Images.ImageColumns.DATA, cameraFile.getAbsolutePath());
        }
        else {
            // The display name comes from newImageFileName in the form yyyyMMdd_HHmmss.jpg.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME,newImageFileName());
        }
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // "output" is the MediaStore EXTRA_OUTPUT key, so the camera writes the full image to
        // cameraUri instead of returning a thumbnail.
        intent.putExtra("output", cameraUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        startActivityForResult(intent, requestCamera);
    }

    private void cropImage(Uri from){
        if(cropFile == null){
            cropFile = new File(getCacheDir(), "scene.png");
        }
        Uri to = Uri.fromFile(cropFile);
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(100);
        // The crop is locked to 720:1280 (9:16), capped at 720x1280 pixels and saved at quality
        // 100. UCrop answers with UCrop.REQUEST_CROP.
        UCrop.of(from, to).withAspectRatio(720.0F, 1280.0F).withOptions(options).withMaxResultSize(720, 1280).start(this);
    }

    private void checkStoragePermission(){
        int version = Build.VERSION.SDK_INT;

        // Three API ranges request different permission sets, but only READ_MEDIA_IMAGES, or
        // READ_EXTERNAL_STORAGE below 33, decides whether to ask. After a request this returns,
        // and the permission result calls back here so the menu opens once access is granted.
        if (version >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            //14+
            String [] permissions = new String[]{
                    //读取图片
                    Manifest.permission.READ_MEDIA_IMAGES,
                    //读取视频
                    Manifest.permission.READ_MEDIA_VIDEO,
                    //用户选择的部分媒体文件的访问权限
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            };

            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ){
                requestPermissions(permissions,1);
                return;
            }

        } else if (version == Build.VERSION_CODES.TIRAMISU) {
            //13
            String [] permissions = new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
            };
            if (checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ){
                requestPermissions(permissions,1);
                return ;
            }
        } else {
            //13 以下用这个
            String [] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ){
                requestPermissions(permissions,1);
                return;
            }
        }

        showImageSourceMenu();



    }

    private String newImageFileName(){

        // Uses the device's local time and default locale. Two calls within the same second give
        // the same name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return simpleDateFormat.format(new Date()) + ".jpg";

    }

    /**
     * Runs only after a crop is decoded into the preview, so the files are no longer needed.
     */
    private void deleteTempFiles(){
        // 删除缓存临时文件
        if(cameraFile != null){
            cameraFile.delete();
        }
        if(cropFile != null){
            cropFile.delete();
        }
    }

    /**
     * The saving work runs through RxHelper's schedulers while the loading dialog is shown. Only
     * the success path dismisses it.
     */
    void applyBackground(){
        // 把UI上的背景转换为bitmap缓存，供首页使用
        showLoadingDialog();

        RxHelper.applySchedulers(Observable.create((ObservableEmitter<Boolean> e) -> saveBackgroundAsync(e)))
                .subscribe(new Consumer<Object>(){
                    @Override
                    public void accept(Object result){
                        ThemeActivity.this.onBackgroundSaved(result);
                    }
                });
    }

    private void saveBackgroundAsync(ObservableEmitter<Boolean> emitter){
        // The stored value is progress + 50, and onCreate subtracts 50. Example: progress 150
        // stores 200 and restores to 150.
        AppSettings.getInstance().putInt("BACKGROUND_ALPHA", 50 + alphaBar.getProgress());
        // The blur radius is progress / 10, so progress 125 renders at 12.5.
        Bitmap background = themeFragment.getBackground(scaleBar.getProgress() / 10.0F);
        // The bitmap is first saved as TempBackground so its file can be hashed. It is saved again
        // under the md5 name, recorded as BACKGROUND_MD5, and the temp file is removed. A
        // different image therefore gets a different file name.
        AppSettings.getInstance().saveBitmap("TempBackground", background, App.getInstance().getPicturesDir());
        File file = new File(App.getInstance().getPicturesDir(), "TempBackground.png");
        String md5 = FileNameUtils.getMd5(file);
        AppSettings.getInstance().saveBitmap(md5, background, App.getInstance().getPicturesDir());
        AppSettings.getInstance().putString("BACKGROUND_MD5", md5);
        file.delete();
        emitter.onNext(true);
    }

    /**
     * The caller gets RESULT_OK with no data.
     */
    private void onBackgroundSaved(Object result){
        dismissLoadingDialog();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results both go to cropImage. Only the crop result changes the
        // preview.
        if(requestCode == requestCamera && resultCode == RESULT_OK){
            // 相机返回，裁剪图片
            cropImage(cameraUri);
        }else if(requestCode == requestGallery && resultCode == RESULT_OK){
            // 相册返回，裁剪图片
            if(data.getData() == null){
                return;
            }
            Uri imageUri = data.getData();
            if(imageUri == null){
                return;
            }
            cropImage(imageUri);
        }else if(requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK){
            // The result is read from cropFile directly because it was the destination given to
            // UCrop in cropImage.
            Uri resultUri = Uri.fromFile(cropFile);
            Bitmap bitmap = null;
            try{
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(resultUri));
            }
            catch(FileNotFoundException e){
                e.printStackTrace();
            }
            // If the file is missing or cannot be decoded, the preview is left as it was and the
            // temp files are kept.
            if(bitmap == null){
                return;
            }
            applyBitmap(bitmap);
            deleteTempFiles();
        }else if(resultCode == UCrop.RESULT_ERROR){
            // 裁剪错误
            Log.i("TAG", "onActivityResult error: " + data);
            showToastResId(StringIds.crop_failed);
        }
    }

    /**
     * The order matters: the layout is set before initViews, and the toolbar exists before it
     * becomes the action bar.
     */
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.activity_theme);
        this.initViews();
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                ThemeActivity.this.onNavigateUp(view);
            }
        });
        this.themeFragment = new ThemeBackgroundFragment();
        FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(ViewIds.theme_container, this.themeFragment, "TAG_MAIN");
        beginTransaction.commit();
        // This restore runs before the listeners are attached, so it does not touch the image.
        // With the default of 255, the bar starts at 205.
        this.alphaBar.setProgress(AppSettings.getInstance().getInt("BACKGROUND_ALPHA", 255) - 50);
        this.scaleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int n, boolean b){
                // While the alpha bar is being dragged, blur changes are dropped.
                if(updating){
                    return;
                }
                updating = true;
                // Progress 0 resets to the unblurred image. Any positive progress blurs with
                // radius n / 10, for example 80 gives 8.0. The 25 cap only exists inside the
                // comparison, so blurAsync receives the value unchanged.
                float p1 = (float) n / 10.0f;

                if((p1 >= 25 ? 25.0f : p1) <= 0){
                    // reset
                    themeFragment.resetBackground();

                }else{
                    // blur
                    themeFragment.blurAsync(p1);
                }
                updating = false;

            }

            public void onStartTrackingTouch(SeekBar seekBar){

            }

            public void onStopTrackingTouch(SeekBar seekBar){

            }
        });
        this.alphaBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int n, boolean b){
                // Alpha is applied only between the start and end of a touch, so setProgress calls
                // from code never change the image alpha.
                if(updating){
                    themeFragment.backgroundView.setImageAlpha(n + 50);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar){
                updating = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar){
                updating = false;
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Request 111 is the camera permission. A grant retries the camera path. A denial where no
        // rationale should be shown, as after "don't ask again", offers the settings screen.
        if(requestCode == 111){

            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                launchCameraWithPermission();
            }else{
                if(!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)){
                    showCustomConfirmDialog(getString(StringIds.permission_title), getString(StringIds.camera_permission_denied), getString(StringIds.open_settings), null, confirmed -> openAppSettingsForCamera(confirmed));
                }
            }
        }else if (requestCode == 1 ){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // On a grant the check runs again, and it now falls through to the source menu.
                checkStoragePermission();
            }else{
                // 检查被拒绝的存储权限本身
                String deniedPermission = permissions.length > 0 ? permissions[0] : Manifest.permission.CAMERA;
                if(!shouldShowRequestPermissionRationale(deniedPermission)){
                    showCustomConfirmDialog(getString(StringIds.permission_title), getString(StringIds.storage_permission_denied), getString(StringIds.open_settings), null, confirmed -> openAppSettingsForStorage(confirmed));
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
