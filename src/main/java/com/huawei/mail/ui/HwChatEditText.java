package com.huawei.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.android.baseutils.LogUtils;

/**<br>
 * Description: an EditText that ignores drag events and removes paste from its insertion action mode<br>
 * <br>
 * class extends: EditText<br>
 */
public class HwChatEditText extends EditText {

    /**<br>
     * Creates a new instance of HwChatEditText.<br>
     * param context the Context of the view
     */
    public HwChatEditText(Context context) {
        super(context);
        init();
    }

    /**<br>
     * Creates a new instance of HwChatEditText.<br>
     * param context context of the view
     * param attributeSet attributeSet of the view
     */
    public HwChatEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    /**<br>
     * Creates a new instance of <code>HwChatEditText</code>.<br>
     * param context     the Context of the view
     * param attributeSet   the attributeSet of the view
     * param defStyleAttr the defStyleAttr of the view
     */
    public HwChatEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Only the insertion (cursor) action mode is changed; the selection action mode keeps its
        // items.
        setCustomInsertionActionModeCallback(new TextActionModeCallBack());
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        // Returning false turns down every drag, so nothing can be dropped into the field.
        return false;
    }

    private class TextActionModeCallBack extends ActionMode.Callback2 {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Returning false cancels the action mode, so bad arguments show no menu.
            if (actionMode == null || menu == null) {
                LogUtils.error("HwChatEditText", "onCreateActionMode invalid params");
                return false;
            }
            // Only paste is removed; all other items remain.
            menu.removeItem(android.R.id.paste);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // false means the menu is not changed when it is prepared again.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // false lets the text view handle the remaining items as usual.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
        }
    }
}
