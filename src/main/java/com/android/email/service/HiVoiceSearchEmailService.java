/*
 * Answers voice-assistant email searches over a Messenger. The handler runs on its own
 * HandlerThread and checks each request. A background task then queries the content resolver for
 * matching messages and turns the rows into a card JSON. Both paths end in replyToHiVoiceMessage,
 * which wraps a spoken tip and the optional card into a reply Message sent to the caller's
 * replyTo. Requests blocked by the app lock, or made with no account, get a reply without a card
 * straight from the handler. onCreate must run before onBind, because the Messenger that onBind
 * returns is built there.
 */
package com.android.email.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.AccountUtils;
import com.android.mail.utils.Utils;
import com.android.mail.widget.WidgetService;
import com.huawei.email.R;
import com.huawei.email.utils.SearchUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hi Voice Search Email Service
 *
 */
public class HiVoiceSearchEmailService extends Service {

    private HandlerThread mHandlerThread;

    private HiVoiceHandler mHiVoiceHandler;

    private Messenger mMessenger;

    /**
     * Tip strings are read once, when the class is initialized. Each array must be non-empty,
     * because generateSalt picks an index with nextInt(length).
     */
    private static String[] sNoHaveEmailArrayTip = HwUtils.getAppContext().getResources()
            .getStringArray(R.array.hi_voice_no_have_email);

    private static String[] sHaveOneEmailArrayTip = HwUtils.getAppContext().getResources()
            .getStringArray(R.array.hi_voice_have_one_email);

    private static String[] sSeveralEmailArrayTip = HwUtils.getAppContext().getResources()
            .getStringArray(R.array.hi_voice_several_email);

    /**
     * The constructor copies replyTo, arg1 and arg2 out of the incoming Message. The Looper
     * recycles a Message once handleMessage returns, and this task runs later on the AsyncTask
     * executor.
     */
    private static class HiVoiceSearchTask extends AsyncTask<Void, Void, Void> {

        private final ContentResolver resolver;

        private final String keyword;

        private final String cardId;

        private final String cardUrl;

        private final Messenger replyTo;

        private final int arg1;

        private final int arg2;

        private Cursor cursor;

        /**
         * Constructor of HiVoiceSearchTask
         *
         * @param resolver The content resolver
         * @param keyword The keyword that searched in
         * @param cardId The card Id
         * @param cardUrl The card url
         * @param message Message object
         */
        private HiVoiceSearchTask(ContentResolver resolver, String keyword, String cardId,
                String cardUrl, Message message) {
            this.resolver = resolver;
            this.keyword = keyword;
            this.cardId = cardId;
            this.cardUrl = cardUrl;
            replyTo = message.replyTo;
            arg1 = message.arg1;
            arg2 = message.arg2;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Uri uri = SearchUtil.buildHiVoiceSearchUri(keyword);
            // A null projection returns all columns, and fillCardDatas reads them by index, so the
            // provider's column order must match those indexes. A null cursor ends the task
            // without building or sending anything.
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    replyToHiVoiceMessage(replyTo, arg1, arg2, cardId, cardUrl,
                            fillCardDatas(cursor, cardId, cardUrl));
                } finally {
                    // Closing in finally releases the cursor even when building the card or
                    // sending the reply throws.
                    cursor.close();
                }
            }
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.info("HiVoiceSearchEmailService", "onBind->action is " + LogUtils.getActionFromIntent(intent));
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.debug("HiVoiceSearchEmailService", "onUnbind->action is " + LogUtils.getActionFromIntent(intent));
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        LogUtils.info("HiVoiceSearchEmailService", "onCreate");
        super.onCreate();
        mHandlerThread = new HandlerThread("HiVoiceSearchEmailService");
        // The thread must be started before getLooper is called, so that a looper exists for the
        // handler; the Messenger then delivers every incoming message onto that thread.
        mHandlerThread.start();
        mHiVoiceHandler = new HiVoiceHandler(mHandlerThread.getLooper());
        mMessenger = new Messenger(mHiVoiceHandler);
    }

    @Override
    public void onDestroy() {
        LogUtils.info("HiVoiceSearchEmailService", "onDestroy");
        super.onDestroy();
        // Quitting stops the looper, so messages still queued for the handler are not processed.
        if (mHandlerThread.isAlive()) {
            mHandlerThread.quit();
        }
        mHandlerThread = null;
        mHiVoiceHandler = null;
    }

    private class HiVoiceHandler extends Handler {

        private HiVoiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message code 272 is handled, and the reply reuses the same code.
            if (msg.what != 272) {
                return;
            }
            // The report is made for every code-272 request, before its data is checked.
            EmailBigDataReport.reportData(1126, "");
            Bundle bundle = msg.getData();
            // A request without data gets no reply.
            if (bundle == null) {
                return;
            }
            // The app lock and a missing account both reply with a null card;
            // replyToHiVoiceMessage tells the two apart by checking the lock again.
            if (WidgetService.isAppLocked(HwUtils.getAppContext())) {
                LogUtils.info("HiVoiceSearchEmailService", "Email app is set app locker.");
                replyToHiVoiceMessage(msg.replyTo, msg.arg1, msg.arg2, null, null, null);
            } else if (AccountUtils.getAccounts(HiVoiceSearchEmailService.this).length < 1) {
                replyToHiVoiceMessage(msg.replyTo, msg.arg1, msg.arg2, null, null, null);
            } else {
                String jsonParam = bundle.getString("callParams");
                // callParams must hold keyword, cardId and cardUrl. getString throws JSONException
                // if any of them is absent, and then the error is only logged: no search runs and
                // no reply is sent.
                if (jsonParam != null) {
                    try {
                        JSONObject object = new JSONObject(jsonParam);
                        String keyword = object.getString("keyword");
                        String cardId = object.getString("cardId");
                        String cardUrl = object.getString("cardUrl");
                        // The query and the reply run off the handler thread, which leaves the
                        // handler free for the next request.
                        new HiVoiceSearchTask(getContentResolver(), keyword, cardId, cardUrl,
                                msg).execute();
                        LogUtils.info("HiVoiceSearchEmailService", "handleMessage keyword -> " + keyword);
                    } catch (JSONException e) {
                        LogUtils.warn("HiVoiceSearchEmailService", "handleMessage JSONException -> " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Builds {cardId, cardUrl, cardParams: {items: [...]}} with one item per cursor row. A row
     * that fails to convert is dropped and the other rows are kept.
     */
    private static JSONObject fillCardDatas(Cursor cursor, String cardId, String cardUrl) {
        JSONArray itemArray = new JSONArray();
        while (cursor.moveToNext()) {
            try {
                JSONObject item = new JSONObject();
                item.put("senderName", cursor.getString(4));
                item.put("title", cursor.getString(1));
                item.put("content", cursor.getString(5));
                item.put("date", Utils.convertTimeToBeDetailer(HwUtils.getAppContext(),
                        cursor.getLong(6), R.string.time_drawn, R.string.time_night));
                // readStatus is true only when column 7 equals 1; 0 or any other value gives
                // false.
                item.put("readStatus", (cursor.getInt(7) == 1) ? true : false);
                // columns: 2 = account id, 3 = mailbox id, 0 = message id
                item.put("finalLink", SearchUtil.buildHiVoiceSearchDetailUri(cursor.getLong(2),
                        cursor.getLong(3), cursor.getLong(0)));
                itemArray.put(item);
            } catch (JSONException e) {
                LogUtils.warn("HiVoiceSearchEmailService", "fillCardDatas 1 JSONException -> " + e.getMessage());
            }
        }
        JSONObject object = new JSONObject();

        try {
            object.put("cardId", cardId);
            object.put("cardUrl", cardUrl);
            JSONObject cardParams = new JSONObject();
            cardParams.put("items", itemArray);
            // A button linking into the app is added only when exactly 15 items were built: 15
            // rows give the button, 14 or 16 do not.
            if (itemArray.length() == 15) {
                JSONObject buttonObject = new JSONObject();
                buttonObject.put("buttonText", HwUtils.getAppContext().getResources()
                        .getStringArray(R.array.hi_voice_enter_email_tip)[0]);
                buttonObject.put("finalLink", "hivoice://email-app.com/email");
                JSONArray buttonArray = new JSONArray();
                buttonArray.put(buttonObject);
                cardParams.put("buttonLinkArray", buttonArray);
            }
            object.put("cardParams", cardParams);
        } catch (JSONException e) {
            LogUtils.warn("HiVoiceSearchEmailService", "fillCardDatas 2 JSONException -> " + e.getMessage());
        }
        return object;
    }

    /**
     * Returns a uniform index from 0 to validNum - 1, taken from the strong SecureRandom; for
     * validNum 3 it returns 0, 1 or 2. If no strong algorithm exists, it returns 0, which selects
     * the first tip.
     */
    private static int generateSalt(int validNum) {
        int salt = 0;
        try {
            salt = SecureRandom.getInstanceStrong().nextInt(validNum);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.warn("HiVoiceSearchEmailService", "generateSalt -> NoSuchAlgorithmException");
        }
        return salt;
    }

    private static void replyToHiVoiceMessage(Messenger replyTo, int arg1, int arg2,
                                              String cardId, String cardUrl, JSONObject object) {
        // The reply echoes arg1 and arg2 so the caller can match it to its request.
        Message msg = Message.obtain(null, 272, arg1, arg2);
        try {
            JSONObject replyObject = new JSONObject();
            replyObject.put("errorCode", 0);
            replyObject.put("isFinish", true);
            // A non-null object comes from a search. One item draws a one-email tip and two or
            // more draw a several-email tip, and both include the card; zero items draw a no-email
            // tip and send no card.
            if (object != null) {
                int replyArrayLength;
                String replyTip;
                JSONObject cardParams = object.getJSONObject("cardParams");
                JSONArray replyArray = cardParams.getJSONArray("items");
                if (replyArray.length() > 0) {
                    if (replyArray.length() == 1) {
                        replyArrayLength = sHaveOneEmailArrayTip.length;
                        replyTip = sHaveOneEmailArrayTip[generateSalt(replyArrayLength)];
                    } else {
                        replyArrayLength = sSeveralEmailArrayTip.length;
                        replyTip = sSeveralEmailArrayTip[generateSalt(replyArrayLength)];
                    }
                    replyObject.put("responseText", replyTip);
                    replyObject.put("ttsText", replyTip);
                    replyObject.put("cardId", cardId);
                    replyObject.put("cardUrl", cardUrl);
                    // cardParams carries the whole card object serialized as a string, not as a
                    // nested JSON object.
                    replyObject.put("cardParams", object.toString());
                } else {
                    replyArrayLength = sNoHaveEmailArrayTip.length;
                    replyTip = sNoHaveEmailArrayTip[generateSalt(replyArrayLength)];
                    replyObject.put("responseText", replyTip);
                    replyObject.put("ttsText", replyTip);
                }
            } else {
                // A null object means the handler refused the request, so the app-lock check here
                // chooses between the lock tip and the login tip.
                if (WidgetService.isAppLocked(HwUtils.getAppContext())) {
                    String replyTip = HwUtils.getAppContext().getResources()
                            .getStringArray(R.array.hi_voice_applocked_tip)[0];
                    replyObject.put("responseText", replyTip);
                    replyObject.put("ttsText", replyTip);
                } else {
                    String replyTip = HwUtils.getAppContext().getResources()
                            .getStringArray(R.array.hi_voice_login_tip)[0];
                    replyObject.put("responseText", replyTip);
                    replyObject.put("ttsText", replyTip);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("serviceReply", replyObject.toString());
            msg.setData(bundle);
        } catch (JSONException e) {
            LogUtils.warn("HiVoiceSearchEmailService", "replyToHiVoiceMessage JSONException -> " + e.getMessage());
        }
        // The message is sent even when building the JSON failed; in that case it carries no data
        // bundle.
        try {
            replyTo.send(msg);
        } catch (RemoteException e) {
            LogUtils.warn("HiVoiceSearchEmailService", "replyToHiVoiceMessage RemoteException -> " + e.getMessage());
        }
    }
}
