/*
 * Draws one conversation row straight onto a Canvas. bind takes a conversation, the shared
 * selection set and a snippet line count, then asks for a new layout and a redraw. onMeasure sizes
 * the row from that line count, and onDraw paints the date, sender, subject and snippet lines with
 * one shared TextPaint, changing its typeface and alpha along the way. Toggling selection updates
 * the ConversationSelectionSet and then reads the row's state back from it.
 */
package com.android.mail.browse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.ui.AnimatedAdapter;
import com.android.mail.ui.ConversationSelectionSet;
import com.huawei.work.email.EmailModule;

/**
 * One conversation row of the list, drawn in one pass: sender and date on the first line, then
 * the subject and the snippet (snippetLines lines), bold while unread, a star when starred and a
 * check mark while selected.
 */
public class ConversationItemView extends View implements ToggleableItem {
    /**
     * Outer padding in dp; onMeasure and onDraw multiply it by the density, so it is 32 px at
     * density 2.
     */
    private static final int PADDING_DP = 16;
    /**
     * Diameter in dp of the check circle drawn in selection mode.
     */
    private static final int CHECK_DP = 24;

    public ConversationItemViewModel mHeader;
    /**
     * Every draw step uses this paint, so each step sets the typeface or alpha it needs; the text
     * size is 15sp.
     */
    private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private EmailModule mEmailModule;
    private ConversationSelectionSet mSelectedSet;
    private int mSnippetLines = 1;
    private boolean mChecked;

    public ConversationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Only the module is kept; setListViewBackGround asks it for the current conversation.
     */
    public void init(EmailModule emailModule, Folder folder, AnimatedAdapter adapter, String accountAddress) {
        mEmailModule = emailModule;
    }

    public void bind(Conversation conversation, ConversationSelectionSet selectedSet, int snippetLines) {
        // forConversation reuses the cached model for this conversation id and refreshes its
        // flags.
        mHeader = ConversationItemViewModel.forConversation(conversation);
        mSelectedSet = selectedSet;
        // A negative count becomes 0, which leaves only the sender and subject lines.
        mSnippetLines = Math.max(0, snippetLines);
        mChecked = selectedSet != null && selectedSet.contains(conversation);
        setActivated(mChecked);
        setContentDescription(conversation.getSenderDisplayName() + ", " + conversation.subject);
        // The height depends on the snippet line count, so a redraw alone is not enough.
        requestLayout();
        invalidate();
    }

    public Conversation getConversation() {
        return mHeader == null ? null : mHeader.conversation;
    }

    @Override
    public boolean toggleSelectedState() {
        Conversation conversation = getConversation();
        // Without a bound conversation or a selection set there is nothing to toggle, so the row
        // reports unchecked.
        if (conversation == null || mSelectedSet == null) {
            return false;
        }
        mSelectedSet.toggle(conversation);
        // The state is read back from the set rather than flipped here, so the row always matches
        // the set.
        setCheckBoxChecked(mSelectedSet.contains(conversation));
        return mChecked;
    }

    @Override
    public boolean toggleSelectedStateOrBeginDrag() {
        return toggleSelectedState();
    }

    public void setCheckBoxChecked(boolean checked) {
        mChecked = checked;
        setActivated(checked);
        invalidate();
    }

    /** Drops running animations on the next draw; this view draws without animation. */
    public void setIsNeedToClearAnim(boolean needToClear) {
        clearAnimation();
    }

    public void stopCurrentItemStarAnim(boolean isCancel) {
        clearAnimation();
        invalidate();
    }

    /** Shows the row as selected while it is the conversation open beside the list. */
    public void setListViewBackGround() {
        Conversation conversation = getConversation();
        // Each step of the chain is null-checked, and any missing one leaves the row unselected.
        boolean open = conversation != null && mEmailModule != null && mEmailModule.getController() != null
                && conversation.equals(mEmailModule.getController().getCurrentConversation());
        setSelected(open);
    }

    private int lineHeight() {
        // Rounds the font spacing to the nearest pixel, so 39.6 becomes 40.
        return (int) (mPaint.getFontSpacing() + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padding = (int) (PADDING_DP * mDensity);
        // Sender and subject lines plus the snippet lines. With padding 32, a line of 40 and 2
        // snippet lines, the height is 64 + 40 * 4 = 224.
        int height = padding * 2 + lineHeight() * (2 + mSnippetLines);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Conversation conversation = getConversation();
        if (conversation == null) {
            return;
        }
        int padding = (int) (PADDING_DP * mDensity);
        float left = padding;
        if (mSelectedSet != null && mSelectedSet.isCabMode()) {
            mPaint.setStyle(mChecked ? Paint.Style.FILL : Paint.Style.STROKE);
            float r = CHECK_DP * mDensity / 2;
            canvas.drawCircle(left + r, getHeight() / 2f, r * 0.8f, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            // At density 2, r is 24, so the text moves right by 48 plus half the padding (16),
            // from 32 to 96.
            left += r * 2 + padding / 2f;
        }
        float right = getWidth() - padding;
        boolean unread = !conversation.read;
        // ascent is negative, so the first baseline sits one ascent below the top padding.
        float y = padding - mPaint.ascent();
        // Saved so the alpha set for the snippet can be undone at the end.
        int textColor = mPaint.getColor();

        String date = DateUtils.getRelativeTimeSpanString(getContext(), conversation.dateMs).toString();
        mPaint.setTypeface(unread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        float dateWidth = mPaint.measureText(date);
        // The date is right-aligned and drawn first, because the sender gets only the width left
        // beside it.
        canvas.drawText(date, right - dateWidth, y, mPaint);
        String sender = conversation.getSenderDisplayName();
        if (TextUtils.isEmpty(sender)) {
            sender = conversation.getSenderAddress();
        }
        // Leaves one padding of gap before the date; if no width is left, drawEllipsized draws no
        // sender.
        drawEllipsized(canvas, sender, left, y, right - dateWidth - padding - left);

        y += lineHeight();
        String star = conversation.starred ? "\u2605 " : "";
        drawEllipsized(canvas, star + (conversation.subject == null ? "" : conversation.subject), left, y, right - left);

        mPaint.setTypeface(Typeface.DEFAULT);
        // Dims the snippet by changing the paint's colour, which the last line restores.
        mPaint.setAlpha(160);
        String snippet = conversation.getSnippet() == null ? "" : conversation.getSnippet();
        for (int i = 0; i < mSnippetLines && !snippet.isEmpty(); i++) {
            y += lineHeight();
            int count = mPaint.breakText(snippet, true, right - left, null);
            boolean last = i == mSnippetLines - 1;
            // Each line but the last shows exactly what breakText fits. The last gets the whole
            // remainder, ellipsized at the end. The loop stops early once the snippet runs out.
            drawEllipsized(canvas, last ? snippet : snippet.substring(0, count), left, y, right - left);
            snippet = snippet.substring(count);
        }
        mPaint.setColor(textColor);
    }

    private void drawEllipsized(Canvas canvas, String text, float x, float y, float width) {
        // A null text or a width of zero or less draws nothing, not even an ellipsis.
        if (text == null || width <= 0) {
            return;
        }
        CharSequence shown = TextUtils.ellipsize(text, mPaint, width, TextUtils.TruncateAt.END);
        canvas.drawText(shown, 0, shown.length(), x, y, mPaint);
    }
}
