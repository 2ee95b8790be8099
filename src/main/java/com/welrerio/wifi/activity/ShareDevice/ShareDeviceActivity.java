/*
 * Lists the users a device is shared with and lets the owner add or remove them. initViews reads
 * the device from the "BaseDeviceInfo" intent extra and injects dependencies through GroupStore
 * with a ShareDeviceModule holding that device and this activity. initListeners finds the views
 * and resolves the device again through the current connection. It then starts loading accounts
 * and binds the list. The activity holds the presenter's own account list, which the presenter
 * refills in place and then shows through refreshUi.
 */
package com.welrerio.wifi.activity.ShareDevice;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.adapter.UserAccountAdapter;
import app.component.GroupStore;
import app.di.ShareDeviceModule;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/*设备分享页：用于将设备共享给其他用户*/
public class ShareDeviceActivity extends BaseActivity<ShareDevicePresenter> {


    @Override
    protected int getLayoutId() {
        return LayoutIds.activity_share_device;
    }

    private BaseDeviceInfo deviceInfo;

    @Override
    protected void initViews() {
        // This can be null if the extra is missing. initListeners checks for that before using it.
        this.deviceInfo = (BaseDeviceInfo) getIntent().getSerializableExtra("BaseDeviceInfo");
        GroupStore.builder().shareDeviceModule(new ShareDeviceModule(deviceInfo, this)).build().inject(this);
    }

    TextView title;
    ListView listView;
    LinearLayout contentLayout;
    Toolbar toolbar3;
    LinearLayout actionLayout;


    @Override
    protected void initListeners() {
        this.title = (TextView) this.findViewById(ViewIds.share_title);
        this.listView = (ListView) this.findViewById(ViewIds.share_list);
        this.contentLayout = (LinearLayout) this.findViewById(ViewIds.share_content);
        actionLayout = findViewById(ViewIds.share_action);
        this.toolbar3 = (Toolbar) this.findViewById(ViewIds.toolbar);

        if (deviceInfo == null || ConnectionManager.getCurrent() == null) {
            finish();
            return;
        }

        // The intent copy is swapped for the current connection's record with the same MAC
        // address. If that connection does not know the device, the page closes.
        deviceInfo = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(deviceInfo.getMacAddress());
        if (deviceInfo == null) {
            finish();
            return;
        }

        setTitle(getString(StringIds.share_device_title));
        setSupportActionBar(toolbar3);
        // loadAccounts starts the request. The list fetched on the next line is the presenter's
        // own instance, filled when the response arrives.
        presenter.loadAccounts();
        accounts = presenter.getAccounts();

        // The adapter wraps the same list object, so it shows new contents once refreshUi notifies
        // it.
        accountAdapter = new UserAccountAdapter(this, accounts);
        listView.setAdapter(accountAdapter);
        //account menu
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the same list the adapter draws, so the tapped row and the
                // account match.
                SOUserAccount account = (SOUserAccount) accounts.get(position);
                presenter.showAccountMenu(account);
            }
        });
        //添加用户
        findViewById(ViewIds.share_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*添加用户，点击后作出的反应*/
                presenter.showAddDialog();
            }
        });
    }


    /**
     * This placeholder is replaced in initListeners by the presenter's list.
     */
    private List accounts = new ArrayList();
    protected  UserAccountAdapter accountAdapter;


    /**
     * The presenter calls this after each account load, whether or not the request returned a
     * list. It shows the title and content and redraws the rows.
     */
    protected void refreshUi() {
        this.title.setVisibility(View.VISIBLE);
        this.contentLayout.setVisibility(View.VISIBLE);
        this.accountAdapter.notifyDataSetChanged();
    }


}
