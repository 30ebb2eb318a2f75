package com.renvetix.blelibrary.inter;

/**
 * function: 蓝牙返回值观察者
 */
public interface IBLEResponseListener {

    /**
     * 设备连接中
     *
     * @param status 设备连接状态
     */
    void wlsBleConnecting(int status);

    /**
     * 设备连接成功
     *
     * @param status 设备连接状态
     */
    void wlsBleConnectionSucceeded(int status);

    /**
     * 设备连接失败
     *
     * @param status 设备连接状态
     */
    void wlsBleConnectionFailed(int status);

    /**
     * 获取设备随机数Token
     *
     * @param code 随机数
     * @param address 加锁设备MAC地址
     */
    void wlsGetToken(byte[] code, String address);

    /**
     * 密码开锁
     *
     * @param result 是否成功
     */
    void wlsUnlock(boolean result,int status);

    /**
     * 密码关锁
     *
     * @param result 是否成功
     */
    void wlsLock(boolean result,int status);

    /**
     * 暂停开锁
     *
     * @param result 暂停后的门状态
     */
    void wlsPauseUnlock(boolean result,int status);

    /**
     * 获取蓝牙门锁状态
     *
     * @param result 门锁状态
     */
    void wlsGetLockStatus(int result);

    /**
     * 初始化密码
     *
     * @param result 状态信息
     */
    void wlsSetKeyPassword(boolean result,int status);

    /**
     * 初始化、复位门锁
     *
     * @param result 状态信息
     */
    void wlsResetDevice(boolean result,int status);

    /**
     * 查询电量
     *
     * @param result    电量
     * @param isSuccess 状态信息
     */
    void wlsGetPower(boolean isSuccess, int result);

    /**
     * 删除临时密码
     *
     * @param result 是否成功
     */
    void wlsDeletePassword(boolean result,int status);

    /**
     * 修改密码
     *
     * @param result 修改结果
     */
    void wlsChangePassword(boolean result,int status);

    /**
     * 校准时间
     *
     * @param result 是否成功
     */
    void wlsSetTime(boolean result,int status);

    /**
     * 设置wifi名称
     *
     * @param result 状态
     */
    void wlsSetWifiName(boolean result,int status);

    /**
     * 设置wifi密码
     *
     * @param result 状态
     */
    void wlsSetWifiPassword(boolean result,int status);

    /**
     * 获取WiFi状态
     *
     * @param result 状态
     */
    void wlsWifiStatus(boolean isSuccess, int result);

    /**
     * 重置门锁
     *
     * @param result 状态信息
     */
    void wlsResetCloseLock(boolean result,int status);

    /**
     * 检验波动密码
     *
     * @param result 状态信息
     */
    void wlsFingerprintCheck(boolean result,int status);

    /**
     * 重置波动密码
     *
     * @param result 状态信息
     */
    void wlsResetFingerprint(boolean result,int status);

    /**
     * 注册波动密码
     *
     * @param result 状态信息
     */
    void wlsRegisterFingerprint(boolean result,int status);

    /**
     * 注册波动密码状态返回
     *
     * @param code 状态码
     * @param status 状态
     */
    void wlsRegisterFingerprintStatus(boolean code, int status);

    /**
     * 注册波动密码成功
     *
     * @param result 状态码
     * @param fingeId 状态
     */
    void wlsRegisterFingerprintSuccess(boolean result, int fingeId, int status);

    /**
     * 删除指定ID波动密码
     *
     * @param result 是否成功
     */
    void wlsDeleteFingerprint(boolean result,int status);

    /**
     * 查询波动密码
     *
     * @param ids 指定ID波动密码
     */
    void wlsQueryFingerprint(int ids);

    /**
     * 运行蓝牙指令超时
     */
    void wlsCmdTimeOut();

    /**
     * 设置开门方向
     *
     * @param isSuccess 状态
     * @param direction 键值
     */
    void wlsSetOpenDirection(boolean isSuccess, int direction);

    /**
     * 设置开门耗时
     *
     * @param isSuccess 状态
     * @param value 键值
     */
    void wlsSetLockDelay(boolean isSuccess, int value);

    /**
     * 更新门锁电池信息
     *
     * @param isSuccess 状态
     * @param battery 键值
     */
    void wlsUpdateLockDoorInfo(boolean isSuccess, int battery);

    /**
     * 注销门卡
     *
     * @param status 状态
     * @param cardNo ic卡编号
     */
    void wlsDeleteCardById(boolean status, int cardNo);

    /**
     * 写入IC 模式
     *
     * @param status 状态
     * @param result 键值
     */
    void wlsWriteCardMode(boolean status, int result);

    /**
     * 写入IC卡
     *
     * @param status 状态
     * @param result 状态码
     * @param cardNo ic卡编号
     */
    void wlsWriteCardResult(boolean status, int result, long cardNo);

    /**
     * 设置电机扭力
     *
     * @param status true成功，false失败
     * @param strength 力度
     */
    void wlsSetMotorTorque(boolean status, int strength);

    /**
     * 开始读取开锁记录
     *
     * @param reallyRecordCount 总记录条数
     */
    void wlsReadLogStart(int reallyRecordCount);

    /**
     * 读记录中
     *
     * @param totalRecordCount 开锁记录总条数
     * @param currentRecordCount 当前开锁记录条数
     * @param logTimestamp 开锁时间
     * @param lockDt 开锁类型键值
     * @param temptionalPass 开锁键值
     */
    void wlsReadLogProgress(int totalRecordCount, int currentRecordCount, int lockDt,
            long logTimestamp, byte[] temptionalPass);

    /**
     * 设备未知回执
     *
     * @param command 指令
     */
    void wlsUndefinedFeedback(String command, byte[] bytes);

}
