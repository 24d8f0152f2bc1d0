/*
 * Shows the MDM account list, using the shared presenter both as data source and as the ListView
 * adapter. Every resume asks the presenter to log in. A tap is ignored while any login is running;
 * otherwise the row's status decides the action. It can open a password-change fragment through
 * the host activity, retry the login, or handle a blocked certificate.
 */
package com.huawei.emailmdm;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.baseutils.LogUtils;
import com.huawei.email.R;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class MdmAccountSettingBaseFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    /**
     * Taken in the constructor and later set as the list adapter, so the rows show the presenter's
     * current account state.
     */
    private AccountSettingPresenter mAccountSettingPresenter;

    public MdmAccountSettingBaseFragment() {
        mAccountSettingPresenter = AccountSettingPresenter.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent; the fragment framework attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.mdm_account_seting_base_fragment, null);
        mListView = (ListView) view.findViewById(R.id.account_listview);
        mListView.setVerticalScrollBarEnabled(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListView();
    }


    @Override
    public void onResume() {
        super.onResume();
        LogUtils.info("HwEmailMDM->" +
                "BaseFragment->", "onResume->doLogin.");
        // Runs on every resume, not only the first, so returning to this fragment starts a login
        // pass again; -1 is passed instead of a row position.
        mAccountSettingPresenter.doLogin(-1);
    }

    /**
     *init list view
     */
    private void initListView() {
        LogUtils.info("HwEmailMDM->" +
                "BaseFragment->", ";baseFragment list count = " + mAccountSettingPresenter.getCount());
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAccountSettingPresenter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Same guard as the activity's back handling: no row action starts while a login is in
        // progress.
        if (mAccountSettingPresenter.hasAccountLogining()) {
            return;
        }
        // login states: 4 = succeeded, 5 = failed, 6 = network error, 7 = certificate blocked
        switch (mAccountSettingPresenter.getStatus(position)) {
            case 4:
                String email = mAccountSettingPresenter.getEmailAddress(position);
                String domainUser = mAccountSettingPresenter.getEasUser(position);
                String password = mAccountSettingPresenter.getPassword(position);
                boolean isOfficel365 = mAccountSettingPresenter.isEasAccount(position);
                Bundle bundle = new Bundle();
                bundle.putString("address", email);
                if(isOfficel365){
                    String username = TextUtils.isEmpty(domainUser) ? email : domainUser;
                    bundle.putString("username", username);
                }else{
                    bundle.putString("username", email);
                }
                bundle.putString("password", password);
                // Row position goes with the credentials so the account can be identified again
                // later, as reLogin expects.
                bundle.putInt("position", position);
                Fragment fragment = new MdmAccountPasswordChangeFragment();
                fragment.setArguments(bundle);
                // The cast assumes this fragment is always hosted by MdmAccountSettingActivity.
                MdmAccountSettingActivity accountSettingActivity = (MdmAccountSettingActivity) getActivity();
                accountSettingActivity.addFragment(fragment, "passwordfragment");
                break;
            case 5:
            case 6:
                mAccountSettingPresenter.reTry(position);
                break;
            case 7:
                mAccountSettingPresenter.handleCertificationBlockAction(position, true);
                break;
            // Any status other than 4 to 7 leaves the tap without effect.
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void dump(String name, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
