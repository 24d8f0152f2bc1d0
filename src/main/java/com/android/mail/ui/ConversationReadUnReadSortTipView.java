/*
 * Shows a tip row in the conversation list when the folder's sort type is 6, the folder allows
 * sort tips, the adapter has rows in a tip-showing mode, and the tip has been dismissed fewer than
 * 3 times. Tapping the tip opens the sort chooser through the module set by bindModule, and
 * dismiss counts one dismissal in MailPrefs before animating the row away.
 */
package com.android.mail.ui;

import android.content.Context;
import android.view.View;

import com.android.mail.utils.SortCursorManager;
import com.huawei.email.R;
import com.huawei.work.email.EmailModule;

/**
 * This class shows tips view in conversation list. It is displayed when the
 * folder is sorted by read/unread state.
 *
 */
public class ConversationReadUnReadSortTipView extends ConversationTipsView {

    private EmailModule mEmailModule;


    /**
     * Constructor
     *
     * @param context The activity's context.
     */
    public ConversationReadUnReadSortTipView(Context context) {
        super(context);
    }

    @Override
    protected int getTipsTextResId() {
        return R.string.conversation_read_unread_sort_tip_text;
    }

    @Override
    protected void onTipsClick() {
        if (mEmailModule != null) {
            mEmailModule.getController().createSortTypeChooseDialog();
        }
    }

    @Override
    public boolean acceptsUserTaps() {
        return false;
    }

    @Override
    public boolean getShouldDisplayInList(int position) {
        // mIsShown is recomputed only when a folder is set; without one, the previous value is
        // kept. A dismiss count of 2 still shows the tip, and 3 hides it.
        if (mFolder != null) {
            int mFolderSortType = SortCursorManager.getSortTypeByFolderType(getContext().getApplicationContext(), mFolder.type, mFolder.folderUri.fullUri);
            boolean hasPageData = mAdapter != null && !mAdapter.isEmpty() && mAdapter.isCurrentModeShowTip();
            mIsShown = mFolderSortType == 6 && mFolder.isFolderForSortTipView() && hasPageData
                    && !(mMailPrefs.getNumOfDismissesForReadUnReadSortTip() >= 3);
        }
        if (mIsShown) {
            checkViews();
            // The row's own dismiss button is hidden whenever the tip shows.
            findViewById(R.id.dismiss_button).setVisibility(View.GONE);
        }
        return mIsShown;
    }

    @Override
    public void dismiss() {
        setDismissed();
        startDestroyAnimation();
    }

    private void setDismissed() {
        // Counting only while the tip is shown means repeated dismiss calls add just one.
        if (mIsShown) {
            mMailPrefs.incNumOfDismissesForReadUnReadSortTip();
            mIsShown = false;
        }
    }

    public void bindModule(EmailModule module) {
        mEmailModule = module;
    }
}
