/*
 * Pages through a list's conversations in one ConversationPager, made on first use inside the
 * container's conversation view frame, with one ConversationPagerAdapter. show either moves the
 * existing pager to the wanted conversation or replaces the adapter with one for the new account
 * and folder. hide and onDestroy drop the adapter through cleanUpAdapter. The other public methods
 * pass calls to the adapter and do nothing while there is none. mShown records whether show last
 * succeeded, and show reuses the adapter only while it is set.
 */
package com.android.mail.browse;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.android.baseutils.LogUtils;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.ui.SecureConversationViewFragment;
import com.huawei.email.R;
import com.huawei.work.email.EmailModuleController;
import com.huawei.work.email.EmailSecureConversationViewContainerFragment;

/**
 * Shows conversations in a ConversationPager, one page per conversation of the list, placed in
 * the container's R.id.conversation_view_frag. Swiping pages moves through the list.
 */
public class ConversationPagerController {
    private static final String TAG = "ConvPagerController";
    private final Activity mActivity;
    /**
     * Given to each new adapter and taken back in cleanUpAdapter.
     */
    private final EmailModuleController mController;
    /**
     * The container's child fragment manager; getContainer uses it to tell which container
     * fragment belongs to this controller.
     */
    private final FragmentManager mFragmentManager;
    private ConversationPager mPager;
    private ConversationPagerAdapter mPagerAdapter;
    /**
     * Set by a successful show and cleared by hide; onDestroy leaves it as it is.
     */
    private boolean mShown;

    public ConversationPagerController(Activity activity, EmailModuleController controller, FragmentManager fm) {
        mActivity = activity;
        mController = controller;
        mFragmentManager = fm;
    }

    public void show(Account account, Folder folder, Conversation initialConversation, boolean animated) {
        show(account, folder, initialConversation, animated, false);
    }

    /** Shows a conversation; the pager is reused when it already pages this folder, unless forced. */
    public void show(Account account, Folder folder, Conversation initialConversation, boolean animated,
            boolean force) {
        // Reuse needs the call to be unforced, a shown pager and an adapter that matches the
        // account and folder and is still attached. The conversation must also be in the adapter's
        // list; otherwise a new adapter is built.
        if (!force && mShown && mPagerAdapter != null && mPagerAdapter.matches(account, folder)
                && !mPagerAdapter.isDetached()) {
            int pos = mPagerAdapter.getConversationPosition(initialConversation);
            if (pos >= 0) {
                mPager.setCurrentItem(pos, animated);
                return;
            }
        }
        // The old adapter is detached first so it stops driving the pager and the controller.
        cleanUpAdapter();
        ConversationPager pager = getPager();
        if (pager == null) {
            // With no container, no adapter is set and mShown keeps its old value.
            LogUtils.warn(TAG, "show: no container for the pager");
            return;
        }
        mPagerAdapter = new ConversationPagerAdapter(mActivity.getResources(), mFragmentManager, account, folder,
                initialConversation);
        mPagerAdapter.setActivityController(mController);
        mPagerAdapter.setPager(pager);
        // ConversationPager.setAdapter opens the pager at the initial conversation; setCurrentItem
        // here would clamp it to page 0 while the adapter still counts one page.
        pager.setAdapter(mPagerAdapter);
        pager.setVisibility(View.VISIBLE);
        mShown = true;
    }

    private ConversationPager getPager() {
        // Made once and kept across hide, so later shows reuse the same view.
        if (mPager == null) {
            View container = getContainer();
            if (!(container instanceof ViewGroup)) {
                return null;
            }
            mPager = new ConversationPager(mActivity);
            mPager.setId(View.generateViewId());
            ((ViewGroup) container).addView(mPager, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mPager;
    }

    /**
     * The R.id.conversation_view_frag of the container fragment whose pages this controller adds:
     * a container shown earlier may still be in the activity, hidden.
     */
    private View getContainer() {
        // Only a container fragment whose child manager is this controller's counts, so a hidden
        // earlier container is passed over.
        for (Fragment fragment : mActivity.getFragmentManager().getFragments()) {
            if (fragment instanceof EmailSecureConversationViewContainerFragment
                    && fragment.getChildFragmentManager() == mFragmentManager) {
                return ((EmailSecureConversationViewContainerFragment) fragment)
                        .getConversationViewFrag();
            }
        }
        // Falls back to the frame in the activity's own layout.
        return mActivity.findViewById(R.id.conversation_view_frag);
    }

    public void hide(boolean animated) {
        if (mPager != null) {
            // The pager is only hidden, not removed, so the next show can reuse it.
            mPager.setVisibility(View.GONE);
        }
        mShown = false;
        cleanUpAdapter();
    }

    public boolean isConversationShown() {
        return mShown;
    }

    /** Detaches the adapter from the pager and the controller. */
    public void cleanUpAdapter() {
        // Calling it again after the adapter is gone does nothing.
        if (mPagerAdapter == null) {
            return;
        }
        mPagerAdapter.setActivityController(null);
        mPagerAdapter.setPager(null);
        if (mPager != null) {
            mPager.setAdapter(null);
        }
        mPagerAdapter = null;
    }

    /** The pager stops following the list (the shown conversation is being changed or removed). */
    public void stopListening() {
        if (mPagerAdapter != null) {
            mPagerAdapter.stopListening();
        }
    }

    public boolean isStopListening() {
        return mPagerAdapter != null && mPagerAdapter.isStopListening();
    }

    public SecureConversationViewFragment getCurrentConversationViewFragment(Conversation conversation) {
        if (mPagerAdapter == null) {
            return null;
        }
        // show treats a negative position as "not in the list". The result is null unless the page
        // found is a SecureConversationViewFragment.
        Fragment fragment = mPagerAdapter.getFragmentAt(mPagerAdapter.getConversationPosition(conversation));
        return fragment instanceof SecureConversationViewFragment ? (SecureConversationViewFragment) fragment : null;
    }

    public void removeDataChangeMessageIfNeeded() {
        if (mPagerAdapter != null) {
            mPagerAdapter.removeDataChangeMessageIfNeeded();
        }
    }

    public void setInitialFinished(boolean initialFinished) {
        if (mPagerAdapter != null) {
            mPagerAdapter.setInitialFinished(initialFinished);
        }
    }

    public void updateToolBarVisibilityForPad() {
        if (mPagerAdapter != null && mPager != null) {
            // Passes the page now on screen, so the adapter updates the toolbar for that page.
            mPagerAdapter.updateToolBarVisibilityForPad(mController, mPager.getCurrentItem());
        }
    }

    public void onDestroy() {
        cleanUpAdapter();
        // With the reference dropped, the next show builds a fresh pager.
        mPager = null;
    }
}
