/*
 * Screen for editing one account's rich signature in an editable web view and saving it back.
 * onCreate reads the Account extra and finishes if it is absent. It then loads the signature HTML
 * and registers for content changes, which enable the toolbar save icon. Pictures come from the
 * camera (request 2, written to a per-account cache file) or from the gallery (request 6, prepared
 * by a background rotation task behind a progress dialog), and both paths end in insertPicture,
 * which adds an img tag through JavaScript. Saving, from the save icon or from back, deselects and
 * resizes images in the page, then reads the HTML on a background thread, stores it and finishes
 * with the result.
 */
package com.huawei.email.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.android.baseutils.LogUtils;
import com.android.email.activity.UiUtilities;
import com.android.emailcommon.provider.Account;
import com.android.mail.ui.BaseHwToolbarActivity;
import com.android.mail.utils.NotchAdapterUtils;
import com.android.mail.utils.PermissionUtils;
import com.huawei.email.R;
import com.huawei.email.richeditor.EditorUtils;
import com.huawei.email.utils.ImageUtil;
import com.huawei.email.utils.RichSignatureHelper;
import com.huawei.emailcommon.report.EmailBigDataReport;
import com.huawei.emailcommon.utility.HwActionBarExHelper;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.compose.ContentListener;
import com.huawei.mail.compose.EditableWebView;
import com.huawei.mail.compose.EditableWebViewUtils;
import com.huawei.pluginresources.LanguageInstallHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccountSettingsSignature extends BaseHwToolbarActivity implements ContentListener,
        ImageUtil.LoadRotatedImageTaskCallback {
    private static final String TAG = "AccountSettingsSignature";
    /**
     * Extra key under which getIntentForSignature stores the Account and onCreate reads it back.
     */
    private static final String ACCOUNT_KEY = "account";

    private RelativeLayout mRoot;

    private LinearLayout mSignatureContentContainer;
    private EditableWebView mSignatureContent;
    private Account mAccount;

    /**
     * Set through setImageProcessStatus; while true, touches stay with the web view and count as
     * edits instead of scrolling or tapping the outer ScrollView.
     */
    private boolean mIsProcessingImage;
    private ScrollView mScrollView;

    /**
     * Cache file handed to the camera in takePhoto and read in onActivityResult; a field because
     * the path must last until the camera result arrives.
     */
    private File mLastPhotoCacheImage;

    // The dialog of waiting when add rotated image attachments
    private ProgressDialog mAddRotatedImageAttDialog;
    /**
     * Pending picture source, 2 for camera and any other value for gallery; kept in a field so
     * doCommand can resume after the permission dialog returns.
     */
    private int mMenuCommand;

    /**
     * Toolbar end icon that saves; disabled at start and enabled by the first content change.
     */
    private ImageView mToolBarSaveView;
    private View mBottomBlankView;
    private View mSplitMenuView;

    /**
     * Passed to ImageUtil.initProgressDialog as the timeout action; it closes the dialog if still
     * open and does nothing once closeAddRotatedPicAttDialog has nulled the field.
     */
    private Runnable mProgressDlgTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            if (mAddRotatedImageAttDialog != null) {
                LogUtils.warn(TAG, "add rotated image attachments timeout.");
                closeAddRotatedPicAttDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_settings_signature);
        AndroidBug5497Workaround.assistActivity(this);
        initHwToolbar();
        initializeActionBar();
        initViews();

        NotchAdapterUtils.initNotchScreenListener(this, mSignatureContentContainer);

        Intent i = getIntent();
        // Without an intent or an Account extra there is nothing to edit, so the screen closes
        // before any web content is loaded.
        if (i == null) {
            // finish it.
            finish();
            return;
        }
        mAccount = i.getParcelableExtra(ACCOUNT_KEY);
        if (mAccount == null) {
            // finish it.
            finish();
            return;
        }
        String signature = RichSignatureHelper.getImageSignatureWithLocalPath(this, mAccount);
        mSignatureContent.setFocusable(true);
        mSignatureContent.setFocusableInTouchMode(true);
        // Focus is requested 200 ms later, and the null check covers onDestroy having cleared the
        // web view by then.
        mSignatureContent.postDelayed(() -> {
            if (mSignatureContent != null) {
                mSignatureContent.requestFocus();
            }
        }, 200L);

        String htmlData = EditableWebViewUtils.getHtmlData(this, signature);

        // The wrapped HTML is loaded as UTF-8 text; the listener registered next makes each edit
        // call onContentChange.
        mSignatureContent.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
        mSignatureContent.addContentListenerToHtmlContent(this);
    }

    private void initViews() {
        mRoot = UiUtilities.getView(this, R.id.account_signature_root);
        initScrollView();
        mSignatureContentContainer = UiUtilities.getView(this, R.id.webview_container);
        mSignatureContent = UiUtilities.getView(this, R.id.signature_content);
        // The web view neither scrolls nor shows scrollbars itself, so vertical scrolling is left
        // to the outer ScrollView set up in initScrollView.
        mSignatureContent.setScrollContainer(false);
        mSignatureContent.setVerticalScrollBarEnabled(false);
        mSignatureContent.setHorizontalScrollBarEnabled(false);
        mSignatureContent.getSettings().setDefaultFontSize(16);

        mSignatureContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While an image is being processed, a touch counts as an edit and the ScrollView
                // may not intercept, so the gesture reaches the web view; returning false lets the
                // web view still handle it.
                if (mIsProcessingImage) {
                    onContentChange();
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                } else {
                    mScrollView.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
        mBottomBlankView = UiUtilities.getView(this, R.id.menu_blank_view);
        setBlankViewHeight();
    }

    private void setBlankViewHeight() {
        // Deferred by 200 ms; the split bar's height is read from the view, which reports 0 until
        // it has been laid out.
        mBottomBlankView.postDelayed(() -> {
            // The split action bar id is looked up in the internal package first and, if that
            // gives 0, in the public android package; findViewById may still return null.
            final int resId = getResources().getIdentifier(
                "split_action_bar", "id",
                "com.android.internal");
            mSplitMenuView = findViewById(resId > 0 ? resId :
                    (getResources().getIdentifier("split_action_bar",
                            "id", "android")));

            int orientation = getResources().getConfiguration().orientation;
            ViewGroup.LayoutParams layoutParams = mBottomBlankView.getLayoutParams();
            // Only in portrait with a split bar found does the blank view take the bar's height
            // less its bottom padding, e.g. 168 - 24 = 144 px; otherwise it collapses to 0.
            if (mSplitMenuView != null && (orientation == Configuration.ORIENTATION_PORTRAIT)) {
                layoutParams.height = mSplitMenuView.getHeight() - mSplitMenuView.getPaddingBottom();
            } else {
                layoutParams.height = 0;
            }
            mBottomBlankView.setLayoutParams(layoutParams);
        }, 200L);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initScrollView() {
        mScrollView = UiUtilities.getView(this, R.id.scroll_view);
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            private float mPosY = 0;
            private float mCurPosY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // While an image is being processed this listener steps aside and leaves the event
                // to normal handling.
                if (mIsProcessingImage) {
                    LogUtils.warn(TAG, "onTouch->user is operating image, return.");
                    return false;
                }

                ViewParent parent = view.getParent();
                if (parent == null) {
                    LogUtils.warn(TAG, "onTouch->view.getParent() == null, return.");
                    return false;
                }

                parent.requestDisallowInterceptTouchEvent(true);
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mPosY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        mCurPosY = event.getY();
                        // A release within 25 px of the press counts as a tap: down at y=100 and
                        // up at y=120 differ by 20, so the image is deselected, the editor takes
                        // focus and the keyboard opens; up at y=140 differs by 40 and does
                        // nothing.
                        if (Math.abs(mCurPosY - mPosY) <= 25) {
                            deselectImage();
                            mSignatureContent.requestFocus();
                            HwUtils.showSoftInput(mSignatureContent.getContext(), mSignatureContent);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    private void initializeActionBar() {
        final ActionBar bar = getActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        bar.setTitle(R.string.preferences_signature_title);

        bar.setHomeButtonEnabled(true);
        setActionBarStartAndEndIcon(bar, true);
        // The save icon is found in the toolbar by the platform id icon2 after
        // setActionBarStartAndEndIcon has set it up, and stays disabled until onContentChange.
        int iconViewId = getResources().getIdentifier("icon2", "id", "android");
        mToolBarSaveView = getHwToolbar().findViewById(iconViewId);
        mToolBarSaveView.setEnabled(false);
    }

    private void setActionBarStartAndEndIcon(ActionBar actionBar, boolean isEmuiActionBar) {
        // The start icon closes without saving; the end icon saves through saveSignature unless
        // the web view was already destroyed.
        HwActionBarExHelper.setStartIcon(actionBar, getHwToolbar(), isEmuiActionBar, null,
            view -> finish());
        HwActionBarExHelper.setEndIcon(actionBar, getHwToolbar(), isEmuiActionBar, null, view -> {
            if (mSignatureContent == null) {
                LogUtils.warn(TAG, "save->webview is null");
                return;
            }
            saveSignature();
        });
    }

    private void saveSignature() {
        // Image selection is cleared and sizes updated in the page before getHtmlByJs requests its
        // HTML.
        deselectImage();
        updateImageSize();
        mSignatureContent.getHtmlByJs();

        // updateSignature runs on a new single-thread executor; shutdown lets the submitted task
        // finish but accepts no further tasks.
        ExecutorService cachedThreadPool = Executors.newSingleThreadExecutor();
        cachedThreadPool.submit(() -> {
            updateSignature();
        });
        cachedThreadPool.shutdown();
    }

    private void updateSignature() {
        if (mSignatureContent == null) {
            LogUtils.warn(TAG, "updateSignature->webview is null");
            return;
        }
        // getSignatureContent extracts the signature from the page HTML, and saveSignature stores
        // it for mAccount and returns the value sent back to the caller.
        String mSignatureWithLocalPath = mSignatureContent.getHtml();
        LogUtils.debug(TAG, "updateSignature->mSignatureContent = " + mSignatureWithLocalPath);

        String signature = RichSignatureHelper.getSignatureContent(mSignatureWithLocalPath);

        String newSignature = RichSignatureHelper.saveSignature(AccountSettingsSignature.this,
            mAccount, signature);

        // The caller gets RESULT_OK with the saved signature under the extra "signature", then the
        // screen closes.
        final Intent result = new Intent();
        result.putExtra("signature", newSignature);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Builds the launch intent with the Account under the same key onCreate reads.
     */
    public static Intent getIntentForSignature(final Context activityContext, final Account account) {
        final Intent intent = new Intent(activityContext, AccountSettingsSignature.class);
        intent.putExtra(ACCOUNT_KEY, account);
        return intent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.info(TAG, "onDestroy");
        // Delete the cache file in any conditions
        RichSignatureHelper.cleanPhotoCacheFile(mAccount);
        // The web view is unhooked, destroyed and nulled; the null checks in the delayed focus
        // runnable, the save icon, updateSignature and onBackPressed depend on this.
        if (mSignatureContent != null) {
            mSignatureContent.removeContentListenerFromHtmlContent(this);
            mSignatureContent.destroy();
            mSignatureContent = null;
        }
        closeAddRotatedPicAttDialog();
    }

    @Override
    public void onContentChange() {
        // Only the first change flips the icon; later changes find it already enabled.
        if (!mToolBarSaveView.isEnabled()) {
            mToolBarSaveView.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back saves whenever the web view exists, so leaving this way keeps edits; only without a
        // web view does the default back run.
        if (mSignatureContent != null) {
            saveSignature();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Resources are refreshed for the current language before the base handling, and the blank
        // view height is recomputed because it depends on orientation.
        LanguageInstallHelper.updateResources(this);
        super.onConfigurationChanged(newConfig);
        setBlankViewHeight();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.account_setting_signature_menu, menu);

        final MenuItem galleryItem = menu.findItem(R.id.gallery);
        // Gallery and camera items are hidden when their packages are not enabled, so only usable
        // sources are offered.
        if (!HwUtils.isPackageEnabled(HwUtils.getGalleryPackageName())) {
            // hide gallery item.
            galleryItem.setVisible(false);
        }

        final MenuItem cameraItem = menu.findItem(R.id.take_picture);
        if (!HwUtils.isPackageEnabled("com.huawei.camera")) {
            // hide camera item.
            cameraItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        deselectImage();
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.take_picture:
                // The command is stored before doCommand, which may pause for permissions and
                // resume later; each choice also reports a usage event.
                mMenuCommand = 2;
                doCommand(true);
                EmailBigDataReport.reportData(1156,
                    "{MENU_TITLE:%d}", 9);
                return true;
            case R.id.gallery:
                mMenuCommand = 6;
                doCommand(true);
                EmailBigDataReport.reportData(1157,
                        "{MENU_TITLE:%d}", 9);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * do ACTION according to the option of menu
     */
    private void doCommand(boolean isRequestPermission) {
        String[] pmList = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
        // On the first attempt missing storage permissions are requested with code 210; the retry
        // from onRequestPermissionsResult passes false and skips this check.
        if (isRequestPermission && !PermissionUtils.isPermissionListGranted(pmList, this)) {
            requestPermissions(pmList, 210);
            return;
        }
        // 2 is the camera request, anything else picks from the gallery
        if (mMenuCommand == 2) {
            takePhoto();
        } else {
            EditorUtils.getPictureFromGallery(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The command is retried only if no explanation dialog was shown and every requested
        // permission is now granted; otherwise the failure is only logged.
        boolean showDlg = PermissionUtils.showEmailRequestDialog(this, permissions, grantResults);
        boolean isAllGranted = !showDlg && PermissionUtils.isPermissionListGranted(permissions,
            AccountSettingsSignature.this);
        if (isAllGranted) {
            // do recheck.
            doCommand(false);
        } else {
            LogUtils.info(TAG, "onRequestPermissionsResult request permission failed");
        }
    }

    private void takePhoto() {
        // Each capture needs a cache file created for the account; without one the camera is not
        // started.
        Optional<File> cacheFile = RichSignatureHelper.createPhotoCacheFile(mAccount);
        if (!cacheFile.isPresent()) {
            LogUtils.warn(TAG, "takePhoto get no cache file");
            return;
        }
        mLastPhotoCacheImage = cacheFile.get();
        // Request code 2 matches the case in onActivityResult that reads this file.
        CaptureImage.captureImage(this, 2, mLastPhotoCacheImage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2:
                // File.length() is 0 for a missing or empty file, so a capture that wrote nothing
                // inserts no picture.
                if (mLastPhotoCacheImage != null && mLastPhotoCacheImage.length() > 0) {
                    insertPicture(Uri.fromFile(mLastPhotoCacheImage));
                }
                break;
            case 6:
                // Code 6 is the gallery pick.
                handleEditorRequestGalleryResult(data);
                break;
            default:
                break;
        }
    }

    private void insertPicture(Uri pictureUri) {
        // Unsupported images are rejected with a toast before any HTML is built.
        if (!EditableWebViewUtils.isImageAvailable(this, pictureUri)) {
            HwUtils.showToastShort(this, R.string.file_not_support);
            return;
        }

        final String altText = getResources().getString(R.string.gallery);
        final long time = System.currentTimeMillis();
        // The id is Hw followed by the current millisecond time; the tag caps its width at
        // getImageMaxWidth, keeps the aspect ratio with height auto, is focusable through tabindex
        // 0 and has line breaks on both sides.
        final String strID = "Hw" + time;
        final String imageHtml = "<br>"
                + "<img id=\"" + strID + "\" style=\"max-width:" + getImageMaxWidth()
                + ";height:auto\" src=\"" + pictureUri + "\" tabindex=\"0\" " + "alt=\""
                + altText + "\"/>" + "<br>";

        mSignatureContent.requestFocus();
        // The tag goes as a single-quoted argument to the page's insertPicture function, then the
        // keyboard is shown for further typing.
        mSignatureContent.evaluateJavascript("javascript:insertPicture('" + imageHtml + "');",
                null);
        HwUtils.showSoftInput(this, mSignatureContent);
    }

    private void deselectImage() {
        mSignatureContent.loadUrl("javascript:deselectImage()");
    }

    private void updateImageSize() {
        mSignatureContent.loadUrl("javascript:updateImageSize()");
    }

    /**
     * Get image max width.
     *
     * @return image width
     */
    public float getImageMaxWidth() {
        float density = getResources().getDisplayMetrics().density;
        int orientation = getResources().getConfiguration().orientation;
        // In portrait or multi-window mode the web view width is used, otherwise the root view's
        // height.
        float realWith = mRoot.getHeight();
        if (orientation == Configuration.ORIENTATION_PORTRAIT || isInMultiWindowMode()) {
            realWith = mSignatureContent.getWidth();
        }
        // Horizontal padding on both the left and right side.
        float padding = getResources().getDimension(R.dimen.emui_dimens_element_horizontal_xlarge) * 2;
        // Draw pictures within padding.
        realWith = (realWith - padding) / density;
        // Both horizontal paddings are subtracted and the rest converted from pixels to
        // density-independent units: 1080 px with 24 px padding per side and density 3 gives (1080
        // - 48) / 3 = 344.
        return realWith;
    }

    /**
     * set image be processing.
     *
     * @param processingImage
     *            is processing
     */
    public void setImageProcessStatus(boolean processingImage) {
        // Read by both touch listeners through mIsProcessingImage.
        mIsProcessingImage = processingImage;
    }

    private void handleEditorRequestGalleryResult(Intent data) {
        // confirm user picked an valid image.
        if (data == null || data.getData() == null) {
            // A pick that returns no data inserts nothing.
            return;
        }
        Uri pictureUri = data.getData();
        if (!EditableWebViewUtils.isImageAvailable(this, pictureUri)) {
            HwUtils.showToastShort(this, R.string.file_not_support);
            return;
        }

        // The dialog shows while LoadRotatedImageTask prepares the picture; task id 1 and this
        // activity as callback bring the result to onRotatedImageTaskCompleted.
        mAddRotatedImageAttDialog = ImageUtil.initProgressDialog(this,
                mProgressDlgTimeoutCallback, R.string.loading_conversation);

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(pictureUri);
        ImageUtil.LoadRotatedImageTask createRotatedImageTask = new ImageUtil.LoadRotatedImageTask(this,
                1, mAccount.getId(), uris,
                AccountSettingsSignature.this);
        createRotatedImageTask.execute();
    }

    private void closeAddRotatedPicAttDialog() {
        // Dismisses only a showing dialog but always clears the field, so repeated calls and the
        // timeout runnable do nothing afterwards.
        if (mAddRotatedImageAttDialog != null && mAddRotatedImageAttDialog.isShowing()) {
            mAddRotatedImageAttDialog.dismiss();
        }
        mAddRotatedImageAttDialog = null;
    }

    @Override
    public void onRotatedImageTaskCompleted(ArrayList<Uri> pictureUri, int task) {
        // Completion and cancel both remove the pending timeout from the main-thread handler and
        // close the dialog.
        HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
        closeAddRotatedPicAttDialog();

        // A result that arrives after the screen is finishing or destroyed is dropped, since the
        // web view may already be gone.
        if (isFinishing() || isDestroyed()) {
            LogUtils.warn(TAG, "onRotatedImageCompleted activity is invalid");
            return;
        }

        // Only task 1, the gallery insert started in handleEditorRequestGalleryResult, is handled,
        // and only its first URI is inserted.
        if (task == 1) {
            if (pictureUri != null && pictureUri.size() > 0) {
                insertPicture(pictureUri.get(0));
            } else {
                LogUtils.warn(TAG, "onRotatedImageCompleted insert picture failed");
            }
        }
    }

    @Override
    public void onRotatedImageTaskCancel() {
        HwUtils.getMainThreadHandler().removeCallbacks(mProgressDlgTimeoutCallback);
        closeAddRotatedPicAttDialog();
    }
}
