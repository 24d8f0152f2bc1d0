/*
 * Hosts the attachment list fragment in a toolbar activity and routes back presses through it. The
 * fragment is created and added under a fixed tag on a first launch, and found again by that tag
 * after the activity is recreated, so mListFragment points at the instance the fragment manager
 * restored. Back presses leave multi-select mode first, then search mode, and close the screen
 * only when neither is active.
 */
package com.huawei.email.activity.attachment;

import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.CardDrawer;
import com.huawei.pluginresources.LanguageInstallHelper;

/**
 * 文件显示列表主界面
 */
public class AttachmentListActivity extends BaseHwToolbarActivity {
    private static final String TAG = "AttachmentListActivity";

    /**
     * Shared by the add and the lookup in onCreate, so both must use this same value for a
     * restored fragment to be found.
     */
    private static final String TAG_ATTACHMENT_LIST_FRAGMENT = "attachment_list_fragment_tag";

    private AttachmentListFragment mListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate");
        setContentView(R.layout.attachment_fragment_common);
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            mListFragment = AttachmentListFragment.newInstance();
            transaction.add(R.id.attachment_fragment_container, mListFragment,
                    TAG_ATTACHMENT_LIST_FRAGMENT);
            transaction.commit();
        } else {
            // After recreation the fragment manager has already restored the fragment, so a fresh
            // one is not added; adding one would stack a second list in the container.
            mListFragment = (AttachmentListFragment) getFragmentManager()
                    .findFragmentByTag(TAG_ATTACHMENT_LIST_FRAGMENT);
        }
        CardDrawer.setWindowBackgroundInCardMode(this, getHwToolbar(),
                findViewById(R.id.attachment_fragment_container), true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button goes through the same staged back handling as the hardware
            // back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // 已经开启多选状态
        if (mListFragment.isSelectedMode()) {
            // Each press undoes one mode at a time, so leaving select mode does not also leave
            // search mode.
            mListFragment.exitSelectMode();
        } else if (mListFragment.isSearchMode()) { // 已经开启搜索模式
            mListFragment.exitSearchMode();
        } else {
            // 退出前隐藏软键盘
            HwUtils.hideSoftInput(this, getWindow().getDecorView());
            // The soft keyboard is hidden before the activity finishes, while the decor view is
            // still attached.
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reload resources for the current language, see {@link LanguageInstallHelper#updateResources}
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
    }
}
