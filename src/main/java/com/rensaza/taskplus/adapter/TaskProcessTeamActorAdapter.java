/*
 * Lists the members of one team, except the signed-in account, so the user can pick a task
 * receiver; the picked row shows a check mark. The constructor loads members from the local
 * database once, sorted by FullName, and keeps light copies that hold Id, FullName and the member
 * id as a string ReceiverId. The selection lives in selectedReceivers as "ReceiverId:FullName"
 * text. getView checks a row when that text contains the row's entry, and setChecked replaces the
 * text. Section lookups use the first character of FullName.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.util.AvatarUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TaskProcessTeamActorAdapter extends BaseAdapter implements SectionIndexer {

	private List<TeamMember> actors;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Entries look like "15:Ann". The caller passes in the starting value and reads the result
	 * back through getSelectedReceivers.
	 */
	private String selectedReceivers;
	
	ArrayList<String> arraylist;
	public String getSelectedReceivers()
	{
		return selectedReceivers;
	}

	public TaskProcessTeamActorAdapter(Context _context, String _selectedReceivers,
			ArrayList<String> _taskActors, int teamId) {
		context = _context;
		layoutInflater = LayoutInflater.from(context);
		
		actors = new ArrayList<TeamMember>();
		List<TeamMember> teammembers;
		try {
			// Excludes the signed-in account and sorts ascending by FullName.
			teammembers = DataHelper.get(_context).getTeamMemberDao().queryBuilder().orderBy("FullName", true).where().eq("TeamId", teamId).and().ne("MemberId", DataHelper.get(context).getAccount().getAccountId()).query();
			// The copies hold only Id, FullName and ReceiverId; all other member fields stay at
			// their defaults.
			for (TeamMember member : teammembers) {
				TeamMember m = new TeamMember();
				m.Id = member.Id;
				m.FullName =  member.FullName;
				m.ReceiverId = "" + member.MemberId;
				actors.add(m);
			}
		} catch (SQLException e) {
			// If the query fails, actors stays empty and getCount returns 0.
			e.printStackTrace();
		}
		selectedReceivers = _selectedReceivers;
		
	}
	
	public void refresh() {
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return actors.size();
	}

	@Override
	public Object getItem(int position) {
		return actors.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled through the ViewHolder tag, so each piece of view state set below is
		// set on both sides of every choice.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_actor_create,
					null);
			holder = new ViewHolder();
			holder.avatarView = (ImageView) convertView
					.findViewById(R.id.list_actor_create_avatar);
			holder.layout = (LinearLayout)convertView.findViewById(R.id.task_add_member_ll);
			holder.fullnameView = (TextView) convertView
					.findViewById(R.id.list_actor_create_fullname);
			holder.selectBox = (ImageView) convertView
					.findViewById(R.id.list_actor_create_select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int section = getSectionForPosition(position);
		
		holder.fullnameView.setText(actors.get(position).FullName);
		
		holder.avatarView.setImageBitmap(AvatarUtil.getAvatar(context,actors.get(position).ReceiverId));
		// The last row hides task_add_member_ll. Other rows show it again, because a recycled view
		// may come from the last row.
		if(position+1 == actors.size()){
			holder.layout.setVisibility(View.GONE);
		}else {
			holder.layout.setVisibility(View.VISIBLE);
		}
		
		// Member 15 named Ann is checked when selectedReceivers contains "15:Ann".
		if(selectedReceivers.contains(actors.get(position).ReceiverId.toString() + ":" + actors.get(position).FullName))
			holder.selectBox.setVisibility(View.VISIBLE);
		else
			holder.selectBox.setVisibility(View.INVISIBLE);
		return convertView;
	}

	class ViewHolder {
		ImageView avatarView;
		TextView fullnameView;
		ImageView selectBox;
		LinearLayout layout;
	}

	/**
	 * Both branches replace selectedReceivers with this one member's entry, so at most one entry is
	 * held at a time.
	 */
	public void setChecked(int location, boolean isCheck) {
		if(isCheck)
			selectedReceivers = actors.get(location).ReceiverId.toString() + ":" + actors.get(location).FullName;
		else
		{
			selectedReceivers = actors.get(location).ReceiverId.toString() + ":" + actors.get(location).FullName;
		}
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the first position whose upper-cased first letter equals the section code. For
		// example, section 65 ('A') finds the first name starting with "A" or "a". Returns -1 when
		// there is no match.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = actors.get(i).FullName;
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The section is the code of the raw first character, so "Bob" gives 66. An empty FullName
		// throws StringIndexOutOfBoundsException.
		return actors.get(position).FullName.charAt(0);
	}

	@Override
	public Object[] getSections() {
		// No section labels are supplied.
		return null;
	}

}
