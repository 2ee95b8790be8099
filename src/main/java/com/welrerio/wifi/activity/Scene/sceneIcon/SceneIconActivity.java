/*
 * Shows a four-column grid of scene icons and returns the tapped icon's md5 to the calling screen.
 * initViews creates the SceneIconPresenter and builds the adapter over the presenter's icon list.
 * initListeners sets up the grid and the tap handler, then asks the presenter to load icons.
 * refresh only notifies the adapter, so new icons must already be in the list the adapter was
 * built with.
 */
package com.welrerio.wifi.activity.Scene.sceneIcon;

import android.content.Intent;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MultiTypePictureAdapter;
import app.presenter.SceneIconPresenter;

import com.welrerio.wifi.LayoutIds;
import com.welrerio.wifi.ViewIds;
import com.welrerio.wifi.activity.BaseActivity;

// 场景图标页：把选中的图标回传给上一页。
public class SceneIconActivity extends BaseActivity<SceneIconPresenter> {
    private MultiTypePictureAdapter adapter;
    RecyclerView recyclerView;

    /**
     * The caller reads the chosen icon from the "iconMd5" extra of a RESULT_OK result, and the
     * page closes at once.
     */
    private void finishWithIcon(String iconMd5) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("iconMd5", iconMd5);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void initViews() {
        this.presenter = new SceneIconPresenter(this);
        // The presenter must exist before this line because the adapter is built from its icon
        // list.
        this.adapter = new MultiTypePictureAdapter(((SceneIconPresenter) presenter).getIcons());
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.activity_scene_icon;
    }

    @Override
    protected void initListeners() {
        /*绑定列表和图标点击事件*/
        recyclerView = (RecyclerView) this.findViewById(ViewIds.scene_icon_list);

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        // With 4 spans, a type-0 item gets 4 spans and fills a whole row. Any other item gets 4 /
        // 4 = 1 span, so four icons fit per row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                //类型为0的条目占满整行
                if (adapter.getItemViewType(position) == 0) {
                    return layoutManager.getSpanCount();
                } else {
                    //其余条目占四分之一的列数
                    return layoutManager.getSpanCount() / 4;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // The first icon tapped ends the page. The listener is set before the icons are loaded, so
        // no tap can arrive without a handler.
        this.adapter.setListener(iconMd5 -> SceneIconActivity.this.finishWithIcon(iconMd5));

        ((SceneIconPresenter) SceneIconActivity.this.presenter).loadIcons();
    }

    public void refresh() {
        //刷新页面
        this.adapter.notifyDataSetChanged();
    }

}
