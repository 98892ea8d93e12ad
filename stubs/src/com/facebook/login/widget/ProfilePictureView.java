// Stand-in for the Facebook SDK's ProfilePictureView: no picture is fetched; it shows a plain grey
// placeholder whatever profile id it is given.
package com.facebook.login.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProfilePictureView extends ImageView {
	public static final int CUSTOM = -1;
	public static final int SMALL = -2;

	public ProfilePictureView(Context context) {
		super(context);
		setImageDrawable(new ColorDrawable(Color.LTGRAY));
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageDrawable(new ColorDrawable(Color.LTGRAY));
	}

	public void setPresetSize(int sizeType) {
		// the placeholder fills the view at any size
	}

	public void setProfileId(String profileId) {
		// no picture is fetched
	}
}
