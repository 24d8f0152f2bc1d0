/*
 * Validates and registers a list of email accounts one at a time on a background thread while
 * showing per-row status in a list. The constructor builds one request per account in a concurrent
 * map keyed by account id and posts a delayed message to `mUiHandler`, which dispatches all
 * queueing, status and dialog work on its thread. `scheduleOrStart` either starts a
 * `ValidatorThread` or, when one is running, flags the request so the next `PROCESS_NEXT_REQUEST`
 * picks it up. A worker checks EAS server settings, rewrites the stored account, adds it to the
 * system `AccountManager` and enables sync, posting status updates and then either the next
 * request or a new-credential dialog whose OK button saves the password and re-runs that account.
 * The hosting activity finishes once the list is empty or every remaining row has been added, and
 * `stopProcessing` must be called on stop so queued messages, the dialog and requests are dropped.
 */
package com.huawei.email.activity.setup.snt;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.android.baseutils.LogUtils;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.mail.Store;
import com.android.email.provider.EmailProvider;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;
import com.android.mail.utils.AccountUtils;
import com.huawei.email.R;
import com.huawei.email.service.AttAccountConfigurationService;
import com.huawei.email.utils.SetupUtil;
import com.huawei.emailcommon.utility.HwUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The same list object is handed to the superclass and kept in `mAccounts`, so the overridden
 * accessors and `removeItem` work on the data the `ArrayAdapter` was built with.
 */
public class ValidateAccountAdapter extends ArrayAdapter<ValidateAccountActivity.ValidateAccount> {
    private static final String TAG = "ValidateAccountAdapter";

    /**
     * Bundle keys for handler messages; `KEY_ACCOUNT_ID` is used by both `UPDATE_UI` and
     * `PROCESS_CURRENT_REQUEST`, while `KEY_PROGRESS_ENABLED` carries the retry button's enabled
     * flag, as written by `sendUiUpdate`.
     */
    private static final String KEY_ACCOUNT_ID = "KEY_ACCOUNT_ID";

    private static final String KEY_MESSAGE = "KEY_MESSAGE";

    private static final String KEY_BUTTON_VISIBILITY = "KEY_BUTTON_VISIBILITY";

    private static final String KEY_PROGRESS_VISIBILITY = "KEY_PROGRESS_VISIBILITY";

    private static final String KEY_PROGRESS_ENABLED = "KEY_PROGRESS_ENABLED";

    /**
     * Message codes handled by `mUiHandler`; each `what` value maps to exactly one handler method
     * in `handleMessage`.
     */
    private static final int PROCESS_CURRENT_REQUEST = 100;

    private static final int PROCESS_NEXT_REQUEST = 101;

    private static final int UPDATE_UI = 102;

    private static final int SHOW_NEW_CREDENTIAL = 103;

    /**
     * The first `PROCESS_NEXT_REQUEST` is posted this many milliseconds after construction.
     */
    private static final int REQUEST_FOR_ACCOUNTS_TIME_DELAY_MS = 500;

    // Results of adding an account to the system
    private static final int ADD_RESULT_CONTINUE = 0;

    /**
     * Every result other than `ADD_RESULT_CREDENTIAL_FAIL` leads the worker to post
     * `PROCESS_NEXT_REQUEST`; `ADD_RESULT_CONTINUE` only passes between the EAS check and the rest
     * of the add sequence.
     */
    private static final int ADD_RESULT_SUCCESS = 1;

    private static final int ADD_RESULT_CREDENTIAL_FAIL = 2;

    private static final int ADD_RESULT_FAIL = 3;

    private static final int ADD_RESULT_SKIP_CURRENT = 4;

    // Result codes of the server settings check
    private static final int ERROR_CODE_NONE = -1;

    /**
     * Values compared with the `validate_result_code` returned by the settings check; any other
     * value not equal to `ERROR_CODE_NONE` is treated as a generic sign-in failure.
     */
    private static final int ERROR_CODE_AUTHENTICATION_FAILED = 5;

    private static final int ERROR_CODE_SECURITY_POLICIES_REQUIRED = 7;

    private static final int ERROR_CODE_SECURITY_POLICIES_UNSUPPORTED = 8;

    private Context mContext;

    private LayoutInflater mInflater;

    private List<ValidateAccountActivity.ValidateAccount> mAccounts = new ArrayList<>();

    private AlertDialog mDialog;

    /**
     * At most one request per account id, because `enQueueRequest` never replaces an existing
     * entry; read by worker checks and cleared from a separate thread, hence the concurrent map.
     */
    private ConcurrentMap<Long, BackgroundValidatorRequest> mRequests;

    /**
     * Holds the most recently started worker.
     */
    private Thread mThread;

    /**
     * Set once by `stopProcessing` and combined with the activity's finishing state in
     * `isActivityStopped`.
     */
    private boolean mIsActivityStopped = false;

    /**
     * Written by the worker thread and read on the handler thread, so it must be volatile for the
     * gate in `scheduleOrStart` to see the worker's reset.
     */
    private volatile boolean mIsProcessingRequest = false;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the adapter; all four message kinds, and the runnables the worker posts, therefore run
     * serially there.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PROCESS_CURRENT_REQUEST:
                    processCurrentRequest(msg);
                    break;
                case PROCESS_NEXT_REQUEST:
                    processNextRequest(msg);
                    break;
                case UPDATE_UI:
                    updateListItemStatus(msg);
                    break;
                case SHOW_NEW_CREDENTIAL:
                    showNewCredentialDialog(msg);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Incremented only through runnables posted to `mUiHandler`, so it is changed on the same
     * thread that reads it in `finishIfNeeded`.
     */
    private int mAddedAccountsCount = 0;

    /**
     * Implemented by the row holder passed to `checkAndUpdateRequest`; the worker sends it as
     * `msg.obj` so status changes reach the row currently bound to that account.
     */
    public interface ValidateAccountCallback {
        void onProgressUpdate(boolean isShowProgressBar);
        void onStatusChanged(String status);
        void changeButtonState(boolean isModifyButtonCanClick, boolean isModifyButtonVisible);
        void onRetryClicked();
    }

    /**
     * With a null context `mContext` and `mInflater` stay null, and the dialog, row inflation and
     * worker all return early.
     */
    public ValidateAccountAdapter(Context context, List<ValidateAccountActivity.ValidateAccount> accounts) {
        super(context, 0, accounts);
        if (context != null) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        mRequests = new ConcurrentHashMap<>();
        mAccounts = accounts;
        buildInitialRequests(accounts);
        startFirstRequestDelayed();
    }

    /**
     * Returns the first flagged request in the map's iteration order, which for
     * `ConcurrentHashMap` is unspecified, so accounts are not necessarily validated in list order.
     */
    private Optional<BackgroundValidatorRequest> computeNextRequest() {
        if (mRequests == null) {
            return Optional.empty();
        }

        Set<Long> accountIdSet = mRequests.keySet();
        BackgroundValidatorRequest request;
        for (long accountId : accountIdSet) {
            request = mRequests.get(accountId);
            if (request != null && request.isScheduled()) {
                return Optional.of(request);
            }
        }

        return Optional.empty();
    }

    /**
     * When no request is flagged the chain stops here and nothing more is posted until a retry or
     * credential dialog posts a new message.
     */
    private void processNextRequest(Message msg) {
        if (isActivityStopped()) {
            return;
        }
        Optional<BackgroundValidatorRequest> nextRequest = computeNextRequest();
        if (!nextRequest.isPresent()) {
            LogUtils.warn(TAG, "processNextRequest return, nextRequest is null.");
            return;
        }

        scheduleOrStart(nextRequest.get());
    }

    /**
     * `Bundle.getLong` yields 0 when the key is absent, and a removed account yields a null
     * request, which `scheduleOrStart` logs and ignores.
     */
    private void processCurrentRequest(Message msg) {
        if (isActivityStopped() || mRequests == null) {
            LogUtils.warn(TAG, "processCurrentRequest, activity is stopped or mRequests is null.");
            return;
        }

        Bundle bundle = msg.getData();
        if (bundle == null) {
            return;
        }

        long accountId = bundle.getLong(KEY_ACCOUNT_ID);
        BackgroundValidatorRequest request = mRequests.get(accountId);
        scheduleOrStart(request);
    }

    /**
     * Keeps at most one worker running. Example: while A validates, a retry on B only flags B;
     * when A's worker posts `PROCESS_NEXT_REQUEST`, `computeNextRequest` finds B and starts it.
     */
    private void scheduleOrStart(BackgroundValidatorRequest request) {
        if (request == null) {
            LogUtils.warn(TAG, "scheduleOrStart, request is null.");
            return;
        }

        if (mIsProcessingRequest) {
            request.markScheduled(true);
        } else {
            request.markScheduled(false);
            // Set while the worker runs, so new requests are flagged instead of starting a second
            // thread. The worker clears it just before it posts its follow-up message.
            mIsProcessingRequest = true;
            mThread = new ValidatorThread(request);
            mThread.start();
        }
    }

    /**
     * Updates the model row first so a later `getView` redraws the right state, then pushes the
     * same values to the row callback if the worker had one.
     */
    private void updateListItemStatus(Message msg) {
        if (isActivityStopped()) {
            LogUtils.warn(TAG, "updateListItemStatus, activity is stopped.");
            return;
        }
        Object callbackObject = msg.obj;
        Bundle bundle = msg.getData();
        if (bundle != null) {
            long accountId = bundle.getLong(KEY_ACCOUNT_ID);
            String status = bundle.getString(KEY_MESSAGE);
            boolean shouldProgressShow = bundle.getBoolean(KEY_PROGRESS_VISIBILITY);
            boolean shouldRetryVisible = bundle.getBoolean(KEY_BUTTON_VISIBILITY);
            boolean shouldRetryEnable = bundle.getBoolean(KEY_PROGRESS_ENABLED);
            setListItemStatus(accountId, status, shouldRetryVisible, shouldRetryEnable);

            if (callbackObject instanceof ValidateAccountCallback) {
                ValidateAccountCallback cb = (ValidateAccountCallback) callbackObject;
                cb.onStatusChanged(status);
                // The callback takes the enabled flag first and the visibility flag second, so the
                // arguments are swapped relative to `setListItemStatus`.
                cb.changeButtonState(shouldRetryEnable, shouldRetryVisible);
                cb.onProgressUpdate(shouldProgressShow);
            }
        }
    }

    /**
     * Linear search by account id that stops at the first match; an empty status keeps the
     * previous text, but the button flags are always applied.
     */
    private void setListItemStatus(long accountId, String status, boolean shouldRetryVisible, boolean shouldRetryEnable) {
        if (mAccounts == null) {
            LogUtils.warn(TAG, "set list item status, mAccounts is null.");
            return;
        }

        int countNum = mAccounts.size();
        for (int i = 0; i < countNum; i++) {
            ValidateAccountActivity.ValidateAccount account = mAccounts.get(i);
            if (account == null || account.getAccount() == null) {
                continue;
            }
            if (accountId != account.getAccount().getId()) {
                continue;
            }

            if (!TextUtils.isEmpty(status)) {
                account.setStatus(status);
            }
            account.setButtonsState(shouldRetryVisible, shouldRetryEnable);
            break;
        }
    }

    /**
     * Expects the failed request as `msg.obj`; any earlier dialog is dismissed first so only one
     * credential dialog is ever showing.
     */
    private void showNewCredentialDialog(Message msg) {
        if (isActivityStopped() || msg == null || mContext == null) {
            return;
        }

        Object payload = msg.obj;
        if (!(payload instanceof BackgroundValidatorRequest)) {
            return;
        }

        dismissDialog();

        if (mInflater == null) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        View layout = mInflater.inflate(R.layout.new_credential_dialog, null);
        EditText accountEmailEditText = (EditText) layout.findViewById(R.id.account_email);
        EditText passwordEditText = (EditText) layout.findViewById(R.id.account_password);
        SetupUtil.setPasswordEyeListener(layout, passwordEditText, true, false);
        final BackgroundValidatorRequest backgroundValidatorRequest = (BackgroundValidatorRequest) payload;
        if (accountEmailEditText == null || passwordEditText == null || backgroundValidatorRequest.mAccount == null) {
            // Without the input views or an account the dialog cannot be filled, so the queue
            // simply moves on.
            mUiHandler.sendEmptyMessage(PROCESS_NEXT_REQUEST);
            return;
        }

        accountEmailEditText.setText(backgroundValidatorRequest.mAccount.getEmailAddress());
        // Not cancelable, so only the buttons close it: Cancel or an empty password skip this
        // account and continue the queue, while OK with a password saves it and re-queues the same
        // account.
        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.account_setup_cant_signin)
                .setView(layout).setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mUiHandler.sendEmptyMessage(PROCESS_NEXT_REQUEST);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (passwordEditText == null || backgroundValidatorRequest == null) {
                            dialog.dismiss();
                            mUiHandler.sendEmptyMessage(PROCESS_NEXT_REQUEST);
                            return;
                        }
                        String password = passwordEditText.getText().toString();
                        if (TextUtils.isEmpty(password)) {
                            dialog.dismiss();
                            mUiHandler.sendEmptyMessage(PROCESS_NEXT_REQUEST);
                            return;
                        }
                        createRetryRequest(backgroundValidatorRequest, password);
                    }
                })
                .create();
        mDialog.show();
    }

    /**
     * A non-activity context relies on the flag alone.
     */
    private boolean isActivityStopped() {
        boolean isStopped = mIsActivityStopped;
        if (mContext instanceof ValidateAccountActivity) {
            isStopped = isStopped | ((ValidateAccountActivity) mContext).isFinishing();
        }
        return isStopped;
    }

    /**
     * Every non-null row gets a request flagged as scheduled, so the delayed first message walks
     * through all accounts; rows whose account is null are dropped by `enQueueRequest`.
     */
    private void buildInitialRequests(List<ValidateAccountActivity.ValidateAccount> accountList) {
        if (accountList == null || mAccounts == null) {
            return;
        }

        int countNum = accountList.size();
        for (int index = 0; index < countNum; index++) {
            if (accountList.get(index) == null) {
                continue;
            }
            enQueueRequest(accountList.get(index).getAccount(), true);
        }
    }

    /**
     * The overrides read `mAccounts`, the same list the superclass holds, and fall back to the
     * superclass only when it is null.
     */
    @Override
    public ValidateAccountActivity.ValidateAccount getItem(int position) {
        if (mAccounts != null) {
            return mAccounts.get(position);
        }
        return super.getItem(position);
    }

    @Override
    public int getCount() {
        if (mAccounts != null) {
            return mAccounts.size();
        }
        return super.getCount();
    }

    @Override
    public int getPosition(ValidateAccountActivity.ValidateAccount item) {
        if (mAccounts != null) {
            return mAccounts.indexOf(item);
        }
        return super.getPosition(item);
    }

    /**
     * Returns `convertView` unchanged (possibly null) when there is no data. Each bind
     * re-registers the holder as the request's callback, so worker updates follow the view
     * currently showing that account.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mAccounts == null) {
            return convertView;
        }

        View view;
        if (convertView == null) {
            if (mInflater == null) {
                if (mContext == null) {
                    return null;
                }
                mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }
            view = mInflater.inflate(R.layout.validate_account_list_item, parent, false);
        } else {
            view = convertView;
        }

        ValidateAccountListItem viewHolder = (ValidateAccountListItem)view.getTag();
        if (viewHolder == null) {
            viewHolder = new ValidateAccountListItem();
        }
        // Runs on every bind, including reused views, so the holder always points at this view's
        // children.
        viewHolder.initViews(view);
        // Update the list item view with data
        final ValidateAccountActivity.ValidateAccount account = mAccounts.get(position);
        // Rows without an account are returned without a tag or listeners.
        if (account == null || account.getAccount() == null) {
            return view;
        }
        final Account acc = account.getAccount();

        view.setTag(viewHolder);

        viewHolder.getEmailView().setText(acc.getEmailAddress());
        viewHolder.onStatusChanged(account.getStatus());
        viewHolder.changeButtonState(account.isButtonsEnabled(), account.isButtonsVisible());

        long id = acc.getId();
        // The id is stored as a `Long` tag and read back by both click handlers; a missing tag
        // becomes -1.
        viewHolder.getRetryButton().setTag(id);
        viewHolder.getRetryButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ValidateAccountAdapter.this.onRetryButtonClick(v);
            };
        });
        viewHolder.getDeleteButton().setTag(id);
        viewHolder.getDeleteButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The position is captured at bind time and used directly by `removeItem` to
                // remove the row.
                ValidateAccountAdapter.this.onDeleteButtonClick(v, account, position);
            };
        });

        // Guarantees that every row displayed has a request and that the request reports to this
        // holder.
        checkAndUpdateRequest(id, acc, viewHolder);
        return view;
    }

    /**
     * Dropping the request first means a later `computeNextRequest` cannot pick the deleted
     * account.
     */
    private void removeItem(ValidateAccountActivity.ValidateAccount validateAccount, int position) {
        if (mRequests != null && validateAccount.getAccount() != null) {
            mRequests.remove(validateAccount.getAccount().getId());
        }

        if (mAccounts == null) {
            return;
        }
        mAccounts.remove(position);
        notifyDataSetChanged();
        finishIfNeeded();
    }

    /**
     * Finishes when the list is empty or every remaining row has been added. Example: 3 accounts,
     * one deleted, two added gives count 2 equal to size 2, so the activity finishes.
     */
    private void finishIfNeeded() {
        if (mAccounts != null && mAccounts.size() > 0 && mAddedAccountsCount != mAccounts.size()) {
            return;
        }

        if (mContext instanceof ValidateAccountActivity) {
            ((ValidateAccountActivity) mContext).finish();
        }
    }

    /**
     * Requests added here are not flagged, so they only run when the user taps retry.
     */
    private void checkAndUpdateRequest(long accountId, Account acc, ValidateAccountCallback accountCallback) {
        // Add a request for an account that has none yet, without scheduling it
        if (mRequests != null && mRequests.get(accountId) == null) {
            enQueueRequest(acc, /* scheduled */false);
        }

        // Update the existing plus the new list item request with the latest
        // view, so that it will be used for updating the UI
        updateRequests(accountId, accountCallback);
    }

    /**
     * An existing entry is kept as is, with its scheduled flag and callback, so repeated binds do
     * not reset queue state.
     */
    private void enQueueRequest(Account acc, boolean scheduled) {
        if (acc == null || mRequests == null) {
            LogUtils.warn(TAG, "enQueueRequest, account or mRequests is null.");
            return;
        }

        BackgroundValidatorRequest request = new BackgroundValidatorRequest(acc, scheduled);
        if (!mRequests.containsKey(acc.getId())) {
            mRequests.put(acc.getId(), request);
        }
    }

    /**
     * A null callback leaves the request's existing callback untouched.
     */
    private void updateRequests(long accountId, ValidateAccountCallback accountCallback) {
        if (accountCallback == null || mRequests == null) {
            return;
        }

        BackgroundValidatorRequest request = mRequests.get(accountId);
        if (request != null) {
            request.setAccountCallback(accountCallback);
        }
    }

    private void startFirstRequestDelayed() {
        mUiHandler.sendEmptyMessageDelayed(PROCESS_NEXT_REQUEST, REQUEST_FOR_ACCOUNTS_TIME_DELAY_MS);
    }

    /**
     * The flag is set first so any handler message or worker step already in flight sees the stop;
     * a running worker is not interrupted but bails at its next `isActivityStopped` check.
     */
    public void stopProcessing() {
        mIsActivityStopped = true;
        dismissDialog();
        clearAllPendingMessages();
        clearRequests();
    }

    private void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Removes every message kind this adapter posts; runnables posted by the worker are not
     * covered by these codes.
     */
    private void clearAllPendingMessages() {
        if (mUiHandler.hasMessages(PROCESS_NEXT_REQUEST)) {
            mUiHandler.removeMessages(PROCESS_NEXT_REQUEST);
        }

        if (mUiHandler.hasMessages(PROCESS_CURRENT_REQUEST)) {
            mUiHandler.removeMessages(PROCESS_CURRENT_REQUEST);
        }

        if (mUiHandler.hasMessages(UPDATE_UI)) {
            mUiHandler.removeMessages(UPDATE_UI);
        }

        if (mUiHandler.hasMessages(SHOW_NEW_CREDENTIAL)) {
            mUiHandler.removeMessages(SHOW_NEW_CREDENTIAL);
        }
    }

    /**
     * Clearing happens on a separate thread, which the concurrent map allows.
     */
    private void clearRequests() {
        new Thread() {
            public void run() {
                if (mRequests != null) {
                    mRequests.clear();
                }
            }
        }.start();
    }

    /**
     * Saves the typed password as the login on the receive host auth. Non-EAS accounts also get
     * the send auth updated; for EAS the receive record is assigned to `mHostAuthSend` before the
     * send auth is fetched and saved. The account is then re-run with its existing row callback.
     */
    private void createRetryRequest(BackgroundValidatorRequest request, String password) {
        Account acc = request.mAccount;
        HostAuth auth = acc.getOrCreateHostAuthRecv(mContext);
        String name = acc.getEmailAddress();
        auth.setLogin(name, password);
        auth.update(mContext, auth.toContentValues());

        if (!acc.isEasAccount(mContext)) {
            auth = acc.getOrCreateHostAuthSend(mContext);
            auth.setLogin(name, password);
            auth.update(mContext, auth.toContentValues());
        } else {
            acc.mHostAuthSend = auth;
            auth = acc.getOrCreateHostAuthSend(mContext);
            auth.update(mContext, auth.toContentValues());
        }

        sendProcessCurrentRequestMsg(acc.getId(), request.getCallBack());
    }

    /**
     * Does nothing beyond logging when the tag is missing, and nothing at all when the request or
     * its callback is absent.
     */
    private void onRetryButtonClick(View v) {
        Object tag = v.getTag();
        long id = (tag instanceof Long) ? (long) tag : -1;

        if (id >= 0 && mRequests != null) {
            BackgroundValidatorRequest request = mRequests.get(id);
            if (request != null) {
                ValidateAccountCallback callback = request.getCallBack();
                if (callback != null) {
                    callback.onRetryClicked();
                    sendProcessCurrentRequestMsg(id, callback);
                }
            }
        } else {
            LogUtils.info(TAG, "Retry failed, no valid account id");
        }
    }

    /**
     * Ids of 0 or less are ignored. The row is removed on the handler thread immediately, while
     * the provider row is deleted on a new background thread.
     */
    private void onDeleteButtonClick(View v, ValidateAccountActivity.ValidateAccount validateAccount, int position) {
        Object tag = v.getTag();
        final long accountId = (tag instanceof Long) ? (long) tag : -1;
        if (accountId <= 0) {
            return;
        }

        removeItem(validateAccount, position);

        Runnable deleteRunnable = new Runnable() {
            public void run() {
                if (mContext != null) {
                    Uri uri = Uri.parse("content://com.android.email.provider/account");
                    mContext.getContentResolver().delete(uri, "_id=\"" + accountId + "\"", null);
                }
            }
        };
        new Thread(deleteRunnable).start();
    }

    /**
     * The callback is refreshed before the message is posted so the worker reports to the current
     * row.
     */
    private void sendProcessCurrentRequestMsg(long accountId, ValidateAccountCallback accountCallback) {
        updateRequests(accountId, accountCallback);
        Message newMessage = mUiHandler.obtainMessage();
        newMessage.what = PROCESS_CURRENT_REQUEST;
        Bundle data = new Bundle(1);
        data.putLong(KEY_ACCOUNT_ID, accountId);
        newMessage.setData(data);
        mUiHandler.sendMessage(newMessage);
    }

    /**
     * A validation request for one account, with the callback of its list item
     */
    private class BackgroundValidatorRequest {
        private final Account mAccount;

        private boolean mIsScheduled = false;

        private ValidateAccountCallback mCallBack;

        /**
         * `scheduled` is true for initial requests and false for those added while binding rows.
         */
        BackgroundValidatorRequest(Account account, boolean scheduled){
            mAccount = account;
            mIsScheduled = scheduled;
        }

        public void setAccountCallback(ValidateAccountCallback callback) {
            mCallBack = callback;
        }

        public void markScheduled(boolean scheduled) {
            mIsScheduled = scheduled;
        }

        public boolean isScheduled() {
            return mIsScheduled;
        }

        /**
         * Two requests are equal only when both carry an account and the account ids match.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof BackgroundValidatorRequest)) {
                return false;
            }

            BackgroundValidatorRequest request = (BackgroundValidatorRequest) obj;
            return (mAccount != null && request.mAccount != null) && (mAccount.getId() == request.mAccount.getId());
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        public ValidateAccountCallback getCallBack() {
            return mCallBack;
        }
    }

    /**
     * One thread is created per started request; it blocks on server and `AccountManager` calls,
     * so it must stay off the handler thread.
     */
    private class ValidatorThread extends Thread {
        private final BackgroundValidatorRequest mReq;

        ValidatorThread(BackgroundValidatorRequest req) {
            super("ValidatorThread");
            this.mReq = req;
        }

        /**
         * The `checking server settings` status shows progress with retry visible but disabled.
         * Success posts `finishIfNeeded` and then the next request, a credential failure posts the
         * dialog with this request, and every other result moves on.
         */
        public void run() {
            if (mContext == null || mReq == null || isActivityStopped()) {
                return;
            }
            ValidateAccountCallback callBack = mReq.getCallBack();

            sendUiUpdate(callBack, mContext.getString(R.string.account_setup_check_server_settings), true, false, true);
            int addResult = addToSystemAccountAndSync(mContext, mReq);
            Message newMessage = mUiHandler.obtainMessage();
            if (addResult == ADD_RESULT_SUCCESS) {
                // `addToSystemAccountAndSync` has already posted the count increment, and
                // runnables on one handler run in posting order, so `finishIfNeeded` sees the
                // updated count.
                mUiHandler.post(new Runnable() {
                    public void run() {
                        finishIfNeeded();
                    }
                });
                newMessage.what = PROCESS_NEXT_REQUEST;
            } else if (addResult == ADD_RESULT_CREDENTIAL_FAIL) {
                newMessage.what = SHOW_NEW_CREDENTIAL;
                newMessage.obj = mReq;
            } else if (addResult == ADD_RESULT_SKIP_CURRENT) {
                newMessage.what = PROCESS_NEXT_REQUEST;
            } else {
                newMessage.what = PROCESS_NEXT_REQUEST;
            }
            // Both flags must be cleared before sending; otherwise the handler's `scheduleOrStart`
            // would still see a running worker, only flag the next request, and the queue would
            // stall.
            mReq.markScheduled(false);
            mIsProcessingRequest = false;
            mUiHandler.sendMessage(newMessage);
        }

        /**
         * Posts a status for this worker's account to the UI thread. callback is the row callback
         * and may be null.
         */
        private void sendUiUpdate(Object callback, String status, boolean shouldProgressShow, boolean shouldRetryEnable, boolean shouldRetryVisible) {
            Message newMessage = mUiHandler.obtainMessage();
            newMessage.what = UPDATE_UI;
            newMessage.obj = callback;
            Bundle data = new Bundle();
            // The id lets `setListItemStatus` find the row even when the callback is null.
            data.putLong(KEY_ACCOUNT_ID, mReq.mAccount.getId());
            data.putString(KEY_MESSAGE, status);
            data.putBoolean(KEY_PROGRESS_VISIBILITY, shouldProgressShow);
            data.putBoolean(KEY_PROGRESS_ENABLED, shouldRetryEnable);
            data.putBoolean(KEY_BUTTON_VISIBILITY, shouldRetryVisible);
            newMessage.setData(data);
            mUiHandler.sendMessage(newMessage);
        }

        /**
         * Sequence: optional EAS server check, delete and prepare the account, commit settings,
         * reload, add to `AccountManager`, count, show success, enable services; stop checks sit
         * between the long steps. Non-EAS accounts skip the server check.
         */
        private int addToSystemAccountAndSync(Context context, final BackgroundValidatorRequest req) {
            if (req == null || req.mAccount == null || req.mAccount.getProtocol(context) == null) {
                return ADD_RESULT_FAIL;
            }

            if (context == null || isActivityStopped()) {
                return ADD_RESULT_FAIL;
            }
            Account acc = req.mAccount;

            if (acc.isEasAccount(context)) {
                int result = addToSystemAccountAndSyncForEas(context, acc, req);
                if (result != ADD_RESULT_CONTINUE) {
                    return result;
                }
            }

            if (isActivityStopped()) {
                return ADD_RESULT_FAIL;
            }

            // This step leaves the in-memory id at -1, so the account is committed as a new
            // record.
            deleteAndPrepareAccount(context, acc);
            if (isActivityStopped()) {
                return ADD_RESULT_FAIL;
            }

            AccountSettingsUtils.commitSettings(context, acc);
            // Reloaded by email address because the in-memory account no longer carries a stored
            // id.
            Account savedAcc = Account.restoreAccountWithAddress(context, acc.getEmailAddress());
            if (savedAcc == null) {
                LogUtils.error(TAG, "addToSystemAccountAndSync save or update accout failed");
                return ADD_RESULT_FAIL;
            }

            if (!addAccountToAccountManager(context, savedAcc)) {
                LogUtils.info(TAG, "add account failed");
                return ADD_RESULT_FAIL;
            }
            // The count is changed on the handler thread so `finishIfNeeded` reads it without
            // racing the worker.
            mUiHandler.post(new Runnable() {
                public void run() {
                    mAddedAccountsCount++;
                }
            });

            sendUiUpdate(req.getCallBack(), context.getString(R.string.account_setup_setup_success), false, false, false);
            setServicesEnable(context, savedAcc);
            return ADD_RESULT_SUCCESS;
        }

        /**
         * Maps the check to a result: no data or an unknown code gives FAIL, auth failure gives
         * CREDENTIAL_FAIL, unsupported policies show the server's message and skip, and
         * `ERROR_CODE_NONE` or policies-required gives CONTINUE. Error statuses hide progress and
         * show an enabled retry button.
         */
        private int addToSystemAccountAndSyncForEas(Context context, Account acc, BackgroundValidatorRequest req) {
            ValidateAccountCallback callBack = req.getCallBack();
            Optional<ErrorData> errorDataOptional = checkEasAccountSettings(context, acc);
            if(!errorDataOptional.isPresent()) {
                sendUiUpdate(callBack, context.getString(R.string.account_setup_cant_signin), false, true, true);
                return  ADD_RESULT_FAIL;
            }
            ErrorData errorData = errorDataOptional.get();
            int errorCode = errorData.getErrorCode();
            if (errorCode != ERROR_CODE_NONE) {
                LogUtils.info(TAG, "error during check settings. errorCode=" + errorCode);
                if (errorCode == ERROR_CODE_AUTHENTICATION_FAILED) {
                    sendUiUpdate(callBack, context.getString(R.string.account_setup_incorrect_credentials), false, true, true);
                    return ADD_RESULT_CREDENTIAL_FAIL;
                } else if (errorCode == ERROR_CODE_SECURITY_POLICIES_REQUIRED) {
                    LogUtils.debug(TAG, "error during check settings. errorCode = SECURITY_POLICIES_REQUIRED");
                } else if (errorCode == ERROR_CODE_SECURITY_POLICIES_UNSUPPORTED) {
                    // The message is null when no policy came back, and `setListItemStatus` then
                    // keeps the previous status text.
                    sendUiUpdate(callBack, errorData.getErrorMessage(), false, true, true);
                    return ADD_RESULT_SKIP_CURRENT;
                } else {
                    sendUiUpdate(callBack, context.getString(R.string.account_setup_cant_signin), false, true, true);
                    return ADD_RESULT_FAIL;
                }
            }
            return ADD_RESULT_CONTINUE;
        }

        /**
         * Deletes the stored account row by its current id, attaches the fetched receive and send
         * host auths and marks the account validated, so `commitSettings` writes a complete
         * record.
         */
        private void deleteAndPrepareAccount(Context context, Account account) {
            Uri uri = Uri.parse("content://com.android.email.provider/account");
            context.getContentResolver().delete(uri, "_id=\"" + account.mId + "\"", null);
            HostAuth hostAuthRecv = account.getOrCreateHostAuthRecv(context);
            HostAuth hostAuthSend = account.getOrCreateHostAuthSend(context);
            account.setIsValidated(true);
            if (hostAuthRecv != null) {
                account.mHostAuthRecv = hostAuthRecv;
                account.mHostAuthSend = hostAuthSend;
            } else {
                HostAuth savedAuth = account.getOrCreateHostAuthRecv(context);
                if (savedAuth != null) {
                    savedAuth.mProtocol = account.getProtocol(context);
                }
            }

            // Clear flag 0x10 and reset the id so the account is saved anew
            account.setFlags(account.getFlags() & ~0x10);
            account.mId = -1L;
        }

        /**
         * Reads the stored preferences by index as email sync, calendar sync and contacts sync;
         * the other two options are passed as false. `getResult` blocks, which is allowed on this
         * worker thread but not on the main thread.
         */
        private boolean addAccountToAccountManager(Context context, Account account) {
            boolean[] syncsInfo = AttAccountConfigurationService.getSyncInfoFromPreference(context, account.getEmailAddress());
            boolean sync = syncsInfo[0];
            boolean syncCalendar = syncsInfo[1];
            boolean syncContacts = syncsInfo[2];
            EmailServiceUtils.AccountSyncOption accountSyncOption =
                    new EmailServiceUtils.AccountSyncOption(sync, syncCalendar, syncContacts, false, false);
            AccountManagerFuture<Bundle> future = EmailServiceUtils.setupAccountManagerAccount(context, account, accountSyncOption, null);
            if (future != null) {
                try {
                    future.getResult();
                } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                    LogUtils.error(TAG, "Exception while adding account to AccountManager");
                    return false;
                }
                return true;
            }

            // No future means the account was not handed to `AccountManager`, so it counts as a
            // failure.
            return false;
        }

        /**
         * Starts provider services and a sync for the reloaded account; the logged name goes
         * through `HwUtils.convertAddress` rather than being logged as is.
         */
        private void setServicesEnable(Context context, Account savedAcc) {
            EmailProvider.setServicesEnabledAsync(context);
            AccountUtils.syncAccount(context.getApplicationContext(), savedAcc);
            LogUtils.info(TAG, "Added account " + HwUtils.convertAddress(savedAcc.getDisplayName()));
        }

        /**
         * Non-EAS accounts get `ERROR_CODE_NONE` without contacting a server. For EAS, a missing
         * result code reads as 0 from the bundle, which matches no known code and ends as FAIL;
         * the returned protocol version is stored on the account, and an exception or null bundle
         * yields empty.
         */
        private Optional<ErrorData> checkEasAccountSettings(Context context, Account acc) {
            if (context == null || acc == null || isActivityStopped()) {
                return Optional.empty();
            }

            if (acc.isEasAccount(context)) {
                try {
                    Store store = Store.getInstance(acc, context);
                    Bundle bundle = store.checkSettings();
                    if (bundle != null) {
                        int errorCode = bundle.getInt("validate_result_code");
                        acc.mProtocolVersion = bundle.getString("validate_protocol_version");
                        Policy policy = (Policy) bundle.getParcelable("validate_policy_set");
                        String errorMessage = null;
                        if (policy != null) {
                            errorMessage = context.getString(R.string.account_setup_failed_security_policies_unsupported, policy.mProtocolPoliciesUnsupported);
                        }
                        return Optional.of(new ErrorData(errorCode, errorMessage));
                    } else {
                        return Optional.empty();
                    }
                } catch (Exception e) {
                    LogUtils.error(TAG, "exception when doing account check settings");
                    return Optional.empty();
                }
            } else {
                return Optional.of(new ErrorData(ERROR_CODE_NONE, null));
            }
        }

        /**
         * Pairs the check's result code with an optional display message, which is set only when a
         * policy came back.
         */
        private class ErrorData {
            private String mErrorMessage;
            private int mErrorCode;

            ErrorData(int errorCode, String errorMessage) {
                this.mErrorCode = errorCode;
                this.mErrorMessage = errorMessage;
            }

            public String getErrorMessage() {
                return mErrorMessage;
            }

            public int getErrorCode() {
                return mErrorCode;
            }
        }
    }
}
