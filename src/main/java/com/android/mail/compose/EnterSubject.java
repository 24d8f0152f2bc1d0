/*
 * An EditText that edits the EditorInfo handed to the input method, so the enter key shows a Next
 * action and input moves to the following field. It also clears the no-enter-action flag so the
 * key shows the action instead of a plain Enter.
 */
package com.android.mail.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/** 
  * 输入法：为subject设置输入动作
  * 当按键为Enter时强制转化为Next，主要用于逐个输入
  */
public class EnterSubject extends EditText {
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		int imeActions = outAttrs.imeOptions&0x000000ff;
	       	// The action is the low byte of imeOptions, and it is tested against the bits of
	       	// IME_ACTION_NEXT (5). DONE (6) shares a bit, so it is cleared by the XOR and replaced
	       	// with NEXT. GO (2) shares no bit and is left unchanged.
	       	if ((imeActions & EditorInfo.IME_ACTION_NEXT) != 0) {
	            		outAttrs.imeOptions ^= imeActions;  //清除按键动作
	           		outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT; //设置为“ 下一项” 的输入动作
	        	}
	        	if ((outAttrs.imeOptions &EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
	            		/**
	            		EditorInfo.IME_FLAG_NO_ENTER_ACTION  表示无关actionLabel 和 actionId 属性值，选择键总是以“ Enter ” 的形式出现在输入法上
	            		*/
	            		outAttrs.imeOptions &=~EditorInfo.IME_FLAG_NO_ENTER_ACTION;  //清除 EditorInfo.IME_FLAG_NO_ENTER_ACTION
	       	 }
	       	 return connection;
	}
	
	protected EnterSubject() {
		super(null);
	}

	public EnterSubject(Context context) {
		super(context);
	}

	public EnterSubject(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
