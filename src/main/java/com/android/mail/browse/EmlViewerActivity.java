package com.android.mail.browse;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.android.email.provider.EmailProvider;
import com.android.mail.providers.Account;
import com.android.mail.providers.MailAppProvider;
import com.huawei.cust.HwCustUtils;

/**
 * Shows a message saved as an .eml file (the intent's data) as the app shows a mail: the
 * conversation view with its header, body and attachments. The account is the one the
 * attachment came from ("extra-account-uri"), else the default account.
 */
public class EmlViewerActivity extends Activity {
    private final HwCustEmlViewer mHwCustEmlViewer =
            (HwCustEmlViewer) HwCustUtils.createObj(HwCustEmlViewer.class, new Object[] {});
    private Account mAccount;
    private EmlMessageViewFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which creates a fragment kept from an earlier instance.
        Uri accountUri = getIntent().getParcelableExtra("extra-account-uri");
        if (accountUri == null) {
            long id = com.android.emailcommon.provider.Account.getDefaultAccountId(this);
            accountUri = id == -1 ? null : EmailProvider.uiUri("uiaccount", id);
        }
        mAccount = MailAppProvider.getAccountFromAccountUri(accountUri).orElse(null);
        super.onCreate(savedInstanceState);
        if (getIntent().getData() == null) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            mFragment = new EmlMessageViewFragment();
            getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
        } else {
            mFragment = (EmlMessageViewFragment) getFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    public Account getAccount() {
        return mAccount;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mHwCustEmlViewer.setMenuOption(menu, this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A reply or forward needs an account to send from.
        mHwCustEmlViewer.processItemSelection(item.getItemId(), mAccount,
                mAccount == null ? null : mFragment.getMessage(), this);
        return true;
    }
}
