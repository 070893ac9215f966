/*
 * Shows teams the user can join, each row with a rounded team image, name and a join button. Team
 * images live in a static map shared by all instances. Missing images are requested through
 * TeamAddListActivity.getTeamImage with this adapter as the callback, and each arriving image
 * triggers a redraw. A join tap flips the button label at once, records the team in applied, and
 * runs HttpUtil.JoinTeam on a worker thread. The result is reported as a toast through the static
 * handler.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.activity.TeamAddListActivity;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TeamAddAdapter extends BaseAdapter implements TeamAddListActivity.setTeamImage{
	List<Team> list;
	/**
	 * Static so the static handler can reach it. Each new adapter overwrites it, so toasts use the
	 * most recently created adapter's context.
	 */
	static Context context;
	/**
	 * Keyed by TeamId and outlives adapter instances. It is filled by teamImage and by handler
	 * message 3, where arg1 is the team id and obj is the bitmap.
	 */
	static Map<Integer, Bitmap> maps=new HashMap<Integer, Bitmap>();
	/** Teams applied to from this list; their rows keep the applied label when bound again. */
	Set<Integer> applied=new HashSet<Integer>();
	public TeamAddAdapter(Context context,List<Team> list) {
		TeamAddAdapter.context = context;
		this.list = list;
	}

	//提供刷新后执行的方法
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


	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		final Team team=list.get(position);
		final ViewHolder holderCopy;
		// A reused row view brings its holder through the tag, so every view state below must be
		// set for each bind.
		if(view==null){
			view=LayoutInflater.from(context).inflate(R.layout.item_team_add, null);
			holderCopy=new ViewHolder();
			holderCopy.teamImageView=(ImageView) view.findViewById(R.id.team_add_imageview);
			holderCopy.teamName=(TextView) view.findViewById(R.id.team_add_name_text);
			holderCopy.addTeam=(Button) view.findViewById(R.id.team_add_team_btn);
			holderCopy.view=view.findViewById(R.id.team_add_list_view);
			view.setTag(holderCopy);
		}else{
			holderCopy=(ViewHolder) view.getTag();
		}
		// A cached image is drawn with corner radius 15. Otherwise the rounded placeholder is
		// shown and a fetch is requested, which repeats on each bind until the callback fills the
		// map.
		if(maps.get(team.TeamId)!=null){
			BitmapDrawable addPerson=new BitmapDrawable(ConfigureUtil.toRoundCorner(maps.get(team.TeamId), 15));
			holderCopy.teamImageView.setBackgroundDrawable(addPerson);		
		}else{
			Drawable drawable=context.getResources().getDrawable(R.drawable.addteam);
			BitmapDrawable	bd=(BitmapDrawable)drawable;
			Bitmap addBitmap=bd.getBitmap();
			BitmapDrawable addPerson=new BitmapDrawable(ConfigureUtil.toRoundCorner(addBitmap, 15));
			holderCopy.teamImageView.setBackgroundDrawable(addPerson);
			TeamAddListActivity.getTeamImage(context, team.TeamId, this);
		}
		
		// 设置显示
		if (position < list.size() - 1) {
			holderCopy.view.setVisibility(View.VISIBLE);
		} else {
			holderCopy.view.setVisibility(View.GONE);
		}
		holderCopy.teamName.setText(team.TeamName);
		if(team.IsJoined){
			holderCopy.addTeam.setBackgroundColor(context.getResources().getColor(R.color.white));
			holderCopy.addTeam.setText(context.getResources().getString(R.string.Teamlist_Alreadyadd));
			holderCopy.addTeam.setTextColor(context.getResources().getColor(R.color.darkgray));
		}else{
			// A row view may be reused from a joined or applied team: the label and style follow this team.
			boolean isApplied=applied.contains(team.TeamId);
			holderCopy.addTeam.setBackgroundColor(context.getResources().getColor(isApplied ? R.color.white : R.color.blue));
			holderCopy.addTeam.setText(context.getResources().getString(isApplied ? R.string.Teamlist_Alreadyapply : R.string.Teamlist_teamadd));
			holderCopy.addTeam.setTextColor(context.getResources().getColor(isApplied ? R.color.darkgray : R.color.white));
		}
		holderCopy.addTeam.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The button acts only while it shows the join label, so joined or already-applied
				// rows ignore taps. The label changes before the request, and applied keeps it
				// across later binds.
				if(holderCopy.addTeam.getText().toString().equals(context.getResources().getString(R.string.Teamlist_teamadd))){
					holderCopy.addTeam.setBackgroundColor(context.getResources().getColor(R.color.white));
					holderCopy.addTeam.setText(context.getResources().getString(R.string.Teamlist_Alreadyapply));
					holderCopy.addTeam.setTextColor(context.getResources().getColor(R.color.darkgray));
					applied.add(team.TeamId);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							HttpUtil.AccountImage accountImage=HttpUtil.JoinTeam(team.TeamId,context);
							// Code 0 posts message 1 (applied) and any other code posts message 2.
							// A null reply posts nothing, so no toast appears.
							if(accountImage!=null){
								if(accountImage.Code==0){
									Message msg=new Message();
									msg.what=1;
									handler.sendMessage(msg);
								}else{
									Message msg=new Message();
									msg.what=2;
									handler.sendMessage(msg);
								}
							}
						}
					}).start();
				}
			}
		});
		return view;
	}
	
	/**
	 * Shared by every instance. It handles join results (1, 2) and image delivery (3); other codes
	 * are ignored.
	 */
	public static Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(context, context.getResources().getString(R.string.Teamlist_applyok), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(context, context.getResources().getString(R.string.Teamlist_noapply), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				maps.put(msg.arg1, (Bitmap)msg.obj);
				break;
			default:
				break;
			}
		}
	};
	
	static class ViewHolder{
		View view;
		TextView teamName;
		Button addTeam;
		ImageView teamImageView;
	}

	@Override
	public void teamImage(Bitmap bitmap, int id) {
		maps.put(id, bitmap);
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

}
