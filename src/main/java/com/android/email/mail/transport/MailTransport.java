/*
 * Owns one socket to the host and port in HostAuth and exposes buffered streams plus CRLF line
 * helpers. The flags choose either a direct SSL connection in open, or a plain one that reopenTls
 * later wraps in TLS once the protocol has asked the server for it. open must succeed before
 * writeLine or readLine are used, and both throw IOException after close has cleared the streams.
 * The socket and stream fields are set by open and reopenTls and are cleared together by close.
 */
package com.android.email.mail.transport;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.mail.CertificateValidationException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.HostAuth;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** A line-based connection to a mail server, plain, SSL or upgraded by STARTTLS. */
public class MailTransport {
    /**
     * Values are in milliseconds: 10 s to connect, then 60 s allowed for each single read.
     */
    public static final int SOCKET_CONNECT_TIMEOUT = 10000;
    public static final int SOCKET_READ_TIMEOUT = 60000;

    private final String mDebugLabel;
    private final HostAuth mHostAuth;
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;

    public MailTransport(String debugLabel, HostAuth hostAuth) {
        mDebugLabel = debugLabel;
        mHostAuth = hostAuth;
    }

    public String getHost() {
        return mHostAuth.mAddress;
    }

    public int getPort() {
        return mHostAuth.mPort;
    }

    public boolean canTrySslSecurity() {
        // Each capability is a separate bit in HostAuth.mFlags, so several can be set at once.
        return (mHostAuth.mFlags & HostAuth.FLAG_SSL) != 0;
    }

    public boolean canTryTlsSecurity() {
        return (mHostAuth.mFlags & HostAuth.FLAG_TLS) != 0;
    }

    public boolean canTrustAllCertificates() {
        return (mHostAuth.mFlags & HostAuth.FLAG_TRUST_ALL) != 0;
    }

    /**
     * Supplies the factory for both open and reopenTls. A GeneralSecurityException raised while
     * building the context becomes a MessagingException with GENERAL_SECURITY.
     */
    private SSLSocketFactory getSslFactory() throws MessagingException {
        try {
            if (!canTrustAllCertificates()) {
                return (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            // The user chose to accept any server certificate for this account.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            return ctx.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new MessagingException(MessagingException.GENERAL_SECURITY, e.toString());
        }
    }

    /** Connects, over SSL when the settings ask for it. */
    public void open() throws MessagingException, CertificateValidationException {
        try {
            InetSocketAddress address = new InetSocketAddress(getHost(), getPort());
            // The SSL socket is created unconnected, so connect can apply the timeout before the
            // handshake starts.
            if (canTrySslSecurity()) {
                mSocket = getSslFactory().createSocket();
            } else {
                mSocket = new Socket();
            }
            mSocket.connect(address, SOCKET_CONNECT_TIMEOUT);
            // The handshake and hostname check run before any stream is wrapped.
            // SSLPeerUnverifiedException is an SSLException, so a name mismatch also ends up as
            // CertificateValidationException.
            if (mSocket instanceof SSLSocket) {
                ((SSLSocket) mSocket).startHandshake();
                verifyHostname(mSocket, getHost());
            }
            mIn = new BufferedInputStream(mSocket.getInputStream(), 1024);
            mOut = new BufferedOutputStream(mSocket.getOutputStream(), 512);
            // The read timeout applies only once connected; until then the connect timeout
            // governs.
            mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
        } catch (SSLException e) {
            close();
            throw new CertificateValidationException(e.getMessage(), e);
        } catch (IOException ioe) {
            close();
            throw new MessagingException(MessagingException.IOERROR, ioe.toString());
        } catch (IllegalArgumentException iae) {
            close();
            throw new MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, iae.toString());
        }
    }

    /** Checks that the server certificate matches the host, unless any certificate is accepted. */
    private void verifyHostname(Socket socket, String hostname) throws IOException {
        if (canTrustAllCertificates()) {
            return;
        }
        SSLSession session = ((SSLSocket) socket).getSession();
        // The platform HTTPS hostname verifier checks the host name against the certificate of the
        // finished session.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
            throw new SSLPeerUnverifiedException("Certificate hostname not valid: " + hostname);
        }
    }

    /** Upgrades the open socket to TLS (after STARTTLS). */
    public void reopenTls() throws MessagingException {
        try {
            // Passing true makes closing the SSL socket also close the plain socket under it. The
            // old buffered streams are replaced with new ones on the SSL socket.
            mSocket = getSslFactory().createSocket(mSocket, getHost(), getPort(), true);
            ((SSLSocket) mSocket).startHandshake();
            verifyHostname(mSocket, getHost());
            mSocket.setSoTimeout(SOCKET_READ_TIMEOUT);
            mIn = new BufferedInputStream(mSocket.getInputStream(), 1024);
            mOut = new BufferedOutputStream(mSocket.getOutputStream(), 512);
        } catch (SSLException e) {
            throw new CertificateValidationException(e.getMessage(), e);
        } catch (IOException ioe) {
            throw new MessagingException(MessagingException.IOERROR, ioe.toString());
        }
    }

    public boolean isOpen() {
        // Reports open only while all three fields are set and the socket is connected and not yet
        // closed.
        return mIn != null && mOut != null && mSocket != null && mSocket.isConnected()
                && !mSocket.isClosed();
    }

    /**
     * Each close is tried on its own, so one failure does not stop the rest. The fields are nulled
     * afterwards, so a second call does nothing.
     */
    public void close() {
        try {
            if (mIn != null) {
                mIn.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        try {
            if (mOut != null) {
                mOut.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        mIn = null;
        mOut = null;
        mSocket = null;
    }

    public InputStream getInputStream() {
        return mIn;
    }

    public OutputStream getOutputStream() {
        return mOut;
    }

    /** Writes one line ending in CRLF; sensitive lines are logged only as the given text. */
    public void writeLine(String s, String sensitiveReplacement) throws IOException {
        // The log line is written before the closed check, so a write that fails is still logged.
        LogUtils.debug(mDebugLabel, ">>> " + (sensitiveReplacement != null ? sensitiveReplacement : s));
        OutputStream out = getOutputStream();
        if (out == null) {
            throw new IOException("Connection closed");
        }
        // The text is sent as UTF-8 followed by CRLF. flush sends it at once instead of waiting
        // for the 512-byte buffer to fill.
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.write('\r');
        out.write('\n');
        out.flush();
    }

    /** Reads one line without its CRLF. */
    public String readLine(boolean loggable) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream in = getInputStream();
        if (in == null) {
            throw new IOException("Connection closed");
        }
        int d;
        // CR bytes are dropped wherever they appear, and LF ends the line, so "250 OK\r\n" gives
        // "250 OK". At end of stream the text read so far is returned instead of throwing.
        while ((d = in.read()) != -1) {
            if (((char) d) == '\r') {
                continue;
            } else if (((char) d) == '\n') {
                break;
            } else {
                sb.append((char) d);
            }
        }
        if (d == -1) {
            LogUtils.debug(mDebugLabel, "End of stream reached while trying to read line.");
        }
        String ret = sb.toString();
        if (loggable) {
            LogUtils.debug(mDebugLabel, "<<< " + ret);
        }
        return ret;
    }
}
