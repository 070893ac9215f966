/*
 * Shows and edits the signed-in user's profile. onStart binds the views, fills them from the
 * locally stored account and starts a background sync with the server. Each editable field opens
 * an input dialog or another screen; accepted edits go to the server on a worker thread, which
 * posts a numbered message to the static handler built in onCreate. That handler runs on the main
 * thread, merges the value into the account, writes it to the local table and refreshes the view.
 * Avatar changes pass from camera or gallery to crop to upload, linked by request codes in
 * onActivityResult.
 */
package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.AccountResult;
import com.rensaza.taskplus.model.UserInfo;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.NumberFormat;

/**
 * Screen that holds the profile views, the in-memory account copy and the request codes used to
 * chain the camera, gallery, crop and upload steps.
 */
public class ProfileDetailActivity extends Activity {

	ImageView profileImage;
	LinearLayout profileImageLayout;
	/**
	 * Working copy that handler messages change and then write back to the table; case 10 replaces
	 * it with a freshly queried row.
	 */
	Account account;
	
	LinearLayout fullnameLayout;
	TextView fullnameView;
	LinearLayout orgLayout;
	TextView orgView;
	LinearLayout positionLayout;
	TextView positionView;
	LinearLayout phoneLayout;
	TextView phoneView;
	LinearLayout emailLayout;
	TextView emailView;
	LinearLayout addressLayout;
	TextView addressView;
	String VIPtime;
	
	/**
	 * Request codes that onActivityResult uses to tell the camera shot, the gallery pick and the
	 * finished crop apart; they must stay distinct.
	 */
	public static final int REQUEST_CAMERA  = 100;
	public static final int REQUEST_GALLERY = 101;
	public static final int REQUEST_PHOTO	= 102;
	public static String password;
	
	
    @SuppressLint("NewApi") @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.Profile_detail));

        // Taken once here, so the handler's merges start from the account stored when the activity
        // was created.
        account = DataHelper.get(getApplicationContext()).getAccount();
        // Built with no looper argument on the main thread, so the Android Handler binds to the
        // main looper and handleMessage may touch views even when worker threads send the message.
        handler = new Handler() {
        	
			@Override
			public void handleMessage(Message msg) {
				// msg.what picks the field: 1 organization, 2 position, 3 city, 4 address, 5 full
				// name, 8 phone, 9 email, 10 full server sync, 11 avatar upload result, 500
				// network error; any other code is ignored.
				switch (msg.what) {
				case 1:
					account.setOrganization((String) msg.obj);
					orgView.setText((String) msg.obj);
					
					// The other profile columns are refilled from the stored account, or blanked
					// when none is stored, so the row written below carries the whole profile and
					// not just the changed field.
					if (getAccount() == null) {
						account.setPosition("");
					}else{
						account.setPosition(getAccount().getPosition());
					}
					if (getAccount() == null) {
						account.setAddress("");
					}else{
						account.setAddress(getAccount().getAddress());
					}
					try {
						// Creating the row first when none is stored gives the update that follows
						// a row to write; each SQLException is only printed, so the view can show
						// a value the table lacks.
						if (getAccount() == null) {
							DataHelper.get(getApplicationContext()).getAccountDao().create(account);
						}
						DataHelper.get(getApplicationContext()).getAccountDao().update(account);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;

				case 2:
					account.setPosition((String) msg.obj);
					positionView.setText((String) msg.obj);
					if (getAccount() == null) {
						account.setOrganization("");
					}else{
						account.setOrganization(getAccount().getOrganization());
					}
					if (getAccount() == null) {
						account.setAddress("");
					}else{
						account.setAddress(getAccount().getAddress());
					}
					try {
						if (getAccount() == null) {
							DataHelper.get(getApplicationContext()).getAccountDao().create(account);
						}
						DataHelper.get(getApplicationContext()).getAccountDao().update(account);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case 3:
					// City has no view on this screen, so only the account and the table change
					// here.
					account.setCity((String) msg.obj);
					
					if (getAccount() == null) {
						account.setOrganization("");
					}else{
						account.setOrganization(getAccount().getOrganization());
					}
					if (getAccount() == null) {
						account.setPosition("");
					}else{
						account.setPosition(getAccount().getPosition());
					}
					if (getAccount() == null) {
						account.setAddress("");
					}else{
						account.setAddress(getAccount().getAddress());
					}
					try {
						if (getAccount() == null) {
							DataHelper.get(getApplicationContext()).getAccountDao().create(account);
						}
						DataHelper.get(getApplicationContext()).getAccountDao().update(account);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case 4:
					account.setAddress((String) msg.obj);
					addressView.setText((String) msg.obj);
					
					if (getAccount() == null) {
						account.setOrganization("");
					}else{
						account.setOrganization(getAccount().getOrganization());
					}
					if (getAccount() == null) {
						account.setPosition("");
					}else{
						account.setPosition(getAccount().getPosition());
					}
					try {
						if (getAccount() == null) {
							DataHelper.get(getApplicationContext()).getAccountDao().create(account);
						}
						DataHelper.get(getApplicationContext()).getAccountDao().update(account);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case 5:
					// The name case merges no other columns; it writes the working copy as it
					// stands.
					account.setFullName((String) msg.obj);
					fullnameView.setText((String) msg.obj);
					
					try {
						if (getAccount() == null) {
							DataHelper.get(getApplicationContext()).getAccountDao().create(account);
						}
						DataHelper.get(getApplicationContext()).getAccountDao().update(account);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case 8:
					account.setPhone((String) msg.obj);
					phoneView.setText((String) msg.obj);

					
					if (getAccount() == null) {
						account.setOrganization("");
					}else{
						account.setOrganization(getAccount().getOrganization());
					}
					if (getAccount() == null) {
						// Phone and email cases copy back organization, city and address but not
						// position, which keeps whatever the working copy holds.
						account.setCity("");
					}else{
						account.setCity(getAccount().getCity());
					}
					if (getAccount() == null) {
						account.setAddress("");
					}else{
						account.setAddress(getAccount().getAddress());
					}
					try {
						if (getAccount() == null) {
							DataHelper.get(getApplicationContext()).getAccountDao().create(account);
						}
						DataHelper.get(getApplicationContext()).getAccountDao().update(account);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				case 9:
					account.setEmail((String) msg.obj);
					emailView.setText((String) msg.obj);
					
					if (getAccount() == null) {
						account.setOrganization("");
					}else{
						account.setOrganization(getAccount().getOrganization());
					}
					if (getAccount() == null) {
						account.setCity("");
					}else{
						account.setCity(getAccount().getCity());
					}
					if (getAccount() == null) {
						account.setAddress("");
					}else{
						account.setAddress(getAccount().getAddress());
					}
					try {
						if (getAccount() == null) {
							DataHelper.get(getApplicationContext()).getAccountDao().create(account);
						}
						DataHelper.get(getApplicationContext()).getAccountDao().update(account);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
				// Reloads the row by the stored account id, then overlays the name, phone and
				// email from the server when Data is present.
				case 10:
					AccountResult accountResult = (AccountResult)msg.obj;
					try {
						// The row is looked up by the stored account's id; if the query throws,
						// the old working copy stays and only the stack trace is printed.
						account = DataHelper.get(getApplicationContext()).getAccountDao().queryForId(DataHelper.get(getApplicationContext()).getAccount().getAccountId());
						if (accountResult.Data != null) {
							account.setFullName(accountResult.Data.getFullName());
							account.setPhone(accountResult.Data.getPhone());
							account.setEmail(accountResult.Data.getEmail());
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					// Sets the id again from the stored account so the create or update below
					// targets that row even when the query failed.
					account.setAccountId(DataHelper.get(getApplicationContext()).getAccount().getAccountId());
					
					// When Data is null the three text views are cleared, but the account fields
					// keep their old values.
					if (accountResult.Data != null) {
						account.setAddress(accountResult.Data.getAddress());
						addressView.setText(accountResult.Data.getAddress());
					}else{
						addressView.setText("");
					}
					if (accountResult.Data != null) {
						account.setOrganization(accountResult.Data.getOrganization());
						orgView.setText(accountResult.Data.getOrganization());
					} else {
						orgView.setText("");
					}
					if (accountResult.Data != null) {
						account.setPosition(accountResult.Data.getPosition());
						positionView.setText(accountResult.Data.getPosition());
					}else{
						positionView.setText("");
					}
					if (accountResult.Data != null) {
						// Name, phone and email were already copied into the account right after
						// the query; only their views are set here.
						phoneView.setText(accountResult.Data.getPhone());
						fullnameView.setText(accountResult.Data.getFullName());
						emailView.setText(accountResult.Data.getEmail());
					}
					try {
						// Same create-if-missing then update order as the single-field cases.
						if (getAccount() == null) {
							DataHelper.get(getApplicationContext()).getAccountDao().create(account);
						}
						DataHelper.get(getApplicationContext()).getAccountDao().update(account);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					break;
					
				case 11:
					int result = msg.arg1;
					// An arg1 of 0 means the upload was accepted; any other value shows the
					// failure text.
					if (result == 0) {
						Toast.makeText(ProfileDetailActivity.this, getResources().getString(R.string.ProfileDetail_ok), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ProfileDetailActivity.this, getResources().getString(R.string.ProfileDetail_nook), Toast.LENGTH_SHORT).show();
					}
					break;
					
				// Network-failure code; only a toast, nothing is stored.
				case 500:
					Toast.makeText(ProfileDetailActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				    break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Static so worker threads and other code can post to it; each onCreate replaces it, so
	 * messages reach the newest instance, and it must be set before onStart starts any thread.
	 */
	public static Handler handler;
	
	/**
	 * Runs on each start, so views are looked up, filled and given fresh listeners every time the
	 * screen becomes visible, not only once.
	 */
	public void onStart() {
		Log.i("TAG", "onStart");
		
		// The views are bound here, not in onCreate; the handler's cases write to them, which
		// works because messages come from threads started later in this method.
		profileImage = (ImageView) findViewById(R.id.profile_imageview);
		profileImageLayout = (LinearLayout) findViewById(R.id.profile_image_Layout);

		fullnameLayout = (LinearLayout) findViewById(R.id.profile_fullname_Layout);
		fullnameView = (TextView) findViewById(R.id.profile_fullname_text);
		orgLayout = (LinearLayout) findViewById(R.id.profile_org_area);
		orgView = (TextView) findViewById(R.id.profile_org_text);
		positionLayout = (LinearLayout) findViewById(R.id.profile_position_area);		
		positionView = (TextView) findViewById(R.id.profile_position_text);
		emailLayout = (LinearLayout) findViewById(R.id.profile_email_area);		
		emailView = (TextView) findViewById(R.id.profile_email_text);
		phoneLayout = (LinearLayout) findViewById(R.id.profile_phone_area);		
		phoneView = (TextView) findViewById(R.id.profile_phone_text);
		addressLayout = (LinearLayout) findViewById(R.id.profile_address_area);		
		addressView = (TextView) findViewById(R.id.profile_address_text);
		
		// Unlike the fields below, the name has no null check; the concatenation turns a null into
		// the text "null".
		fullnameView.setText("" + getAccount().getFullName());
		// The other fields are set only when non-null, so a null value leaves the view's text from
		// the layout or an earlier start.
		if (getAccount().getEmail() != null)
		    emailView.setText("" + getAccount().getEmail());
		
		if (getAccount().getPhone() != null)
		    phoneView.setText("" + getAccount().getPhone());
		
		if (getAccount().getOrganization() != null)
		    orgView.setText("" + getAccount().getOrganization());
		
		if (getAccount().getPosition() != null)
		    positionView.setText("" + getAccount().getPosition());
		
		if (getAccount().getAddress() != null)
		    addressView.setText("" + getAccount().getAddress());
		    
		// The avatar is looked up by account id as text, the same key cropPhoto uses when it names
		// the cropped file.
		profileImage.setImageBitmap(AvatarUtil.getAvatar(ProfileDetailActivity.this, "" + DataHelper.get(ProfileDetailActivity.this).getAccount().getAccountId()));
		profileImageLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The chooser opens only while a network is present, since the cropped picture is
				// then uploaded; otherwise the network toast is shown.
				if (HttpUtil.isNetWork(ProfileDetailActivity.this)) {
					new AlertDialog.Builder(ProfileDetailActivity.this)
			                .setTitle(getResources().getString(R.string.ProfileDetail_setimage))
			                .setItems(new String[]{getResources().getString(R.string.ProfileDetail_Photograph), getResources().getString(R.string.ProfileDetail_Photo)},
			                		new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                    	// Makes sure the avatar folder exists before the camera writes
			                    	// temp.png into it or the crop later writes its output there.
			                    	AvatarUtil.createPath();
			                    	switch (which) {
									case 0:
										Log.i("TAG", "选择相机");
										Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
										// The camera saves the full photo to temp.png instead of
										// returning it in the result, and onActivityResult reads
										// that same path back.
										openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(AvatarUtil.AVATAR_PATH +"/temp.png"))); 
										startActivityForResult(openCameraIntent, REQUEST_CAMERA); 
										break;

									case 1:
										Log.i("TAG", "选择相册");
										Intent openGalleryIntent = new Intent(Intent.ACTION_PICK); 
										// A pick limited to images in external storage; the chosen
										// item comes back as intent data with REQUEST_GALLERY.
										openGalleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); 
										startActivityForResult(openGalleryIntent, REQUEST_GALLERY); 
										break;
									}
			                    }
			                })
			                .setNegativeButton(getResources().getString(R.string.String_Cancel), null)
			                .create()
			                .show();
				} else {
					Toast.makeText(ProfileDetailActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Background sync: a reply is posted as message 10 only when it is non-null and its Code
		// is 0, so a failed sync leaves the locally loaded values on screen.
		if (HttpUtil.isNetWork(ProfileDetailActivity.this)) {
		    new Thread(new Runnable() {
		    	@Override
				public void run() {
					AccountResult profile = HttpUtil.syncProfile(getApplicationContext());
					if (profile != null && profile.Code == 0) {
						Message message = new Message();
						message.obj = profile;
						message.what = 10;
						handler.sendMessage(message);
					}
					
				}
			}).start();
		}
		
		// Percent formatter with two fraction digits, e.g. 0.1234 formats as 12.34% in an English
		// locale.
		NumberFormat numberFormat = NumberFormat.getPercentInstance();    
		numberFormat.setMinimumFractionDigits( 2 );
		
		fullnameLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Name editor: the dialog starts with the stored name and is shown only when a
				// network is present.
				if (HttpUtil.isNetWork(ProfileDetailActivity.this)) {
					final EditText fullnameText = new EditText(ProfileDetailActivity.this);
					fullnameText.setText(getAccount().getFullName());
					AlertDialog dialog = new AlertDialog.Builder(ProfileDetailActivity.this).setTitle(getResources().getString(R.string.ProfileDetail_name)).setView(fullnameText).setPositiveButton(getResources().getString(R.string.String_ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(final DialogInterface dialog, int which) {
							// Accepts up to 19 characters; e.g. a 25-character name skips the
							// upload and, through the branch below, keeps the dialog on screen.
							if (fullnameText.getText().toString().length() < 20) {
								// An entry equal to what is shown sends nothing and lets the
								// dialog close.
								if (!fullnameView.getText().equals(fullnameText.getText().toString())) {
									final UserInfo info = new UserInfo();
									
									// This tests the activity's working copy but reads from the
									// stored account, so the request sent carries every other
									// profile field with only the name changed.
									if (account == null) {
										info.setOrganization("");
										info.setCity("");
										info.setAddress("");
										info.setPosition("");
									} else {
										info.setOrganization(getAccount().getOrganization());
										info.setCity(getAccount().getCity());
										info.setAddress(getAccount().getAddress());
										info.setPosition(getAccount().getPosition());
									}
									info.setAccountId(DataHelper.get(getApplicationContext()).getAccount().getAccountId());
									info.setFullName(fullnameText.getText().toString());
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											// Runs off the main thread; only code 0 posts message
											// 5, so on any other code the view and table stay
											// unchanged and no error is shown.
											int code = HttpUtil.changeProfile(info, getApplicationContext());
											if (code == 0) {
												Message message = new Message();
												// The text is read from the editor when the reply
												// arrives, not when OK was pressed.
												message.obj = fullnameText.getText().toString();
												message.what = 5;
												handler.sendMessage(message);
											}
										}
									}).start();
								}
							} else {
								try {
									// Reaches the mShowing field declared in the dialog's
									// superclass by reflection; any failure, such as a missing
									// field, is swallowed and the dialog then closes as normal.
									Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
									field.setAccessible(true);   
									field.set(dialog, false);       // false keeps the dialog open, true lets it close
									dialog.dismiss(); 
								} catch (Exception e) { } 
							}
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// Cancel must set the flag back to true, because an earlier
								// over-long entry may have left it false and the dialog could then
								// not be closed.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
								field.setAccessible(true);   
								field.set(dialog, true);       // false keeps the dialog open, true lets it close
								dialog.dismiss(); 
							} catch (Exception e) { } 
							
						}
					}).create();
					dialog.show();
				} else {
					Toast.makeText(ProfileDetailActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		orgLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (HttpUtil.isNetWork(ProfileDetailActivity.this)) {
					final EditText orgText = new EditText(ProfileDetailActivity.this);
					if (getAccount() != null) {
						orgText.setText(getAccount().getOrganization());
					} else {
						orgText.setText("");
					}
					AlertDialog dialog = new AlertDialog.Builder(ProfileDetailActivity.this).setTitle(getResources().getString(R.string.ProfileDetail_org)).setView(orgText).setPositiveButton(getResources().getString(R.string.String_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Same rules as the name dialog: fewer than 20 characters, sent only
							// when changed, and a server code of 0 posts message 1.
							if (orgText.getText().toString().length() < 20) {
								if (!orgView.getText().equals(orgText.getText().toString())) {
									final UserInfo info = new UserInfo();
									
									if (account == null) {
										info.setCity("");
										info.setAddress("");
										info.setPosition("");
									} else {
										info.setCity(getAccount().getCity());
										info.setAddress(getAccount().getAddress());
										info.setPosition(getAccount().getPosition());
									}
									info.setAccountId(DataHelper.get(getApplicationContext()).getAccount().getAccountId());
									info.setOrganization(orgText.getText().toString());
									// The name always comes from the stored account here, with no
									// null check as on the other fields.
									info.setFullName(getAccount().getFullName());
									
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											int code = HttpUtil.changeProfile(info, getApplicationContext());
											if (code == 0) {
												Message message = new Message();
												message.obj = orgText.getText().toString();
												message.what = 1;
												handler.sendMessage(message);
											}
										}
									}).start();
								}
							} else {
								try {
									Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
									field.setAccessible(true);   
									field.set(dialog, false);       // false keeps the dialog open, true lets it close
									dialog.dismiss(); 
								} catch (Exception e) { } 
							}
						}
					}).setNegativeButton(getResources().getString(R.string.String_Cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
								field.setAccessible(true);   
								field.set(dialog, true);       // false keeps the dialog open, true lets it close
								dialog.dismiss(); 
							} catch (Exception e) { } 
							
						}
					}).create();
					dialog.show();
				} else {
					Toast.makeText(ProfileDetailActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		positionLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (HttpUtil.isNetWork(ProfileDetailActivity.this)) {
					final EditText positionText = new EditText(ProfileDetailActivity.this);
					if (getAccount() != null) {
						positionText.setText(getAccount().getPosition());
					} else {
						positionText.setText("");
					}
					AlertDialog dialog = new AlertDialog.Builder(ProfileDetailActivity.this).setTitle(getResources().getString(R.string.ProfileDetail_position)).setView(positionText).setPositiveButton(getResources().getString(R.string.String_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (positionText.getText().toString().length() < 20) {
								// Position dialog: same 20-character limit and flow as
								// organization; success posts message 2.
								if (!positionView.getText().toString().equals(positionText.getText().toString())) {
									final UserInfo info = new UserInfo();
									
									if (account == null) {
										info.setOrganization("");
										info.setCity("");
										info.setAddress("");
									} else {
										info.setOrganization(getAccount().getOrganization());
										info.setCity(getAccount().getCity());
										info.setAddress(getAccount().getAddress());
									}
									info.setAccountId(DataHelper.get(getApplicationContext()).getAccount().getAccountId());
									info.setPosition(positionText.getText().toString());
									info.setFullName(getAccount().getFullName());
									
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											
											int code = HttpUtil.changeProfile(info, getApplicationContext());
											if (code == 0) {
												Message message = new Message();
												message.obj = positionText.getText().toString();
												message.what = 2;
												handler.sendMessage(message);
											}
										}
									}).start();
								}
							} else {
								try {
									Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
									field.setAccessible(true);   
									field.set(dialog, false);       // false keeps the dialog open, true lets it close
									dialog.dismiss(); 
								} catch (Exception e) { } 
							}
						}
					}).setNegativeButton(getResources().getString(R.string.String_Cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
								field.setAccessible(true);   
								field.set(dialog, true);       // false keeps the dialog open, true lets it close
								dialog.dismiss(); 
							} catch (Exception e) { } 
							
						}
					}).create();
					dialog.show();
				} else {
					Toast.makeText(ProfileDetailActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		phoneLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (HttpUtil.isNetWork(ProfileDetailActivity.this)) {
					// Phone and email both open ChangePhoneNumberActivity; the extra's key tells
					// which value is edited and carries the text now shown.
					Intent intent = new Intent(ProfileDetailActivity.this,ChangePhoneNumberActivity.class);
					intent.putExtra("CHANGE_PHONE", phoneView.getText().toString());
					startActivity(intent);
				} else {
					Toast.makeText(ProfileDetailActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		emailLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (HttpUtil.isNetWork(ProfileDetailActivity.this)) {
					Intent intent = new Intent(ProfileDetailActivity.this,ChangePhoneNumberActivity.class);
					intent.putExtra("CHANGE_EMAIL", emailView.getText().toString());
					startActivity(intent);
				} else {
					Toast.makeText(ProfileDetailActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		addressLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (HttpUtil.isNetWork(ProfileDetailActivity.this)) {
					final EditText addressText = new EditText(ProfileDetailActivity.this);
					if (getAccount() != null) {
						addressText.setText(getAccount().getAddress());
					} else {
						addressText.setText("");
					}
					AlertDialog dialog = new AlertDialog.Builder(ProfileDetailActivity.this).setTitle(getResources().getString(R.string.ProfileDetail_address)).setView(addressText).setPositiveButton(getResources().getString(R.string.String_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The address allows more, up to 49 characters; success posts message
							// 4.
							if (addressText.getText().toString().length() < 50) {
								if (!addressView.getText().toString().equals(addressText.getText().toString())) {
									final UserInfo info = new UserInfo();
									
									if (account == null) {
										info.setOrganization("");
										info.setPosition("");
										info.setCity("");
									} else {
										// Organization, position and city come from the stored
										// account so the server keeps them while the address
										// changes.
										info.setOrganization(getAccount().getOrganization());
										info.setPosition(getAccount().getPosition());
										info.setCity(getAccount().getCity());
									}
									info.setAccountId(DataHelper.get(getApplicationContext()).getAccount().getAccountId());
									info.setAddress(addressText.getText().toString());
									info.setFullName(getAccount().getFullName());
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											int code = HttpUtil.changeProfile(info, getApplicationContext());
											if (code == 0) {
												Message message = new Message();
												message.obj = addressText.getText().toString();
												message.what = 4;
												handler.sendMessage(message);
											}
										}
									}).start();
								}
							} else {
								try {
									Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
									field.setAccessible(true);   
									field.set(dialog, false);       // false keeps the dialog open, true lets it close
									dialog.dismiss(); 
								} catch (Exception e) { } 
							}
						}
					}).setNegativeButton(getResources().getString(R.string.String_Cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
								field.setAccessible(true);   
								field.set(dialog, true);       // false keeps the dialog open, true lets it close
								dialog.dismiss(); 
							} catch (Exception e) { } 
							
						}
					}).create();
					dialog.show();
				} else {
					Toast.makeText(ProfileDetailActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		super.onStart();
	}
	
	 /**
	  * Only calls the base class; all per-visit setup happens in onStart.
	  */
	 @Override
	 public void onResume() {
		 super.onResume();
	 }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 return super.onCreateOptionsMenu(menu);
	 }

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			// The home item is the up arrow enabled in onCreate and closes the screen; every path
			// returns false.
			switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			}
			return false;
		}
	 
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
	        super.onActivityResult(requestCode, resultCode, intent);
	        // Camera result: the photo is already in temp.png from the EXTRA_OUTPUT set before, so
	        // only that path is passed to the crop.
	        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) { 
	        	Log.i("Profile", "相机切图");
	        	File file = new File( AvatarUtil.AVATAR_PATH +"/temp.png"); 
	            cropPhoto(Uri.fromFile(file));
	        }else if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) { 
	            // Gallery result: a result with no data URI is ignored and no crop starts.
	            if (intent.getData() != null) { 
	            	Log.i("Profile", "相册切图");
	                cropPhoto(intent.getData()); 
	            } 
	        }else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
	        	
	        	// Crop finished: the upload runs on a worker thread and always posts message 11
	        	// with the returned code in arg1, whose value picks the toast.
	        	new Thread(new Runnable() {
					
					@Override
					public void run() {
						Log.i("Profile", "把获得的图片上传到服务器");
						int image = HttpUtil.uploadAccountImage("" + DataHelper.get(getApplicationContext()).getAccount().getAccountId(), getApplicationContext());
						Log.i("Profile", "把获得的图片上传到服务器返回"+image);
						Message message = new Message();
						message.arg1 = image;
						message.what = 11;
						handler.sendMessage(message);
					}
				}).start();
	        	// The view is reloaded from the cropped file at once, without waiting for the
	        	// upload, so the new picture shows even if the upload fails.
	        	profileImage.setImageBitmap(AvatarUtil.getAvatar(getApplicationContext(),"" + DataHelper.get(getApplicationContext()).getAccount().getAccountId()));
	        } 
	    } 
	 
	 /**
	  * Asks a crop activity for a square 200 by 200 JPEG, saved as AVATAR_PATH/<accountId>.jpg;
	  * the result comes back as REQUEST_PHOTO, which starts the upload.
	  */
	 public void cropPhoto(Uri uri) { 
		 Log.v("Profile", uri.toString());
	        Intent intent = new Intent("com.android.camera.action.CROP"); 
	        intent.setDataAndType(uri, "image/*"); 
	        intent.putExtra("crop", true); 
	        intent.putExtra("aspectX", 1); 
	        intent.putExtra("aspectY", 1);
	        intent.putExtra("outputX", 200);
	        intent.putExtra("outputY", 200);
	        intent.putExtra("noFaceDetection", true);
	        // The output file is named by account id, the same key getAvatar reads in onStart and
	        // after the crop.
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///"+AvatarUtil.AVATAR_PATH+"/"+DataHelper.get(getApplicationContext()).getAccount().getAccountId()+".jpg"));
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	        startActivityForResult(intent, REQUEST_PHOTO); 
	    } 
	 
	 /**
	  * Sends dialog button messages to the OnClickListener carried in msg.obj, passing the dialog
	  * and msg.what as the button; other message codes are ignored.
	  */
	 class ButtonHandler extends Handler {
	    	
	    	/**
	    	 * A weak reference so the handler does not keep the dialog alive; get() returns null
	    	 * once the dialog has been collected, and the listener then receives null.
	    	 */
	    	private WeakReference<DialogInterface> mDialog;
	    	
	    	 public ButtonHandler(DialogInterface dialog) {
	    		 mDialog = new WeakReference<DialogInterface>(dialog);
	         }
	    	 
	    	@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DialogInterface.BUTTON_POSITIVE:
				case DialogInterface.BUTTON_NEGATIVE:
				case DialogInterface.BUTTON_NEUTRAL:
	                ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
	                break;
				}
			}
	    	
	    }
	 
	 /**
	  * Reads the stored account anew on each call, so callers always see the current value, unlike
	  * the cached account field.
	  */
	 public Account getAccount() {
		 return DataHelper.get(getApplicationContext()).getAccount();
	 }
}
