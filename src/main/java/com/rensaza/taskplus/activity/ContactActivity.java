/*
 * Shows one team member's profile from the local database, selected by the "Id" and "teamId"
 * string extras, while a worker thread refreshes that row from the server. Click listeners open
 * the member's task history, the detail screen, task creation with this member preset as receiver,
 * and an image viewer for the avatar. Note editing and deletion call the server on worker threads.
 * Those threads post results through the static handler, which onCreate replaces with a
 * main-looper handler that reads the message what codes 2, 3, 5 and 6. Crop results are written
 * into the avatar folder, and the avatar is then reloaded.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.File;
import java.sql.SQLException;

public class ContactActivity extends Activity {

	public static final int RESULT_DELETE = 2;

	/**
	 * Request codes checked in onActivityResult: camera and gallery results go to cropPhoto, and
	 * REQUEST_PHOTO marks the finished crop.
	 */
	public static final int REQUEST_CAMERA = 100;
	public static final int REQUEST_GALLERY = 101;
	public static final int REQUEST_PHOTO = 102;
	/**
	 * Static so worker threads can reach it. Each onCreate overwrites it, so messages reach the
	 * most recently created instance of this screen.
	 */
	public static Handler handler = new Handler();

	TextView fullnameView;
	TextView accountView;// 用戶賬號
	TextView emailView;
	TextView noteView;// 好友昵稱
	TextView sendTaskBtn;// 發送任務按鈕

	LinearLayout expansion;// 任务伸缩
	LinearLayout detailLL;
	LinearLayout delButton;// 刪除好友
	LinearLayout noteLayout;// 好友昵稱

	ImageView avatarBadge;
	ImageView avatarBadgeDown;

	/**
	 * Row matching both contactid and teamId, read once in onCreate; the listeners and onResume
	 * all read from it.
	 */
	private TeamMember contact;
	private boolean isModified = false;
	/**
	 * Filled by handler message 3: for example, 7 completed of a total of 10 gives flish 7 and
	 * noFlish 3.
	 */
	int flish = 0;
	int noFlish = 0;
	/**
	 * Parsed from the string extras; both values together form the lookup key for every query on
	 * the member table here.
	 */
	int contactid = 0;
	int teamId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_contact);
		getActionBar().setTitle(getResources().getString(R.string.Contact));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Both extras arrive as strings; a missing or non-numeric value throws here, before any
		// view is set up.
		contactid = Integer.parseInt(getIntent().getExtras().getString("Id"));
		teamId = Integer.parseInt(getIntent().getExtras().getString("teamId"));
		// 獲取網絡數據
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread. A null result leaves the local row unchanged, and the
				// read below does not wait for this thread to finish.
				TeamMember serverMember = HttpUtil.getMember(
						ContactActivity.this, teamId, contactid);
				if (serverMember != null) {
					try {
						TeamMember localMember = DataHelper.get(
								getApplicationContext()).getTeamMemberDao()
								.queryBuilder().where()
								.eq("MemberId", contactid).and()
								.eq("TeamId", teamId).queryForFirst();
						// Updates an existing row and inserts otherwise, so repeated visits
						// refresh the row rather than adding a copy.
						if (localMember != null) {
							DataHelper.get(getApplicationContext())
									.getTeamMemberDao().update(serverMember);
						} else {
							DataHelper.get(getApplicationContext())
									.getTeamMemberDao().create(serverMember);
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}

				}
			}

		}).start();
		try {
			contact = DataHelper
					.get(getApplicationContext())
					.getTeamMemberDao()
					.queryBuilder()
					.where()
					.eq("MemberId",
							contactid)
					.and()
					.eq("TeamId",
							teamId).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// 初始化頭部信息
		accountView = (TextView) findViewById(R.id.contact_account_text);

		// 初始化控件
		sendTaskBtn = (TextView) findViewById(R.id.contact_sendTask_image);
		fullnameView = (TextView) findViewById(R.id.contact_fullname_text);
		expansion = (LinearLayout) findViewById(R.id.contact_expansion);
		detailLL = (LinearLayout) findViewById(R.id.contact_detail_ll);
		emailView = (TextView) findViewById(R.id.contact_email_text);
		delButton = (LinearLayout) findViewById(R.id.contact_del_btn);
		// Hidden here; deletion is reached through the options menu, which onCreateOptionsMenu
		// adds only under its creator check.
		delButton.setVisibility(View.GONE);
		noteLayout = (LinearLayout) findViewById(R.id.contact_note_ll);
		noteView = (TextView) findViewById(R.id.contact_note_text);

		noteView.setText(contact.MemberNote);

		// Editing requires a network connection and is allowed when the viewer is this member or
		// matches the "CreatorId" int extra. Any other viewer gets the Contact_Right toast.
		noteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (HttpUtil.isNetWork(getApplicationContext())) {
					if (contactid == DataHelper.get(getApplicationContext())
							.getAccount().getAccountId()) {
						setNote();
					} else if (getIntent().getIntExtra("CreatorId", 0) == DataHelper
							.get(getApplicationContext()).getAccount()
							.getAccountId()) {
						setNote();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.Contact_Right),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.String_network),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Opens the member's task list, passing MemberId as the string extra "accountid"; without
		// a network connection it only shows a toast.
		expansion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (HttpUtil.isNetWork(getApplicationContext())) {
					Intent intent = new Intent(ContactActivity.this,
							TaskCompletedActivity2.class);
					intent.putExtra("accountid", contact.MemberId + "");
					ContactActivity.this.startActivity(intent);
				} else {
					Toast.makeText(
							getBaseContext(),
							getResources().getString(
									R.string.String_network),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		detailLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Forwards the same two string extras so ContactDetailActivity can run the same
				// two-column lookup.
				Intent in = new Intent(ContactActivity.this,
						ContactDetailActivity.class);
				in.putExtra("Id", getIntent().getStringExtra("Id"));
				in.putExtra("teamId", getIntent().getExtras().getString("teamId"));
				startActivity(in);
			}
		});

		// Confirms and then calls getDelMember on a worker thread. Only a Code of 200 leads to
		// removing the local row and posting message 5. The handler then decides the toast and
		// closing by checking the code again.
		delButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ContactActivity.this)
						.setTitle(getResources().getString(
								R.string.taskreceived_Prompt))
						.setMessage(
								getResources().getString(
										R.string.Contact_delete));
				builder.setPositiveButton(
						getResources().getString(R.string.String_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new Thread(new Runnable() {

									@Override
									public void run() {
										HttpUtil.AccountImage code = HttpUtil
												.getDelMember(
														getApplicationContext(),
														teamId,
														contact.MemberId);
										if (code.Code == 200) {

											try {
												TeamMember localMember = DataHelper
														.get(getApplicationContext())
														.getTeamMemberDao()
														.queryBuilder()
														.where()
														.eq("TeamId", teamId)
														.and()
														.eq("MemberId",
																contact.MemberId)
														.queryForFirst();
												if (localMember != null) {
													DataHelper
															.get(getApplicationContext())
															.getTeamMemberDao()
															.delete(localMember);
												}
											} catch (SQLException e1) {
												e1.printStackTrace();
											}

											// Posting the result hands it to the main looper,
											// where toasts and finish() run.
											Message message = new Message();
											message.what = 5;
											message.obj = code;
											handler.sendMessage(message);
										}
									}
								}).start();
							}
						});
				builder.setNegativeButton(
						getResources().getString(R.string.String_Cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				builder.create().show();
			}
		});

		// When the contact is not the signed-in account, the receiver is preset as "id:name", for
		// example member 42 gives "42:" followed by FullName. The empty branch leaves it unset for
		// oneself. The team id is always forwarded.
		sendTaskBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ContactActivity.this,
						TaskCreateActivity.class);
				if (contact.MemberId == DataHelper
						.get(getApplicationContext()).getAccount()
						.getAccountId()) {
				} else {
					intent.putExtra(
							"contact_receiver",
							contact.MemberId + ":"
									+ contact.FullName);
				}

				intent.putExtra("teamId", getIntent().getExtras()
						.getString("teamId"));
				ContactActivity.this.startActivity(intent);
			}
		});
		avatarBadge = (ImageView) findViewById(R.id.contact_avatar);
		avatarBadgeDown = (ImageView) findViewById(R.id.contact_avatar_down);

		// Either branch of the conditional yields the member id as text, for example 42 becomes
		// "42", which AvatarUtil uses to pick the image.
		avatarBadge.setImageBitmap(AvatarUtil.getAvatar(
				ContactActivity.this.getApplicationContext(), contact.MemberId
						+ "" == "" ? "" : contact.MemberId
						+ ""));

		// Swaps the ring drawable behind the avatar on press and release. Returning false leaves
		// the event unconsumed, so the click listener below still fires.
		avatarBadge.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 按下动作
					avatarBadgeDown.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_cicle_hui_84));
					break;
				case MotionEvent.ACTION_UP:
					avatarBadgeDown.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.shape_cicle_null_84));
					break;
				}
				return false;

			}
		});

		avatarBadge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Creates the avatar folder if needed. It then views this member's "<id>.jpg" in
				// that folder, or the shared "avatar.jpg" there when that file is absent.
				File filedir = new File(AvatarUtil.AVATAR_PATH);
				if (!filedir.exists()) {
					filedir.mkdirs();
				}

				File file = new File(AvatarUtil.AVATAR_PATH + "/"
						+ contact.MemberId + ".jpg");
				if (file.exists()) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setDataAndType(Uri.fromFile(file), "image/*");
					startActivity(it);
				} else {
					file = new File(AvatarUtil.AVATAR_PATH + "/"
							+ "avatar.jpg");
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setDataAndType(Uri.fromFile(file), "image/*");
					startActivity(it);
				}
			}
		});

		// Bound to the main looper so that toasts, text changes and finish() triggered by worker
		// messages run on the UI thread.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				HttpUtil.Expansion expansion;
				String info;
				HttpUtil.AccountImage code;

				switch (msg.what) {

				// Only shows the modification toast; the string payload is read but not displayed.
				case 2:
					info = (String) msg.obj;
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.Contact_Modifyok),
							Toast.LENGTH_SHORT).show();
					break;
				case 3:
					expansion = (HttpUtil.Expansion) msg.obj;
					flish = expansion.CompletedNumber;
					noFlish = expansion.TaskTotal - expansion.CompletedNumber;
					break;
				case 5:
					code = (HttpUtil.AccountImage) msg.obj;
					// Code 0 shows the success toast, deletes contact from the local table and
					// closes the screen. Any other code keeps the screen open with the failure
					// toast.
					if (code.Code == 0) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.Contact_deleteok),
								Toast.LENGTH_SHORT).show();
						try {
							DataHelper.get(getApplicationContext())
									.getTeamMemberDao().delete(contact);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						finish();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.Contact_deletenook),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 6:
					// Sent by setNote's worker after the server returned 0 and the note was saved
					// locally.
					String note = (String) msg.obj;
					noteView.setText(note);

					Toast.makeText(
							getApplicationContext(),
							getResources().getString(
									R.string.Contact_Modifyok),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	/**
	 * Prefills a dialog with the current note. On OK, a text of 20 or more characters sets an
	 * error on the field, and an unchanged text does nothing. Otherwise a worker sends the note
	 * with setNoteMember; on result 0 it stores the note in contact, updates the row and posts
	 * message 6.
	 */
	private void setNote() {
		final EditText noteText = new EditText(ContactActivity.this);
		noteText.setText(contact.MemberNote);
		AlertDialog dialog = new AlertDialog.Builder(ContactActivity.this)
				.setTitle(getResources().getString(R.string.Contact_membernote))
				.setView(noteText)
				.setPositiveButton(getResources().getString(R.string.String_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								// Length rule: 19 characters pass, 20 are rejected.
								if (noteText.getText().toString().length() < 20) {
									if (!noteView
											.getText()
											.toString()
											.equals((noteText.getText().toString()))) {
										new Thread(
												new Runnable() {
													@Override
													public void run() {
														String str = noteText.getText().toString();
														int code = HttpUtil
																.setNoteMember(
																		getApplicationContext(),
																		contactid,
																		noteText.getText()
																				.toString(),
																		teamId);
														if (code == 0) {
															try {
																contact.MemberNote = str;
																DataHelper
																		.get(getApplicationContext())
																		.getTeamMemberDao()
																		.update(contact);
															} catch (SQLException e) {
																e.printStackTrace();
															}
															Message msg = new Message();
															msg.obj = str;
															msg.what = 6;
															handler.sendMessage(msg);
														}
													}
												}).start();
									}
								} else {
									noteText.setError(getResources()
											.getString(
													R.string.Contact_notetext));
								}
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.String_Cancel), null)
				.create();
		dialog.show();
	}

	/**
	 * Runs on every return to the screen, but only redisplays the contact read in onCreate, so
	 * changes written later by the worker thread do not appear here.
	 */
	@Override
	protected void onResume() {
		if (contact.MemberNote != null && !contact.MemberNote.equals("")) {
			fullnameView.setText(contact.FullName);
		} else {
			fullnameView.setText(contact.FullName);
		}
		// Produces a label such as "(ID:42)".
		accountView.setText("(" + "ID:"
				+ contact.MemberId + ")");
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 團隊並且團隊是自己創建團隊才可刪除
		if (getIntent().getIntExtra("CreatorId", 0) == DataHelper
				.get(getApplicationContext()).getAccount()
				.getAccountId()
				&& contactid != DataHelper.get(getApplicationContext())
						.getAccount().getAccountId()) {
			// The second check also keeps the creator from deleting their own entry; in other
			// cases the menu is left as the superclass builds it.
			getMenuInflater().inflate(R.menu.team_member, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 点击顶部返回键
			finish();
			break;
		// Same confirmation and worker flow as the delete button, but here the worker continues
		// only when getDelMember returns Code 0, the value the handler's success branch expects.
		case R.id.action_team_member_delete:
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ContactActivity.this)
					.setTitle(
							getResources().getString(
									R.string.taskreceived_Prompt))
					.setMessage(
							getResources()
									.getString(R.string.Contact_delete));
			builder.setPositiveButton(
					getResources().getString(R.string.String_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new Thread(new Runnable() {

								@Override
								public void run() {
									Log.i("ContactActvity","团队ID" + teamId);
									HttpUtil.AccountImage code = HttpUtil
											.getDelMember(
													getApplicationContext(),
													teamId, contact.MemberId);
									if (code.Code == 0) {

										try {
											TeamMember localMember = DataHelper
													.get(getApplicationContext())
													.getTeamMemberDao()
													.queryBuilder()
													.where()
													.eq("TeamId", teamId)
													.and()
													.eq("MemberId",
															contact.MemberId)
													.queryForFirst();
											if (localMember != null) {
												DataHelper
														.get(getApplicationContext())
														.getTeamMemberDao()
														.delete(localMember);
											}
										} catch (SQLException e1) {
											e1.printStackTrace();
										}

										Message message = new Message();
										message.what = 5;
										message.obj = code;
										handler.sendMessage(message);
									}
								}
							}).start();
						}
					});
			builder.setNegativeButton(
					getResources().getString(R.string.String_Cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
			break;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera and gallery picks are passed to cropPhoto. REQUEST_PHOTO is the crop result,
		// after which the avatar is read again from disk. Results other than RESULT_OK are
		// ignored.
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) { // 拍照上传
			Uri uri = data.getData();
			cropPhoto(uri);
		} else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) { // 从相册中选择
			Uri uri = data.getData();
			cropPhoto(uri);

		} else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
			avatarBadge.setImageBitmap(AvatarUtil.getAvatar(getApplicationContext(), contact.MemberId+""));

		}
	}

	/*****************************************************
	 * 裁剪照片
	 * 
	 * @param uri
	 */
	public void cropPhoto(Uri uri) {

		// Asks an external crop activity to write a PNG to a file named after the member and
		// return under REQUEST_PHOTO.
		Log.v("Profile", uri.toString());
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1); // 这两项为裁剪框的比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200); // 返回数据的时候的大小。
		intent.putExtra("outputY", 200);
		intent.putExtra("noFaceDetection", true);

		// Output path is the avatar folder plus "<id>.png", for example member 42 gives
		// ".../42.png".
		intent.putExtra("output", Uri.parse("file:///"
				+ AvatarUtil.AVATAR_PATH + "/"
				+ contact.MemberId + ".png"));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		startActivityForResult(intent, REQUEST_PHOTO);
	}

	/**
	 * Reads the signed-in account from DataHelper on every call; nothing is cached.
	 */
	public Account getCurrentUser() {
		return DataHelper.get(getApplicationContext()).getAccount();
	}
}
