/*
 * A dialog that lists local music with a checkbox per track and returns the checked tracks to a
 * listener. Loading runs on a background thread: it reads local music and may mark tracks saved
 * for the current user as selected. It then posts to the main thread to append them to musicItems,
 * the same list the adapter reads. The select-all and invert boxes rewrite every track's selected
 * flag on another thread and post a refresh, while each row's checkbox writes straight into its
 * Music object. Confirm dismisses the dialog and hands the listener adapter.getSelectedMusic().
 */
package app.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Model.MusicDataManager;
import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;

import app.user.AppSettings;

import json.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class MusicSelectDialog extends AlertDialog implements DialogInterface.OnClickListener {

	ListView musicList;
	/**
	 * Shared by reference with the adapter, so additions and flag changes show after
	 * notifyDataSetChanged.
	 */
	ArrayList musicItems = new ArrayList();
	MusicAdapter adapter;
	private LinearLayout emptyLayout;

	/**
	 * When true, tracks saved for the current user start checked.
	 */
	private boolean showSelected;
	private CheckBox selectAllBox;
	private CheckBox invertSelectBox;

	OnMusicSelectedListener listener;


	public MusicSelectDialog(Context context, OnMusicSelectedListener listener, boolean showSelected) {
		super(context);
		this.showSelected = showSelected;
		this.listener = listener;
		initViews(context);
        // Views must exist before loading starts, because the load posts showMusic, which uses
        // emptyLayout, musicList and adapter.
        startLoading();
    }


	// 开始加载
    private void startLoading(){
        new Thread(this::loadMusic).start();
    }

    private void applySelectionAsync(int type){
        // Type 0 inverts, 1 selects all and 2 clears; see applySelectionToItems.
        new Thread(() -> applySelectionToItems(type)).start();
    }

    private void initViews(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View contentView = inflater.inflate(ResourceIds.dialog_music_select, null);
        setView(contentView);

		musicList = contentView.findViewById(ResIds.music_list);
		emptyLayout = contentView.findViewById(ResIds.music_loading_layout);
        selectAllBox = contentView.findViewById(ResIds.music_select_all);
        invertSelectBox = contentView.findViewById(ResIds.music_invert_select);

        adapter = new MusicAdapter(this.getContext(), musicItems);
        musicList.setAdapter(adapter);

        invertSelectBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The invert box is re-checked on every click, so it acts as a button rather than
                // a toggle, and select-all is cleared because the result is no longer a full
                // selection.
                invertSelectBox.setChecked(true);
                if (musicItems != null) {
                    selectAllBox.setChecked(false);
                    applySelectionAsync(0);
                }
            }
        });

        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invertSelectBox.setChecked(false);
                if (musicItems != null) {
                    // isChecked already reflects this click, so checked means select all and
                    // unchecked means clear all.
                    if (selectAllBox.isChecked()) {
                        applySelectionAsync(1);
                    } else {
                        // 取消全选
                        applySelectionAsync(2);
                    }
                }
            }
        });


		contentView.findViewById(ResIds.music_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				if (listener != null) {
					listener.onSelected(adapter.getSelectedMusic());
				}
			}
		});

		contentView.findViewById(ResIds.music_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}
	
	private void showMusic(ArrayList items) {
		// The loading layout gives way to the list once data arrives.
		emptyLayout.setVisibility(View.GONE);
		musicList.setVisibility(View.VISIBLE);
		musicItems.addAll(items);
		adapter.notifyDataSetChanged();
	}

	private void loadMusic() {
		// Runs off the main thread; only the post at the end touches views.
		final ArrayList items = MusicDataManager.loadLocalMusic(this.getContext());
		if (showSelected) {
			// The saved selection is a JSON list of Music stored under "MusicUser=" plus the
			// current user's id; the empty default means nothing was saved.
			String json = AppSettings.getInstance().getString("MusicUser=" + ConnectionManager.getCurrent().getUserUniId(), "");
            final List<Music> musicList = new ArrayList<>();
			if (!TextUtils.isEmpty(json)) {
                musicList.addAll(JsonUtil.getInstance().parseList(json, Music.class));

			}

			for (Music music: musicList) {
				for (Music item: (ArrayList<Music>) items) {
					// Tracks are matched by URL, and the inner loop stops at the first match, so
					// each saved entry marks at most one local track.
					if (item.getUrl().equals(music.getUrl())) {
						item.setSelected(true);
						break;
					}
				}
			}
		}
		App.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				showMusic(items);
			}
		});
	}

	private void refreshList(){
        adapter.notifyDataSetChanged();
    }

	private void applySelectionToItems(int type) {
        ArrayList items = this.musicItems;
        for (int i = 0; i < items.size(); i++) {
            Music music = ((Music) items.get(i));

            if (type == 0) {
                // 反选
                if (music.isSelected()) {
                    music.setSelected(false);
                } else {
                    music.setSelected(true);
                }
            }else  if (type == 1) {
                // 全选
                music.setSelected(true);
            }else  if (type == 2) {
                // 取消全选
                music.setSelected(false);
            }
            items.set(i, music);
		}
		// Flags change on the worker thread; the list view is refreshed on the main thread.
		App.getMainHandler().post(this::refreshList);
	}
	
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Delivers the current selection the same way the confirm button does.
		listener.onSelected(adapter.getSelectedMusic());
	}


	public interface OnMusicSelectedListener {
		/**
		 * items holds the Music objects whose selected flag is set, in list order.
		 */
		void onSelected(ArrayList items);
	}

	public class MusicAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;

		ArrayList items;

		public MusicAdapter(Context context, ArrayList items) {
			this.items = items;
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Filters by the selected flag and keeps list order; an empty result means nothing is
		 * checked.
		 */
		public ArrayList getSelectedMusic() {
			ArrayList result = new ArrayList();
			for (Object item: items) {
				Music music = (Music) item;
				if (music.isSelected()) {
					result.add(music);
				}
			}
			return result;
		}
		
		/**
		 * Takes milliseconds and shows minutes and seconds, dropping whole hours: 3,725,000 ms is
		 * 3725 s, whose 62 minutes wrap to 2, giving "02:05".
		 */
		public String formatTime(int time) {
			time /= 1000;
			int minute = time / 60;
			int second = time % 60;
			minute = minute % 60;
			return String.format("%02d:%02d", minute, second);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, final ViewGroup viewGroup) {
			// A fresh row is inflated on every call and the passed-in view is not reused, so no
			// listener from an earlier row carries over.
			View itemView = inflater.inflate(ResourceIds.item_music_select, null);
			
			TextView nameText = itemView.findViewById(ResIds.music_item_name);
			TextView singerText = itemView.findViewById(ResIds.music_item_singer);
			TextView timeText = itemView.findViewById(ResIds.music_item_time);
			CheckBox selectBox = itemView.findViewById(ResIds.music_item_check);

            final Music music = (Music) items.get(i);

            nameText.setText(music.getName());
			singerText.setText(music.getSinger());
			timeText.setText(formatTime((int) music.getTime()));

			// The box is set before its listener is attached, so showing the stored state does not
			// write back to the Music.
			if (music.isSelected()) {
				selectBox.setChecked(true);
            } else {
                selectBox.setChecked(false);
            }
            selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Row checks update the Music directly; getSelectedMusic reads these flags on
                    // confirm.
                    music.setSelected(b);
                }
            });

			return itemView;
		}
	}
}
