/*
 * Lets the user build or edit a custom symphony mode: an ordered list of up to 32 effect steps
 * held in a DeviceGroup. onCreate loads the mode named by the "modeUniID" extra or creates a new
 * one, and decides from the first device info whether steps are edited with SymphonyStepPopup or
 * SymphonyEffectPopup. Steps are added, edited, deleted and dragged into order through a
 * RecyclerView whose adapter is built from the mode, so list edits change the mode's step list
 * directly. updateSummary must follow any change in step count to refresh the empty view, count
 * text and add button. Save renumbers steps, persists the mode and returns its id to the caller.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SymphonyEffectAdapter;
import app.dao.SymphonyUtils;
import app.model2.DeviceGroup;
import app.model2.DeviceState3;
import app.picker.SymphonyEffectPopup;
import app.picker.SymphonyStepPopup;

import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ActivityCustomSymphonyEdit extends ActivityCMDBase{
    /**
     * Mode being edited; its getDevices() list holds the steps and is changed in place by add,
     * delete and drag.
     */
    private DeviceGroup mode;
    private SymphonyEffectAdapter adapter;
    private ItemTouchHelper touchHelper;
    private RecyclerView recyclerView;
    private View anchorView;
    private AutoCompleteTextView nameInput;
    TextView summaryText;
    Button addButton;
    TextView emptyView;
    /**
     * True only when the first device info is a Ctrl_Mini_RGB_Symphony_new_0xa2; chooses the popup
     * type and is passed along when new modes and preview groups are built.
     */
    private boolean isNewDevice;
    /**
     * Outer instance, so anonymous listeners and callbacks can reach the activity where this would
     * mean the inner object.
     */
    ActivityCustomSymphonyEdit activity=this;

    /**
     * Builds a fresh step and opens the editor popup for it; the step joins the mode only when the
     * popup's apply callback runs, so leaving the popup any other way leaves the mode's list
     * unchanged.
     */
    private void addItem() {
        // Next free position; with three steps the new one gets count 3.
        int count = mode.getDevices().size();
        final DeviceState3 item = new DeviceState3(mode.isExpanded());
        item.setName(mode.getUniId());
        item.setCount(count);
        item.setWidth(-1);
        item.setHeight(-16777216);
        item.setIndex(0);
        item.setPosition(50);
        item.setOnline(isNewDevice);

        if(isNewDevice){
            // getDeviceInfos().get(0) is reached only when isNewDevice is true, which onCreate
            // sets only after getDeviceInfos() returned a non-empty list.
            new SymphonyStepPopup(this, item, getDeviceInfos().get(0)) {
                @Override
                public void openEditor(DeviceState3 data) {
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void applyConfig(DeviceState3 data) {
                    // Adds the captured item, the object the popup was built with, then refreshes
                    // the summary and rebuilds the list before scrolling to the new last row.
                    mode.getDevices().add(item);
                    updateSummary();
                    setupList();
                    recyclerView.smoothScrollToPosition(mode.getDevices().size() - 1);
                }
                @Override
                public void duplicateConfig(DeviceState3 data) {
                    // Wraps the single step in a throwaway group so setSegmentsByGroup plays just
                    // this step; the local mode shadows the field, leaving the edited mode
                    // untouched.
                    DeviceGroup mode = new DeviceGroup();
                    mode.setExpanded(isNewDevice);
                    final ArrayList<DeviceState3> tmpEffect = new ArrayList<DeviceState3>();
                    tmpEffect.add(data);
                    mode.setDevices(tmpEffect);

                    setSegmentsByGroup(mode);
                }
            }.showPopup(anchorView);
        }else{
            new SymphonyEffectPopup(this, item) {
                @Override
                public void onApply(DeviceState3 data) {
                    mode.getDevices().add(item);
                    updateSummary();
                    setupList();
                    recyclerView.smoothScrollToPosition(mode.getDevices().size() - 1);
                }

                @Override
                public void onSave(DeviceState3 data) {
                    DeviceGroup mode = new DeviceGroup();
                    mode.setExpanded(isNewDevice);
                    final ArrayList<DeviceState3> tmpEffect = new ArrayList<DeviceState3>();
                    tmpEffect.add(data);
                    mode.setDevices(tmpEffect);

                    setSegmentsByGroup(mode);
                }
            }.showPopup(anchorView);
        }
    }

    /**
     * Creates a new adapter over the current mode and attaches a new drag helper; called on create
     * and after each added step.
     */
    private void setupList() {
        adapter = new SymphonyEffectAdapter(getApplicationContext(), this.mode, new SymphonyEffectAdapter.EffectActionListener() {
            @Override
            public void onMenuClick(SymphonyEffectAdapter.EffectViewHolder p10) {
                // Adapter position is read at click time, so the index stays right after earlier
                // deletions or moves.
                final int position = p10.getAdapterPosition();
                final DeviceState3 item = (DeviceState3) mode.getDevices().get(position);
                editItemAt(item, position);
            }

            @Override
            public void onActionClick(SymphonyEffectAdapter.EffectViewHolder p4) {
                int position = p4.getAdapterPosition();
                mode.getDevices().remove(position);
                adapter.notifyItemRemoved(position);
                // Rebinds rows from the removed position on so their shown indexes shift down;
                // updateSummary then shows the add button again once the count is below 32.
                adapter.notifyItemRangeChanged(position, mode.getDevices().size());
                updateSummary();
            }

            @Override
            public void onItemTouched(SymphonyEffectAdapter.EffectViewHolder holder) {
                // Drags start only from this touch callback, since long-press drag is turned off
                // below.
                ActivityCustomSymphonyEdit.this.touchHelper.startDrag(holder);
            }
        });
        recyclerView.setAdapter(adapter);
        // Drag-and-drop reordering of the steps; swiping is disabled
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    ((SymphonyEffectAdapter.EffectViewHolder) viewHolder).applyHighlightTheme(activity);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public void clearView(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
                super.clearView(parent, viewHolder);
                ((SymphonyEffectAdapter.EffectViewHolder)viewHolder).applyNormalTheme(activity);
            }

            @Override
            public int getMovementFlags(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
                // Drag flags 3 are ItemTouchHelper.UP plus DOWN, for a vertical list; swipe flags
                // are 0.
                return ItemTouchHelper.Callback.makeMovementFlags(3, 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView parent, RecyclerView.ViewHolder h, RecyclerView.ViewHolder h_target) {
                // Swaps the steps in the mode's list itself and tells the adapter the row moved,
                // then rebinds both holders' index labels to their new items, so data and rows
                // stay in step while dragging.
                Collections.swap(mode.getDevices(), h.getAdapterPosition(), h_target.getAdapterPosition());
                DeviceState3 item1 = (DeviceState3) mode.getDevices().get(h.getAdapterPosition());
                DeviceState3 item2 = (DeviceState3) mode.getDevices().get(h_target.getAdapterPosition());
                adapter.notifyItemMoved(h.getAdapterPosition(), h_target.getAdapterPosition());
                ((SymphonyEffectAdapter.EffectViewHolder) h).bindIndex(item1);
                ((SymphonyEffectAdapter.EffectViewHolder)h_target).bindIndex(item2);
                return false;
            }
        }) ;
        touchHelper.attachToRecyclerView(this.recyclerView);
    }

    private void updateSummary() {
        if(mode.getDevices().size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        // The string holds a {StepCount} placeholder; the braces sit in character classes so the
        // regex matches them literally, e.g. with 5 steps "{StepCount}" becomes "5".
        String summary = getString(StringIds.stepCountSummary);
        summary = summary.replaceAll("[{]StepCount[}]" ,String.valueOf(mode.getDevices().size()));
        summaryText.setText(summary);
        // 32 is the step limit; at 32 the add button turns INVISIBLE, keeping its layout space,
        // and onPrepareOptionsMenu hides the matching menu item by the same rule.
        if(mode.getDevices().size() < 32) {
            addButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the matching popup on a step already in the mode, so apply only refreshes the list
     * instead of adding anything.
     */
    private void editItemAt(final DeviceState3 data, int position) {
        // Gives the step its current list position before editing, since drags only swap list
        // entries and don't renumber counts.
        data.setCount(position);
        if(isNewDevice){
            SymphonyStepPopup sym = new SymphonyStepPopup(this, data, getDeviceInfos().get(0)) {
                @Override
                public void openEditor(DeviceState3 data) {
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void applyConfig(DeviceState3 data) {
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void duplicateConfig(DeviceState3 data) {
                    DeviceGroup mode = new DeviceGroup();
                    mode.setExpanded(isNewDevice);
                    final ArrayList<DeviceState3> tmpEffect = new ArrayList<DeviceState3>();
                    tmpEffect.add(data);
                    mode.setDevices(tmpEffect);
                    setSegmentsByGroup(mode);
                }
            };

            sym.showPopup(this.anchorView);

        }else{

            SymphonyEffectPopup popup = new SymphonyEffectPopup(this, data) {
                @Override
                public void onApply(DeviceState3 data) {
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onSave(DeviceState3 data) {
                    DeviceGroup mode = new DeviceGroup();
                    mode.setExpanded(isNewDevice);
                    final ArrayList<DeviceState3> tmpEffect = new ArrayList<DeviceState3>();
                    tmpEffect.add(data);
                    mode.setDevices(tmpEffect);
                    setSegmentsByGroup(mode);
                }
            };

            popup.showPopup(this.anchorView);

        }
    }

    /**
     * Copies the typed name, then sets each step's count to its list index so an order changed by
     * dragging is stored, e.g. moving the third step to the top gives counts 0, 1, 2 in the new
     * order.
     */
    private void saveMode() {
        mode.setName(nameInput.getText().toString());
        for (int i = 0; i < mode.getDevices().size(); i++) {
            ((DeviceState3) mode.getDevices().get(i)).setCount(i);
        }
        SymphonyUtils.saveSymphonyItem(mode, activity);
    }

    private void initViews() {
        anchorView = findViewById(ViewIds.popupAnchor);
        nameInput = findViewById(ViewIds.nameInput);
        summaryText = findViewById(ViewIds.stepCountText);

        recyclerView = findViewById(ViewIds.stepList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        addButton = findViewById(ViewIds.addButton);
        emptyView = findViewById(ViewIds.emptyText);


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityCustomSymphonyEdit);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        this.setSupportActionBar(toolbar);
        setTitle(getString(StringIds.customSymphony));
        initViews();
        // A missing or empty id leaves mode null, which leads to a new mode below.
        String modeUniID = getIntent().getStringExtra("modeUniID");
        if(modeUniID!=null && !modeUniID.equalsIgnoreCase("")){
            mode = SymphonyUtils.loadSymphonyItem(this,modeUniID);
        }

        // isNewDevice must be decided before a new mode is created, because it is passed to
        // createSymphonyItem.
        ArrayList<BaseDeviceInfo> deviceList = getDeviceInfos();
        if(deviceList.size() > 0){
            if(deviceList.get(0) instanceof Ctrl_Mini_RGB_Symphony_new_0xa2){
                isNewDevice = true;
            }
        }

        if(mode == null){
            // Default name is the customSymphony string followed by month-day and 12-hour time, as
            // hh gives 01 to 12 with no AM or PM marker.
            DateFormat formatter = new SimpleDateFormat("MM-dd hh:mm");
            String dateString = formatter.format(new Date());
            mode = SymphonyUtils.createSymphonyItem(getString(StringIds.customSymphony) +dateString, isNewDevice);
        }
        // updateSummary runs before setupList; it only needs the mode and the views from
        // initViews.
        nameInput.setText(mode.getName());
        updateSummary();
        setupList();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(CandleResourceIds.customSymphonyEditMenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == ViewIds.menuAdd) {
            addItem();
            return true;
        } else if (id == ViewIds.menuPreview) {
            // Sends the whole mode, unsaved, to setSegmentsByGroup, the same call the popups use
            // for a single step.
            setSegmentsByGroup(this.mode);
            return true;
        } else if (id == ViewIds.menuSave) {
            // Result carries the mode id under "modeUniID", the same key onCreate reads, so a
            // caller can reload or reopen the saved mode.
            saveMode();
            Intent data = new Intent();
            data.putExtra("modeUniID", mode.getUniId());
            activity.setResult(RESULT_OK, data);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the add item once the mode holds 32 steps, matching the add button rule in
        // updateSummary.
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            int id = item.getItemId();
            if (id == ViewIds.menuAdd) {
                if (this.mode.getDevices().size() < 32) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
