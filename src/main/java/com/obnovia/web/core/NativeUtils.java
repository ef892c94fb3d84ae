/*
 * Declares methods implemented in native code and loads the opvpnutil library on first use of the
 * class, adding jbcrypto only on API level 16 (Jelly Bean).
 */
package com.obnovia.web.core;

import android.os.Build;

import java.security.InvalidKeyException;

public class NativeUtils
{
    public native static byte[] rsasign(byte[] input, int pkey) throws InvalidKeyException;
    public native static String[] getIfconfig() throws IllegalArgumentException;
    static native void jniclose(int fdint);
    public native static String getNativeAPI();

    static {
        System.loadLibrary("opvpnutil");

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
            System.loadLibrary("jbcrypto");
    }

}
