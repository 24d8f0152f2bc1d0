/*
 * Runs one server command over HTTP for an account: performOperation asks the subclass for the
 * body, builds a fresh client, posts to the account's server or a redirect host with auth,
 * protocol version and policy key headers, and maps the HTTP status or a CommandStatusException
 * from handleResponse to a result code. A redirect or a successful provisioning resends the
 * request in the same loop, limited to MAX_REDIRECTS plus one attempts. mAccount is shared with
 * subclasses and loaded by init; mRedirectHost and mProvisioned last across the attempts of one
 * operation.
 */
package com.android.exchange.eas;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.android.baseutils.LogUtils;
import com.android.email.oauth20.OAuth2Utils;
import com.android.emailcommon.Device;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.CommandStatusException;
import com.android.exchange.Eas;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.service.HwCustEasUserAgent;
import com.huawei.cust.HwCustUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContextBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One ActiveSync command: a subclass names the command, builds the WBXML request and handles the
 * response; performOperation posts it to the account's server and maps HTTP and command failures
 * to the RESULT codes (negative codes are failures, see isFatal).
 */
public abstract class EasOperation {
    private static final String TAG = "EasOperation";

    /**
     * Subclasses may return positive values as results, as EasGetItemEstimate does with its count;
     * isFatal counts those as success.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ABORT = -1;
    public static final int RESULT_RESTART = -2;
    public static final int RESULT_TOO_MANY_REDIRECTS = -3;
    public static final int RESULT_NETWORK_PROBLEM = -4;
    public static final int RESULT_FORBIDDEN = -5;
    public static final int RESULT_PROVISIONING_ERROR = -6;
    public static final int RESULT_AUTHENTICATION_ERROR = -7;
    public static final int RESULT_CLIENT_CERTIFICATE_REQUIRED = -8;
    public static final int RESULT_PROTOCOL_VERSION_UNSUPPORTED = -9;
    public static final int RESULT_INITIALIZATION_FAILURE = -10;
    public static final int RESULT_HARD_DATA_FAILURE = -11;
    public static final int RESULT_OTHER_FAILURE = -99;

    /**
     * Counts attempts, not only redirects: the loop sends at most four times, whether resending
     * after a redirect or after provisioning.
     */
    private static final int MAX_REDIRECTS = 3;
    /**
     * Thirty seconds, used by buildClient as both the connect and the socket timeout.
     */
    private static final long DEFAULT_TIMEOUT = 30 * 1000L;
    /**
     * Used wherever the account has no protocol version: in the request header and in
     * getProtocolVersion.
     */
    private static final String DEFAULT_PROTOCOL_VERSION = "2.5";

    protected final Context mContext;
    /**
     * Not final because init may replace it with a freshly read Account.
     */
    protected Account mAccount;
    /**
     * The id init loads by while mAccount is null; -1 when constructed with a null account.
     */
    private final long mAccountId;
    /**
     * Host from the last X-MS-Location header; getRequestUri uses it instead of the stored
     * address, keeping the stored scheme and port, for the rest of this operation.
     */
    private String mRedirectHost;
    /**
     * Set before the first provisioning try, so provisioning runs at most once per operation.
     */
    private boolean mProvisioned;

    protected EasOperation(Context context, Account account) {
        mContext = context;
        mAccount = account;
        mAccountId = account == null ? -1 : account.mId;
    }

    /**
     * mAccount stays null until init or performOperation loads it by this id.
     */
    protected EasOperation(Context context, long accountId) {
        mContext = context;
        mAccountId = accountId;
    }

    /** An operation run on behalf of another one, for the same account. */
    protected EasOperation(EasOperation parent) {
        // The child starts with the parent's Account object, not a copy, so field changes made
        // through either are seen by both.
        this(parent.mContext, parent.mAccount);
    }

    /** Loads the account and its server settings; false when the account is gone. */
    public boolean init(boolean allowReload) {
        // allowReload forces a fresh read; otherwise the account is read only when not loaded yet.
        if (mAccount == null || allowReload) {
            mAccount = Account.restoreAccountWithId(mContext, getAccountId());
        }
        if (mAccount == null) {
            return false;
        }
        // Loads the receive host settings up front; buildClient, getRequestUri and addHeaders all
        // call this again.
        mAccount.getOrCreateHostAuthRecv(mContext);
        return true;
    }

    public final long getAccountId() {
        // Before an account is loaded this is the id given to the constructor.
        return mAccount != null ? mAccount.mId : mAccountId;
    }

    public Account getAccount() {
        return mAccount;
    }

    public Context getContext() {
        return mContext;
    }

    public double getProtocolVersion() {
        String version = mAccount == null ? null : mAccount.mProtocolVersion;
        try {
            // Example: a null version parses "2.5", and a version string that makes
            // Eas.getProtocolVersionDouble throw IllegalArgumentException also gives 2.5's value.
            return Eas.getProtocolVersionDouble(version == null ? DEFAULT_PROTOCOL_VERSION : version);
        } catch (IllegalArgumentException e) {
            return Eas.getProtocolVersionDouble(DEFAULT_PROTOCOL_VERSION);
        }
    }

    public void setProtocolVersion(String version) {
        if (mAccount != null) {
            // Changes only the in-memory account; nothing is written to the provider.
            mAccount.mProtocolVersion = version;
        }
    }

    public static boolean isFatal(int result) {
        // Only negative codes are fatal; zero and positive results are not.
        return result < RESULT_SUCCESS;
    }

    protected abstract String getCommand();

    protected abstract HttpEntity getRequestEntity() throws IOException, MessageInvalidException;

    protected abstract int handleResponse(EasResponse response) throws IOException, CommandStatusException;

    protected long getTimeout() {
        return DEFAULT_TIMEOUT;
    }

    /** OPTIONS and other requests without a WBXML body override this. */
    protected String getRequestMethod() {
        return "POST";
    }

    protected HttpEntity makeEntity(Serializer s) {
        // The body is the serializer's bytes, labelled with the WBXML content type ActiveSync
        // expects.
        ByteArrayEntity entity = new ByteArrayEntity(s.toByteArray());
        entity.setContentType("application/vnd.ms-sync.wbxml");
        return entity;
    }

    public int performOperation() {
        if (mAccount == null && !init(false)) {
            LogUtils.warn(TAG, "performOperation: no account %d", getAccountId());
            return RESULT_INITIALIZATION_FAILURE;
        }
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
            final HttpEntity entity;
            try {
                // The body is rebuilt on every attempt, so a resend after provisioning gets a
                // fresh one.
                entity = getRequestEntity();
            } catch (MessageInvalidException e) {
                LogUtils.warn(TAG, "%s: invalid message: %s", getCommand(), e.getMessage());
                return RESULT_HARD_DATA_FAILURE;
            } catch (IOException e) {
                LogUtils.warn(TAG, "%s: cannot build request: %s", getCommand(), e.getMessage());
                return RESULT_OTHER_FAILURE;
            }
            // A new client per attempt, closed by try-with-resources when the attempt ends.
            try (CloseableHttpClient client = buildClient()) {
                // The POST request class carries whatever method getRequestMethod returns.
                HttpPost post = new HttpPost(getRequestUri()) {
                    @Override
                    public String getMethod() {
                        return getRequestMethod();
                    }
                };
                addHeaders(post);
                // A null entity sends the request without a body.
                if (entity != null) {
                    post.setEntity(entity);
                }
                try (CloseableHttpResponse httpResponse = client.execute(post)) {
                    EasResponse response = new EasResponse(httpResponse);
                    try {
                        int status = response.getStatus();
                        LogUtils.info(TAG, "%s: HTTP status %d", getCommand(), status);
                        if (EasResponse.isRedirectError(status)) {
                            Header location = response.getHeader("X-MS-Location");
                            // A redirect status without the location header cannot be followed and
                            // fails the operation.
                            if (location == null) {
                                return RESULT_OTHER_FAILURE;
                            }
                            // Only the host is taken from the location; the next loop pass sends
                            // there.
                            mRedirectHost = Uri.parse(location.getValue()).getHost();
                            continue;
                        }
                        if (EasResponse.isAuthError(status)) {
                            return RESULT_AUTHENTICATION_ERROR;
                        }
                        if (EasResponse.isProvisionError(status)) {
                            if (handleProvisionError()) {
                                continue; // provisioned: send the request again with the new policy key
                            }
                            return RESULT_PROVISIONING_ERROR;
                        }
                        // The subclass's result is returned as it is, positive values included.
                        return handleResponse(response);
                    } catch (CommandStatusException e) {
                        LogUtils.warn(TAG, "%s: %s", getCommand(), e.getMessage());
                        if (CommandStatusException.CommandStatus.isNeedsProvisioning(e.mStatus)) {
                            if (handleProvisionError()) {
                                continue;
                            }
                            return RESULT_PROVISIONING_ERROR;
                        }
                        if (CommandStatusException.CommandStatus.isDeniedAccess(e.mStatus)) {
                            return RESULT_FORBIDDEN;
                        }
                        return RESULT_OTHER_FAILURE;
                    } finally {
                        // Closed in finally, so the response is released on every return and
                        // continue.
                        response.close();
                    }
                }
            } catch (IOException e) {
                // Reached by IOExceptions from buildClient, addHeaders, the HTTP call and
                // handleResponse's parsing alike, so a reply that fails to parse also reports
                // RESULT_NETWORK_PROBLEM.
                LogUtils.warn(TAG, "%s: network problem: %s", getCommand(), e.toString());
                return RESULT_NETWORK_PROBLEM;
            } catch (RuntimeException e) {
                LogUtils.warn(TAG, "%s: failed: %s", getCommand(), e.toString());
                // Runtime errors, such as one from a subclass's parser or decoder, end the
                // operation here instead of escaping.
                return RESULT_OTHER_FAILURE;
            }
        }
        // Reached only when every attempt ended in a redirect or a resend after provisioning.
        return RESULT_TOO_MANY_REDIRECTS;
    }

    /**
     * The server wants the device provisioned: a saved account runs the Provision rounds, once
     * per operation. True when the request may be sent again; else the account is held.
     */
    private boolean handleProvisionError() {
        // Refuses when provisioning was already tried, when this operation is itself EasProvision
        // (so provisioning does not call itself), or when the account is not saved.
        if (mProvisioned || this instanceof EasProvision || !mAccount.isSaved()) {
            return false;
        }
        mProvisioned = true;
        // Only the outcome of provision decides whether the request is sent again.
        return new EasProvision(this).provision();
    }

    private CloseableHttpClient buildClient() throws IOException {
        // getTimeout is in milliseconds, narrowed to int for RequestConfig.
        int timeout = (int) getTimeout();
        HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(timeout).setSocketTimeout(timeout).build());
        HostAuth hostAuth = mAccount.getOrCreateHostAuthRecv(mContext);
        boolean trustAll = (hostAuth.mFlags & HostAuth.FLAG_TRUST_ALL) != 0;
        SSLContext sslContext;
        try {
            sslContext = trustAll ? new SSLContextBuilder().loadTrustMaterial(null, (chain, type) -> true).build()
                    : SSLContext.getDefault();
        } catch (java.security.GeneralSecurityException e) {
            // Wrapped in an IOException so performOperation reports RESULT_NETWORK_PROBLEM.
            throw new IOException("cannot set up TLS", e);
        }
        // HttpClient's own socket factories cannot load on Android (its framework holds older
        // org.apache.http.conn.ssl classes), so the client gets ones that do not use them.
        return builder.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder
                .<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.INSTANCE)
                .register("https", new TlsSocketFactory(sslContext.getSocketFactory(), trustAll
                        ? NoopHostnameVerifier.INSTANCE : HttpsURLConnection.getDefaultHostnameVerifier()))
                .build())).build();
    }

    /** TLS over a connected socket, with the host name checked by the given verifier. */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
        private final SSLSocketFactory mFactory;
        private final HostnameVerifier mVerifier;

        TlsSocketFactory(SSLSocketFactory factory, HostnameVerifier verifier) {
            mFactory = factory;
            mVerifier = verifier;
        }

        @Override
        public Socket createSocket(HttpContext context) {
            // A plain unconnected socket; connectSocket connects it and then layers TLS over it.
            return new Socket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                InetSocketAddress local, HttpContext context) throws IOException {
            // Reuses the socket the connection manager passes in, creating one only when it passes
            // null.
            Socket sock = socket != null ? socket : createSocket(context);
            if (local != null) {
                sock.bind(local);
            }
            sock.connect(remote, timeout);
            // The host name from HttpHost is the one the handshake and the name check use.
            return createLayeredSocket(sock, host.getHostName(), remote.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            // With autoClose true, closing the TLS socket also closes the socket under it.
            SSLSocket ssl = (SSLSocket) mFactory.createSocket(socket, target, port, true);
            // The handshake runs here so the session is ready for the name check before the socket
            // is handed back.
            ssl.startHandshake();
            if (!mVerifier.verify(target, ssl.getSession())) {
                ssl.close();
                // SSLPeerUnverifiedException is an IOException, so performOperation reports
                // RESULT_NETWORK_PROBLEM.
                throw new SSLPeerUnverifiedException("Host name does not match the certificate: " + target);
            }
            return ssl;
        }
    }

    private String getRequestUri() {
        HostAuth hostAuth = mAccount.getOrCreateHostAuthRecv(mContext);
        boolean ssl = (hostAuth.mFlags & HostAuth.FLAG_SSL) != 0;
        String host = mRedirectHost != null ? mRedirectHost : hostAuth.mAddress;
        Uri.Builder uri = new Uri.Builder().scheme(ssl ? "https" : "http")
                .encodedAuthority(hostAuth.mPort > 0 ? host + ":" + hostAuth.mPort : host)
                .path("/Microsoft-Server-ActiveSync");
        String command = getCommand();
        // With no command the URI is the bare path with no query.
        if (command != null) {
            uri.appendQueryParameter("Cmd", command)
                    .appendQueryParameter("User", hostAuth.mLogin == null ? "" : hostAuth.mLogin)
                    .appendQueryParameter("DeviceId", getDeviceId())
                    .appendQueryParameter("DeviceType", "Android");
            // The subclass's extra parameters come after the four standard ones.
            addQueryParameters(uri);
        }
        return uri.build().toString();
    }

    /** Query parameters that the command takes besides Cmd, User, DeviceId and DeviceType. */
    protected void addQueryParameters(Uri.Builder uri) {
    }

    private String getDeviceId() {
        try {
            return Device.getDeviceId(mContext);
        } catch (IOException e) {
            // An unreadable device id is sent as an empty DeviceId.
            return "";
        }
    }

    /**
     * Uses a Bearer token when loadOAuthCredential returns true, otherwise Basic credentials when
     * a login is set, otherwise no Authorization header; a token failure becomes an IOException
     * and thus RESULT_NETWORK_PROBLEM.
     */
    private void addHeaders(HttpPost post) throws IOException {
        HostAuth hostAuth = mAccount.getOrCreateHostAuthRecv(mContext);
        boolean oauth;
        try {
            oauth = OAuth2Utils.loadOAuthCredential(mContext, hostAuth);
        } catch (com.android.emailcommon.mail.MessagingException e) {
            throw new IOException("no access token", e);
        }
        if (oauth) {
            post.setHeader("Authorization", "Bearer " + hostAuth.mCredential.mAccessToken);
        } else if (!TextUtils.isEmpty(hostAuth.mLogin)) {
            // A null password is sent as empty, giving "login:" before encoding; NO_WRAP keeps the
            // encoded value on one header line.
            String credentials = hostAuth.mLogin + ":" + (hostAuth.mPassword == null ? "" : hostAuth.mPassword);
            post.setHeader("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        // The same default version as getProtocolVersion, so the header and the request layout
        // agree.
        post.setHeader("MS-ASProtocolVersion", mAccount.mProtocolVersion == null
                ? DEFAULT_PROTOCOL_VERSION : mAccount.mProtocolVersion);
        post.setHeader("User-Agent", getUserAgent());
        post.setHeader("Accept-Encoding", "gzip");
        // The policy key header is sent only when the account has one.
        if (!TextUtils.isEmpty(mAccount.mSecuritySyncKey)) {
            post.setHeader("X-MS-PolicyKey", mAccount.mSecuritySyncKey);
        }
    }

    private static String getUserAgent() {
        String agent = "Android-EAS/" + Build.VERSION.RELEASE;
        Object cust = HwCustUtils.createObj(HwCustEasUserAgent.class, new Object[0]);
        // The plain agent "Android-EAS/" plus the release stays unless the created object is an
        // HwCustEasUserAgent, whose result then replaces it.
        return cust instanceof HwCustEasUserAgent ? ((HwCustEasUserAgent) cust).getUserCustomAgent(agent) : agent;
    }

    /** Writes a Settings DeviceInformation Set element describing this device. */
    protected void addDeviceInformationToSerializer(Serializer s) throws IOException {
        s.start(1174).start(1160); // DeviceInformation, Set
        s.data(1175, Build.MODEL); // Model
        s.data(1177, Build.MODEL); // FriendlyName
        s.data(1178, "Android " + Build.VERSION.RELEASE); // OS
        // The language name is given in English, for example "German" when the default locale is
        // German.
        s.data(1179, Locale.getDefault().getDisplayLanguage(Locale.US)); // OSLanguage
        s.data(1184, getUserAgent()); // UserAgent
        // The two end() calls close Set and then DeviceInformation.
        s.end().end();
    }

    protected void requestSyncForMailbox(android.accounts.Account account, long mailboxId) {
        // Only asks the sync framework to schedule a sync of that one mailbox; nothing runs here.
        ContentResolver.requestSync(account, "com.android.email.provider", Mailbox.createSyncBundle(mailboxId));
    }
}
