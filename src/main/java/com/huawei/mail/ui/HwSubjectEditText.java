/*
 * An EditText for the subject line that changes drag handling: it refuses recipient chip drags,
 * swallows drops that carry no clip data, and clears focus when a drag leaves the field. All other
 * events get the default handling.
 */
package com.huawei.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.widget.EditText;

import com.android.baseutils.LogUtils;
import com.android.mail.utils.Utils;

public class HwSubjectEditText extends EditText {

    public HwSubjectEditText(Context context) {
        super(context);
    }

    public HwSubjectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HwSubjectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HwSubjectEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onDragEvent(final DragEvent event) {
        // recipient chip drags are not handled here
        if (Utils.isChipRecipientDrag(event)) {
            // Returning false declines the event; for a drag start this means the view receives no
            // further events of that drag.
            return false;
        }
        // a drop without clip data is consumed without inserting anything
        if (event.getAction() == DragEvent.ACTION_DROP && event.getClipData() == null) {
            LogUtils.info("HwSubjectEditText", "action drop and clip data is null");
            return true;
        }

        if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
            // Focus is cleared, but the event still reaches the default handling below.
            clearFocus();
        }
        return super.onDragEvent(event);
    }
}
