/*
 * Shows a dialog for repeating a color pattern a chosen number of times, with a slider, step
 * buttons and a gradient preview. A ColorfulPatternViewModel taken from the hosting activity does
 * the work: slider changes call repeatPattern, the preview redraws when gradientItems changes, and
 * each new resultColorful is pushed to the activity through setStaticColor. setupValues must run
 * after construction to set the range and the model's inputs. Confirm then hands the model's
 * current result to the listener.
 */
package app.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.welrerio.wifi.ActivityCMDBase;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.Model.colorful.StaticColorful;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.ViewModel.ColorfulPatternViewModel;
import com.welrerio.wifi.view.GradientSettingView;

import java.util.List;

public class GradientDialog extends AlertDialog {

    private static final String TAG = "g";

    private SeekBar seekBar;
    private TextView titleLabel;
    private TextView infoLabel;
    private ImageView increaseView;
    private ImageView decreaseView;
    private TextView maxLabel;
    private Button cancelButton;
    private Button confirmButton;
    private GradientSettingView gradientView;
    private OnColorChosenListener listener;
    private ColorfulPatternViewModel viewModel;

    private int position;
    /**
     * Upper bound for the step buttons. setupValues sets it, and it is 0 before that.
     */
    private int maxValue;
    private StaticColorful colorful;

    public GradientDialog(Context context) {
        super(context);
        setupDialog(context);
    }

    private void observeViewModel(Context context) {
        // The context must be an AppCompatActivity, and for the result observer also an
        // ActivityCMDBase. The model comes from the activity's store and the observers follow the
        // activity's lifecycle, so both outlive the dialog.
        AppCompatActivity activity = (AppCompatActivity) context;
        viewModel = (ColorfulPatternViewModel) new ViewModelProvider(activity.getViewModelStore(),
                new ColorfulPatternViewModel.ColorfulPatternViewModelFactory()).get(ColorfulPatternViewModel.class);

        viewModel.gradientItems.observe(activity, new Observer<List<GradientSettingView.GradientColor>>() {
            @Override
            public void onChanged(List<GradientSettingView.GradientColor> gradientColors) {
                GradientDialog.this.onColorsChanged(gradientColors);
            }
        });

        viewModel.resultColorful.observe(activity, new Observer<StaticColorful>() {
            @Override
            public void onChanged(StaticColorful staticColorful) {
                // Null results are skipped rather than sent to the activity.
                if (staticColorful == null) {
                    return;
                }
                ((ActivityCMDBase) context).setStaticColor(staticColorful, false);
            }
        });
    }

    private void setupDialog(Context context) {
        // Views are bound before observeViewModel. LiveData may deliver a current value at once on
        // observe, and the gradientItems observer needs gradientView already set.
        View contentView = LayoutInflater.from(context).inflate(LayoutIds.dialogGradient, null);
        bindDialogViews(contentView);
        observeViewModel(context);
        setContentView(contentView);
        // Not cancelable, so back presses and outside taps do nothing; only the cancel and confirm
        // buttons close it.
        setCancelable(false);
        // create() runs AlertDialog's own onCreate, which installs its layout. That is why the
        // content view is set on the window again below.
        create();
        // The transparent background clears the default dialog frame. Width is MATCH_PARENT
        // and height wraps the content.
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setContentView(contentView);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void bindDialogViews(View contentView) {
        gradientView = contentView.findViewById(ViewIds.gradientSetting);
        increaseView = contentView.findViewById(ViewIds.gradientIncrease);
        decreaseView = contentView.findViewById(ViewIds.gradientDecrease);
        seekBar = contentView.findViewById(ViewIds.gradientSeekBar);
        titleLabel = contentView.findViewById(ViewIds.gradientTitle);
        infoLabel = contentView.findViewById(ViewIds.gradientInfo);
        maxLabel = contentView.findViewById(ViewIds.gradientMax);
        cancelButton = contentView.findViewById(ViewIds.gradientCancel);
        confirmButton = contentView.findViewById(ViewIds.gradientConfirm);

        gradientView.setGradientMode(false);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every change, including setupValues and the step buttons, so the model
                // and the title follow the slider.
                viewModel.repeatPattern(progress);
                titleLabel.setText(getContext().getString(StringIds.repeatTimes) + ":" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        increaseView.setOnClickListener(v -> onIncrease(v));
        decreaseView.setOnClickListener(v -> onDecrease(v));
        cancelButton.setOnClickListener(v -> onCancel(v));
        confirmButton.setOnClickListener(v -> onConfirm(v));
    }

    private void onColorsChanged(List<GradientSettingView.GradientColor> gradientColors) {
        Log.i(TAG, "onChanged:");
        for (GradientSettingView.GradientColor gradientColor : gradientColors) {
            Log.i(TAG, "onChanged:" + gradientColor.toString());
        }
        gradientView.setGradientColors(gradientColors);
    }

    private void onIncrease(View v) {
        // Clamped to maxValue: with a max of 10 and progress at 10, this stays 10.
        int maxProgress = seekBar.getProgress() + 1;
        if (maxProgress > maxValue) {
            maxProgress = maxValue;
        }
        seekBar.setProgress(maxProgress);
    }

    private void onDecrease(View v) {
        // Clamped at 0, matching the minimum set in setupValues.
        int minProgress = seekBar.getProgress() - 1;
        if (minProgress < 0) {
            minProgress = 0;
        }
        seekBar.setProgress(minProgress);
    }

    private void onCancel(View v) {
        dismiss();
    }

    private void onConfirm(View v) {
        // The result is read from the model at press time and may be null if none has been
        // produced yet. Without a listener, confirm only closes the dialog.
        dismiss();
        if (listener != null) {
            listener.onChosen((StaticColorful) viewModel.resultColorful.getValue());
        }
    }

    public void setupValues(int pixelCount, int offsetLength, StaticColorful staticColorful) {
        position = pixelCount;
        maxValue = offsetLength;
        colorful = staticColorful;
        // The model's inputs are set before the slider range and progress, because setProgress
        // below triggers repeatPattern through the slider listener.
        viewModel.setPixelCount(pixelCount);
        viewModel.setOffset(offsetLength);
        viewModel.setSourceColorful(staticColorful);
        maxLabel.setText(offsetLength + "");
        seekBar.setMax(offsetLength);
        // setMin exists only from API 26; on older versions the minimum is already 0.
        if (Build.VERSION.SDK_INT >= 26) {
            seekBar.setMin(0);
        }
        // Starts at the midpoint by integer division: offsetLength 10 gives 5, and 7 gives 3.
        seekBar.setProgress(offsetLength / 2);
    }

    public void setListener(OnColorChosenListener listener) {
        this.listener = listener;
    }

    public interface OnColorChosenListener {
        void onChosen(StaticColorful staticColorful);
    }
}
