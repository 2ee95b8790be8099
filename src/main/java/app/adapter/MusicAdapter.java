/*
 * Shows a list of Music entries in a RecyclerView, one row per entry, and reports row clicks to a
 * single optional listener. setMusics replaces the list, and bindMusic fills each row from its
 * entry's check flag. selectMusic moves the check mark to the chosen entry, and both of these
 * methods end with a full refresh. A nonzero check value marks an entry as selected, which swaps
 * its row number for a selected icon.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrerio.wifi.Model.PreventConfusionModels.Music;
import com.welrerio.wifi.R;

import java.util.ArrayList;
import java.util.List;

import holder.ColorViewHolder;

import util.TimeFormatter;

public class MusicAdapter extends RecyclerView.Adapter {
    /**
     * May stay null; both click handlers then do nothing.
     */
    private MusicActionListener listener;
    /**
     * Owned by the adapter: setMusics copies the references into it, so later changes to the
     * caller's list do not show until setMusics is called again.
     */
    private List musicList = new ArrayList();

    public interface MusicActionListener {
        void onMusicSelected(Music music);
        void onMusicToggled(Music music);
    }

    private void onSelectClick(Music music, View view) {
        MusicActionListener musicActionListener = this.listener;
        if (musicActionListener != null) {
            musicActionListener.onMusicSelected(music);
        }
    }

    private void onToggleClick(Music music, View view) {
        MusicActionListener musicActionListener = this.listener;
        if (musicActionListener != null) {
            musicActionListener.onMusicToggled(music);
        }
    }

    public void bindMusic(ColorViewHolder colorViewHolder, int position) {
        Music music = (Music) this.musicList.get(position);
        TextView textView = (TextView) colorViewHolder.getView(R.id.music_tv_name);
        TextView timeText = (TextView) colorViewHolder.getView(R.id.music_tv_size);
        textView.setText(music.getName());
        timeText.setText(TimeFormatter.formatTime(music.getTime()));
        // Setting the selected state lets state-based text colors on these views follow the check
        // flag.
        textView.setSelected(music.getCheck() != 0);
        timeText.setSelected(music.getCheck() != 0);
        int number = position + 1;
        // The row number is padded to two digits: position 0 gives 01, and position 9 gives 10
        // with no padding.
        if (number >= 10) {
            colorViewHolder.setText(R.id.music_tv_index, "" + number);
        } else {
            colorViewHolder.setText(R.id.music_tv_index, "0" + number);
        }
        boolean selected = false;
        colorViewHolder.setVisible(R.id.music_tv_index, music.getCheck() == 0);
        if (music.getCheck() != 0) {
            selected = true;
        }
        colorViewHolder.setVisible(R.id.music_iv_selected, selected);
        // There are two click targets: a tap anywhere on the row reports a toggle, while the
        // music_item_click view reports a selection; the listener decides what each one does.
        colorViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicAdapter.this.onToggleClick(music, view);
            }
        });
        colorViewHolder.getView(R.id.music_item_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicAdapter.this.onSelectClick(music, view);
            }
        });
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ColorViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_ci_tv_color_card, viewGroup, false));
    }

    public void setListener(MusicActionListener musicActionListener) {
        this.listener = musicActionListener;
    }

    public void selectMusic(Music music) {
        // Entries not in the list are ignored, but the refresh still runs. Only the first entry
        // with a positive check is cleared before the new one is set to 1.
        if (this.musicList.contains(music)) {
            Music checkedMusic = findCheckedMusic();
            if (checkedMusic != null) {
                checkedMusic.setCheck(0);
            }
            music.setCheck(1);
        }
        notifyDataSetChanged();
    }

    private Music findCheckedMusic() {
        for (Music music : (List<Music>) this.musicList) {
            if (music.getCheck() > 0) {
                return music;
            }
        }
        return null;
    }

    public void setMusics(List list) {
        this.musicList.clear();
        this.musicList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.musicList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // A LinearLayoutManager is installed each time the adapter is attached, replacing whatever
        // layout manager the RecyclerView had.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindMusic((ColorViewHolder) holder, i);
    }
}
