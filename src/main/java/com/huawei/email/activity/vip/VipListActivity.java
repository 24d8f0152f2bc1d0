package com.huawei.email.activity.vip;

import android.app.Activity;
import android.os.Bundle;

import com.huawei.email.R;

/**
 * The VIP contacts (the VIP folder's "VIP contacts" and the screen shown after adding VIPs): the
 * VIPs of the account in the "accountId" extra, VIPs of all accounts by default.
 */
public class VipListActivity extends Activity {
    private static final String TAG_VIP_LIST = "vip_list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_list_activity);
        if (savedInstanceState == null) {
            VipListFragment fragment = new VipListFragment();
            Bundle args = new Bundle(1);
            args.putLong("accountId",
                    getIntent().getLongExtra("accountId", fragment.mImmutableAccountId));
            fragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(R.id.vip_list_container, fragment, TAG_VIP_LIST).commit();
        }
    }
}
