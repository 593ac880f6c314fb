package com.selvono.im.adapter;

import android.widget.BaseAdapter;

/**
 * 聊天列表适配器的基类
 */
public abstract class LazyAdapter extends BaseAdapter {
}
