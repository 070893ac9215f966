/*
 * Shows a list of Mapinfo places, each row with a name, an address and a marker image visible only
 * when the entry's isok flag equals 1. The constructor keeps the caller's list reference, so
 * refresh() redraws whatever that list now holds.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Mapinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度地图adapter
 */
public class BaiduMapAdapter extends BaseAdapter
{
	Context context;
	List<Mapinfo> infos = new ArrayList<Mapinfo>();
	
	public BaiduMapAdapter(Context context , List<Mapinfo> infos) 
	{
		this.context = context;
		this.infos = infos;
	}
	
	public void refresh()
	{
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as zero rows.
		return infos == null ? 0 : infos.size();
	}
	
	@Override
	public Object getItem(int arg0) 
	{
		return infos.get(arg0);
	}
	
	@Override
	public long getItemId(int arg0)
	{
		return arg0;
	}
	
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) 
	{
		
		Mapinfo place = infos.get(arg0);
		// A new row is inflated on every call; the recycled view passed in is replaced, not
		// reused.
		arg1 = LayoutInflater.from(context).inflate(R.layout.item_baidumap, null);
		TextView Name = (TextView) arg1.findViewById(R.id.baidumap_name);
		TextView address = (TextView) arg1.findViewById(R.id.baidumap_address);
		ImageView isok = (ImageView) arg1.findViewById(R.id.baidumap_image);
		if(place.isok == 1)
		{
			isok.setVisibility(View.VISIBLE);
			Log.i("baidumapadapter", "显示了---------------------");
		}
		else
		{
			// INVISIBLE rather than GONE keeps the image's space, so rows stay aligned whether or
			// not the marker shows.
			isok.setVisibility(View.INVISIBLE);
			Log.i("baidumapadapter", "没显示--");
		}
		Name.setText(place.name);
		address.setText(place.address);
		return arg1;
	}
}
