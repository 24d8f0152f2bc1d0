/*
 * Shows the groups the presenter loads through the loader manager and keeps one selected row in
 * the adapter. OK asks the presenter to add the passed addresses to the selected group's id. The
 * presenter calls back refreshUserInterface with the loaded list and setSelectedPosition to pick a
 * row. Cancel only finishes.
 */
package com.android.mail.group.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;

import com.android.mail.group.adapter.GroupListAdapter;
import com.android.mail.group.adapter.GroupSelectPresenter;
import com.android.mail.group.model.GroupDataInfo;
import com.huawei.email.R;

import java.util.ArrayList;

/**
 * The contact group that a mail's chosen recipients join (the conversation header's group
 * button): one of the phone's groups, or a new one named here. The addresses and names come as
 * "email_list" and "email_displayname_list", paired by index; GroupAddService adds them.
 */
public class GroupSelectActivity extends Activity
        implements GroupSelectPresenter.GroupFragmentViewInterface {
    private GroupSelectPresenter mPresenter;

    private GroupListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_select_activity);
        mAdapter = new GroupListAdapter(this);
        ListView groupList = findViewById(R.id.group_list);
        groupList.setAdapter(mAdapter);
        groupList.setOnItemClickListener(
                (parent, view, position, id) -> mAdapter.setSelectedPosition(position));
        // Either list is null if its extra is missing. The presenter relies on the two lists being
        // paired by index.
        mPresenter = new GroupSelectPresenter(this, this,
                getIntent().getStringArrayListExtra("email_list"),
                getIntent().getStringArrayListExtra("email_displayname_list"));
        findViewById(R.id.new_group).setOnClickListener(view -> showNewGroupDialog());
        findViewById(R.id.group_select_ok).setOnClickListener(
                view -> mPresenter.startGroupByEmailService(mAdapter.getSelectedGroupId()));
        findViewById(R.id.group_select_cancel).setOnClickListener(view -> finish());
        // Called after the adapter and buttons are set up, because refreshUserInterface uses both.
        mPresenter.getGroupData(getLoaderManager());
    }

    private void showNewGroupDialog() {
        final EditText name = new EditText(this);
        name.setSingleLine();
        new AlertDialog.Builder(this)
                .setTitle(R.string.new_group)
                .setView(name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // A blank or spaces-only name is ignored, and the dialog still closes.
                    if (!TextUtils.isEmpty(name.getText().toString().trim())) {
                        mPresenter.startToCreateNewGroup(name.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void refreshUserInterface(ArrayList<GroupDataInfo> list) {
        mAdapter.setGroupData(list);
        mAdapter.notifyDataSetChanged();
        // list must not be null. An empty list disables OK, since there is no group to choose.
        findViewById(R.id.group_select_ok).setEnabled(!list.isEmpty());
    }

    @Override
    public void setSelectedPosition(int pos) {
        // Lets the presenter mark a row the same way a tap does.
        mAdapter.setSelectedPosition(pos);
    }
}
