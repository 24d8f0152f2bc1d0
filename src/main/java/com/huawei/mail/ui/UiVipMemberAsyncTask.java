/*
 * Runs one VIP-member operation off the main thread, chosen by the operate code given to the
 * constructor: 0 looks up a member by address, 1 saves one and 2 deletes one. doInBackground
 * writes the outcome into the slot of a three-element array that matches the code and leaves the
 * other slots null. onPostExecute then runs on the main thread: it announces a non-null save or
 * delete result through TalkBack and passes the array and the code to the Callback.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.huawei.email.R;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.mail.providers.UiVipMember;

public class UiVipMemberAsyncTask extends AsyncTask<Void, Void, Object[]> {
    private int mOperate;

    private String mAddress;

    private String mDisplayName;

    private Context mContext;

    private Callback mCallback;

    public UiVipMemberAsyncTask(Context context, Callback callback, int operate, String address,
            String displayName) {
        mContext = context;
        mCallback = callback;
        mOperate = operate;
        mAddress = address;
        mDisplayName = displayName;
    }

    @Override
    protected Object[] doInBackground(Void... params) {
        // 0:uiVipMemberUri, 1:saveResult, 2:deleteResult
        Object[] result = {null, null, null};
        // An empty or null address skips every operation, and onPostExecute still hands the
        // all-null array to the callback.
        if (TextUtils.isEmpty(mAddress)) {
            return result;
        }
        switch (mOperate) {
            case 0:
                UiVipMember uiVipMember =
                        UiVipMember.findUiVipMemberByAddress(mContext, mAddress);
                if (uiVipMember != null) {
                    result[0] = uiVipMember.getUri();
                }
                return result;
            case 1:
                result[1] = UiVipMember.saveUiVipMember(mContext, mAddress, mDisplayName);
                return result;
            case 2:
                result[2] = UiVipMember.deleteUiVipMemberByAddress(mContext, mAddress);
                return result;
            default:
                return result;
        }
    }

    @Override
    protected void onPostExecute(Object[] result) {
        switch (mOperate) {
            case 1:
                // The announcement depends only on the save slot being non-null, and the string is
                // read through mContext, hence both checks.
                if (mContext != null && result[1] != null) {
                    AccessibilityUtils.sendTalkBackEventWithoutInterrupt(mContext,
                            mContext.getString(R.string.conversation_view_added_vip_tips));
                }
                break;
            case 2:
                if (mContext != null && result[2] != null) {
                    AccessibilityUtils.sendTalkBackEventWithoutInterrupt(mContext,
                            mContext.getString(R.string.conversation_view_removed_vip_tips));
                }
                break;
            default:
                break;
        }
        if (mCallback == null) {
            return;
        }
        mCallback.onOperateVipMemberFinished(result, mOperate);
        super.onPostExecute(result);
        // The context and callback are released only after a callback has been served, because the
        // early return above skips this.
        mContext = null;
        mCallback = null;
    }

    public interface Callback {
        /**
         * Callback when operation is finished
         *
         * @param result Results of the operation, indexed by operate
         * @param operate Current operate
         */
        void onOperateVipMemberFinished(Object[] result, int operate);
    }
}
