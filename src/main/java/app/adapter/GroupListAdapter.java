/*
 * Feeds an expandable list with three kinds of groups (scenes, devices and local groups), each a
 * GroupLayoutItem whose items become child rows. Group headers use one of two layouts chosen by
 * the item's selected flag, and only selected headers are filled in, by bindGroupHeader. Child
 * rows are bound by bindSceneRow, bindDeviceRow or bindGroupRow through holders kept in each row
 * view's tag, and each click or long click is passed to the ActionListener given at construction,
 * which may be null. Scene icons load off the main thread through a shared LRU bitmap cache and
 * are applied only if the icon view still shows the same scene. Binding reads the theme and
 * loading fields, so setLoading and reloadTheme change them and then call notifyDataSetChanged to
 * redraw.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.GroupLayoutItem;
import com.welrerio.wifi.WebService.PictureService;
import com.welrerio.wifi.R;

import de.hdodenhof.circleimageview.CircleImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import app.user.AppSettings;

import app.model2.LocalGroup;

import utils.BitmapUtils;

/**
 * Holds the group list by reference, so the caller's changes to it show up on the next redraw.
 */
public class GroupListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private Context context;
    private List<GroupLayoutItem> groups;
    private ActionListener listener;

    /**
     * Theme number read from the "AppTheme" setting, defaulting to 1. Values 1 and 2 pick the
     * normal arrow drawables, and any other value picks the dark ones. Text colours have separate
     * cases for 2 and 3, and every other value gets the default colour.
     */
    private int theme = 1;


    /**
     * One eighth of the maximum heap reported by the runtime, passed to the LruCache as its
     * capacity.
     */
    private int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
    /**
     * Scaled scene thumbnails keyed by the scene's image md5, shared by every scene row and
     * written from io threads.
     */
    private LruCache<Object, Bitmap> bitmapCache;

    /**
     * When true, every selected group header shows its progress bar. It is only changed through
     * setLoading.
     */
    private boolean loading = false;


    /**
     * Reads the theme before anything else so the first bind already uses it. The listener may be
     * null, and each click handler checks for that.
     */
    public GroupListAdapter(Context context, List<GroupLayoutItem> groups, ActionListener listener) {
        theme = AppSettings.getInstance().getInt("AppTheme", 1);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.groups = groups;
        this.listener = listener;

        this.bitmapCache = new LruCache<>(cacheSize);
    }


    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // The child view type is the group's layout type, so a recycled convertView always comes
        // from a group of the same kind and has the layout its binder expects.
        return groups.get(groupPosition).type.getType();
    }

    @Override
    public int getChildTypeCount() {
        return 3;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        // A child position past the end of the group's items leaves convertView untouched. Scene
        // groups report half as many rows as items, so their row positions stay below the item
        // count.
        final GroupLayoutItem groupHead = (GroupLayoutItem) getGroup(groupPosition);
        if (childPosition < groupHead.items.size()) {

            GroupLayoutItem.GroupLayoutType groupType = groupHead.type;
            if (groupType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes) {


                // A null convertView means nothing could be recycled. Otherwise the view type
                // keeps the recycled view on the scene layout.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.fragment_main_list_scene_item_layout, null);
                }

                bindSceneRow(convertView, groupHead, childPosition);

            } else if (groupType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices) {

                // Device and group rows map one item to one child position, unlike scene rows.
                final BaseDeviceInfo deviceInfo = (BaseDeviceInfo) groupHead.items.get(childPosition);

                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.fragment_main_list_device_item_layout, null);
                }

                bindDeviceRow(convertView, deviceInfo);
            } else if (groupType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group) {

                final LocalGroup groupInfo = (LocalGroup) groupHead.items.get(childPosition);
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.fragment_main_list_group_item_layout, null);
                }

                bindGroupRow(convertView, groupInfo, childPosition);
            }
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Scenes are shown two per row
        if (groups.get(groupPosition).type == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes) {
            // Rounds up so an odd last scene still gets a row: 5 scenes give 5 / 2 + 1 = 3 rows,
            // and 4 scenes give 2.
            int sceneCount = groups.get(groupPosition).items.size();
            if (sceneCount % 2 == 0) {
                return sceneCount / 2;
            } else {
                return sceneCount / 2 + 1;
            }
        }
        return groups.get(groupPosition).items.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).items.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, so a child keeps its id only while the list order does not
        // change.
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupType(int groupPosition) {
        // Selected headers are type 0 and hidden ones type 1. Together with the count of 2, this
        // keeps a recycled header on the same layout that getGroupView would inflate for it.
        return groups.get(groupPosition).selected ? 0 : 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {

        GroupLayoutItem groupHead = (GroupLayoutItem) getGroup(groupPosition);

        // The layout is chosen only on inflation. A reused view already matches because of
        // getGroupType.
        if (convertView == null) {
            if (groupHead.selected) {
                convertView = inflater.inflate(R.layout.fragment_main_list_device_group_content_layout, null);
            } else {
                convertView = inflater.inflate(R.layout.fragment_main_list_device_group_hidden_layout, null);
            }
        }

        // Hidden headers are returned without binding, so nothing in that layout is updated.
        if (groupHead.selected) {
            bindGroupHeader(groupHead, isExpanded, convertView);
        }
        return convertView;
    }

    /*
     * Group Row
     * */


    private void onGroupClick(LocalGroup groupInfo, View view) {

        if (listener != null)
            listener.onGroupSelected(groupInfo);

    }

    /**
     * Returns true even with no listener, so the long press is always consumed and no plain click
     * follows. Position 0 is taken as the group that cannot be deleted: it only shows a toast, and
     * the listener is not told.
     */
    private boolean onGroupLongClick(int position, LocalGroup groupInfo, View view) {

        if (listener != null) {

            if (position == 0) {

                Toast.makeText(context, context.getString(R.string.allGroupCannotDelete), Toast.LENGTH_SHORT).show();

            } else {
                listener.onGroupLongSelected(groupInfo);
            }
        }

        return true;
    }

    /**
     * The on flag is the state being requested, worked out in bindGroupRow as the opposite of the
     * state the button shows.
     */
    private void onGroupToggle(LocalGroup groupInfo, boolean on, View view) {
        if (listener != null)
            listener.onGroupToggled(groupInfo, on);
    }

    private boolean onGroupToggleLong(LocalGroup groupInfo, boolean on, View view) {
        if (listener != null)
            listener.onGroupToggleLongSelected(groupInfo, on);
        return true;
    }


    /*
     *
     * Device Row
     *
     * */

    private void onDevicePowerClick(DeviceState state, BaseDeviceInfo deviceInfo, View view) {
        // The else pairs with the inner if, so with no listener nothing happens. With a device
        // state the request is the inverse of the device's state flag, and without one it is
        // always off.
        if (listener != null)
            if (state != null) {
                listener.onDevicePowerToggled(deviceInfo, !deviceInfo.isStateFlagSet());
            } else {
                listener.onDevicePowerToggled(deviceInfo, false);
            }
    }

    /**
     * Same choice of requested state as onDevicePowerClick, sent to the long-toggle callback, and
     * it returns true to consume the press.
     */
    private boolean onDevicePowerLongClick(DeviceState state, BaseDeviceInfo deviceInfo, View view) {
        if (listener != null)
            if (state != null) {
                listener.onDevicePowerLongToggled(deviceInfo, !deviceInfo.isStateFlagSet());
            } else {
                listener.onDevicePowerLongToggled(deviceInfo, false);
            }
        return true;
    }

    private void onDeviceClick(BaseDeviceInfo deviceInfo, View view) {
        if (listener != null)
            listener.onDeviceSelected(deviceInfo);
    }

    private boolean onDeviceLongClick(BaseDeviceInfo deviceInfo, View view) {
        if (listener != null)
            listener.onDeviceLongSelected(deviceInfo);

        return true;
    }



    /*
     *
     *
     * Scene Row
     *
     * */


    private void onSceneClick(SceneItem sceneInfo, View view) {

        if (listener != null)
            listener.onSceneSelected(sceneInfo);

    }

    private boolean onSceneLongClick(SceneItem sceneInfo, View view) {
        if (listener != null)
            listener.onSceneLongSelected(sceneInfo);
        return true;
    }


    /**
     * The right-hand scene of a row reports the same callbacks as the left-hand one. Only the
     * scene passed in differs.
     */
    private void onSceneClickSecond(SceneItem sceneInfo, View view) {

        if (listener != null)
            listener.onSceneSelected(sceneInfo);

    }

    private boolean onSceneLongClickSecond(SceneItem sceneInfo, View view) {
        if (listener != null)
            listener.onSceneLongSelected(sceneInfo);
        return true;
    }

    /**
     * The throwable is not used; any failure shows the scene's abbreviation in place of the icon.
     */
    private static void showFallbackIcon(CircleImageView iconImage, TextView txtView, SceneItem sceneInfo, Throwable throwable) {
        iconImage.setVisibility(View.GONE);
        txtView.setVisibility(View.VISIBLE);

        txtView.setText(sceneInfo.getAbbreviation(true));
    }


    /**
     * Runs on an io thread and pushes at most one bitmap into the emitter. Nothing is emitted when
     * the abbreviation is shown, because that path sets the views directly.
     */
    private void loadSceneIcon(SceneItem sceneInfo, CircleImageView iconImage, TextView txtView, ObservableEmitter<Bitmap> emitter) {
        // Runs on an io thread via subscribeOn. Cached bitmaps are keyed by image md5 and are
        // already scaled, so a hit is emitted as is.
        Bitmap bitmap = bitmapCache.get(sceneInfo.getFileMd5());

        // On a miss the order is: local thumbnail first, then the remote fetch, then the
        // abbreviation.
        if (bitmap == null) {
            bitmap = sceneInfo.getThumbnail(context);
            if (bitmap != null) {
                // Every bitmap is scaled to 200 by 200 before caching, so the cache never holds
                // full-size images and a hit can be emitted as is.
                bitmap = BitmapUtils.scale(bitmap, 200.0F, 200.0F);
                bitmapCache.put(sceneInfo.getFileMd5(), bitmap);
                emitter.onNext(bitmap);
            } else {

                // A remote fetch is tried only when the uni id differs from the image md5.
                // Otherwise the scene's abbreviation is shown instead of an icon.
                if (!sceneInfo.getSceneUniId().equalsIgnoreCase(sceneInfo.getFileMd5())) {
                    // The fetch's result reaches the same emitter through cacheAndEmitBitmap. Its
                    // error handler repeats the tag check so that a view rebound in the meantime
                    // is left alone.
                    PictureService
                            .fetchSceneImage(sceneInfo.getSceneUniId(), sceneInfo.getFileMd5())
                            .subscribe(bitmap1 -> cacheAndEmitBitmap(sceneInfo, emitter, bitmap1),
                                    throwable -> {
                                        // The tag holds the scene the icon view was last bound to.
                                        // A recycled row rebound to another scene fails this
                                        // identity check.
                                        if (iconImage.getTag() == sceneInfo) showFallbackIcon(iconImage, txtView, sceneInfo, throwable);
                                    });
                } else {
                    iconImage.setVisibility(View.GONE);
                    txtView.setVisibility(View.VISIBLE);
                    txtView.setText(sceneInfo.getAbbreviation(true));
                }
            }
        } else {
            emitter.onNext(bitmap);
        }
    }

    /**
     * Shared by the remote-fetch path. It scales and caches exactly as the local thumbnail path
     * does, and a null result emits nothing.
     */
    private void cacheAndEmitBitmap(SceneItem sceneInfo, ObservableEmitter<Bitmap> emitter, Bitmap bitmap) {
        if (bitmap != null) {
            bitmap = BitmapUtils.scale(bitmap, 200.0F, 200.0F);
            bitmapCache.put(sceneInfo.getFileMd5(), bitmap);
            emitter.onNext(bitmap);
        }
    }

    /**
     * Binds a row of up to two scenes
     */
    protected void bindSceneRow(View view, GroupLayoutItem groupHead, final int position) {


        // Row n shows items 2n and 2n+1. For example, row 1 shows items 2 and 3.
        final List items = groupHead.items;

        // Looks up the holder stored in the row view's tag, or creates and stores one, so
        // findViewById runs once per inflated row.
        SceneHolder holder = SceneHolder.obtain(view);

        final SceneItem sceneInfo = (SceneItem) items.get((position * 2));

        holder.titleLeft.setText(sceneInfo.getSceneName());

        bindSceneIcon(sceneInfo, holder.iconLeft, holder.subtitleLeft);

        // Listeners are set again on each bind, replacing those captured for whatever scene the
        // recycled row showed before.
        holder.containerLeft.setOnClickListener(v -> onSceneClick(sceneInfo, v));

        holder.containerLeft.setOnLongClickListener((v) -> onSceneLongClick(sceneInfo, v));

        // With 5 scenes, row 2 gets left item 4 and right index 5, which is not below 5, so the
        // right half is hidden.
        if (((position * 2) + 1) < items.size()) {

            holder.containerRight.setVisibility(View.VISIBLE);

            final SceneItem item = (SceneItem) items.get((position * 2) + 1);
            bindSceneIcon(item, holder.iconRight, holder.subtitleRight);

            holder.titleRight.setText(item.getSceneName());
            holder.containerRight.setOnClickListener(v -> onSceneClickSecond(item, v));

            holder.containerRight.setOnLongClickListener(v -> onSceneLongClickSecond(item, v));

        } else {

            // INVISIBLE rather than GONE keeps the space, so the lone left scene stays the same
            // width as in full rows.
            holder.containerRight.setVisibility(View.INVISIBLE);

        }
    }

    private void bindSceneIcon(SceneItem sceneInfo, CircleImageView iconImage, TextView txtView) {
        // Tags the icon view with its scene before the async load starts. Later callbacks compare
        // this tag by reference to see whether the view still belongs to this scene.
        iconImage.setTag(sceneInfo);
        // With an empty image md5 no load is attempted and the abbreviation is shown.
        if (!TextUtils.isEmpty(sceneInfo.getFileMd5())) {
            // The emitter body runs on an io thread, and results and errors are delivered on the
            // main thread, where the views are changed.
            Observable
                    .<Bitmap>create(emitter -> loadSceneIcon(sceneInfo, iconImage, txtView, emitter))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(bitmap -> {
                                if (iconImage.getTag() == sceneInfo) showLoadedIcon(txtView, iconImage, bitmap);
                            },
                            throwable -> {
                                if (iconImage.getTag() == sceneInfo) showErrorFallback(iconImage, txtView, sceneInfo, throwable);
                            });
        } else {
            iconImage.setVisibility(View.GONE);
            txtView.setVisibility(View.VISIBLE);

            txtView.setText(sceneInfo.getAbbreviation(true));
        }
    }

    /**
     * Hides the abbreviation and shows the bitmap, undoing the fallback state a recycled view may
     * still be in.
     */
    private static void showLoadedIcon(TextView txtView, CircleImageView iconImage, Object bitmap) {
        txtView.setVisibility(View.GONE);
        iconImage.setImageBitmap((Bitmap) bitmap);
        iconImage.setVisibility(View.VISIBLE);
    }

    private static void showErrorFallback(CircleImageView iconImage, TextView txtView, SceneItem sceneInfo, Throwable throwable) {
        iconImage.setVisibility(View.GONE);
        txtView.setVisibility(View.VISIBLE);
        txtView.setText(sceneInfo.getAbbreviation(true));
    }

    /**
     * Holds the views of a two-scene row, with left and right halves bound in the same way.
     */
    private static class SceneHolder {

        CircleImageView iconLeft;
        View containerLeft;
        TextView titleLeft;
        TextView subtitleLeft;

        CircleImageView iconRight;
        View containerRight;
        TextView titleRight;
        TextView subtitleRight;

        private SceneHolder(View view) {
            titleLeft = view.findViewById(R.id.MainList_SceneItemTitleLeft);
            titleRight = view.findViewById(R.id.MainList_SceneItemTitleRight);
            subtitleLeft = view.findViewById(R.id.MainList_SceneItemSubTitleLeft);
            subtitleRight = view.findViewById(R.id.MainList_SceneItemSubTitleRight);
            containerLeft = view.findViewById(R.id.MainList_SceneItemContainerLeft);
            containerRight = view.findViewById(R.id.MainList_SceneItemContainerRight);
            iconLeft = view.findViewById(R.id.MainList_SceneItemIconLeft);
            iconRight = view.findViewById(R.id.MainList_SceneItemIconRight);
        }

        static SceneHolder obtain(View view) {

            return getOrCreate(view);
        }

        /**
         * The holder lives in the row view's own tag. The icon views carry a separate tag, the
         * scene, in bindSceneIcon.
         */
        private static SceneHolder getOrCreate(View view) {
            SceneHolder holder = (SceneHolder) view.getTag();
            if (holder == null) {
                holder = new SceneHolder(view);
                view.setTag(holder);
            }
            return holder;
        }

    }

    /**
     * Binds a group row
     */

    protected void bindGroupRow(View convertView, final LocalGroup groupInfo, final int position) {

        GroupHolder holder = GroupHolder.obtain(convertView);

        // The title shows the group name and its total device count, for example "Kitchen (3)".
        holder.titleText.setText(groupInfo.getGroupName() + " (" + groupInfo.getDevices().size() + ")");

        applyTextTheme(holder.titleText);

        boolean on = false;

        // Three display states. With no online device the power button is hidden and the icon
        // greyed. If any device is ready the button shows off. Otherwise the button shows on.
        if (!groupInfo.hasOnlineDevice()) {
            holder.powerButton.setVisibility(View.INVISIBLE);
            setPowerButtonIcon(holder.powerButton, false);
            holder.iconView.setColorFilter(Color.rgb(128, 128, 128));
        } else if (groupInfo.hasReadyDevice()) {
            holder.powerButton.setVisibility(View.VISIBLE);
            setPowerButtonIcon(holder.powerButton, false);
            holder.iconView.setColorFilter(0);
        } else {
            // Reached only when there are online devices but none reports ready, and that is
            // treated as the group being on.
            holder.powerButton.setVisibility(View.VISIBLE);
            setPowerButtonIcon(holder.powerButton, true);
            holder.iconView.setColorFilter(0);
            on = true;
        }

        // The button always requests the opposite of what it shows: shown on (true) means a click
        // sends false.
        final boolean turnOn = !on;

        holder.powerButton.setOnClickListener(v -> onGroupToggle(groupInfo, turnOn, v));

        // Long press on the power button is allowed only when allReady holds for the group's
        // online devices. Otherwise the listener is cleared so a recycled row drops the one from
        // its earlier group.
        if (BaseDeviceInfo.allReady(groupInfo.getOnlineDevices())) {
            holder.powerButton.setOnLongClickListener(v -> {
                return onGroupToggleLong(groupInfo, turnOn, v);
            });
        } else {
            holder.powerButton.setOnLongClickListener(null);
        }

        holder.container.setOnClickListener(v -> onGroupClick(groupInfo, v));

        // The row position is captured so the long press can tell the first group apart.
        holder.container.setOnLongClickListener(v -> {
            return onGroupLongClick(position, groupInfo, v);
        });

    }

    /**
     * Holds a group row's container, icon, title and power button, cached in the row view's tag.
     */
    private static class GroupHolder {

        View container;
        ImageView iconView;
        TextView titleText;
        ImageButton powerButton;

        private GroupHolder(View view) {
            container = view.findViewById(R.id.MainList_GroupItemContainer);
            titleText = view.findViewById(R.id.MainList_GroupItemTitle);
            powerButton = view.findViewById(R.id.MainList_GroupItemPowerOnOffButton);
            iconView = view.findViewById(R.id.MainList_GroupItemIcon);
        }

        static GroupHolder obtain(View view) {

            return getOrCreate(view);
        }

        private static GroupHolder getOrCreate(View view) {
            GroupHolder holder = (GroupHolder) view.getTag();
            if (holder == null) {
                holder = new GroupHolder(view);
                view.setTag(holder);
            }
            return holder;
        }

    }


    protected void bindDeviceRow(View convertView, final BaseDeviceInfo deviceInfo) {

        // The theme colour is applied on each bind because a recycled row may have been coloured
        // under an earlier theme.
        DeviceHolder holder = DeviceHolder.obtain(convertView);
        applyTextTheme(holder.titleText, holder.subtitleText);

        holder.titleText.setText(deviceInfo.getName());

        DeviceState state = deviceInfo.getDeviceState();

        // The icon is bound before the type check, so it is set for every device, including the
        // early-return case.
        bindDeviceIcon(holder.iconView, deviceInfo);

        // These rows hide both the progress bar and the power button. The method clears the row
        // click handlers and subtitle, then returns before any are set.
        if (deviceInfo.isLpb100Device()) {

            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.powerButton.setVisibility(View.INVISIBLE);
            holder.container.setOnClickListener(null);
            holder.container.setOnLongClickListener(null);
            holder.subtitleText.setText("");
            return;

        } else if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.Connecting) {

            // While connecting, a progress bar is shown instead of the power button.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.powerButton.setVisibility(View.INVISIBLE);

        } else if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OffLine) {

            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.powerButton.setVisibility(View.INVISIBLE);

        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.powerButton.setVisibility(View.VISIBLE);
            // With no device state the button shows off, which matches the off request sent by
            // onDevicePowerClick in that case.
            if (state != null) {
                setPowerButtonIcon(holder.powerButton, deviceInfo.isStateFlagSet());
            } else {
                setPowerButtonIcon(holder.powerButton, false);
            }
        }

        // The state captured here is the one read at bind time. The click handler uses its
        // nullness to choose between toggling and always requesting off.
        holder.powerButton.setOnClickListener(v -> onDevicePowerClick(state, deviceInfo, v));

        // The power long-press listener is only set here for online devices, and this branch never
        // clears it.
        if (deviceInfo.isOnline()) {
            holder.powerButton.setOnLongClickListener(v -> {

                return onDevicePowerLongClick(state, deviceInfo, v);
            });
        }
        holder.container.setOnClickListener(v -> onDeviceClick(deviceInfo, v));

        holder.container.setOnLongClickListener(v -> {

            return onDeviceLongClick(deviceInfo, v);
        });

        // The subtitle is set last. The early-return branch clears it instead.
        holder.subtitleText.setText(deviceInfo.getStatusText());

    }

    /**
     * Holds a device row's views, including the progress bar and power button that bindDeviceRow
     * switches between.
     */
    private static class DeviceHolder {

        View container;
        TextView titleText;
        ImageView iconView;
        TextView subtitleText;

        ProgressBar progressBar;
        ImageButton powerButton;

        private DeviceHolder(View view) {
            container = view.findViewById(R.id.MainList_DeviceItemContainer);
            titleText = view.findViewById(R.id.MainList_DeviceItemTitle);
            powerButton = view.findViewById(R.id.MainList_DeviceItemPowerOnOffButton);
            iconView = view.findViewById(R.id.MainList_DeviceItemIcon);
            progressBar = view.findViewById(R.id.MainList_DeviceItemProgressBar);
            subtitleText = view.findViewById(R.id.MainList_DeviceItemSubTitle);
        }

        static DeviceHolder obtain(View view) {

            return getOrCreate(view);
        }

        private static DeviceHolder getOrCreate(View view) {
            DeviceHolder holder = (DeviceHolder) view.getTag();
            if (holder == null) {
                holder = new DeviceHolder(view);
                view.setTag(holder);
            }
            return holder;
        }

    }

    /**
     * Called on every device bind, so the colour filter set here replaces whatever the recycled
     * row had.
     */
    private void bindDeviceIcon(ImageView iconView, BaseDeviceInfo deviceInfo) {


        iconView.setImageResource(deviceInfo.getChannelCount());

        // Grey when the device has no state, is connecting or is offline. Only a device with a
        // state that is neither gets its own display colour.
        if (deviceInfo.getDeviceState() != null) {
            if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.Connecting) {

                iconView.setColorFilter(Color.rgb(128, 128, 128));

            } else if (deviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OffLine) {

                iconView.setColorFilter(Color.rgb(128, 128, 128));

            } else {

                iconView.setColorFilter(deviceInfo.getDisplayColor());
            }
        } else {

            iconView.setColorFilter(Color.rgb(128, 128, 128));

        }
    }


    /**
     * Reads the theme setting on every call rather than the theme field. Themes 1 and 2 use the
     * normal icons, and any other value uses the dark ones.
     */
    private void setPowerButtonIcon(ImageButton btn, boolean on) {
        int theme = AppSettings.getInstance().getInt("AppTheme", 1);

        if (!on) {
            if (theme == 1 || theme == 2)
            {
                btn.setImageResource(R.drawable.poweroff_btn);
            } else {
                btn.setImageResource(R.drawable.poweroff_btn_dark);
            }
        } else {
            if (theme == 1 || theme == 2)
            {
                btn.setImageResource(R.drawable.poweron_btn);
            } else {
                btn.setImageResource(R.drawable.poweron_btn_dark);
            }
        }
    }

    /**
     * Looks up the header views on each bind, since header views have no holder.
     */
    protected void bindGroupHeader(GroupLayoutItem item, boolean isExpanded, View convertView) {
        TextView titleText = convertView
                .findViewById(R.id.MainList_DeviceGroupTitle);
        ImageView toggleIcon = convertView
                .findViewById(R.id.MainList_DeviceGroupImageToggle);
        ImageView typeImageView = convertView
                .findViewById(R.id.MainList_DeviceGroupHiddenImageToggle);
        TextView countTextView = convertView
                .findViewById(R.id.MainList_DeviceCount);

        ProgressBar progressBar = convertView.findViewById(R.id.MainList_DeviceGroup_ProgressBar);

        // Count and title both get the secondary text colour for the current theme.
        applyTextThemeSecondary(countTextView, titleText);

        GroupLayoutItem.GroupLayoutType groupType = item.type;

        // A type outside the three known values leaves whatever image the recycled header already
        // had.
        if (groupType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes) {

            typeImageView.setImageResource(R.drawable.scene_tag);

        } else if (groupType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices) {

            typeImageView.setImageResource(R.drawable.ic_lightbulb_on);

        } else if (groupType == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group) {
            typeImageView.setImageResource(R.drawable.group_tag);
        }

        // Each selected header shows the same shared loading flag, so all of them show or hide
        // their spinner together.
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // The arrow drawable depends on both the expanded state and the theme: themes 1 and 2 use
        // the normal pair, and the rest use the dark pair.
        if (isExpanded) {

            if (theme == 1 || theme == 2)
            {
                toggleIcon.setImageResource(R.drawable.arrow_expanded);
            } else {
                toggleIcon.setImageResource(R.drawable.arrow_expanded_dark);
            }
        } else {
            if (theme == 1 || theme == 2)
            {
                toggleIcon.setImageResource(R.drawable.arrow_collapsed);
            } else {
                toggleIcon.setImageResource(R.drawable.arrow_collapsed_dark);
            }


        }

        titleText.setText(item.title);

        // The count is the raw item count, so a scene group shows its scene total and not its row
        // count.
        countTextView.setText("(" + item.items.size() + ")");

    }

    /**
     * Sets the primary text colour on each view passed in: a dark colour for theme 2, a light one
     * for theme 3, and the default list colour otherwise.
     */
    private void applyTextTheme(TextView... views) {

        if (2 == theme) {

            for (TextView textview : views) {

                textview.setTextColor(context.getResources().getColor(R.color.textHTMLColor_Dark));

            }
        } else if (3 == theme) {

            for (TextView textview : views) {

                textview.setTextColor(context.getResources().getColor(R.color.textHTMLColor_Light));

            }
        } else {
            for (TextView textview : views) {

                textview.setTextColor(context.getResources().getColor(R.color.ListText_ColorPrimary));

            }
        }
    }

    /**
     * Same theme choice as applyTextTheme but with the secondary colours, used for header titles
     * and counts.
     */
    private void applyTextThemeSecondary(TextView... views) {

        if (2 == theme) {

            for (TextView textview : views) {

                textview.setTextColor(context.getResources().getColor(R.color.ListText_ColorSecondaryAlt));

            }
        } else if (3 == theme) {

            for (TextView textview : views) {

                textview.setTextColor(context.getResources().getColor(R.color.textColorPrimary));

            }
        } else {
            for (TextView textview : views) {

                textview.setTextColor(context.getResources().getColor(R.color.ListText_ColorSecondary));

            }
        }
    }


    /**
     * Only changes the flag and asks for a redraw. The progress bars change when the headers are
     * bound again.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    /**
     * Reads the same setting and default as the constructor, then redraws so every bound row and
     * header takes the new colours and arrows.
     */
    public void reloadTheme() {
        theme = AppSettings.getInstance().getInt("AppTheme", 1);
        notifyDataSetChanged();
    }


    /**
     * Receives every row action. For toggle callbacks, on is the state being requested, not the
     * current one.
     */
    public static interface ActionListener {

        void onSceneLongSelected(SceneItem sceneInfo);

        void onDeviceLongSelected(BaseDeviceInfo deviceInfo);

        void onSceneSelected(SceneItem sceneInfo);

        void onGroupLongSelected(LocalGroup groupInfo);

        void onGroupSelected(LocalGroup groupInfo);

        void onDeviceSelected(BaseDeviceInfo deviceInfo);

        void onGroupToggled(LocalGroup groupInfo, boolean on);

        void onGroupToggleLongSelected(LocalGroup groupInfo, boolean on);

        void onDevicePowerToggled(BaseDeviceInfo deviceInfo, boolean on);

        void onDevicePowerLongToggled(BaseDeviceInfo deviceInfo, boolean on);
    }

}
