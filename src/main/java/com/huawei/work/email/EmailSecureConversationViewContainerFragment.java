/*
 * A fragment that hosts a conversation pager for secure mail. It reads the account, folder and
 * conversation from its arguments in onCreate and inflates a layout with a prompt and a frame in
 * onCreateView. In onActivityCreated it builds the pager controller from the host's email
 * controller, then either shows the conversation or shows the "select an email" prompt. Most
 * public methods forward to the pager controller and only log a warning when it does not exist
 * yet.
 */
package com.huawei.work.email;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.android.baseutils.LogUtils;
import com.android.mail.browse.ConversationPagerController;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.ui.SecureConversationViewFragment;
import com.android.mail.ui.ViewMode;
import com.huawei.email.R;
import com.huawei.work.activity.AllInOneActivity;

public class EmailSecureConversationViewContainerFragment
    extends Fragment {

    private EmailModuleController mEmailModuleController;

    private ConversationDetailContext mConversationDetailContext;

    private Conversation mConversation;

    private Folder mFolder;

    private Account mAccount;

    private ConversationPagerController mConversationPagerController;

    private FrameLayout mConversationViewFrag;

    private TextView mConversationPromptView;

    private Activity mActivity;

    public static EmailSecureConversationViewContainerFragment newInstance(
        ConversationDetailContext conversationDetailContext) {
        EmailSecureConversationViewContainerFragment conversationViewContainerFragment =
            new EmailSecureConversationViewContainerFragment();
        // The capacity of 1 fits the single nested bundle. A null context leaves the arguments
        // empty, and the fragment then starts with no conversation.
        Bundle args = new Bundle(1);
        if (conversationDetailContext != null) {
            args.putBundle("ConversationDetailContext", conversationDetailContext.toBundle());
        }
        conversationViewContainerFragment.setArguments(args);
        return conversationViewContainerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.info("EmailSecureConversationViewContainerFragment", "onCreate " + this );
        Bundle bundle = getArguments();
        if (null == bundle) {
            return;
        }
        // The nested bundle is absent when no context was given; forBundle then returns null and
        // the fields stay null.
        mConversationDetailContext = ConversationDetailContext.forBundle(bundle.getBundle("ConversationDetailContext"));
        if (null == mConversationDetailContext) {
            return;
        }
        mAccount = mConversationDetailContext.getAccount();
        mFolder = mConversationDetailContext.getFolder();
        mConversation = mConversationDetailContext.getConversation();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
        @Nullable ViewGroup container, Bundle savedInstanceState) {
        LogUtils.info("EmailSecureConversationViewContainerFragment", "onCreateView->begin");
        // Inflated without a parent, so the layout root's own layout parameters are not applied.
        View view = inflater.inflate(R.layout.email_secure_conversation_container, null);
        mConversationPromptView = (TextView) view.findViewById(R.id.conversation_pane_prompt);
        mConversationViewFrag = (FrameLayout) view.findViewById(R.id.conversation_view_frag);
        LogUtils.info("EmailSecureConversationViewContainerFragment", "onCreateView->end");
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.info("EmailSecureConversationViewContainerFragment", "onActivityCreated->begin");
        mActivity = getActivity();
        // The host must be an AllInOneActivity; otherwise this cast throws ClassCastException.
        mEmailModuleController = ((AllInOneActivity) mActivity).getEmailModule().getController();
        // The pager uses the child fragment manager, so its pages live and die with this fragment.
        mConversationPagerController = new ConversationPagerController(mActivity,
            mEmailModuleController, getChildFragmentManager());
        ViewMode viewMode = mEmailModuleController.getViewMode();
        // The conversation is shown only when there is one and the view mode is in conversation
        // mode. Otherwise the prompt asking the user to select an email is shown.
        if (mConversation != null && viewMode != null  && viewMode.isConversationMode()) {
            mConversationPagerController.show(mAccount, mFolder, mConversation, false);
        } else {
            updateSelectEmailPromptVisibility(View.VISIBLE);
        }
        LogUtils.info("EmailSecureConversationViewContainerFragment", "onActivityCreated->end");
    }

    /**
     * The new values are stored even when the controller does not exist yet, though nothing is
     * shown in that case.
     */
    public void showCurrentConversation(Account account, Folder folder, Conversation conversation,
                             boolean animated, boolean force) {
        mAccount = account;
        mFolder = folder;
        mConversation = conversation;
        if (null != mConversationPagerController) {
            mConversationPagerController.show(account, folder, conversation, animated, force);
        } else {
            LogUtils.warn("EmailSecureConversationViewContainerFragment",
                "controller is null, cannot show conversation");
        }
    }

    /**
     * Stops the pager from reacting to data changes. isStopListening reports this state.
     */
    public void disablePagerUpdates() {
        if (null != mConversationPagerController) {
            mConversationPagerController.stopListening();
        } else {
            LogUtils.warn("EmailSecureConversationViewContainerFragment",
                "controller is null, cannot stop listener");
        }
    }

    public void hide(boolean animated) {
        if (null != mConversationPagerController) {
            mConversationPagerController.hide(animated);
        } else {
            LogUtils.warn("EmailSecureConversationViewContainerFragment",
                "controller is null, cannot hide pager");
        }
    }

    public void updateToolBarVisibilityForPad() {
        if (null != mConversationPagerController) {
            mConversationPagerController.updateToolBarVisibilityForPad();
        } else {
            LogUtils.warn("EmailSecureConversationViewContainerFragment",
                "controller is null, cannot update toolbar");
        }
    }

    public void cleanUpAdapter() {
        if (null != mConversationPagerController) {
            mConversationPagerController.cleanUpAdapter();
        } else {
            LogUtils.warn("EmailSecureConversationViewContainerFragment",
                "controller is null, cannot clean up adapter");
        }
    }

    /**
     * Uses the module controller's current conversation, not the one stored in this fragment, to
     * find the visible page.
     */
    public SecureConversationViewFragment getCurrentConversationViewFragment() {
        Conversation currentConversation = mEmailModuleController == null ? null :
            mEmailModuleController.getCurrentConversation();
        if (currentConversation == null){
            LogUtils.warn("EmailSecureConversationViewContainerFragment",
                "currentConversation = null so return null");
            return null;
        }
        return mConversationPagerController.getCurrentConversationViewFragment(currentConversation);
    }

    public void updateSelectEmailPromptVisibility(int visibility) {
        if (null != mConversationPromptView) {
            mConversationPromptView.setVisibility(visibility);
        } else {
            LogUtils.warn("EmailSecureConversationViewContainerFragment", "Prompt view still null");
        }
    }

    /**
     * No controller means no conversation can be shown, so this returns false.
     */
    public boolean isConversationShown(){
        if (mConversationPagerController == null) {
            return false;
        }
        return mConversationPagerController.isConversationShown();
    }

    public boolean isStopListening(){
        if (mConversationPagerController != null) {
            return mConversationPagerController.isStopListening();
        } else {
            LogUtils.warn("EmailSecureConversationViewContainerFragment",
                "controller is null, cannot get listener state");
        }
        // The false result is also returned when there is no controller.
        return false;
    }

    public void removeDataChangeMessageIfNeeded(){
        if (null != mConversationPagerController) {
            mConversationPagerController.removeDataChangeMessageIfNeeded();
        } else {
            LogUtils.warn("EmailSecureConversationViewContainerFragment",
                "controller is null, cannot remove data change");
        }
    }

    public void setInitialFinished(boolean initialFinished){
        if (null != mConversationPagerController) {
            mConversationPagerController.setInitialFinished(initialFinished);
        } else {
            LogUtils.warn("EmailSecureConversationViewContainerFragment",
                "controller is null, cannot set initial finished");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.info("EmailSecureConversationViewContainerFragment", "onDestroy " + this);
        // The pager is destroyed first. The module controller is then told to drop its reference
        // to this container.
        if (mConversationPagerController != null) {
            mConversationPagerController.onDestroy();
        }
        if (mEmailModuleController != null) {
            mEmailModuleController.resetEmailConversationContainerFragment(this);
        }
    }

    public FrameLayout getConversationViewFrag() {
        return mConversationViewFrag;
    }
}
