/*
 * Shows an editable list of indexed colors in a RecyclerView, followed by a spacer row and an add
 * button. ListAdapter diffs each submitted list with the callback below. Each color row is bound
 * by ColorItemHolder, whose seek bar, plus and minus buttons, color swatch and delete button write
 * changes back to the shared StaticColorfulSettingViewModel. Seek bar moves are clamped to the
 * range the view model reports for the color's index. moveColor runs on each in-range step, and
 * notifyColorfulChanged runs once when a drag ends. The seek bar listener is installed only while
 * a row is on screen.
 */
package app.adapter;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.welrerio.wifi.ViewModel.StaticColorfulSettingViewModel;
import com.welrerio.wifi.AppDimens;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.Layouts;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.Model.colorful.IndexedColorItem;

public class ColorfulColorAdapter extends ListAdapter<IndexedColorItem, RecyclerView.ViewHolder> {
    private static String TAG = "a";
    /**
     * Reached by the holders and by ColorPickListener through getViewModel.
     */
    private StaticColorfulSettingViewModel viewModel;
    /**
     * Upper bound of every color row's seek bar and the number shown beside it; bindItem scales
     * stored positions by it.
     */
    private int maxCount;

    public ColorfulColorAdapter(StaticColorfulSettingViewModel staticColorfulSettingViewModel, int i) {
        super(new DiffUtil.ItemCallback() {
            @Override
            public boolean areContentsTheSame(Object o, Object o1) {
                return areContentsTheSame((IndexedColorItem) o, (IndexedColorItem) o1);
            }

            @Override
            public boolean areItemsTheSame(Object o, Object o1) {
                return areItemsTheSame((IndexedColorItem) o, (IndexedColorItem) o1);
            }

            // Returning true whenever the new item's isNeedUpdate() is false means ListAdapter
            // skips rebinding that row, even if its color or position changed. Otherwise the row
            // counts as unchanged only when color index, color and position all match.
            public boolean areContentsTheSame(IndexedColorItem indexedColorItem, IndexedColorItem indexedColorItem2) {
                Log.i(TAG, "areContentsTheSame: oldItem:" + indexedColorItem.getColorItem().toString() + " newItem:" + indexedColorItem2.getColorItem().toString());
                if (!indexedColorItem2.getColorItem().isNeedUpdate()) {
                    return true;
                }
                return indexedColorItem.getColorItem().getIndex() == indexedColorItem2.getColorItem().getIndex() && indexedColorItem.getColorItem().getColor() == indexedColorItem2.getColorItem().getColor() && indexedColorItem.getColorItem().getPosition() == indexedColorItem2.getColorItem().getPosition();
            }

            // Identity is the color index alone, so an item whose color or position changed but
            // whose index stayed is treated as the same row and rebound rather than removed and
            // inserted.
            public boolean areItemsTheSame(IndexedColorItem indexedColorItem, IndexedColorItem indexedColorItem2) {
                Log.i(TAG, "areItemsTheSame: oldItem:" + indexedColorItem.getColorItem().toString() + " newItem:" + indexedColorItem2.getColorItem().toString() + " isSame:" + (indexedColorItem.getColorItem().getIndex() == indexedColorItem2.getColorItem().getIndex() ? "true" : "false"));
                return indexedColorItem.getColorItem().getIndex() == indexedColorItem2.getColorItem().getIndex();
            }
        });
        this.viewModel = staticColorfulSettingViewModel;
        this.maxCount = i;
    }

    /**
     * Static accessor used by ColorPickListener, which is outside this class and cannot read the
     * private field.
     */
    static StaticColorfulSettingViewModel getViewModel(ColorfulColorAdapter colorfulColorAdapter) {
        return colorfulColorAdapter.viewModel;
    }

    static String getTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        // Two extra rows follow the colors. With 3 colors the count is 5: positions 0 to 2 are
        // colors, 3 is the spacer and 4 is the add button.
        return super.getItemCount() + 2;
    }

    // The last row is the add button (-3), the one before it a spacer (-4).
    @Override
    public int getItemViewType(int i) {
        if (i == getItemCount()-1) {
            return -3;
        }
        if (i == getItemCount() - 2) {
            return -4;
        }
        // Color rows use the IndexedColorItem's own index as their view type, and
        // onCreateViewHolder builds a color row holder only for -1 and -2.
        return ((IndexedColorItem) getItem(i)).getIndex();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Gives adapter position 0 a top gap of listTopPadding, the same height as the spacer row.
        recyclerView.addItemDecoration(new TopSpacingDecoration());
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The spacer and add button rows need no binding; only -1 and -2 rows carry an item.
        if (viewHolder.getItemViewType() == -1 || viewHolder.getItemViewType() == -2) {
            Log.i("ColorfulColorAdapter", "onBindViewHolder: index" + ((IndexedColorItem) getItem(i)).getColorItem().toString() + "  position:" + i);
            ((ColorItemHolder) viewHolder).bindItem((IndexedColorItem) getItem(i), this.maxCount);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == -1 || i == -2) {
            Log.i(TAG, "onCreateViewHolder: ");
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(Layouts.itemColorfulColor, viewGroup, false);
            return new ColorItemHolder(inflate);
        } else if (i == -3) {
            return new AddButtonHolder(LayoutInflater.from(viewGroup.getContext()).inflate(Layouts.itemColorfulColorAdd, viewGroup, false));
        } else {
            if (i == -4) {
                FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
                // Full width, and as tall as the list top padding.
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) viewGroup.getContext().getResources().getDimension(AppDimens.listTopPadding)));
                return new RecyclerView.ViewHolder(frameLayout) {
                };
            }
            // Any view type other than -1 to -4 ends here.
            throw new IllegalArgumentException("Unknow ItemType:" + i);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        Log.i(TAG, "onDetachedFromRecyclerView: ");
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        if (viewHolder instanceof ColorItemHolder) {
            ColorItemHolder colorItemHolder = (ColorItemHolder) viewHolder;
            // Reinstalls the listener saved by bindItem when the row comes back on screen, pairing
            // with the removal in onViewDetachedFromWindow.
            colorItemHolder.seekBar.setOnSeekBarChangeListener(colorItemHolder.seekBarListener);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
        super.onViewDetachedFromWindow(viewHolder);
        Log.i(TAG, "onViewDetachedFromWindow: ");
        if (viewHolder instanceof ColorItemHolder) {
            ColorItemHolder colorItemHolder = (ColorItemHolder) viewHolder;
            // With the listener removed, setProgress calls made while the row is off screen or
            // being rebound do not reach moveColor.
            colorItemHolder.seekBar.setOnSeekBarChangeListener(null);
        }
    }

    class AddButtonHolder extends RecyclerView.ViewHolder {
        public AddButtonHolder(View view) {
            super(view);
            // A click adds a random color through the view model, if one is set.
            view.findViewById(ViewIds.actionButton).setOnClickListener(clickedView -> onAddClick(clickedView));
        }

        private void onAddClick(View view) {
            if (getViewModel(ColorfulColorAdapter.this) != null) {
                getViewModel(ColorfulColorAdapter.this).addRandomColor();
            }
        }
    }

    class ColorItemHolder extends RecyclerView.ViewHolder {
        /**
         * The item last passed to bindItem.
         */
        IndexedColorItem item;
        ImageView colorView;
        ImageView deleteButton;
        TextView indexText;
        View rootView;
        TextView maxText;
        ImageView minusButton;
        ImageView plusButton;
        TextView progressText;
        SeekBar seekBar;
        /**
         * Created in bindItem and kept so that onViewAttachedToWindow can reinstall it after a
         * detach.
         */
        SeekBar.OnSeekBarChangeListener seekBarListener;

        public ColorItemHolder(View view) {
            super(view);
            this.rootView = view;
            this.indexText = (TextView) view.findViewById(ViewIds.textIndex);
            this.colorView = (ImageView) view.findViewById(ViewIds.colorView);
            this.progressText = (TextView) view.findViewById(ViewIds.textProgress);
            this.seekBar = (SeekBar) view.findViewById(ViewIds.seekBar);
            this.deleteButton = (ImageView) view.findViewById(ViewIds.deleteButton);
            this.minusButton = (ImageView) view.findViewById(ViewIds.minusButton);
            this.plusButton = (ImageView) view.findViewById(ViewIds.plusButton);
            this.maxText = (TextView) view.findViewById(ViewIds.textMax);
        }

        void applyProgress(ColorItemHolder viewHolder, int i) {
            viewHolder.updateProgress(i);
        }

        private void showColorPicker(IndexedColorItem indexedColorItem, View view) {
            // A new picker is created on each click, preset to the row's current color and shown
            // as a popup anchored on this row.
            ColorPickListener colorPickListener = new ColorPickListener(ColorfulColorAdapter.this, this.itemView.getContext(), indexedColorItem);
            colorPickListener.setColor(indexedColorItem.getColorItem().getColor());
            colorPickListener.showPopup(this.itemView);
        }

        private void onCancel(DialogInterface dialogInterface, int i) {
        }

        private void deleteItem(IndexedColorItem indexedColorItem, DialogInterface dialogInterface, int i) {
            if (getViewModel(ColorfulColorAdapter.this) != null) {
                getViewModel(ColorfulColorAdapter.this).removeColor(indexedColorItem);
            }
        }

        private void confirmDelete(IndexedColorItem indexedColorItem, View view) {
            // The message resource holds a {ModeName} placeholder, which is replaced with the
            // color mode name.
            String replace = this.itemView.getContext().getString(ResourceIds4.deleteConfirmMessage).replace("{ModeName}", this.itemView.getContext().getString(ResourceIds4.colorModeName));
            new AlertDialog.Builder(this.itemView.getContext())
                    .setMessage(replace)
                    .setNegativeButton(ResourceIds4.cancel, (dialogInterface, i) -> onCancel(dialogInterface,i))
                    .setPositiveButton(ResourceIds4.confirm, (dialogInterface, i) -> deleteItem(indexedColorItem,dialogInterface,i)).show();
        }


        private void decreaseProgress(IndexedColorItem indexedColorItem, View v) {
            // Steps one below the current progress only if the result stays at or above the range
            // minimum for this color index; with progress 10 and minimum 10, nothing happens.
            int min = getViewModel(ColorfulColorAdapter.this).getColorRange(indexedColorItem.getColorItem().getIndex()).first;
            if (!(this.seekBar.getProgress() - 1 < min)) {
                // The view model moves first, then updateProgress sets the seek bar. That
                // setProgress fires onProgressChanged, which repeats moveColor with the same value
                // and calls updateProgress again, where the equality check ends the chain.
                getViewModel(ColorfulColorAdapter.this).moveColor(indexedColorItem, this.seekBar.getProgress() - 1);
                updateProgress(this.seekBar.getProgress() - 1);
            }
        }


        private void increaseProgress(IndexedColorItem indexedColorItem, View v) {
            // Mirrors decreaseProgress against the range maximum: with progress 49 and maximum 50
            // one step is allowed, and at 50 none is.
            int max = getViewModel(ColorfulColorAdapter.this).getColorRange(indexedColorItem.getColorItem().getIndex()).second;
            if (!(this.seekBar.getProgress() + 1 > max)) {
                getViewModel(ColorfulColorAdapter.this).moveColor(indexedColorItem, this.seekBar.getProgress() + 1);
                updateProgress(this.seekBar.getProgress() + 1);
            }
        }

        private void updateProgress(int i) {
            // Skipping setProgress when the value already matches is what stops the round trip
            // through onProgressChanged, which calls back into this method.
            if (i != this.seekBar.getProgress()) {
                this.seekBar.setProgress(i);
            }
            // The progress format resource receives the value as a string.
            String string = this.itemView.getContext().getString(ResourceIds4.progressFormat, new Object[]{i + ""});
            this.progressText.setText(string);
        }

        public void bindItem(IndexedColorItem indexedColorItem, int i) {
            this.item = indexedColorItem;
            this.maxText.setText(i + "");
            // Rows show one-based numbers, so color index 0 is shown as 1.
            this.indexText.setText((indexedColorItem.getColorItem().getIndex() + 1) + "");
            this.colorView.setColorFilter(indexedColorItem.getColorItem().getColor());
            this.colorView.setOnClickListener(view -> {
                showColorPicker(indexedColorItem,view);
            });
            // Items whose own index is -2 are fixed rows. Their seek bar, delete, plus and minus
            // controls and max labels are hidden and the click handlers cleared, leaving only the
            // color swatch active.
            if (indexedColorItem.getIndex() == -2) {
                this.seekBar.setEnabled(false);
                this.seekBar.setVisibility(View.INVISIBLE);
                this.progressText.setVisibility(View.INVISIBLE);
                this.deleteButton.setVisibility(View.INVISIBLE);
                this.deleteButton.setOnClickListener(null);
                this.minusButton.setOnClickListener(null);
                this.plusButton.setOnClickListener(null);
                this.plusButton.setVisibility(View.INVISIBLE);
                this.minusButton.setVisibility(View.INVISIBLE);
                this.itemView.findViewById(ViewIds.maxLabel).setVisibility(View.INVISIBLE);
                this.itemView.findViewById(ViewIds.textMax).setVisibility(View.INVISIBLE);
            } else {
                this.itemView.findViewById(ViewIds.maxLabel).setVisibility(View.VISIBLE);
                this.itemView.findViewById(ViewIds.textMax).setVisibility(View.VISIBLE);
                this.seekBar.setEnabled(true);
                if (i != this.seekBar.getMax()) {
                    this.seekBar.setMax(i);
                }
                // The stored position is multiplied by max and rounded: position 0.25 with max 100
                // gives 25, and 0.333 with max 10 gives 3.
                int round = Math.round(indexedColorItem.getColorItem().getPosition() * ((float) i));
                if (round != this.seekBar.getProgress()) {
                    // Each set is guarded, so rebinding with unchanged values does no extra work.
                    this.seekBar.setProgress(round);
                }
                String string = this.rootView.getContext().getString(ResourceIds4.progressFormat, new Object[]{this.seekBar.getProgress() + ""});
                if (!string.equals(this.progressText.getText().toString())) {
                    this.progressText.setText(string);
                }
                this.deleteButton.setOnClickListener(view -> {
                    confirmDelete(indexedColorItem,view);
                });
                this.minusButton.setOnClickListener(view -> {
                    decreaseProgress(indexedColorItem,view);
                });
                this.plusButton.setOnClickListener(view -> {
                    increaseProgress(indexedColorItem,view);
                });
            }
            // Replaces any earlier listener and keeps it in seekBarListener; its callbacks capture
            // this bound item, not the holder's item field.
            this.seekBar.setOnSeekBarChangeListener(this.seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressTemp, boolean fromUser) {
                    Log.i(TAG, "onProgressChanged: " + indexedColorItem.getColorItem());
                    // The allowed range is looked up on every change, so it follows the view
                    // model's current state.
                    Pair<Integer, Integer> colorRange = getViewModel(ColorfulColorAdapter.this).getColorRange(indexedColorItem.getColorItem().getIndex());
                    int intValue = ((Integer) colorRange.first).intValue();
                    int intValue2 = ((Integer) colorRange.second).intValue();
                    // Out-of-range values are clamped and the color is not moved. With a range of
                    // 10 to 40, a drag to 45 resets the bar to 40 through applyProgress and skips
                    // moveColor, while 25 moves the color and keeps 25.
                    if (progressTemp < intValue) {
                        progressTemp = intValue;
                    } else if (progressTemp > intValue2) {
                        progressTemp = intValue2;
                    } else {
                        getViewModel(ColorfulColorAdapter.this).moveColor(indexedColorItem,progressTemp);
                    }
                    applyProgress(ColorItemHolder.this, progressTemp);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The view model is notified once per drag end, while moveColor runs on every
                    // step during the drag.
                    getViewModel(ColorfulColorAdapter.this).notifyColorfulChanged();
                }
            });
        }
    }

    class TopSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            // Only the view for which getChildAdapterPosition returns 0 gets top padding. Every other row gets none
            // above or below.
            if (recyclerView.getChildAdapterPosition(view) == 0) {
                rect.top = (int) recyclerView.getContext().getResources().getDimension(AppDimens.listTopPadding);
                return;
            }
            rect.top = 0;
            rect.bottom = 0;
        }
    }
}
