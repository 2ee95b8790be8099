/*
 * An AppCompatImageView whose only addition is setPreviewSize, which writes an exact width and
 * height into the layout params.
 */
package com.all.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

/** The square the camera colour picker shows its frame in; setPreviewSize fixes its size in pixels. */
public class ImagePreviewView extends AppCompatImageView {

    public ImagePreviewView(Context context) {
        super(context);
    }

    public ImagePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreviewSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Before the view has layout params, plain ViewGroup params are made; existing ones are
        // changed in place, so their subclass and margins survive.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        }
        params.width = width;
        params.height = height;
        // Called even on the existing params object so the new size triggers a layout pass.
        setLayoutParams(params);
    }
}
