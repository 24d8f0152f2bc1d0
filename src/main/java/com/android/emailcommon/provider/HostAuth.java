/*
 * Holds one mail server endpoint record: protocol, host, port, security and login flags, login,
 * password, domain, client certificate alias and a linked credential key. The same fields move
 * through three forms: provider rows read by position in restore, ContentValues built by
 * toContentValues for writes, and Parcels written and read in one fixed order. The password is
 * decoded by PasswordUtil when a row is restored and encoded again when values are built, so the
 * field holds the decoded form in memory. setConnection and setHostAuthFromString set the
 * connection bits of mFlags, while setLogin owns the authentication bit.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.emailcommon.encrypt.PasswordUtil;
import com.huawei.emailcommon.utility.HwUtils;

import java.net.URI;
import java.net.URISyntaxException;

/** A row of the HostAuth table: the server, port, security and login of one side of an account. */
public class HostAuth extends EmailContent implements Parcelable {
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/hostauth");

    /**
     * Matches the -1 that java.net.URI.getPort() returns when no port is given, so
     * setHostAuthFromString stores PORT_UNKNOWN for a template without a port.
     */
    public static final int PORT_UNKNOWN = -1;
    /**
     * Bit values ORed into mFlags; SSL, TLS and TRUST_ALL describe the connection, while
     * AUTHENTICATE and OAUTH survive setConnection.
     */
    public static final int FLAG_NONE = 0x00;
    public static final int FLAG_SSL = 0x01;
    public static final int FLAG_TLS = 0x02;
    public static final int FLAG_AUTHENTICATE = 0x04;
    public static final int FLAG_TRUST_ALL = 0x08;
    public static final int FLAG_OAUTH = 0x10;

    /** Index 6 is the password, stored encrypted (PasswordUtil), as DBHelper's upgrade steps re-encrypt it. */
    private static final String[] CONTENT_PROJECTION = { RECORD_ID, "protocol", "address", "port",
            "flags", "login", "password", "domain", "certAlias", "credentialKey" };

    public static final Creator<HostAuth> CREATOR = new Creator<HostAuth>() {
        public HostAuth createFromParcel(Parcel in) {
            return new HostAuth(in);
        }

        public HostAuth[] newArray(int size) {
            return new HostAuth[size];
        }
    };

    public String mProtocol;
    public String mAddress;
    public int mPort;
    public int mFlags;
    public String mLogin;
    public String mPassword;
    public String mDomain;
    public String mClientCertAlias;
    /**
     * -1 means no linked credential row; restore also maps a null column to -1.
     */
    public long mCredentialKey = -1;
    /**
     * Transient and absent from the projection, the Parcel and the ContentValues, so it is never
     * stored or passed along by this class.
     */
    public transient Credential mCredential;

    public HostAuth() {
        mBaseUri = CONTENT_URI;
        mPort = PORT_UNKNOWN;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * requires the same change in the other.
     */
    public HostAuth(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mProtocol = in.readString();
        mAddress = in.readString();
        mPort = in.readInt();
        mFlags = in.readInt();
        mLogin = in.readString();
        mPassword = in.readString();
        mDomain = in.readString();
        mClientCertAlias = in.readString();
        mCredentialKey = in.readLong();
    }

    public static String[] getContentProjection() {
        // Returns a copy so callers cannot reorder the array that restore depends on by column
        // index.
        return CONTENT_PROJECTION.clone();
    }

    public static HostAuth restoreHostAuthWithId(Context context, long id) {
        return restoreContentWithId(context, HostAuth.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /** An Exchange login: "domain\\user". */
    public static String constructLoginByDomainUser(String domain, String user) {
        return domain + "\\" + user;
    }

    public void setLogin(String login, String password) {
        mLogin = login;
        mPassword = password;
        // Any non-null login, even an empty one, sets FLAG_AUTHENTICATE; the password is stored
        // whatever its value.
        if (login == null) {
            mFlags &= ~FLAG_AUTHENTICATE;
        } else {
            mFlags |= FLAG_AUTHENTICATE;
        }
    }

    public void setConnection(String protocol, String address, int port, int flags) {
        mProtocol = protocol;
        mAddress = address;
        mPort = port;
        // Keeps the AUTHENTICATE and OAUTH bits already in mFlags and takes every other bit from
        // the argument, e.g. mFlags 0x14 with flags 0x05 gives 0x14 | 0x01 = 0x15.
        mFlags = (mFlags & (FLAG_AUTHENTICATE | FLAG_OAUTH))
                | (flags & ~(FLAG_AUTHENTICATE | FLAG_OAUTH));
    }

    /**
     * Reads a server template such as "imap+ssl+://mail.example.com:993": the scheme names the
     * protocol and its security ("ssl", "tls", "trustallcerts"), then host and optional port.
     */
    public void setHostAuthFromString(String uriString) throws URISyntaxException {
        URI uri = new URI(uriString);
        // URI.getScheme() is null for a string with no scheme, which fails here; split drops
        // trailing empty strings, so "imap+ssl+" yields ["imap", "ssl"].
        String[] schemeParts = uri.getScheme().split("\\+");
        int flags = FLAG_NONE;
        for (int i = 1; i < schemeParts.length; i++) {
            if ("ssl".equals(schemeParts[i])) {
                flags |= FLAG_SSL;
            } else if ("tls".equals(schemeParts[i])) {
                flags |= FLAG_TLS;
            } else if ("trustallcerts".equals(schemeParts[i])) {
                flags |= FLAG_TRUST_ALL;
            }
        }
        setConnection(schemeParts[0], uri.getHost(), uri.getPort(), flags);
    }

    public boolean shouldUseSsl() {
        return (mFlags & FLAG_SSL) != 0;
    }

    public boolean shouldTrustAllServerCerts() {
        return (mFlags & FLAG_TRUST_ALL) != 0;
    }

    public boolean isEasAccount() {
        // Exact, case-sensitive match on the stored protocol.
        return "eas".equals(mProtocol);
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mProtocol = c.getString(1);
        mAddress = c.getString(2);
        mPort = c.getInt(3);
        mFlags = c.getInt(4);
        mLogin = c.getString(5);
        // Column positions must match CONTENT_PROJECTION; the stored password is decoded before
        // being kept in memory.
        mPassword = PasswordUtil.pswd2PlainText(c.getString(6), HwUtils.getAppContext());
        mDomain = c.getString(7);
        mClientCertAlias = c.getString(8);
        // The explicit null check gives -1 for a missing key instead of whatever getLong returns
        // for a null column.
        mCredentialKey = c.isNull(9) ? -1 : c.getLong(9);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("protocol", mProtocol);
        v.put("address", mAddress);
        v.put("port", mPort);
        v.put("flags", mFlags);
        v.put("login", mLogin);
        // Encodes the in-memory password before it reaches the provider, the inverse of the
        // decoding in restore; mId is not part of these values.
        v.put("password", PasswordUtil.plainText2FlagPswd(mPassword, HwUtils.getAppContext()));
        v.put("domain", mDomain);
        v.put("certAlias", mClientCertAlias);
        v.put("credentialKey", mCredentialKey);
        return v;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mProtocol);
        dest.writeString(mAddress);
        dest.writeInt(mPort);
        dest.writeInt(mFlags);
        dest.writeString(mLogin);
        dest.writeString(mPassword);
        dest.writeString(mDomain);
        dest.writeString(mClientCertAlias);
        dest.writeLong(mCredentialKey);
    }

    @Override
    public String toString() {
        // Leaves out login and password.
        return "[HostAuth " + mId + " " + mProtocol + " " + mAddress + ":" + mPort + " flags "
                + mFlags + "]";
    }
}
