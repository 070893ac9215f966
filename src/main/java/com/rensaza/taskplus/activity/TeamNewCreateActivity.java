/*
 * Builds a team in two flows that share the fields size, time, teamName and hasPicture across
 * listeners, handler and worker threads. Slot 0 of the size options is the free edition; the paid
 * slots and durations come from TeamStandard data fetched in the background. The free flow
 * replaces the layout with a second page for a picture and description, then calls
 * HttpUtil.CreateTeam, stores the team locally and uploads the picture. The paid flow asks
 * HttpUtil.getCreateOrder for an order and passes it to TeamNewUpgradeActivity.showAlipay. Every
 * network call posts its outcome to handler, which also re-enables the button that started it.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.model.TeamResult;
import com.rensaza.taskplus.model.TeamStandard;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.HttpUtil.CreateOrder;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 创建团队。第一页（activity_create_team）填团队名称并选择版本：免费版直接进入第二页
 * （activity_create_team2：团队头像、说明），点“创建团队”用 CreateTeam 创建；付费版（规模 × 时长，
 * 价格来自 TeamStandard）先向服务器下订单，再进入支付页，团队在订单支付后才会生成。
 */
public class TeamNewCreateActivity extends Activity {

	// 启动到相机的请求码
	public static final int REQUEST_CAMERA = 100;
	// 启动到相册的请求码
	public static final int REQUEST_GALLERY = 101;
	// 切完图，返回的请求码
	public static final int REQUEST_PHOTO = 102;

	EditText teamNameEdit;
	/**
	 * Slot 0 is the free edition and slots 1 to 4 map to Scales[0..3]; a slot without a matching
	 * scale is hidden.
	 */
	TextView[] sizeTexts = new TextView[5];
	/**
	 * Mapped one-to-one onto Durations and shown only while a paid size is selected.
	 */
	TextView[] timeTexts = new TextView[4];
	TextView endTimeText;
	LinearLayout endTimeLL;
	TextView presentPrice;
	TextView teamTime;
	LinearLayout payLL;

	/**
	 * These second-page views stay null until showSecondStep inflates activity_create_team2.
	 */
	ImageView pictureImage;
	TextView createNameText;
	EditText explainEdit;
	Button createBtn;

	/**
	 * Null until the background fetch succeeds; if it never does, only the free option is offered.
	 */
	TeamStandard standard;
	/** 选中的规模：0 为免费版，1-4 对应 Scales[0..3] */
	int size = 0;
	/** 选中的时长，对应 Durations[0..3] */
	int time = 0;
	/**
	 * Captured on the first page when the pay row is tapped, then reused by the second page and
	 * the create thread.
	 */
	String teamName;
	/** 选过团队头像（teamcreate.jpg）才上传 */
	boolean hasPicture = false;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/M/d", Locale.getDefault());

	/**
	 * 1：取到价格标准；2：CreateTeam 的结果（obj 为 TeamResult，可能为 null）；3：下订单的结果（obj 为 CreateOrder，可能为 null）。
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				standard = (TeamStandard) msg.obj;
				showStandard();
				break;
			case 2:
				// Re-enabled whatever the outcome, so the user can retry after a failure.
				createBtn.setEnabled(true);
				TeamResult result = (TeamResult) msg.obj;
				if (result == null) {
					Toast.makeText(TeamNewCreateActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				} else if (result.Code == 0 && result.Data != null) {
					// Success requires both Code 0 and a Data team; RESULT_OK only matters to a
					// caller that used startActivityForResult.
					setResult(RESULT_OK);
					finish();
				} else {
					// Any other outcome, including Code 0 without Data, shows a fixed message
					// instead of the server's text.
					Toast.makeText(TeamNewCreateActivity.this, getResources().getString(R.string.createteam_createteammax), Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				// Re-enabled before the order is checked, so a failed request can be retried.
				payLL.setEnabled(true);
				CreateOrder order = (CreateOrder) msg.obj;
				if (order == null) {
					Toast.makeText(TeamNewCreateActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				} else if (order.Code == 0 && order.Data != null) {
					// Only an order with Code 0 and Data moves on to payment; no team is created
					// at this point.
					TeamNewUpgradeActivity.showAlipay(TeamNewCreateActivity.this, order.Data, 0);
				} else {
					// Here the server's own Message is shown, unlike the create failure in case 2.
					Toast.makeText(TeamNewCreateActivity.this, order.Message, Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.createteam_createteam));
		setContentView(R.layout.activity_create_team);
		teamNameEdit = (EditText) findViewById(R.id.team_name_edtext);
		sizeTexts[0] = (TextView) findViewById(R.id.teamsize_one_text);
		sizeTexts[1] = (TextView) findViewById(R.id.teamsize_two_text);
		sizeTexts[2] = (TextView) findViewById(R.id.teamsize_three_text);
		sizeTexts[3] = (TextView) findViewById(R.id.teamsize_four_text);
		sizeTexts[4] = (TextView) findViewById(R.id.teamsize_five_text);
		timeTexts[0] = (TextView) findViewById(R.id.teamtime_one_text);
		timeTexts[1] = (TextView) findViewById(R.id.teamtime_two_text);
		timeTexts[2] = (TextView) findViewById(R.id.teamtime_three_text);
		timeTexts[3] = (TextView) findViewById(R.id.teamtime_four_text);
		endTimeText = (TextView) findViewById(R.id.team_create_endtime);
		endTimeLL = (LinearLayout) findViewById(R.id.team_create_endtime_ll);
		presentPrice = (TextView) findViewById(R.id.team_PresentPrice);
		teamTime = (TextView) findViewById(R.id.team_time);
		payLL = (LinearLayout) findViewById(R.id.vip_alipay_layout);

		// index is copied into a final local because the listener runs later and needs this
		// iteration's value.
		for (int i = 0; i < sizeTexts.length; i++) {
			final int index = i;
			sizeTexts[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only visible options can be tapped, and paid ones become visible only after
					// standard loads, so size turns nonzero only once standard exists.
					size = index;
					showStandard();
				}
			});
		}
		for (int i = 0; i < timeTexts.length; i++) {
			final int index = i;
			timeTexts[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// time is kept when switching sizes, so going back to a paid size restores the
					// last duration chosen.
					time = index;
					showStandard();
				}
			});
		}
		payLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				teamName = teamNameEdit.getText().toString().trim();
				if (teamName.equals("")) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.teamEdit_teamnoname), Toast.LENGTH_SHORT).show();
					return;
				}
				if (size == 0) {
					// 免费版：下一步填头像和说明
					showSecondStep();
				} else {
					// The paid flow checks the connection here; the free flow checks it only when
					// the create button is tapped.
					if (!HttpUtil.isNetWork(getApplicationContext())) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
						return;
					}
					// Disabled to block a second order while one is in flight; handler case 3
					// enables it again.
					payLL.setEnabled(false);
					// Size slot n maps to Scales[n - 1]; for example, size 2 with time 1 orders
					// Scales[1] members for Durations[1] months.
					final int scale = standard.Scales[size - 1];
					final int duration = standard.Durations[time];
					new Thread(new Runnable() {
						public void run() {
							CreateOrder order = HttpUtil.getCreateOrder(scale, duration, teamName, getApplicationContext());
							Message message = new Message();
							message.what = 3;
							message.obj = order;
							handler.sendMessage(message);
						}
					}).start();
				}
			}
		});
		// Draws the free-only state before the price data arrives; with size 0 this never reads
		// standard.
		showStandard();
		// 价格标准
		new Thread(new Runnable() {
			public void run() {
				TeamStandard teamStandard = HttpUtil.getTeamStandard(getApplicationContext());
				// On failure no message is sent, so the paid options simply never appear.
				if (teamStandard != null) {
					Message message = new Message();
					message.what = 1;
					message.obj = teamStandard;
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * 画出版本选择：免费版一直可选；付费的规模和时长只在取到价格标准后显示。选中的一项为蓝色。
	 */
	private void showStandard() {
		sizeTexts[0].setText(getResources().getString(R.string.createteam_taskplus));
		for (int i = 1; i < sizeTexts.length; i++) {
			// Paid slot i needs Scales[i - 1]; with three scales, slot 4 stays hidden.
			if (standard != null && standard.Scales != null && i - 1 < standard.Scales.length) {
				sizeTexts[i].setText(standard.Scales[i - 1] + getResources().getString(R.string.createteam_member));
				sizeTexts[i].setVisibility(View.VISIBLE);
			} else {
				sizeTexts[i].setVisibility(View.GONE);
			}
		}
		for (int i = 0; i < timeTexts.length; i++) {
			// size is tested first, so while standard is still null the && stops before
			// standard.Durations is read.
			if (size != 0 && standard.Durations != null && i < standard.Durations.length) {
				timeTexts[i].setText(standard.Durations[i] + getResources().getString(R.string.createteam_moth));
				timeTexts[i].setVisibility(View.VISIBLE);
			} else {
				timeTexts[i].setVisibility(View.GONE);
			}
			// Colours are set even on hidden options, and time keeps its index while the free
			// edition is selected.
			timeTexts[i].setTextColor(getResources().getColor(i == time ? R.color.blue : R.color.textgray));
		}
		for (int i = 0; i < sizeTexts.length; i++) {
			sizeTexts[i].setTextColor(getResources().getColor(i == size ? R.color.blue : R.color.textgray));
		}
		if (size == 0) {
			endTimeLL.setVisibility(View.GONE);
			presentPrice.setText(String.format(Locale.getDefault(), "¥%.2f", 0.0));
			teamTime.setText(getResources().getString(R.string.createteam_timemax));
		} else {
			int scale = standard.Scales[size - 1];
			int duration = standard.Durations[time];
			// 价格表里有这一档就用表里的价格，否则按单价计算
			double price = standard.UnitPrice * scale * duration;
			// Example: UnitPrice 2.0, scale 10 and duration 3 give 60.00, unless a StandardPrices
			// entry has Scale 10 and Duration 3. The loop does not break, so the last matching
			// entry wins.
			if (standard.StandardPrices != null) {
				for (TeamStandard.StandardPrice standardPrice : standard.StandardPrices) {
					// Scale and Duration are boxed; the null checks come first so that unboxing
					// them for == cannot throw.
					if (standardPrice.Scale != null && standardPrice.Scale == scale
							&& standardPrice.Duration != null && standardPrice.Duration == duration) {
						price = standardPrice.Price;
					}
				}
			}
			presentPrice.setText(String.format(Locale.getDefault(), "¥%.2f", price));
			teamTime.setText(duration + getResources().getString(R.string.createteam_moth));
			// The end date is today plus duration calendar months, for example three months ahead
			// when duration is 3.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MONTH, duration);
			endTimeText.setText(dateFormat.format(calendar.getTime()));
			endTimeLL.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 第二页：团队头像和说明，“创建团队”调用 CreateTeam。
	 */
	private void showSecondStep() {
		// Replaces the whole first page. Its views remain in fields but are no longer shown, and
		// the home arrow finishes the activity instead of returning to page one.
		setContentView(R.layout.activity_create_team2);
		pictureImage = (ImageView) findViewById(R.id.create_team_upload_picture_image);
		createNameText = (TextView) findViewById(R.id.create_team_name);
		explainEdit = (EditText) findViewById(R.id.create_team_explain);
		createBtn = (Button) findViewById(R.id.create_team_next_step);
		// The name chosen on page one is displayed here and cannot be edited.
		createNameText.setText(teamName);
		pictureImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] items = new String[] {
						getResources().getString(R.string.ProfileDetail_Photograph),
						getResources().getString(R.string.ProfileDetail_Photo) };
				new AlertDialog.Builder(TeamNewCreateActivity.this)
						.setTitle(getResources().getString(R.string.ProfileDetail_setimage))
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Ensures the avatar directory exists before the camera writes
								// temp.png or the crop saves into it.
								AvatarUtil.createPath();
								Intent intent;
								// Item 0 opens the camera; item 1 opens the gallery.
								if (which == 0) {
									intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera writes the full photo to temp.png, which
									// onActivityResult then sends to cropping.
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(AvatarUtil.AVATAR_PATH + "/temp.png")));
									startActivityForResult(intent, REQUEST_CAMERA);
								} else {
									intent = new Intent(Intent.ACTION_PICK);
									intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
									startActivityForResult(intent, REQUEST_GALLERY);
								}
							}
						}).setNegativeButton(getResources().getString(R.string.String_Cancel), null)
						.create().show();
			}
		});
		createBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!HttpUtil.isNetWork(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
					return;
				}
				// Disabled until handler case 2, which blocks a second create while one is
				// running.
				createBtn.setEnabled(false);
				final String description = explainEdit.getText().toString().trim();
				new Thread(new Runnable() {
					public void run() {
						TeamResult result = HttpUtil.CreateTeam(getApplicationContext(), teamName, description);
						// Local saving and the picture upload happen only on success, but the
						// result is posted in every case, including null.
						if (result != null && result.Code == 0 && result.Data != null) {
							Team team = result.Data;
							// AboutMe is set to the current account id before the team is stored
							// in the local database.
							team.AboutMe = DataHelper.get(getApplicationContext()).getAccount().getAccountId() + "";
							try {
								DataHelper.get(getApplicationContext()).getTeamDao().createOrUpdate(team);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							// Skipped unless a crop finished. When the upload returns 0, the
							// cropped picture is also saved as "team" plus the new id, the name
							// TeamAddListActivity loads from.
							if (hasPicture && HttpUtil.uploadTeamFile(team.TeamId + "", getApplicationContext()) == 0) {
								AvatarUtil.saveBitmap("team" + team.TeamId, AvatarUtil.getTeamAvatar(getApplicationContext(), "teamcreate"));
							}
						}
						Message message = new Message();
						message.what = 2;
						message.obj = result;
						handler.sendMessage(message);
					}
				}).start();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request continues only on RESULT_OK; a cancelled camera, gallery pick or crop
		// leaves the picture unchanged.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			cropPhoto(Uri.fromFile(new File(AvatarUtil.AVATAR_PATH + "/temp.png")));
		} else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
			// The picked image arrives as the result's data URI; if there is none, nothing is
			// cropped.
			if (data.getData() != null) {
				cropPhoto(data.getData());
			}
		} else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
			// Set only after a crop completes, so the create thread never uploads teamcreate
			// unless a new crop finished on this screen.
			hasPicture = true;
			BitmapDrawable picture = new BitmapDrawable(ConfigureUtil.toRoundCorner(
					AvatarUtil.getTeamAvatar(getApplicationContext(), "teamcreate"), 15));
			pictureImage.setBackgroundDrawable(picture);
		}
	}

	/**
	 * 系统切图，1:1，200×200，存到 teamcreate.jpg（uploadTeamFile 上传的文件）。
	 */
	public void cropPhoto(Uri uri) {
		// The cropped image is written to the output file, not returned in the intent;
		// onActivityResult receives REQUEST_PHOTO when the crop is done.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("noFaceDetection", true);
		// Saved in the same directory as temp.png, under the name that getTeamAvatar reads back as
		// "teamcreate".
		intent.putExtra("output", Uri.parse("file:///" + AvatarUtil.AVATAR_PATH + "/" + "teamcreate.jpg"));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, REQUEST_PHOTO);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Home closes the whole activity, even from the second page.
		return true;
	}
}
