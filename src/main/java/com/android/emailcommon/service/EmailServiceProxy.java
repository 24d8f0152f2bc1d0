/*
 * Forwards each email-service call over a bound binder by wrapping it in a ProxyTask and handing
 * it to the inherited setTask. onConnected turns the binder into mService, and every task body
 * calls through it. Methods that return a value store it in the shared mReturn from inside the
 * task, call waitForCompletion, then read mReturn. A null result maps to a per-method default: 0,
 * false, null, a result-code Bundle or 35. Void methods either queue the task and return at once
 * or also wait, and many entry points first run the AIDL permission check against the context's
 * package manager.
 */
package com.android.emailcommon.service;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.TempDirectory;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;
import com.huawei.emailcommon.eas.ParcelableGalData;
import com.huawei.emailcommon.utility.HwUtils;

/**
 * EmailServiceProxy forwards IEmailService calls to the bound email service.  It is constructed
 * similarly to the ServiceProxy on which it is based.
 */
public class EmailServiceProxy extends ServiceProxy implements IEmailService {

    /**
     * Result slot shared by every value-returning method. Only task bodies write it, and the
     * caller reads it after waitForCompletion, so it holds whatever the last assigning task
     * stored.
     */
    private Object mReturn;
    /**
     * Set in onConnected and used by every task body, so tasks depend on the connection having
     * been made first.
     */
    private IEmailService mService;

    public EmailServiceProxy(Context _context, Class<?> klass) {
        // Targets the service class klass with an explicit Intent built from the same context.
        super(_context, new Intent(_context, klass));
        // Both constructors register the context with TempDirectory before any call is proxied.
        TempDirectory.setTempDirectory(_context);
    }

    public EmailServiceProxy(Context _context, Intent _intent) {
        // Uses the caller-supplied Intent as given to reach the service.
        super(_context, _intent);
        TempDirectory.setTempDirectory(_context);
    }

    @Override
    public void onConnected(IBinder binder) {
        // asInterface wraps the raw binder as an IEmailService that every later ProxyTask calls
        // through.
        mService = IEmailService.Stub.asInterface(binder);
    }

    @Override
    public int getApiLevel() {
        // The permission check runs directly in the calling method, before the task is handed to
        // setTask.
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->getApiLevel");
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                mReturn = mService.getApiLevel();
            }
        }, "getApiLevel");

        waitForCompletion();
        // A null result maps to API level 0; otherwise the boxed Integer is unboxed.
        return mReturn == null ? 0 : (Integer) mReturn;
    }
    @Override
    public void loadAttachment(final IEmailServiceCallback cb, final long accountId,
            final long attachmentId, final boolean background) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy->loadAttachment()");
        // loadAttachment returns without waiting, so a RemoteException from the service is handled
        // inside the task instead of reaching the caller.
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                try {
                    mService.loadAttachment(cb, accountId, attachmentId, background);
                } catch (RemoteException e) {
                    // If the caller is disconnected, we'll get a RemoteException here
                    try {
                        if (cb != null) {
                            // The caller's callback still hears of the failure: status 21 is
                            // reported for attachmentId, with -1 and 0 passed as the other two
                            // arguments.
                            cb.loadAttachmentStatus(-1L, attachmentId, 21, 0);
                        }
                    } catch (RemoteException e1) {
                        LogUtils.error("EmailServiceProxy", "loadAttachment " + e1.toString());
                    }
                }
            }
        }, "loadAttachment");
    }
    @Override
    @Deprecated
    public void startSync(final long mailboxId, final boolean userRequest,
            final int deltaMessageCount) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->startSync");
        setTask(new ProxyTask() {

            @Override
            public void run() throws RemoteException {
                // Marked deprecated but still forwarded unchanged.
                mService.startSync(mailboxId, userRequest, deltaMessageCount);
            }
        }, "startSync");
    }

    @Override
    public void stopSync(final long mailboxId) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->stopSync");
        setTask(new ProxyTask() {

            @Override
            public void run() throws RemoteException {
                mService.stopSync(mailboxId);
            }
        }, "stopSync");
    }

    @Override
    public Bundle validate(final HostAuth hostAuth) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy.validate()");
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                try {
                    mReturn = mService.validate(hostAuth);
                } catch (RemoteException ex) {
                    LogUtils.warn("EmailServiceProxy", "validate->ex:" + ex.getMessage());
                    // A failed binder call becomes a Bundle with result code 0, so the caller gets
                    // a coded result rather than falling into the null branch below.
                    Bundle connectErr = new Bundle();
                    connectErr.putInt("validate_result_code", 0);
                    mReturn = connectErr;
                }
            }
        }, "validate");

        waitForCompletion();

        // mReturn is null when no task stored a result before waitForCompletion returned; that
        // case is reported as code 104, which the log names CHECK_TIMEOUT.
        if (mReturn == null) {
            LogUtils.warn("EmailServiceProxy", "validate->mReturn is null, return CHECK_TIMEOUT");
            Bundle checkTimeOut = new Bundle();
            checkTimeOut.putInt("validate_result_code", 104);
            return checkTimeOut;
        } else {
            final Bundle valBundle = (Bundle) mReturn;
            // The class loader must be set before parcelable Policy values are read from the
            // Bundle, or unmarshalling them can fail with a class-not-found error.
            valBundle.setClassLoader(Policy.class.getClassLoader());
            LogUtils.verbose("EmailServiceProxy", "validate returns " +
                    valBundle.getInt("validate_result_code"));
            return valBundle;
        }
    }

    @Override
    public Bundle validateExWithBundle(final Bundle params) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy.validateExWithBundle()");
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                try {
                    mReturn = mService.validateExWithBundle(params);
                } catch (RemoteException ex) {
                    LogUtils.warn("EmailServiceProxy", "validateExWithBundle->ex:" + ex.getMessage());
                    // Same handling as validate: a binder failure yields result code 0.
                    Bundle connectErr = new Bundle();
                    connectErr.putInt("validate_result_code", 0);
                    mReturn = connectErr;
                }
            }
        }, "validateExWithBundle");

        waitForCompletion();

        // Same null-to-104 mapping as validate.
        if (mReturn == null) {
            LogUtils.warn("EmailServiceProxy", "validateExWithBundle->mReturn is null, return CHECK_TIMEOUT");
            Bundle checkTimeOut = new Bundle();
            checkTimeOut.putInt("validate_result_code", 104);
            return checkTimeOut;
        } else {
            final Bundle valBundle = (Bundle) mReturn;
            valBundle.setClassLoader(Policy.class.getClassLoader());
            LogUtils.verbose("EmailServiceProxy", "validateExWithBundle returns " +
                    valBundle.getInt("validate_result_code"));
            return valBundle;
        }
    }

    @Override
    public Bundle autoDiscover(final String emailAddress, final String login,
            final String password) throws RemoteException {
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                mReturn = mService.autoDiscover(emailAddress, login, password);
            }
        }, "autoDiscover");

        waitForCompletion();
        // Unlike validate, a missing result is passed back as null, so callers must null-check it.
        if (mReturn == null) {
            return null;
        }
        final Bundle bundle = (Bundle) mReturn;
        // The HostAuth loader lets the caller read parcelable HostAuth entries from the Bundle.
        bundle.setClassLoader(HostAuth.class.getClassLoader());
        LogUtils.verbose("EmailServiceProxy", "autoDiscover returns " +
                bundle.getInt("autodiscover_error_code"));
        return bundle;
    }

    @Override
    public IBinder asBinder() {
        // The interface is used directly, so there is no binder to return.
        return null;
    }

    @Override
    public void updateFolderList(final long accountId) throws RemoteException {
        // Queued without waitForCompletion, so the method returns before the service has run the
        // task.
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                mService.updateFolderList(accountId);
            }
        }, "updateFolderList");
    }

    @Override
    public void hostChanged(final long accountId) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->hostChanged");
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mService.hostChanged(accountId);
            }
        }, "hostChanged");
    }

    @Override
    public void sendMeetingResponse(final long messageId, final int response)
            throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "sendMeetingResponse()");
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mService.sendMeetingResponse(messageId, response);
            }
        }, "sendMeetingResponse");
    }

    @Override
    public void sendUserEditedMeetingResponse(final long messageId, final int response,
            final String userResponse) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "sendUserEditedMeetingResponse()");
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mService.sendUserEditedMeetingResponse(messageId, response, userResponse);
            }
        }, "sendUserEditedMeetingResponse");
    }

    @Override
    public void loadMore(final long messageId) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->loadMore");
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mService.loadMore(messageId);
            }
        }, "startSync");
    }

    @Override
    public void deleteAccountPIMData(final String emailAddress) throws RemoteException {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mService.deleteAccountPIMData(emailAddress);
            }
        }, "deleteAccountPIMData");
    }

    @Override
    public int searchMessages(final long accountId, final SearchParams searchParams,
            final long destMailboxId) throws RemoteException {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.searchMessages(accountId, searchParams, destMailboxId);
            }
        }, "searchMessages");
        // 0 is returned for a null result and cannot be told apart from a real count of zero.
        waitForCompletion();
        return mReturn == null ? 0 : (Integer) mReturn;
    }

    @Override
    public int searchMessagesEx(final long accountId, final SearchParams searchParams,
            final long destMailboxId) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->searchMessagesEx");
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.searchMessagesEx(accountId, searchParams, destMailboxId);
            }
        }, "searchMessagesEx");
        waitForCompletion();
        return mReturn == null ? 0 : (Integer) mReturn;
    }

    @Override
    public int searchMessagesExWithBundle(final long accountId, final long destMailboxId,
            final Bundle params) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->searchMessagesExWithBundle");
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.searchMessagesExWithBundle(accountId, destMailboxId, params);
            }
        }, "searchMessagesExWithBundle");
        waitForCompletion();
        return mReturn == null ? 0 : (Integer) mReturn;
    }

    @Override
    public void sendMail(final long accountId) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy->sendMail");
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                mService.sendMail(accountId);
            }
        }, "sendMail");
    }

    @Override
    public void serviceUpdated(final String emailAddress) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->serviceUpdated");
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                mService.serviceUpdated(emailAddress);
            }
        }, "settingsUpdate");
        // Unlike the other void forwards, serviceUpdated blocks on waitForCompletion before
        // returning.
        waitForCompletion();
    }

    @Override
    public Bundle exGetOOF(final long accountId, final int bodyType) throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->exGetOOF");
        setTask(new ProxyTask() {
            @Override
            public void run() {
                // The failure is logged inside the task instead of being rethrown to the caller.
                try {
                    mReturn = mService.exGetOOF(accountId, bodyType);
                } catch (RemoteException e) {
                    LogUtils.error("EmailServiceProxy", "exGetOOF " + e.toString());
                }
            }
        }, "exGetOOF");

        waitForCompletion();
        if (mReturn == null) {
            return null;
        }
        final Bundle bundle = (Bundle) mReturn;
        // The OofSettings loader lets the caller unparcel OofSettings values from the returned
        // Bundle.
        bundle.setClassLoader(ExchangeContent.OofSettings.class.getClassLoader());
        return bundle;
    }

    @Override
    public int exSetOOF(final long accountId, final ExchangeContent.OofSettings oofSettings) throws
            RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->exSetOOF");
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.exSetOOF(accountId, oofSettings);
            }
        }, "exSetOOF");

        waitForCompletion();
        // A null result maps to 0.
        return mReturn == null ? 0 : (Integer) mReturn;
    }

    @Override
    public int exSetOOFExWithBundle(final long accountId, final Bundle oofBundle)
            throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy-->exSetOOFExWithBundle");
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.exSetOOFExWithBundle(accountId, oofBundle);
            }
        }, "exSetOOFExWithBundle");

        waitForCompletion();
        return mReturn == null ? 0 : (Integer) mReturn;
    }

    public void cancelLoadAttachment(long accountId, String protocol) throws RemoteException {
        // Handled locally without the bound service. protocol is matched case-insensitively, so
        // "IMAP" and "imap" both cancel the IMAP download directly, "eas" sends a cancel broadcast
        // through mContext, and any other value, null included, is only logged.
        if ("imap".equalsIgnoreCase(protocol)) {
            HwUtils.cancelImapAttachmentDownloading(accountId);
         } else if ("eas".equalsIgnoreCase(protocol)) {
            HwUtils.sendCancelDownloadAttachmentBroadcast(accountId, mContext);
         } else {
            LogUtils.warn("EmailServiceProxy", "cancelLoadAttachment-> not supported for:"
                    + protocol);
         }
    }

    /**
     * Forwards a push modification for the given account to the service.
     * @param accountId
     * @throws RemoteException
     */
    @Override
    public void pushModify(final long accountId) throws RemoteException {
        // Queued without waiting; the method returns before the service handles the push change.
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mService.pushModify(accountId);
            }
        }, "pushModify");
    }

    /**
     * for Account Syncing
     */
    @Override
    public int sync(final long accountId, final Bundle syncExtras) {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.sync(accountId, syncExtras);
            }
        }, "sync");
        waitForCompletion();
        // A null result maps to 35, not to 0 as in most other int-returning methods.
        return mReturn == null ? 35 : (Integer) mReturn;
    }

    @Override
    public int resolveCertificateForReceipient(final long hostAuthId, final String email) {
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.resolveCertificateForReceipient(hostAuthId, email);
            }
        }, "resolveCertificateForReceipient");
        waitForCompletion();
        // Null and negative results both become 35; for example -1 returns 35 while 2 is returned
        // unchanged.
        if (mReturn == null || (Integer) mReturn < 0) {
            return 35;
        }
        return (Integer) mReturn;
    }

    @Override
    public void startSyncFromAIDL(final long accountId, final Account account,
            final Bundle params) throws RemoteException {
        // Three early returns run before the permission check and before any task is queued: low
        // storage, an account marked not syncable (getIsSyncable returning 0) for the email
        // provider authority, and auto-sync turned off for that authority.
        if (HwUtils.isStorageLow()) {
            LogUtils.warn("EmailServiceProxy", "startSyncFromAIDL->Storage is Low and return");
            return;
        }

        if (ContentResolver.getIsSyncable(account,
                "com.android.email.provider") == 0) {
            LogUtils.warn("EmailServiceProxy", "startSyncFromAIDL->not syncable. " + accountId);
            return;
        }

        // params must be non-null here; a missing "__mailboxType__" key yields -1.
        final int mailboxType = params.getInt("__mailboxType__", -1);
        // Mailbox type 4 is the outbox
        if (!ContentResolver.getSyncAutomatically(
                account, "com.android.email.provider")
                && mailboxType != 4) {
            LogUtils.warn("EmailServiceProxy",
                    "startSyncFromAIDL->Only outbox is not controlled by the email sync switch. "
                    + accountId);
            return;
        }

        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy->startSyncfromAIDL");

        LogUtils.info("EmailServiceProxy", "startSyncFromAIDL->setTask");
        // An IllegalArgumentException thrown while setting the task is logged and swallowed, so
        // the caller gets no signal that the sync was not queued.
        try {
            setTask(new ProxyTask() {
                @Override
                public void run() throws RemoteException {
                    mService.startSyncFromAIDL(accountId, account, params);
                }
            }, "startSyncfromAIDL");
        } catch (IllegalArgumentException e) {
            LogUtils.warn("EmailServiceProxy", "IllegalArgumentException->startSyncFromAIDL error!");
        }
    }

    @Override
    public Bundle searchGal(final long accountId, final String filter, final int limit)
            throws RemoteException {
        HwUtils.checkAidlPermission(mContext.getPackageManager(), "EmailServiceProxy->searchGal");
        setTask(new ProxyTask() {
            @Override
            public void run() throws RemoteException {
                mReturn = mService.searchGal(accountId, filter, limit);
            }
        }, "searchGal");
        waitForCompletion();
        // A null result gives null, a non-Bundle result gives an empty Bundle, and only a real
        // Bundle is returned, with its loader set for ParcelableGalData.
        if (mReturn == null) {
            return null;
        } else if (!(mReturn instanceof Bundle)) {
            return new Bundle();
        } else {
            final Bundle bundle = (Bundle) mReturn;
            bundle.setClassLoader(ParcelableGalData.class.getClassLoader());
            LogUtils.verbose("EmailServiceProxy", "searchGal returns ");
            return bundle;
        }
    }

    @Override
    public boolean createFolder(final long accountId, final String name) throws RemoteException {
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                mReturn = mService.createFolder(accountId, name);
            }
        }, "createFolder");
        waitForCompletion();
        // A null result counts as failure and returns false; the two folder methods below follow
        // the same rule.
        return mReturn != null && (Boolean) mReturn;
    }

    @Override
    public boolean deleteFolder(final long accountId, final String name) throws RemoteException {
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                mReturn = mService.deleteFolder(accountId, name);
            }
        }, "deleteFolder");
        waitForCompletion();
        return mReturn != null && (Boolean) mReturn;
    }

    @Override
    public boolean renameFolder(final long accountId, final String oldName, final String newName)
            throws RemoteException {
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                mReturn = mService.renameFolder(accountId, oldName, newName);
            }
        }, "renameFolder");
        waitForCompletion();
        return mReturn != null && (Boolean) mReturn;
    }

    @Override
    public void cancelLoadAttachment(final long attachmentId) throws RemoteException {
        // This overload forwards to the service, unlike the two-argument cancelLoadAttachment,
        // which works locally by protocol.
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                mService.cancelLoadAttachment(attachmentId);
            }
        }, "cancelLoadAttachment");
    }

    @Override
    public int getCapabilities(final com.android.emailcommon.provider.Account account)
            throws RemoteException {
        setTask(new ProxyTask() {
            public void run() throws RemoteException {
                mReturn = mService.getCapabilities(account);
            }
        }, "getCapabilities");
        waitForCompletion();
        // Capabilities default to 0 when no result was stored.
        return mReturn == null ? 0 : (Integer) mReturn;
    }
}
