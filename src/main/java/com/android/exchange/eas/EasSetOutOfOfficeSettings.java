/*
 * Builds and sends an Exchange Settings command that writes the user's out-of-office
 * configuration, then parses the server's reply. getRequestEntity turns the held OofSettings into
 * a WBXML tree with one reply-message block per audience. handleResponse reads the answer with
 * SettingsParserOutOfOffice and caches the status it reports in mSetStatus, which getOofSetResult
 * exposes afterwards. getOofBodyType maps the stored integer body types onto the strings the
 * request carries.
 */
package com.android.exchange.eas;

import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.provider.Account;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.adapter.SettingsParserOutOfOffice;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;

/**
 * Performs an Exchange Settings request to set the out of office settings of the user.
 */
public class EasSetOutOfOfficeSettings extends EasOperation {
    /**
     * Settings to write; they are dereferenced without a null check when the request entity is
     * built, so they must be non-null by then.
     */
    private ExchangeContent.OofSettings mData;
    /**
     * Holds the status from the last parsed reply; it stays at the int default of 0 until a 200
     * response is parsed, and a non-200 reply leaves any earlier value unchanged.
     */
    private int mSetStatus; // Cached status.

    public EasSetOutOfOfficeSettings(Context context, Account account, ExchangeContent.OofSettings data) {
        super(context, account);
        mData = data;
    }

    // Numeric arguments are WBXML tag ids of the Settings code page.
    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        Serializer s = new Serializer();
        s.start(1157)
            .start(1161)
                .start(1160)
                    .data(1162, Integer.toString(mData.mOofState));
                    
                    // Start and end times are only sent for the time based state
                    if ((!TextUtils.isEmpty(mData.mStartTime)) && (mData.mOofState == 2))  {
                        // With state 2 and a start time but an empty end time, only the start time
                        // is written; without a start time neither time is written, even in state
                        // 2.
                        s.data(1163, mData.mStartTime);
                        if (!TextUtils.isEmpty(mData.mEndTime)) {
                            s.data(1164, mData.mEndTime);
                        }
                    }
                    // Internal reply message
                    if (mData.mInternalEnabled != 0) {
                        // The whole internal block is omitted when mInternalEnabled is 0, whereas
                        // the two external blocks below are always written with their enabled flag
                        // as it is, including 0.
                        s.start(1165);
                            s.tag(1166);
                            s.data(1169, Integer.toString(mData.mInternalEnabled));
                            if (!TextUtils.isEmpty(mData.mInternalReplyMessage)) {
                                s.data(1170, mData.mInternalReplyMessage);
                                s.data(1171, getOofBodyType(mData.mInternalBodyType));
                            } else {
                                // An empty or null message still sends an empty message element
                                // with body type Text, so every written block carries the same
                                // three children.
                                s.data(1170, "");
                                s.data(1171, getOofBodyType(0));
                            }
                        s.end();
                    }

                    // Reply message for known external senders
                    s.start(1165);
                        s.tag(1167);
                        s.data(1169, Integer.toString(mData.mExternalEnabled));
                        if (!TextUtils.isEmpty(mData.mExternalReplyMessage)) {
                            s.data(1170, mData.mExternalReplyMessage);
                            s.data(1171, getOofBodyType(mData.mExternalBodyType));
                        } else {
                            s.data(1170, "");
                            s.data(1171, getOofBodyType(0));
                        }
                    s.end();

                    // Reply message for unknown external senders
                    s.start(1165);
                        s.tag(1168);
                        s.data(1169, Integer.toString(mData.mExternalUnknownEnabled));
                        if (!TextUtils.isEmpty(mData.mExternalUnknownReplyMessage)) {
                            s.data(1170, mData.mExternalUnknownReplyMessage);
                            s.data(1171, getOofBodyType(mData.mExternalUnknownBodyType));
                        } else {
                            s.data(1170, "");
                            s.data(1171, getOofBodyType(0));
                        }
                    s.end();

                // These ends close, in reverse order, the three elements opened at the top; the
                // last one closes the outermost element before done() finishes the document.
                s.end();
            s.end()
        .end()
        .done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        final int status = response.getStatus();
        if (status == HttpStatus.SC_OK) {
            final InputStream is = response.getInputStream();
            try {
                // A false return and a thrown IOException both fall through to the -99 return, and
                // the finally block closes the stream in every case.
                SettingsParserOutOfOffice sp = new SettingsParserOutOfOffice(is, false);
                boolean result = sp.parse();
                // The status is cached before the result is checked, so getOofSetResult reports it
                // even when parse returns false.
                mSetStatus = sp.getOutOfOfficeStatus();
                if (result) {
                    return 1;
                } else {
                    LogUtils.error("EasSettingsOOF", "Failure to parse OOF Set Result");
                }
            } catch (IOException e) {
                LogUtils.error("EasSettingsOOF", "IOException while setting OOF settings");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ie) {
                        LogUtils.error("EasSettingsOOF", "Failed to Close EasResponse in getOofSettings");
                    }
                }
            }
        } else {
            LogUtils.debug("EasSettingsOOF", "Failure to parse OOF Set %d", status);
        }
        // Reached for non-200 replies, failed parses and caught IOExceptions; 1 is returned only
        // when a 200 reply parses successfully.
        return -99;
    }

    /**
     * Out of office settings Set status
     * @return the OofStatus Returns the OofStatus status value.
    */
    public int getOofSetResult() {
        return mSetStatus;
    }

    /**
     * Converting the out of office body type of integer to string Text or HTML.
     * @param bodyType the body type.
     * @return the string value of body type.
     */
    public static String getOofBodyType(int bodyType) {
        // Only 1 maps to HTML; 0, 2 or any other value, including the 0 passed for empty messages,
        // yields Text.
        return (bodyType == 1) ? "HTML" : "Text";
    }

    @Override
    protected String getCommand() {
        return "Settings";
    }
}
