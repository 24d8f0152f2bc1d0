// Stands in for the vendor UI kit's HwSubTabFragmentPagerAdapter: androidx's FragmentPagerAdapter whose
// pages follow the tabs of a HwSubTabWidget, and the tabs the pages.
package com.huawei.uikit.hwsubtab.widget;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class HwSubTabFragmentPagerAdapter extends FragmentPagerAdapter
        implements ViewPager.OnPageChangeListener, HwSubTabListener {
    private final List<Fragment> mFragments = new ArrayList<>();
    private final HwSubTabWidget mSubTabWidget;
    private final ViewPager mViewPager;

    public HwSubTabFragmentPagerAdapter(FragmentManager fm, ViewPager pager, HwSubTabWidget subTabWidget) {
        super(fm);
        mSubTabWidget = subTabWidget;
        mViewPager = pager;
        mViewPager.setAdapter(this);
        mViewPager.addOnPageChangeListener(this);
    }

    public void addSubTab(HwSubTab subTab, Fragment fragment, Bundle bundle, boolean setSelected) {
        if (!fragment.isAdded()) {
            fragment.setArguments(bundle);
        }
        subTab.setTag(fragment);
        if (subTab.getCallback() == null) {
            subTab.setSubTabListener(this);
        }
        mFragments.add(fragment);
        notifyDataSetChanged();
        mSubTabWidget.addSubTab(subTab, setSelected);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mSubTabWidget.setSubTabScrollingOffsets(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        mSubTabWidget.setSubTabSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onSubTabSelected(HwSubTab subTab, FragmentTransaction ft) {
        int index = mFragments.indexOf(subTab.getTag());
        if (index >= 0) {
            mViewPager.setCurrentItem(index);
        }
    }

    @Override
    public void onSubTabUnselected(HwSubTab subTab, FragmentTransaction ft) {
    }

    @Override
    public void onSubTabReselected(HwSubTab subTab, FragmentTransaction ft) {
    }
}
