/*
 * Stores resumable-download progress in SQLite as one row per temporary file path, holding bytes
 * completed and total length. One process-wide instance shares a single database handle among
 * download threads through a reference count. openDateBase must be called before any query or
 * write, and each call must be balanced by closeDatabase.
 */
package io.dcloud.appstream.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 断点续传记录表，按临时文件路径存取
 */
public class StreamDao {
	private static StreamDao sInstance = null;
	private final Helper mHelper;
	private SQLiteDatabase mDb = null;
	private int mOpenCount = 0;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// Schema version 1; onUpgrade is empty, so raising the version keeps the existing
			// table as it is.
			super(context, "stream_download.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The path is the primary key, so each temporary file has at most one row.
			db.execSQL("CREATE TABLE download_info (url TEXT PRIMARY KEY, complete_size INTEGER, length INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private StreamDao(Context context) {
		// The application context keeps the singleton from holding an activity.
		mHelper = new Helper(context.getApplicationContext());
	}

	public static synchronized StreamDao getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new StreamDao(context);
		}
		return sInstance;
	}

	/** 多个下载线程共用，打开次数归零时才真正关闭 */
	public synchronized void openDateBase() {
		// Opens on the first caller or if the handle is gone, e.g. two threads open (count 2), one
		// closes (count 1, handle kept), the other closes (count 0, handle closed).
		if (mOpenCount++ == 0 || mDb == null) {
			mDb = mHelper.getWritableDatabase();
		}
	}

	public synchronized void closeDatabase() {
		// The count check keeps an extra close from driving the count below zero.
		if (mOpenCount > 0 && --mOpenCount == 0 && mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * Returns null when no row exists; the cursor is closed in every case.
	 */
	public synchronized StreamDownloadModel isExist(String url) {
		Cursor c = mDb.rawQuery("SELECT complete_size, length FROM download_info WHERE url = ?", new String[] { url });
		try {
			if (c.moveToFirst()) {
				StreamDownloadModel model = new StreamDownloadModel();
				model.setUrl(url);
				model.setCompleteSize(c.getInt(0));
				model.setLength(c.getInt(1));
				return model;
			}
			return null;
		} finally {
			c.close();
		}
	}

	public synchronized void insert(StreamDownloadModel model) {
		ContentValues values = new ContentValues();
		values.put("url", model.getUrl());
		values.put("complete_size", model.getCompleteSize());
		values.put("length", model.getLength());
		// CONFLICT_REPLACE turns the insert into an upsert keyed by path.
		mDb.insertWithOnConflict("download_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void update(String url, int completeSize) {
		ContentValues values = new ContentValues();
		values.put("complete_size", completeSize);
		// Changes only the completed size; with no row for the path nothing happens.
		mDb.update("download_info", values, "url = ?", new String[] { url });
	}

	public synchronized void delete(StreamDownloadModel model) {
		mDb.delete("download_info", "url = ?", new String[] { model.getUrl() });
	}
}
