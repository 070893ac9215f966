package com.rensaza.taskplus.activity;

import android.app.Activity;

/**
 * Second step of signing up (screen still to be written).
 */
public class SignupActivity2 extends Activity {

}
