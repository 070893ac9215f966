/*
 * Template for swipe list rows. The final getView either builds a new row through generateView, or
 * reuses a recycled one and moves the manager's listener to its new position. A new row's child
 * views are cached in a holder stored as the view tag and registered with the item manager.
 * fillValues binds the data last. All open and close methods forward to the shared
 * SwipeItemMangerImpl.
 */
package com.rensaza.taskplus.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.TaskReceivedAdapter;
import com.rensaza.taskplus.ui.CircularImage;

import java.util.List;

/**
 * Base adapter for swipe rows (used by TaskReceivedAdapter): builds the row's
 * TaskReceivedAdapter.ViewHolder and lets SwipeItemMangerImpl keep each row's open/closed state.
 * Subclasses supply the row view and fill in its values.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter implements SwipeItemMangerInterface, SwipeAdapterInterface {

	/**
	 * Created with this adapter, which already implements SwipeAdapterInterface, so the manager's
	 * constructor check passes; each adapter instance has its own open-row state.
	 */
	protected SwipeItemMangerImpl mItemManger = new SwipeItemMangerImpl(this);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TaskReceivedAdapter.ViewHolder holder;
		View v = convertView;
		if (v == null) {
			v = generateView(position, parent);
			holder = new TaskReceivedAdapter.ViewHolder();
			holder.okText = (TextView) v.findViewById(R.id.ll_menu_ok);
			holder.deleteText = (TextView) v.findViewById(R.id.ll_menu_delete);
			holder.avatar = (CircularImage) v.findViewById(R.id.item_new_processing_task_avatar);
			holder.body = (TextView) v.findViewById(R.id.item_new_processing_task_avatar_body);
			holder.teamName = (TextView) v.findViewById(R.id.item_new_processing_task_avatar_teamname);
			holder.memberText = (TextView) v.findViewById(R.id.item_new_processing_task_avatar_memberText);
			holder.accessoryText = (TextView) v.findViewById(R.id.item_new_processing_task_avatar_accessoryText);
			holder.memberImage = (ImageView) v.findViewById(R.id.item_new_processing_task_avatar_memberImage);
			holder.accessoryImage = (ImageView) v.findViewById(R.id.item_new_processing_task_avatar_accessoryImage);
			holder.naozhongImage = (ImageView) v.findViewById(R.id.item_new_processing_task_avatar_naozhongImage);
			holder.stateImage = (ImageView) v.findViewById(R.id.item_new_processing_task_avatar_stateImage);
			holder.view = v;
			// The plain tag holds the holder, while the manager stores its listener under a
			// separate keyed tag on the SwipeLayout, so the two never clash.
			v.setTag(holder);
			// The row needs a SwipeLayout with the id from getSwipeLayoutResourceId, or initialize
			// throws IllegalStateException.
			mItemManger.initialize(v, position);
		} else {
			holder = (TaskReceivedAdapter.ViewHolder) v.getTag();
			mItemManger.updateConvertView(v, position);
		}
		// Runs after the open or closed state has been applied, on new and recycled rows alike.
		fillValues(position, v, holder);
		return v;
	}

	@Override
	public void openItem(int position) {
		mItemManger.openItem(position);
	}

	@Override
	public void closeItem(int position) {
		mItemManger.closeItem(position);
	}

	@Override
	public void closeAllExcept(SwipeLayout layout) {
		mItemManger.closeAllExcept(layout);
	}

	@Override
	public List<Integer> getOpenItems() {
		return mItemManger.getOpenItems();
	}

	@Override
	public List<SwipeLayout> getOpenLayouts() {
		return mItemManger.getOpenLayouts();
	}

	@Override
	public void removeShownLayouts(SwipeLayout layout) {
		mItemManger.removeShownLayouts(layout);
	}

	@Override
	public boolean isOpen(int position) {
		return mItemManger.isOpen(position);
	}

	@Override
	public SwipeItemMangerImpl.Mode getMode() {
		return mItemManger.getMode();
	}

	@Override
	public void setMode(SwipeItemMangerImpl.Mode mode) {
		mItemManger.setMode(mode);
	}

	/**
	 * Must return a fresh row containing every id looked up above; a missing id leaves that holder
	 * field null.
	 */
	public abstract View generateView(int position, ViewGroup parent);

	public abstract void fillValues(int position, View convertView, TaskReceivedAdapter.ViewHolder holder);
}
