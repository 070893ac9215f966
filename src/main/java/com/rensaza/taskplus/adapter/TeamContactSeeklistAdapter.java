/*
 * Lists accounts found by a search so they can be added to a team given by teamId. Each row shows
 * the name and email, plus an avatar taken from an in-memory cache or, failing that, from
 * AvatarUtil while an async fetch fills the cache. Each bind queries the local TeamMember table to
 * tell whether the account already belongs to the team, and styles the add button accordingly.
 * Tapping add sends HttpUtil.addMemberRequest on a worker thread and reports the reply as a toast
 * through the handler.
 */
package com.rensaza.taskplus.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.MyContact;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class TeamContactSeeklistAdapter extends BaseAdapter implements AvatarUtil.SeekBitmapCallbacker {

	private Context context;
	private List<Account> list;
	/**
	 * Keyed by account id as a string. Filled only by onSeekBitmapCallback, and each fill triggers
	 * a full redraw.
	 */
	private HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
	/**
	 * Reassigned by the membership query in each getView.
	 */
	TeamMember myTeamContact2;
	public TeamContactSeeklistAdapter(Context context, List<Account> list,int teamId) {
		this.context = context;
		this.list = list;
		this.teamId=teamId;
	}

	// 提供刷新后执行的方法
	public void refresh() {
		notifyDataSetChanged();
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
	/**
	 * what 1 carries the PayTeam reply to an add request: Code 0 shows the sent message, 3002 shows
	 * the ContactSeek_max message, and anything else shows failure.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				HttpUtil.PayTeam payTeam = (HttpUtil.PayTeam) msg.obj;
				if (payTeam.Code==0) {
					Toast.makeText(context, context.getResources().getString(R.string.ContactSeek_sendok), Toast.LENGTH_SHORT).show();
				}else if(payTeam.Code==3002){
					Toast.makeText(context, context.getResources().getString(R.string.ContactSeek_max), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, context.getResources().getString(R.string.ContactSeek_sendno), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	int teamId;
	@SuppressLint("NewApi") @Override
	public View getView(int position, View view, ViewGroup arg2) {
		final ViewHolder holder;
		final Account seekUser=list.get(position);
		if (view == null) {
			view = View.inflate(context, R.layout.item_contactseek, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.list_contact_seek_iv);
			holder.name_tv = (TextView) view.findViewById(R.id.list_contact_seek_name);
			holder.email_tv = (TextView) view.findViewById(R.id.list_contact_seek_email);
			holder.add_tv = (TextView) view.findViewById(R.id.list_contact_seek_add);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		holder.name_tv.setText(list.get(position).getFullName());
		holder.email_tv.setText(list.get(position).getEmail());
		Bitmap avatar = mCache.get(list.get(position).getAccountId()+ "");
		String myContactID = list.get(position).getAccountId() + "";
		// 有头像的话直接显示
		if (avatar != null) {
			holder.imageView.setImageBitmap(avatar);
		} else {
			// The placeholder comes from AvatarUtil.getAvatar. The network fetch is requested only
			// when HttpUtil.isNetWork reports a connection, and its callback refreshes the list.
			holder.imageView.setImageBitmap(AvatarUtil.getAvatar(context, myContactID == "" ? "" : myContactID));
			// 网络通畅的时候才去获取
			if (HttpUtil.isNetWork(context))
				AvatarUtil.getSeekImageBitmap(context, myContactID, this);
		}
		// 查询该用户是否已是团队成员，是则显示已添加
		DataHelper dataHelper=new DataHelper(context);
		try {
			myTeamContact2=dataHelper.getTeamMemberDao().queryBuilder().where().eq("TeamId", teamId).and().eq("MemberId", seekUser.getAccountId()).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Members get the gray "added" label with no background. Others get the blue button with
		// the add label, which the click listener checks for.
		if(myTeamContact2!=null){
			holder.add_tv.setTextColor(context.getResources().getColor(R.color.darkgray));
			holder.add_tv.setBackground(null);
			holder.add_tv.setText(context.getResources().getString(R.string.ContactSeek_add));
		}else{
			holder.add_tv.setTextColor(context.getResources().getColor(R.color.white));
			holder.add_tv.setBackgroundResource(R.drawable.blue_button);
			holder.add_tv.setText(context.getResources().getString(R.string.ContactSeek_addher));
		}
		holder.add_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The text turns gray on every tap, including taps on rows that are already
				// members.
				holder.add_tv.setTextColor(context.getResources().getColor(R.color.darkgray));
				// Only a row still showing the add label sends a request. The label switches to
				// "sent" right away, so repeat taps do nothing; a null reply produces no toast.
				if(holder.add_tv.getText().toString().equals(context.getResources().getString(R.string.ContactSeek_addher))){
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							HttpUtil.PayTeam payTeam=HttpUtil.addMemberRequest(teamId,seekUser.getAccountId(),context);
							if(payTeam!=null){
								Message msg=new Message();
								msg.obj=payTeam;
								msg.what=1;
								handler.sendMessage(msg);
							}
						}
					}).start();
					holder.add_tv.setText(context.getResources().getString(R.string.ContactSeek_send));
					holder.add_tv.setBackgroundResource(R.drawable.selector_contact_normal);
				}
			}
		});
		return view;
	}

	static class ViewHolder {
		ImageView imageView;
		TextView name_tv;
		TextView email_tv;
		TextView add_tv;
	}

	/**
	 * Returns contacts of the current account ordered by FullName ascending, filtered to IsDeleted
	 * true and the given LinkAccountId. On SQLException it returns an empty list.
	 */
	public List<MyContact> queryContacts(UUID AccountId) {
		List<MyContact> cList = new ArrayList<MyContact>();
		try {
			cList = DataHelper.get(context.getApplicationContext()).getContactDao().queryBuilder().orderBy("FullName", true).where().eq("IsDeleted", true).and()
					.eq("LinkAccountId", AccountId).and().eq("AccountId", DataHelper.get(context.getApplicationContext()).getAccount().getAccountId()).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return cList;
	}

	@Override
	public void onSeekBitmapCallback(Bitmap bitmap, String accountId) {
		mCache.put(accountId, bitmap);
		Log.i("TAG", accountId + "添加到mCache，个数为：" + mCache.size());
		handler.post(new Runnable() {
			@Override
			public void run() {
				TeamContactSeeklistAdapter.this.notifyDataSetChanged();
			}
		});
	}
}
