/*
 * Loads team application notifications from the server on a worker thread and shows them as a
 * list, an empty-state layout or a retry prompt. onStart and the retry button both run query() off
 * the UI thread. query() turns the server result into message code 1 (items), 2 (empty list) or 3
 * (null result or no service). The handler then applies the matching visibility changes on the
 * thread that created the activity. Each new adapter gets this activity as its callback, and
 * teamNotification() reruns query() when called.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.NotificationAdapter;
import com.rensaza.taskplus.model.TeamApplyWithName;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知页面
 */
public class TeamNotificationActivity extends Activity implements NotificationAdapter.TeamNotification
{
	ListView notificationListView;
	LinearLayout noNotificationLL;
	ProgressBar progressBar;
	ImageView refreshImage;
	LinearLayout refreshLayout;
	TextView textView;
	NotificationAdapter adapter;
	
	List<TeamApplyWithName> notificationList = new ArrayList<TeamApplyWithName>();
	
	/*设置图片*/
	public static void getAvatarBitmap(final Context context,final int ApplyerId,final setAvatarBitmap callbake)
	{
		new Thread(new Runnable() 
		{	
			@Override
			public void run() 
			{
				Bitmap bitmap = AvatarUtil.getBitmap(context,ApplyerId + "");
				Log.i("TeamNotification", "来拿" + ApplyerId + "的图片了");
				if(bitmap != null)
				{
					callbake.avatarBitmap(bitmap,ApplyerId);
					Log.i("TeamNotification", "拿到" + ApplyerId + "的图片了");
				}
			}
		}).start();
	}
	
	/**
	 * Receives the bitmap together with the applicant id it was requested for, so the caller can
	 * match it to the right row.
	 */
	public interface setAvatarBitmap
	{
		void avatarBitmap(Bitmap bitmap,int applyerId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_invitation);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("消息通知");
		notificationListView = (ListView) findViewById(R.id.team_invitation_list);
		noNotificationLL = (LinearLayout) findViewById(R.id.no_team_invitation_ll);
		progressBar = (ProgressBar) findViewById(R.id.team_invitation_refresh_progress);
		refreshImage = (ImageView) findViewById(R.id.team_invitation_refresh);
		textView = (TextView) findViewById(R.id.add_team_invitation_text);
		refreshLayout = (LinearLayout) findViewById(R.id.add_team_invitation_ll);
		
		// Start in the loading state, with the refresh area shown and the retry image hidden until
		// a failure message arrives.
		refreshLayout.setVisibility(View.VISIBLE);
		refreshImage.setVisibility(View.GONE);
		
		/**重试按钮*/
		refreshImage.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// Swap the retry image for the progress bar before the server check, which runs on
				// a worker thread.
				refreshImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable() 
				{	
					@Override 
					public void run() 
					{
						if(HttpUtil.isNetWorkService())
						{
							query();
						}
						else 
						{
							Message msg3 = new Message();
							msg3.what = 3;
							handler.sendMessage(msg3);
						}
						
					}
				}).start();
			}
		});
	}
	
	@Override
	protected void onStart() 
	{
		// Local connectivity is checked on the UI thread first; only if it passes do the server
		// check and query run in the background. Without connectivity the retry prompt is shown at
		// once.
		if(HttpUtil.isNetWork(getApplicationContext()))
		{
			new Thread(new Runnable() 
			{	
				@Override					
				public void run() 
				{					
					if(HttpUtil.isNetWorkService())
					{
						query();
					}
					else { 
						Message msg3 = new Message();
						msg3.what = 3;
						handler.sendMessage(msg3);
					}
				}
			}).start();
		}
		else {
		
			refreshImage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			textView.setText("网络连接失败，再试试吧~");
		}
		super.onStart();
	}

	/**
	 * Created by the field initializer, so it is bound to the thread that constructs the activity;
	 * worker threads post codes 1, 2 and 3 here so all view changes happen on that thread.
	 */
	Handler handler = new Handler() 
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case 1:
				// The old list is cleared, then the field is pointed at the new list built by
				// query(). A new adapter is created on every load and given this activity as its
				// reload callback.
				notificationList.clear();
				notificationList = (List<TeamApplyWithName>) msg.obj;
				refreshLayout.setVisibility(View.GONE);
				refreshImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				noNotificationLL.setVisibility(View.GONE);
				notificationListView.setVisibility(View.VISIBLE);
				adapter = new NotificationAdapter(getApplicationContext(), notificationList);
				adapter.setTeamNotification(TeamNotificationActivity.this);
				notificationListView.setAdapter(adapter);
				break;

			case 2:
				noNotificationLL.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.GONE);
				notificationListView.setVisibility(View.GONE);
				break;
				
			// Shows the retry image and failure text, then falls into default, which does nothing.
			case 3:
				refreshImage.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				textView.setText("网络连接失败，再试试吧~");
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		// The up arrow enabled in onCreate simply closes the screen.
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Runs on a worker thread. A null server result maps to code 3 and an empty list to code 2.
	 * Otherwise each entry is copied field by field into a new object and the copies are sent with
	 * code 1; three entries give a message with what = 1 and a list of size three.
	 */
	private void query(){
		List<TeamApplyWithName> applyList = HttpUtil.getTeamMessge(getApplicationContext());
		List<TeamApplyWithName> List1 = new ArrayList<TeamApplyWithName>();
		if(applyList != null)
		{
			if(applyList.size() > 0)
			{
				
				for(int i = 0;i < applyList.size();i++)
				{
					TeamApplyWithName ma = new TeamApplyWithName();
					ma.ApplyType = applyList.get(i).ApplyType;
					ma.TeamId = applyList.get(i).TeamId;
					ma.StatusCode = applyList.get(i).StatusCode;
					ma.TeamName = applyList.get(i).TeamName;
					ma.ApplyerName = applyList.get(i).ApplyerName;
					ma.ApplyerId = applyList.get(i).ApplyerId;
					ma.ApplyId = applyList.get(i).ApplyId;
					List1.add(ma);
				}
				Message msg = new Message();
				msg.obj = List1;
				msg.what = 1;
				handler.sendMessage(msg);
			}
			else 
			{
				Message msg2 = new Message();
				msg2.what = 2;
				handler.sendMessage(msg2); 
			}
		}
		else {
			Message msg3 = new Message();
			msg3.what = 3;
			handler.sendMessage(msg3);
		}
	}
	
	/**
	 * Reruns query() on a new thread so the list reloads; the result arrives through the handler
	 * like any other load.
	 */
	@Override
	public void teamNotification() 
	{
		new Thread(new Runnable() 
		{	 
			@Override
			public void run() 
			{
				query();
			}
		}).start();
	}
}
