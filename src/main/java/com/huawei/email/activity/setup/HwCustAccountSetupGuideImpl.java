/*
 * Checks whether an extra email list is switched on and whether a customization XML file can be
 * found, and holds display values that callers set and read back. When a system property turns on
 * protocol matching, addElement and addNullListItem each append one protocol entry per list item,
 * in the order the items arrive. modfiyIntent then reads the entry at the chosen index and copies
 * it into the sign-in intent as an extra. Every item therefore needs its entry appended before
 * modfiyIntent is called with that item's index.
 */
package com.huawei.email.activity.setup;

import android.content.Intent;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSetupFinal;
import com.huawei.cust.HwCfgFilePolicy;
import com.huawei.emailcommon.utility.HwUtility;

import java.io.File;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class HwCustAccountSetupGuideImpl extends HwCustAccountSetupGuide {

    /**
     * Read once when the class loads. When it is false, addElement and addNullListItem add
     * nothing, and modfiyIntent returns the intent unchanged.
     */
    private static final boolean IS_PROTOCOL_TYPE = "true".equals(HwUtility.operateSystemPropertiesString(
            "ro.config.em_match_protocol", "false", "get"));

    private static final String PREF_EMAIL_SIM_OP = "email_sim_operator";

    private static final String PREF_EMAIL_SIM_OP_MCCMNC = "email_sim_operator_mccmnc";

    private static final String XML_ELEMENT_CUST = "cust";

    private static final String XML_ATTRIBUTE_VALUE = "value";

    private static final String XML_ATTRIBUTE_MVNOMASK_BEGIN = "mvnomask_begin";

    private static final String XML_ATTRIBUTE_MVNOMASK_END = "mvnomask_end";

    private static final String XML_ATTRIBUTE_PROTOCOL = "protocol";

    private static final String XML_ATTRIBUTE_DISPLAY_IMAGE = "displayimage";

    private static final String XML_ATTRIBUTE_LAYOUT_TYPE = "layouttype";

    private static final String XML_ATTRIBUTE_IMAGE = "image";

    private static final String XML_ATTRIBUTE_DISPLAY_NAME = "displayname";

    private static final String XML_ATTRIBUTE_CHECKMVNO = "checkmvno";

    private static final String XML_NAME_BY_MCC = "/xml/email_logo_list_mcc.xml";

    private static final String XML_ATTRIBUTE_MCCMNC = "mccmnc";

    private static final String XML_ELEMENT_LOGO_ITEM = "logo_item";

    private static final String XML_ELEMENT_LOGO_LIST = "logo_list";

    private static final String TAG = "HwCustAccountSetupGuideImpl";

    private AccountSetupFinal mAccountSetupFinal = null;

    private File mFileByMcc = null;

    private boolean mIsDisplayImageType = false;

    /**
     * Holds one protocol per list item, at the same index as the item; an empty string or null
     * marks an item without a protocol.
     */
    private ArrayList<String> mListProtocol = null;

    private String mLayoutType;

    private String mImageName;

    private String mAttributeValue;

    private String mAttributeName;

    /**
     * constructor
     */
    public HwCustAccountSetupGuideImpl(AccountSetupFinal accountSetupFinal) {
        super();
        mAccountSetupFinal = accountSetupFinal;
        mListProtocol = new ArrayList<>();
    }

    @Override
    public boolean isParseCustSuccess() {
        // The customization counts only when this setting reads exactly "true"; for any other
        // value, including a missing one, no file lookup is made.
        String value = HwUtility.settingExGetString(mAccountSetupFinal.getApplicationContext(),
                "use_extra_emaillist");

        if (!"true".equals(value)) {
            return false;
        }

        try {
            // When HwCfgFilePolicy cannot be loaded at runtime, the error is logged and mFileByMcc
            // keeps whatever value it already had, so the result depends on that value.
            mFileByMcc = HwCfgFilePolicy.getCfgFile(XML_NAME_BY_MCC, 0);
        } catch (NoClassDefFoundError err) {
            LogUtils.error(TAG, "caught exception:" + err.toString());
        }

        return mFileByMcc != null;
    }

    public void setDispalyImage(boolean isDisplayImage){
        mIsDisplayImageType = isDisplayImage;
    }

    @Override
    public boolean getDispalyImage(){
        return mIsDisplayImageType;
    }

    @Override
    public String getLayoutType(){
        return mLayoutType;
    }

    public void setLayoutType(String layoutType){
        mLayoutType = layoutType;
    }

    @Override
    public String getImageName(){
        return mImageName;
    }

    public void setImageName(String imageName){
        mImageName = imageName;
    }

    @Override
    public String getAttributeValue(){
        return mAttributeValue;
    }

    public void setAttributeValue(String attributeValue){
        mAttributeValue = attributeValue;
    }

    @Override
    public String getAttributeName(){
        return mAttributeName;
    }

    public void setAttributeName(String attributeName){
        mAttributeName = attributeName;
    }

    @Override
    public void addElement(XmlPullParser xml) {
        String protocolStr;
        if(IS_PROTOCOL_TYPE && xml != null){
            // getAttributeValue returns null when the attribute is missing, and that null is still
            // added so later indexes stay aligned with their items.
            protocolStr = xml.getAttributeValue(null, XML_ATTRIBUTE_PROTOCOL);
            LogUtils.debug(TAG, "parse xml : protocol = " + protocolStr);
            mListProtocol.add(protocolStr);
        }
    }

    @Override
    public void addNullListItem() {
        if(IS_PROTOCOL_TYPE){
            // Adds a placeholder so the next item's protocol lands at that item's own index.
            mListProtocol.add("");
        }
    }

    @Override
    public Intent modfiyIntent(Intent manualSignin, int mailTypeIndex) {
        // For example, with entries ["", "imap"], index 1 adds protocol_type=imap to the intent,
        // while index 0 leaves the intent unchanged because TextUtils.isEmpty is true for both ""
        // and null.
        if(IS_PROTOCOL_TYPE && !TextUtils.isEmpty(mListProtocol.get(mailTypeIndex))){
            LogUtils.debug(TAG, "Intent pass param : protocol = " + mListProtocol.get(mailTypeIndex));
            manualSignin.putExtra("protocol_type", mListProtocol.get(mailTypeIndex));
        }
        return manualSignin;
    }
}
