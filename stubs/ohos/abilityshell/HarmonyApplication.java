// Stands in for the ohos ability shell's HarmonyApplication: on Android it is a plain Application.
// It also stands in for the device framework's loading of its resource package "androidhwext" into
// every app's assets (package id 0x02 on a device): the package built from stubs/androidhwext
// (androidhwext.apk on the class path) is added to the application's assets at package id 0x02.
package ohos.abilityshell;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class HarmonyApplication extends Application {
    private static final String FRAMEWORK_RES = "androidhwext.apk";

    private static final int FRAMEWORK_PACKAGE_ID = 0x02;

    private static final int RES_TABLE_PACKAGE_TYPE = 0x0200;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            File apk = writeFrameworkPackage(base);
            if (apk != null) {
                base.getAssets().addAssetPath(apk.getPath());
            }
        } catch (IOException e) {
            Log.w("HarmonyApplication", "androidhwext resources not loaded", e);
        }
    }

    /** Copies the framework resource package to the cache, its package id set to the framework's. */
    private static File writeFrameworkPackage(Context base) throws IOException {
        InputStream in = HarmonyApplication.class.getClassLoader().getResourceAsStream(FRAMEWORK_RES);
        if (in == null) {
            return null;
        }
        File out = new File(base.getCacheDir(), FRAMEWORK_RES);
        try (ZipInputStream zin = new ZipInputStream(in);
                ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(out))) {
            for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
                byte[] data = readAll(zin);
                if ("resources.arsc".equals(entry.getName())) {
                    setPackageId(data);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setMethod(ZipEntry.STORED);
                copy.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                copy.setCrc(crc.getValue());
                zout.putNextEntry(copy);
                zout.write(data);
                zout.closeEntry();
            }
        }
        return out;
    }

    /** aapt gives an app's package id 0x7f; the framework's resource package has its own id. */
    private static void setPackageId(byte[] arsc) {
        ByteBuffer table = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
        int offset = table.getShort(2) & 0xffff;
        while (offset + 12 <= arsc.length) {
            int type = table.getShort(offset) & 0xffff;
            int size = table.getInt(offset + 4);
            if (type == RES_TABLE_PACKAGE_TYPE) {
                table.putInt(offset + 8, FRAMEWORK_PACKAGE_ID);
                return;
            }
            if (size <= 0) {
                return;
            }
            offset += size;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
