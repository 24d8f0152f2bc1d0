/*
 * Declares the email service's remote calls and carries them over Binder with a Stub and a Proxy.
 * asInterface() returns the local Stub in the same process and otherwise a Proxy. The Proxy writes
 * the interface token and the arguments into a Parcel, makes a synchronous transact with the
 * method's code, then reads an exception marker and the result. Stub.onTransact checks the token,
 * reads the arguments in the same order, calls the abstract method, and writes the marker and the
 * result. Nullable Parcelables travel as a 0 or 1 flag followed by their contents.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

import java.util.function.Consumer;

/**
 * The email service interface that the app binds (IMAP, POP3, Exchange). Both ends must agree on
 * the descriptor and the transaction codes.
 */
public interface IEmailService extends IInterface {
    /**
     * Returned across Binder as a plain int after the no-exception marker.
     */
    int getApiLevel() throws RemoteException;

    /**
     * The callback travels as a strong binder, so the service can call back into the caller's
     * process; the boolean travels as an int.
     */
    void loadAttachment(IEmailServiceCallback cb, long accountId, long attachmentId,
            boolean background) throws RemoteException;

    void startSync(long mailboxId, boolean userRequest, int deltaMessageCount) throws RemoteException;

    void stopSync(long mailboxId) throws RemoteException;

    /**
     * The result may be null; on the wire it is a 0 flag, which callBundle turns back into null.
     */
    Bundle validate(HostAuth hostAuth) throws RemoteException;

    Bundle validateExWithBundle(Bundle params) throws RemoteException;

    Bundle autoDiscover(String emailAddress, String login, String password) throws RemoteException;

    void updateFolderList(long accountId) throws RemoteException;

    void hostChanged(long accountId) throws RemoteException;

    void sendMeetingResponse(long messageId, int response) throws RemoteException;

    void sendUserEditedMeetingResponse(long messageId, int response, String userResponse)
            throws RemoteException;

    void loadMore(long messageId) throws RemoteException;

    void deleteAccountPIMData(String emailAddress) throws RemoteException;

    /**
     * This and searchMessagesEx send the account id, the nullable SearchParams, then the
     * destination mailbox; searchMessagesExWithBundle puts both longs before its Bundle.
     */
    int searchMessages(long accountId, SearchParams params, long destMailboxId) throws RemoteException;

    int searchMessagesEx(long accountId, SearchParams params, long destMailboxId) throws RemoteException;

    int searchMessagesExWithBundle(long accountId, long destMailboxId, Bundle params)
            throws RemoteException;

    void sendMail(long accountId) throws RemoteException;

    void serviceUpdated(String emailAddress) throws RemoteException;

    Bundle exGetOOF(long accountId, int bodyType) throws RemoteException;

    int exSetOOF(long accountId, ExchangeContent.OofSettings oofSettings) throws RemoteException;

    int exSetOOFExWithBundle(long accountId, Bundle oofBundle) throws RemoteException;

    void pushModify(long accountId) throws RemoteException;

    /**
     * The int result comes back through callInt; the extras Bundle may be null.
     */
    int sync(long accountId, Bundle syncExtras) throws RemoteException;

    int resolveCertificateForReceipient(long accountId, String email) throws RemoteException;

    void startSyncFromAIDL(long accountId, android.accounts.Account account, Bundle params)
            throws RemoteException;

    Bundle searchGal(long accountId, String filter, int limit) throws RemoteException;

    /**
     * Booleans returned here and by deleteFolder and renameFolder cross as an int, 1 or 0, and the
     * Proxy maps any nonzero value to true.
     */
    boolean createFolder(long accountId, String name) throws RemoteException;

    boolean deleteFolder(long accountId, String name) throws RemoteException;

    boolean renameFolder(long accountId, String oldName, String newName) throws RemoteException;

    void cancelLoadAttachment(long attachmentId) throws RemoteException;

    int getCapabilities(Account account) throws RemoteException;

    /**
     * Server side: a service extends this class, implements the interface methods and returns it
     * as its binder; onTransact turns each incoming transaction into one of those calls.
     */
    public abstract static class Stub extends Binder implements IEmailService {
        /**
         * Written by the Proxy as the interface token and checked by onTransact, so both ends must
         * use this exact string.
         */
        private static final String DESCRIPTOR = "com.android.emailcommon.service.IEmailService";
        /**
         * Codes run without gaps from 1 to 31; onTransact's range check uses the first and the
         * last, so any new code must extend that range and the last-code test.
         */
        static final int TRANSACTION_getApiLevel = 1;
        static final int TRANSACTION_loadAttachment = 2;
        static final int TRANSACTION_startSync = 3;
        static final int TRANSACTION_stopSync = 4;
        static final int TRANSACTION_validate = 5;
        static final int TRANSACTION_validateExWithBundle = 6;
        static final int TRANSACTION_autoDiscover = 7;
        static final int TRANSACTION_updateFolderList = 8;
        static final int TRANSACTION_hostChanged = 9;
        static final int TRANSACTION_sendMeetingResponse = 10;
        static final int TRANSACTION_sendUserEditedMeetingResponse = 11;
        static final int TRANSACTION_loadMore = 12;
        static final int TRANSACTION_deleteAccountPIMData = 13;
        static final int TRANSACTION_searchMessages = 14;
        static final int TRANSACTION_searchMessagesEx = 15;
        static final int TRANSACTION_searchMessagesExWithBundle = 16;
        static final int TRANSACTION_sendMail = 17;
        static final int TRANSACTION_serviceUpdated = 18;
        static final int TRANSACTION_exGetOOF = 19;
        static final int TRANSACTION_exSetOOF = 20;
        static final int TRANSACTION_exSetOOFExWithBundle = 21;
        static final int TRANSACTION_pushModify = 22;
        static final int TRANSACTION_sync = 23;
        static final int TRANSACTION_resolveCertificateForReceipient = 24;
        static final int TRANSACTION_startSyncFromAIDL = 25;
        static final int TRANSACTION_searchGal = 26;
        static final int TRANSACTION_createFolder = 27;
        static final int TRANSACTION_deleteFolder = 28;
        static final int TRANSACTION_renameFolder = 29;
        static final int TRANSACTION_cancelLoadAttachment = 30;
        static final int TRANSACTION_getCapabilities = 31;

        public Stub() {
            // Lets asInterface hand in-process callers this object instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null.
         */
        public static IEmailService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // The Stub constructor's attachInterface registration is found here only when the
            // binder is the local object, so same-process callers skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IEmailService) {
                return (IEmailService) iin;
            }
            // Any binder without a local IEmailService, typically one from another process, is
            // wrapped so calls go through transact.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the presence flag written by writeTyped: 0 yields null without touching the
         * creator, anything else unparcels one object. For example a null Bundle costs four bytes,
         * the int 0.
         */
        static <T extends Parcelable> T readTyped(Parcel p, Parcelable.Creator<T> creator) {
            return p.readInt() != 0 ? creator.createFromParcel(p) : null;
        }

        /**
         * Each nullable Parcelable, argument or result, uses this flag-then-contents format, which
         * readTyped decodes with the matching CREATOR.
         */
        static void writeTyped(Parcel p, Parcelable value) {
            if (value == null) {
                p.writeInt(0);
            } else {
                p.writeInt(1);
                value.writeToParcel(p, 0);
            }
        }

        /**
         * Dispatches by transaction code. Each case reads the arguments in the order the matching
         * Proxy method writes them, keeps any return value in result, and writes the reply after
         * the switch.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Binder's interface query is answered with the descriptor before the range and token
            // checks.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 31 are left to Binder's own handling and never reach
            // enforceInterface.
            if (code < TRANSACTION_getApiLevel || code > TRANSACTION_getCapabilities) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads must follow the proxy's write order for each code.
            data.enforceInterface(DESCRIPTOR);
            // Stays null for void methods, so nothing beyond the exception marker is written for
            // them.
            Object result = null;
            switch (code) {
                case TRANSACTION_getApiLevel:
                    result = getApiLevel();
                    break;
                case TRANSACTION_loadAttachment:
                    // Arguments are read left to right: callback binder, account id, attachment
                    // id, then the int flag for background.
                    loadAttachment(IEmailServiceCallback.Stub.asInterface(data.readStrongBinder()),
                            data.readLong(), data.readLong(), data.readInt() != 0);
                    break;
                case TRANSACTION_startSync:
                    // The boolean was written as 1 or 0, so any nonzero value reads as true.
                    startSync(data.readLong(), data.readInt() != 0, data.readInt());
                    break;
                case TRANSACTION_stopSync:
                    stopSync(data.readLong());
                    break;
                case TRANSACTION_validate:
                    // readTyped returns null when the Proxy sent a null HostAuth, so validate()
                    // can receive null.
                    result = validate(readTyped(data, HostAuth.CREATOR));
                    break;
                case TRANSACTION_validateExWithBundle:
                    result = validateExWithBundle(readTyped(data, Bundle.CREATOR));
                    break;
                case TRANSACTION_autoDiscover:
                    result = autoDiscover(data.readString(), data.readString(), data.readString());
                    break;
                case TRANSACTION_updateFolderList:
                    updateFolderList(data.readLong());
                    break;
                case TRANSACTION_hostChanged:
                    hostChanged(data.readLong());
                    break;
                case TRANSACTION_sendMeetingResponse:
                    sendMeetingResponse(data.readLong(), data.readInt());
                    break;
                case TRANSACTION_sendUserEditedMeetingResponse:
                    sendUserEditedMeetingResponse(data.readLong(), data.readInt(), data.readString());
                    break;
                case TRANSACTION_loadMore:
                    loadMore(data.readLong());
                    break;
                case TRANSACTION_deleteAccountPIMData:
                    deleteAccountPIMData(data.readString());
                    break;
                case TRANSACTION_searchMessages:
                    result = searchMessages(data.readLong(), readTyped(data, SearchParams.CREATOR),
                            data.readLong());
                    break;
                case TRANSACTION_searchMessagesEx:
                    result = searchMessagesEx(data.readLong(), readTyped(data, SearchParams.CREATOR),
                            data.readLong());
                    break;
                case TRANSACTION_searchMessagesExWithBundle:
                    // Two longs, then the Bundle, matching the Proxy; this differs from the
                    // searchMessagesEx layout above, which sends its Parcelable between the longs.
                    result = searchMessagesExWithBundle(data.readLong(), data.readLong(),
                            readTyped(data, Bundle.CREATOR));
                    break;
                case TRANSACTION_sendMail:
                    sendMail(data.readLong());
                    break;
                case TRANSACTION_serviceUpdated:
                    serviceUpdated(data.readString());
                    break;
                case TRANSACTION_exGetOOF:
                    result = exGetOOF(data.readLong(), data.readInt());
                    break;
                case TRANSACTION_exSetOOF:
                    result = exSetOOF(data.readLong(), readTyped(data, ExchangeContent.OofSettings.CREATOR));
                    break;
                case TRANSACTION_exSetOOFExWithBundle:
                    result = exSetOOFExWithBundle(data.readLong(), readTyped(data, Bundle.CREATOR));
                    break;
                case TRANSACTION_pushModify:
                    pushModify(data.readLong());
                    break;
                case TRANSACTION_sync:
                    result = sync(data.readLong(), readTyped(data, Bundle.CREATOR));
                    break;
                case TRANSACTION_resolveCertificateForReceipient:
                    result = resolveCertificateForReceipient(data.readLong(), data.readString());
                    break;
                case TRANSACTION_startSyncFromAIDL:
                    // Two nullable Parcelables in a row, each with its own presence flag, read in
                    // the order the Proxy writes them.
                    startSyncFromAIDL(data.readLong(), readTyped(data, android.accounts.Account.CREATOR),
                            readTyped(data, Bundle.CREATOR));
                    break;
                case TRANSACTION_searchGal:
                    result = searchGal(data.readLong(), data.readString(), data.readInt());
                    break;
                case TRANSACTION_createFolder:
                    result = createFolder(data.readLong(), data.readString());
                    break;
                case TRANSACTION_deleteFolder:
                    result = deleteFolder(data.readLong(), data.readString());
                    break;
                case TRANSACTION_renameFolder:
                    result = renameFolder(data.readLong(), data.readString(), data.readString());
                    break;
                case TRANSACTION_cancelLoadAttachment:
                    cancelLoadAttachment(data.readLong());
                    break;
                case TRANSACTION_getCapabilities:
                    // Uses the app's Account class from this package's provider, not
                    // android.accounts.Account as in startSyncFromAIDL.
                    result = getCapabilities(readTyped(data, Account.CREATOR));
                    break;
                // Unreachable, since the range check keeps codes within the listed cases.
                default:
                    break;
            }
            // Lets the proxy's readException return normally; a result follows it.
            reply.writeNoException();
            // Int results arrive boxed as Integer, getApiLevel and the search and OOF setters
            // among them.
            if (result instanceof Integer) {
                reply.writeInt((Integer) result);
            } else if (result instanceof Boolean) {
                reply.writeInt((Boolean) result ? 1 : 0);
            } else if (result instanceof Bundle || code == TRANSACTION_validate
                    || code == TRANSACTION_validateExWithBundle || code == TRANSACTION_autoDiscover
                    || code == TRANSACTION_exGetOOF || code == TRANSACTION_searchGal) {
                writeTyped(reply, (Bundle) result);
            }
            // The Stub has handled every code that gets past the range check.
            return true;
        }

        /**
         * Client side of a remote service: each method packs its arguments through call() and
         * unpacks the reply with callVoid, callInt or callBundle according to its return type.
         */
        private static class Proxy implements IEmailService {
            /**
             * The remote binder obtained from asInterface; every transaction goes through it.
             */
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Makes a synchronous call; the caller reads the reply and recycles it. */
            private Parcel call(int code, Consumer<Parcel> args) throws RemoteException {
                // Both parcels come from the platform pool. data is always recycled in finally,
                // and reply only on failure, since on success the caller still has to read it.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Must come first so that enforceInterface on the Stub side can check it
                    // before reading any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    args.accept(data);
                    // Flags 0 makes a blocking two-way call, so reply is filled when transact
                    // returns.
                    mRemote.transact(code, data, reply, 0);
                    // Throws here if the Stub side wrote an exception instead of the no-exception
                    // marker, so the result is read only after a normal return.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            /**
             * For void methods: only the exception marker is read, then the reply is returned to
             * the pool.
             */
            private void callVoid(int code, Consumer<Parcel> args) throws RemoteException {
                call(code, args).recycle();
            }

            /**
             * Reads the one int after the marker; boolean methods compare this value with 0.
             */
            private int callInt(int code, Consumer<Parcel> args) throws RemoteException {
                Parcel reply = call(code, args);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            /**
             * Decodes the flag the Stub always writes for Bundle methods, so a null Bundle from
             * the service arrives as null.
             */
            private Bundle callBundle(int code, Consumer<Parcel> args) throws RemoteException {
                Parcel reply = call(code, args);
                try {
                    return readTyped(reply, Bundle.CREATOR);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int getApiLevel() throws RemoteException {
                // The empty lambda writes nothing, so the parcel holds only the interface token.
                return callInt(TRANSACTION_getApiLevel, d -> { });
            }

            @Override
            public void loadAttachment(IEmailServiceCallback cb, long accountId, long attachmentId,
                    boolean background) throws RemoteException {
                callVoid(TRANSACTION_loadAttachment, d -> {
                    // A null callback is sent as a null binder rather than failing on
                    // cb.asBinder().
                    d.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    d.writeLong(accountId);
                    d.writeLong(attachmentId);
                    // Written last, matching the Stub's read order of callback, two longs, then
                    // the flag.
                    d.writeInt(background ? 1 : 0);
                });
            }

            @Override
            public void startSync(long mailboxId, boolean userRequest, int deltaMessageCount)
                    throws RemoteException {
                callVoid(TRANSACTION_startSync, d -> {
                    d.writeLong(mailboxId);
                    // Sent as 1 or 0; the Stub treats any nonzero value as true.
                    d.writeInt(userRequest ? 1 : 0);
                    d.writeInt(deltaMessageCount);
                });
            }

            @Override
            public void stopSync(long mailboxId) throws RemoteException {
                callVoid(TRANSACTION_stopSync, d -> d.writeLong(mailboxId));
            }

            @Override
            public Bundle validate(HostAuth hostAuth) throws RemoteException {
                // writeTyped allows a null HostAuth, which the Stub receives as null.
                return callBundle(TRANSACTION_validate, d -> writeTyped(d, hostAuth));
            }

            @Override
            public Bundle validateExWithBundle(Bundle params) throws RemoteException {
                return callBundle(TRANSACTION_validateExWithBundle, d -> writeTyped(d, params));
            }

            @Override
            public Bundle autoDiscover(String emailAddress, String login, String password)
                    throws RemoteException {
                // Three strings in the order the Stub passes them: address, login, password.
                return callBundle(TRANSACTION_autoDiscover, d -> {
                    d.writeString(emailAddress);
                    d.writeString(login);
                    d.writeString(password);
                });
            }

            @Override
            public void updateFolderList(long accountId) throws RemoteException {
                callVoid(TRANSACTION_updateFolderList, d -> d.writeLong(accountId));
            }

            @Override
            public void hostChanged(long accountId) throws RemoteException {
                callVoid(TRANSACTION_hostChanged, d -> d.writeLong(accountId));
            }

            @Override
            public void sendMeetingResponse(long messageId, int response) throws RemoteException {
                callVoid(TRANSACTION_sendMeetingResponse, d -> {
                    d.writeLong(messageId);
                    d.writeInt(response);
                });
            }

            @Override
            public void sendUserEditedMeetingResponse(long messageId, int response,
                    String userResponse) throws RemoteException {
                // Same layout as sendMeetingResponse with the edited text appended as a string.
                callVoid(TRANSACTION_sendUserEditedMeetingResponse, d -> {
                    d.writeLong(messageId);
                    d.writeInt(response);
                    d.writeString(userResponse);
                });
            }

            @Override
            public void loadMore(long messageId) throws RemoteException {
                callVoid(TRANSACTION_loadMore, d -> d.writeLong(messageId));
            }

            @Override
            public void deleteAccountPIMData(String emailAddress) throws RemoteException {
                callVoid(TRANSACTION_deleteAccountPIMData, d -> d.writeString(emailAddress));
            }

            @Override
            public int searchMessages(long accountId, SearchParams params, long destMailboxId)
                    throws RemoteException {
                // The nullable SearchParams sits between the two longs, as the Stub reads it.
                return callInt(TRANSACTION_searchMessages, d -> {
                    d.writeLong(accountId);
                    writeTyped(d, params);
                    d.writeLong(destMailboxId);
                });
            }

            @Override
            public int searchMessagesEx(long accountId, SearchParams params, long destMailboxId)
                    throws RemoteException {
                return callInt(TRANSACTION_searchMessagesEx, d -> {
                    d.writeLong(accountId);
                    writeTyped(d, params);
                    d.writeLong(destMailboxId);
                });
            }

            @Override
            public int searchMessagesExWithBundle(long accountId, long destMailboxId, Bundle params)
                    throws RemoteException {
                // Both ids go before the Bundle, unlike searchMessages, to match this code's case
                // in onTransact.
                return callInt(TRANSACTION_searchMessagesExWithBundle, d -> {
                    d.writeLong(accountId);
                    d.writeLong(destMailboxId);
                    writeTyped(d, params);
                });
            }

            @Override
            public void sendMail(long accountId) throws RemoteException {
                callVoid(TRANSACTION_sendMail, d -> d.writeLong(accountId));
            }

            @Override
            public void serviceUpdated(String emailAddress) throws RemoteException {
                callVoid(TRANSACTION_serviceUpdated, d -> d.writeString(emailAddress));
            }

            @Override
            public Bundle exGetOOF(long accountId, int bodyType) throws RemoteException {
                // The Stub answers with a Bundle that may be null, decoded through callBundle.
                return callBundle(TRANSACTION_exGetOOF, d -> {
                    d.writeLong(accountId);
                    d.writeInt(bodyType);
                });
            }

            @Override
            public int exSetOOF(long accountId, ExchangeContent.OofSettings oofSettings)
                    throws RemoteException {
                return callInt(TRANSACTION_exSetOOF, d -> {
                    d.writeLong(accountId);
                    writeTyped(d, oofSettings);
                });
            }

            @Override
            public int exSetOOFExWithBundle(long accountId, Bundle oofBundle) throws RemoteException {
                return callInt(TRANSACTION_exSetOOFExWithBundle, d -> {
                    d.writeLong(accountId);
                    writeTyped(d, oofBundle);
                });
            }

            @Override
            public void pushModify(long accountId) throws RemoteException {
                callVoid(TRANSACTION_pushModify, d -> d.writeLong(accountId));
            }

            @Override
            public int sync(long accountId, Bundle syncExtras) throws RemoteException {
                // The extras Bundle may be null; writeTyped then sends only the 0 flag.
                return callInt(TRANSACTION_sync, d -> {
                    d.writeLong(accountId);
                    writeTyped(d, syncExtras);
                });
            }

            @Override
            public int resolveCertificateForReceipient(long accountId, String email)
                    throws RemoteException {
                return callInt(TRANSACTION_resolveCertificateForReceipient, d -> {
                    d.writeLong(accountId);
                    d.writeString(email);
                });
            }

            @Override
            public void startSyncFromAIDL(long accountId, android.accounts.Account account,
                    Bundle params) throws RemoteException {
                // Account and params each carry their own presence flag, so either may be null.
                callVoid(TRANSACTION_startSyncFromAIDL, d -> {
                    d.writeLong(accountId);
                    writeTyped(d, account);
                    writeTyped(d, params);
                });
            }

            @Override
            public Bundle searchGal(long accountId, String filter, int limit) throws RemoteException {
                // Filter string, then the int limit, matching the Stub's readString and readInt.
                return callBundle(TRANSACTION_searchGal, d -> {
                    d.writeLong(accountId);
                    d.writeString(filter);
                    d.writeInt(limit);
                });
            }

            @Override
            public boolean createFolder(long accountId, String name) throws RemoteException {
                // The Stub wrote the boolean result as 1 or 0; any nonzero value is taken as true.
                return callInt(TRANSACTION_createFolder, d -> {
                    d.writeLong(accountId);
                    d.writeString(name);
                }) != 0;
            }

            @Override
            public boolean deleteFolder(long accountId, String name) throws RemoteException {
                return callInt(TRANSACTION_deleteFolder, d -> {
                    d.writeLong(accountId);
                    d.writeString(name);
                }) != 0;
            }

            @Override
            public boolean renameFolder(long accountId, String oldName, String newName)
                    throws RemoteException {
                return callInt(TRANSACTION_renameFolder, d -> {
                    d.writeLong(accountId);
                    d.writeString(oldName);
                    d.writeString(newName);
                }) != 0;
            }

            @Override
            public void cancelLoadAttachment(long attachmentId) throws RemoteException {
                // Like the other void calls, blocks until the Stub has run the method and written
                // its marker.
                callVoid(TRANSACTION_cancelLoadAttachment, d -> d.writeLong(attachmentId));
            }

            @Override
            public int getCapabilities(Account account) throws RemoteException {
                // Only the nullable Account is sent; the capability value comes back as an int.
                return callInt(TRANSACTION_getCapabilities, d -> writeTyped(d, account));
            }
        }
    }
}
