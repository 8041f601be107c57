/*
 * Encrypts a value with a fresh random 16-byte IV on each call and stores it as the Base64 IV, a
 * colon, then the SquareUtil ciphertext; decrypt splits at the first colon to recover both parts.
 */
package jp.synotia.sdk;

import android.util.Base64;

/**
 * 保存する値の暗号化を行うクラス。IVは毎回生成し、暗号文の前に付けて保存する。
 */
class Encryption {
    private static final String SEPARATOR = ":";

    public static String encrypt(byte[] data, byte[] key) {
        byte[] iv = SquareUtil.createRandomBytes(16);
        return Base64.encodeToString(iv, Base64.NO_WRAP) + SEPARATOR + SquareUtil.encrypt(data, iv, key);
    }

    public static byte[] decrypt(String value, byte[] key) {
        int index = value.indexOf(SEPARATOR);
        byte[] iv = Base64.decode(value.substring(0, index), Base64.NO_WRAP);
        return SquareUtil.decrypt(value.substring(index + 1), iv, key);
    }
}
