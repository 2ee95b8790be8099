package adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.entity.SectionEntity;

import holder.ColorViewHolder;

import java.util.List;

/**
 * A list of SectionEntity rows: header rows use the section layout and go to convertHead, item
 * rows use the item layout and go to convert.
 */
public abstract class SectionListAdapter extends RecyclerView.Adapter<ColorViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    private final int layoutResId;
    private final int sectionHeadResId;
    private final List<SectionEntity> data;

    public SectionListAdapter(int layoutResId, int sectionHeadResId, List data) {
        this.layoutResId = layoutResId;
        this.sectionHeadResId = sectionHeadResId;
        this.data = data;
    }

    protected abstract void convert(ColorViewHolder holder, Object item);

    protected abstract void convertHead(ColorViewHolder holder, SectionEntity entity);

    @Override
    public int getItemViewType(int position) {
        return data.get(position).isHeader ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? sectionHeadResId : layoutResId;
        return new ColorViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        SectionEntity entity = data.get(position);
        if (entity.isHeader) {
            convertHead(holder, entity);
        } else {
            convert(holder, entity);
        }
    }
}
