/*
 * Default, empty hooks for the secure conversation fragment's subject and alert-dialog handling.
 */
package com.android.mail.ui;

import android.os.Bundle;

public class HwCustSecureConversationViewFragment {
	public void setSubject(AbstractConversationWebViewClient mWebViewClient,
			Bundle savedState) {
	}

	public void cancelAlertDialog(AbstractConversationWebViewClient mWebViewClient) {

	}
}
