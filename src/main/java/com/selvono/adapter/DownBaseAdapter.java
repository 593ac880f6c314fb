/*
 * Answers count, item and id from a held list and passes row building to the subclass's
 * convertView, so a subclass only writes its row binding.
 */
package com.selvono.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类：保存数据集合，行视图由子类的convertView提供
 */
public abstract class DownBaseAdapter<T> extends BaseAdapter {

    protected Context context;

    private List<T> dataList;

    /**
     * The list is kept as given, so the caller's later changes show after notifyDataSetChanged.
     */
    public DownBaseAdapter(Context context, List<T> list) {
        this.context = context;
        this.dataList = list;
    }

    public List<T> getDataList() {
        return dataList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so it changes when items are inserted or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent is not passed on, so the subclasses here inflate with a null root.
        return convertView(position, convertView);
    }

    /**
     * 生成或复用第position行的视图
     */
    public abstract View convertView(int position, View convertView);
}
