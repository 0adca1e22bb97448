package com.telnevia.edu;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the sign-in screen: the sign-in service can't be had here, so this screen only
 * opens and says so.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }
}
