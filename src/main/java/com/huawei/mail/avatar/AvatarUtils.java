/*
 * Produces round avatar bitmaps for mail addresses. A decoded raw image or a photo cached by
 * PhotoManager is used first. Otherwise a default image is chosen from a hash of the lowercased
 * name or address, taken from system theme files when PhotoConfigsParser reports support, or else
 * from the bundled Configs table. Default avatars and per-type diameters are cached in static
 * maps, which are not synchronized.
 */
package com.huawei.mail.avatar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.Address;
import com.android.mail.photomanager.PhotoManager;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class AvatarUtils {

    /**
     * Pixel diameter per avatar type, filled lazily by getAvatarDiameter.
     */
    private static SparseIntArray sAvatarDiameter = new SparseIntArray();

    /**
     * Default avatars keyed by lowercased identifier, then by type. Entries are added but never
     * removed here.
     */
    private static HashMap<String, SparseArray<Bitmap>> sCacheBitmaps = new HashMap<>();

    private AvatarUtils() {
    }

    private static Bitmap getSmallPhoto(Resources res, String identifier) {
        boolean isSystemSupport = PhotoConfigsParser.getInstance()
            .isSystemSupport();
        if (isSystemSupport) {
            return getSmallPhotoFromSystem(identifier);
        } else {
            return getSmallPhotoFromInternal(res, identifier);
        }
    }

    private static Bitmap getSmallPhotoFromInternal(Resources res, String identifier) {
        int[] photoCoordinate = null;
        if (TextUtils.isEmpty(identifier)) {
            LogUtils.info("AvatarUtils", "identifier get error.");
            return getDefaultBitmap(res);
        } else {
            photoCoordinate = getPhotoCoordinate(identifier);
            return getSmallBitmap(res, photoCoordinate[0], photoCoordinate[1], photoCoordinate[2]);
        }
    }

    private static Bitmap getSmallPhotoFromSystem(String identifier) {
        FileInputStream is = null;
        PhotoConfigs configs = PhotoConfigsParser.getInstance()
            .getPhotoConfigs();
        // Zero counts would make the modulo and division below throw ArithmeticException, so null
        // is returned first.
        if (configs.getTotalCount() == 0 || configs.getGroupItems() == 0) {
            LogUtils.warn("AvatarUtils", "error configs");
            return null;
        }
        int position = 0;
        if ( !TextUtils.isEmpty(identifier)) {
            // The masked hash lies in 0..4095 and is never negative, so abs leaves it unchanged.
            // Example: with total 24 and 8 items per group, hash bits 100 give position 4, then
            // group 0 and item 4. An empty identifier uses position 0.
            position = Math.abs(identifier.hashCode() & 0xFFF) % configs.getTotalCount();
        }

        Bitmap bitmap = null;
        int group = position / configs.getGroupItems();
        int item = position % configs.getGroupItems();
        try {
            ArrayList<ArrayList<String>> thumbnailgroup = configs.getSmallIconGroup();
            int groupCount = thumbnailgroup.size();
            // The configured counts may not match the parsed path lists, so both indices are
            // range-checked before get.
            if (group < groupCount) {
                ArrayList<String> groupValue = thumbnailgroup.get(group);
                int groupValueSize = groupValue.size();
                if (item < groupValueSize) {
                    String path = groupValue.get(item);
                    File file = new File(path);
                    // A missing file leaves bitmap null, and the method returns null instead of
                    // falling back to the bundled images.
                    if (file.exists()) {
                        is = new FileInputStream(file);
                        bitmap = BitmapFactory.decodeStream(is);
                    }
                }
            }
            if (bitmap == null) {
                LogUtils.warn("AvatarUtils", "failed to get bitmap at position " + position);
            }
        } catch (IOException e) {
            LogUtils.error("AvatarUtils", "getSmallBitmap open file stream error.");
        } catch (IllegalArgumentException e) {
            LogUtils.error("AvatarUtils", "getSmallBitmap get problem in decoding into existing bitmap");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtils.error("AvatarUtils", "failed close FileInputStream");
                }
            }
        }
        return bitmap;
    }

    private static Bitmap getDefaultBitmap(Resources res) {
        // (2, 0, 0) is the same cell that Configs.getModelValue returns for out-of-range indices.
        return getSmallBitmap(res, 2, 0, 0);
    }

    private static Bitmap getSmallBitmap(Resources res, int group, int item, int color) {
        int resId = Configs.getModelValue(group, item, color);
        return BitmapFactory.decodeResource(res, resId);
    }

    // Maps the identifier onto one of 3 groups x 2 items x 3 colors.
    private static int[] getPhotoCoordinate(String identifier) {
        // Example: masked hash 100 gives 100 % 18 = 10, so group 10 / 6 = 1. The remainder 4 gives
        // item 4 / 3 = 1 and color 4 % 3 = 1, so the result is {1, 1, 1}. The -1 defaults are
        // always overwritten.
        int[] coordinate = new int[] {-1, -1, -1};
        int mixIdentifier = identifier.hashCode() & 0xFFF;
        int position = Math.abs(mixIdentifier) % 18;
        coordinate[0] = position / 6;
        position %= 6;
        coordinate[1] = position / 3;
        position %= 3;
        coordinate[2] = position;
        return coordinate;
    }

    public static Bitmap getAvatarBitmap(Resources res, Address address, byte[] rawSource, int type) {
        Bitmap originalPic = null;
        Bitmap bitmap = null;
        if (rawSource != null && rawSource.length > 0) {
            originalPic = BitmapFactory.decodeByteArray(rawSource, 0, rawSource.length);
        }
        if (null == originalPic && address != null) {
            originalPic = PhotoManager.loadCachedPhotoBitmap(address.getAddress(), type, type);
        }
        // Real photos are circle-cropped on every call and are not stored in sCacheBitmaps. Only
        // default avatars are cached.
        if (originalPic != null) {
            bitmap = HwUtils.getCircleBitmap(originalPic, type, type, 0, 0);
            return bitmap;
        }
        String identifier = getAddressIdentifier(address);
        // A null address, or one with neither a name nor an address, maps to the same identifier,
        // so all such callers share one cache entry.
        SparseArray<Bitmap> defaultBitmaps = sCacheBitmaps.get(identifier);
        if (null == defaultBitmaps) {
            defaultBitmaps = new SparseArray<>();
            sCacheBitmaps.put(identifier, defaultBitmaps);
        }
        bitmap = defaultBitmaps.get(type);
        if (bitmap != null) {
            return bitmap;
        }
        // Without Resources no default can be built, and the method returns null without caching.
        if (bitmap == null && res != null) {
            bitmap = getSmallPhoto(res, identifier);
        }
        if (bitmap != null) {
            bitmap = HwUtils.getCircleBitmap(bitmap, type, type, 0, 0);
            defaultBitmaps.put(type, bitmap);
            return bitmap;
        }
        return null;
    }

    /**
     * A cached 0 is treated as missing. A 0 returned for null Resources is therefore not stored
     * and is looked up again on the next call.
     */
    public static int getAvatarDiameter(Resources res, int type) {
        int diameter = sAvatarDiameter.get(type, 0);
        if (0 == diameter) {
            if (res == null) {
                LogUtils.warn("AvatarUtils", "res is null, return 0");
                return diameter;
            }
            // Type 2 is the list avatar; every other type uses the header photo width.
            switch (type) {
                case 2:
                    diameter = res.getDimensionPixelSize(R.dimen.list_avatar_height);
                break;
                default:
                    diameter = res.getDimensionPixelSize(R.dimen.message_header_contact_photo_width);
                break;
            }
            sAvatarDiameter.put(type, diameter);
        }
        return diameter;
    }

    private static String getAddressIdentifier(Address address) {
        if (address == null) {
            return "";
        }
        String identifier = address.getPersonal();
        if (TextUtils.isEmpty(identifier)) {
            identifier = address.getAddress();
        }
        if (TextUtils.isEmpty(identifier)) {
            return "";
        }
        // Lowercasing with a fixed locale makes names that differ only in case pick the same
        // default avatar and cache entry.
        identifier = identifier.toLowerCase(Locale.ENGLISH);
        return identifier;
    }
}
