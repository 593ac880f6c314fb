/*
 * Draws 27 index characters in equal rows and maps a touch's vertical position to one of them.
 * While the finger is down, it shows that character in the optional TextView. If the ListView's
 * adapter is a SectionIndexer, it also jumps to the row the adapter returns. Lifting or cancelling
 * the touch hides the TextView, and each step is skipped while its target is null.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 通讯录右侧的字母索引条：按住某个字母时在浮动框中显示该字母，
 * 并把列表定位到适配器（SectionIndexer）给出的该字母的第一行。
 */
public class RoomSideBar extends View {
    private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private ListView mListView;
    private TextView mTextView;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoomSideBar(Context context) {
        super(context);
    }

    public RoomSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(ListView listView) {
        mListView = listView;
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each row gets an equal share of the height, e.g. 540 px / 27 = 20 px per character.
        float itemHeight = (float) getHeight() / LETTERS.length();
        mPaint.setColor(Color.GRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is 80% of the smaller of row height and view width, so characters fit in
        // both directions.
        mPaint.setTextSize(Math.min(itemHeight, getWidth()) * 0.8f);
        for (int i = 0; i < LETTERS.length(); i++) {
            // The baseline sits 20% of a row above each row's bottom edge, and x is the centre
            // because of Align.CENTER.
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, itemHeight * (i + 1) - itemHeight * 0.2f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (mTextView != null) {
                mTextView.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        // Maps y to a row, e.g. y = 45 in a 540 px bar: 45 / 540 * 27 = 2.25, truncated to 2,
        // which is 'B'.
        int index = (int) (event.getY() / getHeight() * LETTERS.length());
        // Clamping makes drags above or below the bar land on '#' or 'Z' instead of going out of
        // range.
        char letter = LETTERS.charAt(Math.max(0, Math.min(LETTERS.length() - 1, index)));
        if (mTextView != null) {
            mTextView.setText(String.valueOf(letter));
            mTextView.setVisibility(View.VISIBLE);
        }
        ListAdapter adapter = mListView == null ? null : mListView.getAdapter();
        if (adapter instanceof SectionIndexer) {
            // The character's code is passed as the section value, so the adapter must read
            // sections that way; a result of -1 leaves the list where it is.
            int position = ((SectionIndexer) adapter).getPositionForSection(letter);
            if (position != -1) {
                mListView.setSelection(position);
            }
        }
        return true;
    }
}
