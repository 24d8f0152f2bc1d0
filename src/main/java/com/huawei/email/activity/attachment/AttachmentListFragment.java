/*
 * Shows the stored mail attachments as a list that supports search, multi-selection and batch
 * share, send and delete. A loader with id 2, driven by DownloadAttachmentLoaderCallbacks,
 * delivers elements through updateAttachmentListView into AttachmentListAdapter, and that adapter
 * also keeps the map of selected elements. Search text from AttachmentSearchView restarts the same
 * loader with a "searchText" argument. A long press enters select mode, where taps toggle items
 * and the toolbar title and menu follow the selected count; outside select mode a tap opens the
 * attachment. Two flags, mIsSelectMode and mIsInSearchMode, decide which toolbar icons, menu items
 * and empty-view texts are shown, while the search bar and a dimming cover view are animated in
 * and out.
 */
package com.huawei.email.activity.attachment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SearchView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.android.baseutils.LogUtils;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.browse.AttachmentDenyDialog;
import com.android.mail.browse.EmlViewerActivity;
import com.android.mail.compose.ComposeActivity;
import com.android.mail.utils.MimeType;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.Utils;
import com.huawei.email.R;
import com.huawei.email.activity.AttachmentInfoDialog;
import com.huawei.email.utils.AnimationUtil;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.AccessibilityUtils;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.ui.CardDrawer;
import com.huawei.mail.ui.EmptyView;
import com.huawei.mail.utils.AttachmentHelper;
import com.huawei.mail.utils.AttachmentThumbnail;
import com.huawei.mail.utils.ColumnsLayoutUtils;
import com.huawei.mail.utils.CommonHelper;
import com.huawei.mail.utils.ListViewHelper;
import com.huawei.mail.utils.OptionsMenuHelper;
import com.huawei.mail.utils.RbranchBugInMultiWindowMode;
import com.huawei.uikit.phone.hwscrollbarview.widget.HwScrollbarView;

import huawei.android.view.HwSearchAnimationUtils;
import huawei.android.widget.ActionBarEx;
import huawei.android.widget.HwToolbar;
import huawei.android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import src.com.huawei.email.activity.attachment.AttachmentInfoElement;
import src.com.huawei.email.activity.attachment.AttachmentSearchView;

/**
 * a common list fragment to show operator elements
 */
public class AttachmentListFragment
    extends Fragment
    implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        DownloadAttachmentLoaderCallbacks.Callback,
        AttachmentSearchView.SearchCallback {
    private static final String TAG = "AttachmentListFragment";

    /**
     * Set by displaySearchBar and cleared by exitSearchSelectMode; it picks the empty-view image
     * and text and decides whether the end search icon is shown after select mode ends.
     */
    private boolean mIsInSearchMode;

    // store the old search texts which used to remove the redundant
    private ArrayList<String> oldSearchTexts = new ArrayList<>();
    private View mRootView;
    private Activity mActivity;

    private MenuItem mDeleteMenu;
    private MenuItem mSelectAllMenu;
    private MenuItem mSendMenu;
    private MenuItem mShareMenu;
    /**
     * Last selected count pushed through updateSelectedCount; the menu items' enabled state is
     * derived from it.
     */
    private int mSelectedCount;
   /**
    * True between enterSelectMode and exitSelectMode; while set, item taps toggle selection
    * instead of opening files, and onPrepareOptionsMenu keeps the menu items visible.
    */
   private boolean mIsSelectMode;
    private EmptyView mEmptyView;
    private AttachmentListAdapter mAttachmentListAdapter;
    private AttachmentThumbnail mAttachmentThumbnail;
    private ListView mListView;
    private View mFooterView;
    private ActionBar mActionBar;
    private HwToolbar mToolbar;
    private DownloadAttachmentLoaderCallbacks mDownloadAttachmentLoaderCallbacks;
    private AttachmentSearchView mAttachSearchView;
    /**
     * Current query; null or empty means the list is unfiltered, which is what isSearchResult and
     * getSearchText report to the adapter.
     */
    private String mSearchText;
    private SearchView mSearchView;
    /**
     * Kept so onDestroyView can dismiss the "no app" dialog that viewAttachment may show.
     */
    private AttachmentInfoDialog mDenyTipDialog;

    // The tag about split window mode
    private RbranchBugInMultiWindowMode mRbranchBugInMultiWindowMode;

    /**
     * Full-screen cover shown while the search bar is open; tapping it exits search mode through
     * the shared click listener.
     */
    private View mCoverView;
    /**
     * Saved so displaySearchBar can inflate the search view lazily on first use.
     */
    private LayoutInflater mInflater;

    /**
     * Inflates the layout, installs the toolbar as the activity's action bar and sets up the list,
     * footer, scrollbar and end search icon. When there is no activity yet, it returns right after
     * the toolbar and cover lookup, leaving the action bar, empty view and list listeners unset.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtils.info(TAG, "onCreateView");
        mInflater = inflater;
        // Inflated with no parent, so the root's layout params come from whatever container the
        // fragment manager attaches it to.
        mRootView = inflater.inflate(R.layout.attachment_fragment_layout, null);
        mListView = (ListView) mRootView.findViewById(R.id.document_list);
        // The same column layout is applied again in onConfigurationChanged so the list width
        // follows rotation and resizing.
        ColumnsLayoutUtils.setColumnsLayout(getActivity(), mListView, 3, true);
        mToolbar = (HwToolbar) mRootView.findViewById(R.id.hwtoolbar);
        mCoverView = mRootView.findViewById(R.id.cover);
        mCoverView.setOnClickListener(mToolBarAndCoverViewClickListener);

        mActivity = getActivity();
        if (mActivity == null) {
            return mRootView;
        }
        mActivity.setActionBar(mToolbar);
        Utils.updateToolbarTopPadding(mActivity, mToolbar);
        mActionBar = mActivity.getActionBar();
        // Only the home-as-up bit is changed; the mask argument leaves all other display options
        // untouched.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);
        mToolbar.setTitle(getResources().getString(R.string.attachment_title));
        mEmptyView = (EmptyView) mRootView.findViewById(R.id.vip_empty_view);

        // Add footer for empty space
        FrameLayout frameLayout = new FrameLayout(getContext());
        // The footer is wrapped in a FrameLayout that is marked not important for accessibility
        // and added as non-selectable, so it only adds blank space and is neither clickable nor
        // announced.
        mFooterView = LayoutInflater.from(getContext())
            .inflate(R.layout.attachment_list_blank_footer_view, mListView, false);
        frameLayout.addView(mFooterView);
        frameLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mListView.addFooterView(frameLayout, null, false);

        // init the list view
        mListView.setOnItemLongClickListener(this);
        // Initial choice mode; enterSelectMode and exitSelectMode switch it to multiple and none.
        mListView.setChoiceMode(8);
        mListView.setOnItemClickListener(this);
        // A transparent selector is used, so selected rows are drawn by the adapter rather than by
        // the list's pressed or checked highlight.
        mListView.setSelector(mActivity.getDrawable(android.R.color.transparent));

        HwScrollbarView scrollbarView = (HwScrollbarView) mRootView
            .findViewById(R.id.hwscrollbar_view);
        // Links the custom scrollbar view to the list so it follows list scrolling.
        ListViewHelper.adapterHwScrollBarView(getActivity(), mListView, scrollbarView);
        // Starts with the search icon visible at the end of the toolbar, since the fragment opens
        // outside select and search mode.
        setEndIconBar(true);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Creates a new instance which shows all documents and loading its data.
     *
     * @return fragment which shows all documents
     */
    public static AttachmentListFragment newInstance() {
        // The arguments bundle is empty; the fragment reads no arguments.
        LogUtils.info(TAG, "new instance");
        Bundle b = new Bundle(1);
        AttachmentListFragment fragment = new AttachmentListFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Builds the loader callbacks, starts loading, creates the adapter and applies card corners to
     * the list. The loader is started before the adapter exists, which is why
     * updateAttachmentListView checks the adapter for null.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with exitAssistActivity in onDestroy.
        mRbranchBugInMultiWindowMode = RbranchBugInMultiWindowMode.assistActivity(mActivity,
            mToolbar);
        // Hides the empty view until loaded data shows whether the list is empty.
        setListEmptyView(false);
        Activity activity = getActivity();
        setHasOptionsMenu(true);

        mAttachmentThumbnail = new AttachmentThumbnail(activity);
        mDownloadAttachmentLoaderCallbacks = new DownloadAttachmentLoaderCallbacks(activity, this);
        startLoader();
        // The adapter reports selection changes back through updateActionBarInfo, which refreshes
        // the title and, only in select mode, the count, menu states and select-all icon.
        mAttachmentListAdapter = new AttachmentListAdapter(activity, mListView,
            new AttachmentListAdapter.AttachmentListAdapterInterface() {
                @Override
                public void updateActionBarInfo() {
                    // update the actionbar title
                    updateActionbarTitle(mAttachmentListAdapter.getSelectedCount());
                    // update the selected count and function buttons
                    if (mIsSelectMode) {
                        updateSelectedCount(mAttachmentListAdapter.getSelectedCount());

                        // update the state of the select all menu item
                        updateSelectAllIcon(mSelectAllMenu);
                    }
                }
            });
        // The adapter also receives this fragment as its search callback, so it can ask
        // isSearchResult and getSearchText while binding rows.
        mAttachmentListAdapter.setAttachmentThumbnai(mAttachmentThumbnail);
        mAttachmentListAdapter.setSearchCallBack(this);
        mListView.setAdapter(mAttachmentListAdapter);
        // The notch listener is attached to the list's parent only when that parent is a View.
        ViewParent parent = mListView.getParent();
        if (parent instanceof View) {
            NotchAdapterUtils.initNotchScreenListener(activity, (View) parent, true);
        }

        // init the rounded corners of the list
        int cornerRadius = getResources().getDimensionPixelOffset(R.dimen.card_radius);
        int insetSize = getResources().getDimensionPixelOffset(R.dimen.card_padding);
        // Rounds the list's corners with the card radius and inset read from dimension resources.
        CardDrawer.setClipViewCornerRadius(mListView, cornerRadius, insetSize, false, true, true);
    }

    /**
     * Undoes the multi-window assistance set up in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRbranchBugInMultiWindowMode != null) {
            mRbranchBugInMultiWindowMode.exitAssistActivity();
        }
    }

    /**
     * Starts the attachment loader under id 2 only if it is not running yet; searchAttachment and
     * exitSearchSelectMode restart the same id, and onDestroyView destroys it.
     */
    private void startLoader() {
        LogUtils.info(TAG, "startLoader");
        LoaderManager loaderManager = getLoaderManager();
        // A loader kept by the LoaderManager is reused as is, so calling this twice does not
        // reload the data.
        Loader<?> loader = loaderManager.getLoader(2);
        if (loader == null) {
            loaderManager.initLoader(2, null, mDownloadAttachmentLoaderCallbacks);
        } else {
            LogUtils.warn(TAG, "loader already init");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.attachment_action_menu, menu);
    }

    /**
     * Binds the four menu items to fields each time the menu is prepared; updateSelectedCount and
     * updateSelectAllIcon use these fields, so they depend on this method having run first.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // With a null menu the fields keep their previous values.
        if (menu == null) {
            return;
        }
        // Refreshes the select-all icon first, then hides every item outside select mode, so the
        // menu only shows during selection.
        super.onPrepareOptionsMenu(menu);

        // get menu's list and bind to controls
        mShareMenu = menu.findItem(R.id.share);
        mSendMenu = menu.findItem(R.id.send_email);
        mDeleteMenu = menu.findItem(R.id.delete_attachment);
        mSelectAllMenu = menu.findItem(R.id.select_all);

        // set the click states of the select all menu item
        updateSelectAllIcon(mSelectAllMenu);

        // hide the menu itesm when not in selected mode
        if (!mIsSelectMode) {
            // Invalidating the options menu from enterSelectMode and exitSelectMode runs this
            // method again, which is how the items appear and disappear.
            OptionsMenuHelper.setAllMenuItemInvisible(menu);
        }
    }

    /**
     * Records the count, updates the title and enables share, send and delete only when at least
     * one item is selected.
     */
    private void updateSelectedCount(int selectedCount) {
        mSelectedCount = selectedCount;

        // update the action bar title
        updateActionbarTitle(mSelectedCount);

        // set the button's state
        mShareMenu.setEnabled(mSelectedCount > 0);
        // With zero selected, for example after deselecting the last item, all three actions are
        // disabled.
        mSendMenu.setEnabled(mSelectedCount > 0);
        mDeleteMenu.setEnabled(mSelectedCount > 0);
    }

    /**
     * update back ground Color and title
     *
     * @param count select item count
     */
    private void updateActionbarTitle(int count) {
        // The toolbar may be missing before onCreateView has run.
        if (mToolbar == null) {
            return;
        }
        // Here to determine whether the fragment and it's activity is added,
        // then confirm whether need to update Actionbar
        if (!this.isAdded()) {
            // getResources needs the fragment to be attached, so the update is skipped when it is
            // not.
            return;
        }
        String title;
        if (mIsSelectMode) {
            // In select mode the title is a plural string filled with the count, so count 3 picks
            // the form for 3 and inserts 3; outside select mode the plain attachment title is
            // shown.
            title = getResources().getQuantityString(R.plurals.conversation_selected_title, count,
                    count);
        } else {
            title = getResources().getString(R.string.attachment_title);
        }
        mToolbar.setTitle(title);
    }

    /**
     * Runs one action on the current selection, reports it and then leaves select mode; select-all
     * instead toggles every item and stays in select mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem == null) {
            return false;
        }
        // The selection size is read before any action runs because exitSelectMode clears the
        // adapter's selection map, after which the count would be 0.
        int fragmentIndex = getFileIds().size();
        switch (menuItem.getItemId()) {
            case R.id.share: {
                LogUtils.info(TAG, "share the attachment");
                shareSelectedFiles();
                EmailBigDataReport.reportAttachmentsOperating(1, fragmentIndex);
                exitSelectMode();
                break;
            }
            case R.id.send_email: {
                LogUtils.info(TAG, "send the attachment");
                sendSelectedFiles();
                EmailBigDataReport.reportAttachmentsOperating(2, fragmentIndex);
                exitSelectMode();
                break;
            }
            case R.id.delete_attachment: {
                deleteAttachment();
                EmailBigDataReport.reportAttachmentsOperating(5, fragmentIndex);
                exitSelectMode();
                break;
            }
            case R.id.select_all: {
                LogUtils.info(TAG, "select all or exit select all mode");
                // isAllSelected is read before the toggle, so the report code describes the state
                // the user is leaving.
                EmailBigDataReport.reportAttachmentsOperating(isAllSelected() ? 3 : 4);
                // If all enabled items are selected they are all deselected; otherwise every
                // enabled item is selected.
                selectedAll(!isAllSelected());
                updateSelectAllIcon(menuItem);
                break;
            }
            default:
                break;
        }
        // The call to the superclass's onOptionsItemSelected runs for every item, including those
        // handled above.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds a share intent over the selected attachments' content URIs and lets the user pick a
     * target through a chooser.
     */
    private void shareSelectedFiles() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ArrayList<Uri> contentUris = getSelectedFileContentUris();
        // Returns without showing the chooser when no URI could be resolved, for example when
        // every selected file has no readable size and no provider fallback.
        if (contentUris.isEmpty()) {
            LogUtils.warn(TAG, "shareSelectedFiles content is empty");
            return;
        }
        // One URI goes as a single EXTRA_STREAM with ACTION_SEND; two or more go as a list with
        // ACTION_SEND_MULTIPLE, which replaces the action given to the constructor in both cases.
        if (contentUris.size() == 1) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, contentUris.get(0));
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.putExtra(Intent.EXTRA_STREAM, contentUris);
        }
        intent.setType(getSelectedFileMimeType());
        // Grants the receiving app read access to the shared content URIs.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser's title is the fixed text "share".
        Intent shareIntent = Intent.createChooser(intent, "share");
        Utils.safeStartActivity(getContext(), shareIntent, TAG);
    }

   /**
     * send selected files as attachment according to the uri set
     */
    private void sendSelectedFiles() {
        // The compose screen is opened explicitly with ACTION_SEND_MULTIPLE, even for a single
        // attachment.
        Intent intent = new Intent(getActivity(), ComposeActivity.class);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra("fromemail", true);
        // The raw element URIs are passed here, unlike sharing, which first converts them to
        // content URIs and checks their size.
        intent.putExtra(Intent.EXTRA_STREAM, getSelectedFileUris());
        Utils.safeStartActivity(getActivity(), intent, TAG);
    }

    /**
     * update the state of the select all menu item
     *
     * @param selectAllItem menu item to update
     */
    private void updateSelectAllIcon(MenuItem selectAllItem) {
        // On an empty list isAllSelected returns true, so the item then shows the deselect-all
        // title and checked icon.
        if (isAllSelected()) {
            selectAllItem.setTitle(R.string.action_mode_deselect_all);
            selectAllItem.setIcon(R.drawable.ic_menu_selectall_checked);
        } else {
            selectAllItem.setTitle(R.string.action_mode_select_all);
            selectAllItem.setIcon(R.drawable.ic_menu_selectall);
        }
    }

    /**
     * delete selected files
     */
    private void deleteAttachment() {
        // The ids are read on the calling thread before exitSelectMode clears the selection; the
        // background thread only sees this list.
        final ArrayList<Integer> ids = getFileIds();
        // Runs the provider update off the main thread; the method returns before the update
        // finishes and nothing is reported back on completion.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                int cnt = ids.size();
                for (int i = 0; i < cnt; i++) {
                    int attId = ids.get(i);
                    Uri uri = ContentUris.withAppendedId(
                            EmailContent.Attachment.ATT_CONTENT_URI, attId);
                    ContentValues cv = new ContentValues();
                    // The attachment rows are kept; each selected row is updated with uiState and
                    // uiDownloadedSize set to 0.
                    cv.put("uiState", Integer.valueOf(0));
                    cv.put("uiDownloadedSize", Integer.valueOf(0));
                    ContentProviderOperation op = ContentProviderOperation.newUpdate(uri)
                            .withValues(cv).build();
                    ops.add(op);
                }
                try {
                    // All updates go in one batch to the email provider authority; the two
                    // exceptions caught below are only logged, so a failure leaves the rows
                    // unchanged and the user is not told.
                    getContext().getContentResolver().applyBatch("com.android.email.provider", ops);
                } catch (OperationApplicationException exception) {
                    LogUtils.error(TAG,
                            "Operation application exception "
                            + "when delete attachment in attachment list");
                } catch (RemoteException exception) {
                    LogUtils.error(TAG,
                            "Remote exception when delete attachment in attachment list");
                }
            }
        }).start();
    }

    /**
     * Picks the no-results image and text while in search mode, and the no-attachments pair
     * otherwise.
     */
    private void showEmpty() {
        if (isSearchMode()) {
            showEmpty(R.drawable.ic_no_search_result, R.string.no_search_results_text);
        } else {
            showEmpty(R.drawable.ic_no_documents, R.string.no_attachments);
        }
    }

    /**
     * Rebuilds the empty view with the current status bar height, action bar height and
     * multi-window state, so it must be called again after these change.
     */
    private void showEmpty(@DrawableRes int id, @StringRes int emptyTextId) {
        mEmptyView.setStatusBarHeight(Utils.getStatusBarHeight(getActivity()))
            .setTitleBarHeight(Utils.getActionBarHeight(getActivity()))
            .setIsInMultWindowMode(getActivity().isInMultiWindowMode())
            .setEmptyImage(id)
            .setEmptyText(emptyTextId)
            .build();
    }

    /**
     * Called with loaded results: pushes them into the adapter and, if the empty view is already
     * showing, redraws it so its image and text match the current mode.
     */
    @Override
    public void updateAttachmentListView(ArrayList<AttachmentInfoElement> attachmentInfoElements) {
        if (mAttachmentListAdapter != null) {
            mAttachmentListAdapter.updateData(attachmentInfoElements);
        }
        // The empty view is only refreshed here, never attached; attaching happens in
        // searchAttachment and setListEmptyView.
        if (mListView.getEmptyView() != null && mListView.getEmptyView().getVisibility() == View.VISIBLE) {
            showEmpty();
        }
    }

    /**
     * get the string from search editor and restart the loader
     * to implement the search event
     *
     * @param searchText text in search editor
     */
    @Override
    public void searchAttachment(String searchText) {
        // Each distinct non-empty query is reported once; typing the same text again does not
        // report it again until the history is cleared.
        if (!TextUtils.isEmpty(searchText)) {
            if (!oldSearchTexts.contains(searchText)) {
                EmailBigDataReport.reportWithoutData(1170);
                oldSearchTexts.add(searchText);
            }
        } else {
            // An empty query clears the report history and announces through TalkBack that the
            // search text was deleted.
            oldSearchTexts.clear();
            if (getContext() != null) {
                AccessibilityUtils.sendTalkBackEvent(getContext(), getContext().getString(R.string.deleted_all_search_content_tip));
            }
        }
        LogUtils.info(TAG,
                "mAttachmentListAdapter get the search text and restart the loader");
        // Stored before restarting the loader, so isSearchResult and getSearchText already return
        // the new text while the results load.
        mSearchText = searchText;
        // Any search input dismisses the dimming cover so the results can be seen.
        showCoverView(false);
        Bundle bundle = new Bundle();
        bundle.putString("searchText", searchText);
        // restartLoader drops the previous query's load and starts a new one with the text in the
        // "searchText" argument.
        getLoaderManager().restartLoader(2, bundle, mDownloadAttachmentLoaderCallbacks);
        // The count checked here is the adapter's current data, since the restarted loader
        // delivers its results later through updateAttachmentListView.
        if (mAttachmentListAdapter != null && mAttachmentListAdapter.getCount() == 0) {
            showEmpty();
            mListView.setEmptyView(mEmptyView);
        }
    }

    /**
     * Clears the query, reloads the unfiltered list and leaves search mode; exitSelectMode calls
     * it when selection ended while search was open.
     */
    private void exitSearchSelectMode() {
        // An empty string rather than null; both count as no query for isSearchResult.
        mSearchText = "";
        if (mSearchView != null) {
            mSearchView.setQuery("", false);
        }
        // A null argument bundle restarts the loader without a "searchText" entry.
        getLoaderManager().restartLoader(2, null, mDownloadAttachmentLoaderCallbacks);
        mIsInSearchMode = false;
        Activity activity = getActivity();
        if (activity != null && activity.getWindow() != null
                && activity.getWindow().getDecorView() != null) {
            HwUtils.hideSoftInput(activity, activity.getWindow().getDecorView());
        }
    }

    /**
     * True only for a non-null, non-empty query.
     */
    @Override
    public boolean isSearchResult() {
        return !TextUtils.isEmpty(mSearchText);
    }

    /**
     * Never returns null, so callers can use the result directly.
     */
    @Override
    public String getSearchText() {
        return TextUtils.isEmpty(mSearchText) ? "" : mSearchText;
    }

    /**
     * Toggles the tapped item in select mode, otherwise opens it.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View clickView, int position, long id) {
        LogUtils.info(TAG, "click the item in attachment list");
        if (mAttachmentListAdapter == null) {
            return;
        }
        // Items that are not AttachmentInfoElement instances are ignored.
        Object item = mAttachmentListAdapter.getItem(position);
        if (!(item instanceof AttachmentInfoElement)) {
            return;
        }
        AttachmentInfoElement element = (AttachmentInfoElement) item;
        if (mIsSelectMode) {
            updateSelectedStates(element);
        } else {
            // open the related file
            viewAttachment(element);
        }
    }

    /**
     * Flips one element's selection in the adapter, redraws the rows and refreshes the count, menu
     * states and select-all icon.
     */
    private void updateSelectedStates(AttachmentInfoElement element) {
        if (mAttachmentListAdapter == null) {
            return;
        }
        // add or remove the item from selected list
        if (mAttachmentListAdapter.isItemSelected(element)) {
            mAttachmentListAdapter.removeSelectedAttachment(element);
        } else {
            mAttachmentListAdapter.addSelectedAttachment(element);
        }
        // Needed so the row's selected look changes at once; the adapter's selection map is not
        // tied to ListView's own checked state.
        mAttachmentListAdapter.notifyDataSetChanged();

        // update the selected file count
        updateSelectedCount(mAttachmentListAdapter.getSelectedCount());

        // update the state of select all
        updateSelectAllIcon(mSelectAllMenu);
    }

    /**
     * @param attachmentInfoElement AttachmentInfoElement to be viewed  the holding a attachment's info
     */
    private void viewAttachment(AttachmentInfoElement attachmentInfoElement) {
        Uri fileUri = attachmentInfoElement.getUri();
        String fileName = attachmentInfoElement.getName();
        String mimeType = attachmentInfoElement.getMimeType();

        // Path of the attachment's copy in external cache, used to test whether a copy already
        // exists.
        String path = HwUtils.getAttPathInExternalCache(fileUri, fileName);
        // The file is copied to storage only when it is not a compose attachment, its type is not
        // installable, no copy exists yet and external storage is mounted.
        if (!AttachmentHelper.isComposeAttachment(fileUri)
                && !MimeType.isInstallable(mimeType)
                && !HwUtils.isAttExistsInStorage(path) && HwUtils.isExternalStorageMounted()) {
            HwUtils.copyAttachmentFileToStorage(getContext(), fileUri, fileName, mimeType);
        }
        // The attachment URI is always resolved, but used only for non-installable types;
        // installable types keep the element's own URI.
        Uri attUri = AttachmentHelper.getAttachmentUri(getActivity(),
                fileUri, fileName, HwUtils.getAttExtensionName(fileName),
                mimeType);
        if (!MimeType.isInstallable(mimeType)) {
            fileUri = attUri;
        }
        // Viewer apps are handed a content URI, so a file URI is converted before building the
        // intent.
        final Uri contentUri = HwUtils.convertFileUriToContentUri(getActivity(), fileUri);
        // Compose attachments skip the preview check; any other URI that no viewer can show gets a
        // deny dialog and the method stops.
        if (!AttachmentHelper.isComposeAttachment(contentUri)
                && !isAttachmentCanBePreview(getContext(), contentUri, mimeType, fileName)) {
            new AttachmentDenyDialog(getContext(), 4).builder().show();
            return;
        }
        // The account URI is built from the element's account key and is only attached for EML
        // messages.
        final Uri accountUri = Uri.parse(
                CommonHelper.constructAccountUri(attachmentInfoElement.getAccountKey()));
        Intent intent = AttachmentHelper.createViewAttachmentIntent(contentUri, mimeType, fileName);
        // EML messages open in the in-app EmlViewerActivity with the account URI; other types go
        // to whatever app matches the view intent.
        if (MimeType.isEmlMimeType(mimeType)) {
            intent.setClass(getContext(), EmlViewerActivity.class);
            intent.putExtra("extra-account-uri", accountUri);
        }
        // Read and write grants let the target app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Adds an "OpenMode" extra of "ReadOnly" for the receiving viewer.
        Bundle bundle = new Bundle();
        bundle.putString("OpenMode", "ReadOnly");
        intent.putExtras(bundle);
        final Activity activity = getActivity();
        // No matching app shows an info dialog that is kept in mDenyTipDialog; a SecurityException
        // is only logged.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            mDenyTipDialog = AttachmentInfoDialog.newInstance(activity, 4);
            mDenyTipDialog.show(getFragmentManager(), TAG);
        } catch (SecurityException e) {
            LogUtils.error(TAG, "onOpenAttachmentClicked->There is no permission to open attachment");
        }
    }

    /**
     * Returns false without a context and true when the content URI is null; otherwise the MIME
     * type and file-name extension decide whether the file is viewable.
     */
    private boolean isAttachmentCanBePreview(Context context, Uri contentUri, String mimeType, String fileName) {
        if (context == null) {
            return false;
        }
        String extension = AttachmentHelper.getFilenameExtension(fileName);
        // For example, a null URI from the conversion above passes this check, so the view intent
        // is still attempted.
        return contentUri == null || MimeType.isViewable(context, contentUri, mimeType, extension);
    }

    /**
     * Enters select mode if needed and toggles the pressed item.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAttachmentListAdapter == null) {
            return false;
        }
        Object item = mAttachmentListAdapter.getItem(position);
        if (!(item instanceof AttachmentInfoElement)) {
            return false;
        }
        // A long press while already in select mode only toggles the item, like a tap.
        if (!mIsSelectMode) {
            enterSelectMode();
        }
        updateSelectedStates((AttachmentInfoElement) item);
        // Returning true consumes the event, so onItemClick does not also toggle or open the same
        // item.
        return true;
    }

    /**
     * True attaches the empty view to the list after drawing it for the current mode; false only
     * hides the view without detaching it.
     */
    @Override
    public void setListEmptyView(boolean enable) {
        if (mListView == null) {
            return;
        }
        if (enable) {
            showEmpty();
            mListView.setEmptyView(mEmptyView);
        } else {
            // In the false branch the empty view is not detached, so the list can make it visible
            // again when its adapter is empty.
            mEmptyView.setVisibility(View.GONE);
        }
    }

    // check whether every enabled item of the list is selected
    private boolean isAllSelected() {
        // Without an adapter nothing counts as selected.
        if (mAttachmentListAdapter == null) {
            return false;
        }
        // Disabled items are skipped, so they never stop the list from counting as fully selected.
        int count = mAttachmentListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            if (mAttachmentListAdapter.isEnabled(i)
                    && !mAttachmentListAdapter.isItemSelected(
                            (AttachmentInfoElement) mAttachmentListAdapter.getItem(i))) {
                return false;
            }
        }
        // Also reached for an empty list, which therefore counts as fully selected.
        return true;
    }

    // select or deselect every enabled item of the list
    private void selectedAll(boolean isSelectAll) {
        if (mAttachmentListAdapter == null) {
            return;
        }
        int count = mAttachmentListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Disabled items and items that are not attachment elements are left as they are.
            if (!mAttachmentListAdapter.isEnabled(i)) {
                continue;
            }
            Object item = mAttachmentListAdapter.getItem(i);
            if (!(item instanceof AttachmentInfoElement)) {
                continue;
            }
            if (isSelectAll) {
                mAttachmentListAdapter.addSelectedAttachment((AttachmentInfoElement) item);
            } else {
                mAttachmentListAdapter.removeSelectedAttachment((AttachmentInfoElement) item);
            }
        }
        // One redraw and one count update after the loop, instead of per item.
        mAttachmentListAdapter.notifyDataSetChanged();
        updateSelectedCount(mAttachmentListAdapter.getSelectedCount());
    }

    /**
     * enter the select mode
     */
    private void enterSelectMode() {
        LogUtils.info(TAG, "enterSelectMode");
        mIsSelectMode = true;
        // Multiple choice mode matches the multi-select behaviour; exitSelectMode sets it back to
        // none.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        Activity activity = getActivity();
        if (mSearchView != null) {
            // The search field is disabled and the keyboard hidden so a query cannot change the
            // list during selection.
            mSearchView.setEnabled(false);
        }
        if (activity != null && activity.getWindow() != null) {
            HwUtils.hideSoftInput(activity, activity.getWindow().getDecorView());
        }
        // Swaps the up arrow for a start icon whose clicks exit select mode and hides the search
        // icon.
        updateToolbarIcon();
        // Invalidating the menu reruns onPrepareOptionsMenu, which now leaves the action items
        // visible.
        if (activity instanceof AttachmentListActivity) {
            ((AttachmentListActivity) activity).invalidateOptionsMenu();
        }
    }

    // return the selected documents' content uris
    private ArrayList<Uri> getSelectedFileUris() {
        // Returns an empty list without an adapter; the order follows the selection map's entry
        // order.
        ArrayList<Uri> contentUris = new ArrayList<>();
        if (mAttachmentListAdapter == null) {
            return contentUris;
        }
        // get the selected check boxes' list
        Map<Integer, AttachmentInfoElement> selectedAttachmentMap =
            mAttachmentListAdapter.getSelectedAttachmentMap();
        Set<Entry<Integer, AttachmentInfoElement>> selectedAttachmentEntrys =
            selectedAttachmentMap.entrySet();
        // add related uri to the list
        for (Entry<Integer, AttachmentInfoElement> entry : selectedAttachmentEntrys) {
            AttachmentInfoElement element = entry.getValue();
            Uri uri = element.getUri();
            // These are the elements' own URIs, passed unchanged to the compose screen.
            contentUris.add(uri);
        }
        return contentUris;
    }

    // return the selected documents' ids
    private ArrayList<Integer> getFileIds() {
        // The ids feed the delete batch and the count reported with each menu action.
        ArrayList<Integer> ids = new ArrayList<>();
        if (mAttachmentListAdapter == null) {
            return ids;
        }
        // get the selected check boxes' list
        Map<Integer, AttachmentInfoElement> selectedAttachmentMap =
            mAttachmentListAdapter.getSelectedAttachmentMap();
        Set<Entry<Integer, AttachmentInfoElement>> selectedAttachmentEntrys =
            selectedAttachmentMap.entrySet();
        // add related id to the list
        for (Entry<Integer, AttachmentInfoElement> entry : selectedAttachmentEntrys) {
            AttachmentInfoElement element = entry.getValue();
            int id = element.getId();
            ids.add(id);
        }
        return ids;
    }

    // return the selected documents' content uris for share
    private ArrayList<Uri> getSelectedFileContentUris() {
        ArrayList<Uri> contentUris = new ArrayList<>();
        if (mAttachmentListAdapter == null) {
            return contentUris;
        }
        // get the selected check boxes' list
        Map<Integer, AttachmentInfoElement> selectedAttachmentMap =
            mAttachmentListAdapter.getSelectedAttachmentMap();
        Set<Entry<Integer, AttachmentInfoElement>> selectedAttachmentEntrys =
            selectedAttachmentMap.entrySet();
        // add related uri to the list
        for (Entry<Integer, AttachmentInfoElement> entry : selectedAttachmentEntrys) {
            AttachmentInfoElement element = entry.getValue();
            Uri fileUri = element.getUri();
            String fileName = element.getName();
            String mimeType = element.getMimeType();
            // Each selected element is resolved to its attachment URI and then converted to a
            // content URI, as viewAttachment does.
            Uri attachmentUri = AttachmentHelper.getAttachmentUri(getActivity(),
                    fileUri, fileName, HwUtils.getAttExtensionName(fileName), mimeType);
            Uri contentUri =
                    HwUtils.convertFileUriToContentUri(getActivity(), attachmentUri);
            // A size above 0 is taken as proof the content URI can be read; -1 is the default
            // returned size, so an unknown size also fails this test.
            if (com.huawei.mail.conversation.AttachmentHelper
                    .getFileSizeFromUri(getContext(), contentUri, -1) > 0) {
                contentUris.add(contentUri);
            } else {
                // On failure a fallback URI may be added from the element's original URI;
                // otherwise the file is left out of the share.
                getSelectedFileContentUriFailed(contentUris, fileUri, fileName);
            }
        }
        return contentUris;
    }

    /**
     * Fallback for sharing: appends "/" and the file name to the original URI, but only when that
     * URI belongs to the attachment provider authority.
     */
    private void getSelectedFileContentUriFailed(ArrayList<Uri> contentUris,
                                          Uri fileUri, String fileName) {
        if (contentUris == null || fileUri == null || TextUtils.isEmpty(fileName)) {
            LogUtils.error(TAG, "contentUris or uri or fileName is empty");
            return;
        }
        // For example, an original URI with this authority and the name "a.pdf" becomes the same
        // URI string followed by "/a.pdf".
        String otherAuthority = "com.android.email.attachmentprovider";
        if (otherAuthority.equals(fileUri.getAuthority())) {
            // URIs from any other provider are only logged and not added, so that file is not
            // shared.
            String fileNamePath = fileUri.toString() + "/" + fileName;
            contentUris.add(Uri.parse(fileNamePath));
        } else {
            LogUtils.error(TAG, "other provider uri of " + fileUri);
        }
    }

    // get the mime type if selected attachment all same type or use all type
    private String getSelectedFileMimeType() {
        if (mAttachmentListAdapter == null) {
            return "application/*";
        }
        String mimeType = "application/*";
        // get the selected check boxes' list
        Map<Integer, AttachmentInfoElement> selectedAttachmentMap =
            mAttachmentListAdapter.getSelectedAttachmentMap();
        Set<Entry<Integer, AttachmentInfoElement>> me = selectedAttachmentMap.entrySet();
        String findType = null;
        // judge whether all the mime type is same or not
        for (Entry<Integer, AttachmentInfoElement> m : me) {
            mimeType = m.getValue().getMimeType();
            // The first element's type becomes the reference; each later one is compared with it.
            if (findType == null) {
                findType = mimeType;
            } else if (!findType.equals(mimeType)) {
                mimeType = "*/*";
                break;
            } else {
                LogUtils.debug(TAG, "this is empty branch");
            }
        }
        return mimeType;
    }

    /**
     * check whether the edit mode is in select-mode
     *
     * @return true when in select-mode
     */
    public boolean isSelectedMode() {
        return mIsSelectMode;
    }

    /**
     * True from displaySearchBar(true) until the bar is hidden or exitSearchSelectMode runs.
     */
    public boolean isSearchMode() {
        return mIsInSearchMode;
    }

    /**
     * exit the select mode
     */
    public void exitSelectMode() {
        LogUtils.info(TAG, "exitSelectMode");
        // Without an adapter the method returns before clearing anything, so the fragment stays in
        // select mode.
        if (mAttachmentListAdapter == null) {
            return;
        }
        mIsSelectMode = false;
        // Clears both ListView's checked state and the adapter's selection map, since the two are
        // kept separately.
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.clearChoices();
        mAttachmentListAdapter.clearSelectedAttachmentMap();
        mAttachmentListAdapter.notifyDataSetChanged();

        // Ending selection while search is open also clears the query and reloads the full list.
        if (mIsInSearchMode) {
            exitSearchSelectMode();
        }
        // The selection was just cleared, so the count is 0 and, with mIsSelectMode false, the
        // plain title is shown.
        updateActionbarTitle(mAttachmentListAdapter.getSelectedCount());
        updateToolbarIcon();
        Activity activity = getActivity();
        if (mSearchView != null) {
            mSearchView.setEnabled(true);
        }
        // Reruns onPrepareOptionsMenu, which hides all items now that select mode is off.
        if (activity instanceof AttachmentListActivity) {
            ((AttachmentListActivity) activity).invalidateOptionsMenu();
        }
    }

    /**
     * Reapplies toolbar padding and column layout for the new configuration and redraws a visible
     * empty view, whose layout depends on bar heights.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.info(TAG, "onConfigurationChanged");
        Activity activity = getActivity();
        Utils.updateToolbarTopPadding(activity, mToolbar);
        ColumnsLayoutUtils.setColumnsLayout(activity, mListView, 3, true);
        if (mListView.getEmptyView() != null && mListView.getEmptyView().getVisibility() == View.VISIBLE) {
            showEmpty();
        }
    }

    /**
     * exit search view
     */
    public void exitSearchMode() {
        // Closes the search bar with its animation, then clears the query text without submitting
        // it.
        displaySearchBar(false);
        if (mSearchView != null) {
            // setQuery with false does not submit, so this alone does not run searchAttachment.
            mSearchView.setQuery("", false);
        }
        showCoverView(false);
        Activity activity = getActivity();
        if (activity != null && activity.getWindow() != null
                && activity.getWindow().getDecorView() != null) {
            HwUtils.hideSoftInput(activity, activity.getWindow().getDecorView());
            String title = activity.getString(R.string.attachment_title);
            // Announces the attachment title through TalkBack so screen reader users hear that the
            // search bar closed.
            AccessibilityUtils.sendTalkBackEvent(activity, title);
        }
    }

    /**
     * One listener for the toolbar's start icon, its end search icon and the cover, dispatched by
     * view id.
     */
    private View.OnClickListener mToolBarAndCoverViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // The icon1 case acts only in select mode; outside it the click is ignored here.
                case android.R.id.icon1: {
                    if (mIsSelectMode) {
                        exitSelectMode();
                    }
                    break;
                }
                case android.R.id.icon2: {
                    enterSearchMode();
                    break;
                }
                // Tapping the dimming cover leaves search mode.
                case R.id.cover: {
                    exitSearchMode();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shows the search bar and the cover together; exitSearchMode undoes both.
     */
    private void enterSearchMode() {
        displaySearchBar(true);
        showCoverView(true);
    }

    private void updateToolbarIcon() {
        if (mActionBar == null) {
            LogUtils.warn(TAG, "ActionBar is null");
            return;
        }
        // In select mode the up arrow is replaced by a start icon tied to the shared listener, and
        // the search icon is hidden.
        if (mIsSelectMode) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
            ActionBarEx.setStartIcon(mActionBar, mToolbar, true, null,
                    mToolBarAndCoverViewClickListener);
            setEndIconBar(false);
        } else {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            ActionBarEx.setStartIcon(mActionBar, mToolbar, false, null, null);
            // After select mode ends, the search icon comes back only if search mode is not open.
            setEndIconBar(!isSearchMode());
        }
    }

    /**
     * Run when the hide animation ends: removes the custom search view, brings back the title and
     * up arrow, clears the start icon and refreshes the title.
     */
    private void resetToolBar() {
        mActionBar.setDisplayShowCustomEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        ActionBarEx.setStartIcon(mActionBar, mToolbar, false, null, null);
        updateActionbarTitle(mAttachmentListAdapter.getSelectedCount());
    }

    /**
     * Sets or hides the end search icon and gives it a spoken description; the icon's clicks
     * arrive at the shared listener's icon2 case.
     */
    private void setEndIconBar(boolean visible) {
        ActionBarEx.setEndIcon(mActionBar, mToolbar, visible, getContext().getDrawable(R.drawable.ic_search),
                mToolBarAndCoverViewClickListener);
        // The description is set only when a view with id icon2 is found on the toolbar.
        View menuEnd = mToolbar.findViewById(android.R.id.icon2);
        if (menuEnd != null) {
            menuEnd.setContentDescription(getContext().getString(R.string.menu_search));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.info(TAG, "onDestroyView destroyLoader");
        // Destroying the loader here means the next onActivityCreated finds no loader and
        // startLoader creates a new one.
        getLoaderManager().destroyLoader(2);
        if (mDenyTipDialog != null) {
            // The dialog is dismissed only while resumed; the reference is dropped in both cases.
            if (mDenyTipDialog.isResumed()) {
                mDenyTipDialog.dismiss();
            }
            mDenyTipDialog = null;
        }
    }

    /**
     * Switches between the normal toolbar and the search bar, inflating the search view the first
     * time it is needed.
     */
    private void displaySearchBar(boolean isSearch) {
        Activity activity = getActivity();
        if (activity == null) {
            LogUtils.warn(TAG, "displaySearchBar, activity is null");
            return;
        }
        ActionBar ab = activity.getActionBar();
        if (ab == null) {
            return;
        }
        // The flag is updated before the view checks below, so a failed inflation still leaves the
        // mode set.
        mIsInSearchMode = isSearch;
        setEndIconBar(!isSearch);
        // The search view is created only once and reused on later openings.
        if (mAttachSearchView == null && mInflater != null) {
            View view = mInflater.inflate(R.layout.attachment_search_view, null);
            // If the layout's root is not an AttachmentSearchView, the method returns and no bar
            // is shown.
            if (!(view instanceof AttachmentSearchView)) {
                LogUtils.warn(TAG,
                        "mAttachSearchView, layout attachment_search_view is not AttachmentSearchView");
                return;
            }
            mAttachSearchView = (AttachmentSearchView) view;
            mAttachSearchView.setSearchCallback(this);
            NotchAdapterUtils.initNotchScreenListener(activity, mAttachSearchView.getView());
        }
        // The inner SearchView is looked up once; later calls reuse it.
        if (mSearchView == null) {
            mSearchView = (SearchView) mAttachSearchView.findViewById(R.id.attachment_search_layout);
        }
        // Showing and hiding each run their own animation set.
        if (isSearch) {
            displaySearchView(ab);
        } else {
            hideSearchView();
        }
    }

    /**
     * Puts the search view into the action bar as a full-width custom view, focuses it, opens the
     * keyboard and animates the toolbar in.
     */
    private void displaySearchView(ActionBar actionBar) {
        if (actionBar == null || mAttachSearchView == null || mSearchView == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            LogUtils.warn(TAG, "displaySearchView, activity is null");
            return;
        }
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // Title display is turned off and custom display on so the search view takes the title's
        // place.
        actionBar.setCustomView(mAttachSearchView, params);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        // Both views start transparent; the animators below fade them in.
        mToolbar.setAlpha(0);
        mSearchView.setAlpha(0);
        // Despite its name, this animator fades the toolbar in from 0 to 1 over 50 ms.
        ObjectAnimator animatorHideToolbar = ObjectAnimator.ofFloat(mToolbar, "alpha", 0, 1)
                .setDuration(50);
        ObjectAnimator animatorShowSearchView = ObjectAnimator.ofFloat(mSearchView, "alpha", 0, 1)
                .setDuration(50);

        // Slides the toolbar from one toolbar height above its place down to 0 over 350 ms.
        ObjectAnimator animatorUpSearchView = ObjectAnimator.ofFloat(mToolbar, "y",
                -mToolbar.getHeight(), 0)
                .setDuration(350);
        animatorUpSearchView.setInterpolator(
                AnimationUtils.loadInterpolator(activity,
                        R.interpolator.cubic_bezier_interpolator_type_0_100));
        // Reset to null so a new search starts with no query and isSearchResult returns false
        // until text is entered.
        mSearchText = null;
        mSearchView.requestFocus();
        HwUtils.showSoftInput(activity, mSearchView);

        // The slide starts at once and both fades start after 100 ms, so the fades run from 100 to
        // 150 ms while the slide runs to 350 ms.
        AnimatorSet animatorSet = getAnimatorSetOfDisplay(animatorHideToolbar,
                animatorShowSearchView, animatorUpSearchView);
        animatorSet.start();
    }

    private AnimatorSet getAnimatorSetOfDisplay(
            ObjectAnimator animatorHideToolbar,
            ObjectAnimator animatorShowSearchView,
            ObjectAnimator animatorUpSearchView) {
        AnimatorSet set = new AnimatorSet();
        // make search view delay 100ms appear after toolbar
        set.play(animatorHideToolbar).after(100);
        // Both fades get the same 100 ms start delay.
        set.play(animatorShowSearchView).after(100);
        // Played with no delay, so the slide begins when the set starts.
        set.play(animatorUpSearchView);
        return set;
    }

    /**
     * Clears focus and hides the keyboard, then fades the toolbar and search view out while
     * sliding the toolbar up; the end listener restores the normal toolbar.
     */
    private void hideSearchView() {
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity.getWindow() != null
                && activity.getWindow().getDecorView() != null) {
            HwUtils.hideSoftInput(activity, activity.getWindow().getDecorView());
        }
        // Despite its name, this animator fades the toolbar from 1 to 0 over 50 ms.
        ObjectAnimator animatorShowToolbar = ObjectAnimator.ofFloat(mToolbar, "alpha", 1, 0)
                .setDuration(50);
        ObjectAnimator animatorHideSearchView = ObjectAnimator.ofFloat(mSearchView, "alpha", 1, 0)
                .setDuration(50);

        // Moves the toolbar from 0 to one toolbar height above its place over 350 ms.
        ObjectAnimator animatorDownSearchView = ObjectAnimator.ofFloat(mToolbar, "y",
                0, -mToolbar.getHeight());
        animatorDownSearchView.setInterpolator(AnimationUtils.loadInterpolator(activity,
                R.interpolator.cubic_bezier_interpolator_type_40_60));
        animatorDownSearchView.setDuration(350);

        // Pins the toolbar height at the start and restores the toolbar when the slide ends.
        addAnimatorListener(animatorDownSearchView);

        AnimatorSet animatorSet = new AnimatorSet();
        // make toolbar delay 100ms appear after search view
        if (AnimationUtil.isSystemAnimationsEnabled(activity)) {
            // With system animations on, the toolbar fade waits 100 ms; with them off it starts at
            // once.
            animatorSet.play(animatorShowToolbar).after(100);
        } else {
            animatorSet.play(animatorShowToolbar);
        }
        // The search view fade always waits 100 ms, while the slide starts at once.
        animatorSet.play(animatorHideSearchView).after(100);
        animatorSet.play(animatorDownSearchView);
        animatorSet.start();
    }

    /**
     * Attaches the start and end handling used by the hide animation; a null animator is ignored.
     */
    private void addAnimatorListener(ObjectAnimator anim) {
        if (anim == null) {
            return;
        }
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mToolbar != null) {
                    // Fixes the layout height to the current measured height so the toolbar's size
                    // stays the same while the search view is swapped out during the slide.
                    ViewGroup.LayoutParams lp = mToolbar.getLayoutParams();
                    lp.height = mToolbar.getHeight();
                    mToolbar.setLayoutParams(lp);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling does nothing itself; an AnimatorSet also calls onAnimationEnd after a
                // cancel, so the toolbar is still restored.
                restoreToolbar();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    /**
     * Undoes the hide animation's alpha and position changes and then returns the action bar to
     * its normal title layout.
     */
    private void restoreToolbar() {
        mToolbar.setAlpha(1);
        if (mSearchView != null) {
            mSearchView.setAlpha(1);
        }
        mToolbar.setY(0);
        resetToolBar();
    }

    /**
     * Routes to the show or hide animation of the cover.
     */
    private void showCoverView(boolean expectedVisible) {
        if (expectedVisible) {
            showCoverViewShow();
        } else {
            showCoverViewHide();
        }
    }

    /**
     * Plays the closing animation on the cover over 350 ms and, when it ends, hides the cover and
     * makes the list and empty view reachable by accessibility services again.
     */
    private void showCoverViewHide() {
        Activity activity = getActivity();
        if (activity == null) {
            LogUtils.warn(TAG, "showCoverViewHide, activity is null");
            return;
        }
        if (mCoverView == null) {
            LogUtils.warn(TAG, "showCoverViewHide, mCoverView is null");
            return;
        }
        Animator animatorFixedClose =
                HwSearchAnimationUtils.getSearchFixedCloseAnimator(activity, mCoverView);
        AnimatorSet animatorSet = new AnimatorSet();
        // The close animator comes from the platform's search animation utilities; the set then
        // overrides its duration and interpolator.
        animatorSet.playTogether(animatorFixedClose);
        animatorSet.setInterpolator(AnimationUtils.loadInterpolator(
                activity, R.interpolator.cubic_bezier_interpolator_type_33_33));
        animatorSet.setDuration(350);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // no-op
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The cover is hidden only at the end, so it stays visible while it animates out.
                mCoverView.setVisibility(View.GONE);
                if (mListView != null) {
                    mListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                if (mEmptyView != null) {
                    mEmptyView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // no-op
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // no-op
            }
        });
        animatorSet.start();
    }

    /**
     * Makes the cover visible with an exit-search description, plays its opening animation and
     * hides the list and empty view from accessibility services so only the cover is announced.
     */
    private void showCoverViewShow() {
        Activity activity = getActivity();
        if (activity == null) {
            LogUtils.warn(TAG, "showCoverViewShow, activity is null");
            return;
        }
        if (mCoverView == null) {
            LogUtils.warn(TAG, "showCoverViewShow, mCoverView is null");
            return;
        }
        // Set visible before the animation starts so the opening animation can be seen.
        mCoverView.setVisibility(View.VISIBLE);
        mCoverView.setContentDescription(getResources().getString(R.string.exit_search_mode_tip));
        Animator animatorFixedOpen =
                HwSearchAnimationUtils.getSearchFixedOpenAnimator(activity, mCoverView);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorFixedOpen);
        animatorSet.setDuration(350);
        animatorSet.setInterpolator(AnimationUtils.loadInterpolator(
                activity, R.interpolator.cubic_bezier_interpolator_type_33_33));
        animatorSet.start();
        if (mListView != null) {
            // Hiding descendants keeps screen readers from reaching list rows behind the cover
            // until the close animation restores them.
            mListView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        if (mEmptyView != null) {
            mEmptyView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    /**
     * Reapplies the toolbar's top padding because the status bar offset changes when entering or
     * leaving multi-window mode.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Utils.updateToolbarTopPadding(mActivity, mToolbar);
    }
}
