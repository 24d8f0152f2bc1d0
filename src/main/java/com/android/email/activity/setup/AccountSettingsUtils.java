package com.android.email.activity.setup;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

import com.android.baseutils.LogUtils;
import com.android.email.EmailAddressValidator;
import com.android.email.SecurityPolicy;
import com.android.email.provider.EmailProvider;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.VendorPolicyLoader;
import com.android.emailcommon.provider.Account;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.utils.AccountUtils;
import com.huawei.cust.HwCfgFilePolicy;
import com.huawei.email.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Account setup helpers: saving an account, finding the provider settings for a domain, and
 * checking what the user typed.
 */
public final class AccountSettingsUtils {
    private static final String TAG = "AccountSettingsUtils";
    private static final String LOGO_LIST_FILE = "email/email_logo_list.xml";

    public static final EmailAddressValidator EMAIL_VALIDATOR = new EmailAddressValidator();

    private AccountSettingsUtils() {
    }

    /** Saves the account and its host auths: inserted when new, updated otherwise. */
    public static void commitSettings(Context context, Account account) {
        if (!account.isSaved()) {
            account.save(context);
        } else {
            account.update(context, account.toContentValues());
            if (account.mHostAuthRecv != null) {
                account.mHostAuthRecv.update(context, account.mHostAuthRecv.toContentValues());
            }
            if (account.mHostAuthSend != null) {
                account.mHostAuthSend.update(context, account.mHostAuthSend.toContentValues());
            }
        }
    }

    /**
     * Saves a new, checked account, adds it to AccountManager and starts syncing it. Runs off the
     * main thread.
     *
     * @return whether AccountManager accepted the account
     */
    public static boolean createAccount(Context context, Account account) {
        // Held from syncing (0x10) until it is fully set up.
        account.mFlags |= 0x10;
        commitSettings(context, account);
        if (account.mPolicy != null) {
            SecurityPolicy.getInstance(context).setAccountPolicy(account.mId, account.mPolicy, null);
            // the policy row and the hold are saved; the commit below must keep them
            final Account saved = Account.restoreAccountWithId(context, account.mId);
            account.mPolicyKey = saved.mPolicyKey;
            account.mFlags = saved.mFlags;
        }
        final boolean isEas = account.isEasAccount(context);
        final EmailServiceUtils.AccountSyncOption option =
                new EmailServiceUtils.AccountSyncOption(true, isEas, isEas, false, false);
        if (!isCreateSuccess(EmailServiceUtils.setupAccountManagerAccount(context, account, option, null))) {
            return false;
        }
        new AccountPreferences(context, account.getEmailAddress()).setDefaultInboxNotificationsEnabled(true);
        account.mFlags &= ~0x10;
        commitSettings(context, account);
        EmailProvider.setServicesEnabledAsync(context);
        AccountUtils.syncAccount(context, account);
        return true;
    }

    /** Whether AccountManager added the account. Blocks until it answers. */
    public static boolean isCreateSuccess(AccountManagerFuture<Bundle> future) {
        if (future == null) {
            return false;
        }
        try {
            final Bundle result = future.getResult();
            return result != null && result.containsKey(AccountManager.KEY_ACCOUNT_NAME);
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            LogUtils.warn(TAG, "isCreateSuccess->" + e.getClass().getSimpleName());
            return false;
        }
    }

    /** Warns, without blocking, when the password starts or ends with a space. */
    public static void checkPasswordSpaces(Context context, EditText passwordField) {
        final Editable password = passwordField.getText();
        final int length = password.length();
        if (length > 0 && (password.charAt(0) == ' ' || password.charAt(length - 1) == ' ')) {
            passwordField.setError(context.getString(R.string.account_password_spaces_error));
        }
    }

    /** The carrier's file if the device has one, else defaultFile. */
    public static String getCfgFilePath(String srcFile, String defaultFile) {
        final File file = HwCfgFilePolicy.getCfgFile(srcFile, 0);
        return file != null ? file.getPath() : defaultFile;
    }

    /** The carrier's list of provider logos for the first setup screen, or "" when it has none. */
    public static String getXmlPathEmailLogoList() {
        final File file = HwCfgFilePolicy.getCfgFile(LOGO_LIST_FILE, 0);
        return file != null ? file.getPath() : "";
    }

    /**
     * Derives a server name from a domain or another server's name, e.g. "imap.example.com"
     * gives "smtp.example.com" for outgoing.
     *
     * @param incoming the incoming prefix, or null when inferring the outgoing server
     * @param outgoing the outgoing prefix
     */
    public static String inferServerName(Context context, String server, String incoming, String outgoing) {
        int keepFrom = 0;
        final int firstDot = server.indexOf('.');
        if (firstDot != -1) {
            final String firstWord = server.substring(0, firstDot).toLowerCase(Locale.ENGLISH);
            final boolean isMail = "mail".equals(firstWord);
            final boolean isServerName = isMail || "imap".equals(firstWord) || "pop".equals(firstWord)
                    || "pop3".equals(firstWord);
            if (incoming != null ? isMail : isServerName) {
                keepFrom = firstDot + 1;
            }
        }
        return (incoming != null ? incoming : outgoing) + '.' + server.substring(keepFrom);
    }

    /**
     * The provider settings for the domain of email: provider when it serves that domain, else
     * the one found in the provider list, or null when none is known. The caller expands the
     * templates for the account.
     */
    public static VendorPolicyLoader.Provider updateProvider(Context context, VendorPolicyLoader.Provider provider,
            boolean isEas, String email, Account account) {
        if (TextUtils.isEmpty(email) || email.indexOf('@') < 0) {
            return null;
        }
        final String domain = email.substring(email.indexOf('@') + 1).trim().toLowerCase(Locale.ENGLISH);
        if (provider != null && domain.equals(provider.domain)) {
            return provider;
        }
        return findProviderForDomain(context, domain, isEas);
    }

    /**
     * Looks the domain up in the provider list (res/xml/providers.xml). A provider entry may give
     * several incoming servers, tried in turn when one fails.
     */
    private static VendorPolicyLoader.Provider findProviderForDomain(Context context, String domain, boolean isEas) {
        try (XmlResourceParser xml = context.getResources().getXml(R.xml.providers)) {
            VendorPolicyLoader.Provider provider = null;
            int type;
            while ((type = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                final String tag = xml.getName();
                if ("provider".equals(tag)) {
                    if (provider != null) {
                        break;
                    }
                    if (domain.equalsIgnoreCase(xml.getAttributeValue(null, "domain"))) {
                        provider = new VendorPolicyLoader.Provider();
                        provider.id = xml.getAttributeValue(null, "id");
                        provider.label = xml.getAttributeValue(null, "label");
                        provider.domain = domain;
                        provider.note = xml.getAttributeValue(null, "note");
                    }
                } else if (provider != null && "incoming".equals(tag)) {
                    final String uri = xml.getAttributeValue(null, "uri");
                    if (uri != null && uri.startsWith("eas") == isEas) {
                        if (provider.incomingUriTemplate == null) {
                            provider.incomingUriTemplate = uri;
                            provider.incomingUsernameTemplate = xml.getAttributeValue(null, "username");
                        }
                        provider.incomingUriTemplateList.add(uri);
                    }
                } else if (provider != null && "outgoing".equals(tag) && provider.outgoingUriTemplate == null) {
                    provider.outgoingUriTemplate = xml.getAttributeValue(null, "uri");
                    provider.outgoingUsernameTemplate = xml.getAttributeValue(null, "username");
                }
            }
            return provider != null && provider.incomingUriTemplate != null ? provider : null;
        } catch (XmlPullParserException | IOException e) {
            LogUtils.warn(TAG, "findProviderForDomain->" + e.getClass().getSimpleName());
            return null;
        }
    }
}
