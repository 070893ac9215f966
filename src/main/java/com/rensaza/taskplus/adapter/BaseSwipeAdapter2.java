/*
 * Abstract list adapter for swipeable rows. getView creates or reuses a row, binds its child views
 * into a TaskReceivedAdapter2.ViewHolder, registers the row with the swipe manager, then lets the
 * subclass fill in data. Every open, close and mode method forwards to one shared
 * SwipeItemMangerImpl. Subclasses supply generateView for inflation and fillValues for binding.
 */
package com.rensaza.taskplus.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.ui.CircularImage;
import com.rensaza.taskplus.view.SwipeAdapterInterface;
import com.rensaza.taskplus.view.SwipeItemMangerImpl;
import com.rensaza.taskplus.view.SwipeItemMangerInterface;
import com.rensaza.taskplus.view.SwipeLayout;

import java.util.List;

public abstract class BaseSwipeAdapter2 extends BaseAdapter implements SwipeItemMangerInterface, SwipeAdapterInterface
{

	/**
	 * One manager serves every row; getView hands it each new or recycled row together with its
	 * position.
	 */
	protected SwipeItemMangerImpl mItemManger = new SwipeItemMangerImpl (this);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		TaskReceivedAdapter2.ViewHolder holder = null;
		View v = convertView;

		// On first use of a row, inflate through the subclass, look up each child once and store
		// the results in the tag, so recycled rows skip findViewById. The layout from generateView
		// must contain these ids, because a missing id leaves that holder field null.
		if (v == null)
		{
			v = generateView(position, parent);
			holder = new TaskReceivedAdapter2.ViewHolder();
			holder.okText = (TextView)v.findViewById(R.id.ll_menu_ok);
			holder.deleteText = (TextView)v.findViewById(R.id.ll_menu_delete);
			holder.avatar = (CircularImage)v.findViewById(R.id.item_new_processing_task_avatar);
			holder.body = (TextView)v.findViewById(R.id.item_new_processing_task_avatar_body);
			holder.teamName = (TextView)v.findViewById(R.id.item_new_processing_task_avatar_teamname);
			holder.memberText = (TextView)v.findViewById(R.id.item_new_processing_task_avatar_memberText);
			holder.accessoryText = (TextView)v.findViewById(R.id.item_new_processing_task_avatar_accessoryText);
			holder.memberImage = (ImageView)v.findViewById(R.id.item_new_processing_task_avatar_memberImage);
			holder.accessoryImage = (ImageView)v.findViewById(R.id.item_new_processing_task_avatar_accessoryImage);
			holder.naozhongImage = (ImageView)v.findViewById(R.id.item_new_processing_task_avatar_naozhongImage);
			holder.stateImage =  (ImageView)v.findViewById(R.id.item_new_processing_task_avatar_stateImage);
			v.setTag(holder);
			mItemManger.initialize(v, position);
		} else
		{
			// For a recycled row, reuse the stored holder and give the manager the view's new
			// position before values are filled.
			holder = (TaskReceivedAdapter2.ViewHolder) v.getTag();
			mItemManger.updateConvertView(v, position);
		}
		// Runs on both paths, so fillValues must set every field it uses, since a recycled holder
		// may still show an earlier row's data.
		fillValues(position, v,holder);
		return v;
	}

	@Override
	public void openItem(int position)
	{
		mItemManger.openItem (position);
	}

	@Override
	public void closeItem(int position)
	{
		mItemManger.closeItem (position);
	}

	@Override
	public void closeAllExcept(SwipeLayout layout)
	{
		mItemManger.closeAllExcept (layout);
	}

	@Override
	public List<Integer> getOpenItems()
	{
		return mItemManger.getOpenItems ();
	}

	@Override
	public List<SwipeLayout> getOpenLayouts()
	{
		return mItemManger.getOpenLayouts ();
	}

	@Override
	public void removeShownLayouts(SwipeLayout layout)
	{
		mItemManger.removeShownLayouts (layout);
	}

	@Override
	public boolean isOpen(int position)
	{
		return mItemManger.isOpen (position);
	}

	@Override
	public SwipeItemMangerImpl.Mode getMode()
	{
		return mItemManger.getMode ();
	}

	@Override
	public void setMode(SwipeItemMangerImpl.Mode mode)
	{
		mItemManger.setMode (mode);
	}
	public abstract View generateView(int position, ViewGroup parent);
	/**
	 * Called last in getView, after swipe state for the row has been set up.
	 */
	public abstract void fillValues(int position, View convertView,  TaskReceivedAdapter2.ViewHolder holder);
}
