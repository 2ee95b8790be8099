/*
 * Bottom sheet that shows and edits a playlist held in a MusicViewModel, which it shares with its
 * parent fragment through that fragment's ViewModelStore. onCreateView inflates the views, gets
 * the view model and builds the adapter before subscribing to the LiveData. From then on, list,
 * current track and play mode changes drive the adapter and the header. Buttons add tracks from a
 * local picker or a Flutter cloud-import screen, clear the list after a confirmation, or cycle the
 * play mode. Cloud results come back through onActivityResult, are converted on an IO thread and
 * are added on the UI thread. onStart sizes the sheet to half the screen and expands it.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.picker.MusicSelectDialog;
import app.picker.ValuePickerPopup;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.ViewModel.MusicViewModel;
import com.welrerio.wifi.flutter.bean.CloudImportMusicPickerParams;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import json.JsonUtil;

import app.adapter.MusicAdapter;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sheet.SheetIds;

public class MusicPickerDialog extends BottomSheetDialogFragment {
    private MusicViewModel viewModel;
    private MusicAdapter adapter;

    RecyclerView recyclerView;
    TextView titleText;
    ImageView iconView;

    /**
     * Must run after setupAdapter, because each adapter method reference captures the adapter
     * present at this call and would throw if it were null. The observers are bound to the view
     * lifecycle, so they stop when the view is destroyed.
     */
    private void observeData() {
        viewModel.musicList.observe(getViewLifecycleOwner(), adapter::setMusics);
        viewModel.playMode.observe(getViewLifecycleOwner(), this::updateStatus);
        viewModel.currentMusic.observe(getViewLifecycleOwner(), adapter::selectMusic);
    }

    private void setupAdapter() {
        adapter = new MusicAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setListener(new MusicAdapter.MusicActionListener() {
            @Override
            public void onMusicToggled(Music music) {
                // The flag is set before the value is published, so observers that setValue runs
                // at once already see it.
                viewModel.isFallback = true;
                viewModel.currentMusic.setValue(music);
            }

            @Override
            public void onMusicSelected(Music music) {
                // This callback removes the track from the view model's list; it does not select
                // it.
                viewModel.removeMusic(music);
            }
        });
    }

    /**
     * Modes 2 and 3 each get their own icon and text, and any other value, such as 0 or 1, takes
     * the default pair. A null mode throws on intValue.
     */
    private void updateStatus(Integer modeInteger) {
        switch (modeInteger.intValue()) {
            case 2:
                iconView.setImageResource(ResourceIds.modeTwoIcon);
                titleText.setText(StringIds.modeTwoText);
                break;
            case 3:
                iconView.setImageResource(ResourceIds.modeThreeIcon);
                titleText.setText(StringIds.modeThreeText);
                break;
            default:
                iconView.setImageResource(ResourceIds.modeDefaultIcon);
                titleText.setText(StringIds.modeDefaultText);
                break;
        }
    }

    /**
     * Builds a cloud library track from a map with keys uid, name and url, where uid becomes the
     * title. A missing key throws NullPointerException, which is not caught here and escapes
     * to the subscriber as an error.
     */
    private static Music createMusic(Map map) {
        Music music = new Music();
        music.setTitle(map.get("uid").toString());
        music.setName(map.get("name").toString());
        music.setUrl(map.get("url").toString());
        music.setSourceFrom(Music.SourceFrom.CLOUD_LIB);
        // If reading the duration fails, whether from a bad source or a missing or non-numeric
        // value, the error is only logged and the track keeps Music's default time.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(music.getUrl());
            // 9 = METADATA_KEY_DURATION
            music.setTime(Long.parseLong(mediaMetadataRetriever.extractMetadata(9)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Release runs in finally, so the retriever is freed even when reading fails.
                // Errors from release itself are ignored.
                mediaMetadataRetriever.release();
            } catch (Exception e2) {
            }
        }

        return music;
    }

    public static MusicPickerDialog newInstance() {
        return new MusicPickerDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 5 matches the cloud picker launch below, and cancelled or unrelated results are
        // ignored. The returned JSON string under content must hold a musics list of maps, one per
        // track.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            Map map = (Map) JsonUtil.getInstance().fromJson(data.getStringExtra("content"), Map.class);
            // The activity and view model are captured now, so the later background callback does
            // not call requireActivity, which would throw once the fragment detaches.
            final Activity activity = requireActivity();
            final MusicViewModel model = viewModel;
            // Conversion runs on an IO thread because createMusic reads media metadata, and the
            // finished list reaches the view model on the UI thread. With no error callback, a
            // failing map, for example one missing its url key, goes to RxJava's global error
            // handler.
            Observable.fromIterable(
                            (List<Map>) map.get("musics"))
                            .map(MusicPickerDialog::createMusic)
                            .toList()
                            .subscribeOn(Schedulers.io())
                            .subscribe(musicList -> activity.runOnUiThread(
                                    () -> model.addMusic(new ArrayList<>(musicList))));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.musicPickerDialog, container, false);
        recyclerView = root.findViewById(ResIds.musicList);
        titleText = root.findViewById(ResIds.modeText);
        iconView = root.findViewById(ResIds.modeIcon);

        // The store comes from the parent fragment, not this dialog, so the playlist outlives the
        // sheet and is shared with the parent. The dialog must therefore be shown as a child
        // fragment, or getParentFragment returns null and this throws.
        ViewModelProvider.AndroidViewModelFactory helper =
                ViewModelProvider.AndroidViewModelFactory.getInstance(
                        requireActivity().getApplication());
        viewModel = new ViewModelProvider(
                getParentFragment().getViewModelStore(),
                helper)
                .get(MusicViewModel.class);
        setupAdapter();
        observeData();

        root.findViewById(ResIds.closeButton)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dismiss();
                            }
                        });
        root.findViewById(ResIds.addButton)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Index 0 opens the local MusicSelectDialog, whose callback hands
                                // the chosen tracks to addMusics. Index 1 launches the Flutter
                                // cloud picker with an empty preselection, and its result returns
                                // through onActivityResult.
                                ValuePickerPopup popup = new ValuePickerPopup(requireActivity()) {
                                    private void addMusics(ArrayList<Music> musicList) {
                                        viewModel.addMusic(musicList);
                                    }


                                    @Override
                                    public void onItemSelected(int i, ListValueItem listValueItem) {
                                        if (i == 0) {
                                            new MusicSelectDialog(MusicPickerDialog.this.requireActivity(), this::addMusics, false).show();
                                            return;
                                        } else if (i == 1) {
                                            CloudImportMusicPickerParams params = new CloudImportMusicPickerParams(Collections.emptyList());

                                            Intent intent = FlutterUtil.createFlutterPickerIntent(
                                                    MusicPickerDialog.this.requireActivity(),
                                                    FlutterUtil.ROUTE_CLOUD_IMPORT_MUSIC_PICK,
                                                    params
                                            );
                                            // Started from the fragment rather than the activity,
                                            // so the result reaches this fragment's
                                            // onActivityResult with code 5.
                                            MusicPickerDialog.this.startActivityForResult(intent, 5);
                                        }
                                    }
                                };
                                // Entry 0 is local and entry 1 is cloud, matching the indexes
                                // checked in onItemSelected. Reordering this list would swap the
                                // two actions.
                                ArrayList options = new ArrayList<ListValueItem>();
                                options.add(new ListValueItem(0, getString(StringIds.addLocalOption)));
                                options.add(new ListValueItem(1, getString(StringIds.addCloudOption)));
                                popup.setItems(options);
                                popup.showPopup(recyclerView);
                            }
                        });

        root.findViewById(ResIds.clearButton)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Confirming clears the list and closes both the alert and the
                                // sheet, while cancelling closes only the alert.
                                new AlertDialog.Builder(requireActivity()).setMessage(StringIds.clearConfirmMessage).setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                                    viewModel.clearMusic();
                                    dialogInterface.dismiss();
                                    dismiss();
                                }).setNegativeButton(StringIds.cancel, (dialogInterface, i) -> dialogInterface.dismiss()).show();
                            }
                        });

        // The new mode is not applied here; it reaches the header through the playMode observer
        // and updateStatus.
        root.findViewById(ResIds.modeIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.cyclePlayMode();
            }
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists by onStart, so the bottom sheet container can be looked up. If it is
        // not found, the sheet keeps its default size.
        FrameLayout frameLayout = ((BottomSheetDialog) getDialog()).getDelegate().findViewById(SheetIds.bottomSheet);
        if (frameLayout != null) {
            ViewGroup.LayoutParams params = frameLayout.getLayoutParams();
            // Half the screen height, for example 1200 px on a 2400 px display, is used as both
            // the sheet height and the peek height, and then the sheet is expanded. The cast below
            // assumes the container sits in a CoordinatorLayout.
            int height = requireContext().getResources().getDisplayMetrics().heightPixels / 2;
            ((CoordinatorLayout.LayoutParams) params).height = height;
            frameLayout.setLayoutParams(params);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(frameLayout);
            behavior.setPeekHeight(height);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

    }
}
