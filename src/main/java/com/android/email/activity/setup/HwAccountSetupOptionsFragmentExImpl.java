/*
 * Backs the sync-tasks option with a CheckBox. createSyncTaskView must run first to find the box
 * in the given layout; setSyncTask can then show and tick it, and getSyncTasksValue reads whether
 * it is checked.
 */
package com.android.email.activity.setup;

import android.view.View;
import android.widget.CheckBox;

import com.android.email.activity.UiUtilities;
import com.huawei.email.R;
import com.huawei.email.provider.TaskAndNoteSyncHelper;

public class HwAccountSetupOptionsFragmentExImpl extends HwAccountSetupOptionsFragmentEx {

    private CheckBox mSyncTasksView;

    @Override
    public void createSyncTaskView(View view) {
        mSyncTasksView =
                UiUtilities.getView(view, R.id.account_sync_tasks);
    }

    @Override
    public void setSyncTask(boolean syncTasks) {
        // The box is touched only if all three conditions hold, so passing false never hides or
        // unticks it.
        if (TaskAndNoteSyncHelper.isNotePadValid() && syncTasks && mSyncTasksView != null) {
            mSyncTasksView.setVisibility(View.VISIBLE);
            mSyncTasksView.setChecked(true);
        }
    }

    @Override
    public boolean getSyncTasksValue() {
        // Before createSyncTaskView runs, or when the layout has no such box, this falls back to
        // the base value, false.
        if (mSyncTasksView != null) {
            return mSyncTasksView.isChecked();
        } else {
            return super.getSyncTasksValue();
        }
    }

}
