/*
 * Keeps a ViewPager of fragments and a HwSubTabWidget in step in both directions. Each added sub
 * tab is tagged with a SubTabInfo holding its fragment, and the list of these infos is the pager's
 * data, so tab order equals page order. Page scrolls and page selections are passed on to the
 * widget. A tab selection looks up its info's index by identity and moves the pager there.
 */
package com.huawei.support.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.huawei.support.widget.HwSubTabWidget.SubTab;
import com.huawei.support.widget.HwSubTabWidget.SubTabListener;

import java.util.ArrayList;

public class HwSubTabFragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, SubTabListener {
    /**
     * The index of an info in this list is its page position.
     */
    private final ArrayList<HwSubTabFragmentPagerAdapter.SubTabInfo> mSubTabs = new ArrayList(2);
    private final HwSubTabWidget mSubTabWidget;
    private final ViewPager mViewPager;

    public HwSubTabFragmentPagerAdapter(FragmentManager fm, ViewPager pager, HwSubTabWidget subTabWidget) {
        super(fm);
        this.mSubTabWidget = subTabWidget;
        this.mViewPager = pager;
        this.mViewPager.setAdapter(this);
        this.mViewPager.addOnPageChangeListener(this);
    }

    public void addSubTab(SubTab subTab, Fragment fragmentItem, Bundle bundle, boolean setSelected) {
        // A fragment that is already added or detached keeps its old arguments, and the bundle is
        // then only stored in SubTabInfo.
        if (!(fragmentItem.isAdded() || fragmentItem.isDetached())) {
            fragmentItem.setArguments(bundle);
        }
        SubTabInfo subTabInfo = new SubTabInfo(fragmentItem, bundle);
        subTab.setTag(subTabInfo);
        // A listener already set on the tab is kept, so that tab's selections never reach this
        // adapter.
        if (subTab.getCallback() == null) {
            subTab.setSubTabListener(this);
        }
        // The info is listed before the widget gets the tab, so a selection reported during the
        // widget's add can already be found.
        this.mSubTabs.add(subTabInfo);
        this.mSubTabWidget.addSubTab(subTab, setSelected);
        notifyDataSetChanged();
    }

    public Fragment getItem(int position) {
        return this.mSubTabs.get(position).mFragment;
    }

    public int getCount() {
        return this.mSubTabs.size();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // For example, position 1 with offset 0.5 means halfway from page 1 to page 2.
        this.mSubTabWidget.setSubTabScrollingOffsets(position, positionOffset);
    }

    public void onPageSelected(int position) {
        this.mSubTabWidget.setSubTabSelected(position);
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onSubTabSelected(SubTab subTab, FragmentTransaction ft) {
        setCurrentItem(subTab);
    }

    public void onSubTabUnselected(SubTab subTab, FragmentTransaction ft) {
    }

    public void onSubTabReselected(SubTab subTab, FragmentTransaction ft) {
    }

    private void setCurrentItem(SubTab subTab) {
        if (subTab.getTag() instanceof SubTabInfo) {
            SubTabInfo info = (SubTabInfo) subTab.getTag();
            int count = this.mSubTabs.size();
            for (int i = 0; i < count; i++) {
                // Matched by identity, so a tag from another adapter moves nothing.
                if (this.mSubTabs.get(i) == info) {
                    notifyDataSetChanged();
                    this.mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    }

    static final class SubTabInfo {
        private Fragment mFragment;
        private final Bundle mBundle;

        SubTabInfo(Fragment fragmentItem, Bundle argument) {
            this.mFragment = fragmentItem;
            this.mBundle = argument;
        }
    }
}
