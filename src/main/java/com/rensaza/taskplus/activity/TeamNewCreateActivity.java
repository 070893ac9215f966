package com.rensaza.taskplus.activity;

import android.app.Activity;

/**
 * Create a team (screen still to be written).
 */
public class TeamNewCreateActivity extends Activity {

}
