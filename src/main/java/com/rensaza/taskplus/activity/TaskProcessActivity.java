package com.rensaza.taskplus.activity;

import android.app.Activity;

/**
 * Task detail / processing screen (still to be written).
 */
public class TaskProcessActivity extends Activity {

	/**
	 * Team of the task being processed, kept while TaskCreateTeamListActivity is open so that
	 * screen can tell whether the team was changed.
	 */
	public static int lingShiTeamId = 0;
}
