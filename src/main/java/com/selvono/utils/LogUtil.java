/*
 * Wraps android.util.Log so every call still goes to logcat. While debug is on, the entry is also
 * stored through LogDao and broadcast as PubConstant.ACTION_NEW_LOG with time, level, tag and msg
 * extras. The Throwable overloads turn the stack trace into text and record that in place of msg.
 * init must run before logging with debug on, because log reads the context and logDao that init
 * sets. startLog and stopLog switch recording at runtime, whatever the build type.
 */
package com.selvono.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvono.data.db.LogDao;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

/**
 * 方便输出日志工具类
 */
public class LogUtil {
    private static LogDao logDao;
    private static Context context;
    /**
     * Gates only the database record and the broadcast; logcat output happens either way.
     */
    public static boolean debug = false;

    public static void init(Application app) {
        // Recording starts on only for a build whose BUILD_VERSION_TYPE is "test".
        debug = "test".equals(PubConstant.BUILD_VERSION_TYPE);
        context = app;
        logDao = new LogDao(context);
    }

    public static void startLog() {
        debug = true;
    }

    public static void stopLog() {
        debug = false;
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag,msg);
        log(android.util.Log.VERBOSE, tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        android.util.Log.v(tag,msg, tr);
        log(android.util.Log.VERBOSE, tag, tr);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag,msg);
        log(android.util.Log.DEBUG,tag,msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag,msg,tr);
        log(android.util.Log.DEBUG,tag,tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag,msg);
        log(android.util.Log.INFO,tag,msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag,msg,tr);
        log(android.util.Log.INFO,tag,tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag,msg);
        log(android.util.Log.WARN,tag,msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag,msg,tr);
        log(android.util.Log.WARN,tag,tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag,msg);
        log(android.util.Log.ERROR,tag,msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag,msg,tr);
        log(android.util.Log.ERROR,tag,tr);
    }

    public static void exception(Throwable tr) {
        // Uses an empty message and the fixed tag "Exception" at WARN level.
        android.util.Log.w("Exception","",tr);
        log(android.util.Log.WARN,"Exception",tr);
    }

    private static void log(int level, String tag, Throwable tr) {
        // printStackTrace writes the exception's own line and its frames into the StringWriter;
        // closing flushes the PrintWriter before the text is read.
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        tr.printStackTrace(printWriter);
        printWriter.close();
        log(level, tag, result.toString());
    }

    private static void log(int level, String tag, String msg) {
        if(debug) {
            // One Date gives the same timestamp to the stored row and to the broadcast extra.
            Date dt = new Date();
            LogDao.LogItem item = new LogDao.LogItem(level, dt.getTime(),
                    tag,msg);
            logDao.save(item);
            
            Intent it = new Intent(PubConstant.ACTION_NEW_LOG);
            it.putExtra("time", dt.getTime());
            it.putExtra("level", level);
            it.putExtra("tag", tag);
            it.putExtra("msg", msg);
            context.sendBroadcast(it);
        }
    }
}
