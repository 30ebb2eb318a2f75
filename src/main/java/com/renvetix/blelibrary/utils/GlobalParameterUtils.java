/*
 * Process-wide singleton for the current lock's state, and CMDUtils.exchange reads the key from it
 * on every encryption. Setters store the caller's array reference, not a copy, and no access is
 * synchronized.
 */
package com.renvetix.blelibrary.utils;

/**
 * function: 当前门锁的全局参数（密钥、MAC、会话token、电量、版本）
 */
public class GlobalParameterUtils {

    private static final GlobalParameterUtils instance = new GlobalParameterUtils();

    /**
     * Starts as a new four-byte array until setToken replaces it.
     */
    private byte[] token = new byte[4];
    private byte[] key;
    private String mac;
    private byte power;
    private String version;

    public static GlobalParameterUtils getInstance() {
        return instance;
    }

    public byte[] getToken() {
        return token;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setPower(byte power) {
        this.power = power;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
