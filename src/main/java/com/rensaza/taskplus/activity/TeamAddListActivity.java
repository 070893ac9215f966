package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.rensaza.taskplus.util.AvatarUtil;

/**
 * Details of a team found by the team search (screen still to be written).
 */
public class TeamAddListActivity extends Activity {

	/**
	 * Receives a team's picture together with the TeamId it was requested for.
	 */
	public interface setTeamImage {
		void teamImage(Bitmap bitmap, int id);
	}

	/**
	 * Downloads the team's picture on a new thread; the callback runs on that thread, and only
	 * when a picture was found.
	 */
	public static void getTeamImage(final Context context, final int teamId, final setTeamImage callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = AvatarUtil.getTeamBitmap(context, teamId + "");
				if (bitmap != null) {
					callback.teamImage(bitmap, teamId);
				}
			}
		}).start();
	}
}
