/*
 * Tells the user that an activation mail went to the address passed as the "email" extra, and lets
 * them check activation or request the mail again. Each AsyncTask sends a GET to the account
 * service with the URL-encoded email, parses the JSON into AccountResult and returns its Code, or
 * -1 on any exception. A result of 0 means success: the check closes this screen, and the resend
 * shows a toast and posts what 1 so the handler grays out the resend link.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.AccountResult;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.TaskPlusConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ActivationActivity extends Activity
{
	TextView sendAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activation);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.Activation_title));

		TextView t = (TextView) this.findViewById(R.id.activation_text);
		Button btn = (Button) this.findViewById(R.id.activation_go);
		sendAgain = (TextView) this.findViewById(R.id.activation_send);
		sendAgain.setFocusable(true);

		// The leading spaces indent the first line of the paragraph.
		String textStr = "        "
				+ getResources().getString(R.string.Activation_thisemail)
				+ getIntent().getStringExtra("email")
				+ getResources().getString(R.string.Activation_thisemail2);
		t.setText(textStr);

		btn.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View arg0)
			{
				CheckActivationTask checkActivationTask = new CheckActivationTask();
				checkActivationTask.execute(getIntent().getStringExtra("email"));
			}
		});
		sendAgain.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				SendActivationTask sendActivationTask = new SendActivationTask();
				sendActivationTask.execute(getIntent().getStringExtra("email"));
				// Disabled at once so repeated taps cannot queue more sends while the request
				// runs. Nothing shown here enables it again.
				sendAgain.setEnabled(false);
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home finishes the screen, but the item is still passed to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only what 1 is handled. It grays the resend text and makes it unfocusable after a successful
	 * send.
	 */
	Handler handler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					sendAgain.setTextColor(getResources().getColor(R.color.darkgray));
					sendAgain.setFocusable(false);
					break;
			}
		}

	};

	class CheckActivationTask extends AsyncTask<String, Void, Integer>
	{

		@Override
		protected Integer doInBackground(String... arg0)
		{
			String email = arg0[0];
			HttpClient client = new DefaultHttpClient();
			// Uri.encode escapes characters such as '+' and '@' so the address survives as a query
			// value.
			HttpGet get = new HttpGet(HttpUtil.ACCOUNT_URI + "CheckActivation?email=" + Uri.encode(email));
			try
			{
				HttpResponse response = client.execute(get);
				String json = EntityUtils.toString(response.getEntity());
				Log.i(HttpUtil.class.getSimpleName(), json);
				AccountResult accountResult = HttpUtil.gson.fromJson(json, AccountResult.class);

				return accountResult.Code;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Network errors, unparsable JSON, and a null AccountResult (which throws
			// NullPointerException above) all end here as -1.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// The result is unboxed. Codes other than 0 and RESULT_FAILURE, such as -1 unless it
			// equals that constant, give the user no feedback.
			if (result == 0)
			{
				finish();
			}
			else if (result == TaskPlusConfig.RESULT_FAILURE)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivationActivity.this);
				builder.setMessage(getResources().getString(R.string.Activation_eorr2));
				builder.setNegativeButton(getResources().getString(R.string.String_ok),
						new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}

	}

	class SendActivationTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... arg0)
		{
			String email = arg0[0];
			HttpClient client = new DefaultHttpClient();
			Log.i("ActivationActivity", getResources().getString(R.string.Activation_sendemail) + email);
			HttpGet get = new HttpGet(HttpUtil.ACCOUNT_URI + "SendActivationTicket?email=" + Uri.encode(email));
			try
			{
				HttpResponse response = client.execute(get);
				String json = EntityUtils.toString(response.getEntity());
				Log.i(HttpUtil.class.getSimpleName(), json);
				AccountResult accountResult = HttpUtil.gson.fromJson(json, AccountResult.class);

				return accountResult.Code;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// As in CheckActivationTask, every failure becomes -1.
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// onPostExecute already runs on the UI thread. The change to the link still goes
			// through the handler message.
			if (result == 0)
			{
				Toast.makeText(ActivationActivity.this, getResources().getString(R.string.Activation_ok), Toast.LENGTH_LONG).show();
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
			else if (result == TaskPlusConfig.RESULT_FAILURE)
			{
				// After a failure the link stays disabled, because only the click handler changes
				// that state.
				Toast.makeText(ActivationActivity.this, getResources().getString(R.string.Activation_eorr4), Toast.LENGTH_LONG).show();

			}

		}

	}

}
