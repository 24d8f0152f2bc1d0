/*
 * Edit-message screen for out-of-office replies. Its two sub-tabs sit in a ViewPager: replies
 * inside the organization and replies outside it. An HwSubTabFragmentPagerAdapter ties the tab
 * widget to the pager. The order tabs are added sets their page indices: inside is 0 and outside
 * is 1. The selected page index is saved with the instance state and reapplied in
 * onActivityCreated, so a rotation keeps the same tab. Selecting the outside page asks its
 * fragment to scroll to the top. A PanelPaddingController created with the view gets the
 * configuration changes forwarded to it. In onCreate the host activity's title becomes the
 * edit-message string.
 */
package com.android.email.activity.eas;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.mail.ui.PanelPaddingController;
import com.huawei.email.R;
import com.huawei.uikit.hwsubtab.widget.HwSubTab;
import com.huawei.uikit.hwsubtab.widget.HwSubTabFragmentPagerAdapter;
import com.huawei.uikit.phone.hwsubtab.widget.HwSubTabWidget;

public class AccountSettingOutOfOfficeEditMessageFragment extends Fragment {
    private static final String TAG = "AccountSettingOutOfOfficeEditMessageFragment";
    private static final String VIEW_PAGER_INDEX_KEY = "current_item_index_key";
    private PanelPaddingController mPanelPaddingController;
    private ViewPager mViewPager;
    private OutOfOfficeInsideSettingFragment mInsideSettingFragment;
    private OutOfOfficeOutSideSettingFragment mOutsideSettingFragment;
    private HwSubTabFragmentPagerAdapter mSubTabFragmentPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreateView->");
        View view = inflater.inflate(
                R.layout.account_settings_out_of_office_edit_message_fragment, container, false);
        mViewPager = (ViewPager) UiUtilities.getView(view, R.id.subtab_pager);
        // New child fragments are made on each view creation and handed to the pager adapter in
        // initializeSubTabs.
        mInsideSettingFragment = new OutOfOfficeInsideSettingFragment();
        mOutsideSettingFragment = new OutOfOfficeOutSideSettingFragment();
        initializeSubTabs(view);
        mPanelPaddingController = new PanelPaddingController(getActivity());
        mPanelPaddingController.onCreateView(view);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 1 is the outside tab because it is the second tab added.
                if (position == 1 && mOutsideSettingFragment != null) {
                    mOutsideSettingFragment.scrollTopIfNeeded();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return view;
    }

    /**
     * Returns null, and creates no adapter, when the layout has no pager. The inside tab is passed
     * true, making it the default tab.
     */
    private HwSubTabWidget initializeSubTabs(View rootView) {
        //If there is no view pager, there is no reason for sub tabs to exist
        if (null == mViewPager) {
            return null;
        }

        HwSubTabWidget widget = (HwSubTabWidget) UiUtilities.getView(rootView, R.id.subTab_layout);
        mSubTabFragmentPagerAdapter = new HwSubTabFragmentPagerAdapter(getChildFragmentManager(),
                mViewPager, widget);
        initializeSubTab(widget, R.string.inside_organization_4_0,
                R.id.inside_organization_sub_tab, mInsideSettingFragment, true);
        initializeSubTab(widget, R.string.outside_organization_4_0,
                R.id.outside_organization_sub_tab, mOutsideSettingFragment, false);
        return widget;
    }

    private void initializeSubTab(HwSubTabWidget widget, int title, int id,
            Fragment fragment, boolean byDefault) {
        //If there is no sub tab, there is no point in initializing the tab itself
        if (null == widget) {
            // A null widget skips this tab, leaving the adapter without it.
            return;
        }

        HwSubTab subTab = widget.newSubTab(getString(title));
        subTab.setSubTabId(id);
        mSubTabFragmentPagerAdapter.addSubTab(subTab, fragment, null, byDefault);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set when the fragment is created, so returning from this fragment leaves this title in
        // place unless another screen sets one.
        AccountSettingOutOfOfficeActivity.setSettingsActivityTitle(getActivity(),
                R.string.edit_message);
        LogUtils.debug(TAG, "onCreate->");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.debug(TAG, "onActivityCreated->");
        if (mViewPager != null) {
            // Defaults to page 0, the inside tab. A saved value of 1 reopens the outside tab.
            int saveIndex = 0;
            if(savedInstanceState != null) {
                saveIndex = savedInstanceState.getInt(VIEW_PAGER_INDEX_KEY, 0);
            }
            mViewPager.setCurrentItem(saveIndex);
        } else {
            LogUtils.error(TAG, "onActivityCreated->view pager is null");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mViewPager != null) {
            // Only written when a pager exists; a missing key reads back as 0 in
            // onActivityCreated.
            outState.putInt(VIEW_PAGER_INDEX_KEY, mViewPager.getCurrentItem());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The controller is created in onCreateView, so it is null until the view exists.
        if (null != mPanelPaddingController) {
            mPanelPaddingController.onConfigurationChanged(newConfig);
        }
    }

}
