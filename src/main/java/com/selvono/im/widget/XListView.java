/*
 * Extends ListView with a pull-down header and a pull-up trigger, both driven from onTouchEvent.
 * Dragging down at the top grows a zero-height header. Releasing past REFRESH_HEIGHT keeps the
 * header open and calls onRefresh until stopRefresh() collapses it. Releasing after a long upward
 * drag with the last row visible calls onLoadMore. The view listens to its own scrolling, forwards
 * events to any caller's listener and fires the bottom callback while the last row is on screen.
 */
package com.selvono.im.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 聊天记录列表：在顶部下拉超过一定距离后松手触发onRefresh（加载更早的消息），
 * 开启上拉加载时在底部上拉触发onLoadMore；滚动到底部时回调setOnScrollToBottomLister设置的Callback。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
    /**
     * Pixel threshold for both gestures: the header height that starts a refresh and the upward
     * drag that loads more.
     */
    private static final int REFRESH_HEIGHT = 120;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private TextView mHeader;
    private IXListViewListener mListener;
    private OnScrollListener mScrollListener;
    private Handler.Callback mBottomCallback;
    private boolean mPullRefresh, mPullLoad, mRefreshing;
    private float mLastY, mDownY;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // Added as a non-selectable header, so it is always row 0 and is counted in getCount().
        addHeaderView(mHeader, null, false);
        // Calls super directly because the override below only stores a caller's listener for
        // forwarding.
        super.setOnScrollListener(this);
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoad = enable;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setOnScrollToBottomLister(Handler.Callback callback) {
        mBottomCallback = callback;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    public void stopRefresh() {
        mRefreshing = false;
        setHeaderHeight(0);
    }

    public void toBottom() {
        if (getAdapter() != null) {
            setSelection(getAdapter().getCount() - 1);
        }
    }

    private void setHeaderHeight(int height) {
        mHeader.getLayoutParams().height = height;
        // The label follows the state: loading while refreshing, a release hint above the
        // threshold, and a pull hint otherwise.
        mHeader.setText(mRefreshing ? "正在加载..." : height > REFRESH_HEIGHT ? "松开加载更多" : "下拉加载更多");
        mHeader.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = mDownY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            // Takes over the move only at the top and while not refreshing, and only if the header
            // is already open or the finger moves down. Returning true keeps ListView from also
            // scrolling.
            if (mPullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
                    && (mHeader.getLayoutParams().height > 0 || deltaY > 0)) {
                // The header grows by half the finger distance and never goes below 0, e.g. a 300
                // px drag opens 150 px, which is past the 120 px threshold.
                setHeaderHeight(Math.max(0, (int) (mHeader.getLayoutParams().height + deltaY / 2)));
                // Keeps row 0 pinned so the growing header stays in view.
                setSelection(0);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mPullRefresh && !mRefreshing && mHeader.getLayoutParams().height > REFRESH_HEIGHT) {
                mRefreshing = true;
                // Holds the header at exactly the threshold height while the refresh runs.
                setHeaderHeight(REFRESH_HEIGHT);
                if (mListener != null) {
                    mListener.onRefresh();
                }
            } else if (!mRefreshing) {
                setHeaderHeight(0);
            }
            // The distance is measured from ACTION_DOWN, so the whole upward drag counts, e.g.
            // down at 900 and up at 700 gives 200 > 120.
            if (mPullLoad && mListener != null && getLastVisiblePosition() == getCount() - 1
                    && mDownY - ev.getRawY() > REFRESH_HEIGHT) {
                mListener.onLoadMore();
            }
            break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This is also true while the list rests at the bottom, so the callback receives an empty
        // Message on every onScroll call there.
        if (mBottomCallback != null && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mBottomCallback.handleMessage(Message.obtain());
        }
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
