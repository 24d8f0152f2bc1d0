package com.huawei.email.entity;

import android.graphics.Bitmap;

/**
 * Definition mail logo, domain name suffix, name to save information
 */
public class EmailTypeEntity {
    /**
     * Logo image of the mail
     */
    private Bitmap mLogoImage;

    /**
     * Mail suffix. Multiple suffixes separated by English commas
     */
    private String mSupportSuffixes;

    /**
     * Brief mail name
     */
    private String mDisplayName;

    /**
     * Get logo images of mail types
     * @return Logo image
     */
    public Bitmap getLogoImage() {
        // Null until setLogoImage is called. The entity keeps the Bitmap reference it was given
        // and never recycles it.
        return mLogoImage;
    }

    /**
     * Set the Logo image of the mail type.
     * @param logoImage Logo image
     */
    public void setLogoImage(Bitmap logoImage) {
        mLogoImage = logoImage;
    }

    /**
     * Get the mail type and get the suffix of the name.
     * @return mSupportSuffixes Email suffixes separated by English commas
     */
    public String getSupportSuffixes() {
        return mSupportSuffixes;
    }

    /**
     * Set mail type. Set the suffix separated by English commas.
     * @param supportSuffixes Mail Type Extension Set up multiple suffixes separated by English commas.
     * Example of suffixes: @ 126. Com, @ vip.126.com
     */
    public void setSupportSuffixes(String supportSuffixes) {
        // Stored exactly as passed, with no splitting, trimming or validation. Callers that match
        // addresses must split on commas themselves.
        this.mSupportSuffixes = supportSuffixes;
    }

    /**
     * Get the mail type or get the name.
     * @return Mail type. Example: Netease 163
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * Set mail type
     * @param displayName Mail type name example: Netease 163
     */
    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * Get the default suffix corresponding to the mail type.
     * @return Default suffix
     */
    public String getDefaultSuffixValue() {
        // Null until set. Nothing here checks that the default is one of the supported suffixes.
        return mDefaultSuffixValue;
    }

    /**
     * Set mail type default name
     * @param defaultSuffixValue Default suffix
     */
    public void setDefaultSuffixValue(String defaultSuffixValue) {
        this.mDefaultSuffixValue = defaultSuffixValue;
    }

    /**
     * Default suffix
     */
    private String mDefaultSuffixValue;
}
