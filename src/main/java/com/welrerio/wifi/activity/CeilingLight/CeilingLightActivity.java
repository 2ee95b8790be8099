/*
 * Lets the user drive one or a group of ceiling lights, identified by MAC addresses from the
 * intent, through a CeilingLightController presenter. initViews injects the presenter, and
 * initListeners then finds the views and wires the buttons. Fixed warm and cold mixes are sent
 * directly and mirrored on the two bars, while scene buttons apply a preset on click and save one
 * on long click. The two bars and the panel seek bar forward their values to the presenter. The
 * presenter in turn calls the public setters to update bars, power icon, menu icon and colour
 * layout. Device querying runs between onStart and onStop.
 */
package com.welrerio.wifi.activity.CeilingLight;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.component.PresenterFactory;
import app.di.CeilingLightModule;
import app.user.AppSettings;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.welrerio.wifi.CandleResourceIds;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.activity.BaseActivity;
import com.welrerio.wifi.view.CCTProgressBar;

import java.util.ArrayList;

public class CeilingLightActivity extends BaseActivity<CeilingLightController> {
    /**
     * Apart from colorLayout, these views are found in initListeners, so their setters only work
     * after that runs.
     */
    VerticalSeekBar brightnessSeekBar;
    ImageButton powerButton;
    CCTProgressBar warmBar;
    CCTProgressBar coldBar;
    RelativeLayout panelLayout;
    LinearLayout colorLayout;
    private String deviceTitle;
    /**
     * Null until onCreateOptionsMenu inflates the menu.
     */
    private MenuItem toolbarItem;

    @Override
    protected void initViews(){
        // May be null when the extra is absent; it is passed to the module unchanged.
        ArrayList<String> deviceMacs = this.getIntent().getStringArrayListExtra("GROUP_DEVICE_MAC");
        // The controller's constructor shows or hides colorLayout, so it is looked up first.
        this.colorLayout = (LinearLayout) this.findViewById(ViewIds.color_layout);
        // The injection fills presenter, so the listeners set up next in initListeners already
        // have a presenter to call.
        PresenterFactory.builder().ceilingLightModule(new CeilingLightModule(deviceMacs,this)).build().inject(this);
    }

    @Override
    protected void initListeners(){
        this.warmBar = (CCTProgressBar)this.findViewById(ViewIds.warm_bar);
        this.coldBar = (CCTProgressBar)this.findViewById(ViewIds.cold_bar);
        this.powerButton = (ImageButton)this.findViewById(ViewIds.power_button);
        this.panelLayout = (RelativeLayout)this.findViewById(ViewIds.panel_layout);
        this.brightnessSeekBar = (VerticalSeekBar)this.findViewById(ViewIds.brightness_seek_bar);

        // Each click handler only forwards to a method of this class below.
        this.findViewById(ViewIds.warm_full_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CeilingLightActivity.this.onWarmFullClick();
            }
        });

        this.findViewById(ViewIds.mid_preset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CeilingLightActivity.this.onMidPresetClick();
            }
        });

        this.findViewById(ViewIds.night_light_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CeilingLightActivity.this.onNextClick();
            }
        });

        this.findViewById(ViewIds.movie_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                CeilingLightActivity.this.onPresetClick();
            }
        });

        this.findViewById(ViewIds.read_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                CeilingLightActivity.this.onPrevClick();
            }
        });

        this.findViewById(ViewIds.focus_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                CeilingLightActivity.this.onWarmPresetClick();
            }
        });

        this.findViewById(ViewIds.cool_preset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                CeilingLightActivity.this.onCoolPresetClick();
            }

        });

        this.findViewById(ViewIds.cold_full_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CeilingLightActivity.this.onColdFullClick();
            }
        });

        this.findViewById(ViewIds.power_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CeilingLightActivity.this.onPowerClick();
            }
        });

        // Long-click handlers return the method's result. True consumes the press, while false
        // lets the normal click follow when the finger lifts.
        this.findViewById(ViewIds.night_light_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v){
                return CeilingLightActivity.this.onNextLongClick();
            }
        });

        this.findViewById(ViewIds.movie_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v){
                return CeilingLightActivity.this.onPresetLongClick();
            }
        });

        this.findViewById(ViewIds.read_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v){
                return CeilingLightActivity.this.onPrevLongClick();
            }
        });

        this.findViewById(ViewIds.focus_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v){
                return CeilingLightActivity.this.onWarmPresetLongClick();
            }
        });

        this.findViewById(ViewIds.power_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return CeilingLightActivity.this.onPowerLongClick();
            }
        });


        // Tapping the panel's own area hides it again.
        this.findViewById(ViewIds.panel_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                CeilingLightActivity.this.hidePanel();
            }
        });

        // The toolbar was found by BaseActivity.onCreate before this hook runs, so setting the
        // title here works; a missing extra leaves a null title.
        this.deviceTitle = this.getIntent().getStringExtra("DEVICE_TITLE");
        this.toolbar.setTitle(this.deviceTitle);
        // Only the cold bar is switched to cold mode; the warm bar keeps its default mode.
        this.coldBar.setColdMode();
        // Both drag changes and release send the value, so the final position is sent again when
        // tracking stops.
        this.coldBar.setOnProgressChangeListener(new CCTProgressBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress){
                CeilingLightActivity.this.presenter.setCool(progress);
            }

            @Override
            public void onStartTracking(int progress){
            }

            @Override
            public void onStopTracking(int progress){
                CeilingLightActivity.this.presenter.setCool(progress);
            }

        });
        this.warmBar.setOnProgressChangeListener(new CCTProgressBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress){
                CeilingLightActivity.this.presenter.setWarm(progress);
            }

            @Override
            public void onStartTracking(int progress){
            }

            @Override
            public void onStopTracking(int progress){
                CeilingLightActivity.this.presenter.setWarm(progress);
            }

        });
        this.brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user changes are sent, so the setProgress in showPanel sends nothing back. The
            // integer round trip could shift it, for example 127 to 49 to 124.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // The seek bar runs 0..100, the device expects 0..255.
                if(fromUser){
                    CeilingLightActivity.this.presenter.setAssist(progress * 255 / 100);
                }
                // Runs for every change, including the programmatic one from showPanel, so a value
                // of 0 shows the off icon.
                CeilingLightActivity.this.setPowerIcon(progress > 0);
            }

            public void onStartTrackingTouch(SeekBar seekBar){
            }

            public void onStopTrackingTouch(SeekBar seekBar){
            }
        });
    }

    void onPowerClick(){
        this.presenter.togglePower();
    }

    /**
     * The panel opens only for device types AppSettings supports. Otherwise false is returned and
     * the press acts as a normal power click.
     */
    boolean onPowerLongClick(){
        if(!AppSettings.getInstance().supports(this.presenter.getDevice().getDeviceType())){
            return false;
        }
        this.showPanel();
        return true;
    }

    void onWarmPresetClick(){
        this.presenter.applyFocusPreset();
    }

    /**
     * Saves the current state as the focus preset; returning true keeps the short click from also
     * applying it.
     */
    boolean onWarmPresetLongClick(){
        this.presenter.saveFocusPreset();
        return true;
    }

    public String getDeviceTitle(){
        return this.deviceTitle;
    }


    void hidePanel(){
        this.panelLayout.setVisibility(View.GONE);
    }

    /**
     * Fixed mix warm 204, cold 51, assist 0. The bars are set here because this call to the
     * presenter does not move them.
     */
    void onCoolPresetClick(){
        this.presenter.setWarmCoolAssist(204, 51, 0);
        this.setWarmProgress(204);
        this.setColdProgress(51);
    }

    void onPresetClick(){
        this.presenter.applyMoviePreset();
    }

    boolean onPresetLongClick(){
        this.presenter.saveMoviePreset();
        return true;
    }

    /**
     * Equal mix, 128 for both warm and cold, with assist 0.
     */
    void onMidPresetClick(){
        this.presenter.setWarmCoolAssist(128, 128, 0);
        this.setWarmProgress(128);
        this.setColdProgress(128);
    }

    void onNextClick(){
        this.presenter.applyNightLightPreset();
    }

    boolean onNextLongClick(){
        this.presenter.saveNightLightPreset();
        return true;
    }

    void onPrevClick(){
        this.presenter.applyReadPreset();
    }

    /**
     * refreshView runs after toolbarItem is known, so setMenuIcon can now update the icon it
     * skipped earlier.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        this.getMenuInflater().inflate(CandleResourceIds.menu_ceiling_light, menu);
        this.toolbarItem = menu.findItem(ViewIds.menu_toggle);
        this.presenter.refreshView();
        return true;
    }

    /**
     * Always passes the item to super and returns its result, also for the two handled items.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        if(id == ViewIds.menu_toggle){
            this.presenter.toggleEnabled();
        }else if(id == ViewIds.menu_timer){
            this.presenter.openTimerList();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queries run only while the screen is visible and stop in onStop.
     */
    protected void onStart(){
        super.onStart();
        this.presenter.startQuery();
    }

    protected void onStop(){
        super.onStop();
        this.presenter.stopQuery();
    }


    boolean onPrevLongClick(){
        this.presenter.saveReadPreset();
        return true;
    }

    /**
     * Any level above 0 shows the on icon, and 0 or below shows off.
     */
    public void updatePowerFromLevel(int level){
        this.setPowerIcon(level > 0);
    }

    public void setPowerIcon(boolean on){
        this.powerButton.setImageResource(on ? ResourceIds.ic_power_on : ResourceIds.ic_power_off);
    }

    public void setColorLayoutVisible(boolean visible){
        this.colorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setColdProgress(int progress){
        this.coldBar.setProgress(progress);
    }

    /**
     * Sets cold, then warm, then the power icon from level.
     */
    public void setAllProgress(int warm, int cold, int level){
        this.setColdProgress(cold);
        this.setWarmProgress(warm);
        this.updatePowerFromLevel(level);
    }

    /**
     * Calls before the menu exists are dropped, and onCreateOptionsMenu restores the state through
     * refreshView.
     */
    public void setMenuIcon(boolean open){
        if(this.toolbarItem != null){
            this.toolbarItem.setIcon(open ? ResourceIds.ic_toggle_on : ResourceIds.ic_toggle_off);
        }
    }

    public void setWarmProgress(int progress){
        this.warmBar.setProgress(progress);
    }

    /**
     * Maps the 0..255 assist to the 0..100 bar with integer division, for example 200*100/255 = 78
     * and 255 becomes 100.
     */
    public void showPanel(){
        this.panelLayout.setVisibility(View.VISIBLE);
        this.brightnessSeekBar.setProgress(this.presenter.getAssist() * 100 / 255);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.activity_ceiling_light;
    }

    /**
     * Full warm: warm 255, cold 0, assist 0, mirrored on both bars.
     */
    void onWarmFullClick(){
        this.presenter.setWarmCoolAssist(255, 0, 0);
        this.setWarmProgress(255);
        this.setColdProgress(0);
    }

    /**
     * Full cold: warm 0, cold 255, assist 0, mirrored on both bars.
     */
    void onColdFullClick(){
        this.presenter.setWarmCoolAssist(0, 255, 0);
        this.setWarmProgress(0);
        this.setColdProgress(255);
    }

}
