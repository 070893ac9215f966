/*
 * getView binds each row from the list, starts at most one avatar download per applier, and wires
 * the buttons to answer(). answer marks the ApplyId as in flight, redraws to hide the buttons and
 * calls the server on a new thread. For an accepted invitation it also stores the joined team,
 * then posts answered() to the main thread. answered clears the mark, updates StatusCode on
 * success, shows a toast, redraws and tells the owner. avatars, avatarRequested and answering are
 * only changed on the main thread: directly in getView and click handlers, and through handler
 * posts from worker threads.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.activity.TeamNotificationActivity;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.model.TeamApplyWithName;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.TaskPlusConfig;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Team messages: requests to join one of my teams (ApplyType 1, answered with acceptJoin /
 * refuseJoin) and invitations from a team creator to me (ApplyType 2, answered with AcceptTeam /
 * RefuseTeam). A pending message (StatusCode 0) shows refuse/agree buttons; an answered one
 * (1 accepted, 2 refused) shows what was decided. Answers go to the server by ApplyId on a worker
 * thread; after a successful answer the owner is told to reload the list. The context may be the
 * application context, so results are shown as toasts.
 */
public class NotificationAdapter extends BaseAdapter {

	private static final byte TYPE_JOIN_REQUEST = 1;
	private static final byte TYPE_INVITATION = 2;
	private static final byte STATUS_PENDING = 0;
	private static final byte STATUS_ACCEPTED = 1;
	private static final byte STATUS_REFUSED = 2;

	Context context;
	List<TeamApplyWithName> list;
	TeamNotification teamNotification;
	// Avatars downloaded while this list is shown, by ApplyerId; each is asked for once.
	Map<Integer, Bitmap> avatars = new HashMap<Integer, Bitmap>();
	/**
	 * Never cleared, so each ApplyerId is requested at most once while this adapter lives, even
	 * when that download brings nothing back.
	 */
	Set<Integer> avatarRequested = new HashSet<Integer>();
	// ApplyIds whose answer is on its way to the server; their buttons stay hidden meanwhile.
	Set<Integer> answering = new HashSet<Integer>();
	/**
	 * Bound to the main looper so that posts from worker and download threads touch the views and
	 * sets on the UI thread.
	 */
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Told after a message was answered, so the list can be reloaded.
	 */
	public interface TeamNotification {
		void teamNotification();
	}

	public NotificationAdapter(Context context, List<TeamApplyWithName> list) {
		this.context = context;
		this.list = list;
	}

	public void setTeamNotification(TeamNotification teamNotification) {
		this.teamNotification = teamNotification;
	}

	@Override
	public int getCount() {
		// A null list counts as empty; the other methods expect a non-null list.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final TeamApplyWithName apply = list.get(position);
		ViewHolder holder;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_team_be_invited, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) view.findViewById(R.id.notification_avatar);
			holder.teamText = (TextView) view.findViewById(R.id.team_be_invited_team_text);
			holder.contactText = (TextView) view.findViewById(R.id.team_be_invited_contact_text);
			holder.buttonsLL = (LinearLayout) view.findViewById(R.id.team_be_invited_no_ll);
			holder.noBtn = (Button) view.findViewById(R.id.team_be_invited_no_btn);
			holder.yesBtn = (Button) view.findViewById(R.id.team_be_invited_yes_btn);
			holder.statusText = (TextView) view.findViewById(R.id.team_notification_text);
			holder.line = view.findViewById(R.id.notification_view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Avatar of the one who applied or invited: the downloaded one, else the cached one while
		// the download runs.
		if (apply.ApplyerId != null && avatars.get(apply.ApplyerId) != null) {
			holder.avatar.setImageBitmap(avatars.get(apply.ApplyerId));
		} else {
			// Set.add returns false for an id already asked for, so scrolling the row back into
			// view starts no second download.
			holder.avatar.setImageBitmap(AvatarUtil.getAvatar(context, apply.ApplyerId + ""));
			if (apply.ApplyerId != null && avatarRequested.add(apply.ApplyerId)) {
				TeamNotificationActivity.getAvatarBitmap(context, apply.ApplyerId, avatarCallback);
			}
		}

		// Any ApplyType other than 2 is shown and answered as a join request.
		boolean invitation = apply.ApplyType == TYPE_INVITATION;
		holder.teamText.setText(context.getString(R.string.NotificationAdapter_team)
				+ nullToEmpty(apply.TeamName));
		holder.contactText.setText(nullToEmpty(apply.ApplyerName) + " "
				+ context.getString(invitation ? R.string.NotificationAdapter_invited
						: R.string.NotificationAdapter_teamaddme));

		// Listeners are set again on every bind because recycled row views would otherwise answer
		// the message they showed before.
		if (apply.StatusCode == STATUS_PENDING) {
			holder.statusText.setVisibility(View.GONE);
			boolean busy = apply.ApplyId != null && answering.contains(apply.ApplyId);
			// INVISIBLE rather than GONE keeps the row height while the answer is on its way.
			holder.buttonsLL.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
			holder.yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(apply, true);
				}
			});
			holder.noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					answer(apply, false);
				}
			});
		} else {
			holder.buttonsLL.setVisibility(View.GONE);
			holder.statusText.setVisibility(View.VISIBLE);
			holder.statusText.setText(statusText(apply));
		}

		// Hides the separator under the last row only.
		holder.line.setVisibility(position < list.size() - 1 ? View.VISIBLE : View.GONE);
		return view;
	}

	/** What an answered message says about its outcome. */
	private String statusText(TeamApplyWithName apply) {
		boolean invitation = apply.ApplyType == TYPE_INVITATION;
		if (apply.StatusCode == STATUS_ACCEPTED) {
			return context.getString(invitation ? R.string.NotificationAdapter_addteamyes
					: R.string.NotificationAdapter_teamaddyes);
		} else if (apply.StatusCode == STATUS_REFUSED) {
			return context.getString(invitation ? R.string.NotificationAdapter_invited2
					: R.string.NotificationAdapter_teamaddno);
		}
		// A status that is neither pending, accepted nor refused gets this general text.
		return context.getString(R.string.NotificationAdapter_Apply);
	}

	/**
	 * Sends the answer to one message. The server call runs on a new thread; the outcome is
	 * shown on the main thread.
	 */
	private void answer(final TeamApplyWithName apply, final boolean accept) {
		// A null ApplyId is ignored, and a second tap while the first answer is in flight is
		// dropped because add returns false.
		if (apply.ApplyId == null || !answering.add(apply.ApplyId)) {
			return;
		}
		// Redraws at once so the buttons of this row disappear before the server replies.
		notifyDataSetChanged();
		final int applyId = apply.ApplyId;
		final boolean invitation = apply.ApplyType == TYPE_INVITATION;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtil.httpTeam result;
				if (invitation) {
					result = accept ? HttpUtil.AcceptTeam(applyId, context)
							: HttpUtil.RefuseTeam(applyId, context);
				} else {
					result = accept ? HttpUtil.acceptJoin(applyId, context)
							: HttpUtil.refuseJoin(applyId, context);
				}
				// A team I have just joined is stored at once, so the team list has it even
				// before its next sync.
				if (result != null && result.Code == TaskPlusConfig.RESULT_SUCCESS && invitation
						&& accept && result.Team != null) {
					saveJoinedTeam(result.Team);
				}
				final HttpUtil.httpTeam answer = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						answered(apply, accept, invitation, answer);
					}
				});
			}
		}).start();
	}

	private void answered(TeamApplyWithName apply, boolean accept, boolean invitation,
			HttpUtil.httpTeam result) {
		// Cleared first, so after a failed answer the row is still pending and its buttons come
		// back on the redraw.
		answering.remove(apply.ApplyId);
		int message;
		if (result == null) {
			message = R.string.String_network;
		} else if (result.Code == TaskPlusConfig.RESULT_SUCCESS) {
			// Changed only on success, so statusText and getView show the outcome without waiting
			// for the reload.
			apply.StatusCode = accept ? STATUS_ACCEPTED : STATUS_REFUSED;
			if (invitation) {
				message = accept ? R.string.NotificationAdapter_addteamyes
						: R.string.NotificationAdapter_Refuseteamno3;
			} else {
				message = accept ? R.string.NotificationAdapter_teamaddyes
						: R.string.NotificationAdapter_teamaddno;
			}
		} else if (accept && result.Code == TaskPlusConfig.RESULT_ADDTEAMMEMBERS) {
			message = R.string.NotificationAdapter_addteamno1;
		} else if (result.Code == TaskPlusConfig.RESULT_TEAMMEMBERS) {
			message = R.string.NotificationAdapter_Refuseteamno4;
		} else if (accept) {
			message = invitation ? R.string.NotificationAdapter_addteamno
					: R.string.NotificationAdapter_teamaddno1;
		} else {
			message = invitation ? R.string.NotificationAdapter_Refuseteamno1
					: R.string.NotificationAdapter_Refuseteamno2;
		}
		Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show();
		notifyDataSetChanged();
		// The owner is told only on success and after this adapter has redrawn.
		if (result != null && result.Code == TaskPlusConfig.RESULT_SUCCESS && teamNotification != null) {
			teamNotification.teamNotification();
		}
	}

	/** Stores (or refreshes) a team I joined, marked as mine the way the team list stores teams. */
	private void saveJoinedTeam(Team team) {
		try {
			DataHelper helper = DataHelper.get(context);
			team.AboutMe = helper.getAccount().getAccountId() + "";
			// Updates the row when the TeamId is already stored, otherwise creates it.
			if (helper.getTeamDao().queryForId(team.TeamId) != null) {
				helper.getTeamDao().update(team);
			} else {
				helper.getTeamDao().create(team);
			}
		} catch (SQLException e) {
			// The row is left to the next team sync.
			e.printStackTrace();
		}
	}

	/**
	 * Avatars downloaded by TeamNotificationActivity.getAvatarBitmap; they arrive on its thread.
	 * (A field, not an interface of this class: TeamNotificationActivity already implements
	 * this class's TeamNotification, and javac rejects the two classes naming each other's
	 * member types as supertypes as cyclic inheritance.)
	 */
	TeamNotificationActivity.setAvatarBitmap avatarCallback = new TeamNotificationActivity.setAvatarBitmap() {
		@Override
		public void avatarBitmap(final Bitmap bitmap, final int applyerId) {
			// Written to the avatar cache on the download thread; only the map update and redraw
			// are posted to the main thread.
			AvatarUtil.saveBitmap(applyerId + "", bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					avatars.put(applyerId, bitmap);
					notifyDataSetChanged();
				}
			});
		}
	};

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	static class ViewHolder {
		ImageView avatar;
		TextView teamText;
		TextView contactText;
		LinearLayout buttonsLL;
		Button noBtn;
		Button yesBtn;
		TextView statusText;
		View line;
	}
}
