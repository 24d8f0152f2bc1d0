/*
 * Hands account checks, autodiscovery and out-of-office settings to the email service bound for
 * the account's receive protocol, turning each RemoteException into a MessagingException. It keeps
 * no state of its own: every call looks the service up again through getService.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.email.mail.Store;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.service.EmailServiceProxy;

/** A store whose work is done by a bound email service (Exchange). */
public class ServiceStore extends Store {
    public ServiceStore(Context context, Account account) {
        super(context, account);
    }

    /**
     * Looks the proxy up by mProtocol of the receive HostAuth, created if the account lacks one; a
     * protocol with no service ends in a MessagingException, so callers never get a null proxy.
     */
    private EmailServiceProxy getService() throws MessagingException {
        HostAuth hostAuth = mAccount.getOrCreateHostAuthRecv(mContext);
        EmailServiceProxy proxy = EmailServiceUtils.getService(mContext, hostAuth.mProtocol);
        if (proxy == null) {
            throw new MessagingException("No service for " + hostAuth.mProtocol);
        }
        return proxy;
    }

    @Override
    public Folder getFolder(String name) throws MessagingException {
        // Folders cannot be opened through this store; every request for one throws.
        throw new MessagingException("Folders are synced by the service");
    }

    @Override
    public Bundle checkSettings() throws MessagingException {
        try {
            // The service's bundle is returned unchanged; unlike the IMAP and POP3 stores, no
            // result code is built here.
            return getService().validate(mAccount.getOrCreateHostAuthRecv(mContext));
        } catch (RemoteException e) {
            throw new MessagingException("Call to validate generated an exception", e);
        }
    }

    @Override
    public Bundle autoDiscover(Context context, String emailAddress, String login, String password)
            throws MessagingException {
        try {
            return getService().autoDiscover(emailAddress, login, password);
        } catch (RemoteException e) {
            throw new MessagingException("Call to autoDiscover generated an exception", e);
        }
    }

    @Override
    public boolean requireCopyMessageToSentFolder() {
        // Returns false, so callers skip copying sent messages into a Sent folder.
        return false;
    }

    @Override
    public Bundle exGetOOF(long accountId, int bodyType) throws MessagingException {
        // The out-of-office calls forward their arguments as given; accountId is not checked
        // against mAccount.
        try {
            return getService().exGetOOF(accountId, bodyType);
        } catch (RemoteException e) {
            throw new MessagingException("Call to exGetOOF generated an exception", e);
        }
    }

    @Override
    public int exSetOOF(long accountId, ExchangeContent.OofSettings oofSettings)
            throws MessagingException {
        try {
            return getService().exSetOOF(accountId, oofSettings);
        } catch (RemoteException e) {
            throw new MessagingException("Call to exSetOOF generated an exception", e);
        }
    }

    @Override
    public int exSetOOFExWithBundle(long accountId, Bundle oofBundle) throws MessagingException {
        try {
            return getService().exSetOOFExWithBundle(accountId, oofBundle);
        } catch (RemoteException e) {
            throw new MessagingException("Call to exSetOOFExWithBundle generated an exception", e);
        }
    }
}
