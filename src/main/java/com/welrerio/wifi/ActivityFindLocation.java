/*
 * Lets the user pick a location and return it to the calling activity, either by typing a place
 * name or by using the device's position. Typed text is debounced by a worker thread and
 * searchHandler, then searched through GeoService, and the matches fill cityList for the user to
 * tap. The device path runs ensureLocationPermission, locateWithSettingsCheck, locateFromLastKnown
 * and, when no cached fix exists, startNetworkLocation; the resulting coordinates go to
 * searchCityByCoordinates for a nearby-place lookup. Both paths end with setResult(RESULT_OK)
 * carrying Latitude, Longitude and NearbyName extras, and then finish. The locationManager field
 * is shared by these steps, and stopLocationUpdates sets it back to null, so every user of it
 * fetches it again when it is null.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.welrerio.wifi.Common.App;

import app.adapter.TextItemAdapter;
import geo.GeoService;
import app.geo.NamedItem;
import app.geo.StyleBundle;
import app.user.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.geonames.FeatureClass;
import org.geonames.Style;
import org.geonames.ToponymSearchCriteria;

public class ActivityFindLocation extends ActivityBase {

    private LocationManager locationManager;

    private TextView searchingInfo;

    /**
     * Same list instance the adapter was built with, so clearing or refilling it and then calling
     * notifyDataSetChanged redraws the results. Items are cast to NamedItem when tapped.
     */
    private List cityList = new ArrayList();

    private TextItemAdapter cityAdapter;

    /**
     * Written on the UI thread at every keystroke and read by the debounce thread in
     * scheduleSearch. lastQuery holds the trimmed text that the delayed search will use.
     */
    long lastInputTime = 0;
    String lastQuery = "";

    /**
     * Acts only on message what == 1, which scheduleSearch's worker thread posts after a quiet
     * period. It searches the latest lastQuery rather than the text at the time of the keystroke,
     * and does nothing once the activity is finishing.
     */
    Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msgFromUi) {
            super.handleMessage(msgFromUi);
            if (msgFromUi.what == 1) {

                //如果Activity已经不存在，那么退出
                if (isFinishing())
                    return;
                searchCityByName(lastQuery);
            }
        }
    };

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null)
                return;

            // Updates are removed at the first non-null fix, so only one reverse lookup runs and
            // finish is reached only once.
            stopLocationUpdates();
            Logger2.info("获得坐标：" + "Latitude=" + location.getLatitude() + "," + "Longitude=" + location.getLongitude());
            searchCityByCoordinates(location.getLatitude(), location.getLongitude());

        }


        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_location);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //获取所点击条目的id
        int id = item.getItemId();
        // The up arrow closes the screen without setResult, so the caller receives Android's
        // default RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener before teardown so the location service does not call back into a
        // destroyed activity.
        stopLocationUpdates();
        super.onDestroy();
    }

    private void initViews() {
        final AutoCompleteTextView txt = (AutoCompleteTextView) findViewById(R.id.txtCityName);
        searchingInfo = (TextView) findViewById(R.id.txtSearchInfo);
        txt.clearFocus();
        ListView resultList = (ListView) findViewById(R.id.cityResultList);
        // The adapter is assigned to the field here because the text watcher and the search
        // callbacks call notifyDataSetChanged on it.
        resultList.setAdapter(cityAdapter = new TextItemAdapter(context, cityList));


        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Every edit restarts the quiet period that scheduleSearch measures.
                lastInputTime = System.currentTimeMillis();

                //在开始输入后，清空城市列表
                cityList.clear();
                cityAdapter.notifyDataSetChanged();

                //如果用户已经开始输入，触发城市搜索动作
                if (charSequence.toString().trim().length() > 0) {
                    scheduleSearch();
                    lastQuery = charSequence.toString().trim();
                } else {
                    // Blank text leaves the list empty and hides the status line; no search is
                    // scheduled.
                    searchingInfo.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        });


        findViewById(R.id.btnLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ensureLocationPermission();
            }
        });

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {

                // Display name is the name followed by the admin name in parentheses, or by the
                // alternate name when the admin name is null. For example, "Lyon" with admin
                // "Rhone" becomes "Lyon(Rhone)", and with neither value it stays "Lyon".
                NamedItem item = (NamedItem) cityList.get(i);

                String adminName = item.getAdminName();
                String adminName2 = item.getAlternateName();
                String nearbyArea = item.getName();
                if (adminName != null)
                    nearbyArea += "(" + adminName + ")";
                else if (adminName2 != null)
                    nearbyArea += "(" + adminName2 + ")";


                Intent data = new Intent();
                data.putExtra("Latitude", item.getLatitude());
                data.putExtra("Longitude", item.getLongitude());
                data.putExtra("NearbyName", nearbyArea);


                Logger2.info("获得坐标：" + "Latitude=" + item.getLatitude() + "," + "Longitude=" + item.getLongitude());

                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Request codes that tie callbacks to their origin: LOCATION_CAPTURE is matched in
     * onRequestPermissionsResult and LOCATION_SETTING in onActivityResult.
     */
    private static final int LOCATION_CAPTURE = 1710;
    private static final int LOCATION_SETTING = 1712;

    private void ensureLocationPermission() {
        //首先检查定位权限
        if (hasLocationPermission()) {
            locateWithSettingsCheck();
        } else {
            // Only coarse location is requested, yet hasLocationPermission accepts either coarse
            // or fine. The answer arrives in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_CAPTURE);
        }
    }

    private boolean hasLocationPermission() {
        return (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * If location services are off the user is asked to open settings. Declining still tries
     * cached fixes, which may fall through to live updates from an enabled provider.
     */
    private void locateWithSettingsCheck() {

        //检查定位设置
        if (isLocationServiceEnabled()) {
            //如果定位服务已打开，那么使用已持久化的定位信息
            locateFromLastKnown();
        } else {
            //如果定位服务没有打开，那么提示
            showConfirmDialog("", getString(R.string.NeedSupportLocationService), new BooleanCallback() {
                @Override
                public void onResult(boolean isOK) {
                    //如果确定了，打开定位设置面板
                    if (isOK) {
                        // Whatever the user does in the settings panel, onActivityResult with
                        // LOCATION_SETTING calls locateFromLastKnown afterwards.
                        Intent settingPanel = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(settingPanel, LOCATION_SETTING);
                    } else {
                        locateFromLastKnown();
                    }
                }
            });

        }
    }

    /**
     * Counts as enabled when either the network or the GPS provider is on. It uses a local
     * LocationManager and leaves the field untouched.
     */
    private boolean isLocationServiceEnabled() {

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    /**
     * Takes the cached fix from the first enabled provider that has one. With none cached, it
     * starts live updates from the network or GPS provider instead.
     */
    private void locateFromLastKnown() {

        // The field may have been set to null by stopLocationUpdates, so it is fetched again on
        // demand.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        // Only enabled providers are listed. The first one in the returned order that has a cached
        // fix wins.
        final List<String> locationListeners = locationManager.getProviders(true);

        Location info = null;

        // getLastKnownLocation and requestLocationUpdates need a granted location permission, so
        // the method stops here without one.
        if (!hasLocationPermission())
            return;

        for (String s : locationListeners) {
            info = locationManager.getLastKnownLocation(s);
            if (info != null)
                break;
        }

        //如果有持久化的定位信息，直接获取城市信息，否则开启网络或GPS定位
        if (info != null) {
            searchCityByCoordinates(info.getLatitude(), info.getLongitude());
        } else {
            startNetworkLocation();

        }

    }

    /**
     * A typed search first cancels any pending device-location updates. If stopLocationUpdates
     * reports a manager but no permission, the name search is skipped.
     */
    private void searchCityByName(String cityName) {
        Logger2.debug("aaa", "根据城市名搜索坐标信息：" + cityName);
        //停止定位
        if (stopLocationUpdates())
            return;

        searchingInfo.setVisibility(View.VISIBLE);
        searchingInfo.setText(R.string.SearchInProcess);


        AsyncTask cityNameSearch = new AsyncTask() {

            // Asks for at most 10 toponyms in the device's language, restricted to FeatureClass.A.
            // Only the first element of the varargs is used.
            protected List fetchCities(String... cityName) {
                GeoService.setUsername("GEONAMES_USERNAME");
                String lang = Locale.getDefault().getLanguage();
                ToponymSearchCriteria searchQuery = new ToponymSearchCriteria();
                searchQuery.setName(cityName[0]);
                searchQuery.setMaxRows(10);
                searchQuery.setLanguage(lang);
                searchQuery.setFeatureClass(FeatureClass.A);

                try {
                    StyleBundle searchResult = GeoService.search(searchQuery);
                    if (searchResult != null) {
                        return searchResult.getItems();
                    }


                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                // null on an exception or an empty response. onCitiesLoaded then leaves the list
                // unchanged and, while the box still holds this text, shows requestFailed in
                // place of the "searching" text.
                return null;
            }

            protected void onCitiesLoaded(List cities) {

                Logger2.debug("aaa", "根据城市名搜索坐标信息完成，列表刷新");
                // cityName here is the outer method's parameter captured by the task. Results are
                // applied only if the box still holds that text, so a slow reply for "Par"
                // arriving after "Paris" was typed is dropped.
                boolean stillSearched = cityName.equals(((TextView) findViewById(R.id.txtCityName)).getText().toString().trim());
                if (cities != null && stillSearched) {
                    cityList.clear();
                    cityList.addAll(cities);
                    cityAdapter.notifyDataSetChanged();

                    // A successful but empty reply keeps the status line visible with
                    // CityNotFound.
                    if (cities.size() > 0) {
                        searchingInfo.setVisibility(View.GONE);
                        searchingInfo.setText("");
                    } else {
                        searchingInfo.setVisibility(View.VISIBLE);
                        searchingInfo.setText(R.string.CityNotFound);
                    }
                } else if (stillSearched) {
                    searchingInfo.setText(R.string.requestFailed);
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // The cast works because executeOnExecutor below passes a String[] as the params
                // array.
                return fetchCities((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onCitiesLoaded((List) o);
            }
        };
        // The thread pool lets several name searches overlap; the stillSearched check keeps an
        // older reply from overwriting a newer query's results.
        cityNameSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{cityName});
    }

    /**
     * Always ends the activity with RESULT_OK once the lookup returns, even when it fails; the
     * coordinates are returned either way, and only the label depends on the reply.
     */
    private void searchCityByCoordinates(final double latitude, final double longitude) {

        Logger2.debug("aaa", "能过坐标搜索城市信息：" + "Latitude=" + latitude + "," + "Longitude=" + longitude);
        updateLoadingDialog(getString(R.string.GetLocationInfo));
        new AsyncTask() {
            protected List fetchNearbyCities(Void... params) {
                GeoService.setUsername("GEONAMES_USERNAME");
                GeoService.setStyle(Style.FULL);

                try {
                    //相似经纬度坐标能搜到哪些信息？这跟geonames的搜索算法相关
                    List cities = GeoService.findNearby(latitude, longitude, 0.0, 10);
                    return cities;

                } catch (Exception exc) {
                    exc.printStackTrace();
                }
                return null;
            }

            protected void onNearbyCitiesLoaded(List cities) {
                dismissLoadingDialog();

                Intent data = new Intent();
                data.putExtra("Latitude", latitude);
                data.putExtra("Longitude", longitude);

                //构造出一个显示名
                if (cities != null && cities.size() > 0) {
                    // Only the first nearby item names the place, using the same name(admin or
                    // alternate) rule as a tapped list row.
                    NamedItem item = (NamedItem) cities.get(0);
                    String adminName = item.getAdminName();
                    String adminName2 = item.getAlternateName();
                    String nearbyArea = item.getName();
                    if (adminName != null)
                        nearbyArea += "(" + adminName + ")";
                    else if (adminName2 != null)
                        nearbyArea += "(" + adminName2 + ")";
                    data.putExtra("NearbyName", nearbyArea);
                } else {
                    // With a null or empty reply the label falls back to the OtherLocation string.
                    data.putExtra("NearbyName", ActivityFindLocation.this.getString(R.string.OtherLocation));
                }

                Logger2.debug("aaa", "获得城市信息：" + "Latitude=" + latitude + "," + "Longitude=" + longitude);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return fetchNearbyCities((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onNearbyCitiesLoaded((List) o);
            }
        }.execute(new Void[0]);
    }

    /**
     * Live updates from the network provider, or GPS when network is off, at 1000 ms and 0 m
     * minimums. The listener removes them after the first fix. With both off it shows
     * locationTipTitle instead of the searching text.
     */
    private void startNetworkLocation() {

        Logger2.debug("aaa", "开始网络定位");


        searchingInfo.setVisibility(View.VISIBLE);
        searchingInfo.setText(R.string.SearchInProcess);
        // Clears any earlier listener; this also sets locationManager to null, which is why it is
        // fetched again just below.
        stopLocationUpdates();


        //获取地理位置管理器
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        //如果未获得定位权限，那么直接返回
        if (!hasLocationPermission())
            return;

        // Network is preferred; GPS is chosen only when network is off, and the next check catches
        // the case where GPS is off too.
        String locationProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (!locationManager.isProviderEnabled(locationProvider)) {
            searchingInfo.setText(R.string.locationTipTitle);
            return;
        }

        locationManager.requestLocationUpdates(locationProvider, 1000, 0, locationListener);
    }

    /**
     * Each call starts a new thread that sleeps 800 ms and posts a search only if no edit came in
     * during that time. An interrupted sleep still goes on to the check.
     */
    private void scheduleSearch() {


        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                long current = System.currentTimeMillis();
                if (current - lastInputTime >= 800) {
                    searchHandler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    /**
     * Returns true only when a manager exists but permission is now missing; in that case updates
     * stay registered and the field is kept. Otherwise it removes the listener, sets the field to
     * null, and returns false, including when nothing was running.
     */
    private boolean stopLocationUpdates() {

        if (locationManager != null) {
            if (!hasLocationPermission())
                return true;

            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // On a grant the flow continues to the settings check. On a denial a dialog offers the
        // app-details settings screen, which finishes this activity without a result; declining
        // retries locateWithSettingsCheck, where locateFromLastKnown returns early while
        // permission is still missing.
        if (requestCode == LOCATION_CAPTURE) {
            //requestCode 即所声明的权限获取码，在requestPermissions时传入
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                locateWithSettingsCheck();
            } else {

                //用户拒绝过这个权限了，应该提示用户，手动开启权限
                //没有权限，进入设置界面
                String permissionName = getString(R.string.PermissionOfLocate);
                String prompt = getString(R.string.GetPermissionDetail);
                showConfirmDialog(permissionName, prompt, new BooleanCallback() {
                    @Override
                    public void onResult(boolean isOK) {

                        //如果点击了设置，前往应用详情设置中开启权限
                        if (isOK) {
                            Uri packageURI = Uri.parse("package:" + App.getInstance().getAppPackageName());

                            String action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
                            Intent intent = new Intent(action, packageURI);
                            startActivity(intent);


                            finish();
                        } else {

                            //如果没有点击设置打开权限面板
                            locateWithSettingsCheck();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        //检查定位设置的权限管理
        if (requestCode == LOCATION_SETTING) {

            // resultCode is ignored; the provider state is checked again through
            // locateFromLastKnown whether or not the user changed anything.
            locateFromLastKnown();
        }
    }
}
