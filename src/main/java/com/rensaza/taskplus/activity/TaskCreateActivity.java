package com.rensaza.taskplus.activity;

import android.app.Activity;

/**
 * Create a task (screen still to be written).
 */
public class TaskCreateActivity extends Activity {

	/**
	 * Team chosen for the task being created (0 = personal task). Set by
	 * TaskCreateTeamListActivity's save and reset to 0 by HttpUtil.taskDialog after a failed
	 * create.
	 */
	public static int isTeamId = 0;
}
