/*
 * Stand-in for the Facebook SDK's LoginButton: Facebook sign-in is not rebuilt here.
 * A click starts ACTION_SIGN_IN for a result; whoever answers it plays the sign-in service and
 * returns RESULT_OK with EXTRA_USER_ID and EXTRA_TOKEN, or RESULT_CANCELED. The answer reaches
 * the activity's onActivityResult, which hands it to the CallbackManager.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    public static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "access_token";
    public static final int REQUEST_CODE = 64206;

    private final Intent signInIntent = new Intent(ACTION_SIGN_IN);

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                while (!(context instanceof Activity)) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                ((Activity) context).startActivityForResult(signInIntent, REQUEST_CODE);
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
        signInIntent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
    }

    public void setLoginBehavior(LoginBehavior behavior) {
        signInIntent.putExtra("login_behavior", behavior.name());
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }
}
