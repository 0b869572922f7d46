/*
 * Gathers device and app helpers that read a single Activity stored by setContext: toasts, string
 * resources, screen size, device model, IP and MAC address, and identifiers. Several methods check
 * that context for null and fall back to an empty or zero value, but getAndroidId, getCachedUUID,
 * deleteCachedUUID, dp2px and px2dp dereference it directly, so setContext must run first. Device
 * identity flows from getAndroidId to getCachedUUID, which keeps one random UUID in a file under
 * the app's files directory and caches it in sID; deleteCachedUUID clears both. The MAC lookup
 * picks one of three private readers by Android SDK level.
 */
package com.torsatix.funsdkcommon;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Size;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

public class FunUtils {
    /**
     * The Activity shared by every helper here. It is set through setContext and read on each
     * call, so replacing it redirects later toasts, resource lookups and file paths.
     */
    private static Activity context;

    public static void setContext(Activity ct) {
        context = ct;
    }

    public static void showToast(String text) {
        if (context != null) {

            LogUtil.w("toast:" + text);
            // A toast must be shown on the UI thread, so it is posted there; this lets callers on
            // worker threads, such as HttpService's request threads, show messages.
            context.runOnUiThread(() -> Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show());
        }
    }

    public static void showToast(int resourceId) {
        String text = string(resourceId);
        showToast(text);
    }

    /**
     * Returns "" instead of throwing or returning null when no context is set yet.
     */
    public static String string(int resourceId) {
        String text = "";
        if (context != null) {
            text = context.getString(resourceId);
        }
        return text == null ? "" : text;
    }

    public static boolean isStringEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static Size getScreenPixelSize() {
        if (context != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;
            Size size;
            // Orders the pair so width is always the shorter side, whatever the current rotation;
            // for example, a 2340x1080 landscape reading becomes Size(1080, 2340).
            if (width <= height) {
                size = new Size(width, height);
            } else {
                size = new Size(height, width);
            }
            LogUtil.i("Screen size width:" + size.getWidth() + ",height:" + size.getHeight());
            return size;
        }
        // Without a context there is no display to measure, so a zero size signals that case.
        return new Size(0, 0);
    }

    public static String getDeviceModel() {
        LogUtil.i("device model:" + Build.DEVICE);
        return Build.DEVICE;
    }

    public static String getAndroidId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        LogUtil.i(TAG + "androidid:" + androidId);
        // An empty id, or the one fixed value checked here, is not used; the per-install UUID from
        // getCachedUUID stands in for it.
        if (isStringEmpty(androidId) || androidId.equals("9774d56d682e549c")) {
            androidId = getCachedUUID();
        }
        return androidId;
    }

    /**
     * Builds a 12-character string of "35" followed by one digit per Build field, each being the
     * field's length modulo 10 (a 17-character BOARD gives 7). It then makes a UUID whose most
     * significant half comes from that string's hashCode and whose least significant half comes
     * from the serial's hashCode.
     */
    public static String getUniquePsuedoID() {
        String psuedoID = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.ID.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;

        try {
            // SERIAL is read reflectively. Any failure, including a missing field or a null value,
            // lands in the catch, which hashes the literal word "serial" instead, so a UUID is
            // still returned.
            String serial = Build.class.getField("SERIAL").get(null).toString();
            LogUtil.w("getUniquePsuedoID Build.Serical:" + serial);
            UUID uuid = new UUID(psuedoID.hashCode(), serial.hashCode());
            return uuid.toString();
        } catch (Exception e) {
            LogUtil.e("getUniquePsuedoID, exception:" + e.toString());
            UUID uuid = new UUID(psuedoID.hashCode(), "serial".hashCode());
            return uuid.toString();
        }
    }

    public static String getIp() {
        try {
            // Returns the first address, in interface enumeration order, that is neither loopback
            // nor link-local. It may be IPv4 or IPv6 depending on that order, and "" is returned
            // if none is found or enumeration fails.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        String mIp = inetAddress.getHostAddress();
                        LogUtil.w("ip:" + mIp);
                        return mIp;
                    }
                }
            }
        } catch (SocketException ex) {
            LogUtil.e(ex.toString());
        }
        return "";
    }

    public static String getMac() {
        String mac = "";
        // Each Android level range gets its own reader: below M asks WifiManager, from M up to N
        // reads the wlan0 sysfs file, and from N on reads the wlan0 interface's hardware address.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mac = _getMacDefault(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mac = _getMacAddress();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mac = _getMacFromHardware();
        }
        LogUtil.i("sdk level:" + Build.VERSION.SDK_INT + ",mac:" + mac);
        return mac;
    }

    private static String _getMacDefault(Context context) {
        // This default is returned whenever there is no context, no Wi-Fi service or no connection
        // info.
        String strMac = "02:00:00:00:00:00";
        if (context == null) {
            return strMac;
        }

        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return strMac;
        }
        WifiInfo info = null;
        try {
            info = wifi.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info == null) {
            return strMac;
        }
        strMac = info.getMacAddress();
        LogUtil.i("_getMacDefault mac:" + strMac);
        return strMac;
    }

    private static String _getMacAddress() {
        String strMac = "02:00:00:00:00:00";
        String strFilePath = "/sys/class/net/wlan0/address";

        // Only the first line of the file is used; on an I/O error the default value stays.
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(strFilePath)))) {
            strMac = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        LogUtil.i("_getMacAddress mac:" + strMac);
        return strMac;
    }

    private static String _getMacFromHardware() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface nif = en.nextElement();
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    // An interface named wlan0 with no hardware address yields "" rather than the
                    // default.
                    if (macBytes == null) {
                        return "";
                    }
                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte prints as two uppercase hex digits and a colon, with a
                        // negative byte shown as its unsigned value; bytes 0x1A and 0xF0 give
                        // "1A:F0:", and the trailing colon is dropped next.
                        mac.append(String.format("%02X:", b));
                    }
                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    return mac.toString();
                }
            }
        } catch (SocketException ex) {
            LogUtil.e(ex.toString());
        }
        // Reached when no interface is named wlan0 or when enumeration throws.
        LogUtil.i("_getMacFromHardware, mac:" + "02:00:00:00:00:00");
        return "02:00:00:00:00:00";
    }

    private static final String TAG = "FunUtils:";
    private static final String INSTALLATION = "INSTALLATION";
    /**
     * The in-memory copy of the id. It is null until first read or after deleteCachedUUID, and it
     * is assigned only inside the synchronized methods.
     */
    private static String sID = null;

    public synchronized static String getCachedUUID() {
        // The first call either creates the file with a fresh random UUID or reads the stored one;
        // later calls return the cached value. If reading or writing throws, sID stays null, null
        // is returned and the next call tries again.
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    sID = writeInstallationFile(installation);
                } else {
                    sID = readInstallationFile(installation);
                }
                LogUtil.w("getID:" + "getFrom sd card");
            } catch (Exception e) {
                LogUtil.e(e.toString());
            }
        }
        LogUtil.w("getID:" + sID);
        return sID;
    }

    /**
     * Removes the stored id and clears the cache, so the next getCachedUUID writes a new UUID; the
     * return value is always null.
     */
    public synchronized static String deleteCachedUUID() {
        File installation = new File(context.getFilesDir(), INSTALLATION);
        try {
            if (installation.exists()) {
                installation.delete();
            }
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        sID = null;
        LogUtil.w("getID:" + sID);
        return sID;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // The whole file is taken as the id, sized by the file length, so no trailing newline is
        // expected, and writeInstallationFile writes none.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static String writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // A random 36-character UUID string is written as its bytes with nothing else, matching
        // what readInstallationFile reads back.
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
        return id;
    }

    /**
     * @param dpVal    dp to px
     * @return the px value after transform from dp
     */
    public static int dp2px(int dpVal) {
        // Adding 0.5 before truncating rounds positive values to the nearest integer; at density
        // 2.75, 10 dp gives 27.5 + 0.5, which truncates to 28 px.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpVal * scale + 0.5f);
    }

    /**
     * @param pxVal    px to dp
     * @return the dp value after transform from px
     */
    public static int px2dp(int pxVal) {
        // Uses the same rounding in reverse: 25 px at density 2.0 gives 12.5 + 0.5 = 13 dp.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxVal / scale + 0.5f);
    }
}
