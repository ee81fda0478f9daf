package com.norvato.sdk.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.flatbuffers.FlatBufferBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import okio.ByteString;

/**
 * <p>A utility class providing various device-related helper methods.</p>
 */
public final class DeviceUtils {
    /**
     * <p>Creates a nullable string offset.</p>
     * @param builder The FlatBufferBuilder instance.
     * @param str The string to create.
     * @return The offset of the string, or 0 if the string is null.
     */
    public static int createNullableString(FlatBufferBuilder builder, String str) {
        if (str == null) {
            return 0;
        }
        return builder.createString(str);
    }

    /**
     * <p>Encrypts data using an RSA public key.</p>
     * @param publicKeyBytes The public key in X.509 format.
     * @param data The data to encrypt.
     * @return The encrypted data, or null if an error occurs.
     */
    public static byte[] rsaEncrypt(byte[] publicKeyBytes, byte[] data) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * <p>Converts a byte array to a lowercase hex string.</p>
     * @param data The byte array to convert.
     * @return The hex string, or null if the input is null.
     */
    public static String toHex(byte[] data) {
        if (data != null) {
            return ByteString.of(data).hex();
        }
        return null;
    }

    /**
     * <p>Reads all bytes from an InputStream into a byte array.</p>
     * @param inputStream The InputStream to read from.
     * @return The byte array containing the stream's data.
     * @throws IOException If an I/O error occurs.
     */
    public static byte[] readStreamBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bArr = new byte[4096];
        while (true) {
            int read = inputStream.read(bArr);
            if (-1 == read) {
                return byteArrayOutputStream.toByteArray();
            }
            byteArrayOutputStream.write(bArr, 0, read);
        }
    }

    /**
     * Checks if the device has an active network connection.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            return ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * <p>Determines the current network type as a constant.</p>
     * @param context The application context.
     * @return A constant representing the network type (e.g., WiFi, Mobile, None).
     */
    public static byte getNetworkType(Context context) {
        TelephonyManager telephonyManager;
        if (!isNetworkConnected(context)) {
            return -1;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        try {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        } catch (Exception unused) {
        }
        if (networkInfo != null ? networkInfo.isConnected() : false) {
            return 9;
        }
        if ((telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)) != null) {
            int networkType = telephonyManager.getNetworkType();
            byte type = 4;
            if (!(networkType == 13 || networkType == 19)) {
                switch (networkType) {
                    case 1:
                    case 2:
                    case 4:
                    case 11:
                    case 16:
                        return 2;
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                    case 17:
                    case 18:
                        return 3;
                    default:
                        type = -2;
                        break;
                }
            }
            return type;
        }
        return 0;
    }

    /**
     * <p>Checks if a VPN transport is active.</p>
     * @param context The application context.
     * @param str An unused parameter.
     * @return True if a VPN is active, false otherwise.
     */
    public static boolean hasVpnTransport(Context context, String str) {
        String typeName = null;
        boolean hasVpn = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null) {
                    hasVpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            if (allNetworks != null) {
                for (Network network : allNetworks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                        if (capabilities != null) {
                            hasVpn = hasVpn || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                        }
                    }
                }
            }
        } else {
            if (TextUtils.isEmpty(typeName) && checkPermission(context, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    typeName = activeNetworkInfo.getTypeName();
                }
            }
            if (!TextUtils.isEmpty(typeName)) {
                hasVpn = typeName.startsWith("");
            }
        }
        return hasVpn;
    }

    /**
     * <p>Checks if the application has a specific permission.</p>
     * @param context The application context.
     * @param str The permission to check.
     * @return The permission status (0 for granted).
     */
    public static int checkPermission(Context context, String str) {
        int i = 0;
        try {
            i = context.checkPermission(str, android.os.Process.myPid(), android.os.Process.myUid());
        } catch (Exception unused) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            }
        }
        return i;
    }

    /**
     * <p>Swaps the nibbles of each byte and decodes the result as a string.</p>
     * @param bytes The byte array to process.
     * @return A string representation of the modified byte array.
     */
    public static String swapNibbles(byte[] bytes) {
        byte[] bArr = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            bArr[i] = (byte) ((bytes[i] & 15) << 4 | (bytes[i] >> 4) & 15);
        }
        return new String(bArr);
    }
}
