/*
 * Switches fragments into the left and right panes of an AllInOneFragmentLayout through one
 * FragmentManager, and forwards bottom navigation visibility updates to that layout. Each switch
 * marks its pane as selected and builds one transaction that adds, shows, hides or replaces
 * fragments. It then records the transaction on the back stack under a per-pane name and commits
 * it allowing state loss. Every call uses the manager and layout passed to the constructor.
 */
package com.huawei.work.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.text.TextUtils;

import com.android.baseutils.LogUtils;
import com.huawei.android.app.HwFragmentContainer;
import com.huawei.email.R;

public class AllInOneContainer extends HwFragmentContainer {
    private FragmentManager mFragmentManager;
    private AllInOneFragmentLayout mAllInOneFragmentLayout;

    public AllInOneContainer(Context context, AllInOneFragmentLayout fragmentLayout,
                             FragmentManager fragmentManager) {
        super(context, fragmentLayout, fragmentManager);
        this.mFragmentManager = fragmentManager;
        this.mAllInOneFragmentLayout = fragmentLayout;
    }

    /**
     * Shows currentFragment in the left pane and hides nextFragment when both are given. If
     * currentFragment is not yet added, it is added under its tag, or under its class name when
     * the tag is empty. If it is already added, the two are only swapped with hide and show. With
     * no nextFragment the pane's content is replaced instead. A null manager or a null
     * currentFragment makes the call do nothing.
     */
    public void switchLeftFragment(Fragment currentFragment,
                                   Fragment nextFragment){
        if(mFragmentManager != null && currentFragment != null) {
            setSelectedContainer(0);
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            if (nextFragment != null) {
                if (!currentFragment.isAdded()) {
                    if (nextFragment.isAdded()) {
                        ft.hide(nextFragment);
                    }
                    String nextFragmentTag = TextUtils.isEmpty(currentFragment.getTag()) ?
                            currentFragment.getClass().getName() : currentFragment.getTag();
                    LogUtils.warn("AllInOneContainer", "switchLeftFragment nextFragmentTag = %s", nextFragmentTag);
                    // 655361 is the view id of the left container
                    ft.add(655361,
                            currentFragment, nextFragmentTag).show(currentFragment);
                } else {
                    ft.hide(nextFragment);
                    ft.show(currentFragment);
                }
            } else {
                ft.replace(655361,
                        currentFragment, currentFragment.getClass().getName());
            }
            ft.addToBackStack("left_container");
            ft.commitAllowingStateLoss();
            // Pending transactions run at once only when currentFragment already has a view;
            // otherwise the commit stays asynchronous.
            if(currentFragment.getView() != null)
                mFragmentManager.executePendingTransactions();
        }
    }

    /**
     * Follows the same flow as switchLeftFragment for the right pane, but the caller supplies the
     * tag and slide animations are set only when nextFragment is given.
     */
    public void switchRightFragment(Fragment currentFragment,
                                    String targetTag,
                                    Fragment nextFragment){
        if(mFragmentManager != null && currentFragment != null) {
            setSelectedContainer(1);
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            if(nextFragment != null) {
                // Custom animations apply to the operations added after them, so they must come
                // before the add, show and hide calls below.
                ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                        R.anim.push_right_in, R.anim.push_right_out);
                if(!currentFragment.isAdded()){
                    if(nextFragment.isAdded()) {
                        ft.hide(nextFragment);
                    }
                    // 655362 is the view id of the right container
                    ft.add(655362,
                            currentFragment, targetTag).show(currentFragment);
                }else{
                    ft.hide(nextFragment);
                    ft.show(currentFragment);
                }
            }else{
                ft.replace(655362,
                        currentFragment, targetTag);
            }
            ft.addToBackStack("right_container");
            ft.commitAllowingStateLoss();
            if(currentFragment.getView() != null)
                mFragmentManager.executePendingTransactions();
        }
    }

    public void updateButtomNavigationViewVisible() {
        mAllInOneFragmentLayout.updateButtomNavigationViewVisible();
    }
}
