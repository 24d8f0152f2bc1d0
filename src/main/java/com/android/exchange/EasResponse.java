package com.android.exchange;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The HTTP response to one ActiveSync command: its status, headers and (possibly gzipped) body.
 */
public class EasResponse {
    private final HttpResponse mResponse;
    private InputStream mInputStream;
    private boolean mClosed;

    public EasResponse(HttpResponse response) {
        mResponse = response;
    }

    public int getStatus() {
        return mResponse.getStatusLine().getStatusCode();
    }

    public Header getHeader(String name) {
        return mResponse.getFirstHeader(name);
    }

    public long getLength() {
        HttpEntity entity = mResponse.getEntity();
        return entity == null ? 0 : entity.getContentLength();
    }

    public boolean isEmpty() {
        return getLength() == 0;
    }

    /** The body, unzipped if the server sent it gzipped; null when there is none. */
    public InputStream getInputStream() throws IOException {
        if (mInputStream == null && !mClosed) {
            HttpEntity entity = mResponse.getEntity();
            if (entity == null) {
                return null;
            }
            InputStream in = entity.getContent();
            Header encoding = mResponse.getFirstHeader("Content-Encoding");
            if (encoding != null && encoding.getValue().toLowerCase(java.util.Locale.US).contains("gzip")) {
                in = new GZIPInputStream(in);
            }
            mInputStream = in;
        }
        return mInputStream;
    }

    public void close() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        try {
            if (mInputStream != null) {
                mInputStream.close();
            } else if (mResponse.getEntity() != null) {
                mResponse.getEntity().getContent().close();
            }
        } catch (IOException e) {
            // nothing more to release
        }
    }

    public static boolean isAuthError(int status) {
        return status == 401;
    }

    /** 449 asks the device to provision; 403 is what older servers send for the same. */
    public static boolean isProvisionError(int status) {
        return status == 449 || status == 403;
    }

    public static boolean isRedirectError(int status) {
        return status == 451;
    }
}
