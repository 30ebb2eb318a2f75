/*
 * Writes to the Android log only while WLSAPI.isShowLog is true, checked on each call; the
 * two-argument form uses DEBUG priority.
 */
package com.renvetix.blelibrary.utils;

import android.util.Log;

import com.renvetix.blelibrary.WLSAPI;

/**
 * function: 日志，只在 WLSAPI.setDebug(true) 后输出
 */
public class Logger {

    public static void show(String tag, String msg) {
        show(tag, msg, Log.DEBUG);
    }

    public static void show(String tag, String msg, int level) {
        if (WLSAPI.isShowLog) {
            Log.println(level, tag, msg);
        }
    }
}
