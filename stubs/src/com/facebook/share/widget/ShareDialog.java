// Stand-in for the Facebook SDK's ShareDialog: no sharing service is reached; it is only created.
package com.facebook.share.widget;

import android.app.Activity;

public class ShareDialog {
	public ShareDialog(Activity activity) {
	}
}
