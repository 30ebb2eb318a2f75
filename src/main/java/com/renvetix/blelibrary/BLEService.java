/*
 * Sends an encrypted frame to the connected lock and arms a watchdog of CMD_TIME_OUT milliseconds
 * on the main looper. A reply cancels the watchdog and is broadcast as ble_data. If the watchdog
 * fires first, a connect-state broadcast with -2 goes out. Only one watchdog is pending at any
 * time.
 */
package com.renvetix.blelibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renvetix.blelibrary.utils.BLEUtils;
import com.renvetix.blelibrary.utils.Logger;

/**
 * function: 向门锁发送加密后的指令帧，门锁的回复作为 ble_data 广播交给 WLSAPI；
 * 在 CMD_TIME_OUT 毫秒内没有回复则广播状态 -2（命令等待超时）
 */
public class BLEService {

    public static final long CMD_TIME_OUT = 5000;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            WLSAPI.sendBroadcast(new Intent("com.renvetix.y.ble_connect_state_change")
                    .putExtra("com.renvetix.y.ble_connect_state", -2));
        }
    };

    public static void sendCmd(Context context, byte[] frame) {
        // A new command cancels the previous watchdog, so only the latest command is timed.
        handler.removeCallbacks(timeOut);
        if (!BLEUtils.write(frame)) {
            Logger.show("BLEService", "no lock connected, command dropped");
            // With no connection the -2 broadcast goes out at once instead of after 5000 ms.
            timeOut.run();
            return;
        }
        handler.postDelayed(timeOut, CMD_TIME_OUT);
    }

    public static void onReceive(byte[] data) {
        // Any incoming notification cancels the watchdog, whether or not it answers the last
        // command.
        handler.removeCallbacks(timeOut);
        WLSAPI.sendBroadcast(new Intent("com.renvetix.y.ble_data")
                .putExtra("com.renvetix.y.ble_data_byte", data));
    }
}
