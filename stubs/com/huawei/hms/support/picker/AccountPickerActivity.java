// Stands in for the vendor's account picker screen (action com.huawei.hms.support.picker.action.SIGN_IN),
// which belongs to the system account service, not to this app. It answers as a user who signs in
// with the test identity (the "identity" extra of its intent, else TEST_IDENTITY): the
// authorization code it returns names that identity, for the hosted service's stand-in
// (stubs/petalmailserver) to take. Backing out of it answers "not signed in" (no result).
package com.huawei.hms.support.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AccountPickerActivity extends Activity {
    /** The identity the picker signs in with when the intent names none. */
    public static final String TEST_IDENTITY = "test.user@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String identity = identityOf(getIntent());
        setResult(RESULT_OK, new Intent()
                .putExtra(AccountPickerManager.EXTRA_AUTHORIZATION_CODE, AccountPickerManager.codeFor(identity))
                .putExtra(AccountPickerManager.EXTRA_ACCOUNT_ATTR, 0));
        finish();
    }

    /** The identity a sign-in screen signs in with: its intent's "identity" extra, else TEST_IDENTITY. */
    public static String identityOf(Intent intent) {
        String identity = intent.getStringExtra("identity");
        return identity == null || identity.isEmpty() ? TEST_IDENTITY : identity;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
