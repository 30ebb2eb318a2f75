/*
 * Packs an order's hex string into a zero-padded 16-byte frame and AES-encrypts it (ECB, no
 * padding) under the key GlobalParameterUtils holds at call time, so that key must be set first.
 * Encrypt and Decrypt share one helper that rethrows any cipher failure as IllegalStateException.
 */
package com.renvetix.blelibrary.utils;

import com.renvetix.blelibrary.mode.BaseTxOrder;
import com.renvetix.blelibrary.mode.Order;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * function: 指令加解密，一帧16个字节，用门锁的16字节密钥做AES加密
 */
public class CMDUtils {

    public static byte[] exchangeInfo(Order order) {
        return exchange(order.generateString());
    }

    public static byte[] exchangeInfo(BaseTxOrder order) {
        return exchange(order.generateString());
    }

    /**
     * 指令的16进制串转成16字节帧（不足补0），再用当前门锁密钥加密
     */
    private static byte[] exchange(String hex) {
        byte[] frame = new byte[16];
        // Stops at 16 bytes or when fewer than two hex digits remain: "0A1B" gives 0x0A, 0x1B and
        // then zeros, while an odd last digit and anything past 32 digits are dropped.
        for (int i = 0; i < 16 && i * 2 + 1 < hex.length(); i++) {
            frame[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return Encrypt(frame, GlobalParameterUtils.getInstance().getKey());
    }

    public static byte[] Encrypt(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] Decrypt(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(Order.formatByte2HexStr(b));
        }
        return builder.toString();
    }

    public static int twoBytesToInteger(byte[] bytes) {
        // Big-endian and unsigned: {0x01, 0xFF} gives 256 | 255 = 511.
        return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    }
}
