/*
 * Reads an Exchange ResolveRecipients response from the inherited tag stream, walking response,
 * recipient and certificate blocks in nested loops that each run until nextTag returns 3 for their
 * own parent tag. The recipient address and the bytes of the last certificate that builds as an
 * X.509 certificate are kept in fields. mIsVerifiedCertificate is raised or lowered as
 * certificates, counts and status values are met. Once the stream is read, commit writes the saved
 * certificate bytes to a content URI keyed by the address, and parse returns the final flag.
 */
package com.android.exchange.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.android.baseutils.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;

public final class ResolveRecipientsParser extends Parser {
    private Context mContext;
    private String mAddress;
    /**
     * Base64-decoded bytes of the last certificate accepted as X.509; null until one is accepted.
     */
    private byte[] mCert;
    /**
     * Starts false. A parsed X.509 certificate sets it true, and a later non-"1" nested status, a
     * count of zero or less, or an empty address in commit clears it, so the last such event in
     * document order decides the result.
     */
    private boolean mIsVerifiedCertificate;

    public ResolveRecipientsParser(Context context, InputStream in) throws IOException {
        super(in);
        mContext = context;
    }

    public boolean parse() throws IOException {
        // The first tag must be 645; any other start aborts with an IOException before any field
        // is touched.
        if (nextTag(0) != 645) {
            throw new IOException();
        }

        while (nextTag(0) != 1) {
            // 647: status, 646: response
            if (tag == 647) {
                String status = getValue();
                // A top-level status other than "1" is only logged and leaves the flag alone,
                // unlike the status checks in the nested blocks.
                if (!status.equals("1")) {
                    LogUtils.info("ResolveRecipientsParser", "server response status code is %s",
                            status);
                }
            } else if (tag == 646) {
                parseResponse();
            } else {
                skipTag();
            }
        }
        // commit runs after the whole stream is read, so it sees the final address and
        // certificate; it can also clear the flag, which is why the flag is returned after it.
        commit();
        return mIsVerifiedCertificate;
    }

    private void parseResponse() throws IOException {
        while (nextTag(646) != 3) {
            switch (tag) {
                // These tags are stepped into without being consumed.
                case 656:
                case 658:
                    break;
                case 647:
                    String status = getValue();
                    if (!status.equals("1")) {
                        LogUtils.info("ResolveRecipientsParser", "parseResponse status code is %s", status);
                        mIsVerifiedCertificate = false;
                    }
                    break;
                case 649:
                    parseRecipient();
                    break;
                default:
                    skipTag();
            }
        }
    }

    private void parseRecipient() throws IOException {
        while (nextTag(649) != 3) {
            switch (tag) {
                // These tags are stepped into without being consumed.
                case 648:
                case 650:
                case 662:
                    break;
                // email address
                case 651:
                    // Each address tag overwrites the previous one, so with several recipients
                    // only the last address is kept and used by commit.
                    mAddress = getValue();
                    break;
                // certificates
                case 652:
                    LogUtils.info("ResolveRecipientsParser", "got the certificate and try to parse it");
                    parseCertificates();
                    break;
                default:
                    skipTag();
            }
        }
    }

    private void parseCertificates() throws IOException {
        while (nextTag(652) != 3) {
            switch (tag) {
                // certificate count
                case 661:
                    // A count of 0 or less clears the flag even if an earlier certificate set it;
                    // a positive count leaves the flag as it was.
                    int count = getValueInt();
                    LogUtils.info("ResolveRecipientsParser", "find %d certificates in eas server.",
                            count);
                    if (count <= 0) {
                        mIsVerifiedCertificate = false;
                    }
                    break;
                // Base64 encoded certificate
                case 653:
                    // The value is Base64 text; its UTF-8 bytes are decoded with Base64.DEFAULT,
                    // and the decoded bytes, not the text, are what gets stored and written out.
                    byte[] certBytes = getValue().getBytes("UTF-8");
                    certBytes = Base64.decode(certBytes, Base64.DEFAULT);
                    InputStream inputStream = new ByteArrayInputStream(certBytes);
                    CertificateFactory certFactory = null;
                    try {
                        certFactory = CertificateFactory.getInstance("X.509");
                        Certificate certObj = certFactory.generateCertificate(inputStream);
                        // A CertificateException is logged and leaves mCert and the flag
                        // unchanged.
                        if (certObj instanceof X509Certificate) {
                            mCert = certBytes;
                            mIsVerifiedCertificate = true;
                        }
                    } catch (CertificateException e) {
                        LogUtils.error("ResolveRecipientsParser", "parse Certificates exception!");
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                    break;
                case 647:
                    String status = getValue();
                    if (!status.equals("1")) {
                        LogUtils.info("ResolveRecipientsParser", "parseCertificates status code is %s", status);
                        mIsVerifiedCertificate = false;
                    }
                    break;
                // mini certificate
                case 654:
                    getValueBytesForMime();
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    public void commit() {
        // With no address there is no URI to write to, so the flag is forced false even if a
        // certificate was parsed.
        if (TextUtils.isEmpty(mAddress)) {
            mIsVerifiedCertificate = false;
        } else {
            Uri uri = Uri.parse("content://com.android.email.certificateprovider/" + mAddress);
            OutputStream outs = null;
            try {
                // Nothing is written when no certificate was accepted or no context was given, and
                // the flag is not changed in that case.
                if (mCert != null && mContext != null) {
                    outs = mContext.getContentResolver().openOutputStream(uri);
                    if (outs != null) {
                        outs.write(mCert);
                    }
                }
            } catch (FileNotFoundException e) {
                LogUtils.error("ResolveRecipientsParser", "cannot find the certificate!");
            } catch (IOException e) {
                LogUtils.debug("ResolveRecipientsParser", "open certificate failed!");
            } finally {
                IOUtils.closeQuietly(outs);
            }
        }
    }
}
