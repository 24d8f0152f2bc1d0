/*
 * Sorts mail addresses and server hosts into OAuth 2.0 providers and acts on that choice.
 * Addresses are matched by lowercased suffix and hosts by exact lowercased name, both against the
 * fixed tables below. A known host picks the login activity to start; otherwise the address suffix
 * picks it. loadOAuthCredential uses the address checks to choose a token source and copies its
 * tokens into a HostAuth's Credential, saving that to the database when the HostAuth is saved. The
 * only shared state is the constant arrays, so every method is a stateless static.
 */
package com.android.email.oauth20;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.android.email.EmailApplication;
import com.android.email.PetalMailHelper;
import com.android.email.oauth20.gmail.AuthStateManager;
import com.android.email.oauth20.gmail.GmailLoginActivity;
import com.android.email.oauth20.microsoft.LiveSession;
import com.android.email.oauth20.microsoft.LiveSessionManager;
import com.android.email.oauth20.microsoft.MsaLoginActivity;
import com.android.email.oauth20.microsoft.office365.MsaO365Activity;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Credential;
import com.android.emailcommon.provider.HostAuth;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.exchange.utility.EasUtils;

import net.openid.appauth.AuthState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;

/**
 * OAuth2.0 工具类，主要提供一些对于OAuth2.0登录所需的资源的管理。
 */
public class OAuth2Utils {
    private static final String TAG = "appauth->OAuth2Utils";

    private static final String[] SUPPORTED_OAUTH20_ACCOUNT_TYPE = {"@gmail.com",
        "@hotmail.com", "@outlook.com", "@live.cn", "@live.com"};

    /**
     * The Microsoft subset of the supported list, used by isMicrosoftAccount to choose the
     * Microsoft token store and login activity.
     */
    private static final String[] OAUTH20_MICROSOFT_TYPE = {"@hotmail.com",
        "@outlook.com", "@live.cn", "@live.com"};

    /**
     * Host tables are compared with equals after lowercasing, so a host with a port or any other
     * subdomain does not match.
     */
    private static final String[] OAUTH20_GMAIL_HOST_TYPE = {"imap.gmail.com",
        "smtp.gmail.com"};

    private static final String[] OAUTH20_MICROSOFT_HOST_TYPE = {"imap-mail.outlook.com",
        "smtp-mail.outlook.com"};

    private static final String[] OAUTH20_O365_HOST_TYPE = {"outlook.office365.com"};

    /**
     * These suffixes are absent from SUPPORTED_OAUTH20_ACCOUNT_TYPE, so isOAuth20AccountType
     * returns false for them, while getLoginClassByEmail and loadOAuthCredential still handle
     * them.
     */
    private static final String[] OAUTH20_O365_ACCOUNT_TYPE = {"@swisscom.com",
        "@genomics.cn"};

    private OAuth2Utils() {
    }

    /**
     * Returns true only for a Gmail or Microsoft IMAP/SMTP host paired with an empty second
     * argument. loadOAuthCredential passes the password there, so such a host with no password
     * counts as an OAuth login. Office 365 hosts are not covered.
     */
    public static boolean isLoginWithOAuth20FromServer(String hostAddress, String emailAddress) {
        if (TextUtils.isEmpty(hostAddress)) {
            LogUtils.warn(TAG, "isLoginWithOAuth20FromServer: serverAddress is null.");
            return false;
        }

        if (isOAuth20ServerType(hostAddress) && TextUtils.isEmpty(emailAddress)) {
            LogUtils.info(TAG, "use OAuth2.0 protocol emailAddress: "
                    + HwUtils.convertAddress(hostAddress));
            return true;
        }

        return false;
    }

    /**
     * Checks only the Gmail and Microsoft host tables, not the Office 365 one.
     */
    public static boolean isOAuth20ServerType(String hostAddress) {
        if (TextUtils.isEmpty(hostAddress)) {
            LogUtils.warn(TAG, "isOAuth20AccountType: emailAddress is null.");
            return false;
        }

        return isGmailHostServer(hostAddress) || isMicrosoftHostServer(hostAddress);
    }

    /**
     * Returns true only for a null or empty name; any non-empty name gives false.
     */
    public static boolean isAuth20Account(String accountName){
        return TextUtils.isEmpty(accountName);
    }

    public static boolean isO365OAuth20Account(String emailAddress){
        if(TextUtils.isEmpty(emailAddress)){
            return false;
        }

        for(String accountType : OAUTH20_O365_ACCOUNT_TYPE){
            if(emailAddress.toLowerCase(Locale.ENGLISH).endsWith(accountType)){
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportOAuth20(String emailAddress) {
        boolean status = !(isGmailAccount(emailAddress) && !hasBrowser(EmailApplication.getActiveInstance()));
        if (!status) {
            LogUtils.warn(TAG, "There's no browsers for gmail account.");
            return false;
        }

        return isOAuth20AccountType(emailAddress);
    }

    public static boolean isOAuth20AccountType(String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            LogUtils.warn(TAG, "isOAuth20AccountType: emailAddress is null.");
            return false;
        }

        for (String accountType : SUPPORTED_OAUTH20_ACCOUNT_TYPE) {
            if (emailAddress.toLowerCase(Locale.ENGLISH).endsWith(accountType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares case-insensitively with the OAuth error code, so "INVALID_GRANT" matches.
     * AuthStateManager uses this result to report a failed sign-in instead of a general mail
     * error.
     */
    public static boolean isInvalidGrant(String exceptionCause) {
        if (!TextUtils.isEmpty(exceptionCause)
                && exceptionCause.toLowerCase(Locale.ENGLISH).equals("invalid_grant")) {
            LogUtils.warn(TAG, "The provided authorization grant or refresh token is" +
                    "invalid, expired, revoked.");
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive match on the "access_denied" error code; a null or empty cause gives false.
     */
    public static boolean isAccessDenied(String exceptionCause) {
        if (!TextUtils.isEmpty(exceptionCause)
                && exceptionCause.toLowerCase(Locale.ENGLISH).equals("access_denied")) {
            LogUtils.warn(TAG, "The resource owner or authorization server denied the request.");
            return true;
        }
        return false;
    }

    public static boolean isGmailHostServer(String hostAddress) {
        return isWithinTargetHostServer(hostAddress, OAUTH20_GMAIL_HOST_TYPE);
    }

    public static boolean isMicrosoftHostServer(String hostAddress) {
        return isWithinTargetHostServer(hostAddress, OAUTH20_MICROSOFT_HOST_TYPE);
    }

    public static boolean isO365HostServer(String hostAddress) {
        return isWithinTargetHostServer(hostAddress, OAUTH20_O365_HOST_TYPE);
    }

    /**
     * Shared by the three host checks; a null or empty host gives false without scanning.
     */
    private static boolean isWithinTargetHostServer(String hostAddress,
                                                    String[] targetTypes) {
        if (TextUtils.isEmpty(hostAddress)) {
            LogUtils.warn(TAG, "isWithinTargetHostServer: ServerAddress is null.");
            return false;
        }

        for (String targetType : targetTypes) {
            if (hostAddress.toLowerCase(Locale.ENGLISH).equals(targetType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills hostAuth's credential with the user's tokens when it signs in with OAuth 2.0 (FLAG_OAUTH,
     * or an OAuth host with an empty password): the access token comes from the provider's token
     * store for the login, which refreshes it when it has expired. A saved HostAuth keeps the
     * credential in the Credential table.
     *
     * @return whether hostAuth signs in with OAuth 2.0
     */
    public static boolean loadOAuthCredential(Context context, HostAuth hostAuth)
            throws MessagingException {
        // Either the stored OAuth flag or the host-and-empty-password rule marks an OAuth login;
        // anything else leaves hostAuth untouched.
        if ((hostAuth.mFlags & HostAuth.FLAG_OAUTH) == 0
                && !isLoginWithOAuth20FromServer(hostAuth.mAddress, hostAuth.mPassword)) {
            return false;
        }
        final String login = hostAuth.mLogin;
        // An existing Credential object is reused, so its row id and any fields a branch does not
        // set keep their values.
        final Credential credential = hostAuth.mCredential != null ? hostAuth.mCredential : new Credential();
        // The old token is kept before it is overwritten so an unchanged token can skip the
        // database write below.
        final String heldToken = credential.mAccessToken;
        if (isGmailAccount(login)) {
            credential.mProviderId = "gmail";
            // getAccessToken may block while it refreshes an expired token and throws
            // MessagingException if no token results. getCurrent then returns the cached state
            // that holds the refreshed values.
            credential.mAccessToken = AuthStateManager.getInstance(context).getAccessToken(context, login);
            AuthState state = AuthStateManager.getInstance(context).getCurrent(login);
            credential.mRefreshToken = state.getRefreshToken();
            Long expiration = state.getAccessTokenExpirationTime();
            // A missing expiration is stored as 0.
            credential.mExpiration = expiration == null ? 0L : expiration;
        } else if (isMicrosoftAccount(login)) {
            credential.mProviderId = "microsoft";
            credential.mAccessToken = LiveSessionManager.getInstance(context).getAccessToken(context, login);
            LiveSession session = LiveSessionManager.getInstance(context).readSession(login);
            credential.mRefreshToken = session.getRefreshToken();
            try {
                // The session keeps its expiry as Date.toString() writes it.
                credential.mExpiration = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US)
                        .parse(session.getExpiresInStr()).getTime();
            } catch (ParseException e) {
                // An unparseable expiry is stored as 0 rather than failing the load.
                credential.mExpiration = 0L;
            }
        } else if (isO365OAuth20Account(login)) {
            credential.mProviderId = "office365";
            // The Office 365 and PetalMailHelper branches set only the access token; refresh token
            // and expiration keep whatever the credential held.
            credential.mAccessToken = EasUtils.getOffice365AccessToken(context, login);
        } else if (PetalMailHelper.isSupportPetalMailFeature(login)) {
            credential.mProviderId = "petalmail";
            credential.mAccessToken = PetalMailHelper.getInstance().refreshAccessTokenSync(login);
        } else {
            // An OAuth login with no known provider returns false and leaves hostAuth.mCredential
            // as it was.
            return false;
        }
        hostAuth.mCredential = credential;
        // An unsaved HostAuth only gets the credential in memory; only a saved one is written.
        if (hostAuth.isSaved()) {
            // -1 means no Credential row is linked yet.
            if (hostAuth.mCredentialKey != -1L) {
                // Only the access token is compared, so an unchanged token skips the update even
                // if refresh token or expiry differ.
                if (TextUtils.equals(heldToken, credential.mAccessToken)) {
                    // This HostAuth's row already holds these tokens.
                    return true;
                }
                // The row id is set before update so the existing Credential row is the one
                // rewritten.
                credential.mId = hostAuth.mCredentialKey;
                credential.update(context, credential.toContentValues());
            } else {
                // save inserts the row and fills mId, which must happen before the key is copied
                // into HostAuth and its row is updated.
                credential.save(context);
                hostAuth.mCredentialKey = credential.mId;
                hostAuth.update(context, hostAuth.toContentValues());
            }
        }
        return true;
    }

    public static boolean isGmailAccount(String emailAddress) {
        return !TextUtils.isEmpty(emailAddress)
            && emailAddress.toLowerCase(Locale.ENGLISH).endsWith("@gmail.com");
    }

    public static boolean isMicrosoftAccount(String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            return false;
        }

        for (String accountType : OAUTH20_MICROSOFT_TYPE) {
            if (emailAddress.toLowerCase(Locale.ENGLISH).endsWith(accountType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks Gmail, then Microsoft, then Office 365 hosts; an empty or unknown host yields null.
     */
    private static Class getLoginClassByHost(String hostAddress) {
        if (TextUtils.isEmpty(hostAddress)) {
            return null;
        }

        Class targetClass = null;
        if (isGmailHostServer(hostAddress)) {
            targetClass = GmailLoginActivity.class;
        } else if (isMicrosoftHostServer(hostAddress)) {
            targetClass = MsaLoginActivity.class;
        } else if (isO365HostServer(hostAddress)) {
            targetClass = MsaO365Activity.class;
        } else {
            LogUtils.warn(TAG, "getLoginClassByHost -> tartet class not found!");
        }

        return targetClass;
    }

    /**
     * Same order as the host lookup but by address suffix; an empty or unknown address yields
     * null.
     */
    private static Class getLoginClassByEmail(String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            return null;
        }

        Class targetClass = null;
        if (isGmailAccount(emailAddress)) {
            targetClass = GmailLoginActivity.class;
        } else if (isMicrosoftAccount(emailAddress)) {
            targetClass = MsaLoginActivity.class;
        } else if (isO365OAuth20Account(emailAddress)) {
            targetClass = MsaO365Activity.class;
        } else {
            LogUtils.warn(TAG, "getLoginClassByEmail -> tartet class not found!");
        }

        return targetClass;
    }

    public static boolean startLoginActivityByHostAddress(Context context, String hostAddress,
                                                          String emailAddress) {
        // Returns false when no activity matches or the start fails.
        return startOauth2LoginActivity(context, hostAddress, emailAddress);
    }

    public static void startLoginActivityByEmailAddress(Context context, String emailAddress) {
        // Passes no host, so the activity is chosen from the address alone.
        startOauth2LoginActivity(context, null, emailAddress);
    }

    /**
     * A non-empty host takes precedence over the address when choosing the activity.
     */
    private static boolean startOauth2LoginActivity(Context context,
                                                    String hostAddress, String emailAddress) {
        if (context == null) {
            LogUtils.warn(TAG, "startOauth2LoginActivity: context or address is null ,return.");
            return false;
        }

        Intent intent = new Intent();
        Class targetClass;
        if (!TextUtils.isEmpty(hostAddress)) {
            targetClass = getLoginClassByHost(hostAddress);
        } else {
            targetClass = getLoginClassByEmail(emailAddress);
        }

        if (targetClass == null) {
            LogUtils.warn(TAG, "startOauth2LoginActivity unknown type, return!");
            return false;
        }

        intent.setClass(context, targetClass);
        if (!TextUtils.isEmpty(emailAddress)) {
            // Only the Office 365 activity receives the address as an extra; the others get a bare
            // intent.
            if (targetClass == MsaO365Activity.class) {
                intent.putExtra("extra_emailaddress", emailAddress);
            }
        }

        // Returns the start result from Utils.safeStartActivity.
        return Utils.safeStartActivity(context, intent, TAG);
    }

    /**
     * Looks for any installed activity that can view the configured URL and passes isFullBrowser.
     */
    public static boolean hasBrowser(Context context) {
        final Intent VIEW_INTENT = new Intent(Intent.ACTION_VIEW,
                Uri.parse(HwUtils.getConfigByKey(context, R.string.example_domain)));

        // MATCH_ALL on API 23 and later includes activities that are not defaults.
        // GET_RESOLVED_FILTER is needed so each ResolveInfo carries the filter that isFullBrowser
        // inspects.
        final int queryFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PackageManager.MATCH_ALL
                : 0)
                | PackageManager.GET_RESOLVED_FILTER;

        boolean didFindBrowser = false;

        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(
                VIEW_INTENT,
                queryFlag)) {
            if (isFullBrowser(info)) {
                didFindBrowser = true;
                break;
            }
        }

        return didFindBrowser;
    }

    /**
     * A full browser's filter has ACTION_VIEW, BROWSABLE, no authority limit, and both http and
     * https schemes.
     */
    private static boolean isFullBrowser(ResolveInfo info) {
        // The filter must match ACTION_VIEW, CATEGORY_BROWSEABLE, and at least one scheme,
        if (info.filter.hasAction(Intent.ACTION_VIEW)
                && info.filter.hasCategory(Intent.CATEGORY_BROWSABLE)
                && info.filter.schemesIterator() != null) {
            // The filter must not be restricted to any particular set of authorities
            if (info.filter.authoritiesIterator() != null) {
                // A filter limited to authorities belongs to an app that opens particular sites,
                // not a general browser.
                return false;
            }
            // The filter must support both HTTP and HTTPS.
            Iterator<String> iter = info.filter.schemesIterator();
            boolean supportsHttp = false;
            boolean supportsHttps = false;
            while (iter.hasNext()) {
                String scheme = iter.next();
                supportsHttp |= "http".equals(scheme);
                supportsHttps |= "https".equals(scheme);
                // Returns once both schemes have been seen, in either order; a filter lacking
                // either one falls through to false.
                if (supportsHttp && supportsHttps) {
                    return true;
                }
            }
        }
        return false;
    }
}
