/*
 * Shows the installed app version, asks a server for the latest version and, if it is newer,
 * offers to download the APK to external storage and open the system installer. Worker threads
 * never touch views. They post messages to the handler field: what 1 carries the server model,
 * what 2 sets the progress maximum, and what 4 advances the progress. The download thread writes
 * totalLength and downedFileLength, which the handler reads on the main thread. The chain
 * downFile, then down, then update has to run in that order: down hops back to the main thread
 * before update starts the installer.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.TaskPlusApplication;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AboutTaskPlusActivity extends Activity
{

	LinearLayout upDateBtn, serviceAbout, agreementAbout, callTaskPlus;
	String versionName;
	HttpUtil.AboutTaskPlus aboutTaskPlusModel;
	/**
	 * Created in onCreate and reconfigured as a horizontal bar only when a download is accepted.
	 * It is shown by downFile and cancelled by down.
	 */
	static ProgressDialog progressDialog;
	TextView versionText, updateText;
	int versionCode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abouttaskplus);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.AboutTask_title));

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		upDateBtn = (LinearLayout) findViewById(R.id.update_bt);
		serviceAbout = (LinearLayout) findViewById(R.id.service_about);
		callTaskPlus = (LinearLayout) findViewById(R.id.call);
		agreementAbout = (LinearLayout) findViewById(R.id.agreement_about);

		agreementAbout.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View arg0)
			{
				// Local connectivity is checked on the UI thread. The server reachability check
				// runs on a worker thread, and when it fails a message with what 0 is posted to
				// the handler.
				if (HttpUtil.isNetWork(getApplicationContext()))
				{
					new Thread(new Runnable()
					{
						public void run()
						{
							if (HttpUtil.isNetWorkService())
							{
								Intent intent = new Intent(AboutTaskPlusActivity.this, SignupActivity2.class);
								startActivity(intent);
							}
							else
							{
								Message message = new Message();
								handler.sendMessage(message);
							}
						}
					}).start();
				}
				else
				{
					Toast.makeText(AboutTaskPlusActivity.this.getBaseContext(),
							getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
			}

		});

		serviceAbout.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View arg0)
			{
				Intent serviceIntent = new Intent(AboutTaskPlusActivity.this, CompanyServiceActivity.class);
				startActivity(serviceIntent);
			}
		});

		callTaskPlus.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View arg0)
			{
				// ACTION_CALL places the call directly rather than opening the dialer. The number
				// comes from a string resource.
				Intent phone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getResources().getString(R.string.CompanyServiceActivity_phone3)));
				startActivity(phone);
			}
		});

		versionText = (TextView) findViewById(R.id.Version_textView);
		updateText = (TextView) findViewById(R.id.update_text);
		// If the package lookup throws, versionName stays null and versionCode stays 0.
		try
		{
			versionName = getVersionName().versionName;
			versionCode = getVersionName().versionCode;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		versionText.setText(getResources().getString(R.string.AboutTask_code) + versionName);

		// Checks for an update as soon as the screen opens, using the same request and message
		// that the update button sends.
		new Thread(new Runnable()
		{
			public void run()
			{
				HttpUtil.AboutTaskPlus about = HttpUtil.aboutTaskPlus(getApplicationContext());
				Message message = new Message();
				message.obj = about;
				message.what = 1;
				handler.sendMessage(message);
			}
		}).start();

		upDateBtn.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View arg0)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						HttpUtil.AboutTaskPlus about = HttpUtil.aboutTaskPlus(getApplicationContext());
						Message message = new Message();
						message.obj = about;
						message.what = 1;
						handler.sendMessage(message);
					}
				}).start();

			}
		});

	}

	/**
	 * Returns the PackageInfo for this app's own package with no extra flags. Callers read
	 * versionName and versionCode from it.
	 */
	public PackageInfo getVersionName() throws Exception
	{
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		return packInfo;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Created while the activity is constructed on the main thread, so every message from the
	 * worker threads is handled on the UI thread.
	 */
	Handler handler = new Handler()//更新UI线程
	{

		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				aboutTaskPlusModel = (HttpUtil.AboutTaskPlus) msg.obj;
				if (aboutTaskPlusModel != null)
				{
					Log.i("TAG", Integer.parseInt(aboutTaskPlusModel.VersioinCode) + "  " + versionCode);
					// The server sends the version code as a string. With an installed code of 12,
					// a server value of "12" shows the up-to-date text, while "13" opens the
					// update dialog. A non-numeric value makes parseInt throw.
					if (Integer.parseInt(aboutTaskPlusModel.VersioinCode) <= versionCode)
					{
						updateText.setText(getResources().getString(R.string.taskreceived_updatenew));
					}
					else
					{
						updateText.setText("当前不是最新版本");

						AlertDialog.Builder builder = new AlertDialog.Builder(AboutTaskPlusActivity.this)
								.setTitle(getResources().getString(R.string.taskreceived_Prompt))
								.setMessage(
										getResources().getString(R.string.taskreceived_newcode) + aboutTaskPlusModel.VersionName + getResources().getString(
												R.string.taskreceived_newcode2));
						builder.setPositiveButton(getResources().getString(R.string.String_ok), new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								progressDialog.setTitle(getResources().getString(R.string.taskreceived_update));
								progressDialog.setMessage(getResources().getString(R.string.taskreceived_updateing));
								progressDialog.setIndeterminate(false);
								progressDialog.setProgress(100);
								progressDialog.setCancelable(true);
								// The server's VersionName is used as the file name under external
								// storage, so externalFile checks it before anything is written.
								downFile(AboutTaskPlusActivity.this, aboutTaskPlusModel.URL, aboutTaskPlusModel.VersionName);
							}
						});
						builder.setNegativeButton(getResources().getString(R.string.String_Cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
						builder.create().show();

					}

				}
				break;
			case 2:
				// The maximum is set in kilobytes so it matches the progress unit. For example,
				// 2,560,000 bytes gives 2500. If the length is unknown, getContentLength is -1 and
				// the division gives 0.
				progressDialog.setMax((int) totalLength / 1024);
				break;
			case 4:
				// Integer division drops partial kilobytes, so 1500 bytes shows as 1.
				progressDialog.setProgress(downedFileLength / 1024);
				break;
			}

		}

	};

	/**
	 * Accumulated by the download thread and read by the handler when it receives what 4.
	 */
	private int downedFileLength = 0;
	long totalLength;

	public void downFile(final Context context, final String url, final String fileName)
	{
		progressDialog.show();

		new Thread()
		{
			public void run()
			{
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				FileOutputStream fileOutputStream = null;
				try
				{
					response = client.execute(get);

					HttpEntity entity = response.getEntity();
					// Read before streaming starts so that message 2 can set the bar's maximum
					// before any progress message arrives.
					totalLength = entity.getContentLength();

					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);

					InputStream is = entity.getContent();
					if (is != null)
					{
						File file = externalFile(fileName);
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = 0;
						// One progress message is posted for each chunk read. A chunk is at most
						// 1024 bytes.
						while ((ch = is.read(buf)) != -1)
						{
							fileOutputStream.write(buf, 0, ch);
							downedFileLength += ch;

							Message message2 = new Message();
							message2.what = 4;
							handler.sendMessage(message2);
						}
					}
					// The stream is opened only when the entity has content, so it is closed only
					// in that case. down is still called either way.
					if (fileOutputStream != null)
					{
						fileOutputStream.flush();
						fileOutputStream.close();
					}
					down(context, fileName);

				}
				catch (ClientProtocolException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Resolves the name against the external storage root and rejects any name whose canonical
	 * path leaves it, such as "../x.apk". The separator is appended so that a root of "/sdcard"
	 * does not also accept "/sdcard2/x.apk".
	 */
	private static File externalFile(String fileName) throws IOException
	{
		File base = Environment.getExternalStorageDirectory();
		File file = new File(base, fileName);
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath))
		{
			throw new IOException("Invalid file name: " + fileName);
		}
		return file;
	}

	/**
	 * Called from the download thread, so it posts to the application's handler. The dialog is
	 * then cancelled and the installer started on the main thread.
	 */
	void down(final Context context, final String fileName)
	{
		TaskPlusApplication.handler.post(new Runnable()
		{
			public void run()
			{
				progressDialog.cancel();
				update(context, fileName);
			}
		});
	}

	/**
	 * Rebuilds the same path that externalFile produced and opens it with the APK MIME type, so
	 * the system package installer handles it.
	 */
	void update(Context context, String fileName)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), fileName)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);

	}

}
