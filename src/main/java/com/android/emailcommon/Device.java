/*
 * Produces and keeps one identifier string per install. It first reads the private "deviceName"
 * file. If that file gives no id, it builds one from a hash of the wlan0 MAC address (with the
 * user id appended for non-zero users) prefixed "androidc", or else from the current time prefixed
 * "android". The value is cached in a static field that only the class-synchronized getDeviceIdEx
 * reads or writes. Both update methods treat an id starting with "androidc" as final; otherwise
 * they derive a MAC-based id and force a rewrite through getDeviceIdEx with isUpdate true. The
 * asynchronous one retries on a thread-pool executor, while the synchronous one tries once on the
 * caller's thread.
 */
package com.android.emailcommon;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.utility.Utility;
import com.huawei.emailcommon.utility.LabelUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
    Utility functions for device management.

    These device functions used by the Email app can be found here.
 */
public class Device {
    /**
     * Holds the process-wide id; it stays set until an update path clears it inside getDeviceIdEx.
     */
    private  static String sDeviceId;

    /**
     * Throws so this static-only class can't be instantiated, even through reflection.
     */
    private Device() {
        throw new UnsupportedOperationException();
    }

    /**
        Returns the deviceId, which is cached for the application's life cycle and stored in the
        "deviceName" file. The deviceId isn't exactly a hardware id, but fills the same role.
     */
    public static String getDeviceId(Context context)
            throws IOException {
        // Plain read path: returns the cached value or the file content, and makes a new id only
        // when neither exists.
        return getDeviceIdEx(context, false, null);
    }

    /**
     * With isUpdate true, the file is deleted and the cache cleared first, so getDeviceIdInternal
     * skips the read and writes the supplied id instead. Because the method is synchronized on the
     * class, the delete, read and write are not interleaved with other callers.
     */
    private static synchronized String getDeviceIdEx(Context context, boolean isUpdate,
            String deviceId) throws IOException {
        LogUtils.debug("Device", "getDeviceId->");
        if (isUpdate) {
            deleteDeviceNameFile(context);
            sDeviceId = null;
        }
        if (sDeviceId == null) {
            sDeviceId = getDeviceIdInternal(context, isUpdate, deviceId);
        }
        return sDeviceId;
    }

    private static String getDeviceIdInternal(Context context, boolean isUpdate,
            String latestDeviceId) throws IOException {
        // A null context raises an unchecked IllegalStateException rather than the declared
        // IOException.
        if (context == null) {
            throw new IllegalStateException("getDeviceId requires a Context");
        }
        File f = context.getFileStreamPath("deviceName");
        LogUtils.debug("Device", "getDeviceIdInternal->isUpdate:" + isUpdate);
        // Read the device id
        if (f.exists()) {
            if (f.canRead()) {
                BufferedReader rdr = null;
                String name = null;
                try {
                    rdr = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"),
                            128);
                    // Only the first line is used. An empty file gives null and falls through to
                    // regeneration, while a file whose first line is blank gives "" and that is
                    // returned as the id.
                    name = rdr.readLine();
                } catch (UnsupportedEncodingException e) {
                    LogUtils.error("Device", "getDeviceIdInternal readLine failed..");
                } catch (FileNotFoundException e) {
                    LogUtils.error("Device", "getDeviceIdInternal readLine failed..");
                } finally {
                    if (rdr != null) {
                        try {
                            rdr.close();
                        } catch (IOException ioe) {
                            LogUtils.warn("Device", "getDeviceIdInternal rdr.close ->e:", ioe.toString());
                        }
                    }
                }

                if (name != null) {
                    LogUtils.debug("Device", "getDeviceIdInternal->get id from deviceName, return successfully.");
                    return name;
                } else if (!f.delete()) {
                   LogUtils.error("Device", "Can't delete null deviceName file; try overwrite.");
                   // Fall through and attempt to overwrite
                }
            } else {
                LogUtils.warn("Device", ": File exists, but can't read?  Trying to remove.");
                if (!f.delete()) {
                    // Do nothing - we'll try to write anyway
                    LogUtils.warn("Device", "Remove failed. Tring to overwrite.");
                }
            }
        }
        // An IOException while opening the stream propagates before the try, so nothing is written
        // and setLabelS2 is not called.
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        String newDeviceId = null;
        BufferedWriter wtr = null;
        try {
            wtr = new BufferedWriter(w, 128);
            // In update mode the id passed in is used as is; otherwise it is derived from the
            // wlan0 MAC.
            if (isUpdate) {
                newDeviceId = latestDeviceId;
            } else {
                newDeviceId = getIdByWifiMac(context);
            }
            // For example, a MAC hash H for user 10 gives "H10", which is stored as "androidcH10".
            // A null result gives "android" followed by the epoch milliseconds. Only the
            // "androidc" form passes isConsistentDeviceId later.
            if (newDeviceId != null && !newDeviceId.equals("unknown")) {
                newDeviceId = "androidc" + newDeviceId;
            } else {
                newDeviceId = "android" + System.currentTimeMillis();
            }
            wtr.write(newDeviceId);
        } finally {
            try {
                // Closing the BufferedWriter flushes it and closes the stream beneath it; the
                // inner writer is closed directly only when that close throws.
                wtr.close();
            } catch (IOException e) {
                LogUtils.warn("Device", "getDeviceIdInternal->e:" + e.getMessage());
                try {
                    w.close();
                } catch (IOException e2) {
                    LogUtils.warn("Device", "getDeviceIdInternal->ee:" + e2.getMessage());
                }
            }
            // Runs in the finally block, so the file's canonical path is passed to setLabelS2 even
            // when the write threw.
            LabelUtils.setLabelS2(context, f.getCanonicalPath());
        }
        return newDeviceId;
    }
    /**
     * Returns the first interface whose name matches interfaceName, ignoring case, or the very
     * first interface when the name is null. Its hardware address is formatted as uppercase hex
     * pairs joined by colons, so bytes 0x0A, 0xFF give "0A:FF". It returns "" when there are no
     * interfaces, no match, or a SocketException occurs. A matching interface with no hardware
     * address also returns "" at once, without checking later interfaces.
     */
    private static String getMACAddress(String interfaceName) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                LogUtils.debug("Device", "getMACAddress NetworkInterface getNetworkInterfaces is null");
                return "";
            }
            for (NetworkInterface intf : Collections.list(interfaces)) {
                LogUtils.debug("Device", "getMACAddress NetworkInterface:" + intf.getName());
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName))
                        continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                // Strips the trailing colon; a zero-length address leaves the buffer empty and
                // returns "".
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (SocketException e) {
            LogUtils.error("Device", "getMACAddress:" + e.getMessage());
        }
        return "";
    }

    /**
     * Calls UserHandle.getUserId through reflection on this process's uid. On any of the caught
     * reflection failures the result stays 0, the same value the primary user gets.
     */
    public static int getCurrentUserId() {
        int userId = 0;
        try {
            Class userHandleClass = Class.forName("android.os.UserHandle");
            Method getUserId = userHandleClass.getMethod("getUserId", int.class);
            userId = (Integer) getUserId.invoke(null, android.os.Process.myUid());
        } catch (ClassNotFoundException e) {
            LogUtils.error("Device", "getCurrentUserId->ClassNotFoundException exception.");
        } catch (NoSuchMethodException e) {
            LogUtils.error("Device", "getCurrentUserId->NoSuchMethodException exception.");
        } catch (IllegalAccessException e) {
            LogUtils.error("Device", "getCurrentUserId->IllegalAccessException exception.");
        } catch (InvocationTargetException e) {
            LogUtils.error("Device", "getCurrentUserId->InvocationTargetException exception.");
        }
        return userId;
    }


    /**
     * Appending the user id makes ids differ between users on the same hardware, and user 0 gets
     * the bare hash. Returns null whenever no wlan0 MAC can be read.
     */
    public static String getIdByWifiMac(Context context) {
        String deviceid = getMACAddress("wlan0");
        int userId = getCurrentUserId();
        if (!TextUtils.isEmpty(deviceid)) {
            if (userId == 0) {
                return Utility.getSmallHash(deviceid);
            } else {
                return Utility.getSmallHash(deviceid) + userId;
            }
        }
        LogUtils.warn("Device", "getIdByWifiMac->deviceid is null");
        return null;
    }

    /**
     * An IllegalArgumentException from getFileStreamPath is logged instead of propagated, so the
     * update still goes on to regenerate the id.
     */
    private static void deleteDeviceNameFile(Context context) {
        try {
            LogUtils.debug("Device", "deleteDeviceNameFile->");
            File f = context.getFileStreamPath("deviceName");
            if (f.exists()) {
                boolean deleteRtn = f.delete();
                LogUtils.debug("Device", "deleteDeviceNameFile->deleteRtn:" + deleteRtn);
            }
        } catch (IllegalArgumentException e) {
            LogUtils.error("Device", "deleteDeviceNameFile->IllegalArgumentException:", e);
        }
    }

    /**
     * True only for a non-empty id starting with "androidc", that is, one built from the MAC hash;
     * time-based "android..." ids and null or empty ids give false.
     */
    private static boolean isConsistentDeviceId(String deviceId) {
        return !TextUtils.isEmpty(deviceId) ?
                deviceId.startsWith("androidc") : false;
    }

    /**
     * The first getIdByWifiMac result stops the task only if it equals "unknown". A null or any
     * other value still leads into the retry loop, which sleeps before its first attempt.
     */
    public static void updateDeviceIdIfNeeded(final Context context) {
        LogUtils.debug("Device", "updateDeviceIdIfNeeded");
        final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                LogUtils.debug("Device", "updateDeviceIdIfNeeded->doInBackground");
                try {
                    String deviceId = getDeviceId(context);
                    if (isConsistentDeviceId(deviceId)) {
                        LogUtils.debug("Device", "updateDeviceIdIfNeeded->deviceId is consistent id , return directly.");
                        return null;
                    }
                    String latestDeviceId = getIdByWifiMac(context);
                    if ("unknown".equals(latestDeviceId)) {
                        return null;
                    }
                    LogUtils.debug("Device", "update device id.");
                } catch (IOException e) {
                    LogUtils.warn("Device", "updateDeviceIdIfNeeded->IOException: return directly."
                            + e.getMessage());
                    return null;
                }
                // Wait for the wifi MAC address to become available, then regenerate the id
                int retryTimes = 10;
                String latestDeviceId;
                for (int i = 0; i < retryTimes; i++) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        LogUtils.warn("Device",
                                "updateDeviceIdIfNeeded->InterruptedException: return directly."
                                + e.getMessage());
                        return null;
                    }

                    LogUtils.debug("Device", "updateDeviceIdIfNeeded->getIdByWifiMac start.");
                    latestDeviceId = getIdByWifiMac(context);
                    if (latestDeviceId != null) {
                        LogUtils.debug("Device",
                                "updateDeviceIdIfNeeded->getIdByWifiMac end.latestDeviceId != null, getDeviceIdEx start.");
                        try {
                            String latestWifiMacUserId = getDeviceIdEx(context, true, latestDeviceId);
                            // A non-null latestDeviceId is always stored with the "androidc"
                            // prefix, so after a successful rewrite this check passes and the loop
                            // ends.
                            if (isConsistentDeviceId(latestWifiMacUserId)) {
                                LogUtils.debug("Device",
                                        "updateDeviceIdIfNeeded->getDeviceIdEx end, deviceId is consistent id, return directly.");
                                return null;
                            }
                        } catch (IOException e) {
                           LogUtils.warn("Device",
                                    "updateDeviceIdIfNeeded->getDeviceIdEx,IOException: return directly."
                                    + e.getMessage());
                            return null;
                        }
                    }
                }
                return null;
            }
        };
        // The thread-pool executor keeps this long, sleeping task from holding up AsyncTasks
        // queued on the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does the same check once, with no waiting, and runs its file I/O on the calling thread. An
     * IOException while reading the current id is only logged, and a rewrite from the MAC is still
     * attempted.
     */
    public static void syncUpdateDeviceIdIfNeeded(final Context context) {
        try {
            String deviceId = getDeviceId(context);
            if (isConsistentDeviceId(deviceId)) {
                return;
            }
        } catch (IOException e) {
            LogUtils.warn("Device", "syncUpdateDeviceIdIfNeeded->IOException:" + e.getMessage());
        }

        String latestDeviceId = getIdByWifiMac(context);
        if (latestDeviceId != null) {
            if ("unknown".equals(latestDeviceId)) {
                return;
            }
            LogUtils.debug("Device",
                    "syncUpdateDeviceIdIfNeeded->getIdByWifiMac end.latestDeviceId != null, getDeviceIdEx start.");
            try {
                String latestWifiMacUserId = getDeviceIdEx(context, true, latestDeviceId);
                if (isConsistentDeviceId(latestWifiMacUserId)) {
                    return;
                } else {
                    LogUtils.debug("Device",
                            "syncUpdateDeviceIdIfNeeded->getDeviceIdEx end, deviceId is not consistent id.");
                }
            } catch (IOException e) {
               LogUtils.warn("Device", "syncUpdateDeviceIdIfNeeded->getDeviceIdEx, IOException:" + e.getMessage());
            }
        }
    }
}
