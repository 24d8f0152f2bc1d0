package com.android.exchange.adapter;

import com.android.baseutils.LogUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses the Settings response to a DeviceInformation Set; true when the server accepted it.
 */
public class SettingsParser extends Parser {
    private int mStatus = -1;

    public SettingsParser(InputStream in) throws IOException {
        super(in);
    }

    @Override
    public boolean parse() throws IOException {
        if (nextTag(START_DOCUMENT) != 1157) { // Settings
            throw new EasParserException("Settings response expected");
        }
        while (nextTag(START_DOCUMENT) != END_DOCUMENT) {
            if (tag == 1158) { // Status, of the command or of the DeviceInformation Set
                int status = getValueInt();
                if (mStatus == -1 || status != 1) {
                    mStatus = status;
                }
            } else if (tag == 1174 || tag == 1160) { // DeviceInformation, Set: step in
                continue;
            } else {
                skipTag();
            }
        }
        LogUtils.info("SettingsParser", "Settings status %d", mStatus);
        return mStatus == 1;
    }
}
