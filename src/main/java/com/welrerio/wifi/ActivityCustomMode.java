/*
 * Edits one custom colour mode and stores it. The mode is loaded by the id in the modeUniID extra,
 * or a new one is created with a name built from the screen title and the current time. The
 * widgets are filled from the mode. Releasing the bar, changing the radio choice or changing a
 * colour sends a live preview through setColorSegments. Saving writes the widgets back into the
 * same SceneGroup, adds any missing colour items, persists the mode and its items, and closes with
 * RESULT_OK.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.dao.CustomModeDao;
import app.dao.ModeColorItemDao;
import app.dao.SceneUtils;
import app.model2.SceneGroup;
import app.model2.SceneItem2;

import com.welrerio.wifi.view.Color16View;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityCustomMode extends ActivityCMDBase {
    private RadioButton radioSecond;
    private Button saveButton;
    private RadioGroup modeGroup;
    private AutoCompleteTextView nameInput;
    private RadioButton radioThird;
    private Color16View colorView;
    /**
     * The mode being edited. It is set in onCreate before bindMode and is written back and
     * persisted by saveMode.
     */
    private SceneGroup mode;
    private SeekBar brightnessBar;
    private TextView brightnessLabel;
    private RadioButton radioFirst;

    /**
     * Copies the mode into the widgets. Colour slot i shows the item numbered i + 1; slots with no
     * item keep the colour view's own value. An index other than the three listed checks no radio
     * button.
     */
    private void bindMode(SceneGroup sceneGroup) {
        nameInput.setText(mode.getName());
        // The count is the zero-based progress itself: count 2 sets progress 2 and label "3".
        brightnessBar.setProgress(sceneGroup.getCount());
        brightnessLabel.setText(String.valueOf(brightnessBar.getProgress() + 1));
        if (sceneGroup.getIndex() == SceneUtils.defaultMode) {
            radioFirst.setChecked(true);
        } else if (sceneGroup.getIndex() == SceneUtils.modeThree) {
            radioSecond.setChecked(true);
        } else if (sceneGroup.getIndex() == SceneUtils.modeOne) {
            radioThird.setChecked(true);
        }
        int[] colors = colorView.getColors();
        for (int i = 0; i < colors.length; i++) {
            SceneItem2 findItem = sceneGroup.findItem(i + 1);
            if (findItem != null) {
                colorView.setColorAt(i, findItem.getItemType());
            }
        }
    }

    /**
     * Writes the widgets back into mode: the bar progress becomes the count and the checked radio
     * becomes the index. Each colour slot i updates item i + 1, or appends a new colour stop tied
     * to the mode's uni id when that item is absent. The mode and all its items are saved before
     * RESULT_OK is set and the screen closes.
     */
    private void saveMode() {
        mode.setName(nameInput.getText().toString());
        mode.setCount(brightnessBar.getProgress());
        mode.setIndex(getSelectedModeType());
        int[] colors = colorView.getColors();
        for (int i = 0; i < colors.length; i++) {
            SceneItem2 findItem = mode.findItem(i + 1);
            if (findItem != null) {
                findItem.setItemType(colors[i]);
            } else {
                SceneItem2 createColorStop = SceneUtils.createColorStop(colors[i], i + 1, mode.getUniId());
                mode.getItems().add(createColorStop);
            }
        }
        CustomModeDao.getInstance().save(mode);
        ModeColorItemDao.getInstance().saveAll(mode.getItems());
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Live preview only: the current colours, progress and mode type go to the inherited
     * setColorSegments, and nothing is stored.
     */
    private void previewMode() {
        setColorSegments(colorView.getColors(), brightnessBar.getProgress(), getSelectedModeType(), false);
    }

    /**
     * Inverse of the mapping in bindMode. With none of the three buttons checked
     * (getCheckedRadioButtonId then gives -1), the result is modeTwo.
     */
    private int getSelectedModeType() {
        if (modeGroup.getCheckedRadioButtonId() == ResIds.u) {
            return SceneUtils.defaultMode;
        }
        if (modeGroup.getCheckedRadioButtonId() == ResIds.v) {
            return SceneUtils.modeThree;
        }
        if (modeGroup.getCheckedRadioButtonId() == ResIds.w) {
            return SceneUtils.modeOne;
        }
        return SceneUtils.modeTwo;
    }

    private void setListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveMode();
            }
        });
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessLabel.setText(String.valueOf(seekBar.getProgress() + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The preview waits for the touch to end, so dragging only updates the label.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                previewMode();
            }
        });
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                previewMode();
            }
        });
        colorView.setOnColorChangedListener(new Color16View.OnColorChangedListener() {
            @Override
            public void onColorChanged(Integer num, int i) {
                previewMode();
            }
        });
    }

    private void initViews() {
        saveButton = (Button) findViewById(ResIds.r);
        nameInput = (AutoCompleteTextView) findViewById(ResIds.z);
        colorView = (Color16View) findViewById(ResIds.s);
        modeGroup = (RadioGroup) findViewById(ResIds.t);
        radioFirst = (RadioButton) findViewById(ResIds.u);
        radioSecond = (RadioButton) findViewById(ResIds.v);
        radioThird = (RadioButton) findViewById(ResIds.w);
        brightnessLabel = (TextView) findViewById(ResIds.y);
        brightnessBar = (SeekBar) findViewById(ResIds.x);
        colorView.setTextVisible(true);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.p);
        Toolbar toolbar = (Toolbar) findViewById(ResIds.ig);
        setTitle(getString(ResourceIds4.Q6));
        setSupportActionBar(toolbar);
        initViews();
        String stringExtra = getIntent().getStringExtra("modeUniID");
        // A null or empty id skips loading. A failed load also leaves mode null, so both cases
        // fall through to creating a new mode.
        if (!(stringExtra == null || stringExtra.equalsIgnoreCase(""))) {
            mode = SceneUtils.loadGradient(this, stringExtra);
        }
        if (mode == null) {
            // The new name is the title text followed directly by month-day and a 12-hour
            // hour:minute with no AM/PM marker.
            mode = SceneUtils.createGradient(getString(ResourceIds4.Q6) + new SimpleDateFormat("MM-dd hh:mm").format(new Date()));
        }
        // bindMode runs before setListeners, so filling the widgets triggers no previews.
        bindMode(mode);
        setListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }
}
