/*
 * Builds a command string from a caller-given code prefix and a raw byte array, adds four bytes of
 * the stored token when the array holds ten or fewer bytes, then pads with random values until
 * half the string length reaches 16.
 */
package com.renvetix.blelibrary.mode;

import com.renvetix.blelibrary.utils.GlobalParameterUtils;

import java.util.Random;

public class BaseTxOrder {
  byte[] bytes;
  String code;
  private Random random = new Random();
  public BaseTxOrder(String code,byte[] bytes){
    this.code = code;
    this.bytes = bytes;
  }
  public String generateString() {
    StringBuilder builder = new StringBuilder();
    builder.append(code);
    for (int i = 0; i < bytes.length; i++) {
      builder.append(formatByte2HexStr(bytes[i]));
    }

    // Example: an 11-byte array skips the token, while a 10-byte array gets it, so getToken() must
    // then return at least four bytes.
    if (bytes.length <= 10){
      for (int i = 0; i < 4; i++){
        builder.append(formatByte2HexStr(GlobalParameterUtils.getInstance().getToken()[i]));
      }
    }

    int count = builder.length() / 2;
    for (int i = count; i < 16; i++) {
      builder.append(formatByte2HexStr((byte) random.nextInt(Byte.MAX_VALUE)));
    }
    return builder.toString();
  }
  @Override
  public String toString() {
    return "TxOrder [generateString()=" + generateString() + "]";
  }
  public static String formatByte2HexStr(byte byte0){
    return String.format("", byte0);
  }
}
