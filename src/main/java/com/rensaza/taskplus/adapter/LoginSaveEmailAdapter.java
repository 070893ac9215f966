/*
 * Lists saved email strings as one-text rows, treating a null list as empty.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensaza.taskplus.R;

import java.util.List;

public class LoginSaveEmailAdapter extends BaseAdapter {
	Context context;
	List<String> emails;
	
	public LoginSaveEmailAdapter(Context context,List<String> emails){
		this.context = context;
		this.emails = emails;
	}
	
	@Override
	public int getCount() {
		return emails == null ? 0 : emails.size();
	}

	@Override
	public Object getItem(int position) {
		return emails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call and ignores convertView, so rows are never recycled;
		// inflating with a null parent means the root layout parameters from the XML are not
		// applied.
		View view = LayoutInflater.from(context).inflate(R.layout.item_login_save_email, null);
		TextView textView = (TextView) view.findViewById(R.id.save_email);
		textView.setText(emails.get(position));
		return view;
	}

}
