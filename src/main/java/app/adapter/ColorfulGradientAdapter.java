/*
 * Lists color gradient modes in a RecyclerView, followed by two button rows, all backed by a
 * StaticColorfulListViewModel. Each gradient row shows the mode name and a GradientSettingView
 * preview and marks itself selected. Taps on the row and on its edit icon reach the view model as
 * the colorful id. The two button rows share one layout and holder, and their view type picks both
 * the label and whether a click calls showDialog or hideDialog. The spacing decoration gives
 * gradient rows and button rows different insets by view type.
 */
package app.adapter;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.DiffUtil;

import com.google.android.material.button.MaterialButton;
import com.welrerio.wifi.ViewModel.StaticColorfulListViewModel;
import com.welrerio.wifi.AppDimens;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.Layouts;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.Model.colorful.ColorfulGradientItem;
import com.welrerio.wifi.view.GradientSettingView;

public class ColorfulGradientAdapter extends ListAdapter<ColorfulGradientItem, RecyclerView.ViewHolder> {
    private StaticColorfulListViewModel viewModel;

    public ColorfulGradientAdapter(StaticColorfulListViewModel staticColorfulListViewModel) {
        // The two overrides forward to the contents and identity checks below.
        super(new DiffUtil.ItemCallback() {
            @Override
            public boolean areContentsTheSame(Object o, Object o1) {
                return areContentsTheSame((ColorfulGradientItem) o, (ColorfulGradientItem) o1);
            }

            @Override
            public boolean areItemsTheSame(Object o, Object o1) {
                return areItemsTheSame((ColorfulGradientItem) o, (ColorfulGradientItem) o1);
            }

            public boolean areContentsTheSame(ColorfulGradientItem colorfulGradient, ColorfulGradientItem colorfulGradient2) {
                // Contents compare with ColorfulGradientItem.equals, so the row is rebound
                // whenever equals reports a difference.
                return colorfulGradient.equals(colorfulGradient2);
            }

            public boolean areItemsTheSame(ColorfulGradientItem colorfulGradient, ColorfulGradientItem colorfulGradient2) {
                // Identity is the colorful id alone, so an item whose contents change but keeps
                // its id is rebound in place rather than removed and reinserted.
                return colorfulGradient.getColorful().getId().equals(colorfulGradient2.getColorful().getId());
            }
        });
        this.viewModel = staticColorfulListViewModel;
    }

    static StaticColorfulListViewModel getViewModel(ColorfulGradientAdapter colorfulGradientAdapter) {
        return colorfulGradientAdapter.viewModel;
    }

    @Override
    public int getItemCount() {
        // Two button rows follow the gradients. With 4 gradients the count is 6: position 4 is the
        // -2 row and position 5 is the -3 row.
        return super.getItemCount() + 2;
    }

    // The last two rows are button rows (-2 and -3), all others are gradient items (-1).
    @Override
    public int getItemViewType(int i) {
        if (i == getItemCount()-1) {
            return -3;
        }
        return i == getItemCount() - 2 ? -2 : -1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Adds the spacing decoration each time it is attached, before delegating to the superclass.
        recyclerView.addItemDecoration(new GradientSpacingDecoration());
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Gradient rows need their item; button rows need only their label and click handler.
        if (viewHolder.getItemViewType() == -1) {
            ((GradientItemHolder) viewHolder).bindItem((ColorfulGradientItem) getItem(i));
        } else if (viewHolder.getItemViewType() == -2 || viewHolder.getItemViewType() == -3) {
            ((GradientButtonHolder) viewHolder).bindButton();
        } else {
            throw new RuntimeException("Unknow itemtype: " + viewHolder.getItemViewType());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == -1) {
            return new GradientItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(Layouts.itemColorfulGradient, viewGroup, false));

        }
        switch (i) {
            case -3:
            case -2:
                // Both button types share one layout, and bindButton tells them apart by view
                // type.
                return new GradientButtonHolder(LayoutInflater.from(viewGroup.getContext()).inflate(Layouts.itemColorfulGradientButton, viewGroup, false));
        }
        throw new RuntimeException("Unknow itemtype: " + i);
    }

    class GradientButtonHolder extends RecyclerView.ViewHolder {
        MaterialButton button;

        public GradientButtonHolder(View view) {
            super(view);
            this.button = (MaterialButton) view.findViewById(ViewIds.actionButton);
        }

        private void onStepClick(View view) {
            // The view type is read at click time, so the action follows the type this holder was
            // created for.
            if (getItemViewType() == -2) {
                getViewModel(ColorfulGradientAdapter.this).showDialog();
            } else if (getItemViewType() == -3) {
                getViewModel(ColorfulGradientAdapter.this).hideDialog();
            }
        }

        public void bindButton() {
            if (getItemViewType() == -2) {
                this.button.setText(ResourceIds4.showDialogText);
            } else if (getItemViewType() == -3) {
                this.button.setText(ResourceIds4.hideDialogText);
            }
            // The click listener is replaced on each bind.
            this.button.setOnClickListener(view -> onStepClick(view));
        }
    }

    class GradientItemHolder extends RecyclerView.ViewHolder {
        GradientSettingView gradientView;
        TextView nameText;
        ImageView icon;

        public GradientItemHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(ViewIds.editIcon);
            this.nameText = (TextView) view.findViewById(ViewIds.textModeName);
            this.gradientView = (GradientSettingView) view.findViewById(ViewIds.gradientView);
        }


        private void selectMode(ColorfulGradientItem colorfulGradient, View view) {
            // Tapping a row selects its mode by colorful id.
            getViewModel(ColorfulGradientAdapter.this).selectColorful(colorfulGradient.getColorful().getId());
        }

        private void removeMode(ColorfulGradientItem colorfulGradient, View view) {
            // The icon click calls editColorful with the colorful id.
            getViewModel(ColorfulGradientAdapter.this).editColorful(colorfulGradient.getColorful().getId());
        }

        public void bindItem(ColorfulGradientItem colorfulGradient) {
            this.nameText.setText(colorfulGradient.getColorful().getMode().getModeName(itemView.getContext()));
            this.gradientView.setGradientMode(colorfulGradient.getColorful().isGradient());
            this.gradientView.setGradientColors(colorfulGradient.getColors());
            // setSelected puts the item's selection onto the row view.
            this.itemView.setSelected(colorfulGradient.isSelected());
            this.itemView.setOnClickListener(view -> selectMode(colorfulGradient, view));
            icon.setOnClickListener(view -> removeMode(colorfulGradient, view));
        }

    }

    class GradientSpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
            // All insets derive from itemSpacing. With a spacing of 16 px, a -2 row gets 32 left
            // and right, 16 top and 8 bottom; a -3 row gets 32, 16 and 16; a gradient row gets 16
            // on every side.
            int dimension = (int) view.getContext().getResources().getDimension(AppDimens.itemSpacing);
            int viewType = recyclerView.getChildViewHolder(view).getItemViewType();
            if (viewType == -2) {
                rect.bottom = dimension / 2;
                rect.right = dimension * 2;
                rect.left = dimension * 2;
            } else if (viewType == -3) {
                rect.bottom = dimension;
                rect.right = dimension * 2;
                rect.left = dimension * 2;
            } else {
                rect.bottom = dimension;
                rect.left = dimension;
                rect.right = dimension;
            }
            // Top is the same for every row type, so adjacent rows sit itemSpacing plus the
            // previous row's bottom inset apart.
            rect.top = dimension;
        }
    }
}
