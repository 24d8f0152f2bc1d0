/*
 * Finds a theme thumbnail XML file on the device and parses it into a shared PhotoConfigs. A user
 * skin directory is tried first, then a system directory chosen by brand properties. parse runs
 * under a lock and stops retrying once parsing has succeeded. Until then isSystemSupport is false
 * and AvatarUtils uses the bundled images.
 */
package com.huawei.mail.avatar;

import android.util.Xml;

import com.android.baseutils.LogUtils;
import com.huawei.android.os.SystemPropertiesEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PhotoConfigsParser {

    /**
     * Read once at class load. The brand check wins over the nova flag when picking the system
     * directory.
     */
    private static final boolean IS_HONOR_THEME_SUPPORT = SystemPropertiesEx.get("ro.product.brand")
        .equals("HONOR");

    private static final boolean IS_NOVA_THEME_SUPPORT = SystemPropertiesEx.getBoolean(
        "ro.config.hw_novaThemeSupport", false);

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static PhotoConfigsParser sInstance = null;

    private final PhotoConfigs mPhotoConfigs = new PhotoConfigs();

    /**
     * Volatile so that isSystemSupport, which reads it without the lock, sees the value written by
     * parse.
     */
    private volatile boolean mIsSystemSupport;

    private final Object mLock = new Object();

    public static synchronized PhotoConfigsParser getInstance() {
        if (sInstance == null) {
            sInstance = new PhotoConfigsParser();
        }
        return sInstance;
    }

    public void parse() {
        synchronized (mLock) {
            // After one successful parse the configs are kept and later calls do nothing. After a
            // failure, each call tries again from a reset state.
            if ( !mIsSystemSupport) {
                mPhotoConfigs.reset();
                File designSmallIconConfigFile = initDeviceConfigFile();
                if (designSmallIconConfigFile != null) {
                    // If no file is found, the flag stays false and the reset configs stay empty.
                    mIsSystemSupport = readConfigsFromFile(designSmallIconConfigFile);
                    if ( !mIsSystemSupport) {
                        mPhotoConfigs.reset();
                        LogUtils.warn("PhotoConfigsParser", "cannot get photos for system");
                    }
                }
            }
        }
    }

    boolean isSystemSupport() {
        LogUtils.debug("PhotoConfigsParser", "isIsSystemSupport " + mIsSystemSupport);
        return mIsSystemSupport;
    }

    protected PhotoConfigs getPhotoConfigs() {
        return mPhotoConfigs;
    }

    private File initDeviceConfigFile() {
        // A config in the skin directory takes priority over the system theme copy.
        File file = setConfigFile("/data/skin/contacts/");
        if (file == null) {
            file = setConfigFile(getConfigFilePath());
        }
        return file;
    }

    private String getConfigFilePath() {
        String path;
        if (IS_HONOR_THEME_SUPPORT) {
            path = "/system/emui/base/contacts/honor/";
        } else if (IS_NOVA_THEME_SUPPORT) {
            path = "/system/emui/base/contacts/nova/";
        } else {
            path = "/system/emui/base/contacts/huawei/";
        }
        return path;
    }

    private File setConfigFile(String root) {
        // Both directory paths end in a slash, so the file name is appended directly.
        File pathFile = new File(root + "thumbnail_configs.xml");
        if (pathFile.exists()) {
            return pathFile;
        } else {
            LogUtils.warn("PhotoConfigsParser", "file not exist");
            return null;
        }
    }

    private boolean readConfigsFromFile(File file) {
        XmlPullParser parser = Xml.newPullParser();
        boolean result = false;
        if (parser == null || file == null) {
            return result;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            parser.setInput(fis, null);
            int eventType = parser.getEventType();
            // The label lets a bad number in thumbnail_config stop the whole loop, not just the
            // switch.
            parseLoop:
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();
                        if ("thumbnail_config".equals(tagName)) {
                            int group = 0;
                            int item = 0;
                            int color = 0;
                            try {
                                group = Integer.parseInt(parser.getAttributeValue(null, "group"));
                                item = Integer.parseInt(parser.getAttributeValue(null, "item"));
                                color = Integer.parseInt(parser.getAttributeValue(null, "color"));
                                // A later thumbnail_config tag overwrites the counts set by an
                                // earlier one.
                                mPhotoConfigs.setParams(group, item, color);
                            } catch (NumberFormatException e) {
                                LogUtils.error("PhotoConfigsParser", "xml pull parse get error.");
                                // The check below still runs after this break, so the result
                                // depends on any counts set before the bad tag.
                                break parseLoop;
                            }
                        } else if ("thumbnail".equals(tagName)) {
                            // Each thumbnail tag appends one group of paths, in document order,
                            // which is the group index AvatarUtils uses.
                            readDataInTag(parser);
                        } else {
                            LogUtils.info("PhotoConfigsParser", "skipTag " + tagName);
                        }
                    break;
                    default:
                    break;
                }
                eventType = parser.next();
            }
            // Success requires positive group and per-group counts only. The number of path groups
            // parsed is not compared with them.
            if (mPhotoConfigs.getGroup() > 0 && mPhotoConfigs.getGroupItems() > 0) {
                result = true;
            }
        } catch (XmlPullParserException e) {
            LogUtils.error("PhotoConfigsParser", "xml pull parse get error.");
        } catch (FileNotFoundException e) {
            LogUtils.error("PhotoConfigsParser", "contacts photo config file not found.");
        } catch (IOException e) {
            LogUtils.error("PhotoConfigsParser", "get IO exception.");
        } finally {
            closeInputStream(fis);
        }
        LogUtils.info("PhotoConfigsParser", "readConfigsFromFile: " + result);
        return result;
    }

    private void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                LogUtils.error("PhotoConfigsParser", "IOException while close stream");
            }
        }
    }

    /**
     * Called with the parser on the thumbnail START_TAG. It returns on that tag's END_TAG, and the
     * caller's next call then moves past it.
     */
    private void readDataInTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int type = parser.getEventType();
        ArrayList<String> data = new ArrayList<String>();
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                // nextText reads the element text and leaves the parser on the value END_TAG, so
                // nested value tags are not expected.
                data.add(parser.nextText());
            } else if (type == XmlPullParser.END_TAG
                && "thumbnail".equals(parser.getName())) {
                break;
            } else {
                LogUtils.debug("PhotoConfigsParser", "readDataInTag do nothing");
            }
            type = parser.next();
        }
        // The group is added even when it has no values or when the document ends before the
        // closing tag.
        mPhotoConfigs.getSmallIconGroup().add(data);
    }
}
