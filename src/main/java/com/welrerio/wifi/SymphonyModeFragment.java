/*
 * Fragment where the user picks either a preset value or a saved mode, with a two-tab segment
 * choosing which list shows, plus a level slider. Picking a value, or releasing the slider, sends
 * the value and the slider fraction to the host tab activity; picking a mode hands the whole mode
 * to the tab activity. Long-pressing a mode opens ModeActionMenu, which calls back through the
 * static accessors to delete or edit it. The add button and edit both launch an editor activity,
 * and a successful result reloads every mode from storage.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.SceneListAdapter;
import app.adapter.ThemeOptionAdapter;
import app.dao.SymphonyUtils;
import app.model2.DeviceGroup;
import app.picker.ValuePickerPopup;

import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.view.SegmentedGroup;

import java.util.ArrayList;

public class SymphonyModeFragment extends BaseFragment {
    /**
     * Backing list shared with modeAdapter. It is cleared and refilled in place, never replaced,
     * so the adapter keeps seeing the same object; the delete listener also removes from it
     * directly.
     */
    private ArrayList modes = new ArrayList();
    private TextView percentText;
    private LinearLayout anchorView;
    private SegmentedGroup modeSegment;
    private LinearLayout valueListContainer;
    private LinearLayout modeListContainer;
    private ArrayList valueItems;
    private ThemeOptionAdapter valueAdapter;
    private SceneListAdapter modeAdapter;
    private SeekBar levelBar;

    /**
     * These accessors let ModeActionMenu and its delete listener reach private state, and they
     * return the live field objects.
     */
    static ArrayList getModes(SymphonyModeFragment fragment) {
        return fragment.modes;
    }

    static SceneListAdapter getModeAdapter(SymphonyModeFragment fragment) {
        return fragment.modeAdapter;
    }

    static void openEditor(SymphonyModeFragment fragment, DeviceGroup group) {
        fragment.startEditor(group);
    }

    private void bindViews(View view) {
        this.anchorView = (LinearLayout) view.findViewById(ViewIds.popupAnchor);
        this.percentText = (TextView) view.findViewById(ViewIds.percentText);
        TextView emptyView = (TextView) view.findViewById(ViewIds.emptyText);
        this.modeSegment = (SegmentedGroup) view.findViewById(ViewIds.modeSegment);
        this.valueListContainer = (LinearLayout) view.findViewById(ViewIds.valueListContainer);
        this.modeListContainer = (LinearLayout) view.findViewById(ViewIds.modeListContainer);
        ListView valueListView = (ListView) view.findViewById(ViewIds.valueList);
        ListView modeListView = (ListView) view.findViewById(ViewIds.modeList);
        this.levelBar = (SeekBar) view.findViewById(ViewIds.levelBar);
        modeListView.setEmptyView(emptyView);
        view.findViewById(ViewIds.addButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null mode makes startEditor send no mode id to the editor.
                startEditor(null);
            }
        });
        this.modeSegment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == ViewIds.modeTab) {
                    // Only one list container shows at a time.
                    modeListContainer.setVisibility(View.VISIBLE);
                    valueListContainer.setVisibility(View.GONE);
                    modeAdapter.notifyDataSetChanged();
                } else if (checkedId == ViewIds.valueTab) {
                    valueListContainer.setVisibility(View.VISIBLE);
                    modeListContainer.setVisibility(View.GONE);
                    valueAdapter.notifyDataSetChanged();
                }
            }
        });
        // The value adapter is built before the value tab is checked below, because checking it
        // fires the segment listener, which calls valueAdapter.notifyDataSetChanged.
        this.valueItems = SymphonyUtils.buildSymphonyBuildItems(this.activity);
        this.valueAdapter = new ThemeOptionAdapter(activity, this.valueItems);
        valueListView.setAdapter(this.valueAdapter);
        ((RadioButton) view.findViewById(ViewIds.valueTab)).setChecked(true);
        this.modes.clear();
        this.modes.addAll(SymphonyUtils.loadAllSymphonyItems(false));
        // The adapter's per-row callback opens the same action popup that a long press does.
        this.modeAdapter = new SceneListAdapter(activity, this.modes, group -> showModeActions(group));
        modeListView.setAdapter(this.modeAdapter);

        valueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                valueAdapter.selectItem((ListValueItem) valueItems.get(position));
                // Slider progress is divided by 100, so progress 40 is sent as level 0.4, with
                // doApply set to true.
                applyLevel(((ListValueItem) valueItems.get(position)).value, levelBar.getProgress() / 100.0f, true);
                // Choosing a value clears the mode selection, and choosing a mode below clears the
                // value selection, so only one list shows a selection at a time.
                modeAdapter.setSelected(null);
            }
        });
        modeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceGroup group = (DeviceGroup) modes.get(position);
                modeAdapter.setSelected(group);
                // A chosen mode goes to the tab activity as a whole group, not through applyLevel.
                getTabActivity().setSegmentsByGroup(group);
                valueAdapter.selectItem(null);
                modeAdapter.notifyDataSetChanged();
            }
        });
        modeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showModeActions((DeviceGroup) modes.get(position));
                return true;
            }
        });
        this.levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider applies the selected value again at the new level. With
                // nothing selected, the first value item is selected and applied, so valueItems
                // must not be empty here.
                if (valueAdapter.getSelectedItem() != null) {
                    applyLevel(valueAdapter.getSelectedItem().value, levelBar.getProgress() / 100.0f, true);
                } else {
                    valueAdapter.selectItem((ListValueItem) valueItems.get(0));
                    applyLevel(((ListValueItem) valueItems.get(0)).value, levelBar.getProgress() / 100.0f, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every progress change, including changes made from code, but
                // only a release applies the level.
                percentText.setText(String.valueOf(seekBar.getProgress()) + "%");
            }
        });
    }

    /**
     * Values 0 and 1 are the codes ModeActionMenu.onItemSelected treats as delete and edit, so the
     * two places must stay in step.
     */
    private void showModeActions(DeviceGroup group) {
        ArrayList options = new ArrayList(2);
        options.add(new ListValueItem(0, getString(StringIds.deleteOption)));
        options.add(new ListValueItem(1, getString(StringIds.editOption)));
        ValuePickerPopup menu = new ModeActionMenu(this, activity, group);
        menu.setItems(options);
        menu.showPopup(this.anchorView);
    }

    private void applyLevel(int model, float level, boolean doApply) {
        getTabActivity().setChannelLevel(model, level, doApply);
    }

    /**
     * The mode id is added only for an existing mode; device title, type and group MACs come from
     * the tab activity. Request code 10 must match the check in onActivityResult.
     */
    private void startEditor(DeviceGroup model) {
        Intent intent = new Intent(activity, ActivityCustomSymphonyEdit.class);
        if (model != null) {
            intent.putExtra("modeUniID", model.getUniId());
        }
        intent.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getTabActivity().getGroupDeviceMacs());
        startActivityForResult(intent, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the list unchanged.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            // After a successful save the whole list is reloaded rather than patched, and the
            // value selection is cleared. The saved mode is then looked up by the id the editor
            // returned, so its name can be shown.
            this.modes.clear();
            this.modes.addAll(SymphonyUtils.loadAllSymphonyItems(false));
            this.modeAdapter.notifyDataSetChanged();
            this.valueAdapter.selectItem(null);
            DeviceGroup mode = SymphonyUtils.loadSymphonyItem(getContext(), data.getStringExtra("modeUniID"));
            // If the lookup finds nothing, the toast is skipped.
            if (mode != null) {
                Toast.makeText(self.getActivity(), "'" + mode.getName() + "' Saved", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout_ parameters are not resolved
        // against the container.
        return inflater.inflate(LayoutIds.fragmentSymphonyMode, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }
}
