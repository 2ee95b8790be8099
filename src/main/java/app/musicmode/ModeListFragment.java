/*
 * Lists the stored modes (DeviceGroup items from SymphonyUtils.loadAllSymphonyItems(true)) in a
 * ListView through SceneListAdapter. A tap marks a mode selected and passes it to the tab
 * activity. A long press, or the adapter's own callback, opens a popup to delete or edit it.
 * Creating and editing both go through ActivityCustomSymphonyEdit, started with request code 10,
 * and the list is reloaded when it returns RESULT_OK. The modes list is shared with the adapter,
 * so each change to it is followed by notifyDataSetChanged. onStart uses the adapter, which is
 * built in onViewCreated; the Fragment lifecycle runs that first.
 */
package app.musicmode;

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

import app.adapter.SceneListAdapter;
import app.dao.SymphonyUtils;
import app.model2.DeviceGroup;
import app.picker.ValuePickerPopup;

import com.welrerio.wifi.ActivityCustomSymphonyEdit;
import com.welrerio.wifi.BaseFragment;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class ModeListFragment extends BaseFragment {
    /**
     * The adapter holds this same list object, so it is only changed in place (clear, addAll,
     * remove) and never reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList modes = new ArrayList();
    private SceneListAdapter adapter;
    LinearLayout anchorView;
    ListView modeList;

    /**
     * The row position is used directly as an index into modes. After the adapter's selection is
     * set and the tab activity is updated, the notify call redraws the rows so the highlight moves
     * to the tapped row.
     */
    private void onItemClick(AdapterView parent, View view, int position, long id) {
        DeviceGroup symItem = (DeviceGroup) this.modes.get(position);
        this.adapter.setSelected(symItem);
        getTabActivity().setSegmentsByGroup(symItem);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Returning true marks the long press as consumed, so Android does not also deliver a normal
     * click for the same touch.
     */
    private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        showModeMenu((DeviceGroup) this.modes.get(position));
        return true;
    }

    /**
     * The popup has two entries whose values are checked in onItemSelected: 0 asks for
     * confirmation and then deletes, 1 opens the editor. symItem is final so the anonymous popup
     * class can capture it.
     */
    private void showModeMenu(final DeviceGroup symItem) {
        ArrayList items = new ArrayList(2);
        items.add(new ListValueItem(0, getString(ResourceIds4.delete)));
        items.add(new ListValueItem(1, getString(ResourceIds4.edit)));
        ValuePickerPopup popup = new ValuePickerPopup(this.activity) {
            // The mode is deleted from storage by its uniId first and then removed from the
            // in-memory list. A negative answer in the dialog changes nothing.
            private void onDeleteConfirmed(DeviceGroup symItem, boolean isDelete) {
                if (isDelete) {
                    SymphonyUtils.deleteSymphonyItem(ModeListFragment.this.activity, symItem.getUniId());
                    ModeListFragment.this.modes.remove(symItem);
                    ModeListFragment.this.adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemSelected(int pos, ListValueItem item) {
                if (item.value == 0) {
                    // The {ModeName} placeholder in the confirmation text is replaced with the
                    // mode's name. quoteReplacement makes "$" or "\" in the name appear literally,
                    // so a name like "A$1" is not read as a group reference.
                    ModeListFragment.this.getTabActivity().showConfirmDialog("", ModeListFragment.this.getString(ResourceIds4.delete_mode_confirm).replaceAll("[{]ModeName[}]", Matcher.quoteReplacement(symItem.getName())), confirmed -> onDeleteConfirmed(symItem, confirmed));
                } else if (item.value == 1) {
                    ModeListFragment.this.openEditor(symItem);
                }
            }
        };
        popup.setItems(items);
        popup.showPopup(this.anchorView);
    }

    void openNewMode() {
        openEditor(null);
    }

    /**
     * A null symItem means a new mode, so no "modeUniID" extra is sent. The device title, type and
     * group MACs are sent in both cases. Request code 10 must match the check in onActivityResult.
     */
    private void openEditor(DeviceGroup symItem) {
        Intent intent = new Intent(this.activity, ActivityCustomSymphonyEdit.class);
        if (symItem != null) {
            intent.putExtra("modeUniID", symItem.getUniId());
        }
        intent.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getTabActivity().getGroupDeviceMacs());
        startActivityForResult(intent, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The whole list is reloaded because the editor may have added
        // or changed a mode; data is assumed non-null here.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            this.modes.clear();
            this.modes.addAll(SymphonyUtils.loadAllSymphonyItems(true));
            this.adapter.notifyDataSetChanged();
            // The editor returns the saved mode's uniId in "modeUniID". The item is read again
            // only to get its name for the toast, and a null result shows no toast.
            DeviceGroup savedItem = SymphonyUtils.loadSymphonyItem(getContext(), data.getStringExtra("modeUniID"));
            if (savedItem != null) {
                Toast.makeText(getActivity(), "'" + savedItem.getName() + "' Saved", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's layout_ attributes are not applied from the container,
        // and the view is not attached here; the fragment framework adds the returned view.
        View view = inflater.inflate(ResourceIds.fragment_mode_list, (ViewGroup) null);
        this.modeList = (ListView) view.findViewById(ResIds.mode_list);
        this.anchorView = (LinearLayout) view.findViewById(ResIds.anchor_layout);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list is reloaded on each start, so modes changed while the fragment was stopped show
        // up. It needs the adapter, which was built in onViewCreated.
        this.modes.clear();
        this.modes.addAll(SymphonyUtils.loadAllSymphonyItems(true));
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter's third argument opens the same delete/edit menu as a long press on a row.
        this.adapter = new SceneListAdapter(this.activity, this.modes, mode -> showModeMenu(mode));
        this.modeList.setAdapter(this.adapter);
        this.modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
                ModeListFragment.this.onItemClick(adapterView, view, i, j);
            }
        });
        this.modeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public final boolean onItemLongClick(AdapterView adapterView, View view, int i, long j) {
                return ModeListFragment.this.onItemLongClick(adapterView, view, i, j);
            }
        });
        // The add button opens the editor with no mode, which creates a new one.
        view.findViewById(ResIds.add_mode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModeListFragment.this.openNewMode();
            }
        });
    }
}
