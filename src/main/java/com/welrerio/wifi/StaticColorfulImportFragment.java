/*
 * A fragment that lists StaticColorful entries from a view model and turns the view model's
 * LiveData events into popups, applying an entry, or a snackbar. To create an entry, the user
 * picks a style, then camera or gallery. After any camera permission step, the image goes through
 * Palette colour recognition, and the settings activity is launched with the recognized colours.
 * Results that come back with action "edit" or "create" are written into the view model. The view
 * model must exist (onCreateView) before onViewCreated registers the observers. cameraFlow is set
 * in showCameraChoice and read later in recognizeColors. Each event handler ignores null and
 * resets its LiveData to null after acting.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ColorfulGradientAdapter;
import app.device.Device;
import app.picker.ValuePickerPopup;

import com.google.android.material.snackbar.Snackbar;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.colorful.StaticColorful;
import com.welrerio.wifi.Model.colorful.StaticColorfulColor;
import com.welrerio.wifi.ViewModel.StaticColorfulListViewModel;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import androidx.palette.graphics.Palette;
import utils.BitmapUtils;

public class StaticColorfulImportFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Package-private so StaticColorfulChoice can delete through it; created in onCreateView.
     */
    StaticColorfulListViewModel viewModel;

    // option chosen in the first popup; passed on to the settings screen and, with a single recognized colour, adds white
    private boolean cameraFlow;

    /**
     * Request code 11 is matched in onActivityResult. The picked document's Uri arrives in
     * data.getData().
     */
    private void openGallery(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, 11);

    }
    /**
     * Request code 10. Without EXTRA_OUTPUT, the camera app returns only a small thumbnail Bitmap
     * under the extra "data", which onActivityResult reads.
     */
    private void openCamera(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, 10);
    }
    /**
     * 0 means loading (spinner shown, list hidden) and 1 means loaded. Any other value leaves both
     * views as they are.
     */
    private void onLoadingStateChanged(Integer loadingState){
        switch (loadingState){
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                break;
            case 1:
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Resetting dialogVisible to null after showing the popup stops the observer from reopening it
     * when LiveData redelivers its last value, for example after the view is recreated. The null
     * check makes that reset a no-op here.
     */
    private void showImportChoice(Boolean createData) {
        if (createData == null)
            return;

        ValuePickerPopup vp = new ColorfulSourceChoice(this, requireContext(), createData);

        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(0, getString(StringIds.gradientStyle)));
        items.add(new ListValueItem(1, getString(StringIds.plainStyle)));
        vp.setItems(items);
        vp.showPopup(recyclerView);
        viewModel.dialogVisible.setValue(null);
    }
    /**
     * The item values 0 (edit) and 1 (delete) are the ones StaticColorfulChoice branches on.
     * colorfulToEdit is cleared afterwards, for the same redelivery reason as dialogVisible.
     */
    private void showStaticColorfulChoice(StaticColorful data){

        if (data == null)
            return;

        final ValuePickerPopup vp = new StaticColorfulChoice(this, requireContext(), data);
        ArrayList<ListValueItem> items = new ArrayList<>();

        items.add(new ListValueItem(0, getString(StringIds.edit)));
        items.add(new ListValueItem(1, getString(StringIds.delete)));
        vp.setItems(items);

        vp.showPopup(recyclerView);
        viewModel.colorfulToEdit.setValue(null);
    }
    /**
     * Sends the chosen entry to the tab activity, then clears the event so it is not applied again
     * on redelivery.
     */
    private void applyStaticColorful(StaticColorful data) {
        if (data == null)
            return;

        getTabActivity().setStaticColor(data, true);
        viewModel.activeColorful.setValue(null);
    }
    /**
     * Shows the snackbar only when the value is true; false leaves the screen unchanged.
     */
    private void showPermissionSnackbar(Boolean mismatchedChannel) {
        if (mismatchedChannel)
            Snackbar.make(recyclerView, StringIds.channelsMismatch, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Called with the confirm dialog's answer. Only true opens the system app-details page for
     * this package.
     */
    private void openAppSettings(boolean openSetting) {
        if (openSetting) {
            Uri uri = Uri.parse("package:" + App.getInstance().getAppPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            startActivity(intent);
        }
    }

    public static StaticColorfulImportFragment newInstance() {
        return new StaticColorfulImportFragment();
    }

    /**
     * Palette generation runs asynchronously, with up to 8 colours. The loading dialog stays up
     * until onGenerated dismisses it.
     */
    private void recognizeColors(Bitmap bitmap) {

        getTabActivity().updateLoadingDialog(getString(StringIds.recognizingColors));

        Palette.from(bitmap).maximumColorCount(8).generate(new Palette.PaletteAsyncListener() {

            // Each getXxxColor(0) call returns its 0 default when Palette found no such swatch, so
            // 0 is treated as absent.
            private void addNonZero(int color, List<Integer> out) {
                if (color != 0) {
                    out.add(color);
                }
            }

            @Override
            public void onGenerated(Palette palette) {

                List<StaticColorfulColor> colors = new ArrayList<>();
                List<Integer> glanceable_colors = new ArrayList<>();

                // Fixed order: vibrant, light vibrant, muted, dark vibrant, dominant. This gives
                // at most five colours, and duplicates are kept, so the dominant colour can repeat
                // a vibrant one.
                addNonZero(palette.getVibrantColor(0),glanceable_colors);
                addNonZero(palette.getLightVibrantColor(0),glanceable_colors);
                addNonZero(palette.getMutedColor(0),glanceable_colors);

                addNonZero(palette.getDarkVibrantColor(0),glanceable_colors);
                addNonZero(palette.getDominantColor(0),glanceable_colors);

                // Positions are evenly spaced and never reach 1. With 4 colours, i/size gives 0,
                // 0.25, 0.5 and 0.75. A single colour sits at 0.
                for (int i = 0; i < glanceable_colors.size(); i++)
                    colors.add(new StaticColorfulColor(i, glanceable_colors.get(i), (float)i / (glanceable_colors.size())));

                // with only one recognized colour, add white as the second one
                if (colors.size() == 1 && cameraFlow) {
                        // Added only when cameraFlow is true. The result is two stops: the
                        // recognized colour at 0 and white at 1.
                        colors.add(new StaticColorfulColor(1, Color.WHITE, 1f));
                }


                // Dismissed on every path, before either settings launch.
                getTabActivity().dismissLoadingDialog();

                // Empty when all five swatch lookups returned 0. The create screen then opens
                // without preset colours.
                if (colors.isEmpty() == true) {
                    // no colours recognized
                    ActivityStaticColorfulSetting.launchCreate(StaticColorfulImportFragment.this, readDeviceType(), cameraFlow, buildSettingsBundle());
                }
                else {
                    // Passes a new ArrayList copy of the colours together with the same device
                    // type, flag and extras as the empty case.
                    ActivityStaticColorfulSetting.launchCreateWithColors(StaticColorfulImportFragment.this, readDeviceType(), cameraFlow, new ArrayList<StaticColorfulColor>(colors), buildSettingsBundle());
                }
            }
        });
    }
    /**
     * The callback's boolean is the user's answer; openAppSettings acts only on true.
     */
    private void showPermissionRationale(String rationale) {
        getTabActivity().showConfirmDialog(getString(StringIds.permissionTitle),rationale, new ActivityBase.BooleanCallback() {
            @Override
            public void onResult(boolean openSetting) {
                openAppSettings(openSetting);
            }
        });
    }

    /**
     * fromUser is stored in cameraFlow for the later recognition step. Option 0 goes through the
     * camera permission check; option 1 opens the picker directly without asking for a permission.
     */
    void showCameraChoice(final boolean fromUser) {
        cameraFlow = fromUser;
        ValuePickerPopup vp = new ValuePickerPopup(requireContext()) {
            @Override
            public void onItemSelected(int index, ListValueItem item) {
                if (item.value == 0) {
                    requestCameraPermission();
                }
                else
                {
                    startGallery();
                }
            }
        };
        ArrayList<ListValueItem> items = new ArrayList<>();
        items.add(new ListValueItem(0, getString(StringIds.takePhoto)));
        items.add(new ListValueItem(1, getString(StringIds.chooseFromGallery)));
        vp.setItems(items);
        vp.showPopup(recyclerView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (data == null)
            return;

        // Any failure, including missing extras, ends in the generic
        // failure toast.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) { //Camera
            try {
                // Reads the thumbnail under the "data" extra; recognition then starts from it.
                Bitmap image = (Bitmap) data.getExtras().get("data");
                recognizeColors(image);
            } catch (Exception e) {
                Toast.makeText(requireContext(), getString(StringIds.imageLoadFailed), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode  == 11 && resultCode == Activity.RESULT_OK) { //Gallery
            try {
                Uri selectedImageUri = data.getData();
                // One dimension resource, in pixels, caps both width and height of the loaded
                // bitmap.
                float scaleWidth = requireContext().getResources().getDimension(DimenRes.imageMaxSize);
                float scaleHeight = scaleWidth;
                Bitmap scaledBitmap = BitmapUtils.loadScaled(requireContext(), selectedImageUri, scaleWidth, scaleHeight);
                recognizeColors(scaledBitmap);
            } catch (Exception e) {
                // A missing file gets its own message; every other failure gets the generic one.
                if (e instanceof FileNotFoundException) {
                    Toast.makeText(requireContext(), getString(StringIds.imageNotFound), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(requireContext(), getString(StringIds.imageLoadFailed), Toast.LENGTH_SHORT).show();
                }
            }
        }
        else if ("edit".equals(data.getAction())) {
            StaticColorful cl = data.getParcelableExtra("result");
            if (cl != null) {
                viewModel.updateColorful(cl, true);
            }
        }
        else if ("create".equals(data.getAction())) {
            StaticColorful cl = data.getParcelableExtra("result");
            if (cl != null) {
                viewModel.addColorful(cl, true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The factory receives the tab activity's device list. Because the provider is scoped to
        // this fragment, the same view model is returned while the fragment lives.
        StaticColorfulListViewModel.StaticColorfulListViewModelFactory factory = new StaticColorfulListViewModel.StaticColorfulListViewModelFactory(getTabActivity().getDeviceInfos());
        viewModel = new ViewModelProvider(this, factory).get(StaticColorfulListViewModel.class);
        return inflater.inflate(LayoutIds.fragmentStaticColorful, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, as with an interrupted request, is ignored. Only the first result
        // is read, because one permission is requested at a time.
        if (grantResults.length == 0)
            return;

        boolean result = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // 111 matches requestCameraPermission. On denial, the settings dialog appears only when
        // the system will no longer show its own rationale, as after "don't ask again".
        if (requestCode == 111) { //Camera
            if (result == true) {
                openCamera();
            } else {
                if (!shouldShowRequestPermissionRationale((Manifest.permission.CAMERA))) {
                    showPermissionRationale(getString(StringIds.cameraPermissionDenied));
                }
            }
        }
        else if (requestCode == 1) { // Gallery
            if (result == true) {
                openGallery();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observers use the view's lifecycle owner, so they stop with the view and are registered
        // again when it is recreated.
        recyclerView = view.findViewById(ViewIds.colorfulList);
        progressBar = view.findViewById(ViewIds.progressBar);
        ColorfulGradientAdapter adapter = new ColorfulGradientAdapter(viewModel);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        viewModel.colorfulItems.observe(getViewLifecycleOwner(), adapter::submitList);
        viewModel.loadState.observe(getViewLifecycleOwner(), this::onLoadingStateChanged);
        viewModel.dialogVisible.observe(getViewLifecycleOwner(), this::showImportChoice);
        viewModel.colorfulToEdit.observe(getViewLifecycleOwner(), this::showStaticColorfulChoice);
        viewModel.activeColorful.observe(getViewLifecycleOwner(), this::applyStaticColorful);
        viewModel.hasMismatchedChannels.observe(getViewLifecycleOwner(), this::showPermissionSnackbar);
    }

    /**
     * Opens the camera at once if the permission is already granted. Otherwise the request's
     * answer arrives in onRequestPermissionsResult under code 111.
     */
    void requestCameraPermission() {

        String[] permissions = new String[]{
                Manifest.permission.CAMERA
        };
        int cameraResult = requireActivity().checkSelfPermission(Manifest.permission.CAMERA);

        if(cameraResult != PackageManager.PERMISSION_GRANTED){
            requestPermissions(permissions, 111);
        } else {
            openCamera();
        }
    }
    /**
     * Extras for the settings screen: the group device MAC list, the wiring type and the device
     * type from the tab activity.
     */
    Bundle buildSettingsBundle() {
        Bundle extra = new Bundle();
        extra.putStringArrayList("GROUP_DEVICE_MAC", getTabActivity().getGroupDeviceMacs());
        extra.putInt("WIRING_TYPE",getTabActivity().getWiringType());
        extra.putInt("DEVICE_TYPE",getTabActivity().getDeviceType());
        return extra;
    }
    /**
     * Returns the mode of the first device info when it is a Device. The default 0 is returned for
     * an empty list or for a first element of another type.
     */
    int readDeviceType() {
        int deviceType = 0;
        if (getTabActivity().getDeviceInfos().size() > 0) {
            if (getTabActivity().getDeviceInfos().get(0) instanceof Device) {
                deviceType = ((Device)getTabActivity().getDeviceInfos().get(0)).getMode();
            }
        }

        return deviceType;
    }
    /**
     * Package-private entry to the document picker; no permission is requested on this path.
     */
    void startGallery() {
        openGallery();
    }
}
