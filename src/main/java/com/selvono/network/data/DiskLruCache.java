/*
 * Wraps the com.jakewharton DiskLruCache so callers use this package's types, and every method
 * forwards to the wrapped cache. A read is get() followed by getInputStream(index). A write is
 * edit(), then newOutputStream(index) for each value, then commit() or abort().
 */
package com.selvono.network.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片磁盘缓存，由com.jakewharton.disklrucache.DiskLruCache实现
 */
public class DiskLruCache {
	private final com.jakewharton.disklrucache.DiskLruCache mCache;

	private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
		mCache = cache;
	}

	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		// valueCount fixes how many streams each entry has, and index arguments must be below it.
		// maxSize is in bytes; beyond it, least recently used entries are evicted.
		return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
	}

	/**
	 * 没有该缓存时返回null
	 */
	public Snapshot get(String key) throws IOException {
		com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = mCache.get(key);
		return snapshot == null ? null : new Snapshot(snapshot);
	}

	/**
	 * 该缓存正在被编辑时返回null
	 */
	public Editor edit(String key) throws IOException {
		com.jakewharton.disklrucache.DiskLruCache.Editor editor = mCache.edit(key);
		// A non-null Editor must end in commit() or abort(); until then, further edit() calls for
		// the same key return null.
		return editor == null ? null : new Editor(editor);
	}

	public void flush() throws IOException {
		mCache.flush();
	}

	/**
	 * Returns false when the key is absent or its entry is being edited.
	 */
	public boolean remove(String key) throws IOException {
		return mCache.remove(key);
	}

	public static class Snapshot {
		private final com.jakewharton.disklrucache.DiskLruCache.Snapshot mSnapshot;

		Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
			mSnapshot = snapshot;
		}

		public InputStream getInputStream(int index) {
			return mSnapshot.getInputStream(index);
		}
	}

	public static class Editor {
		private final com.jakewharton.disklrucache.DiskLruCache.Editor mEditor;

		Editor(com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
			mEditor = editor;
		}

		public OutputStream newOutputStream(int index) throws IOException {
			return mEditor.newOutputStream(index);
		}

		public void commit() throws IOException {
			mEditor.commit();
		}

		public void abort() throws IOException {
			mEditor.abort();
		}
	}
}
