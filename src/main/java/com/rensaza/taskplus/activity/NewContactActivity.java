/*
 * Shows one team member's profile, loaded from the local database by the "Id" and "teamId" intent
 * extras. From it the user can open the avatar, view completed tasks, start a task for the member,
 * edit the member's note and position, or remove the member from the team. Edits and removal run
 * on background threads that call HttpUtil and, on success, update the local TeamMember row. They
 * then post a message to the static handler, which shows a toast and updates the views on the main
 * thread. onCreate also refreshes the stored row from the server in the background, but it does
 * not rebind the views with the fetched data.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.ui.CircularImage;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.File;
import java.sql.SQLException;

public class NewContactActivity extends Activity implements View.OnClickListener {

	/**
	 * Row loaded in onCreate and read by every click handler and dialog. setNote and setposition
	 * change its MemberNote or Position in place before writing it back through the DAO. If the
	 * query finds no row, the activity finishes before any listener can use it.
	 */
	private TeamMember contact;

	CircularImage teamAvatar;
	TextView teamContactName;
	TextView teamContactId;
	TextView teamContactEmial;
	TextView teamContactPhone;
	TextView teamContactOrg;
	TextView teamContactAddress;

	TextView nameNote;
	TextView position;

	TextView senTask;
	TextView delete;

	LinearLayout performanceLL;
	LinearLayout nameNoteLL;
	LinearLayout positionLL;

	LinearLayout deleteView1;
	LinearLayout deleteView2;

	/**
	 * Parsed from the string extras in onCreate and read by the worker threads, which capture them
	 * through the activity instance.
	 */
	int contactid = 0;
	int teamId = 0;

	/**
	 * Static, and replaced in onCreate with a handler bound to the main looper. Worker threads
	 * post to whatever instance this field holds when they send.
	 */
	public static Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message codes: 2 only toasts success. 5 carries the removal result. 6 and 7
				// carry the new note or position text to display.
				switch (msg.what) {
				case 2:
					@SuppressWarnings("unused")
					String uploadFileString = (String) msg.obj;
					Toast.makeText(
							getApplicationContext(),
							getResources().getString(R.string.Contact_Modifyok),
							Toast.LENGTH_SHORT).show();
					break;
				case 5:
					HttpUtil.AccountImage code = (HttpUtil.AccountImage) msg.obj;
					// Removes the local row again by the in-memory contact and closes the screen.
					if (code.Code == 0) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(R.string.Contact_deleteok),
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
								getResources().getString(R.string.Contact_deletenook),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 6:
					String Note = (String) msg.obj;
					// Runs on the main thread, so the TextView can be touched here rather than in
					// the worker that produced the text.
					nameNote.setText(Note);
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.Contact_Modifyok),
							Toast.LENGTH_SHORT).show();

					break;
				case 7:
					String position1 = (String) msg.obj;
					position.setText(position1);
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.Contact_Modifyok),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		// The layout must be set before initiview looks up its views.
		setContentView(R.layout.activity_new_contact2);
		initiview();

		// Both extras are expected as decimal strings. A missing or non-numeric value makes
		// parseInt throw, so callers must always supply them.
		contactid = Integer.parseInt(getIntent().getExtras().getString("Id"));
		teamId = Integer.parseInt(getIntent().getExtras().getString("teamId"));

		try {
			// Filters on both MemberId and TeamId, because the same member can have a row in
			// several teams. queryForFirst yields null when no row matches.
			contact = DataHelper
					.get(getApplicationContext())
					.getTeamMemberDao()
					.queryBuilder().where().eq("MemberId", contactid).and()
					.eq("TeamId", teamId).queryForFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// No stored row for the pair (e.g. the member was just dropped by a team sync): nothing to show.
		if (contact == null) {
			finish();
			return;
		}

		// The own account cannot be removed from the team
		if (DataHelper.get(getApplicationContext()).getAccount().getAccountId() == contact.MemberId) {
			delete.setVisibility(View.GONE);
			deleteView1.setVisibility(View.GONE);
			deleteView2.setVisibility(View.GONE);
		}

		// The avatar is looked up by the member id as a string.
		teamAvatar.setImageBitmap(AvatarUtil.getAvatar(getApplicationContext(),
				"" + contact.MemberId == null ? "" : "" + contact.MemberId));

		if (contact.MemberNote != null && !contact.MemberNote.equals("")) {
			teamContactName.setText( contact.FullName );
		} else {
			teamContactName.setText(contact.FullName);
		}

		// For member 42 this shows "(ID:42)".
		teamContactId.setText("(ID:" + contact.MemberId + ")");
		// Null fields are skipped, so the layout's default text stays in place.
		if (contact.Email != null)
			teamContactEmial.setText(contact.Email);
		if (contact.Phone != null)
			teamContactPhone.setText(contact.Phone);
		if (contact.Organization != null) {
			teamContactOrg.setText(contact.Organization);
		}
		if (contact.Address != null)
			teamContactAddress.setText(contact.Address);

		if (contact.MemberNote != null)
			nameNote.setText(contact.MemberNote);
		if (contact.Position != null)
			position.setText(contact.Position);

		// Background refresh: fetches the member from the server, then updates the stored row if
		// one exists for the pair, or creates it otherwise. Neither the views nor the contact
		// field change. A later note or position save therefore writes the older in-memory copy,
		// with only the edited field changed.
		new Thread(new Runnable() {

			@Override
			public void run() {
				TeamMember tm = HttpUtil.getMember(NewContactActivity.this,
						teamId, contactid);
				if (tm != null) {
					TeamMember TMe;
					try {
						TMe = DataHelper
								.get(getApplicationContext())
								.getTeamMemberDao()
								.queryBuilder().where()
								.eq("MemberId", contactid).and()
								.eq("TeamId", teamId)
								.queryForFirst();
						if (TMe != null) {
							DataHelper.get(getApplicationContext())
									.getTeamMemberDao().update(tm);
						} else
							DataHelper.get(getApplicationContext())
									.getTeamMemberDao().create(tm);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	/**
	 * Binds every view field and registers this activity as the click listener. It must run after
	 * setContentView and before onCreate fills the views.
	 */
	private void initiview() {

		teamAvatar = (CircularImage) findViewById(R.id.team_profile_new_avatar);
		teamAvatar.setOnClickListener(this);
		teamContactName = (TextView) findViewById(R.id.team_profile_new_name);
		teamContactId = (TextView) findViewById(R.id.team_profile_new_id);
		teamContactEmial = (TextView) findViewById(R.id.team_profile_emial_text);
		teamContactPhone = (TextView) findViewById(R.id.team_profile_phone_text);
		teamContactOrg = (TextView) findViewById(R.id.team_profile_org_text);
		teamContactAddress = (TextView) findViewById(R.id.team_profile_address_text);

		performanceLL = (LinearLayout) findViewById(R.id.team_profile_new_performance);
		performanceLL.setOnClickListener(this);

		nameNoteLL = (LinearLayout) findViewById(R.id.team_profile_namenote_ll);
		nameNoteLL.setOnClickListener(this);
		nameNote = (TextView) findViewById(R.id.team_profile_namenote_text);

		positionLL = (LinearLayout) findViewById(R.id.team_profile_Position_ll);
		positionLL.setOnClickListener(this);
		position = (TextView) findViewById(R.id.team_profile_Position_text);

		senTask = (TextView) findViewById(R.id.profile_new_send);
		senTask.setOnClickListener(this);

		delete = (TextView) findViewById(R.id.profile_new_out);
		deleteView1 = (LinearLayout) findViewById(R.id.profile_new_out_view1);
		deleteView2 = (LinearLayout) findViewById(R.id.profile_new_out_view2);
		delete.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar up arrow, enabled in onCreate, just closes this screen.
		case android.R.id.home:
			finish();
			break;

		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.team_profile_new_avatar:
			// Ensures the avatar directory exists, then opens "<MemberId>.jpg" from it in an
			// external image viewer.
			File destDir = new File(AvatarUtil.AVATAR_PATH);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			File file = new File(AvatarUtil.AVATAR_PATH + "/"
					+ contact.MemberId + ".jpg");
			if (file.exists()) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(file);

				intent.setDataAndType(uri, "image/*");
				startActivity(intent);

			} else {
				// Fall back to the default avatar image
				File file2 = new File(AvatarUtil.AVATAR_PATH + "/"
						+ "avatar.jpg");
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(file2);
				intent.setDataAndType(uri, "image/*");
				startActivity(intent);
			}
			break;
		case R.id.team_profile_new_performance:
			if(HttpUtil
					.isNetWork(getApplicationContext())){
			// The member id is passed as a string extra named "accountid".
			Intent i = new Intent(this, TaskCompletedActivity2.class);
			i.putExtra("accountid", contact.MemberId + "");
			startActivity(i);
			}else{
				Toast.makeText(getBaseContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.team_profile_namenote_ll:

			// Both edit entries require a network connection.
			if (HttpUtil.isNetWork(getApplicationContext())) {
				// Editing is allowed when viewing one's own profile, or when the int extra
				// "CreatorId" equals the current account id. The extra defaults to 0 when absent,
				// so otherwise only the permission toast appears.
				if (contactid == DataHelper.get(getApplicationContext())
						.getAccount().getAccountId()) {
					setNote();
				} else {
					if (getIntent().getIntExtra("CreatorId", 0) == DataHelper
							.get(getApplicationContext()).getAccount()
							.getAccountId()) {
						setNote();
					} else {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.Contact_Right),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.String_network),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.team_profile_Position_ll:
			if (HttpUtil.isNetWork(getApplicationContext())) {
				// Same permission check as for the note: own profile or matching "CreatorId".
				if (contactid == DataHelper.get(getApplicationContext())
						.getAccount().getAccountId()) {
					setposition();
				} else {
					if (getIntent().getIntExtra("CreatorId", 0) == DataHelper
							.get(getApplicationContext()).getAccount()
							.getAccountId()) {
						setposition();
					} else {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.Contact_Right),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.String_network),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.profile_new_send:

			Intent intent = new Intent(this, TaskCreateActivity.class);

			// The receiver is preset only for someone other than the current user, as
			// "MemberId:FullName", for example "42:" followed by the name.
			if (contact.MemberId != DataHelper.get(getApplicationContext())
					.getAccount().getAccountId()) {

				intent.putExtra("contact_receiver", contact.MemberId + ":"
						+ contact.FullName);
			}
			// The team id is forwarded as the original string extra, not the parsed int.
			intent.putExtra("teamId", getIntent().getExtras()
					.getString("teamId"));
			startActivity(intent);

			break;
		case R.id.profile_new_out:
			AlertDialog.Builder exitdialog = new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(R.string.taskreceived_Prompt))
					.setMessage(
							getResources().getString(R.string.Contact_delete));

			exitdialog.setPositiveButton(
					getResources().getString(R.string.String_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The server call runs off the main thread. Only a result Code of 0
							// leads to deleting the stored row, found again by team and member,
							// and posting message 5. For any other code nothing is posted and the
							// screen stays as it is.
							new Thread(new Runnable() {
								@Override
								public void run() {
									Log.i("ContactActvity", "团队ID" + teamId);
									HttpUtil.AccountImage code = HttpUtil.getDelMember(
											getApplicationContext(), teamId,
											contact.MemberId);
									if (code.Code == 0) {
										try {
											TeamMember tm = DataHelper
													.get(getApplicationContext())
													.getTeamMemberDao()
													.queryBuilder()
													.where()
													.eq("TeamId", teamId)
													.and()
													.eq("MemberId",
															contact.MemberId)
													.queryForFirst();

											// The row may already be gone, for example after a
											// sync, so the deletion is skipped when the query
											// returns null.
											if (tm != null) {
												DataHelper
														.get(getApplicationContext())
														.getTeamMemberDao()
														.delete(tm);
											}
										} catch (SQLException e) {

											e.printStackTrace();
										}

										Message msg = new Message();
										msg.what = 5;
										msg.obj = code;
										handler.sendMessage(msg);
									}

								}
							}).start();

						}
					});
			exitdialog.setNegativeButton(
					getResources().getString(R.string.String_Cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			// Cancel does nothing, and the dialog closes on either button.
			exitdialog.create().show();

			break;
		}
	}

	private void setNote() {
		// The input starts with the stored note, which may be null, giving an empty field.
		final EditText note = new EditText(this);
		note.setText(contact.MemberNote);
		AlertDialog n = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.Contact_membernote))
				.setView(note)
				.setPositiveButton(
						getResources().getString(R.string.String_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Accepts at most 19 characters: a 20-character note goes to the
								// else branch, which sets an error on the input instead of
								// sending.
								if (note.getText().toString().length() < 20) {
									// Compares with the displayed note so that an unchanged value
									// sends no request.
									if (!nameNote.getText().toString()
											.equals(note.getText().toString())) {
										new Thread(new Runnable() {
											@Override
											public void run() {
												final String newNote = note
														.getText().toString();
												int result = HttpUtil
														.setNoteMember(
																getApplicationContext(),
																contactid,
																note.getText()
																		.toString(),
																teamId);
												// A result of 0 is taken as success. The in-memory
												// contact is updated first so that the DAO update
												// writes the new note. Message 6 then lets the
												// handler update the view on the main thread.
												if (result == 0) {
													try {
														contact.MemberNote = newNote;
														DataHelper
																.get(getApplicationContext())
																.getTeamMemberDao()
																.update(contact);

													} catch (SQLException e) {
														e.printStackTrace();
													}
													Message msg = new Message();
													msg.obj = newNote;
													msg.what = 6;
													handler.sendMessage(msg);
												}
											}
										}).start();
									}
								} else {
									note.setError(getResources().getString(R.string.Contact_notetext));
								}
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.String_Cancel), null)
				.create();
		n.show();
	}

	private void setposition() {
		final EditText note = new EditText(this);
		// Mirrors setNote for the Position field, using message code 7.
		note.setText(contact.Position);
		AlertDialog n = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.Contact_pnote))
				.setView(note)
				.setPositiveButton(
						getResources().getString(R.string.String_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Same 19-character limit and the same error path as the note
								// dialog.
								if (note.getText().toString().length() < 20) {
									if (!position.getText().toString()
											.equals(note.getText().toString())) {
										new Thread(new Runnable() {
											@Override
											public void run() {
												final String newPosition = note
														.getText().toString();
												int result = HttpUtil
														.setPositionMember(
																getApplicationContext(),
																contactid,
																note.getText()
																		.toString(),
																teamId);
												// On a 0 result, updates the contact's Position,
												// saves the row, and posts the new text for display.
												if (result == 0) {
													try {
														contact.Position = newPosition;
														DataHelper
																.get(getApplicationContext())
																.getTeamMemberDao()
																.update(contact);

													} catch (SQLException e) {
														e.printStackTrace();
													}
													Message msg = new Message();
													msg.obj = newPosition;
													msg.what = 7;
													handler.sendMessage(msg);
												}
											}
										}).start();
									}
								} else {
									note.setError(getResources().getString(R.string.Contact_notetext));
								}
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.String_Cancel), null)
				.create();
		n.show();
	}

}
