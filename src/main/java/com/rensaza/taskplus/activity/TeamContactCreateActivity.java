package com.rensaza.taskplus.activity;

import android.app.Activity;

/**
 * Add members to a team (screen still to be written).
 */
public class TeamContactCreateActivity extends Activity {

}
