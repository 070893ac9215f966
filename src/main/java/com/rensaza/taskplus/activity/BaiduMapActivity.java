package com.rensaza.taskplus.activity;

import android.app.Activity;

/**
 * Pick a place on the map (screen still to be written).
 */
public class BaiduMapActivity extends Activity {

}
