// Stand-in for the Facebook SDK's LoginButton: a plain Button; a click runs the stand-in login of
// LoginManager (see there) and answers the callback registered on this button.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
	private OnClickListener outerListener;
	private CallbackManager callbackManager;
	private FacebookCallback<LoginResult> callback;
	private List<String> readPermissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText() == null || getText().length() == 0) {
			setText("Log in");
		}
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (outerListener != null) {
					outerListener.onClick(v);
				}
				logIn();
			}
		});
	}

	// The app's own listener is kept and called besides the login.
	@Override
	public void setOnClickListener(OnClickListener l) {
		outerListener = l;
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callbackManager = callbackManager;
		this.callback = callback;
	}

	private void logIn() {
		LoginManager manager = LoginManager.getInstance();
		if (callback != null) {
			manager.registerCallback(callbackManager, callback);
		}
		Context c = getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		manager.logInWithReadPermissions(c instanceof Activity ? (Activity) c : null, readPermissions);
	}
}
