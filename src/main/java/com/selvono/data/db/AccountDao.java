/*
 * Keeps a local SQLite copy of modules (table mdatas) and the functions under them (table fdatas),
 * and turns server JSON into inserts, updates and deletes on those tables. findOldData reports
 * what is stored so changes can be fetched. addModule, updateModule and deleteModule apply them,
 * and initSort rewrites sort keys. findWorkModule then loads usable functions into Module lists
 * and publishes them through DataCache. The static field type is set only by findOldData and is
 * read by the add, update and read paths, so the extra newType columns are written and read only
 * after findOldData("newType") has run in the process.
 */
package com.selvono.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvono.data.DataCache;
import com.selvono.data.PreferenceUtils;
import com.selvono.entity.Module;
import com.selvono.entity.ModuleFunc;
import com.selvono.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountDao {
	private DbOpenHelper dbOpenHelper;
	private Context mContext;
	/**
	 * Shared by every instance because it is static. While it holds "" or any value other than
	 * "newType", the type, androidPackage and address columns are neither written nor read.
	 */
	private static String type = "";

	public AccountDao(Context mContext) {
		this.mContext = mContext;
		dbOpenHelper = DbOpenHelper.getInstance(mContext);
	}

	/**
	 * Returns one object per mdatas row in the form {mid, funcs:[{fid, type?, zver, ver}]}.
	 * mversion is selected but only mid is copied out. If a JSONException occurs, the array built
	 * so far is returned.
	 */
	public JSONArray findOldData(String version) {
		// Side effect that later calls depend on: it fixes which column set the add, update and
		// read methods use.
		type = version;
		JSONArray moduleArray = new JSONArray();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		boolean isOpen = db.isOpen();
		try{
			if (isOpen) {
				String msql = "select mid, mversion from mdatas";
				Cursor mCursor = db.rawQuery(msql, null);
				if (mCursor != null) {
					while (mCursor.moveToNext()) {
						JSONObject mJsonObject = new JSONObject();
						String mId = mCursor.getString(mCursor
								.getColumnIndex("mid"));
						mJsonObject.put("mid", mId);
						Cursor fCursor;
						// The newType query also selects the type column, which is emitted further
						// down.
						if("newType".equals(version)){
							String fsql = "select fid, type, zver, ver from fdatas where mid=?";
							fCursor = db.rawQuery(fsql, new String[] { mId });
						}else{
							String fsql = "select fid, zver, ver from fdatas where mid=?";
							fCursor = db.rawQuery(fsql, new String[] { mId });
						}
						String fid;
						JSONArray mjJsonArray = new JSONArray();
						if (fCursor != null) {
							while (fCursor.moveToNext()) {
								JSONObject mjJsonObject = new JSONObject();
								fid = fCursor.getString(fCursor
										.getColumnIndex("fid"));
								// Rows store fid as fid + "_" + type, so the stored key is cut at
								// its first underscore to report the server's fid. For example,
								// "12_3" becomes "12"; a value with no underscore is kept whole.
								int index = fid.indexOf("_");
								if (index > -1 && index < fid.length()) {
									fid = fid.substring(0, index);
								}
								mjJsonObject.put("fid", fid);
								if ("newType".equals(version)) {
									mjJsonObject.put("type", fCursor
											.getString(fCursor
													.getColumnIndex("type")));
								}
								mjJsonObject.put("zver", fCursor
										.getString(fCursor
												.getColumnIndex("zver")));
								mjJsonObject.put("ver", fCursor
										.getString(fCursor
												.getColumnIndex("ver")));
								mjJsonArray.put(mjJsonObject);
							}
							fCursor.close();
						}
						mJsonObject.put("funcs", mjJsonArray);
						moduleArray.put(mJsonObject);
					}
				}
				mCursor.close();
			}
		}catch(JSONException e){
			LogUtil.exception(e);
		}
		return moduleArray;
	}

	/**
	 * Inserts one mdatas row, then one fdatas row for each entry of funcs, all with the same mid.
	 * msort is always written as an empty string; ordering uses msid instead.
	 */
	public void addModule(JSONObject json) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		boolean isOpen = db.isOpen();
		try {
			if (isOpen) {
				ContentValues mdatasvalues = new ContentValues();
				String mid = json.optString("mid");
				mdatasvalues.put("mid", mid);
				mdatasvalues.put("msid", json.optString("msid"));
				mdatasvalues.put("mtitle", json.optString("mtitle"));
				mdatasvalues.put("mversion", json.optString("mversion"));
				mdatasvalues.put("msort", "");
				db.insert("mdatas", null, mdatasvalues);
				JSONArray functionArray = json.optJSONArray("funcs");
				if (functionArray != null) {
					int len = functionArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject objItem = functionArray.getJSONObject(i);
						addFunction(db, mid, objItem);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}

	}

	/**
	 * Rewrites the mdatas row that matches mid, then applies each function entry by its k2 flag:
	 * "add" inserts, "update" rewrites, "del" removes, compared case-insensitively. An entry with
	 * any other flag is ignored. Exceptions are logged and stop the remaining entries.
	 */
	public void updateModule(JSONObject json) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		boolean isOpen = db.isOpen();
		try {
			if (isOpen) {
				ContentValues mdatasvalues = new ContentValues();
				String mid = json.optString("mid");
				mdatasvalues.put("mid", mid);
				mdatasvalues.put("msid", json.optString("msid"));
				mdatasvalues.put("mtitle", json.optString("mtitle"));
				mdatasvalues.put("mversion", json.optString("mversion"));
				mdatasvalues.put("msort", "");
				db.update("mdatas", mdatasvalues, "mid=?",
						new String[] { mid });
				JSONArray functionArray = json.optJSONArray("funcs");
				if (functionArray != null) {
					int len = functionArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject objItem = functionArray.optJSONObject(i);
						String fid = objItem.optString("fid");
						// This local type shadows the static field and is used only to build the
						// composite key fid + "_" + type that addFunction stored.
						String type = objItem.optString("type");
						String fk = objItem.optString("k2");
						if ("add".equalsIgnoreCase(fk)) {
							addFunction(db, mid, objItem);
						} else if ("update".equalsIgnoreCase(fk)) {
							updateFunction(db, fid + "_" + type, mid, objItem);
						} else if ("del".equalsIgnoreCase(fk)) {
							deleteFunction(db, fid + "_" + type);
						}
					}
				}
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}

	/**
	 * Removes the module row and every function row that carries the same mid. There is no try
	 * block here, unlike the add and update paths.
	 */
	public void deleteModule(JSONObject json) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			String mid = json.optString("mid");
			db.delete("mdatas", "mid=?", new String[] { mid });
			db.delete("fdatas", "mid=?", new String[] { mid });
		}
	}

	/**
	 * Marks the entry's zip name as "update" in PreferenceUtils before inserting. Because
	 * getString throws when fid is missing, such an entry is logged and inserted with only the
	 * values put before that point.
	 */
	public void addFunction(SQLiteDatabase db, String mid, JSONObject objItem) {
		ContentValues itemValues = new ContentValues();
		try {
			String zip = objItem.optString("zip");
			PreferenceUtils.getInstance().putString(
					zip, "update");
			itemValues.put("mid", mid);
			// Composite key: for example, fid "12" and type "3" are stored as "12_3". findOldData
			// strips this suffix, and updateModule and initSort rebuild it.
			itemValues.put("fid", objItem.getString("fid") + "_" + objItem.optString("type"));
			itemValues.put("fsid", objItem.optString("fsid"));
			itemValues.put("title", objItem.optString("title"));
			itemValues.put("zip", zip);
			itemValues.put("size", objItem.optString("size"));
			itemValues.put("zver", objItem.optString("zver"));
			itemValues.put("status", objItem.optString("status"));
			itemValues.put("icon", objItem.optString("icon"));
			itemValues.put("ver", objItem.optString("ver"));
			itemValues.put("url", objItem.optString("url"));
			itemValues.put("key", objItem.optString("key"));
			if(type.equals("newType")){
				itemValues.put("type", objItem.optString("type"));
				itemValues.put("androidPackage",objItem.optString("androidPackage"));
				itemValues.put("address",objItem.optString("address"));
			}
		} catch (JSONException e) {
			LogUtil.exception(e);
		}

		db.insert("fdatas", null, itemValues);
	}

	/**
	 * fid must already be the composite key. Every column is overwritten with the entry's values,
	 * and absent JSON fields become empty strings.
	 */
	public void updateFunction(SQLiteDatabase db, String fid, String mid,
			JSONObject objItem) {
		ContentValues itemValues = new ContentValues();
		try {
			String zip = objItem.optString("zip");
			itemValues.put("mid", mid);
			itemValues.put("fid", fid);
			itemValues.put("fsid", objItem.optString("fsid"));
			itemValues.put("title", objItem.optString("title"));
			itemValues.put("zip", zip);
			itemValues.put("size", objItem.optString("size"));
			itemValues.put("zver", objItem.optString("zver"));
			itemValues.put("status", objItem.optString("status"));
			itemValues.put("icon", objItem.optString("icon"));
			itemValues.put("ver", objItem.optString("ver"));
			itemValues.put("url", objItem.optString("url"));
			itemValues.put("key", objItem.optString("key"));
			if(type.equals("newType")){
				itemValues.put("type", objItem.optString("type"));
				itemValues.put("androidPackage",objItem.optString("androidPackage"));
				itemValues.put("address",objItem.optString("address"));
			}
			// The stored zver is read before the update below runs, so the old version is compared
			// with the new one. Only a changed version, or a function with no stored row (which
			// reads as ""), marks its zip as "update".
			String zipver = objItem.optString("zver");
			String oldVersion = getFuncVersion(fid);
			if (!oldVersion.equals(zipver)) {
				PreferenceUtils.getInstance().putString(
						zip, "update");
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}

		db.update("fdatas", itemValues, "fid=?", new String[] { fid });
	}

	public void deleteFunction(SQLiteDatabase db, String fid) {
		db.delete("fdatas", "fid=?", new String[] { fid });
	}

	/**
	 * Each item's msid and fsid values become the sort keys of the matching module and function
	 * rows. Functions are matched by rebuilding the fid + "_" + type key.
	 */
	public void initSort(JSONArray moduleSorts){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		boolean isOpen = db.isOpen();
		try {
			if (isOpen) {
				int mLen = moduleSorts.length();
				for (int i = 0; i < mLen; i++) {
					JSONObject mObject = moduleSorts.getJSONObject(i);
					String mid = mObject.optString("mid");
					String msort = mObject.optString("msid");
					LogUtil.d("---msort---", "---"+msort);
					updateModulettionSort(db, mid, msort);
					JSONArray fArray = mObject.optJSONArray("funcs");
					if(fArray != null){
						int fLen = fArray.length();
						for (int j = 0; j < fLen; j++) {
							JSONObject fObject = fArray.getJSONObject(j);
							String fid = fObject.optString("fid");
							String fsort = fObject.optString("fsid");
							String type = fObject.optString("type");
							LogUtil.d("-fsort-", "-"+fsort);
							updateFunctionSort(db, fid + "_" + type, fsort);
						}
					}
				}
				
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}
	}
	
    /**
     * Sets the newmsg counter on every function row whose key matches, not just on one row.
     */
    public void updateFunctionMsg(String  key,int newmsg){
    	SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("newmsg", newmsg);
			db.update("fdatas", values, "key=?", new String[] { key });
		}
    }
	
	/**
	 * Writes the sort value into the msid column, which findWorkModule orders by.
	 */
	private void updateModulettionSort(SQLiteDatabase db, String mid, String msort){
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("msid", msort);
			db.update("mdatas", values, "mid=?", new String[] { mid });
		}
	}
	
	private void updateFunctionSort(SQLiteDatabase db, String fid, String fsort){
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put("fsid", fsort);
			db.update("fdatas", values, "fid=?", new String[] { fid });
		}
	}

	/**
	 * Builds two parallel module lists from one pass over mdatas ordered by msid. Functions with
	 * status USABLE, ENABLE or FIX, in any case, go into modules. Functions with status
	 * PUBLICPACKAGE go into publicZipModules. Every module appears in both lists, even with an
	 * empty function list. The results replace the cached lists under "function_key" and
	 * "public_function_key".
	 */
	public void findWorkModule() {
		List<Module> modules = new ArrayList<Module>();
		List<Module> publicZipModules = new ArrayList<Module>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		if (db.isOpen()) {
			try {
				String msql = "select mid, mtitle, msid from mdatas order by msid asc";
				Cursor mCursor = db.rawQuery(msql, null);
				String mid;
				while (mCursor.moveToNext()) {
					Module module = new Module();
					Module publicZipModule = new Module();
					mid = mCursor.getString(mCursor.getColumnIndex("mid"));
					String title = mCursor.getString(mCursor.getColumnIndex("mtitle"));
					String sort = mCursor.getString(mCursor.getColumnIndex("msid"));
					module.setmId(mid);
					module.setModuleTitle(title);
					module.setmSort(sort);
					publicZipModule.setmId(mid);
					publicZipModule.setModuleTitle(title);
					publicZipModule.setmSort(sort);
					List<ModuleFunc> mFuncs = new ArrayList<ModuleFunc>();
					List<ModuleFunc> mPublicZipFuncs = new ArrayList<ModuleFunc>();
					// The status filter uses upper() so that stored values such as "usable" and
					// "Usable" both match.
					String fsql = "select * from fdatas where (upper(status)='USABLE' or upper(status)='ENABLE' or upper(status)='PUBLICPACKAGE' or upper(status)='FIX') and mid=? order by fsid asc";
					try {
						Cursor fCursor = db.rawQuery(fsql, new String[] { mid});
						while (fCursor.moveToNext()) {
							ModuleFunc moduleFunc = new ModuleFunc();
							moduleFunc.setFid(fCursor.getString(fCursor
									.getColumnIndex("fid")));
							moduleFunc.setZip(fCursor.getString(fCursor
									.getColumnIndex("zip")));
							moduleFunc.setFtitle(fCursor.getString(fCursor
									.getColumnIndex("title")));
							moduleFunc.setZipver(fCursor.getString(fCursor
									.getColumnIndex("zver")));
							moduleFunc.setFicon(fCursor.getString(fCursor
									.getColumnIndex("icon")));
							moduleFunc.setInterfaceUrl(fCursor.getString(fCursor
									.getColumnIndex("url")));
							moduleFunc.setFversion(fCursor.getString(fCursor
									.getColumnIndex("ver")));
							// The newType columns are read only when findOldData("newType") has
							// already set the static type.
							if(type.equals("newType")){
								moduleFunc.setType(fCursor.getString(fCursor
										.getColumnIndex("type")));
								moduleFunc.setAndroidPackage(fCursor.getString(fCursor
										.getColumnIndex("androidPackage")));
								moduleFunc.setAddress(fCursor.getString(fCursor
										.getColumnIndex("address")));
							}
							moduleFunc.setSize(fCursor.getString(fCursor
									.getColumnIndex("size")));
							String funKey = fCursor.getString(fCursor
									.getColumnIndex("key"));
							moduleFunc.setFunckey(funKey);
							int msg = fCursor.getInt(fCursor.getColumnIndex("newmsg"));
							moduleFunc.setNewmag(msg);
							String status = fCursor.getString(fCursor
									.getColumnIndex("status"));
							moduleFunc.setFstatus(status);
							moduleFunc.setFsort(fCursor.getString(fCursor
									.getColumnIndex("fsid")));
							// The status is known to be one of the four filtered values here, so
							// it is never null at this comparison.
							if(status.equalsIgnoreCase("PUBLICPACKAGE")){
								mPublicZipFuncs.add(moduleFunc);
							}else{
								mFuncs.add(moduleFunc);
							}

						}
						// The ordinary functions, and below the module list itself, are sorted by
						// their types' natural ordering on top of the SQL order. The
						// public-package lists keep the query order.
						Collections.sort(mFuncs);
						module.setModuleFuncs(mFuncs);
						modules.add(module);
						publicZipModule.setModuleFuncs(mPublicZipFuncs);
						publicZipModules.add(publicZipModule);
						fCursor.close();
					} catch (Exception e) {
						LogUtil.exception(e);
					}

				}
				mCursor.close();
			} catch (Exception e) {
				LogUtil.exception(e);
			}
			// This still runs after an exception in the outer query, so whatever modules were
			// collected are cached.
			Collections.sort(modules);
			DataCache.getInstance().put("function_key",
					modules);
			
			DataCache.getInstance().put("public_function_key",
					publicZipModules);
		}
	}

	/**
	 * Returns the stored zver for a composite fid, or "" when no row matches.
	 */
	public String getFuncVersion(String fid){
		String oldVersion = "";
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String fsql = "select zver from fdatas where fid=?";
		Cursor fCursor = db.rawQuery(fsql, new String[] {fid});
		if(fCursor.moveToNext()){
			oldVersion = fCursor.getString(fCursor.getColumnIndex("zver"));
		}
		fCursor.close();
		return oldVersion;
	}
	
/**
 * Always returns a ModuleFunc. With no match, its fields keep their defaults; with several
 * matches, the last row's values win. Errors are printed and the object is still returned.
 */
public ModuleFunc getModuleFunc(String fid){
	SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
	ModuleFunc moduleFunc = new ModuleFunc();
	try {
		String fsql = "select * from fdatas where fid=?";
		Cursor fCursor = db.rawQuery(fsql, new String[] {fid});
		while (fCursor.moveToNext()) {
			moduleFunc.setFid(fCursor.getString(fCursor
					.getColumnIndex("fid")));
			moduleFunc.setZip(fCursor.getString(fCursor
					.getColumnIndex("zip")));
			moduleFunc.setFtitle(fCursor.getString(fCursor
					.getColumnIndex("title")));
			moduleFunc.setZipver(fCursor.getString(fCursor
					.getColumnIndex("zver")));
			moduleFunc.setFicon(fCursor.getString(fCursor
					.getColumnIndex("icon")));
			moduleFunc.setInterfaceUrl(fCursor.getString(fCursor
					.getColumnIndex("url")));
			moduleFunc.setFversion(fCursor.getString(fCursor
					.getColumnIndex("ver")));
			if(type.equals("newType")){
				moduleFunc.setType(fCursor.getString(fCursor
						.getColumnIndex("type")));
				moduleFunc.setAndroidPackage(fCursor.getString(fCursor
						.getColumnIndex("androidPackage")));
				moduleFunc.setAddress(fCursor.getString(fCursor
						.getColumnIndex("address")));
			}
			moduleFunc.setSize(fCursor.getString(fCursor
					.getColumnIndex("size")));
			String funKey = fCursor.getString(fCursor
					.getColumnIndex("key"));
			moduleFunc.setFunckey(funKey);
			int msg = fCursor.getInt(fCursor.getColumnIndex("newmsg"));
			moduleFunc.setNewmag(msg);
			String status = fCursor.getString(fCursor
					.getColumnIndex("status"));
			moduleFunc.setFstatus(status);
			moduleFunc.setFsort(fCursor.getString(fCursor
					.getColumnIndex("fsid")));
		}
		fCursor.close();
	}catch (Exception e) {
		e.printStackTrace();
	}
	return moduleFunc;
}

	/**
	 * Empties the login_account, mdatas and fdatas tables. The tables are kept, but no account,
	 * module or function data survives the call.
	 */
	public void clearDB() {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete("login_account", null, null);
			db.delete("mdatas", null, null);
			db.delete("fdatas", null, null);
		}
	}

	public DbOpenHelper getDbOpenHelper() {
		return dbOpenHelper;
	}
	
	/**
	 * Performs the same insert steps as addModule: one mdatas row and one fdatas row for each
	 * function, via addFunction.
	 */
	public void addCommonModule(JSONObject json) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		boolean isOpen = db.isOpen();
		try {
			if (isOpen) {
				ContentValues mdatasvalues = new ContentValues();
				String mid = json.optString("mid");
				mdatasvalues.put("mid", mid);
				mdatasvalues.put("msid", json.optString("msid"));
				mdatasvalues.put("mtitle", json.optString("mtitle"));
				mdatasvalues.put("mversion", json.optString("mversion"));
				mdatasvalues.put("msort", "");
				db.insert("mdatas", null, mdatasvalues);
				JSONArray functionArray = json.optJSONArray("funcs");
				if (functionArray != null) {
					int len = functionArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject objItem = functionArray.getJSONObject(i);
						addFunction(db, mid, objItem);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.exception(e);
		}

	}
}
