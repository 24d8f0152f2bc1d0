/*
 * Checks in the background whether S/MIME certificates exist for a recipient address and reports
 * success to a callback on the UI thread. For a real account it first asks the account's service
 * to resolve the recipient's certificate. It then loads the cached certificate file, saves it
 * through SmimeController, and finally asks SmimeController whether certificates are now present.
 * setCallback must be called before the task finishes for the result to be delivered.
 */
package com.android.email.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.android.baseutils.LogUtils;
import com.android.email.security.SmimeController;
import com.android.email.security.SmimeControllerFactory;
import com.android.email.service.EmailServiceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertStatAsync extends AsyncTask<Long, Void, Boolean> {
    private String mAddress;
    /**
     * An account id of -1 skips resolution and caching; the field keeps this value until
     * doInBackground reads the first parameter.
     */
    private long mAccountId = -1;
    private AsyncCallback mCallback;
    private Context mContext;
    private int mType = 1;

    public interface AsyncCallback {
        void onLoaded(boolean isSuccess, String address, long accountId, int type);
    }

    public CertStatAsync(Context con, String address, int type) {
        this.mContext = con;
        this.mAddress = address;
        this.mType = type;
    }

    public void setCallback(AsyncCallback callback) {
        this.mCallback = callback;
    }

    protected Boolean doInBackground(Long... params) {
        this.mAccountId = params[0].longValue();
        long accountId = params[0].longValue();
        SmimeController smimeController = SmimeControllerFactory.getInstance();
        // A resolution result of 35 ends the task with false before any file is read, while any
        // other result goes on to the cache file.
        if (accountId != -1 && EmailServiceUtils.getServiceForAccount(this.mContext, accountId).resolveCertificateForReceipient(accountId, this.mAddress) == 35) {
            return Boolean.valueOf(false);
        }
        if (accountId != -1) {
            FileInputStream fis = null;
            X509Certificate x509Cert = null;
            try {
                // Certificate resolved for the address, cached under the database directory
                File file = new File(this.mContext.getDatabasePath("cert"), String.valueOf(this.mAddress.hashCode()));
                fis = new FileInputStream(file);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate certificate = cf.generateCertificate(fis);
                if (certificate instanceof X509Certificate) {
                    x509Cert = (X509Certificate) certificate;
                    LogUtils.info("CertStatAsync", "CertStatAsync got cert gal");
                }
                if (!(x509Cert == null || x509Cert.getSerialNumber() == null)) {
                    // Only the last four hex digits of the serial are logged: serial 0x1a2b3c
                    // becomes "1a2b3c" and logs "2b3c", while a serial shorter than four digits
                    // logs an error instead.
                    String serialNumber = x509Cert.getSerialNumber().toString(16);
                    if (serialNumber.length() < 4) {
                        LogUtils.error("CertStatAsync", "Gal sn length error");
                    } else {
                        LogUtils.info("CertStatAsync", "Gal nb: " + serialNumber.substring(serialNumber.length() - 4));
                    }
                }
                smimeController.saveCertificateChain(new X509Certificate[]{x509Cert}, this.mAddress, this.mContext, accountId);
            } catch (CertificateException e) {
                // Parse failures and a missing cache file are logged and swallowed, so the task
                // still goes on to the final certificate check.
                LogUtils.error("CertStatAsync", "CertificateException: " + e);
            } catch (FileNotFoundException e) {
                LogUtils.error("CertStatAsync", "FileNotFoundException:");
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        LogUtils.error("CertStatAsync", "FileCloseException: ");
                    }
                }
            }
        }
        // This check runs on every path except the early false return. That includes accountId -1,
        // where nothing is resolved or cached beforehand.
        boolean isSuccess = smimeController.checkIfHasCertificates(this.mContext, this.mAddress, accountId);
        LogUtils.debug("CertStatAsync", " doinbackground isSuccess: " + isSuccess);
        return new Boolean(isSuccess);
    }

    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        // A false result is never delivered, so the callback only ever receives isSuccess as true.
        if (this.mCallback != null && isSuccess.booleanValue()) {
            this.mCallback.onLoaded(isSuccess.booleanValue(), this.mAddress, this.mAccountId, this.mType);
        }
    }
}
