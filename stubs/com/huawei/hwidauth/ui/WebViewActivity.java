// Stands in for the vendor's ID sign-in SDK web sign-in screen (the service's sign-in page, which
// the SDK shows). Like the account picker's stand-in, it answers as a user who signs in with the test
// identity (AccountPickerActivity.identityOf its intent): the sign-in result that
// HuaweiIdAuthManager.parseAuthResultFromIntent reads ("HUAWEIID_SIGNIN_RESULT", status 0) carries
// the picker's authorization code naming that identity, for the hosted service's stand-in
// (stubs/petalmailserver) to take. Backing out of it answers "not signed in" (status 2012).
package com.huawei.hwidauth.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.support.picker.AccountPickerActivity;
import com.huawei.hms.support.picker.AccountPickerManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = AccountPickerManager.codeFor(AccountPickerActivity.identityOf(getIntent()));
        setResult(RESULT_OK, result(0, "success", code));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, result(AccountPickerManager.NOT_SIGNED_IN, "no account is signed in", null));
        super.onBackPressed();
    }

    /** The sign-in result as the SDK returns it: status, and the signed-in id with its code. */
    private static Intent result(int statusCode, String statusMessage, String code) {
        try {
            JSONObject result = new JSONObject().put("statusCode", statusCode).put("statusMessage", statusMessage);
            if (code != null) {
                result.put("huaweiId", new JSONObject().put("code", code));
            }
            return new Intent().putExtra("HUAWEIID_SIGNIN_RESULT", result.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
