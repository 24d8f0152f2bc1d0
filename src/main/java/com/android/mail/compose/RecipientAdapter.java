/*
 * A BaseRecipientAdapter whose only constructor passes null and 0 to the superclass.
 */
package com.android.mail.compose;

import com.huawei.mail.chips.BaseRecipientAdapter;

public class RecipientAdapter extends BaseRecipientAdapter {
	
	protected RecipientAdapter() {
		super(null,0);
	}
}
