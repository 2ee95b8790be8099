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
import com.welrerio.wifi.UserControl.FileSelectDialog;
import com.welrerio.wifi.adapter.MusicListAdapter;
import com.welrerio.wifi.viewmodel.MusicViewModel2;

import java.util.ArrayList;

/**
 * Bottom sheet showing the music list. All state lives in MusicViewModel2, taken from the
 * ViewModelStore of u() rather than this fragment's own store.
 */
public class MusicListBottomSheetFragment extends BottomSheetDialogFragment {


    private Unbinder unbinder;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.tv_music_model)
    TextView musicModelTextView;
    @BindView(R.id.music_play_model)
    ImageView playModelImageView;

    private MusicViewModel2 viewModel;
    private MusicListAdapter adapter;

    /**
     * Must run after setupRecyclerView: a method reference such as adapter::setMusicList throws
     * NullPointerException at once if adapter is still null.
     */
    private void observeViewModel() {
        viewModel.musicList.g(this, adapter::setMusicList);

        viewModel.playModel.g(this, model -> updatePlayModelView(model));

        viewModel.playingMusic.g(this, adapter::setPlayingMusic);
    }

    private void setupRecyclerView() {
        adapter = new MusicListAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnMusicActionListener(new MusicListAdapter.OnMusicActionListener() {
            @Override
            public void onPlay(Music music) {
                // Set first so the flag is already true when playingMusic receives the tapped
                // track.
                viewModel.userSelected = true;
                viewModel.playingMusic.m(music);
            }

            @Override
            public void onDelete(Music music) {
                // Removal uses Music equality. A track not in the list leaves it unchanged, and
                // the list is still passed back through updateMusicList.
                ArrayList<Music> list = viewModel.musicList.d();
                list.remove(music);
                viewModel.updateMusicList(list);
            }
        });
    }

    /**
     * Play-model codes: 2 is random, 3 is single cycle, and any other value shows list loop.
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

    private void setMusicList(ArrayList list) {
        viewModel.updateMusicList(list);
    }

    /**
     * Has the shape of a dialog button callback. The list is replaced by an empty one before the
     * confirmation is dismissed.
     */
    private void clearMusicList(DialogInterface dialog, int i) {
        viewModel.updateMusicList(new ArrayList<>());
        dialog.dismiss();
        o1();
    }

    public static MusicListBottomSheetFragment newInstance() {
        return new MusicListBottomSheetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the dialog attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.dialog_bottomsheet_music_list, container, false);
        // Binding must come before setupRecyclerView, which reads recyclerView.
        unbinder = ButterKnife.bind(this, rootView);

        // AndroidViewModelFactory is needed so MusicViewModel2 can be built with the Application.
        ViewModelProvider.AndroidViewModelFactory factory = ViewModelProvider.AndroidViewModelFactory.getInstance(T0().getApplication());
        viewModel = new ViewModelProvider(u().getViewModelStore(), factory).get(MusicViewModel2.class);

        setupRecyclerView();
        observeViewModel();

        return rootView;
    }

    @Override
    public void f0() {
        super.f0();
        // unbind throws IllegalStateException on a second call, so this must run exactly once per
        // bind.
        unbinder.unbind();
    }

    /**
     * Every id listed here must exist in the layout, or binding fails when the view is created.
     */
    @OnClick({R.id.music_play_model, R.id.btn_close, R.id.btn_music_add, R.id.music_delete_all})
    public void onClick(View view){
        switch (view.getId()){
            case R.id.btn_close:
                this.o1();
                break;
            case R.id.music_play_model:
                viewModel.switchPlayModel();
                break;
            case R.id.btn_music_add:
                // The picked files replace the current list rather than being appended to it.
                new FileSelectDialog(T0(), list -> setMusicList(list)).show();

                break;
            case R.id.music_delete_all:
                new AlertDialog.Builder(T0())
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
        BottomSheetDialog dialog  = (BottomSheetDialog) r1();
        FrameLayout bottomSheet = (FrameLayout) dialog.a().i(R.id.design_bottom_sheet);
        // Guards against the sheet container not being found in the dialog.
        if (bottomSheet != null) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheet.getLayoutParams();
            // 设置高度为屏幕的一半
            int dialogHeight = U0().getResources().getDisplayMetrics().heightPixels / 2;
            // Integer division: a 2401 px tall screen gives 1200 px.
            layoutParams.height = dialogHeight;
            bottomSheet.setLayoutParams(layoutParams);

            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.u0(dialogHeight);
            behavior.y0(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
