package com.rensaza.taskplus.activity;

import android.app.Activity;

/**
 * Search teams to join (screen still to be written).
 */
public class TeamAddActivity extends Activity {

}
