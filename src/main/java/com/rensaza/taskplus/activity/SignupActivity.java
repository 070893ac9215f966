/*
 * Collects a full name, email and password, checks them on the device in a fixed order, then posts
 * them to the account service's Signup endpoint on a background task and acts on the returned
 * code. The email field is prefilled from a list of addresses read from the private file
 * account.obj2. An arrow image opens a dropdown of those addresses under the email field. The user
 * agreement link checks connectivity, then probes the service on a worker thread before opening
 * SignupActivity2. One shared ProgressDialog is shown when the task starts and dismissed when it
 * ends.
 */
package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.LoginSaveEmailAdapter;
import com.rensaza.taskplus.model.SignupResult;
import com.rensaza.taskplus.util.CommonUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.TaskPlusConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SignupActivity extends Activity{

	EditText emailEditText,passwordEditText;
	TextView agreementText;
	/**
	 * Copy of the password, taken just before the signup task is started.
	 */
	String Password;
	/**
	 * Parsed server reply from the latest signup, written on the background thread in
	 * doInBackground.
	 */
	SignupResult signupResult;
	private ImageView mImageView;
	private ListView mListView;  
	private LoginSaveEmailAdapter mAdapter; 
	private PopupWindow mPopup;   
	/**
	 * Saved email addresses. It starts empty and is replaced only if init() can read account.obj2,
	 * so the dropdown arrow stays hidden when that file is missing.
	 */
	private ArrayList<String> mList = new ArrayList<String>();
	/**
	 * mInitPopup makes sure the popup is built only once. mShowing tracks whether it is on screen
	 * and is cleared by the popup's dismiss listener.
	 */
	private boolean mInitPopup, mShowing;
	LinearLayout sigupll;
	private ProgressDialog progressDialog;
	 /**
	  * Created on the UI thread while the activity is constructed, so the agreement link's worker
	  * thread can post here to show the network toast. The message content is ignored.
	  */
	 Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 更新UI
				// 例如显示Toast消息
				Toast.makeText(SignupActivity.this,
						R.string.String_network,
						Toast.LENGTH_SHORT).show();
            }};
            
	@SuppressLint("NewApi") public void  onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.Signup_Title);
		// The dialog cannot be cancelled, so the user cannot leave it while the signup request is
		// in flight. Only onPostExecute dismisses it.
		progressDialog = new ProgressDialog(SignupActivity.this);
		progressDialog.setMessage(this.getResources().getString(R.string.SignupActivity_dialog));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
		progressDialog.setCancelable(false);// 设置是否可以按下退回键取消
		progressDialog.setCanceledOnTouchOutside(false);// 设置点击进度对话框外的区域对话框不消失
		setContentView(R.layout.activity_signup);
        sigupll=(LinearLayout) findViewById(R.id.sigupll);
		emailEditText = (EditText) findViewById(R.id.text_email);
		passwordEditText = (EditText) findViewById(R.id.text_password);
		agreementText = (TextView) findViewById(R.id.user_agreement_text);
		final EditText fullnameEditText = (EditText) findViewById(R.id.text_fullname);
		Button submitButton = (Button) findViewById(R.id.submit);
		mImageView = (ImageView) findViewById(R.id.show);
		// init() must run after the email field is looked up, because it writes the last saved
		// address into that field.
		init();
		// With saved addresses the right padding grows to 45dp so typed text does not run under
		// the arrow image; otherwise it is 10dp.
		if (mList.size() > 0) {  
            mImageView.setVisibility(View.VISIBLE);  
            emailEditText.setPadding(0, 0, CommonUtil.dip2px(SignupActivity.this, 45), 0);  
        } else {  
            emailEditText.setPadding(0, 0, CommonUtil.dip2px(SignupActivity.this, 10), 0);  
            mImageView.setVisibility(View.GONE);  
        }  
        mImageView.setOnClickListener(new View.OnClickListener() {  
  
            @Override  
            public void onClick(View v) {  
                InputMethodManager imm = (InputMethodManager) getSystemService(  
                        Context.INPUT_METHOD_SERVICE);  
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘  
                if (v.getId() == R.id.show) {  
                    // The popup is built on the first click, when sigupll already has its laid-out
                    // width. If the list is empty, mPopup stays null and clicks do nothing.
                    if (mList != null && mList.size() > 0 && !mInitPopup) {  
                        mInitPopup = true;  
                        initPopup();  
                    }  
                    if (mPopup != null) {  
                        // A second click while the popup is shown dismisses it, and the dismiss
                        // listener resets mShowing instead of this branch.
                        if (!mShowing) {  
                            mPopup.showAsDropDown(emailEditText);  
                            mShowing = true;  
                        } else {  
                            mPopup.dismiss();  
                        }  
                    }  
                }  
            }  
        });  
		
		//点击用户协议
		agreementText.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View arg0) { 
                         // Connectivity is checked on the UI thread. The isNetWorkService probe
                         // runs on a new thread, and its result decides between opening
                         // SignupActivity2 and posting to handler.
                         if (HttpUtil.isNetWork(
						getApplicationContext()) == true) {

					new Thread(new Runnable() {

						@Override
						public void run() {
							if(HttpUtil.isNetWorkService()==true){
								Intent intent = new Intent(SignupActivity.this, SignupActivity2.class);
	            				startActivity(intent);
	            				}else{
				            		// An empty message is enough, since handleMessage only shows
				            		// the network toast.
				            		Message message = new Message();
				        			handler.sendMessage(message);
				            	}
						}
					}).start();

				} else {

					Toast.makeText(getBaseContext(),
							getResources().getString(R.string.String_network),
									Toast.LENGTH_SHORT).show();
				}
			 		
              }  
        });
		//submit
		submitButton.setBackgroundResource(R.drawable.blue_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks run in the order name, email, password and stop at the first failure, so only
			// one toast appears and focusView points at that field. For example, an empty name
			// together with a bad email reports only the name.
			View focusView = null;
			boolean cancel = false;
			if (TextUtils.isEmpty(fullnameEditText.getText().toString())) {
				Toast.makeText(SignupActivity.this.getApplicationContext(), SignupActivity.this.getResources().getString(R.string.Signup_fullname),Toast.LENGTH_SHORT).show();
				focusView = fullnameEditText;
				cancel = true;			
			}else if(fullnameEditText.getText().toString().length()>20){
				Toast.makeText(SignupActivity.this.getApplicationContext(), SignupActivity.this.getResources().getString(R.string.Signup_fullname_eorr1),Toast.LENGTH_SHORT).show();
				focusView = fullnameEditText;
				cancel = true;
			}else if (TextUtils.isEmpty(emailEditText.getText().toString())) {
				Toast.makeText(SignupActivity.this.getApplicationContext(), SignupActivity.this.getResources().getString(R.string.Signup_email),Toast.LENGTH_SHORT).show();
				focusView = emailEditText;
				cancel = true;			
			} else if (!emailEditText.getText().toString().matches("([\\w-])+(\\.[\\w-]+)*@([\\w-])+((\\.[\\w-]+)+)")){
				Toast.makeText(SignupActivity.this.getApplicationContext(), SignupActivity.this.getResources().getString(R.string.Signup_email_eorr),Toast.LENGTH_SHORT).show();
				focusView = emailEditText;
				cancel = true;			
			} else if (TextUtils.isEmpty(passwordEditText.getText().toString())) {
				Toast.makeText(SignupActivity.this.getApplicationContext(), SignupActivity.this.getResources().getString(R.string.Signup_password),Toast.LENGTH_SHORT).show();
				focusView = passwordEditText;
				cancel = true;			}
			else if (passwordEditText.getText().toString().length()<6){
				Toast.makeText(SignupActivity.this.getApplicationContext(), SignupActivity.this.getResources().getString(R.string.Signup_password_eorr1),Toast.LENGTH_SHORT).show();
				focusView = passwordEditText;
				cancel = true;
			}
			else if (passwordEditText.getText().toString().length()>20){
				Toast.makeText(SignupActivity.this.getApplicationContext(), SignupActivity.this.getResources().getString(R.string.Signup_password_eorr2),Toast.LENGTH_SHORT).show();
				focusView = passwordEditText;
				cancel = true;			}
				
			if (cancel) {	
				focusView.requestFocus();
			} else {
				// A new task is created on every click, since an AsyncTask instance can run only
				// once. doInBackground reads the arguments in the order email, password, fullname.
				SignupTask signupTask = new SignupTask();
				Password=passwordEditText.getText().toString();
				signupTask.execute(emailEditText.getText().toString(), passwordEditText.getText().toString(), fullnameEditText.getText().toString());
				// The modal dialog also blocks further taps on submit until the result arrives.
				progressDialog.show();
			}			
		}
	});
	}
	 /**
	  * Builds the dropdown as a ListView over mList. Clicking an item copies that address into the
	  * email field and closes the popup. The popup takes the current width of sigupll and wraps
	  * its content height.
	  */
	 private void initPopup() {  
	        mAdapter = new LoginSaveEmailAdapter(getApplicationContext(), mList);  
	        mListView = new ListView(this);  
	        mListView.setDivider(null);  
	        mListView.setAdapter(mAdapter);  
	        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
	  
	            @Override  
	            public void onItemClick(AdapterView<?> arg0, View arg1,  
	                    int position, long arg3) {  
	                emailEditText.setText(mList.get(position));  
	                mPopup.dismiss();  
	            }  
	        });  
	        int height = ViewGroup.LayoutParams.WRAP_CONTENT;  
	        int width = sigupll.getWidth();  
	        mPopup = new PopupWindow(mListView, width, height, true);  
	        // 响应其他点击事件  
	        mPopup.setOutsideTouchable(true);  
	        // 获取焦点  
	        mPopup.setFocusable(true);  
	        // The empty drawable gives the popup a background, which older platform versions
	        // require before outside touches will close it.
	        mPopup.setBackgroundDrawable(new BitmapDrawable());  
	        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {  
	  
	            @Override  
	            public void onDismiss() {  
	                mShowing = false;  
	            }  
	        });  
	  
	    }  
		/**
		 * Deserializes the saved address list and puts its last entry, the most recently added,
		 * into the email field. Any failure, including a missing file, is printed and leaves mList
		 * as it was. An empty list leaves the field untouched.
		 */
		private void init() {
	        ObjectInputStream ois = null;
	        try {
	            InputStream is = openFileInput("account.obj2");
	            ois = new ObjectInputStream(is);
	            // 反序列化
	            mList = (ArrayList<String>) ois.readObject();
	            if (mList.size() > 0) {
	                emailEditText.setText(mList.get(mList.size() - 1));
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            if (ois != null) {
	                try {
	                    ois.close();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            }
	        }
	    }
	/**
	 * Runs the signup request off the UI thread. It returns the server's Code, or -1 when any step
	 * throws, including the network call, parsing, or a null parse result from an empty body.
	 */
	class SignupTask extends AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) { 
			String email = params[0];
			String password = params[1];
			String fullname = params[2];
			// Starts at 0, but every path overwrites it before the return.
			Integer statusCode = 0;
			HttpClient httpClient = new DefaultHttpClient();
            try {
                // The fields, the password among them, travel in the POST form body, never in the address.
                HttpPost httpPost = new HttpPost(HttpUtil.ACCOUNT_URI + "Signup");
                // teamid is always sent empty from this screen, and the form is encoded as UTF-8.
                httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("email", email),
                        new BasicNameValuePair("password", password), new BasicNameValuePair("fullname", fullname),
                        new BasicNameValuePair("teamid", "")), "UTF-8"));
                Log.i("Access-Token",HttpUtil.ACCOUNT_URI + "Signup?email="+email+"&fullname="+fullname+"&teamid=");
                // Terminal-Type joins "android" with the app's versionName, e.g. "android1.2" for
                // versionName "1.2". Terminal-Version carries versionCode as text.
                httpPost.addHeader("Terminal-Type", "android" + HttpUtil.getVersionName(getApplicationContext()).versionName);
                httpPost.addHeader("Terminal-Version", HttpUtil.getVersionName(getApplicationContext()).versionCode + "");
                HttpResponse response = httpClient.execute(httpPost);
                String responseStr = EntityUtils.toString(response.getEntity());
                Log.i(HttpUtil.class.getSimpleName(), responseStr);
                // The body is parsed as JSON into SignupResult, and its Code field becomes the
                // task result.
                signupResult = HttpUtil.gson.fromJson(responseStr, SignupResult.class);
                statusCode = signupResult.Code;
            } catch (Exception e) {
            	statusCode = -1;
            	e.printStackTrace();
            }
            return statusCode;
		}

		/**
		 * Runs on the UI thread. Code 0 opens HomePageActivity and finishes this screen. -1 shows
		 * a local failure toast. TaskPlusConfig.RESULT_SIGNUP shows a dialog. Any other code only
		 * closes the progress dialog.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();//取消progressDialog
			if(result==0){
				Intent intent = new Intent(SignupActivity.this, HomePageActivity.class);
				startActivity(intent);
				SignupActivity.this.finish();
			}
			// This chain is separate from the check above, but 0 matches none of its branches, so
			// success never shows a toast.
			if(result==-1){
				Toast.makeText(SignupActivity.this.getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
			}else if(result==TaskPlusConfig.RESULT_SIGNUP){
				AlertDialog.Builder builder = new AlertDialog.Builder(SignupActivity.this);
	    		builder.setMessage(getResources().getString(R.string.Signup_nosignup));
	    		builder.setNegativeButton(getResources().getString(R.string.Signup_signups), new DialogInterface.OnClickListener() {
	    		                public void onClick(DialogInterface dialog, int id) {
				                    dialog.dismiss();
				                    // Both email and password are cleared so another address can
				                    // be entered; the name is kept.
				                    emailEditText.setText("");
				                    passwordEditText.setText("");
	    		                }
	    		            });
	    		builder.show();
			}
			}
		}
	
		@Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	    	return super.onCreateOptionsMenu(menu);
	    }  
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	     
	        // Only the action bar home button is handled, and it closes the screen. Other items
	        // return false.
	        switch (item.getItemId()) {			
	        case android.R.id.home:
	        	finish();
	            return true;
		
	    	}
	    	
	        return false;
	    }
}
