package com.rensaza.taskplus;

import android.content.Context;

/**
 * Sets up the local database when the application starts.
 */
public class TaskHandler {

	private static TaskHandler instance;

	private Context context;

	private TaskHandler() {
	}

	public static synchronized TaskHandler getInstance() {
		if (instance == null) {
			instance = new TaskHandler();
		}
		return instance;
	}

	/**
	 * Keeps the application context and opens the database, so its tables exist before anything
	 * else reads them.
	 */
	public void init(Context context) {
		this.context = context.getApplicationContext();
		DataHelper.get(this.context).getWritableDatabase();
	}
}
