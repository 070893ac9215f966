/*
 * Runs the login screen. It checks the typed email (or an 11-digit number starting with 1) and the
 * password, then posts them to the server on a background LoginTask. On success it stores the
 * access token in the "AccessToken" preferences, saves the returned account to the ORMLite
 * database and the system AccountManager, and appends the address to a list serialized in
 * account.obj that feeds the address drop-down. It then opens either the phone-binding screen or
 * the home page. A forgot-password dialog sends the address through SendTicketTask, and the back
 * key asks before killing the process.
 */
package com.rensaza.taskplus.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.TaskPlusApplication;
import com.rensaza.taskplus.adapter.LoginSaveEmailAdapter;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.AccountResult;
import com.rensaza.taskplus.util.CommonUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.TaskPlusConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 登录页面
 */
public class LoginActivity extends Activity {
    /**
     * One spinner dialog shared by LoginTask and SendTicketTask; the click handlers show it after
     * starting a task and each onPostExecute branch dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Private preferences file "AccessToken"; LoginTask writes the token into it through mEditor
     * from its background thread.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor mEditor;
    /**
     * Addresses of successful logins, most recent last; init() replaces it with the deserialized
     * list, and a successful login moves the used address to the end and rewrites the file.
     */
    private ArrayList<String> mList = new ArrayList<String>();
    private LoginSaveEmailAdapter mAdapter;
    private PopupWindow mPopup;
    private ListView mListView;
    private ImageView mImageView;
    /**
     * Guards initPopup() so the drop-down is built at most once. Because it is built on the first
     * icon tap, emailRl has already been laid out and its width is known.
     */
    private boolean mInitPopup;
    /**
     * Mirrors whether the popup is up so the icon acts as a toggle; the dismiss listener and
     * onTouchEvent reset it.
     */
    private boolean mShowing;
    RelativeLayout emailRl;
    EditText emailEditText;
    /**
     * Filled by LoginTask.doInBackground and later read by afterRemoteLogin as the password of the
     * system account.
     */
    String password;
    private String email;

    /**
     * Shows the network-error toast when a message with what 500 is delivered on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 500:
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress dialog can't be cancelled by back or an outside touch, so it stays up until
        // the running task's onPostExecute dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        setContentView(R.layout.activity_login);
        getActionBar().setTitle(getResources().getString(R.string.Login_login_bt));
        // The action bar title is set but the bar is then hidden, so the title is not visible on
        // this screen.
        getActionBar().hide();
        
        ImageView loginImage = (ImageView) findViewById(R.id.login);
        loginImage.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View arg0) { 
                // The login image opens the map screen without logging in.
                Intent intent = new Intent(LoginActivity.this, BaiduMapActivity.class);
                startActivity(intent);
            }
        });

        sp = getSharedPreferences("AccessToken", Context.MODE_PRIVATE);
        mEditor = sp.edit();
        emailRl = (RelativeLayout) findViewById(R.id.linearLayout1);
        emailEditText = (EditText) findViewById(R.id.Address);
        // init() needs emailEditText already assigned, because it writes the last saved address
        // into it.
        init();
        // 邮箱下拉框图标
        mImageView = (ImageView) findViewById(R.id.show);
        // 设置默认数据
        if (mList.size() > 0) {
            emailEditText.setText(mList.get(mList.size() - 1));
            mImageView.setVisibility(View.VISIBLE);
            emailEditText.setPadding(0, 0, CommonUtil.dip2px(this, 45), 0);
        } else {
            mImageView.setVisibility(View.GONE);
            emailEditText.setPadding(0, 0, CommonUtil.dip2px(this, 10), 0);
        }
        final EditText passwordEditText = (EditText) findViewById(R.id.password);
        final Button submitButton = (Button) findViewById(R.id.login_bt);
        Button signupButton = (Button) findViewById(R.id.register_bt);

        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the soft keyboard first so the drop-down is not covered by it.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (v.getId() == R.id.show) {
                    // The popup is built only when addresses exist; with an empty list mPopup
                    // stays null and the tap does nothing more.
                    if (mList != null && mList.size() > 0) {
                        if (!mInitPopup) {
                            mInitPopup = true;
                            initPopup();
                        }
                    }
                    if (mPopup != null) {
                        // Toggle: the first tap shows the list under the address field, and a
                        // second tap dismisses it, which resets mShowing through the dismiss
                        // listener.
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

        signupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(intent);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks form one else-if chain, so only the first failing rule produces a
                // toast, and focus moves to that rule's field.
                boolean cancel = false;
                View focusView = null;

                // Check for a valid email address.
                if (TextUtils.isEmpty(emailEditText.getText().toString())) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Signup_email), Toast.LENGTH_SHORT).show();
                    focusView = emailEditText;
                    cancel = true;
                } else if (!emailEditText.getText().toString().matches("([\\w-])+(\\.[\\w-]+)*@([\\w-])+((\\.[\\w-]+)+)")
                        && !emailEditText.getText().toString().matches("^(1)\\d{10}$")) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Signup_email_eorr), Toast.LENGTH_SHORT).show();
                    focusView = emailEditText;
                    cancel = true;
                }

                // Check for a valid password.
                else if (TextUtils.isEmpty(passwordEditText.getText().toString())) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Signup_password), Toast.LENGTH_SHORT).show();
                    focusView = passwordEditText;
                    cancel = true;
                } else if (passwordEditText.getText().toString().length() < 4) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Signup_password_eorr1), Toast.LENGTH_SHORT)
                            .show();
                    focusView = passwordEditText;
                    cancel = true;
                } else if (passwordEditText.getText().toString().length() > 20) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Signup_password_eorr2), Toast.LENGTH_SHORT)
                            .show();
                    focusView = passwordEditText;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt login and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    email = emailEditText.getText().toString();
                    // Without connectivity no task starts and only the network toast appears.
                    if (HttpUtil.isNetWork(getApplicationContext())) {
                        LoginTask loginTask = new LoginTask();
                        // Address and password go to the task as params[0] and params[1].
                        loginTask.execute(emailEditText.getText().toString(), passwordEditText.getText().toString());
                        progressDialog.setMessage(getResources().getString(R.string.Login_logining_bt));
                        progressDialog.show();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        /* 忘记密码的字体加下划线 */
        TextView findPasswordTextView = (TextView) findViewById(R.id.forgetpassword);
        findPasswordTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        /* 点击了忘记密码，显示一个对话框 */
        findPasswordTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The reset dialog uses its own edit box pre-filled with whatever is in the login
                // address field.
                final EditText emailSendEditText = new EditText(LoginActivity.this);
                emailSendEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                EditText forgetEmailEditText = (EditText) findViewById(R.id.Address);
                emailSendEditText.setText(forgetEmailEditText.getText().toString());
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(getResources().getString(R.string.Login_forgetpassword1))
                        .setView(emailSendEditText)
                        .setMessage(getResources().getString(R.string.Signup_email))
                        /* 请求发送密码，将电子邮箱设定进去 */
                        .setPositiveButton(getResources().getString(R.string.Login_setpassword), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The only check on the reset address is that it contains an '@'.
                                if (!emailSendEditText.getText().toString().contains("@")) {
                                    emailSendEditText.setError(getResources().getString(R.string.Signup_email_eorr));
                                    emailSendEditText.requestFocus();
                                    try {
                                        // Reflection sets the private mShowing field of the
                                        // dialog's superclass to false. The automatic dismiss that
                                        // follows the button press then finds the dialog not
                                        // showing and leaves it open, so the user can correct the
                                        // address.
                                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        field.set(dialog, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        // Setting mShowing back to true lets the automatic dismiss
                                        // close the dialog once the address is accepted.
                                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        field.set(dialog, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The ticket request only starts when the network is
                                    // available; otherwise a toast is shown and the dialog still
                                    // closes.
                                    if (HttpUtil.isNetWork(getApplicationContext())) {
                                        SendTicketTask sendTicketTask = new SendTicketTask();
                                        sendTicketTask.execute(emailSendEditText.getText().toString());
                                        progressDialog.setMessage(getResources().getString(R.string.ChangePasswordc_go));
                                        progressDialog.show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }


                            }
                        })
                        .setNegativeButton(
                                "取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Restores mShowing to true before dismissing, so a
                                            // Cancel after an earlier rejected address actually
                                            // closes the dialog.
                                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            field.set(dialog, true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                }).show();
            }
        });
    }

    /**
     * 读取本地保存的邮箱文件
     */
    @SuppressWarnings("unchecked")
    private void init() {
        // Reads the saved address list from the private file account.obj. On first run the file is
        // missing, so the exception is caught and mList stays the empty list it was created with.
        ObjectInputStream input = null;
        try {
            InputStream in = openFileInput("account.obj");
            input = new ObjectInputStream(in);
            // The cast is unchecked; mList is replaced only if readObject succeeds, so a corrupt
            // file leaves the original empty list in place.
            mList = (ArrayList<String>) input.readObject();
            if (mList.size() > 0) {
                emailEditText.setText(mList.get(mList.size() - 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the drop-down once: a divider-less ListView over mList, wrapped in a focusable popup
     * that can be dismissed from outside.
     */
    private void initPopup() {

        mAdapter = new LoginSaveEmailAdapter(getApplicationContext(), mList);
        mListView = new ListView(this);
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Picking an entry copies that address into the field and closes the popup.
                emailEditText.setText(mList.get(position));
                mPopup.dismiss();
            }
        });
        int height = LayoutParams.WRAP_CONTENT;
        // The popup width matches the address row container, and its height wraps the list
        // content.
        int width = emailRl.getWidth();
        mPopup = new PopupWindow(mListView, width, height, true);
        mPopup.setOutsideTouchable(true);
        mPopup.setFocusable(true);
        // A background drawable is set together with outside-touchable so touches outside the
        // popup dismiss it.
        mPopup.setBackgroundDrawable(new BitmapDrawable());

        mPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Every dismissal path (item pick, outside touch, icon toggle, onTouchEvent) ends
                // here, keeping mShowing in sync with the popup.
                mShowing = false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch the activity receives closes an open drop-down before normal touch handling
        // continues.
        if (mPopup != null) {
            if (mPopup.isShowing()) {
                mPopup.dismiss();
                mShowing = false;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * 安卓手机按下后退按钮时，显示提示框
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isOut = true;
        // Only the first back-key event (repeat count 0) opens the exit dialog and is consumed by
        // returning true; other keys and repeats go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Requests managed dialog id 1, which onCreateDialog builds.
            showDialog(1);
        } else {
            isOut = super.onKeyDown(keyCode, event);
        }
        return isOut;
    }

    /**
     * 退出确认对话框
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        // Only id 1 is handled; any other id gets null.
        if (id == 1) {
            dialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.Login_out))
                    .setTitle(getResources().getString(R.string.Login_out2))
                    .setPositiveButton(getResources().getString(R.string.String_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Confirming ends the whole app process, not just this activity.
                            Process.killProcess(Process.myPid());
                            System.exit(0);
                            LoginActivity.this.finish();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.String_Cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create();
        }
        return dialog;
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    class LoginTask extends AsyncTask<String, Void, Integer> {
        /**
         * Returns the server's result code, or -1 when anything throws, including network errors,
         * unreadable JSON or a missing Access-Token header.
         */
        @Override
        protected Integer doInBackground(String... params) {
            String account = params[0];
            // Stored in the outer field so afterRemoteLogin can hand it to AccountManager.
            password = params[1];
            Integer code = -1;
            HttpClient client = new DefaultHttpClient();
            // The account and the password travel in the POST form body, never in the address.
            HttpPost httpPost = new HttpPost(HttpUtil.ACCOUNT_URI + "Login");
            // Every login request carries the app's version name and version code as Terminal-Type
            // and Terminal-Version headers.
            httpPost.addHeader("Terminal-Type", "android" + HttpUtil.getVersionName(getApplicationContext()).versionName);
            httpPost.addHeader("Terminal-Version", HttpUtil.getVersionName(getApplicationContext()).versionCode + "");
            // Only the account is written to the log; the password is left out.
            Log.i("Login", HttpUtil.ACCOUNT_URI + "Login?account=" + account);
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("account", account),
                        new BasicNameValuePair("password", password)), "UTF-8"));
                HttpResponse response = client.execute(httpPost);
                String result = EntityUtils.toString(response.getEntity());
                Log.i("Login", "Loginaaaa" + result);
                AccountResult accountResult = HttpUtil.gson.fromJson(result, AccountResult.class);
                // Code 0 means success. Only then is the token read and the account saved locally.
                if (accountResult.Code == 0) {
                    Header accessTokenHeader = response.getFirstHeader("Access-Token");
                    String headerText = accessTokenHeader.toString();
                    // Header.toString() renders the header as name, colon, value, so element 1 of
                    // the split is the text after the first colon.
                    String token = headerText.split(":")[1];
                    mEditor.putString("accesstoken", token);
                    // commit() writes synchronously, which is acceptable here because this runs
                    // off the UI thread.
                    mEditor.commit();

                    // afterRemoteLogin catches its own exceptions, so a local save failure still
                    // lets code reach 0 below.
                    afterRemoteLogin(accountResult.Data);
                }
                // Non-zero codes are returned as well, so onPostExecute can tell a rejected login
                // from the -1 failure.
                code = accountResult.Code;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return code;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(final Integer code) {
            // Runs on the UI thread. On success the used address is moved to the end of the saved
            // list, the whole list is rewritten to account.obj, and the next screen opens.
            if (code == 0) {
                String input = emailEditText.getText().toString();
                // Remove-then-add keeps entries unique and ordered by last use: [a, b] after
                // logging in with a becomes [b, a], and a new address c gives [a, b, c].
                mList.remove(input);
                mList.add(input);
                ObjectOutputStream output = null;
                try {
                    FileOutputStream out = openFileOutput("account.obj", Context.MODE_PRIVATE);
                    output = new ObjectOutputStream(out);
                    output.writeObject(mList);
                    for (int i = 0; i < mList.size(); i++) {
                        Log.i("TAG", mList.get(i).toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The phone-binding screen opens only when the stored account has an empty phone
                // and TaskPlusApplication.isPhone is set; otherwise the home page opens.
                if (("" + DataHelper.get(getApplicationContext()).getAccount().getPhone()).equals("")
                        && TaskPlusApplication.isPhone) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Intent i = new Intent(LoginActivity.this, ChangePhoneNumberActivity.class);
                    i.putExtra("SIGNUP_PHONE", "SignupPhone");
                    startActivity(i);
                    LoginActivity.this.finish();
                    // Clearing the flag keeps the phone prompt from repeating on a later login.
                    TaskPlusApplication.isPhone = false;
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Intent intent = new Intent(LoginActivity.this, HomePageActivity.class);
                    startActivity(intent);
                    LoginActivity.this.finish();
                }
            }  else if (code == TaskPlusConfig.RESULT_FAILURE) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setMessage(getResources().getString(R.string.Login_eorr));
                builder.setNegativeButton(getResources().getString(R.string.Login_eorr_sets), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(getApplicationContext(), "登录失败，请检查你的网络连接", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * 远程账户登录后，将用户账户资料添加到手机
         */
        public void afterRemoteLogin(Account remoteUser) {
            try {
                Dao<Account, Integer> userDao = DataHelper.get(getApplicationContext()).getAccountDao();

                Account localUser = userDao.queryForId(remoteUser.getAccountId());
                if (localUser == null) {
                    userDao.create(remoteUser);
                } else {
                    userDao.update(remoteUser);
                }

                android.accounts.Account account = new android.accounts.Account(
                        "" + remoteUser.getAccountId(),
                        "com.rensaza.taskplus.account");
                AccountManager accountManager = AccountManager.get(getApplicationContext());
                // addAccountExplicitly returns false when the account already exists, and in that
                // case no result is reported below.
                boolean created = accountManager.addAccountExplicitly(account, password, null);

                // 通知AccountManager登录操作成功
                final Bundle extras = getIntent().getExtras();
                // When the activity was launched with an authenticator response in its extras,
                // that caller receives the account's email and type as the result.
                if (extras != null && created) {
                    AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, remoteUser.getEmail());
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.rensaza.taskplus.account");
                    response.onResult(result);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to send a password-reset ticket for the given address and reports the
     * outcome with a toast.
     */
    public class SendTicketTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... strings) {
            Log.i("SendTicketTask", strings[0]);
            Integer code = -1;
            HttpClient client = new DefaultHttpClient();
            // The address is URL-encoded into the query string, so characters such as '@' or '+'
            // arrive intact.
            HttpGet httpGet = new HttpGet(HttpUtil.ACCOUNT_URI + "SendPasswordTicket?email=" + Uri.encode(strings[0]));
            try {
                // If configuring the request fails, the error is only printed and the request is
                // still sent.
                HttpUtil.setHttpGet(httpGet, getApplicationContext(), 0);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                HttpResponse response = client.execute(httpGet);
                String result = EntityUtils.toString(response.getEntity());
                Log.i("LoginFragment", result);
                AccountResult accountResult = HttpUtil.gson.fromJson(result, AccountResult.class);
                // Like LoginTask, this returns -1 when the request or JSON parsing throws.
                code = accountResult.Code;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return code;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // 0 shows the check-your-email toast and 1003 the unknown-address toast; any other
            // code, -1 included, only dismisses the progress dialog.
            if (code == 0) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.Login_eorr_goemail), Toast.LENGTH_LONG).show();
            }else if (code == 1003) {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.Login_eorr_noemail), Toast.LENGTH_LONG).show();
            }
        }
    }

}
