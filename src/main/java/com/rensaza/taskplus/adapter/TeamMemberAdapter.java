/*
 * Lists team members alphabetically under letter headers and implements SectionIndexer with the
 * character code of each member's flag as its section. The constructor derives each flag from the
 * pinyin of FullName, sorts with PinyinComparatorTeamMember and snapshots the sorted order into
 * the displayed list. getView compares a row's section with its neighbour's to place headers and
 * separators. As an AvatarUtil.BitmapCallbacker, it writes delivered bitmaps to the avatar
 * directory as JPEG, caches them by id and posts a refresh.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.CharacterParser;
import com.rensaza.taskplus.util.PinyinComparatorTeamMember;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TeamMemberAdapter extends BaseAdapter implements SectionIndexer,
		AvatarUtil.BitmapCallbacker {

	private Context context;
	private LayoutInflater layoutInflater;
	List<TeamMember> contacts = new ArrayList<TeamMember>();
	/**
	 * Created with the adapter, so its posts run on the looper of the constructing thread;
	 * onBitmapCallback uses it for notifyDataSetChanged.
	 */
	Handler handler = new Handler();
	public CharacterParser characterParser;
	public PinyinComparatorTeamMember pinyinComparator;
	private HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();

	private List<TeamMember> list;

	public TeamMemberAdapter(Context context, List<TeamMember> list) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		// contacts is the caller's own list, so the flag writes and the sort below change the
		// caller's objects and order.
		this.contacts = list;

		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparatorTeamMember();

		for (int i = 0; i < contacts.size(); i++) {
			String fullName = contacts.get(i).FullName;
			String pinyin = characterParser.getSelling(fullName);
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// The flag is the uppercased first character of getSelling's result when it is A to Z,
			// otherwise "#": a result starting "li" gives "L", one starting "3" gives "#".
			if (sortString.matches("[A-Z]")) {
				contacts.get(i).flag = sortString.toUpperCase();
			} else {
				contacts.get(i).flag = "#";
			}
		}

		Collections.sort(contacts, pinyinComparator);
		// The displayed list is a copy, so later additions or removals on the caller's list are
		// not seen by this adapter.
		List<TeamMember> listcopy = new ArrayList<TeamMember>();
		listcopy.addAll(contacts);
		this.list = listcopy;
	}

	public void refresh() {
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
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
	public View getView(int position, View convertView, ViewGroup arg2) {
		TeamMember teamProfile = list.get(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_contact, null);
			holder = new ViewHolder();
			holder.fullnameTextView = (TextView) convertView
					.findViewById(R.id.list_contact_fullname);
			holder.sideTextView = (TextView) convertView
					.findViewById(R.id.list_contact_side);
			holder.view = convertView.findViewById(R.id.view2);
			holder.view3 = convertView.findViewById(R.id.view3);
			holder.avatarImageView = (ImageView) convertView
					.findViewById(R.id.list_contact_avatar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Reset on each bind because the checks below only ever hide the separator.
		holder.view3.setVisibility(View.VISIBLE);

		int section = getSectionForPosition(position);
		// The separator is hidden when the next row opens a new section: with flags [A, A, B], row
		// 1 gets getPositionForSection('B') = 2 = position + 1 and drops it.
		if (position + 1 < list.size()) {
			int nexSection = getSectionForPosition(position + 1);
			int nextNum = getPositionForSection(nexSection);
			if (position + 1 == nextNum) {
				holder.view3.setVisibility(View.GONE);
			}
		}
		if (position == list.size() - 1) {
			holder.view3.setVisibility(View.GONE);
		}
		// Only the first row of each section shows the letter header; in the example above, row 2
		// starts section B and shows "B".
		if (position == getPositionForSection(section)) {
			holder.sideTextView.setVisibility(View.VISIBLE);
			holder.view.setVisibility(View.GONE);
			holder.sideTextView.setText(teamProfile.flag);
		} else {
			holder.sideTextView.setVisibility(View.GONE);
			holder.view.setVisibility(View.GONE);
		}
		// A non-blank MemberNote takes precedence over FullName as the displayed name.
		if (teamProfile.MemberNote != null
				&& !teamProfile.MemberNote.trim().equals("")) {
			holder.fullnameTextView.setText(teamProfile.MemberNote);
		} else {
			holder.fullnameTextView.setText(teamProfile.FullName);
		}

		holder.avatarImageView.setImageBitmap(AvatarUtil.getAvatar(context, ""
				+ teamProfile.MemberId));

		return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// Linear scan from the top that returns the first row whose flag starts with the section
		// character, or -1 when none does; getView calls it up to twice per row.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).flag;
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		String sortKey = list.get(position).flag;
		// The section is the first character as an int, so flag "L" gives 76 and "#" gives 35.
		return sortKey.charAt(0);
	}

	/**
	 * Returns the trimmed input's first character uppercased if it is A to Z, else "#": " apple"
	 * gives "A".
	 */
	public static String getAlpha(String str) {
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public void onBitmapCallback(Bitmap bitmap, String id) {
		// The bitmap is saved and cached before the refresh is posted, so both steps are done when
		// the list redraws.
		saveBitmap(id, bitmap);
		mCache.put(id, bitmap);
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public void saveBitmap(String id, Bitmap bm) {
		// Any existing file named id plus ".jpg" is deleted and rewritten at JPEG quality 90; I/O
		// failures are only printed.
		File f = new File(AvatarUtil.AVATAR_PATH, id + ".jpg");
		if (f.exists()) {
			f.delete();
		}
		try {
			FileOutputStream out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static class ViewHolder {
		ImageView avatarImageView;
		TextView fullnameTextView;
		TextView sideTextView;
		View view;
		View view3;

	}

}
