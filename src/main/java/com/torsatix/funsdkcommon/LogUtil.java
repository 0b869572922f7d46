/*
 * Wraps android.util.Log so each message is tagged with the calling file's name and starts with
 * the prefix, then the caller's method, file and line. Every public method first checks its level
 * against mLogLevel, then captures a stack trace with generateTag and formats the text with
 * createLog. The caller details are kept in shared static fields, so within each call generateTag
 * has to run before createLog reads them.
 */
package com.torsatix.funsdkcommon;

import android.util.Log;

public class LogUtil {

    //设置日志打印级别,只有日志打印级别大于等于该级别,日志才会打印出来.
    static int mLogLevel = Log.VERBOSE;
    //设置用于过滤Log的log前缀标志符
    static String mPrefix = "FunSDK:";
    //设置主调类信息
    static int mLineNumber;
    static String mMethodName;
    static String mFileName;

    //判断给定级别的日志是否需要打印
    public static boolean isDebuggable(int level) {
        // Levels are Android's Log constants, from VERBOSE (2) up to ASSERT (7). With the default
        // of VERBOSE every call passes, while setLogLevel(Log.WARN) would leave only w, e and wtf.
        return level >= mLogLevel;
    }

    //提供给使用者修改日志打印级别的接口
    public static void setLogLevel(int level) {
        mLogLevel = level;
    }

    //提供给使用者修改日志“FunSDK”字段的接口
    public static void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    //获取主调信息
    private static void generateTag(StackTraceElement[] mStackTraceElements) {
        //从主调栈中获取所需要的信息
        mFileName = mStackTraceElements[1].getFileName();
        // Index 1 works because each public method builds the Throwable itself: entry 0 is that
        // logging method and entry 1 is its caller. Calling generateTag through any extra helper
        // would record the wrong frame.
        mMethodName = mStackTraceElements[1].getMethodName();
        mLineNumber = mStackTraceElements[1].getLineNumber();
    }

    //创建打印的log信息主体内容
    private static String createLog(String log) {

        //将信息汇总
        StringBuffer buffer = new StringBuffer();
        // Produces, for example, "FunSDK:onCreate(GameActivity.java:42)begin of onCreate", with no
        // space between the location and the message.
        buffer.append(mPrefix)
        .append(mMethodName)
        .append("(")
        .append(mFileName)
        .append(":")
        .append(mLineNumber)
        .append(")")
        .append(log);
        return buffer.toString();
    }


    // 下面是使用者可以调用的重载后的打印方法
    //VERBOSE级别，参数是字符串
    public static void v(String msg) {
        if (isDebuggable(Log.VERBOSE)) {
            //根据StackTrace信息记录主调类信息
            generateTag(new Throwable().getStackTrace());
            // The Android tag is the caller's source file name, so messages can be filtered per
            // file.
            Log.v(mFileName, createLog(msg));
        }
    }

    //VERBOSE级别，参数是字符串和异常
    public static void v(String msg, Throwable tr) {
        if (isDebuggable(Log.VERBOSE)) {
            generateTag(new Throwable().getStackTrace());
            Log.v(mFileName, createLog(msg), tr);
        }
    }

    //DEBUG级别，参数是字符串
    public static void d(String msg) {
        if (isDebuggable(Log.DEBUG)) {
            generateTag(new Throwable().getStackTrace());
            Log.d(mFileName, createLog(msg));
        }
    }

    //DEBUG级别，参数是字符串和异常
    public static void d(String msg, Throwable tr) {
        if (isDebuggable(Log.DEBUG)) {
            generateTag(new Throwable().getStackTrace());
            Log.d(mFileName, createLog(msg), tr);
        }
    }

    //INFO级别，参数是字符串
    public static void i(String msg) {
        if (isDebuggable(Log.INFO)) {
            generateTag(new Throwable().getStackTrace());
            Log.i(mFileName, createLog(msg));
        }
    }

    //INFO级别，参数是字符串和异常
    public static void i(String msg, Throwable tr) {
        if (isDebuggable(Log.INFO)) {
            generateTag(new Throwable().getStackTrace());
            Log.i(mFileName, createLog(msg), tr);
        }
    }

    //WARN级别，参数是字符串
    public static void w(String msg) {
        if (isDebuggable(Log.WARN)) {
            generateTag(new Throwable().getStackTrace());
            Log.w(mFileName, createLog(msg));
        }
    }

    //WARN级别，参数是字符串和异常
    public static void w(String msg, Throwable tr) {
        if (isDebuggable(Log.WARN)) {
            generateTag(new Throwable().getStackTrace());
            Log.w(mFileName, createLog(msg), tr);
        }
    }

    //ERROR级别，参数是字符串
    public static void e(String msg) {
        if (isDebuggable(Log.ERROR)) {
            generateTag(new Throwable().getStackTrace());
            Log.e(mFileName, createLog(msg));
        }
    }

    //ERROR级别，参数是字符串和异常
    public static void e(String msg, Throwable tr) {
        if (isDebuggable(Log.ERROR)) {
            generateTag(new Throwable().getStackTrace());
            Log.e(mFileName, createLog(msg), tr);
        }
    }

    //ASSERT级别，参数是字符串
    public static void wtf(String msg) {
        if (isDebuggable(Log.ASSERT)) {
            generateTag(new Throwable().getStackTrace());
            Log.wtf(mFileName, createLog(msg));
        }
    }

    //ASSERT级别，参数是字符串和异常
    public static void wtf(String msg, Throwable tr) {
        if (isDebuggable(Log.ASSERT)) {
            generateTag(new Throwable().getStackTrace());
            Log.wtf(mFileName, createLog(msg), tr);
        }
    }
}
