/*
 * Binds a list of Team objects to rows of the item_team2 layout and recycles row views through a
 * ViewHolder kept in each view's tag. Each row gets a rounded team avatar and the team name. It
 * also gets marker icons chosen from the static TaskCreateTeamListActivity.temporaryId and the
 * adapter's isTeam mode, plus an extra label once the team's ExpireDate has passed. Two rows whose
 * names match fixed placeholder strings act as section headers: they show a resource label in
 * place of the row body.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.activity.TaskCreateTeamListActivity;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.ConfigureUtil;

import java.util.List;

public class TeamListAdapter extends BaseAdapter {

	Context context;
	List<Team> list;
	/**
	 * Read only when temporaryId is 0: 0 hides aboutImage2, 1 shows it, and any other value leaves
	 * it as the row view already had it.
	 */
	int isTeam = 0;

	public TeamListAdapter(Context context, List<Team> list, int isTeam) {
		this.context = context;
		this.list = list;
		this.isTeam = isTeam;
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {

		final Team team = list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_team2, null);
			holder = new ViewHolder();
			holder.teamImageView = (ImageView) convertView
					.findViewById(R.id.team_imageview);
			holder.teamName = (TextView) convertView
					.findViewById(R.id.team_name_text);
			holder.teamFlag = (TextView) convertView
					.findViewById(R.id.team_flag_text);
			holder.teamLL = (LinearLayout) convertView
					.findViewById(R.id.team_ll);
			holder.view = convertView.findViewById(R.id.list_team_view);
			holder.aboutImage = (ImageView) convertView
					.findViewById(R.id.team_about_image);
			holder.aboutImage2 = (ImageView) convertView
					.findViewById(R.id.team_about_image2);
			holder.aboutBtn = (TextView) convertView
					.findViewById(R.id.team_about_btn);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// get team avatar
		Bitmap arrowBitmap = AvatarUtil.getTeamAvatar(context, "team"
				+ list.get(position).TeamId);
		// Avatars are looked up by "team" plus the id, so TeamId 12 reads key "team12". The result
		// is rounded with radius 15 and set as the image view's background.
		arrowBitmap = ConfigureUtil.toRoundCorner(arrowBitmap, 15);
		Drawable addPerson = new BitmapDrawable(arrowBitmap);
		holder.teamImageView.setBackgroundDrawable(addPerson);

		// Rows with a null TeamId keep both marker icons as they were. With temporaryId 5, team 5
		// shows aboutImage and every other team shows aboutImage2. With temporaryId 0, aboutImage
		// is hidden and isTeam decides aboutImage2.
		if (team.TeamId != null) {
			if (team.TeamId == TaskCreateTeamListActivity.temporaryId) {
				holder.aboutImage.setVisibility(View.VISIBLE);
				holder.aboutImage2.setVisibility(View.GONE);
			} else {
				if (TaskCreateTeamListActivity.temporaryId != 0) {
					holder.aboutImage.setVisibility(View.GONE);
					holder.aboutImage2.setVisibility(View.VISIBLE);
				} else {
					holder.aboutImage.setVisibility(View.GONE);
					if (isTeam == 0) {
						holder.aboutImage2.setVisibility(View.GONE);
					} else {
						if (isTeam == 1) {
							holder.aboutImage2.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		holder.teamName.setText(team.TeamName);
		// These defaults are reapplied on every bind, so a recycled header view turns back into a
		// normal row.
		holder.teamFlag.setVisibility(View.GONE);
		holder.teamLL.setVisibility(View.VISIBLE);
		holder.view.setVisibility(View.VISIBLE);
		// section header rows are marked by placeholder team names
		if (team.TeamName.equals("WaNgPeNgChEnGtEaM1")) {
			holder.teamFlag.setText(context.getResources().getString(
					R.string.contactCreate_myteam));
			holder.teamFlag.setVisibility(View.VISIBLE);
			holder.teamLL.setVisibility(View.GONE);
			holder.view.setVisibility(View.GONE);

			// The first header hides its label when the second header follows directly, meaning
			// its section is empty; for rows [header1, header2, A] only the second label shows.
			if (position + 1 < list.size()) {
				Team nextTeam = list.get(position + 1);
				if (nextTeam.TeamName.equals("WaNgPeNgChEnGtEaM2")) {
					Log.i("team", team.TeamName + "----走到隐藏这里面来了--------");
					holder.teamFlag.setVisibility(View.GONE);
				}
			}
		} else if (team.TeamName.equals("WaNgPeNgChEnGtEaM2")) {
			holder.teamFlag.setText(context.getResources().getString(
					R.string.contactCreate_team));
			holder.teamFlag.setVisibility(View.VISIBLE);
			holder.teamLL.setVisibility(View.GONE);
			holder.view.setVisibility(View.GONE);
			// The second header likewise hides its label when it is the last row.
			if (position + 1 >= list.size()) {
				holder.teamFlag.setVisibility(View.GONE);
			}
		}
		// aboutBtn is shown only for a non-null ExpireDate earlier than the current time.
		if (team.ExpireDate == null) {
			holder.aboutBtn.setVisibility(View.GONE);
		} else {
			if (team.ExpireDate.getTime() < System.currentTimeMillis()) {
				holder.aboutBtn.setVisibility(View.VISIBLE);
			} else {
				holder.aboutBtn.setVisibility(View.GONE);
			}
		}

		// The divider is dropped on the row just above the second header and on the final row, so
		// no line precedes a section label or trails the list.
		if (position + 1 < list.size()) {
			Team nextTeam = list.get(position + 1);
			if (nextTeam.TeamName.equals("WaNgPeNgChEnGtEaM2")) {
				holder.view.setVisibility(View.GONE);
			}
		}
		if (position + 1 == list.size()) {
			holder.view.setVisibility(View.GONE);
		}

		holder.teamFlag.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		return convertView;
	}

	static class ViewHolder {
		ImageView teamImageView;
		TextView teamName;
		TextView teamFlag;
		ImageView aboutImage;
		ImageView aboutImage2;
		TextView aboutBtn;
		LinearLayout teamLL;
		View view;
	}
}
