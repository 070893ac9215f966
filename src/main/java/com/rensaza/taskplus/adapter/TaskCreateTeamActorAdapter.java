/*
 * Lists the members of one team, loaded once in the constructor from the TeamMember table filtered
 * by TeamId. Each record is copied into a new TeamMember whose ReceiverId is the member id as
 * text. Single selection is kept as a "ReceiverId:FullName" string: getView shows a check mark on
 * the row that matches it, and setChecked replaces it. Section lookups use the first letter of
 * each full name.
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

public class TaskCreateTeamActorAdapter extends BaseAdapter implements
		SectionIndexer {

	private Context context;
	private List<TeamMember> actors;
	/**
	 * Key of the single selected member in the form "ReceiverId:FullName", e.g. "42:Name". It must
	 * not be null, because getView calls equals on it.
	 */
	private String selectedReceiver;
	ArrayList<String> arraylist;
	private LayoutInflater layoutInflater;

	public String getSelectedReceivers() {
		return selectedReceiver;
	}

	/**
	 * If the query throws SQLException, the trace is printed and actors stays empty, so the list
	 * shows no rows.
	 */
	public TaskCreateTeamActorAdapter(Context context,
			String selectedreceiver, ArrayList<String> arraylist, int teamId) {

		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		actors = new ArrayList<TeamMember>();
		try {
			List<TeamMember> contacts = DataHelper.get(context).getTeamMemberDao()
					.queryBuilder().where().eq("TeamId", teamId)
					.query();
			for (TeamMember contact : contacts) {
				TeamMember actor = new TeamMember();
				actor.Id = contact.Id;
				actor.FullName = contact.FullName;
				// The number is turned into text so it matches the selection key format and can be
				// passed as the avatar key.
				actor.ReceiverId = "" + contact.MemberId;
				actor.MemberNote = contact.MemberNote;
				actors.add(actor);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		//所选择的组成员
		this.selectedReceiver = selectedreceiver;

	}

	public void refresh() {
		this.notifyDataSetChanged();
	}
	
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
	
	public boolean isEnabled(int position) {
		return true;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up only when a row is first inflated; recycled rows get their holder
		// back from the tag.
		if (convertView == null) {

			convertView = layoutInflater.inflate(R.layout.item_actor_create, null);
			holder = new ViewHolder();
			holder.avatarView = (ImageView) convertView .findViewById(R.id.list_actor_create_avatar);
			holder.fullnameView = (TextView) convertView .findViewById(R.id.list_actor_create_fullname);
			holder.selectBox = (ImageView) convertView .findViewById(R.id.list_actor_create_select);
			holder.layout = (LinearLayout) convertView .findViewById(R.id.task_add_member_ll);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		getSectionForPosition(position);
		// The extra layout is hidden under the last row only.
		if (position + 1 == actors.size()) {
			holder.layout.setVisibility(View.GONE);
		} else {
			holder.layout.setVisibility(View.VISIBLE);
		}
		// A non-blank note takes priority over the full name; a note of only spaces falls back to
		// the full name.
		if (actors.get(position).MemberNote != null
				&& !"".equals(actors.get(position).MemberNote.trim())) {
			holder.fullnameView.setText(actors.get(position).MemberNote);
		} else {
			holder.fullnameView.setText(actors.get(position).FullName);
		}
		holder.avatarView.setImageBitmap(AvatarUtil.getAvatar(context, actors.get(position).ReceiverId));
		// The match uses the full name, not the displayed note, so a member shown by a note can
		// still be marked as selected.
		if (selectedReceiver.equals(actors.get(position).ReceiverId.toString() + ":" + actors.get(position).FullName)) {
			holder.selectBox.setVisibility(View.VISIBLE);
		} else {
			holder.selectBox.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView avatarView;
		TextView fullnameView;
		ImageView selectBox;
		LinearLayout layout;
	}

	/**
	 * The row at location always becomes the only selection, whatever the value of checked.
	 */
	public void setChecked(int location, boolean checked) {
		if (checked) {
			selectedReceiver = ((TeamMember) getItem(location)).ReceiverId.toString() + ":" + ((TeamMember) getItem(location)).FullName;
		} else {
			selectedReceiver = ((TeamMember) getItem(location)).ReceiverId.toString() + ":" + ((TeamMember) getItem(location)).FullName;
		}
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	public int getSectionForPosition(int position) {
		// Returns the raw first character code, without upper-casing; for example, "Zhang" gives
		// 90. FullName must be non-empty, or charAt throws.
		return ((TeamMember) getItem(position)).FullName.charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// Linear scan that upper-cases each first letter and returns the first matching index, or
		// -1 if none matches.
		for (int i = 0; i < getCount(); i++) {
			String gs = ((TeamMember) getItem(i)).FullName;
			char c = gs.toUpperCase().charAt(0);
			if (c == section)
				return i;
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// No section objects are provided.
		return null;
	}

}
