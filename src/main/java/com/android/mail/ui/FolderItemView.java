/*
 * Shows one folder row in a list: the folder's name, its unread count and a divider, with the row
 * indented by the folder's depth. `FolderListCursorAdapter` provides the depth, which row is last,
 * and the expand and collapse toggle. Call `setAdapter` and `setType` before `bind`, because
 * `bind` reads both.
 */
package com.android.mail.ui;

import android.content.Context;
import android.text.BidiFormatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mail.providers.Folder;
import com.huawei.email.R;

/**
 * One folder row: name, unread count and divider, indented by its depth. Clicking the folder icon
 * of a parent expands or collapses its children.
 */
public class FolderItemView extends RelativeLayout {
    /** Row types: 1 shows the folder list, 2 edits it (checkboxes, no counts). */
    private static final int TYPE_EDIT = 2;
    /**
     * Indent per nesting level, in dp. At density 2.0, a folder at depth 2 gets 2 × 16 × 2.0 = 64
     * px of start padding. `getDepth` stops counting at 8.
     */
    private static final int INDENT_DP = 16;

    private Folder mFolder;
    private FolderListCursorAdapter mAdapter;
    private int mType = 1;
    private TextView mNameView;
    private TextView mUnreadView;
    private View mDivider;
    private View mExpander;

    /** A target that conversations can be dropped on. */
    public interface DropHandler {
    }

    public FolderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mNameView = findViewById(R.id.folder_name);
        mUnreadView = findViewById(R.id.unread_count);
        mDivider = findViewById(R.id.folder_divider);
        mExpander = findViewById(R.id.folder_icon_view);
        if (mExpander != null) {
            // Clicks on folders without children are ignored, so only parents can expand or
            // collapse.
            mExpander.setOnClickListener(v -> {
                if (mAdapter != null && mFolder != null && mFolder.hasChildren) {
                    mAdapter.onExpanderClick(this, mFolder);
                }
            });
        }
    }

    public void setAdapter(FolderListCursorAdapter adapter) {
        mAdapter = adapter;
    }

    public void setType(int type) {
        mType = type;
    }

    public Folder getFolder() {
        return mFolder;
    }

    public void bind(Folder folder, DropHandler dropHandler, BidiFormatter bidiFormatter, int width) {
        mFolder = folder;
        if (mNameView != null) {
            // `unicodeWrap` keeps a right-to-left name from mixing with the text around it. A null
            // name is shown as empty.
            mNameView.setText(bidiFormatter.unicodeWrap(folder.name == null ? "" : folder.name));
            // A width of 0 or less leaves the current max width unchanged, which is what
            // `FolderListFragment` passes.
            if (width > 0) {
                mNameView.setMaxWidth(width);
            }
        }
        if (mUnreadView != null) {
            // The count is hidden in edit rows, at zero, and when the folder hides its count.
            boolean show = mType != TYPE_EDIT && folder.unreadCount > 0 && !folder.isUnreadCountHidden();
            mUnreadView.setVisibility(show ? VISIBLE : GONE);
            // The text is cleared when hidden, so a recycled row keeps no old count.
            mUnreadView.setText(show ? Integer.toString(folder.unreadCount) : "");
        }
        if (mDivider != null) {
            // The adapter marks its last folder row through `dismissLastFolderDivider`, and that
            // row draws no divider.
            mDivider.setVisibility(mAdapter != null && mAdapter.isLastFolder(folder) ? GONE : VISIBLE);
        }
        int depth = mAdapter == null ? 0 : mAdapter.getDepth(folder);
        int indent = (int) (depth * INDENT_DP * getResources().getDisplayMetrics().density);
        // Only the start padding changes, so top, end and bottom keep their values from the
        // layout.
        setPaddingRelative(indent, getPaddingTop(), getPaddingEnd(), getPaddingBottom());
    }
}
