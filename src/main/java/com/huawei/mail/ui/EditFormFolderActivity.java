/*
 * Lets the user pick which mailbox type a configured form shows for one account, then sends that
 * choice to a form service ability. onCreate reads the account, form id and current folder type
 * from the launching intent and finishes at once if any is missing. Each list click updates
 * mFaMailboxType and the adapter's selection, and the button's onClick sends that value with the
 * form id and account id. The list positions index straight into mEditFormFolderList, because the
 * adapter is built from that same array in the same order.
 */
package com.huawei.mail.ui;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.ui.BaseActionbarActivity;
import com.android.mail.utils.Utils;
import com.android.mail.widget.WidgetService;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.emailcommon.utility.SafeIntent;
import com.huawei.ohos.localability.AbilityUtils;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.util.Arrays;

/**
 * 【配置卡片邮箱文件夹界面】
 */
public class EditFormFolderActivity extends BaseActionbarActivity implements View.OnClickListener {
    private static final String TAG = "EditFormFolderActivity";
    // Mailbox types: inbox, VIP, unread, starred, drafts, outbox, sent
    private final Integer[] mEditFormFolderList = {
        0,
        11,
        10,
        9,
        3,
        4,
        5,
    };
    private Account mAccount;
    /**
     * Second path segment of the account URI, read in onCreate and sent as the account id in
     * onClick.
     */
    private String mAccountId;
    private Button mSelectButton;
    private ListView mListView;
    private EditFormFolderListAdapter mAdapter;
    /**
     * Read from the intent and passed through unchanged to the ability.
     */
    private boolean mIsSelectAllAccount;
    /**
     * Both start at -1, which onCreate treats as missing and finishes on.
     */
    private long mFaFormId;
    /**
     * Also rewritten by each list click; the latest value is what onClick sends.
     */
    private int mFaMailboxType;

    public EditFormFolderActivity() {
        mFaFormId = -1;
        mFaMailboxType = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setActivityFullScreen(this);
        setContentView(R.layout.edit_form_folder_activity);
        Intent intent = getIntent();
        if (intent == null) {
            LogUtils.warn(TAG, "onCreate -> intent null.");
            finish();
            return;
        }
        mAccount = intent.getParcelableExtra("extraSelectedAccount");
        mIsSelectAllAccount = intent.getBooleanExtra("extraSelectedAllAccount", false);
        mFaFormId = SafeIntent.getLongExtra(intent, "configureFormId", -1);
        mFaMailboxType = SafeIntent.getIntExtra(intent, "configureFormFolderType", -1);
        // At least two path segments are required because the id is read from index 1; a
        // two-segment path yields its second segment.
        if (mAccount == null || mAccount.uri == null || mAccount.uri.getPathSegments() == null
            || mAccount.uri.getPathSegments().size() <= 1 || mFaFormId == -1 || mFaMailboxType == -1) {
            LogUtils.warn(TAG, "onCreate -> error para.");
            finish();
            return;
        }
        mAccountId = mAccount.uri.getPathSegments().get(1);
        initView();
        initListView();
    }

    private void initView() {
        getWindow().getDecorView().setBackground(Utils.getBackgroundLargeLight(this));
        setActionBar();
        mSelectButton = findViewById(R.id.select_button);
        mSelectButton.setOnClickListener(this);
    }

    private void setActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mAccount.getDisplayName());
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void initListView() {
        mListView = findViewById(R.id.list_view);
        mAdapter = new EditFormFolderListAdapter(this, Arrays.asList(mEditFormFolderList));
        // Pre-checks the row for the type the form already shows; a type not in the array leaves
        // no row checked.
        mAdapter.setSelectedFolder(mFaMailboxType);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        // Targets the service ability by explicit component in the email package and carries the
        // currently chosen folder type.
        intent.setComponent(new ComponentName(HwUtils.getEmailPackageName(), "com.huawei.email.FormMainServiceAbility"));
        intent.setAction("formEditedAction");
        intent.putExtra("formId", mFaFormId);
        intent.putExtra("accountId", mAccountId);
        intent.putExtra("folderType", mFaMailboxType);
        intent.putExtra("isSelectAllAccount", mIsSelectAllAccount);
        // The app-lock state is read at click time, not at creation.
        boolean isLocked = WidgetService.isAppLocked(this);
        intent.putExtra("app_lock_status", isLocked);
        try {
            AbilityUtils.startAbility(this, intent);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException e) {
            LogUtils.wtf(TAG, "onListItemClick -> startAbility exception " + e.getMessage());
        } finally {
            // Runs in finally so the whole task closes whether or not the ability started; a
            // failed start is only logged.
            finishAffinity();
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Ignores clicks outside the array bounds so no invalid type is stored.
            if (mAdapter == null || mEditFormFolderList == null || position < 0 || position >= mEditFormFolderList.length) {
                return;
            }
            mFaMailboxType = mEditFormFolderList[position];
            mAdapter.setSelectedFolder(mFaMailboxType);
            // Needed so the visible rows rebind and the radio check moves to the clicked row.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed through LanguageInstallHelper before the superclass handles the
        // new configuration.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
