/*
 * Shows the music list in a bottom sheet sized to half the screen, and sends every user action
 * back to the MusicViewModel it shares with the parent fragment. onCreateView binds the views,
 * fetches the view model, builds the adapter and only then adds the observers, because they need
 * both the adapter and the view model. The observers push the list, the play mode and the current
 * track into the adapter and the header. Row taps, the play mode icon, the add button and the
 * clear button write to the view model, and list changes go through replaceMusicBySource. onStart
 * then fixes the sheet's height and opens it expanded.
 */
package com.welrerio.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.welrerio.blev2.R;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.ViewModel.MusicViewModel;

import app.adapter.MusicAdapter;
import app.picker.MusicSelectDialog;

import java.util.ArrayList;

/**
 * Bottom sheet showing the music list. All state lives in MusicViewModel, taken from the
 * ViewModelStore of the parent fragment rather than this fragment's own store.
 */
public class MusicListBottomSheetFragment extends BottomSheetDialogFragment {


    /**
     * Set by ButterKnife.bind in onCreateView and released in onDestroyView, which clears the
     * three bound view fields below.
     */
    private Unbinder unbinder;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.tv_music_model)
    TextView musicModelTextView;
    @BindView(R.id.music_play_model)
    ImageView playModelImageView;

    /**
     * Assigned in onCreateView before setupRecyclerView and observeViewModel, both of which
     * dereference it.
     */
    private MusicViewModel viewModel;
    private MusicAdapter adapter;

    /**
     * Must run after setupRecyclerView: a method reference such as adapter::setMusics throws
     * NullPointerException at once if adapter is still null.
     */
    private void observeViewModel() {
        // Each new list value replaces the adapter's rows, so the sheet always shows the view
        // model's list rather than a separate copy.
        viewModel.musicList.observe(this, adapter::setMusics);

        viewModel.playMode.observe(this, model -> updatePlayModelView(model));

        // The adapter highlights whichever track currentMusic holds, including the one posted by
        // onMusicToggled.
        viewModel.currentMusic.observe(this, adapter::selectMusic);
    }

    /**
     * Creates the adapter and turns its row callbacks into view model writes, so that the rows
     * never change their own data.
     */
    private void setupRecyclerView() {
        adapter = new MusicAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setListener(new MusicAdapter.MusicActionListener() {
            @Override
            public void onMusicToggled(Music music) {
                // Set first so the flag is already true when currentMusic receives the tapped
                // track.
                viewModel.isFallback = true;
                viewModel.currentMusic.postValue(music);
            }

            @Override
            public void onMusicSelected(Music music) {
                // Removal uses Music equality. A track not in the list leaves it unchanged, and
                // the list is still passed back through replaceMusicBySource.
                ArrayList<Music> list = viewModel.musicList.getValue();
                list.remove(music);
                viewModel.replaceMusicBySource(list, null);
            }
        });
    }

    /**
     * Maps the play mode value onto the header icon and label: 2 is random, 3 is single cycle, and
     * any other value, for example 1, falls to list loop. The switch unboxes model, so a null
     * value cannot be handled here.
     */
    private void updatePlayModelView(Integer model) {
        switch (model) {
            case 2:
                playModelImageView.setImageResource(R.drawable.music_list_random_blue);
                musicModelTextView.setText(R.string.str_random_play);
                break;
            case 3:
                playModelImageView.setImageResource(R.drawable.music_sing_cycle_blue);
                musicModelTextView.setText(R.string.str_single_cycle);
                break;
            default:
                playModelImageView.setImageResource(R.drawable.music_list_cycle_blue);
                musicModelTextView.setText(R.string.str_list_loop);
                break;
        }
    }

    /**
     * Takes the list delivered by MusicSelectDialog and makes it the whole new list, with a null
     * source, in place of appending to the old one.
     */
    private void setMusicList(ArrayList list) {
        viewModel.replaceMusicBySource(list, null);
    }

    /**
     * Empties the list, then closes the confirmation dialog and after that the sheet itself.
     */
    private void clearMusicList(DialogInterface dialog, int i) {
        viewModel.replaceMusicBySource(new ArrayList<>(), null);
        dialog.dismiss();
        dismiss();
    }

    public static MusicListBottomSheetFragment newInstance() {
        return new MusicListBottomSheetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // dialog itself.
        View rootView = inflater.inflate(R.layout.dialog_bottomsheet_music_list, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // AndroidViewModelFactory builds MusicViewModel for the parent fragment's store.
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().getApplication());
        // getParentFragment() must not be null, so the sheet has to be shown from a fragment's
        // child fragment manager; the parent and the sheet then share one MusicViewModel instance
        // and see the same list.
        viewModel = new ViewModelProvider(getParentFragment().getViewModelStore(), factory).get(MusicViewModel.class);

        // Order matters: the adapter must exist before observeViewModel passes adapter::setMusics
        // and adapter::selectMusic.
        setupRecyclerView();
        observeViewModel();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick({R.id.music_play_model, R.id.btn_close, R.id.btn_music_add, R.id.music_delete_all})
    public void onClick(View view){
        switch (view.getId()){
            case R.id.btn_close:
                this.dismiss();
                break;
            case R.id.music_play_model:
                // The icon is not updated here; the new mode reaches updatePlayModelView through
                // the playMode observer.
                viewModel.cyclePlayMode();
                break;
            case R.id.btn_music_add:
                new MusicSelectDialog(requireActivity(), list -> setMusicList(list), true).show();

                break;
            case R.id.music_delete_all:
                // Clearing only happens on the positive button, and then through clearMusicList;
                // cancel just closes the prompt.
                new AlertDialog.Builder(requireActivity())
                        .setMessage(R.string.str_sure_clear_music_list)
                        .setPositiveButton(android.R.string.ok, (dialog, i) -> clearMusicList(dialog, i))
                        .setNegativeButton(R.string.str_cancel, (dialog, i) -> dialog.dismiss())
                        .show();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog exists once super.onStart has run, and it is a BottomSheetDialog because
        // BottomSheetDialogFragment creates one.
        BottomSheetDialog dialog  = (BottomSheetDialog) getDialog();
        // design_bottom_sheet is the Material library's container that holds the inflated content;
        // if it is missing, the default sizing is left unchanged.
        FrameLayout bottomSheet = (FrameLayout) dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
            // 设置高度为屏幕的一半
            int dialogHeight = requireContext().getResources().getDisplayMetrics().heightPixels / 2;
            layoutParams.height = dialogHeight;
            bottomSheet.setLayoutParams(layoutParams);

            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // Peek height equal to the full height, together with STATE_EXPANDED, makes the sheet
            // open at its whole half-screen height instead of a partial peek.
            behavior.setPeekHeight(dialogHeight);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
