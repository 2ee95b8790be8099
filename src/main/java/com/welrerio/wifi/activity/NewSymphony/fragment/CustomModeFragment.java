/*
 * Lists the saved custom modes and lets the user select, delete, edit or add one. `modes` is
 * reloaded from `SymphonyUtils.loadAllSymphonyItems(true)` on every `onStart` and after a
 * successful edit, and each time the adapter built in `onViewCreated` is told to redraw. A tap
 * selects a mode and passes it to the tab activity. A long press, or the callback given to the
 * adapter, opens a two-item popup: one choice deletes the mode after a confirm dialog, the other
 * opens the editor. New and edited modes both go through `ActivityCustomSymphonyEdit` with request
 * code 10, and the result handler reloads the list.
 */
package com.welrerio.wifi.activity.NewSymphony.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.welrerio.blev2.R;
import com.welrerio.wifi.ActivityCustomSymphonyEdit;
import com.welrerio.wifi.BaseFragment;
import app.model2.DeviceGroup;
import com.welrerio.wifi.Model.ListValueItem;
import app.picker.ValuePickerPopup;
import app.adapter.SceneListAdapter;
import app.dao.SymphonyUtils;

import java.util.ArrayList;

public class CustomModeFragment extends BaseFragment {
    private Unbinder unbinder;
    @BindView(R.id.ll_root)
    LinearLayout ll_root;
    @BindView(R.id.lv)
    ListView lv;
    private SceneListAdapter adapter;
    /**
     * Refilled in place with clear and addAll rather than replaced, so the list handed to the
     * adapter in `onViewCreated` is always the one that changes.
     */
    private ArrayList<DeviceGroup> modes = new ArrayList<>();

    /**
     * Marks the tapped mode as selected, passes it to the tab activity, then redraws so the
     * highlight moves; `position` indexes `modes` directly, so the list and the adapter must stay
     * in step.
     */
    private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceGroup customMode = modes.get(position);
        this.adapter.setSelected(customMode);
        getTabActivity().setSegmentsByGroup(customMode);
        this.adapter.notifyDataSetChanged();
    }

    private boolean handleItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        showItemMenu(this.modes.get(position));
        // Returning true consumes the long press, so the list does not also report a plain click
        // for it.
        return true;
    }

    private void showItemMenu(DeviceGroup customMode) {
        // The item values, not their positions, choose the action in `onItemSelected`: 0 deletes
        // and 1 edits.
        ArrayList<ListValueItem> items = new ArrayList<>(2);
        items.add(new ListValueItem(0, getString(R.string.txt_delete)));
        items.add(new ListValueItem(1, getString(R.string.txt_Edit)));
        ValuePickerPopup actionListPopup = new ValuePickerPopup(this.activity) {
            private void confirmDelete(DeviceGroup mode, boolean confirmed) {
                // Nothing is removed unless the dialog reports a confirm; the stored copy is
                // deleted first, then the in-memory entry, then the view redraws.
                if (confirmed) {
                    SymphonyUtils.deleteSymphonyItem(CustomModeFragment.this.activity, mode.getUniId());
                    CustomModeFragment.this.modes.remove(mode);
                    CustomModeFragment.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemSelected(int index, ListValueItem listValueItem) {
                int value = listValueItem.value;
                if (value == 0) {
                    // Replaces the literal `{ModeName}` placeholder with the mode's name;
                    // `quoteReplacement` keeps a name such as "A$1" from being read as a group
                    // reference.
                    String note = CustomModeFragment.this.getString(R.string.symphony_DeleteNote).replaceAll("[{]ModeName[}]", java.util.regex.Matcher.quoteReplacement(customMode.getName()));
                    CustomModeFragment.this.getTabActivity().showConfirmDialog("", note, (confirmed) -> confirmDelete(customMode, confirmed));
                } else if (value == 1) {
                    CustomModeFragment.this.openEditor(customMode);
                }
            }
        };
        actionListPopup.setItems(items);
        actionListPopup.showPopup(this.ll_root);
    }

    private void openEditor(DeviceGroup customMode) {
        Intent intent = new Intent(this.activity, ActivityCustomSymphonyEdit.class);
        // A null mode means a new one, so no `modeUniID` extra is sent.
        if (customMode != null) {
            intent.putExtra("modeUniID", customMode.getUniId());
        }
        intent.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getTabActivity().getGroupDeviceMacs());
        // Request code 10 is the value `onActivityResult` checks for.
        startActivityForResult(intent, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only `Activity.RESULT_OK` counts, so a cancelled editor leaves the list alone.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            this.modes.clear();
            // Reloads the whole list rather than patching one entry, since the editor may have
            // added a mode or changed an existing one.
            this.modes.addAll(SymphonyUtils.loadAllSymphonyItems(true));
            this.adapter.notifyDataSetChanged();

            // The editor's result intent carries the saved mode's id; if no mode loads for that
            // id, no toast is shown.
            final String modeId = intent.getStringExtra("modeUniID");
            final DeviceGroup customMode = SymphonyUtils.loadSymphonyItem(getContext(), modeId);
            if (customMode != null) {
                Toast.makeText(getActivity(), "'" + customMode.getName() + "' Saved", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @OnClick(R.id.add)
    void add() {
        openEditor(null);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflating with a null parent means the layout root's own layout params are not applied.
        View parent = layoutInflater.inflate(R.layout.fragment_custom, null);
        // Creates the generated binding that fills `ll_root` and `lv` and wires the add button to
        // `add`; the returned unbinder is released in `onDestroyView`.
        unbinder = ButterKnife.bind(this, parent);
        return parent;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onStart() {
        // Runs after `onViewCreated`, so `adapter` is already set; the list is read from storage
        // again each time the fragment becomes visible.
        super.onStart();
        this.modes.clear();
        this.modes.addAll(SymphonyUtils.loadAllSymphonyItems(true));
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The third argument opens the same action menu as a long press.
        SceneListAdapter modeListAdapter = new SceneListAdapter(this.activity, this.modes, modeInfo ->
            showItemMenu(modeInfo)
        );
        this.adapter = modeListAdapter;
        this.lv.setAdapter(modeListAdapter);
        lv.setOnItemClickListener((parent, view1, position, id) -> {
            handleItemClick(parent, view1, position, id);
        });
        lv.setOnItemLongClickListener((parent, view1, position, id) -> {
            return handleItemLongClick(parent, view1, position, id);
        });
    }
}
