/*
 * Exposes the IEmailService binder through which callers run Exchange work for an account. Each
 * method restores the account, message or mailbox from its id and runs one EasOperation or helper
 * directly on the calling binder thread. Missing rows mostly end a call quietly, or with a null,
 * false or failure result. sync chooses between the PIM and full sync operations by its extras,
 * and validateHostAuth turns an OPTIONS probe plus a policy fetch into the result bundle that
 * account setup reads.
 */
package com.android.exchange.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.baseutils.LogUtils;
import com.android.email.SecurityPolicy;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.service.EmailServiceStatus;
import com.android.emailcommon.service.IEmailService;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.emailcommon.service.SearchParams;
import com.android.exchange.eas.EasAutoDiscover;
import com.android.exchange.eas.EasFetchAttachment;
import com.android.exchange.eas.EasFolderSync;
import com.android.exchange.eas.EasFullSyncOperation;
import com.android.exchange.eas.EasGetOutOfOfficeSettings;
import com.android.exchange.eas.EasOperation;
import com.android.exchange.eas.EasOptions;
import com.android.exchange.eas.EasProvision;
import com.android.exchange.eas.EasOutboxSync;
import com.android.exchange.eas.EasResolveRecipients;
import com.android.exchange.eas.EasSendMeetingResponse;
import com.android.exchange.eas.EasSetOutOfOfficeSettings;
import com.android.exchange.eas.EasSyncNotes;
import com.android.exchange.eas.EasSyncOperation;
import com.android.exchange.eas.EasSyncTasks;
import com.huawei.exchange.adapter.Search;
import com.huawei.exchange.utility.EasUtils;
import com.huawei.emailcommon.utility.FetchMessageUtils;
import com.huawei.exchange.utility.FetchMessageUtil;
import com.huawei.exchange.utility.HwCustEasUtils;

import java.io.IOException;

/**
 * The Exchange service that the app and the sync adapters bind: each call runs the matching
 * ActiveSync operation for the account. Calls that this Exchange layer has no operation for
 * answer with a failure.
 */
public class EasService extends Service {
    private static final String TAG = "EasService";

    /**
     * Each method runs its operation on the binder thread that delivered the call.
     */
    private final IEmailService.Stub mBinder = new IEmailService.Stub() {
        @Override
        public int getApiLevel() {
            return 103; // the level the app's own email service reports
        }

        @Override
        public void loadAttachment(IEmailServiceCallback cb, long accountId, long attachmentId,
                boolean background) {
            Account account = Account.restoreAccountWithId(EasService.this, accountId);
            EmailContent.Attachment attachment =
                    EmailContent.Attachment.restoreAttachmentWithId(EasService.this, attachmentId);
            // A missing account or attachment is reported through the callback as a failure, with
            // zero for the other values, so the caller's wait ends without an exception.
            if (account == null || attachment == null) {
                try {
                    // A failing callback is only logged; the call still returns normally.
                    cb.loadAttachmentStatus(0, attachmentId, EmailServiceStatus.FAILURE, 0);
                } catch (android.os.RemoteException e) {
                    LogUtils.warn(TAG, "loadAttachment: callback failed");
                }
                return;
            }
            new EasFetchAttachment(EasService.this, account, attachment, cb).performOperation();
        }

        @Override
        public void startSync(long mailboxId, boolean userRequest, int deltaMessageCount) {
            com.android.emailcommon.provider.Mailbox mailbox =
                    com.android.emailcommon.provider.Mailbox.restoreMailboxWithId(EasService.this, mailboxId);
            // An unknown mailbox id is ignored; otherwise the request goes through sync with a
            // bundle naming that mailbox.
            if (mailbox != null) {
                sync(mailbox.mAccountKey, com.android.emailcommon.provider.Mailbox.createSyncBundle(mailboxId));
            }
        }

        @Override
        public void stopSync(long mailboxId) {
        }

        @Override
        public Bundle validate(HostAuth hostAuth) {
            return validateHostAuth(hostAuth);
        }

        @Override
        public Bundle validateExWithBundle(Bundle params) {
            return null; // the app validates through validate(HostAuth)
        }

        @Override
        public Bundle autoDiscover(String emailAddress, String login, String password) {
            // Static call with raw credentials, so it works before any account row exists.
            return EasAutoDiscover.autoDiscover(emailAddress, login, password);
        }

        @Override
        public void updateFolderList(long accountId) {
            Account account = Account.restoreAccountWithId(EasService.this, accountId);
            // Folder sync runs only for an existing account, and its result is not returned.
            if (account != null) {
                new EasFolderSync(EasService.this, account).performOperation();
            }
        }

        @Override
        public void hostChanged(long accountId) {
        }

        @Override
        public void sendMeetingResponse(long messageId, int response) {
            // A plain response is the user-edited form with no text, which a server that mails the
            // organizer receives as an empty body.
            sendUserEditedMeetingResponse(messageId, response, null);
        }

        @Override
        public void sendUserEditedMeetingResponse(long messageId, int response, String userResponse) {
            EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(EasService.this, messageId);
            // A missing message, or a message whose account is gone, ends the call without a
            // request.
            Account account = msg == null ? null : Account.restoreAccountWithId(EasService.this, msg.mAccountKey);
            if (account != null) {
                new EasSendMeetingResponse(EasService.this, account, msg, response, userResponse).performOperation();
            }
        }

        @Override
        public void loadMore(long messageId) {
            int result;
            try {
                // The fetch entry is removed in finally whether the fetch succeeded, failed or
                // threw; an IOException counts as a network problem, and only a non-success result
                // is passed to the UI.
                result = FetchMessageUtil.fetchMessage(EasService.this, messageId);
            } catch (IOException e) {
                LogUtils.warn(TAG, "loadMore failed: %s", e.getMessage());
                result = EasOperation.RESULT_NETWORK_PROBLEM;
            } finally {
                FetchMessageUtils.removeFetch(messageId);
            }
            if (result != EasOperation.RESULT_SUCCESS) {
                FetchMessageUtils.notifyUI(EasService.this, messageId, result);
            }
        }

        @Override
        public void deleteAccountPIMData(String emailAddress) {
            // Wipes the account's notes and tasks data from their content providers by email
            // address.
            EasSyncNotes.wipeAccountFromContentProvider(EasService.this, emailAddress);
            EasSyncTasks.wipeAccountFromContentProvider(EasService.this, emailAddress);
        }

        @Override
        public int searchMessages(long accountId, SearchParams params, long destMailboxId) {
            return Search.searchMessages(EasService.this, accountId, params, destMailboxId);
        }

        @Override
        public int searchMessagesEx(long accountId, SearchParams params, long destMailboxId) {
            // Both search variants run the same search.
            return Search.searchMessages(EasService.this, accountId, params, destMailboxId);
        }

        @Override
        public int searchMessagesExWithBundle(long accountId, long destMailboxId, Bundle params) {
            // The bundle form first rebuilds SearchParams, then searches the same way.
            return Search.searchMessages(EasService.this, accountId,
                    SearchParams.restoreSearchParamsFromBundle(params), destMailboxId);
        }

        @Override
        public void sendMail(long accountId) {
            Account account = Account.restoreAccountWithId(EasService.this, accountId);
            // The outbox is looked up by type for the account; with no account or no outbox
            // nothing is sent.
            com.android.emailcommon.provider.Mailbox outbox = account == null ? null
                    : com.android.emailcommon.provider.Mailbox.restoreMailboxWithId(EasService.this,
                            com.android.emailcommon.provider.Mailbox.findMailboxOfType(EasService.this, accountId,
                                    com.android.emailcommon.provider.Mailbox.TYPE_OUTBOX));
            if (outbox != null) {
                // EasOutboxSync sends the outbox's messages, with null as its last argument.
                EasOutboxSync.sendMessages(EasService.this, account, outbox, null);
            }
        }

        @Override
        public void serviceUpdated(String emailAddress) {
        }

        @Override
        public Bundle exGetOOF(long accountId, int bodyType) {
            Account account = Account.restoreAccountWithId(EasService.this, accountId);
            if (account == null) {
                return null;
            }
            EasGetOutOfOfficeSettings op = new EasGetOutOfOfficeSettings(EasService.this, account, bodyType);
            op.performOperation();
            // The bundle comes from the operation's parsed response, not from performOperation's
            // return value; a missing account gives null.
            return op.getOofParseResult();
        }

        @Override
        public int exSetOOF(long accountId, ExchangeContent.OofSettings oofSettings) {
            Account account = Account.restoreAccountWithId(EasService.this, accountId);
            if (account == null) {
                return EasOperation.RESULT_INITIALIZATION_FAILURE;
            }
            EasSetOutOfOfficeSettings op = new EasSetOutOfOfficeSettings(EasService.this, account, oofSettings);
            op.performOperation();
            // The returned code comes from the operation's own set result, not from
            // performOperation's return value.
            return op.getOofSetResult();
        }

        @Override
        public int exSetOOFExWithBundle(long accountId, Bundle oofBundle) {
            // The bundle is turned back into OofSettings and goes through exSetOOF, account check
            // included.
            ExchangeContent.OofSettings settings = ExchangeContent.OofSettings.restoreBundleToOofSettings(oofBundle);
            return exSetOOF(accountId, settings);
        }

        @Override
        public void pushModify(long accountId) {
            LogUtils.info(TAG, "pushModify %d: push is done by sync requests here", accountId);
        }

        @Override
        public int sync(long accountId, Bundle syncExtras) {
            // Null extras become an empty bundle for the EasUtils checks; extras that mark the
            // contacts, calendar, tasks or notes adapter run EasSyncOperation, and everything else
            // runs a full sync of the account.
            Bundle extras = syncExtras == null ? new Bundle() : syncExtras;
            if (EasUtils.isContactsCalendarTasksSyncAdapterService(extras)
                    || EasUtils.isNotesSyncAdapterService(extras)) {
                return new EasSyncOperation(EasService.this, accountId, extras).performOperation();
            }
            return new EasFullSyncOperation(EasService.this, accountId, extras).performOperation();
        }

        @Override
        public int resolveCertificateForReceipient(long accountId, String email) {
            Account account = Account.restoreAccountWithId(EasService.this, accountId);
            // With no account, the initialization-failure result comes back without a request.
            return account == null ? EasOperation.RESULT_INITIALIZATION_FAILURE
                    : new EasResolveRecipients(EasService.this, account, email).performOperation();
        }

        @Override
        public void startSyncFromAIDL(long accountId, android.accounts.Account account, Bundle params) {
            // Runs through sync with the params as extras.
            sync(accountId, params);
        }

        @Override
        public Bundle searchGal(long accountId, String filter, int limit) {
            // GAL search yields null, and folder create, delete and rename below all yield false.
            return null;
        }

        @Override
        public boolean createFolder(long accountId, String name) {
            return false;
        }

        @Override
        public boolean deleteFolder(long accountId, String name) {
            return false;
        }

        @Override
        public boolean renameFolder(long accountId, String oldName, String newName) {
            return false;
        }

        @Override
        public void cancelLoadAttachment(long attachmentId) {
        }

        @Override
        public int getCapabilities(Account account) {
            // syncable folders (0x1), server search (0x10), folder server search (0x20),
            // sanitized HTML (0x40)
            return 0x1 | 0x10 | 0x20 | 0x40;
        }
    };

    /** Checks the server and the credentials with an OPTIONS request, as account setup needs. */
    private Bundle validateHostAuth(HostAuth hostAuth) {
        // Every path puts validate_result_code into the bundle; the protocol version and policy
        // keys are added only as set below.
        Bundle bundle = new Bundle();
        // A null HostAuth answers with the unspecified-error code and nothing else.
        if (hostAuth == null) {
            bundle.putInt("validate_result_code", MessagingException.UNSPECIFIED_EXCEPTION);
            return bundle;
        }
        // An unsaved Account wraps the HostAuth, with the login as email address, only to drive
        // EasOptions and EasProvision.
        Account account = new Account();
        account.mHostAuthRecv = hostAuth;
        account.mEmailAddress = hostAuth.mLogin;
        EasOptions options = new EasOptions(new EasFolderSync(this, account));
        int result = options.getProtocolVersionFromServer();
        int code;
        // Only a result of 1 goes on to report the protocol version and fetch the policy; NO_ERROR
        // stays when no policy comes back or the device already meets it.
        if (result == 1) {
            code = MessagingException.NO_ERROR;
            bundle.putString("validate_protocol_version", options.getProtocolVersionString());
            // The server's policy: set-up has the user meet it (AccountSecurity) or refuses it.
            account.mProtocolVersion = options.getProtocolVersionString();
            EasProvision provision = new EasProvision(this, account);
            if (provision.fetchPolicy() == EasOperation.RESULT_SUCCESS && provision.getPolicy() != null) {
                Policy policy = provision.getPolicy();
                // An unsupportable policy is checked before an inactive one; either way the policy
                // goes into the bundle for setup to show.
                if (!provision.isSupportable()) {
                    code = MessagingException.SECURITY_POLICIES_UNSUPPORTED;
                    bundle.putParcelable("validate_policy_set", policy);
                } else if (!SecurityPolicy.getInstance(this).isActive(policy)) {
                    code = MessagingException.SECURITY_POLICIES_REQUIRED;
                    bundle.putParcelable("validate_policy_set", policy);
                }
            }
        } else if (result == EasOperation.RESULT_AUTHENTICATION_ERROR) {
            code = MessagingException.AUTHENTICATION_FAILED;
        } else if (result == EasOperation.RESULT_PROVISIONING_ERROR) {
            code = MessagingException.SECURITY_POLICIES_REQUIRED;
        } else if (result == EasOperation.RESULT_PROTOCOL_VERSION_UNSUPPORTED) {
            code = MessagingException.PROTOCOL_VERSION_UNSUPPORTED;
        } else if (result == EasOperation.RESULT_FORBIDDEN) {
            code = MessagingException.ACCESS_DENIED;
        } else {
            // Any other result, network failures included, reads as an I/O error.
            code = MessagingException.IOERROR;
        }
        bundle.putInt("validate_result_code", code);
        return bundle;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents go to HwCustEasUtils for a possible outbox retry; START_NOT_STICKY means a
        // killed service is not recreated for this start.
        HwCustEasUtils.getInstance().retryOutboxSync(this, intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder object.
        return mBinder;
    }
}
