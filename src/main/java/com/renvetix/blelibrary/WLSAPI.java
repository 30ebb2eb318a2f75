/*
 * Static entry point to a Bluetooth lock library. Each command method builds an order object,
 * encodes it with CMDUtils.exchangeInfo and passes it to BLEService.sendCmd together with the
 * Application saved by init. Replies come back as local broadcasts. The receivers that
 * addWLSCmdListener registers decrypt the first 16 bytes with the key held in
 * GlobalParameterUtils, take the first two bytes as a command code and route the frame to the
 * matching IBLEResponseListener callback. A second receiver turns connection-state codes into
 * connecting, success, failure or timeout callbacks. init must run first, because both static
 * handles stay null until then.
 */
package com.renvetix.blelibrary;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvetix.blelibrary.inter.IBLEResponseListener;
import com.renvetix.blelibrary.mode.BaseTxOrder;
import com.renvetix.blelibrary.mode.CardReadStatusTxOrder;
import com.renvetix.blelibrary.mode.DeleteCardByIdTxOrder;
import com.renvetix.blelibrary.mode.DeleteFingerprintTxOrder;
import com.renvetix.blelibrary.mode.DeletePasswordTxOrder;
import com.renvetix.blelibrary.mode.FingerprintCheckTxOrder;
import com.renvetix.blelibrary.mode.GetLockStatusTxOrder;
import com.renvetix.blelibrary.mode.GetTokenTxOrder;
import com.renvetix.blelibrary.mode.OpenLockTxOrder;
import com.renvetix.blelibrary.mode.Order;
import com.renvetix.blelibrary.mode.PasswordTxOrder;
import com.renvetix.blelibrary.mode.QueryCardNumberTxOrder;
import com.renvetix.blelibrary.mode.QueryFingerprintTxOrder;
import com.renvetix.blelibrary.mode.ReadOpenLogTxOrder;
import com.renvetix.blelibrary.mode.RegisterFingerprintTxOrder;
import com.renvetix.blelibrary.mode.ResetDeviceTxOrder;
import com.renvetix.blelibrary.mode.ResetFingerprintTxOrder;
import com.renvetix.blelibrary.mode.ResetLockTxOrder;
import com.renvetix.blelibrary.mode.SetKeyPasswordTxOrder;
import com.renvetix.blelibrary.mode.SetLockDelayTxOrder;
import com.renvetix.blelibrary.mode.SetMotorTorqueTxOrder;
import com.renvetix.blelibrary.mode.SetOpenDirectionTxOrder;
import com.renvetix.blelibrary.mode.SetPasswordTxOrder;
import com.renvetix.blelibrary.mode.SetTemporaryPasswordTxOrder;
import com.renvetix.blelibrary.mode.SetTimeTxOrder;
import com.renvetix.blelibrary.mode.SetWifiName;
import com.renvetix.blelibrary.mode.SetWifiPassword;
import com.renvetix.blelibrary.mode.UpdateLockDoorInfoTxOrder;
import com.renvetix.blelibrary.mode.WriteCardModeTxOrder;
import com.renvetix.blelibrary.mode.WriteCardTxOrder;
import com.renvetix.blelibrary.utils.CMDUtils;
import com.renvetix.blelibrary.utils.ConvertUtils;
import com.renvetix.blelibrary.utils.GlobalParameterUtils;
import com.renvetix.blelibrary.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * All state and methods are static, so every caller in the process shares one broadcast manager,
 * one Application and one set of registered receivers.
 */
public class WLSAPI {
    /**
     * 开启debug日志
     */
    public static boolean isShowLog;

    /**
     * 获取电池电量
     */
    private static final String CMD_GET_POWER = "0202";

    /**
     * 开门
     */
    private static final String CMD_UNLOCK = "0502";
    /**
     * 修改密码
     */
    private static final String CMD_CHANGE_PASSWORD = "0505";
    /**
     * 关闭门锁
     */
    private static final String CMD_CLOSE_LOCK = "0508";
    /**
     * 暂停开门
     */
    private static final String CMD_PAUSE_UNLOCK = "051F";
    /**
     * 复位/同步关闭门锁
     */
    private static final String CMD_RESET_CLOSE_LOCK = "050D";
    /**
     * 获取锁状态
     */
    private static final String CMD_GET_LOCK_STATUS = "050F";

    /**
     * 重置门锁信息
     */
    private static final String CMD_UPDATE_LOCK_DOOR_INFO = "FC0F";
    /**
     * 获取Token
     */
    private static final String CMD_TOKEN = "0602";

    /**
     * 设置时间
     */
    private static final String CMD_SET_TIME = "0604";
    /**
     * 访问记录条数
     */
    private static final String CMD_LOG_OPEN_READ_COUNT = "0608";
    /**
     * 读取访问记录
     */
    private static final String CMD_LOG_OPEN_READ = "0609";

    /**
     * 添加密码
     */
    private static final String CMD_ADD_PASSWORD = "E102";
    /**
     * 删除密码
     */
    private static final String CMD_DELETE_PASSWORD = "E202";
    /**
     * 密码开门(临时)
     */
    private static final String CMD_SET_KEY_PASSWORD = "E402";

    /**
     * 恢复出厂设置
     */
    private static final String CMD_RESET_DEVICE = "E802";
    /**
     * 设置开门方向
     */
    private static final String CMD_SET_OPEN_DIRECTION = "E804";
    /**
     * 设置电机扭力
     */
    private static final String CMD_SET_MOTOR_TORQUE = "E806";
    /**
     * 设置开门延时
     */
    private static final String CMD_SET_LOCK_DELAY = "E808";

    /**
     * 注册指纹
     */
    private static final String CMD_REGISTER_FINGERPRINT = "F002";
    /**
     * 改变指纹注册状态
     */
    private static final String CMD_REGISTER_FINGERPRINT_STATUS = "F003";
    /**
     * 指纹注册成功
     */
    private static final String CMD_REGISTER_FINGERPRINT_SUCCESS = "F004";
    /**
     * 查询指纹
     */
    private static final String CMD_QUERY_FINGERPRINT = "F102";
    /**
     * 删除指纹
     */
    private static final String CMD_DELETE_FINGERPRINT = "F104";
    /**
     * 重置指纹
     */
    private static final String CMD_RESET_FINGERPRINT = "F402";
    /**
     * 指纹比对
     */
    private static final String CMD_FINGERPRINT_CHECK = "F304";

    /**
     * 设置配网wifi的名称
     */
    private static final String CMD_SET_WIFI_NAME = "1102";
    /**
     * 设置配网wifi的密码
     */
    private static final String CMD_SET_WIFI_PASSWORD = "1202";

    /**
     * 获取Wifi模块状态
     */
    private static final String CMD_WIFI_STATUS = "1301";

    /**
     * 读卡状态
     */
    public static final String CMD_READ_CARD_STATUS = "FC13";
    /**
     * 读卡结果
     */
    private static final String CMD_READ_CARD_RESULT = "FC14";

    /**
     * 删除卡片
     */
    private static final String CMD_DELETE_CARD_BY_ID ="FC0C";
    /**
     * 获取写卡Id
     */
    public static final String CMD_CARD_WRITE_NUMBER = "FC11";
    /**
     * 获取读卡Id
     */
    public static final String CMD_READ_CARD_NUMBER = "FC16";

    /**
     * 写入模式
     */
    private static final String CMD_WRITE_CARD_MODE = "FC02";
    /**
     * 写卡结果
     */
    private static final String CMD_WRITE_CARD_RESULT = "FC82";


    /**
     * 左开门
     */
    public static final int DIRECTION_LEFT = 0;
    /**
     * 右开门
     */
    public static final int DIRECTION_RIGHT = 1;
    /**
     * 电机扭力低
     */
    public static final int MOTOR_TORQUE_LOW = 0;
    /**
     * 电机扭力中
     */
    public static final int MOTOR_TORQUE_MEDIUM = 1;
    /**
     * 电机扭力高
     */
    public static final int MOTOR_TORQUE_HIGH = 2;


    /**
     * Set by init. It registers, unregisters and sends every broadcast in this class, so listener
     * calls made before init throw NullPointerException.
     */
    private static LocalBroadcastManager localBroadcastManager;
    /**
     * Context handed to BLEService.sendCmd by every command method.
     */
    private static Application application;
    /**
     * Maps each activity to the receivers made for it, so they can be unregistered later; a second
     * add for the same activity overwrites the stored entry.
     */
    private static Map<Activity, BroadcastReceiver> broadcastReceiverMap_cmd = new HashMap<>();
    /**
     * Parallel map for the connection-state receivers; the add, remove and clear methods change
     * both maps together.
     */
    private static Map<Activity, BroadcastReceiver> broadcastReceiverMap_bleState = new HashMap<>();

    /**
     * 在Application初始化，用于注册蓝牙广播
     */
    public static void init(Application app){
        application = app;
        // Local broadcasts stay inside this app's process, which is why sendBroadcast and the
        // receivers below must use this same instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(app);
    }

    /**
     * Only stores the flag in the public isShowLog field; nothing else in this class reads it.
     */
    public static void setDebug(boolean showLog){
        isShowLog = showLog;
    }

    /**
     * 添加指令监听
     *
     * @param activity          注册界面
     * @param iBleResponse      响应回调接口
     */
    public static void addWLSCmdListener(Activity activity, final IBLEResponseListener iBleResponse) {
        //指令处理
        BroadcastReceiver broadcastReceiverCmd = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null != intent) {
                    int c = 0;
                    // The frame arrives as raw bytes under this extra and must hold at least 16
                    // bytes, or the arraycopy below throws.
                    byte[] data = intent.getByteArrayExtra("com.renvetix.y.ble_data_byte");
                    byte[] cipher_data = new byte[16];
                    // Only the first 16 bytes, one cipher block, are decrypted; any bytes after
                    // them are ignored.
                    System.arraycopy(data, 0, cipher_data, 0, 16);
                    // The key must already be stored in GlobalParameterUtils when a reply arrives,
                    // since each frame is decrypted with it.
                    byte[] Decrypt = CMDUtils.Decrypt(cipher_data, GlobalParameterUtils.getInstance().getKey());
                    String response = CMDUtils.toHexString(Decrypt);
                    Logger.show("BLEService","===获取到响应数据=== " +response);

                    //头部种类
                    String title = response.substring(c, c += 4);
                    setIBLEResponseListener(title,Decrypt,response,iBleResponse);
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiverCmd, new IntentFilter("com.renvetix.y.ble_data"));
        broadcastReceiverMap_cmd.put(activity, broadcastReceiverCmd);

        //状态改变返回
        BroadcastReceiver broadcastReceiverBleState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null != intent) {
                    // A missing extra reads as 0, and 0 matches no case, so that broadcast is
                    // ignored; the same goes for any code not listed below.
                    int state = intent.getIntExtra("com.renvetix.y.ble_connect_state", 0);
                    // Codes 1 to 6 mean connecting, 7 means connected, 8 to 11 mean failed and -2
                    // means the command wait timed out; the raw code is passed on so callers can
                    // tell the stages apart.
                    switch (state) {
                        //蓝牙连接中
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            iBleResponse.wlsBleConnecting(state);
                            break;
                        //蓝牙连接成功
                        case 7:
                            iBleResponse.wlsBleConnectionSucceeded(state);
                            break;
                        //蓝牙连接失败
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            iBleResponse.wlsBleConnectionFailed(state);
                            break;
                        //命令等待超时
                        case -2:
                            iBleResponse.wlsCmdTimeOut();
                            break;
                    }
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiverBleState, new IntentFilter("com.renvetix.y.ble_connect_state_change"));
        broadcastReceiverMap_bleState.put(activity, broadcastReceiverBleState);
    }

    /**
     * 移除指令监听
     */
    public static void removeWLSCmdListener(Activity activity) {
        // Looks up this activity's two receivers and unregisters them, then drops both map entries
        // so a later add starts fresh.
        localBroadcastManager.unregisterReceiver(broadcastReceiverMap_cmd.get(activity));
        localBroadcastManager.unregisterReceiver(broadcastReceiverMap_bleState.get(activity));
        broadcastReceiverMap_cmd.remove(activity);
        broadcastReceiverMap_bleState.remove(activity);
    }

    /**
     * 清除指令监听
     */
    public static void clearWLSCmdListener(){
        // Receivers are unregistered while iterating and the maps are cleared only after the loop;
        // removing entries inside the loop would throw ConcurrentModificationException.
        Set<Activity> activities =  broadcastReceiverMap_cmd.keySet();
        for(Activity activity: activities){
            localBroadcastManager.unregisterReceiver(broadcastReceiverMap_cmd.get(activity));
            localBroadcastManager.unregisterReceiver(broadcastReceiverMap_bleState.get(activity));
        }
        broadcastReceiverMap_cmd.clear();
        broadcastReceiverMap_bleState.clear();
    }

    /**
     * 发送广播
     */
    public static void sendBroadcast(Intent intent) {
        // Reaches only receivers registered on this same local manager, such as the ones
        // addWLSCmdListener creates.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Frame layout as read here: bytes 0 and 1 are the code (the title), byte 2 is a count or
     * length, and byte 3 is usually a status where 0 means success. Most cases pass both the
     * success flag and the raw status byte. Codes with no case, including the public card
     * constants and CMD_ADD_PASSWORD, fall through to default.
     */
    private static void setIBLEResponseListener(String title,byte[] datas,String response,IBLEResponseListener iBleResponse){
        switch (title) {
            //开锁结果
            case CMD_UNLOCK:
                iBleResponse.wlsUnlock(0 == datas[3], datas[3]);
                break;
            //电池电量
            case CMD_GET_POWER:
                // The value is a signed byte. 0x64 gives 100 and a valid flag of true; 0x65 gives
                // 101 and false. It is stored in GlobalParameterUtils before the callback runs.
                byte baiFenBi = datas[3];
                GlobalParameterUtils.getInstance().setPower(baiFenBi);
                iBleResponse.wlsGetPower(100 >= baiFenBi, baiFenBi);
                break;
            //获取Token
            case CMD_TOKEN:
                // Token frame: bytes 3 to 6 are the token, then card mode at 7, version bytes at 8
                // and 9, lock status at 10, close-door alarm at 11 and pause-unlock at 12. Only
                // the token and version are stored and reported.
                int c = 3;
                byte[] token = new byte[]{datas[c++], datas[c++], datas[c++], datas[c++]};
                byte byteCardMode = datas[c++];
                // Byte concatenation prints signed decimals, so bytes 1 and 5 give "1.5", and a
                // byte of 0xFF would print as -1.
                String uniqueCode = "" + datas[c++] + "." + datas[c++];
                byte lockStatus = datas[c++];
                byte closeDoorAlarm = datas[c++];
                byte pauseUnlock = datas[c++];
                // Hex characters 26 to 29 are bytes 13 and 14, read as a big-endian 16-bit number;
                // for example "0102" gives 258.
                Integer numArrayOfFingerPrintSensor = Integer.parseInt(response.substring(26, 30),16); //指纹开启，及模块返回信息
                GlobalParameterUtils.getInstance().setToken(token);
                GlobalParameterUtils.getInstance().setVersion(uniqueCode);
                iBleResponse.wlsGetToken(token,uniqueCode);
                break;
            //设置时间
            case CMD_SET_TIME:
                iBleResponse.wlsSetTime(0 == datas[3], datas[3]);
                break;
            //关闭门锁
            case CMD_CLOSE_LOCK:
                iBleResponse.wlsLock(0 == datas[3], datas[3]);
                break;
            //锁状态结果
            case CMD_GET_LOCK_STATUS:
                iBleResponse.wlsGetLockStatus(datas[3]);
                break;
            //设置wifi名称的结果
            case CMD_SET_WIFI_NAME:
                iBleResponse.wlsSetWifiName(0 == datas[3], datas[3]);
                break;
            //设置wifi密码的结果
            case CMD_SET_WIFI_PASSWORD:
                iBleResponse.wlsSetWifiPassword(0 == datas[3], datas[3]);
                break;
            //wifi状态
            case CMD_WIFI_STATUS:
                iBleResponse.wlsWifiStatus(0 == datas[3],datas[3]);
                break;
            //删除密码
            case CMD_DELETE_PASSWORD:
                iBleResponse.wlsDeletePassword(0 == datas[3], datas[3]);
                break;
            //密码开锁
            case CMD_SET_KEY_PASSWORD:
                iBleResponse.wlsSetKeyPassword(0 == datas[3], datas[3]);
                break;
            //开始读取访问记录
            case CMD_LOG_OPEN_READ_COUNT:
                // Byte 3 is passed as the count of access records to expect before the 0609
                // progress frames.
                iBleResponse.wlsReadLogStart(datas[3]);
                break;
            //读取访问记录
            case CMD_LOG_OPEN_READ:
                // In log frames byte 2 is the record number rather than a length.
                byte dno = datas[2];
                byte a = datas[3];
                // The bit string of byte 3 is split: the first six characters give the type and
                // the last two give the error code. For example, "00001101" gives type 3 and error
                // 1.
                String mode = ConvertUtils.getBit(a);
                int nType = Integer.parseInt(mode.substring(0, 6), 2);
                int nErrorcode = Integer.parseInt(mode.substring(6, 8), 2);
                // Bytes 4 to 7 form the record time; the whole decrypted frame is also passed on
                // so callers can read any other fields.
                long itime = ConvertUtils.BytesToLong(new byte[]{datas[4], datas[5], datas[6], datas[7]});
                iBleResponse.wlsReadLogProgress(dno, nType, nErrorcode, itime, datas);
                break;
            //开始读取指纹数量
            case CMD_QUERY_FINGERPRINT:
                iBleResponse.wlsQueryFingerprint(datas[3]);
                break;
            //注册指纹的结果
            case CMD_REGISTER_FINGERPRINT:
                // Success comes from byte 3, but the value reported is byte 4, not the status byte
                // as in the other cases.
                iBleResponse.wlsRegisterFingerprint(0 == datas[3], datas[4]);
                break;
            case CMD_REGISTER_FINGERPRINT_STATUS:
                iBleResponse.wlsRegisterFingerprintStatus(0 == datas[3],datas[3]);
                break;
            case CMD_REGISTER_FINGERPRINT_SUCCESS:
                // Byte 5 is placed first and byte 4 second before conversion, reversing their
                // order in the frame to get the fingerprint number.
                byte[] byteFingerNum = new byte[2];
                byteFingerNum[0] = datas[5];
                byteFingerNum[1] = datas[4];
                int fingerNum =  CMDUtils.twoBytesToInteger(byteFingerNum);
                iBleResponse.wlsRegisterFingerprintSuccess(0 == datas[3],datas[3],fingerNum);
                break;
            //删除指纹
            case CMD_DELETE_FINGERPRINT:
                iBleResponse.wlsDeleteFingerprint(0 == datas[3], datas[3]);
                break;
            //重置门锁信息
            case CMD_UPDATE_LOCK_DOOR_INFO:
                iBleResponse.wlsUpdateLockDoorInfo(0 == datas[3], datas[3]);
                break;
            //重置指纹
            case CMD_RESET_FINGERPRINT:
                iBleResponse.wlsResetFingerprint(0 == datas[3], datas[3]);
                break;

            //写卡模式
            case CMD_WRITE_CARD_MODE:
                iBleResponse.wlsWriteCardMode(0 == datas[3], datas[3]);
                break;
            //删除卡
            case CMD_DELETE_CARD_BY_ID:
                iBleResponse.wlsDeleteCardById(0 == datas[3], datas[3]);
                break;
            //复位或同步隐私功能结果
            case CMD_RESET_CLOSE_LOCK:
                iBleResponse.wlsResetCloseLock(0 == datas[3], datas[3]);
                break;
            //指纹比对结果
            case CMD_FINGERPRINT_CHECK:
                iBleResponse.wlsFingerprintCheck(0 == datas[3], datas[3]);
                break;
            //修改密码
            case CMD_CHANGE_PASSWORD:
                iBleResponse.wlsChangePassword(0 == datas[3], datas[3]);
                break;
            //恢复出厂设置
            case CMD_RESET_DEVICE:
                iBleResponse.wlsResetDevice(0 == datas[3], datas[3]);
                break;
            //设置开门方向结果
            case CMD_SET_OPEN_DIRECTION:
                iBleResponse.wlsSetOpenDirection(0 == datas[3], datas[3]);
                break;
            //设置电机扭力结果
            case CMD_SET_MOTOR_TORQUE:
                iBleResponse.wlsSetMotorTorque(0 == datas[3], datas[3]);
                break;
            //设置开门延时结果
            case CMD_SET_LOCK_DELAY:
                iBleResponse.wlsSetLockDelay(0 == datas[3], datas[3]);
                break;
            //暂停开门结果
            case CMD_PAUSE_UNLOCK:
                iBleResponse.wlsPauseUnlock(0 == datas[3], datas[3]);
                break;
            //获取写卡结果
            case CMD_WRITE_CARD_RESULT:
                // On success, byte 2 minus 1 is the card-ID length, and the ID bytes are copied in
                // reverse. For example, byte 2 = 5 gives 4 bytes: datas[7], datas[6], datas[5],
                // datas[4]. Those are joined as hex and parsed as a base-16 long. On failure, byte
                // 4 is reported as the error and the card ID is -1.
                if (datas[3] == 0) {
                    byte[] bytes = new byte[datas[2] - 1];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = datas[3 + bytes.length - i];
                    }
                    String hexCardNumber = ConvertUtils.bytes2HexString(bytes);
                    long cardId =  Long.parseLong(hexCardNumber,16);
                    iBleResponse.wlsWriteCardResult(true, datas[3], cardId);
                }else {
                    iBleResponse.wlsWriteCardResult(false, datas[4], -1);
                }
                break;
            //此次未处理的数据
            default:
                // The raw title and decrypted bytes are handed on, so callers can handle codes
                // such as CMD_READ_CARD_STATUS themselves by comparing against the public
                // constants.
                iBleResponse.wlsUndefinedFeedback(title,datas);
                break;
        }

    }

    /**
     * Generic sender: wraps any code and payload in a BaseTxOrder and sends it through the same
     * encode-and-send path as the named commands.
     */
    public static void SEND_CMD(String cmd, byte[] bytes){
        BaseTxOrder order = new BaseTxOrder(cmd,bytes);
        BLEService.sendCmd(application, CMDUtils.exchangeInfo(order));
    }

    /**
     * 发送开锁指令
     */
    public static void UNLOCK(String lostModePassword) {
        OpenLockTxOrder order = new OpenLockTxOrder(lostModePassword);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 发送Token获取命令
     * @param delay 延迟发送命令时间
     */
    public static void GET_TOKEN(long delay) {
        // The no-argument Handler binds to the calling thread's Looper, so GET_TOKEN, GET_POWER
        // and SET_PASSWORD must be called from a thread that has one, such as the main thread. The
        // order is built when the delay expires, not at call time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GetTokenTxOrder order = new GetTokenTxOrder();
                BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
            }
        },delay);
    }

    /**
     * 发送获取电池电量的命令
     */
    public static void GET_POWER(long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sends the literal code 0201; a reply titled 0202 is reported through
                // wlsGetPower.
                SEND_CMD("0201",new byte[]{01,01});
            }
        },delay);
    }

    /**
     * 发送设置时间的命令
     */
    public static void SET_TIME() {
        SetTimeTxOrder order = new SetTimeTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 获取门锁状态
     */
    public static void GET_LOCK_STATUS() {
        GetLockStatusTxOrder order = new GetLockStatusTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 获取写卡ID
     */
    public static void WRITE_CARD_NUMBER(){
        WriteCardTxOrder order = new WriteCardTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 获取读卡ID
     */
    public static void READ_ID_CARD_NUMBER(){
        QueryCardNumberTxOrder order = new QueryCardNumberTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 查询指纹
     */
    public static void QUERY_FINGERPRINT() {
        QueryFingerprintTxOrder order = new QueryFingerprintTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 注册指纹
     */
    public static void REGISTER_FINGERPRINT() {
        RegisterFingerprintTxOrder order = new RegisterFingerprintTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 重置指纹
     */
    public static void RESET_FINGERPRINT() {
        ResetFingerprintTxOrder order = new ResetFingerprintTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 删除指纹
     */
    public static void DELETE_FINGERPRINT(int fingerNum) {
        DeleteFingerprintTxOrder order = new DeleteFingerprintTxOrder(fingerNum);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 添加密码
     * @param newPassword 新密码
     * @param testPassword 测试密码
     */
    public static void ADD_PASSWORD(String newPassword, String testPassword) {
        // The constructor takes the test password first and the new password second, the reverse
        // of this method's parameter order.
        SetPasswordTxOrder order = new SetPasswordTxOrder(testPassword, newPassword);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 重置门锁密码
     * @param password1 第一次密码
     * @param password2 第二次密码
     * @param interval 两次之间的时间
     */
    public static void SET_PASSWORD(String password1, String password2,long interval) {
        // The first password is sent at once and the second after interval milliseconds, as two
        // separate orders that the lock receives in that order.
        PasswordTxOrder order = new PasswordTxOrder(Order.TYPE.RESET_PASSWORD, password1);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PasswordTxOrder order1 = new PasswordTxOrder(Order.TYPE.RESET_PASSWORD2, password2);
                BLEService.sendCmd(application,CMDUtils.exchangeInfo(order1));
            }
        },interval);

    }

    /**
     * 设置密码开门
     */
    public static void SET_KEY_PASSWORD(String password) {
        // The string's bytes are passed whole; the length is not checked here.
        byte[] keyPassword = password.getBytes();
        SetKeyPasswordTxOrder order = new SetKeyPasswordTxOrder(keyPassword);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 设置临时密码
     */
    public static void SET_KEY_PASSWORD(String password,int type,long startTime,long endTime) {
        // Only the first six characters are used, so the password must have at least six, or
        // indexing throws. Each char keeps its low 8 bits; for example '1' becomes 0x31.
        char[] pws = password.toCharArray();
        byte[] keyPassword = new byte[]{(byte) pws[0], (byte) pws[1], (byte) pws[2], (byte) pws[3], (byte) pws[4], (byte) pws[5]};
        long period;
        // An endTime of 0 sends a period of 0. Otherwise the period is the difference: start 1000
        // and end 4600 give 3600, in the same units as the arguments.
        if(endTime == 0){
            period = 0L;
        }else{
            period = endTime - startTime;
        }
        SetTemporaryPasswordTxOrder order = new SetTemporaryPasswordTxOrder(keyPassword, type, startTime, period);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 删除密码命令
     * @param testPassword 测试密码
     * @param deletePassword 被是删除的密码
     */
    public static void DELETE_PASSWORD(String testPassword, String deletePassword) {
        char[] delPasswords = deletePassword.toCharArray();
        char[] testPasswords = testPassword.toCharArray();
        // 13-byte payload: a leading 0x0C, equal to the 12 password bytes that follow, then six
        // test-password chars and six chars of the password to delete. Both strings need at least
        // six characters.
        byte[] passwords = new byte[]{
                (byte) 0x0c, (byte) testPasswords[0], (byte) testPasswords[1], (byte) testPasswords[2], (byte) testPasswords[3],
                (byte) testPasswords[4], (byte) testPasswords[5], (byte) delPasswords[0], (byte) delPasswords[1], (byte) delPasswords[2],
                (byte) delPasswords[3], (byte) delPasswords[4], (byte) delPasswords[5]
        };
        DeletePasswordTxOrder order = new DeletePasswordTxOrder(passwords);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 设置wifi名称命令
     */
    public static void SET_WIFI_NAME(byte[] passwords) {
        SetWifiName order = new SetWifiName(passwords);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 设置wifi密码命令
     */
    public static void SET_WIFI_PASSWORD(byte[] passwords) {
        SetWifiPassword order = new SetWifiPassword(passwords);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 获取刷卡结果
     */
    public static void READ_CARD_STATUS(){
        CardReadStatusTxOrder order = new CardReadStatusTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 恢复出厂设置
     */
    public static void RESET_DEVICE() {
        // The argument 0 selects factory reset; CLEAR_DOOR_CARD sends the same order type with 2.
        ResetDeviceTxOrder order = new ResetDeviceTxOrder(0);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 重置门锁信息
     */
    public static void CLEAR_DOOR_CARD(){
        ResetDeviceTxOrder order = new ResetDeviceTxOrder(2);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 设置写卡模式
     */
    public static void WRITE_CARD_MODE(long writeCardMode){
        WriteCardModeTxOrder order = new WriteCardModeTxOrder(writeCardMode);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 删除所有远程卡，恢复原厂设置
     */
    public static void WRITE_DOOR_INFO() {
        UpdateLockDoorInfoTxOrder order = new UpdateLockDoorInfoTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 根据ID删除卡号
     */
    public static void DELETE_CARD_BY_ID(String cardId){
        DeleteCardByIdTxOrder order = new DeleteCardByIdTxOrder(cardId);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 读取开锁记录
     */
    public static void READ_OPEN_LOG(){
        ReadOpenLogTxOrder order = new ReadOpenLogTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 指纹比对
     */
    public static void CHECK_FINGERPRINT() {
        FingerprintCheckTxOrder order = new FingerprintCheckTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 复位/同步关闭门锁功能
     */
    public static void RESET_CLOSE_LOCK() {
        ResetLockTxOrder order = new ResetLockTxOrder();
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 设置开门方向
     */
    public static void SET_OPEN_DIRECTION(int direction) {
        SetOpenDirectionTxOrder order = new SetOpenDirectionTxOrder(direction);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 设置电机扭力
     */
    public static void SET_MOTOR_TORQUE(int motorTorque) {
        SetMotorTorqueTxOrder order = new SetMotorTorqueTxOrder(motorTorque);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 设置开门延时
     * @param delay 时间 3-8 秒
     */
    public static void SET_LOCK_DELAY(int delay) {
        // An out-of-range delay is only logged; the order below is still built and sent with the
        // given value.
        if (delay < 3 || delay > 8) {
            Logger.show("BLEService", "The delay must be 3 to 8 seconds", Log.ERROR);
        }
        SetLockDelayTxOrder order = new SetLockDelayTxOrder(delay);
        BLEService.sendCmd(application,CMDUtils.exchangeInfo(order));
    }

    /**
     * 暂停开门
     */
    public static void PAUSE_UNLOCK(){
        // The payload {1,1} is sent under the same code that the reply handler matches for
        // wlsPauseUnlock.
        SEND_CMD(CMD_PAUSE_UNLOCK,new byte[]{01,01});
    }

    /**
     * 设置允许开锁指针
     */
    public static void UNLOCK_MORE(String deletePassword,int position) {
        char[] delPasswords = deletePassword.toCharArray();
        // 10-byte payload: 0x09, six password chars, one bit for the position, then two zero
        // bytes. Position 3 gives 0x08, and position 7 gives 128, which narrows to 0x80. Position
        // 8 gives 256, which narrows to 0, so only positions 0 to 7 set a bit.
        byte[] data = new byte[]{
                (byte) 0x09, (byte)delPasswords[0], (byte) delPasswords[1], (byte) delPasswords[2],
                (byte) delPasswords[3], (byte) delPasswords[4], (byte) delPasswords[5], (byte) Math.pow(2,position),(byte) 0x00,(byte) 0x00
        };
        SEND_CMD("0581",data);
    }
}
