/*
 * Shows a theme screen with a background image and a two-group expandable list, and can swap that
 * image for a blurred copy made off the main thread. onViewCreated loads the background saved
 * under a stored key, falls back to a bundled default, and applies the stored alpha. blurAsync
 * queues work on a single-thread executor, where applyBlur builds the blurred bitmap, stores it in
 * blurredBitmap and posts message 0 so the handler shows it on the main looper. onCreateView
 * creates that executor, so it must run before blurAsync, and onDestroy stops it.
 */
package com.welrerio.wifi.activity.Theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.user.AppSettings;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.ResIds;
import com.welrerio.wifi.ResourceIds;
import com.welrerio.wifi.ResourceIds4;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThemeBackgroundFragment extends Fragment {
    /**
     * Latest result of applyBlur, written on the executor thread and read on the main thread by
     * the handler and by getBackground.
     */
    private Bitmap blurredBitmap;
    private ExecutorService blurExecutor;
    ExpandableListView expandableList;
    ImageView backgroundView;
    private Bitmap originalBitmap;
    // Message 0 means a new blurred bitmap is ready to be shown
    private Handler uiHandler = new Handler(App.getMainHandler().getLooper()){
        @Override
        public void handleMessage(Message msg) {
            // The null check covers a message handled while backgroundView has not been assigned.
            if(msg.what == 0 && backgroundView != null){
                backgroundView.setImageBitmap(blurredBitmap);
            }
        }
    };

    /**
     * Blurs a copy so the source bitmap is left unchanged: one allocation reads originalBitmap,
     * another wraps the copy, and the intrinsic writes 4-channel 8-bit pixels into it. f is the
     * radius given to setRadius, which accepts values above 0 up to 25, so zero must not reach
     * here; getBackground treats 0 as "no blur".
     */
    private Bitmap blurBitmap(Bitmap originalBitmap, float f){
        Bitmap copy = originalBitmap.copy(originalBitmap.getConfig(), false);
        final RenderScript rs = RenderScript.create(getActivity());
        final ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        final Allocation input = Allocation.createFromBitmap(rs, originalBitmap);
        final Allocation output = Allocation.createFromBitmap(rs, copy);
        blur.setRadius(f);
        blur.setInput(input);
        blur.forEach(output);
        // Without copyTo the copy would still hold the unblurred pixels it was created with.
        output.copyTo(copy);

        // Frees the context's native resources once the pixels have been copied back into the
        // bitmap.
        rs.destroy();
        return copy;
    }

    private void initExecutor(){
        // One worker thread with a queue of 1024 runs blurs one at a time in submission order, so
        // each finished result replaces the previous one in request order; execute rejects tasks
        // beyond that queue capacity.
        blurExecutor = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1024));
    }

    private void applyBlur(float f){
        // Runs on the executor thread; the field is assigned before message 0 is sent, so the
        // handler shows this result or a newer one.
        blurredBitmap = blurBitmap(originalBitmap, f);
        uiHandler.sendEmptyMessage(0);
    }

    /**
     * Radius 0 returns the unblurred source; any other value returns the last finished blur, which
     * is null before the first blur completes and may come from a different radius while a newer
     * request is still queued.
     */
    public Bitmap getBackground(float f){
        if(f == 0F){
            return originalBitmap;
        }
        return blurredBitmap;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(ResourceIds.fragment_theme_background, null);
        expandableList = (ExpandableListView) inflate.findViewById(ResIds.theme_list);
        backgroundView = (ImageView) inflate.findViewById(ResIds.theme_background);
        initExecutor();
        return inflate;
    }

    @Override
    public void onDestroy() {
        if (!blurExecutor.isShutdown()) {
            // shutdownNow discards queued blur tasks so they do not run after the fragment is
            // destroyed.
            blurExecutor.shutdownNow();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        expandableList.setAdapter(new ThemeExpandableAdapter());
        // Both groups start expanded, showing three rows in group 0 and one in group 1.
        expandableList.expandGroup(0);
        expandableList.expandGroup(1);
        // The stored key names a saved picture in the app's pictures folder; an empty key or a
        // failed load leaves originalBitmap null, so the default resource is used.
        String string = AppSettings.getInstance().getString("BACKGROUND_MD5","");
        if (!TextUtils.isEmpty(string)){
            originalBitmap = AppSettings.getInstance().loadBitmap(string, App.getInstance().getPicturesDir());
        }
        if(originalBitmap == null){
            originalBitmap = BitmapFactory.decodeResource(getResources(), ResourceIds.default_background);
        }
        backgroundView.setImageBitmap(originalBitmap);
        // With no stored value the alpha is 255, which is fully opaque.
        backgroundView.setImageAlpha(AppSettings.getInstance().getInt("BACKGROUND_ALPHA", 255));
    }

    /**
     * Shows the unblurred image again without clearing blurredBitmap.
     */
    public void resetBackground(){
        backgroundView.setImageBitmap(originalBitmap);
    }

    public void setBackgroundBitmap(Bitmap bitmap){
        // Replaces the source for later blurs; blurredBitmap keeps the blur of the previous image
        // until the next blurAsync finishes.
        originalBitmap = bitmap;
        backgroundView.setImageBitmap(originalBitmap);
    }

    public void blurAsync(float f){
        // Each task captures its own radius and blurs whatever originalBitmap holds when it runs,
        // not when it was queued.
        blurExecutor.execute(()-> applyBlur(f));
    }

    /**
     * Fixed layout with no backing data: group 0 has three children and group 1 has one, and
     * getChild and getGroup return null.
     */
    private class ThemeExpandableAdapter extends BaseExpandableListAdapter {
        @Override
        public int getChildrenCount(int i) {
            if (i == 1){
                return 1;
            }
            return 3;
        }

        @Override
        public Object getChild(int i, int i1) {
            return null;
        }

        @Override
        public Object getGroup(int i) {
            return null;
        }

        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public long getChildId(int i, int i1) {
            // Child ids are just the child position, so they repeat across groups, which is
            // consistent with hasStableIds returning false.
            return i1;
        }

        @Override
        public long getGroupId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
            View inflate;
            // Group 0 rows are numbered from 1; for example, child position 2 gets the title with
            // the suffix " 3".
            if(i == 0){
                inflate = View.inflate(getActivity(), ResourceIds.item_theme_child,null);
                TextView topTextView = (TextView) inflate.findViewById(ResIds.child_title);
                TextView contentTextView = (TextView) inflate.findViewById(ResIds.child_content);
                topTextView.setText(getActivity().getString(ResourceIds4.theme_child_title) + " " + (i1 + 1));
                contentTextView.setText(getActivity().getString(ResourceIds4.theme_child_content));
            }else{
                inflate = View.inflate(getActivity(), ResourceIds.item_theme_child_single,null);
                ((TextView) inflate.findViewById(ResIds.child_text)).setText(getActivity().getString(ResourceIds4.theme_single_child_text));
            }
            return inflate;
        }

        @Override
        public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the convertView argument is not reused.
            View inflate = View.inflate(getActivity(), ResourceIds.item_theme_group,null);
            TextView topTextView = (TextView) inflate.findViewById(ResIds.group_title);
            ImageView arrowImageView = (ImageView) inflate.findViewById(ResIds.group_arrow);
            ImageView iconImageView = (ImageView) inflate.findViewById(ResIds.group_icon);
            TextView contentTextView = (TextView) inflate.findViewById(ResIds.group_count);

            if(i == 0){
                iconImageView.setImageResource(ResourceIds.group_icon_first);
            }else{
                iconImageView.setImageResource(ResourceIds.group_icon_second);
            }
            arrowImageView.setImageResource(ResourceIds.group_arrow);
            topTextView.setText(getActivity().getString(i == 0 ? ResourceIds4.theme_group_first : ResourceIds4.theme_group_second));
            // The count labels are fixed text that match getChildrenCount: 3 for group 0 and 1 for
            // group 1.
            contentTextView.setText(i == 0 ? "(3)" : "(1)");
            return inflate;
        }

        @Override
        public boolean isChildSelectable(int i, int i1) {
            return false;
        }
    }
}
