/*
 * Fetches the server regions from the web service when the screen is created and shows them in a
 * ListView. The inner adapter reads the same nations list that the click handler indexes, so the
 * list's positions map straight to Nation objects. A tap finishes the screen with the chosen
 * Nation as the result. In mode 2222, picking a server other than the stored login's goes through
 * a confirmation dialog first, and picking the same one closes the screen with no result. onCreate
 * must install the adapter before requestNations, because the success callback notifies that
 * adapter.
 */
package com.welrerio.wifi.activity.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.Nation;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.WebService.WelrerioService;

import remote.ErrorConsumer;
import app.user.AppSettings;
import utils.LocaleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the server regions and returns the one picked as the "nation" extra with RESULT_OK.
 * The "key" extra selects the mode. The "region" extra is a serverName used to mark the current
 * row.
 */
public class RegionActivity extends ActivityBase {
    /**
     * Assigned in setupList; onNationsLoaded calls notifyDataSetChanged on it, so it must be set
     * before the request completes.
     */
    private NationAdapter adapter;
    private String localeCode;
    /**
     * Read from the "key" extra and 0 when the extra is absent, as when RegisterActivity opens
     * this screen.
     */
    private int mode;
    private String region;
    Toolbar toolbar;
    ListView listView;
    /**
     * Shared by the adapter and onItemClick; the row position i indexes it directly.
     */
    private ArrayList nations = new ArrayList();
    /**
     * Captured once when the activity is constructed; in mode 2222 a null value makes every tap
     * ask for confirmation and hides every check mark.
     */
    private LoginResponse loginResponse = AppSettings.getInstance().getLoginResponse();

    private void requestNations() {
        showLoadingDialog();
        WelrerioService.getNation2().subscribe(list -> onNationsLoaded(list), new ErrorConsumer() {
            private void finishActivity(boolean z) {
                RegionActivity.this.finish();
            }

            @Override
            public void onError(RequestErrorException requestErrorException) {
                RegionActivity.this.dismissLoadingDialog();
                RegionActivity regionActivity = RegionActivity.this;
                // The notice title is a localized string with "{%@}" replaced by the error code.
                // Dismissing the notice finishes the screen whatever the boolean is, so a failed
                // load closes it.
                regionActivity.showNotice(regionActivity.getString(ResourceIds4.n2).replace("{%@}", requestErrorException.getCode() + ""), requestErrorException.getMessage(), z -> finishActivity(z));
            }
        });
    }

    private void setupList() {
        NationAdapter nationAdapter = new NationAdapter();
        this.adapter = nationAdapter;
        this.listView.setAdapter(nationAdapter);
        // Only the position is used: it is passed to onItemClick, which looks the Nation up in
        // nations.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long j) {
                RegionActivity.this.onItemClick(adapterView, view, i, j);
            }
        });
    }

    private void onChangeRegionConfirmed(Nation nation, boolean confirmed) {
        // Declining leaves the list open for another pick; accepting returns the same "nation"
        // extra as the direct path in onItemClick.
        if (confirmed) {
            Intent intent = new Intent();
            intent.putExtra("nation", nation);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds.E);
        this.toolbar = (Toolbar) findViewById(ResIds.ig);
        this.listView = (ListView) findViewById(ResIds.Ga);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RegionActivity.this.onBackClick(view);
            }
        });
        // Compared case-insensitively with each nation's recommend.nationCodes to decide whether a
        // row shows the recommended label.
        this.localeCode = LocaleUtils.current();
        Intent intent = getIntent();
        this.mode = intent.getIntExtra("key", 0);
        this.region = intent.getStringExtra("region");
        setupList();
        requestNations();
    }

    /**
     * Linear scan that stops at the first match; an empty array gives false, and so does a null
     * code, since equalsIgnoreCase(null) is false.
     */
    private boolean containsIgnoreCase(String[] codes, String code) {
        int length = codes.length;
        int i = 0;
        while (i < length) {
            if (codes[i].equalsIgnoreCase(code)) {
                return true;
            }
            i++;
        }
        return false;
    }

    private void onNationsLoaded(List list) {
        dismissLoadingDialog();
        // Clearing first keeps a repeated load from duplicating rows.
        this.nations.clear();
        this.nations.addAll(list);
        this.adapter.notifyDataSetChanged();
    }

    private void onItemClick(AdapterView adapterView, View view, int i, long j) {
        final Nation nation = (Nation) this.nations.get(i);
        // Mode 2222 changes the server region of the logged-in account and asks for confirmation
        if (this.mode == 2222) {
            LoginResponse loginResponse = this.loginResponse;
            // If the tapped server is the one already logged in, finish without setResult, so the
            // caller gets Android's default RESULT_CANCELED.
            if (loginResponse == null || !nation.serverCode.equals(loginResponse.serverCode)) {
                showCustomConfirmDialog(getString(ResourceIds4.fa), getString(ResourceIds4.ea), getString(ResourceIds4.O7), getString(ResourceIds4.s6), confirmed -> onChangeRegionConfirmed(nation, confirmed));
                return;
            } else {
                finish();
                return;
            }
        }
        // Any mode other than 2222 returns the tapped Nation at once, without confirmation.
        Intent intent = new Intent();
        intent.putExtra("nation", nation);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onBackClick(View view) {
        finish();
    }

    private class NationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return nations.size();
        }

        @Override
        public Object getItem(int i) {
            return nations.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused as they are, so every text and visibility below is set on
            // each call to avoid stale values from another row.
            if (view == null) {
                view = View.inflate(RegionActivity.this.context, ResourceIds.l1, null);
            }
            Nation nation = (Nation) nations.get(i);
            TextView textView = (TextView) view.findViewById(ResIds.zh);
            TextView textView2 = (TextView) view.findViewById(ResIds.Ah);
            TextView textView3 = (TextView) view.findViewById(ResIds.Lh);
            ImageView imageView = (ImageView) view.findViewById(ResIds.J6);
            // The check mark shows the current region
            if (mode == 2222) {
                imageView.setVisibility((loginResponse != null && nation.serverCode.equals(loginResponse.serverCode)) ? View.VISIBLE : View.GONE);
            } else {
                // Outside mode 2222 the match is against serverName taken from the "region" extra,
                // not against serverCode; with no extra, no row is marked.
                imageView.setVisibility((region != null && region.equals(nation.serverName)) ? View.VISIBLE : View.GONE);
            }
            textView3.setVisibility(containsIgnoreCase(nation.recommend.nationCodes, localeCode) ? View.VISIBLE : View.GONE);
            textView.setText(nation.serverName);
            textView2.setText(nation.description);
            return view;
        }
    }
}
