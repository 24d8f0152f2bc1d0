/*
 * Shows two on/off choices for syncing deletions on a POP3 account, one driven by the account's
 * delete policy and one by its local-sync-delete flag. onCreate finds the four radio buttons and
 * their row layouts, routes row clicks to onClick, reads the Account from the "extra_account"
 * intent extra and preselects the buttons from it. onClick keeps each pair opposite. Leaving
 * through the back key or the home item packs the two "sync" buttons into one int under
 * "extra_result" and returns it with RESULT_OK.
 */
package com.android.email.activity.setup;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.Account;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.huawei.email.R;
import com.huawei.mail.ui.CardDrawer;
import com.huawei.pluginresources.LanguageInstallHelper;

/**
 * 协议选择为pop3时，同步到服务器上的设置界面
 */
public class Pop3ServerSyncSettings extends BaseHwToolbarActivity implements View.OnClickListener {
    /**
     * 设置同步到邮箱服务器时选择同步远端删除
     */
    private RadioButton mServerSyncBtn;

    /**
     * 设置不同步远端删除操作到邮箱服务器
     */
    private RadioButton mSyncServerNeverBtn;

    /**
     * 设置同步本地删除操作到邮箱服务器
     */
    private RadioButton mSyncLocalBtn;

    /**
     * 设置不同步本地删除操作到邮箱服务器
     */
    private RadioButton mSyncLocalNeverBtn;

    /**
     * 同步远端删除布局
     */
    private RelativeLayout mServerSyncGroup;

    /**
     * 同步远端删除不同步布局
     */
    private RelativeLayout mSyncServerNeverGroup;

    /**
     * 同步本地删除布局
     */
    private RelativeLayout mSyncLocalGroup;

    /**
     * 同步本地删除不同步布局
     */
    private RelativeLayout mSyncLocalNeverGroup;

    /**
     * 账户
     */
    private Account mAccount;

    /**
     * The layout and click listeners are set up before the account extra is read. Each of the
     * three catch blocks logs and finishes, then returns, so initClickCheck only runs once the
     * extra has been read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setup_synchrony);
        initHwToolbar();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View contentView = findViewById(R.id.account_setup_synchrony);
        // The card-mode background is applied only when both the toolbar and the content view
        // exist.
        if (getHwToolbar() != null && contentView != null) {
            CardDrawer.setWindowBackgroundInCardMode(this, getHwToolbar(), contentView, true);
        }
        mServerSyncBtn = (RadioButton) findViewById(R.id.account_setup_sync_serversync_rb);
        mSyncServerNeverBtn
                = (RadioButton) findViewById(R.id.account_setup_sync_serversync_never_rb);
        mSyncLocalBtn = (RadioButton) findViewById(R.id.account_setup_sync_localsync_rb);
        mSyncLocalNeverBtn
                = (RadioButton) findViewById(R.id.account_setup_sync_localsync_never_rb);

        mServerSyncGroup =
                (RelativeLayout) findViewById(R.id.account_setup_sync_serversync_group);
        mSyncServerNeverGroup =
                (RelativeLayout) findViewById(R.id.account_setup_sync_serversync_group_never);
        mSyncLocalGroup =
                (RelativeLayout) findViewById(R.id.account_setup_sync_localsync_rb_group);
        mSyncLocalNeverGroup =
                (RelativeLayout) findViewById(R.id.account_setup_sync_localsync_rb_group_never);
        // Clicks are taken on the whole row layouts, not on the radio buttons, and onClick matches
        // on these four layout ids.
        mServerSyncGroup.setOnClickListener(this);
        mSyncServerNeverGroup.setOnClickListener(this);
        mSyncLocalGroup.setOnClickListener(this);
        mSyncLocalNeverGroup.setOnClickListener(this);
        try {
            mAccount = getIntent().getParcelableExtra("extra_account");
        } catch (BadParcelableException e) {
            LogUtils.error("Pop3ServerSyncSettings",
                    "onCreate->getParcelableExtra, BadParcelableException " + e.toString());
            finish();
            return;
        } catch (RuntimeException e) {
            LogUtils.error("Pop3ServerSyncSettings", "onCreate->RuntimeException: " + e.toString());
            finish();
            return;
        } catch (Exception e) {
            LogUtils.error("Pop3ServerSyncSettings", "onCreate Unkown exception");
            finish();
            return;
        }
        // When the extra is absent, mAccount is null and all four buttons keep their layout
        // defaults.
        initClickCheck(mAccount);

    }

    /**
     * Gives each pair opposite states from the account, so exactly one button of each pair is
     * checked. A null account changes nothing.
     */
    private void initClickCheck(Account account) {
        if (account != null) {
            boolean syncLocalState = account.isLocalSyncDelete();
            mSyncLocalBtn.setChecked(syncLocalState);
            mSyncLocalNeverBtn.setChecked(!syncLocalState);
            // delete policy 2: deletions are synced to the server
            boolean syncServerState
                    = (account.getDeletePolicy() == 2 ? true : false);
            // For example, a delete policy of 2 checks mServerSyncBtn. Any other value, such as 0
            // or 3, checks mSyncServerNeverBtn.
            mServerSyncBtn.setChecked(syncServerState);
            mSyncServerNeverBtn.setChecked(!syncServerState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so the result is set exactly as for the back key. super
        // is still called for every item, and its return value is passed on.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result is stored first so it is in place when super.onBackPressed finishes the
        // activity.
        setResult();
        super.onBackPressed();
    }

    /**
     * Only the two "sync" buttons are read. The "never" buttons are not consulted, because onClick
     * and initClickCheck keep each pair opposite. The result code is always RESULT_OK.
     */
    private void setResult() {

        // sync setting
        Intent intent = new Intent();
        // Worked values: nothing checked gives 0, server only gives 12, local only gives 0x8000
        // (32768), and both give 12 | 0x8000 = 32780.
        int result = 0;
        if (mServerSyncBtn.isChecked()) {
            result = 12;
        }
        if (mSyncLocalBtn.isChecked()) {
            result = result | 0x8000;
        }
        intent.putExtra("extra_result", result);
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onClick(View v) {
        // Each case sets both buttons of one pair so they stay opposite, and leaves the other pair
        // untouched. Ids not listed are ignored.
        switch (v.getId()) {
            case R.id.account_setup_sync_localsync_rb_group:
                mSyncLocalBtn.setChecked(true);
                mSyncLocalNeverBtn.setChecked(false);
                break;
            case R.id.account_setup_sync_localsync_rb_group_never:
                mSyncLocalBtn.setChecked(false);
                mSyncLocalNeverBtn.setChecked(true);
                break;

            case R.id.account_setup_sync_serversync_group:
                mServerSyncBtn.setChecked(true);
                mSyncServerNeverBtn.setChecked(false);
                break;
            case R.id.account_setup_sync_serversync_group_never:
                mServerSyncBtn.setChecked(false);
                mSyncServerNeverBtn.setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed before super handles the configuration change.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
