package com.huawei.email.activity.setup;

import android.content.Context;
import android.content.Intent;

import org.xmlpull.v1.XmlPullParser;

/**
 * Default customization hooks for account setup. Every method is a no-op, returns false or null,
 * or passes its input back, so callers see no customization unless a subclass overrides them.
 */
public class HwCustAccountSetupGuide {

    public HwCustAccountSetupGuide() {
        super();
    }

    public HwCustAccountSetupGuide(Context context) {
        super();
    }

    /**
     * parse the email_logo_list_mcc.xml file
     */
    public boolean isParseCustSuccess() {
        return false;
    }

    /**
     * display the icon
     */
    public boolean getDispalyImage() {
        return false;
    }

    /**
     * get the layout type
     */
    public String getLayoutType() {
        return null;
    }

    /**
     * get the specified image name
     */
    public String getImageName() {
        return null;
    }

    /**
     * get the value displayed on edit text view
     */
    public String getAttributeValue() {
        return null;
    }

    /**
     * get the name displayed on edit text view
     */
    public String getAttributeName() {
        return null;
    }

    /**
     * add element items in AccountSetupFinal Class
     */
    public void addElement(XmlPullParser xml) {
        // do nothing
    }

    /**
     * add null items in AccountSetupFinal Class
     */
    public void addNullListItem() {
        // do nothing
    }

    /**
     * get the intent by mail type
     */
    public Intent modfiyIntent(Intent manualSignin, int mailTypeIndex) {
        // The intent is returned unchanged and mailTypeIndex is ignored.
        return manualSignin;
    }
}
