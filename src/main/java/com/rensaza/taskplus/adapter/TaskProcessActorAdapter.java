/*
 * Shows a task's participants as rows with an avatar and a display name, and marks the task's
 * sender in bold. The display name comes from the local team member table: for this adapter's team
 * and the row's account, a stored MemberNote wins over the account name. Rows are read from
 * newAccounts, a snapshot taken in the constructor, so getCount and getView never touch the
 * caller's list directly.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.AccountInfo;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.util.AvatarUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TaskProcessActorAdapter extends BaseAdapter {

	Context myContext;

	List<AccountInfo> accounts = new ArrayList<AccountInfo>();
	/**
	 * Filled once from accountList in the constructor, so later adds or removals on the caller's
	 * list do not reach the rows.
	 */
	List<AccountInfo> newAccounts = new ArrayList<AccountInfo>();
	/**
	 * teamId scopes the member lookup, and sentTaskSenderId is compared with each accountId to
	 * pick the bold row.
	 */
	int sentTaskSenderId, teamId = 0;
	Task task;
	Handler handler = new Handler();
	private LayoutInflater mLayoutInflater;

	public TaskProcessActorAdapter(Context context, List<AccountInfo> accountList,
			int senderId, int teamid) {
		myContext = context;
		accounts = accountList;
		teamId = teamid;
		sentTaskSenderId = senderId;
		task = new Task();
		mLayoutInflater = LayoutInflater.from(context);
		newAccounts.addAll(accounts);
	}
	
	public void refresh() {
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return newAccounts == null ? 0 : newAccounts.size();
	}

	@Override
	public Object getItem(int position) {
		return newAccounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		

		View v = mLayoutInflater.inflate(R.layout.item_task_process, null);

		ImageView im = (ImageView) v
				.findViewById(R.id.list_actor_process_avatar);
		TextView tv = (TextView) v.findViewById(R.id.list_actor_process_fullname);
		TextView tv2 = (TextView) v
				.findViewById(R.id.list_actor_process_text);
		ImageView img = (ImageView) v
				.findViewById(R.id.list_actor_process_status);

		im.setImageBitmap(AvatarUtil.getAvatar(myContext, ""
				+ newAccounts.get(position).accountId == "" ? ""
				: "" + newAccounts.get(position).accountId));

		im.setImageBitmap(AvatarUtil.getAvatar(myContext, ""
				+ newAccounts.get(position).accountId));
		
		if(newAccounts.size() > 0)
		{
			// Only the sender's row gets a bold name; with senderId 7, the row whose accountId is
			// 7 is bold.
			if(newAccounts.get(position).accountId==sentTaskSenderId){tv.getPaint().setFakeBoldText(true);}
			
			try {
				// queryForFirst returns null when the account has no member row in this team, and
				// the code below then falls back to accountName.
				TeamMember matchedMember = DataHelper
						.get(myContext)
						.getTeamMemberDao()
						.queryBuilder()
						.where()
						.eq("TeamId", teamId)
						.and()
						.eq("MemberId",
								""
										+ newAccounts.get(position).accountId == "" ? "" : ""
										+ newAccounts.get(position).accountId)
						.queryForFirst();
				if (matchedMember != null) {
					if (matchedMember.MemberNote != null) {
						tv.setText(matchedMember.MemberNote);
					} else {
						tv.setText(newAccounts.get(position).accountName);
					}
				} else {
					tv.setText(newAccounts.get(position).accountName);
				}

			} catch (SQLException e) {
				// On a database error the name text is left unset, while the row still shows its
				// avatar.
				e.printStackTrace();
			}
		}
		return v;
	}

}
