/*
 * Batches pushed tasks on the main looper. The push that makes the buffer non-empty schedules one
 * delayed pull, later pushes join that batch, and take swaps in a fresh list. For example, with a
 * cycle of 500 ms, pushes at 0, 100 and 300 ms arrive as one list of three at 500 ms.
 */
package com.selvono.im.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 聚合缓冲：第一条任务进来后等待一个周期，再把这段时间内收到的任务一次交给 onPull（主线程）
 */
public class BufferContainer<T> {

	public interface BufferAdapter<T> {
		long getCycle();

		void onPull(List<T> list);
	}

	private BufferAdapter<T> adapter;
	private ArrayList<T> buffer = new ArrayList<T>();
	private Handler handler = new Handler(Looper.getMainLooper());

	public BufferContainer(BufferAdapter<T> adapter) {
		this.adapter = adapter;
	}

	public synchronized void pushTask(T task) {
		buffer.add(task);
		// Only the first task of a batch schedules a pull, so each batch triggers onPull once.
		if (buffer.size() == 1) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					adapter.onPull(take());
				}
			}, adapter.getCycle());
		}
	}

	private synchronized List<T> take() {
		// Swapping rather than clearing lets pushes made during onPull start the next batch.
		List<T> list = buffer;
		buffer = new ArrayList<T>();
		return list;
	}
}
