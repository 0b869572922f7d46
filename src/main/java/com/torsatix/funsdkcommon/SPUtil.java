/*
 * Stores and reads simple key-value settings in one private SharedPreferences file named after the
 * app's package. init must run once before use; until then every accessor logs an error and
 * returns a fallback of null, false, an empty string or zero. Reads and writes share one lock
 * object. Writes go through commit, which blocks until the data is on disk.
 */
package com.torsatix.funsdkcommon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class SPUtil
{
	private static final String TAG = "SPUtil:";
	private static SharedPreferences sp = null;
	private static final String FILE_NAME = "__funsdkcommon_sp__";

	/**
	 * Only the first call opens the file; later calls, even with another Context, keep the
	 * existing instance.
	 */
	public static void init(Context ctx)
	{
		if ( sp != null ) {
			return;
		}

		sp = ctx.getSharedPreferences(ctx.getPackageName(),
				Context.MODE_PRIVATE);
	}

	private static boolean isInit()
	{
		if (null == sp) {
			LogUtil.e(TAG + "not initinal");
			return false;
		}

		return true;
	}

	private static Object lockObj = new Object();

	/**
	 * The value's runtime type picks the editor method. Any other type, including null, is only
	 * logged, and commit then runs with no change.
	 */
	public static void put(String key, Object object)
	{
		if (!isInit())
		{
			return;
		}

		synchronized (lockObj)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (object instanceof Boolean)
			{
				editor.putBoolean(key, (Boolean) object);
			}
			else if (object instanceof Float)
			{
				editor.putFloat(key, (Float) object);
			}
			else if (object instanceof Integer)
			{
				editor.putInt(key, (Integer) object);
			}
			else if (object instanceof Long)
			{
				editor.putLong(key, (Long) object);
			}
			else if (object instanceof String)
			{
				editor.putString(key, (String) object);
			}
			else
			{
				LogUtil.e(TAG + "data type is not supproted");
			}

			editor.commit();
		}
	}

	/**
	 * 得到保存数据的方法，我们根据默认值得到保存的数据的具体类型，然后调用相对于的方法获取值
	 */
	public static Object get(String key, Object defaultObject)
	{
		if (!isInit()) {
		    return null;
        }

		synchronized (lockObj) {
			if (defaultObject instanceof Boolean) {
				return sp.getBoolean(key, (Boolean) defaultObject);
			} else if (defaultObject instanceof Float) {
				return sp.getFloat(key, (Float) defaultObject);
			} else if (defaultObject instanceof Integer) {
				return sp.getInt(key, (Integer) defaultObject);
			} else if (defaultObject instanceof Long) {
				return sp.getLong(key, (Long) defaultObject);
			} else if (defaultObject instanceof String) {
				return sp.getString(key, (String) defaultObject);
			}
		}

		// A null or unsupported default yields null, the same result as a call made before init.
		return null;
	}

	public static boolean getBoolean(String key)
	{
		if ( !isInit() ) {
			return false;
		}

		synchronized (lockObj) {
			// A missing key reads as true here, unlike the other typed getters, which fall back to
			// an empty string or zero.
			return sp.getBoolean(key, true);
		}
	}

	public static String getString(String key)
	{
		if ( !isInit() ) {
			return "";
		}

		synchronized (lockObj) {
			return sp.getString(key, "");
		}
	}

	public static int getInt(String key)
	{
		if ( !isInit() ) {
			return 0;
		}

		synchronized (lockObj) {
			return sp.getInt(key, 0);
		}
	}

	public static long getLong(String key)
	{
		if ( !isInit() ) {
			return 0;
		}

		synchronized (lockObj) {
			return sp.getLong(key, 0L);
		}
	}

	public static float getFloat(String key)
	{
		if ( !isInit() ) {
			return 0;
		}

		synchronized (lockObj) {
			return sp.getFloat(key, 0);
		}
	}

	public static boolean contains(Context context, String key)
	{
		if ( !isInit() ) {
			return false;
		}

		synchronized (lockObj) {
			return sp.contains(key);
		}
	}

	public static void remove(String key)
	{
		if ( !isInit() ) {
			return;
		}

		synchronized (lockObj)
		{
			SharedPreferences.Editor editor = sp.edit();
			editor.remove(key);
			editor.commit();
		}
	}

	public static Map<String, ?> getAll(Context ctx)
	{
		if ( !isInit() ) {
			return null;
		}

		synchronized (lockObj)
		{
			return sp.getAll();
		}
	}

	public static void clear(Context ctx)
	{
		if ( !isInit() ) {
			return;
		}

		// Removes every key in the file, not only the keys written through put.
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
}
