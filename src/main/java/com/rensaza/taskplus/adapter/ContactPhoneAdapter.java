/*
 * Backs a list of phone-book contacts grouped under first-letter headers, each row carrying an
 * action label for adding, inviting or registering that number. The constructor stamps every
 * contact with a letter index taken from its spelling, sorts the list in place and keeps it.
 * getView then uses the section methods to place headers and dividers, looks the number up in the
 * local contact table and in the supplied registered-account list, and picks one of three label
 * states. Clicking the label either starts a background add-member request, whose reply reaches
 * the handler as a toast, or opens an SMS composer with a signup link.
 */
package com.rensaza.taskplus.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.MyContact;
import com.rensaza.taskplus.model.PhoneContact;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.CharacterParser;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.PinyinComparatorPhone;
import com.rensaza.taskplus.util.TaskPlusConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ContactPhoneAdapter extends BaseAdapter implements SectionIndexer,AvatarUtil.BitmapCallbacker {

	// 静态类
	static class ViewHolder {
		TextView sideTextView;
		TextView name_tv;
		TextView email_tv;
		TextView add_tv;
		ImageView imageView;
		View view2;
	}

	private Context context;
	private List<PhoneContact> list = null;
	/**
	 * Registered accounts matched against each row's number by phone; the constructor replaces
	 * this initial empty list with the caller's list.
	 */
	List<Account> phoneContacts = new ArrayList<>();
	public CharacterParser characterParser;
	public PinyinComparatorPhone pinyinComparator;
	/**
	 * These are fields but serve as per-row scratch values in getView, so they hold whatever the
	 * last bound row left; a click handler must not read them later, which is why contactIndex is
	 * copied.
	 */
	boolean isUnregistered;
	MyContact myContact2;
	/**
	 * Team id passed to the add-member request and appended to the signup link.
	 */
	int teamId;
	int i = 0;
	public ContactPhoneAdapter(Context context, List<PhoneContact> list,List<Account> phoneContacts,int teamId) {
		this.context = context;
		this.teamId = teamId;
		this.phoneContacts = phoneContacts;
		this.characterParser = CharacterParser.getInstance();// 设置汉字解析
		this.pinyinComparator = new PinyinComparatorPhone();
		// 为每个联系人设置首字母索引
		for (int i = 0; i < list.size(); i++) {
			// A contact without a name is indexed by its number instead; getSelling must return at
			// least one character, or substring throws. The first character is uppercased, so a
			// spelling starting with 'l' is indexed under 'L', while one starting with '1' or any
			// other non-letter goes under '#'.
			String name = list.get(i).getName();
			if (name == null) {
				name = list.get(i).getNumber();
			}
			// 汉字解析器中使用
			String pinyin = characterParser.getSelling(name);
			String sortString = pinyin.substring(0, 1).toUpperCase();
			// 正则表达式
			if (sortString.matches("[A-Z]")) {
				list.get(i).setLetterIndex(sortString.toUpperCase());
			} else {
				list.get(i).setLetterIndex("#");
			}
		}
		// Sorts the caller's list in place and keeps that same list object, so later changes the
		// caller makes to it show up here. getView treats the first index carrying a letter as
		// that group's start, which gives one header per letter only if the comparator keeps equal
		// letters adjacent.
		Collections.sort(list, pinyinComparator);
		this.list = list;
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

	@SuppressLint("NewApi") @Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		final ViewHolder holder; // 获得ViewHolder
		// Captured by the click listener, which reads its number when sending the signup SMS.
		PhoneContact seekUser = list.get(position);
		// Reset for each row; it stays true unless the number matches a registered account below.
		isUnregistered=true;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_contact_phones,
					null);
			holder = new ViewHolder();
			holder.sideTextView = (TextView) convertView
					.findViewById(R.id.list_contact_side);
			holder.view2 = convertView.findViewById(R.id.view2);
			holder.name_tv = (TextView) convertView
					.findViewById(R.id.list_contact_phone_name);
			holder.email_tv = (TextView) convertView
					.findViewById(R.id.list_contact_phone_email);
			holder.add_tv = (TextView) convertView
					.findViewById(R.id.list_contact_phone_add);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row may have had its divider hidden, so the divider is shown again before the
		// rules below decide.
		holder.view2.setVisibility(View.VISIBLE);

		// 根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);
		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		if (position == getPositionForSection(section)) {
			holder.sideTextView.setVisibility(View.VISIBLE);
			holder.sideTextView.setText(seekUser.getLetterIndex());
		} else {
			holder.sideTextView.setVisibility(View.GONE);
		}
		// Hides the divider when the next row starts a new letter group, and below for the last
		// row. Example with letters A, A, B: row 0 shows header A and keeps its divider; row 1
		// hides it because row 2 is the first B; row 2 shows header B and hides it as the last
		// row.
		if (position + 1 <= list.size() - 1) {
			if (position + 1 == getPositionForSection(getSectionForPosition(position + 1))) {
				holder.view2.setVisibility(View.GONE);
			}
		}
		if (position == list.size() - 1) {
			holder.view2.setVisibility(View.GONE);
		}
		holder.name_tv.setText(list.get(position).getName());
		holder.email_tv.setText(list.get(position).getNumber());
		// A new DataHelper is built on every bind, and the query runs on the UI thread for each
		// row. It finds the first non-deleted local contact whose Phone equals this number with
		// spaces removed, under the signed-in account.
		DataHelper dataHelper = new DataHelper(context);
		try {
			myContact2 = dataHelper.getContactDao().queryBuilder().where()
					.eq("IsDeleted", false).and()
					.eq("Phone", seekUser.getNumber().replace(" ", "")).and()
					.eq("AccountId", dataHelper.getAccount().getAccountId())
					.queryForFirst();
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		// Compares each registered account's phone with the space-stripped number; when several
		// match, the last index wins.
		for (int i = 0; i < phoneContacts.size(); i++) {
			if(phoneContacts.get(i).getPhone().equals(seekUser.getNumber().replace(" ", ""))){
				isUnregistered = false;
				this.i =i;
			}
		}
		// 记录本行匹配到的注册用户位置，供点击时使用
		final int contactIndex = this.i;
		// A local contact takes precedence: the label shows already-added even when the number is
		// also registered. Otherwise a registered number offers an invite, and an unregistered one
		// offers registration by SMS.
		if(myContact2 != null){
			holder.add_tv.setTextColor(context.getResources().getColor(R.color.darkgray));
			holder.add_tv.setText(context.getResources().getString(R.string.ChangePhoneNumber_Alreadyadd));
			holder.add_tv.setBackground(null);
		}else if(myContact2 == null && !isUnregistered){
			holder.add_tv.setTextColor(context.getResources().getColor(R.color.white));
			holder.add_tv.setBackgroundResource(R.drawable.blue_button);
			holder.add_tv.setText(context.getResources().getString(R.string.ChangePhoneNumber_Invitationadd));
		}else if(isUnregistered){
			holder.add_tv.setTextColor(context.getResources().getColor(R.color.blue));
			holder.add_tv.setText(context.getResources().getString(R.string.ChangePhoneNumber_Registration));
			holder.add_tv.setBackgroundResource(R.drawable.selector_contact_normal);
		}
		// Each bind sets a new listener, replacing the old one, so a recycled row never acts for
		// its former contact. The action is chosen by comparing the label text with the two string
		// resources, so the label text set above doubles as the row's state.
		holder.add_tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A label exactly three characters long makes the click do nothing.
				if(holder.add_tv.getText().length()!=3){
					if(holder.add_tv.getText().equals(context.getResources().getString(R.string.ChangePhoneNumber_Invitationadd))){
						// The add-member call runs on a new thread, off the UI thread, and only a
						// non-null reply is sent to the handler as what 1. The label switches to
						// already-added right away, before any reply arrives.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								HttpUtil.PayTeam payTeam = HttpUtil.addMemberRequest(teamId, phoneContacts.get(contactIndex).getAccountId(), context);
								if(payTeam != null){
									Message message = new Message();
									message.obj = payTeam;
									message.what = 1;
									handler.sendMessage(message);
								}
							}
						}).start();
						holder.add_tv.setTextColor(context.getResources().getColor(R.color.darkgray));
						holder.add_tv.setText(context.getResources().getString(R.string.ChangePhoneNumber_Alreadyadd));
						holder.add_tv.setBackground(null);
					}else if(holder.add_tv.getText().equals(context.getResources().getString(R.string.ChangePhoneNumber_Registration))){
						String s = context.getResources().getString(R.string.ChangePhoneNumber_text);
						// The SMS body is the prompt string followed by the signup URL ending in
						// the team id, e.g. teamId 42 gives .../account/signup/42. Spaces are
						// stripped from the smsto: number, and FLAG_ACTIVITY_NEW_TASK is required
						// because the context may not be an Activity.
						String URL = TaskPlusConfig.URL_NO_API+"/account/signup/"+ teamId;
						String sms = s + URL;
						Uri uri = Uri.parse("smsto:"+seekUser.getNumber().replace(" ", ""));
						Intent it = new Intent(Intent.ACTION_SENDTO, uri);
						it.putExtra("sms_body", sms); 
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
					}
				}
			}
		});
		
		return convertView;
	}
	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread
	 * constructing the adapter; that must be a Looper thread for the toasts to show. Reply code 0
	 * shows the success text, 3003 and 3002 each have their own text, and any other code shows a
	 * generic failure.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				HttpUtil.PayTeam payTeam = (HttpUtil.PayTeam) msg.obj;
				if (payTeam.Code == 0) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.ChangePhoneNumber_ok),
							Toast.LENGTH_SHORT).show();
					
				} else if (payTeam.Code == 3003) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.ChangePhoneNumber_nook3003),
							Toast.LENGTH_SHORT).show();
				} else if (payTeam.Code == 3002) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.ChangePhoneNumber_nook3002),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.ChangePhoneNumber_nook),
							Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Returns the signed-in user's contacts whose IsDeleted is true and whose LinkUserId equals
	 * id, ordered by FullName ascending; a SQLException leaves the empty list to be returned.
	 */
	public List<MyContact> queryContacts(UUID id) {
		List<MyContact> cList = new ArrayList<MyContact>();
		try {
			cList = DataHelper.get(context.getApplicationContext())
					.getContactDao().queryBuilder().orderBy("FullName", true)
					.where().eq("IsDeleted", true).and()
					.eq("LinkUserId", id)
					.and()
					.eq("UserId",
							DataHelper.get(context.getApplicationContext())
									.getAccount().getAccountId()).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cList;

	}

	@Override
	public void onBitmapCallback(Bitmap bitmap, String url) {
		
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	/**
	 * Linear scan returning the first row whose uppercased letter index starts with the given
	 * character code, or -1. getView calls this for every row, so each bind costs time linear in
	 * list size.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		// 如果当首字母和sectionIndex相同则listView跳到对应位置
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getLetterIndex();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == sectionIndex) {
				return i;
			}
		}
		return -1;
	}
	// 按首字母查找该分类第一次出现的位置，没有则返回-1
	public int getPositionForSection(char c) {
		// Same scan as the int overload; getView passes an int section, so its calls resolve to
		// the overload above, not this one.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getLetterIndex();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == c)
				return i;
		}
		return -1;
	}

	/**
	 * Returns the letter index's first character as its code, e.g. 'A' gives 65 and '#' gives 35,
	 * which getPositionForSection compares against.
	 */
	@Override
	public int getSectionForPosition(int position) {
		return list.get(position).getLetterIndex().charAt(0);
	}

	// 获取字符串的首字母，非字母返回#
	public static String getAlpha(String str) {
		// Leading and trailing whitespace is trimmed first, so " bob" gives "B"; an empty or
		// all-whitespace string makes substring throw.
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		// 正则表达式
		if (sortStr.matches("[A-Z]")) {
			return sortStr;
		} else {
			return "#";
		}
	}
}
