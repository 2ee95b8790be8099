/*
 * Renders each device of a DeviceGroup as an effect card in a RecyclerView and forwards taps on a
 * card to an EffectActionListener given at construction. onBindViewHolder looks up the device by
 * position and calls bind. bind picks a summary layout for offline devices and a detailed layout
 * with a live strip preview for online ones. Both paths show the device's width and height values
 * as opaque color swatches with their alpha as a percent, plus a ratio from its position. The
 * holder also has two theme methods that recolor its legend bar and icon.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welrerio.wifi.Model.SymphonyEffect;
import com.welrerio.wifi.R;
import com.welrerio.wifi.activity.NewSymphony.view.StripView;
import com.welrerio.wifi.view.BorderTextView;

import app.util.ColorUtils;

import app.model2.DeviceGroup;
import app.model2.DeviceState3;
import app.picker.SymphonyStepPopup;
import app.dao.SymphonyUtils;
import app.effects.StripEffect;

public class SymphonyEffectAdapter extends RecyclerView.Adapter {
    Context context;
    /**
     * Read on every bind and count rather than copied, so changes to its device list appear once
     * the adapter is told to refresh.
     */
    DeviceGroup dataSource;
    /**
     * Every card handler calls this without a null check, so the constructor needs a non-null
     * listener.
     */
    private EffectActionListener listener;

    /**
     * Holds the views of one card, wires its three touch targets to the adapter's listener once at
     * creation, and fills the card from a DeviceState3 on each bind.
     */
    public class EffectViewHolder extends RecyclerView.ViewHolder {
        Button actionButton;
        LinearLayout badgeRow;
        protected LinearLayout colorBar;
        protected ImageView colorIcon;
        TextView downArrowText;
        LinearLayout downArrowRow;
        LinearLayout endColorRow;
        TextView endLabel;
        TextView endPercent;
        BorderTextView endSwatch;
        TextView indexText;
        protected TextView nameText;
        protected AppCompatImageButton menuButton;
        TextView ratioText;
        TextView startLabel;
        LinearLayout startColorRow;
        TextView startPercent;
        BorderTextView startSwatch;
        protected RelativeLayout touchArea;
        TextView upArrowText;
        LinearLayout upArrowRow;
        protected StripView stripView;


        /**
         * Chooses from the effect's uiType which color rows show and how they are labelled. Three
         * types show both rows with paired labels, two types show only one row, the no-color type
         * hides both, and any other type leaves the rows as they were. Here 0 is View.VISIBLE and
         * 8 is View.GONE.
         */
        private void applyEffectType(SymphonyEffect symphonyEffect) {
            switch (symphonyEffect.uiType) {
                case UIType_ForegroundColor_BackgroundColor:
                    setStartRowVisibility(0);
                    setEndRowVisibility(0);
                    this.startLabel.setText(R.string.Jh_symphonyEffect_FirstColor);
                    this.endLabel.setText(R.string.Jh_symphonyEffect_SecondColor);
                    break;
                case UIType_StartColor_EndColor:
                    setStartRowVisibility(0);
                    setEndRowVisibility(0);
                    this.startLabel.setText(R.string.Jh_symphonyEffect_StartColor);
                    this.endLabel.setText(R.string.Jh_symphonyEffect_EndColor);
                    break;
                case UIType_FirstColor_SecondColor:
                    setStartRowVisibility(0);
                    setEndRowVisibility(0);
                    this.startLabel.setText(R.string.Jh_symphonyEffect_LeftColor);
                    this.endLabel.setText(R.string.Jh_symphonyEffect_RightColor);
                    break;
                case UIType_Only_ForegroundColor:
                    setStartRowVisibility(0);
                    setEndRowVisibility(8);
                    this.startLabel.setText(R.string.Jh_symphonyEffect_Color);
                    this.endLabel.setText("");
                    break;
                case UIType_Only_BackgroundColor:
                    setStartRowVisibility(8);
                    setEndRowVisibility(0);
                    this.startLabel.setText("");
                    this.endLabel.setText(R.string.Jh_symphonyEffect_Color);
                    break;
                case IType_NoColor:
                    setStartRowVisibility(8);
                    setEndRowVisibility(8);
                    this.startLabel.setText("");
                    this.endLabel.setText("");
                    break;
                default:
                    break;
            }
        }

        /**
         * Shows or hides the whole second-color group together (label, row, swatch and percent),
         * so the parts never get out of step.
         */
        private void setEndRowVisibility(int i) {
            this.endLabel.setVisibility(i);
            this.endColorRow.setVisibility(i);
            this.endSwatch.setVisibility(i);
            this.endPercent.setVisibility(i);
        }

        private void setStartRowVisibility(int i) {
            this.startLabel.setVisibility(i);
            this.startColorRow.setVisibility(i);
            this.startSwatch.setVisibility(i);
            this.startPercent.setVisibility(i);
        }

        /**
         * Views are looked up once here so each bind only sets values; each listener call gets
         * this holder, from which the receiver can read the adapter position.
         */
        public EffectViewHolder(View view) {
            super(view);
            this.badgeRow = (LinearLayout) view.findViewById(R.id.il_DrockFrame);
            this.upArrowRow = (LinearLayout) view.findViewById(R.id.ll_FrameDetail);
            this.downArrowRow = (LinearLayout) view.findViewById(R.id.ll_LimitlineFrameDetail);
            this.upArrowText = (TextView) view.findViewById(R.id.tv_UpArrow);
            this.downArrowText = (TextView) view.findViewById(R.id.tv_DownArrow);
            this.colorBar = (LinearLayout) view.findViewById(R.id.ll_Legend);
            this.nameText = (TextView) view.findViewById(R.id.tv_EffectName);
            this.colorIcon = (ImageView) view.findViewById(R.id.iv_Info);
            this.touchArea = (RelativeLayout) view.findViewById(R.id.iv_EventInfo);
            this.menuButton = (AppCompatImageButton) view.findViewById(R.id.iv_Error);
            this.stripView = (StripView) view.findViewById(R.id.fullscreen_content);
            this.startColorRow = (LinearLayout) view.findViewById(R.id.iv_Function);
            this.startLabel = (TextView) view.findViewById(R.id.tv_FirstColorDesc);
            this.startSwatch = (BorderTextView) view.findViewById(R.id.tv_FirstColor);
            this.startPercent = (TextView) view.findViewById(R.id.tv_FirstColorPer);
            this.endColorRow = (LinearLayout) view.findViewById(R.id.iv_Error2);
            this.endLabel = (TextView) view.findViewById(R.id.tv_SecondColorDesc);
            this.endSwatch = (BorderTextView) view.findViewById(R.id.tv_SecondColor);
            this.endPercent = (TextView) view.findViewById(R.id.tv_SecondColorPer);
            this.ratioText = (TextView) view.findViewById(R.id.tv_Ratio);
            this.indexText = (TextView) view.findViewById(R.id.tv_Index);
            this.actionButton = (Button) view.findViewById(R.id.iv_Div2);
            this.touchArea.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                    // Only ACTION_DOWN notifies the listener. Returning false
                    // leaves the touch unconsumed, so the rest of the gesture goes to other
                    // handlers.
                    if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) {
                        SymphonyEffectAdapter.getListener(SymphonyEffectAdapter.this).onItemTouched(EffectViewHolder.this);
                        return false;
                    }
                    return false;
                }
            });
            this.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    SymphonyEffectAdapter.getListener(SymphonyEffectAdapter.this).onMenuClick(EffectViewHolder.this);
                }
            });
            this.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    SymphonyEffectAdapter.getListener(SymphonyEffectAdapter.this).onActionClick(EffectViewHolder.this);
                }
            });
        }

        /**
         * Writes only the 1-based row number (position 0 shows 1) and leaves the rest of the card
         * as bound.
         */
        public void bindIndex(DeviceState3 deviceState) {
            this.indexText.setText(String.valueOf(getAdapterPosition() + 1));
        }

        /**
         * Online devices go entirely to bindDetailed. The rest of this method is the summary
         * layout: it hides the badge row and strip preview and shows the effect name from
         * SymphonyUtils.
         */
        public void bind(DeviceState3 deviceState) {
            if (deviceState.isOnline()) {
                bindDetailed(deviceState);
                return;
            }
            this.badgeRow.setVisibility(View.GONE);
            this.nameText.setVisibility(View.VISIBLE);
            this.stripView.setVisibility(View.GONE);
            this.indexText.setText(String.valueOf(getAdapterPosition() + 1));
            SymphonyEffect effect = SymphonyUtils.getEffect(deviceState.getIndex());
            this.nameText.setText(effect.name);
            applyEffectType(effect);
            // A fully transparent color is shown as black
            int color = ColorUtils.withAlpha(deviceState.getWidth(), 1.0f);
            // The swatch color is forced opaque by withAlpha, and the real alpha is shown as a
            // percent instead: an alpha of 0.5 reads 50%.
            float alpha = ColorUtils.getAlpha(deviceState.getWidth());
            if (alpha == 0.0f) {
                color = -16777216;
            }
            this.startSwatch.setBackgroundColor(color);
            this.startPercent.setText(Math.round(100.0f * alpha) + "%");
            // The second swatch follows the same rule, using the height value.
            int endColor = ColorUtils.withAlpha(deviceState.getHeight(), 1.0f);
            float endAlpha = ColorUtils.getAlpha(deviceState.getHeight());
            if (endAlpha == 0.0f) {
                endColor = -16777216;
            }
            this.endSwatch.setBackgroundColor(endColor);
            this.endPercent.setText(Math.round(100.0f * endAlpha) + "%");
            // The ratio is the device's position rounded to a whole percent, after the
            // Group_Connecting text and a space.
            this.ratioText.setText(SymphonyEffectAdapter.this.context.getText(R.string.Group_Connecting) + " " + Math.round(deviceState.getPosition()) + "%");
        }

        /**
         * Detailed card for online devices: the strip preview replaces the name, each color row
         * appears only if a DeviceState3 check on the current index allows it, and a badge row
         * reports effect and direction state.
         */
        public void bindDetailed(DeviceState3 deviceState) {
            this.indexText.setText(String.valueOf(getAdapterPosition() + 1));
            this.nameText.setVisibility(View.GONE);
            this.stripView.setVisibility(View.VISIBLE);
            // Only indexes up to 33 get a running StripEffect bound to the strip view; higher
            // indexes leave the strip visible without starting a new effect on it.
            if (deviceState.getIndex() <= 33) {
                StripEffect stripEffect = SymphonyStepPopup.createEffect(deviceState.getIndex());
                stripEffect.setStripView(this.stripView);
                stripEffect.start();
            }

            // Unlike the summary path, row visibility here comes from checks on the index rather
            // than from the effect's uiType.
            if (DeviceState3.isSupportedType(deviceState.getIndex())) {
                setStartRowVisibility(0);
                int color = ColorUtils.withAlpha(deviceState.getWidth(), 1.0f);
                float alpha = ColorUtils.getAlpha(deviceState.getWidth());
                if (alpha == 0.0f) {
                    color = -16777216;
                }
                this.startSwatch.setBackgroundColor(color);
                this.startPercent.setText(Math.round(100.0f * alpha) + "%");
            } else {
                setStartRowVisibility(8);
            }
            if (deviceState.isValidMode(deviceState.getIndex())) {
                setEndRowVisibility(0);
                int endColor = ColorUtils.withAlpha(deviceState.getHeight(), 1.0f);
                float endAlpha = ColorUtils.getAlpha(deviceState.getHeight());
                if (endAlpha == 0.0f) {
                    endColor = -16777216;
                }
                this.endSwatch.setBackgroundColor(endColor);
                this.endPercent.setText(Math.round(100.0f * endAlpha) + "%");
            } else {
                setEndRowVisibility(8);
            }
            this.ratioText.setText(SymphonyEffectAdapter.this.context.getText(R.string.Group_Connecting) + " " + Math.round(deviceState.getPosition()) + "%");
            // The badge row shows when either check passes, and each of its two lines then shows
            // only for its own check. The up line gives effect availability from isVisible. The
            // down line gives an arrow that points right when the offset is 0 and left otherwise.
            if (deviceState.isEffectAllowed(deviceState.getIndex()) || deviceState.isModeAllowed(deviceState.getIndex())) {
                this.badgeRow.setVisibility(View.VISIBLE);
                if (deviceState.isEffectAllowed(deviceState.getIndex())) {
                    this.upArrowRow.setVisibility(View.VISIBLE);
                    this.upArrowText.setText(SymphonyEffectAdapter.this.context.getString(deviceState.isVisible() ? R.string.Jh_symphonyControl_EffectAvailable : R.string.Jh_symphonyControl_EffectDisabled));
                } else {
                    this.upArrowRow.setVisibility(View.GONE);
                }
                if (deviceState.isModeAllowed(deviceState.getIndex())) {
                    this.downArrowRow.setVisibility(View.VISIBLE);
                    this.downArrowText.setText(deviceState.getOffset() == 0 ? "→" : "←");
                } else {
                    this.downArrowRow.setVisibility(View.GONE);
                }
            } else {
                this.badgeRow.setVisibility(View.GONE);
            }
        }

        /**
         * Resets the legend bar to transparent and tints the icon with theme_zongse;
         * applyHighlightTheme below is its counterpart, and the caller chooses between them.
         */
        public void applyNormalTheme(Context context) {
            this.colorBar.setBackgroundColor(Color.TRANSPARENT);
            this.colorIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.theme_zongse), PorterDuff.Mode.SRC_IN);
        }

        public void applyHighlightTheme(Context context) {
            this.colorBar.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.theme_effect_cl2));
            this.colorIcon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.theme_effect_cl1), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Callbacks receive the holder itself, so the receiver can get its position or call its theme
     * methods.
     */
    public interface EffectActionListener {
        void onActionClick(EffectViewHolder effectViewHolder);
        void onMenuClick(EffectViewHolder effectViewHolder);
        void onItemTouched(EffectViewHolder effectViewHolder);
    }

    /**
     * Binds by position against the group's current device list; that entry must be a
     * DeviceState3.
     */
    public void bindItem(EffectViewHolder effectViewHolder, int i) {
        effectViewHolder.bind((DeviceState3) this.dataSource.getDevices().get(i));
    }

    @Override
    public EffectViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Cards are inflated with the parent for layout params but not attached, since
        // RecyclerView attaches them itself.
        return new EffectViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_symphony_effect_card, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        // The count follows the live device list, so bindItem's lookup stays in range while the
        // list only changes alongside a refresh.
        return this.dataSource.getDevices().size();
    }

    /**
     * Static accessor that the holder's handlers use to read the private listener field.
     */
    static EffectActionListener getListener(SymphonyEffectAdapter symphonyEffectAdapter) {
        return symphonyEffectAdapter.listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((EffectViewHolder) holder, i);
    }

    public SymphonyEffectAdapter(Context context, DeviceGroup deviceGroup, EffectActionListener effectActionListener) {
        this.context = context;
        this.dataSource = deviceGroup;
        this.listener = effectActionListener;
    }
}
