/*
 * An on/off switch drawn as two stacked images, where exactly one is visible to reflect isChecked.
 * A tap flips isChecked, swaps the images and notifies the listener. setChecked sets the same
 * state and images silently. setEnanled(false) makes taps do nothing, while setChecked keeps
 * working.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selvono.xsimple.hc.R;

/**
 * 功能说明：KIM模仿IOS开关
 */
public class SwitchButton extends RelativeLayout {
    private boolean enanled = true;
    private ImageView mImageOn, mImageOff;
    private OnCheckedChangeListener mListenner;
    /**
     * Starts false, but the images show whatever the layout declares until setChecked is first
     * called.
     */
    private boolean isChecked = false;

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwitchButton(Context context) {
        super(context);
        init(context);
    }

    /**
     * Every constructor runs this, so mImageOn and mImageOff exist before setChecked can be
     * called.
     */
    private void init(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup mBarView = (ViewGroup) mInflater.inflate(R.layout.kim_view_switch_btn, null);
        addView(mBarView);
        mImageOff = (ImageView) mBarView.findViewById(R.id.switch_off);
        mImageOn = (ImageView) mBarView.findViewById(R.id.switch_on);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When disabled, the tap is still consumed by this listener but changes nothing.
                if (enanled) {
                    isChecked = !isChecked;
                    if (isChecked) {
                        mImageOn.setVisibility(View.VISIBLE);
                        mImageOff.setVisibility(View.GONE);
                    } else {
                        mImageOn.setVisibility(View.GONE);
                        mImageOff.setVisibility(View.VISIBLE);
                    }

                    if (mListenner != null) {
                        mListenner.checkedChange(isChecked);
                    }
                }
            }
        });
    }

    /**
     * 方法描述：是否选中
     */
    public void setChecked(boolean openOrClose) {
        // No listener callback is fired here, so setting state from code does not echo back to the
        // listener.
        isChecked = openOrClose;
        if (openOrClose) {
            mImageOn.setVisibility(View.VISIBLE);
            mImageOff.setVisibility(View.GONE);
        } else {
            mImageOn.setVisibility(View.GONE);
            mImageOff.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 方法描述：是否可用
     */
    public void setEnanled(boolean enanled) {
        this.enanled = enanled;
    }

    //参数监听
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChange) {
        // Only one listener is held; a new one replaces the old, and null stops notifications.
        this.mListenner = onCheckedChange;
    }

    //监听接口
    public interface OnCheckedChangeListener {
        void checkedChange(boolean isOn);
    }
}
