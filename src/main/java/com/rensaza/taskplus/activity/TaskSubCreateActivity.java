package com.rensaza.taskplus.activity;

import android.app.Activity;

/**
 * Create a sub-task (screen still to be written).
 */
public class TaskSubCreateActivity extends Activity {

}
