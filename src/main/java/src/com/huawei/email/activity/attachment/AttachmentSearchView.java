/*
 * A search bar for the attachment list, built around a platform SearchView. After inflation,
 * onFinishInflate finds the SearchView with its inner text field and close button, wires the
 * listeners and sets the hint, so the layout must contain a SearchView with id
 * attachment_search_layout. Every text change and submit is forwarded to the SearchCallback set by
 * the owner, which runs the search. This view also shows or hides the keyboard: empty text or a
 * click on the field shows it, and a non-empty editor action hides it.
 */
package src.com.huawei.email.activity.attachment;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.NotchAdapterUtils;
import com.huawei.email.R;
import com.huawei.emailcommon.utility.HwUtils;
import com.huawei.mail.utils.SearchHelper;

public class AttachmentSearchView extends RelativeLayout
                                  implements NotchAdapterUtils.NotchScreenParamsBackUp {

    /**
     * Implemented by the list owner: searchAttachment runs a search, and rows call isSearchResult
     * and getSearchText to decide whether to highlight and what.
     */
    public static interface SearchCallback {
        void searchAttachment(String queryWord);

        boolean isSearchResult();

        String getSearchText();
    }

    // edit text: for hide and show softkeyboard.
    private EditText mSearchEditText;

    private ImageView mSearchCloseBtn;

    // search bar view
    private SearchView mSearchWidget = null;

    // search callback
    private SearchCallback mSearchCallback;

    /**
     * Handles the keyboard action key and consumes it whenever both views exist. Non-blank text
     * hides the keyboard; blank text, including "  " after trimming, shows a toast. The search
     * itself runs from the query listener, not from here.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener =
            new EditText.OnEditorActionListener() {
        /**
         * Called when the user initiates an action on the search text field.
         *
         * @param view is a android.widget.TextView
         * @param actionId is the editor action id
         * @param event is a android.view.KeyEvent
         * @return true when the action was handled.
         */
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (mSearchEditText != null && mSearchWidget != null) {
                Editable searchKey = mSearchEditText.getText();
                if (searchKey != null && TextUtils.getTrimmedLength(searchKey) > 0) {
                    // hide softkeyboard
                    HwUtils.hideSoftInput(getContext(), mSearchWidget);
                } else {
                    HwUtils.showToastLong(getContext(), R.string.search_query_is_empty);
                }
                return true;
            } else {
                LogUtils.error("AttachmentSearchView", "OnEditorActionListener "
                        + "mSearchEditText or mSearchWidget is null");
                return false;
            }
        }
    };

    public AttachmentSearchView(Context context) {
        super(context);
    }

    public AttachmentSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public AttachmentSearchView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    public void setSearchCallback(SearchCallback searchCallback) {
        mSearchCallback = searchCallback;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        LogUtils.debug("AttachmentSearchView", "onFinishInflate-> set search hint");
        // Must run before setSearchHint, which does nothing while mSearchEditText is still null.
        initSearchViewType();

        // set a related text hint to search widget
        String hint = getResources().getString(R.string.pressure_sensor_search_attachment);
        setSearchHint(hint);
    }

    private void initSearchViewType() {
        SearchHelper.i("AttachmentSearchView", "initSearchViewType");
        mSearchWidget = (SearchView)findViewById(R.id.attachment_search_layout);

        // look up the SearchView's inner views by their framework ids
        int mSearchViewTextId = getResources().getIdentifier(
                "android:id/search_src_text", null, null);

        mSearchEditText = (EditText)mSearchWidget.findViewById(mSearchViewTextId);

        int searchCloseBtnViewId = getResources().getIdentifier(
                "android:id/search_close_btn", null, null);

        mSearchCloseBtn = (ImageView) mSearchWidget.findViewById(searchCloseBtnViewId);

        mSearchEditText.setLongClickable(true);
        mSearchEditText.setTextIsSelectable(true);
        // no fullscreen extract UI for the input method
        mSearchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        SearchHelper.clearFocusOnSearchView(mSearchEditText);
        mSearchWidget.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit shows a toast but is still forwarded, so the callback receives
                // the empty query.
                if (TextUtils.isEmpty(query)) {
                    HwUtils.showToastLong(getContext(), R.string.search_query_is_empty);
                }
                if (mSearchCallback != null) {
                    mSearchCallback.searchAttachment(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text opens the keyboard again, and the empty text is still passed
                // on so the callback can react to the cleared query.
                if (TextUtils.isEmpty(newText)) {
                    HwUtils.showSoftInput(getContext(), mSearchWidget);
                }
                if (mSearchCallback != null) {
                    mSearchCallback.searchAttachment(newText);
                }
                return true;
            }
        });

        // Set on the inner field so the keyboard action key is handled by mOnEditorActionListener.
        mSearchEditText.setOnEditorActionListener(mOnEditorActionListener);

        ViewCompat.
                setAccessibilityDelegate(mSearchEditText, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                        // A null host or event skips the default setup of the event.
                        if (host == null || event == null) {
                            LogUtils.warn("AttachmentSearchView",
                                    "onInitializeAccessibilityEvent, host or event is null!");
                            return;
                        } else {
                            super.onInitializeAccessibilityEvent(host, event);
                            // Only click events open the keyboard; other events get the default
                            // setup alone.
                            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                                // show softkeyboard
                                HwUtils.showSoftInput(HwUtils.getAppContext(), host);
                            }
                        }
                    }
                });
    }

    private void setSearchHint(String hint) {
        if (mSearchEditText != null) {
            mSearchEditText.setHint(hint);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // search edit text
        if (mSearchEditText != null) {
            mSearchEditText.setEnabled(enabled);
        }
        // search close button
        if (mSearchCloseBtn != null) {
            mSearchCloseBtn.setEnabled(enabled);
        }
    }

    @Override
    public int getLeftPaddingBackup() {
        return 0;
    }

    @Override
    public int getRightPaddingBackup() {
        return 0;
    }

    @Override
    public View getView() {
        return this;
    }
}
