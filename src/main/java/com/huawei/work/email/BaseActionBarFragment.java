/*
 * A list fragment that installs a vendor toolbar as the activity's action bar and attaches a mail
 * action bar view to it. initHwToolbar should run before initializeActionBar, because the latter
 * hands the found toolbar to the action bar view. The expanded app bar controller is created in
 * onCreate, and the action bar view is torn down in onDestroyView.
 */
package com.huawei.work.email;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.baseutils.LogUtils;
import com.android.mail.ui.MailActionBarView;
import com.huawei.work.activity.AllInOneActivity;

import huawei.android.widget.HwToolbar;
import huawei.android.widget.appbar.HwExpandedAppbarController;

public class BaseActionBarFragment extends ListFragment {
    private MailActionBarView mMailActionBarView;

    private HwExpandedAppbarController mHwExpandedAppbarController;

    private HwToolbar mToolbar;

    @Override
    public void onDestroyView() {
        if (mMailActionBarView != null) {
            mMailActionBarView.onDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate so it exists for any later setup that asks for it.
        mHwExpandedAppbarController = new HwExpandedAppbarController(getActivity());
        super.onCreate(savedInstanceState);
    }

    public void initHwToolbar(View container) {
        if (container == null) {
            LogUtils.warn("BaseActionBarFragment", "container is null.");
            return;
        }
        // getIdentifier returns 0 when no resource matches, which triggers the lookup in the app's
        // own package.
        int identifier = container.getResources().getIdentifier("toolbar", "id", "androidhwext");
        if (identifier == 0) {
            // Without the vendor framework, the app's own app bar layout holds the toolbar.
            identifier = container.getResources().getIdentifier("toolbar", "id",
                    getActivity().getPackageName());
        }
        // mToolbar is set only when one of the two lookups found an id.
        if (identifier > 0) {
            mToolbar = container.findViewById(identifier);
        }
        getActivity().setActionBar(mToolbar);
    }

    public void initializeActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar == null) {
            return;
        }
        // The view is put in search mode when the activity was started with ACTION_SEARCH.
        boolean isSearch = getActivity().getIntent() != null && Intent.ACTION_SEARCH
                .equals(getActivity().getIntent().getAction());
        mMailActionBarView = new MailActionBarView(actionBar.getThemedContext());
        Activity activity = getActivity();
        // The view is initialized only when hosted by AllInOneActivity, which supplies the email
        // module and its controller. Otherwise the view is created but left uninitialized.
        if (activity instanceof AllInOneActivity) {
            EmailModule emailModule = ((AllInOneActivity) activity).getEmailModule();
            EmailModuleController controller = emailModule.getController();
            mMailActionBarView.initialize(emailModule, mToolbar, controller, actionBar, isSearch,
                    mHwExpandedAppbarController);
        }
    }

    public MailActionBarView getActionBarView() {
        return mMailActionBarView;
    }

    public HwExpandedAppbarController getAppbarController() {
        return mHwExpandedAppbarController;
    }

    public HwToolbar getHwToolbar() {
        return mToolbar;
    }
}
