/*
 * Reads an Exchange Settings out-of-office response into one OofSettings object and a status code.
 * parse checks the root tag, then parseOof reads the status and hands each response block to
 * parseOofResponse. That method fills state and times and, through parseMessage, one of three
 * reply-message groups. parse reports success only when a status of 1 was read. getOofSettings,
 * meant for use after parse, bundles the settings with a status that depends on whether any
 * message block was seen.
 */
package com.android.exchange.adapter;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.eas.ExchangeContent;

import java.io.IOException;
import java.io.InputStream;

public class SettingsParserOutOfOffice extends Parser {
    private ExchangeContent.OofSettings mOofSettings = new ExchangeContent.OofSettings();
    /**
     * This initial value stays when no status tag appears, and then parse returns false.
     */
    private int mStatus = 258;
    /**
     * Set only at the end of parseMessage, so it stays false unless at least one message block was
     * parsed.
     */
    private boolean mIsServerSupport = false;
    private final boolean mIsGetCommand;

    public SettingsParserOutOfOffice(final InputStream in, final boolean isGetCommand)
            throws IOException {
        super(in);
        mIsGetCommand = isGetCommand;
    }

    @Override
    public boolean parse() throws IOException {
        boolean success = false;
        if (nextTag(0) != 1157) {
            throw new IOException();
        }
        while (nextTag(0) != 1) {
            if (tag == 1161) {
                parseOof(mOofSettings);
            } else {
                skipTag();
            }
        }
        if (mStatus == 1) {
            success = true;
        }
        return success;
    }

    /**
     * @return bundle containing status and values.
     */
    public Bundle getOofSettings() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("oof_data", mOofSettings);
        // For a get command whose reply had no message block, 257 is reported in place of the
        // parsed status; otherwise mStatus is reported.
        if (mIsGetCommand && !mIsServerSupport) {
            bundle.putInt("oof_status", 257);
        } else {
            bundle.putInt("oof_status", mStatus);
        }
        return bundle;
    }

    private void parseOof(final ExchangeContent.OofSettings oofSettings) throws IOException {
        while (nextTag(1161) != 3) {
            switch (tag) {
                // status; anything other than 1 stops parsing
                case 1158:
                    mStatus = getValueInt();
                    if (mStatus != 1) {
                        debugOofStatus();
                        return;
                    }
                    break;
                case 1159:
                    parseOofResponse(oofSettings);
                    break;
                default:
                    skipTag();
            }
        }
    }

    private void parseOofResponse(final ExchangeContent.OofSettings oofSettings) throws IOException {
        while (nextTag(1159) != 3) {
            switch (tag) {
                case 1162:
                    // A later tag of the same kind overwrites each field; fields whose tags are
                    // absent keep their earlier values in the shared object.
                    oofSettings.mOofState = getValueInt();
                    break;
                case 1163:
                    oofSettings.mStartTime = getValue();
                    break;
                case 1164:
                    oofSettings.mEndTime = getValue();
                    break;
                case 1165:
                    parseMessage(oofSettings);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    public int getOutOfOfficeStatus() {
        return mStatus;
    }

    private void debugOofStatus() {
    }

    private void parseMessage(final ExchangeContent.OofSettings oofSettings) throws IOException {
        // Defaults for missing tags: enabled 0, body type 0, null message, and reply type -1,
        // which matches no group.
        int enabled = 0;
        int replyType = -1;
        String replyMessage = null;
        int bodyType = 0;
        while (nextTag(1165) != 3) {
            switch (tag) {
                // internal, external known and external unknown recipients
                case 1166:
                case 1167:
                case 1168:
                    // The reply type is the tag itself, so the last of the three recipient tags in
                    // a block picks which group of fields gets the values.
                    replyType = tag;
                    break;
                case 1169:
                    enabled = getValueInt();
                    break;
                case 1170:
                    replyMessage = getValue();
                    break;
                case 1171:
                    String value = getValue();
                    // Only the exact string "HTML" gives body type 1; anything else, including
                    // "html", gives 0.
                    bodyType = (!"HTML".equals(value)) ? 0 : 1;
                    break;
                default:
                    skipTag();
            }
        }
        // strip the cr/lf from the end of the message.
        if (!TextUtils.isEmpty(replyMessage)) {
            // Removes any run of trailing CR/LF pairs: "Away\r\n\r\n" becomes "Away", while a lone
            // trailing "\n" stays.
            replyMessage = replyMessage.replaceAll("(\r\n)*$", "");
        }
        boolean replyTypeUndefined = false;
        // update the oof settings
        switch (replyType) {
            case 1166:
                oofSettings.mInternalReplyMessage = replyMessage;
                oofSettings.mInternalEnabled = enabled;
                oofSettings.mInternalBodyType = bodyType;
                break;
            case 1167:
                oofSettings.mExternalReplyMessage = replyMessage;
                oofSettings.mExternalEnabled = enabled;
                oofSettings.mExternalBodyType = bodyType;
                break;
            case 1168:
                oofSettings.mExternalUnknownReplyMessage = replyMessage;
                oofSettings.mExternalUnknownEnabled = enabled;
                oofSettings.mExternalUnknownBodyType = bodyType;
                break;
            default:
                // With no recipient tag the parsed values are dropped and only a warning is
                // logged.
                replyTypeUndefined = true;
                break;
        }
        if (replyTypeUndefined) {
            LogUtils.warn("SettingsParserOutOfOffice", "reply type in the response is undefined by exchange protocol");
        }
        // Set even when the reply type was undefined, so any message block counts as server
        // support in getOofSettings.
        mIsServerSupport = true;
    }

}
