/*
 * Entry screen that routes the user onward. It always registers a custom-push receiver and resumes
 * JPush. With no stored account it opens StartLoginActivity; otherwise it opens
 * TaskReceivedProcessingActivity. It finishes either way. In the logged-in case it also registers
 * the account id as the JPush alias with the tag android through its handler, retrying on result
 * code 6002. LogoutTask calls the server's Logout endpoint and, on code 0, removes the system
 * account, stops push, cancels the TaskPlusReceiver alarm and returns to login.
 */
package com.rensaza.taskplus.activity;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.TaskPlusReceiver;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.AccountResult;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.ExampleUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 页面主控制，包括极光推送相关初始化
 * @ClassName: HomePageActivity
 */
public class HomePageActivity extends FragmentActivity {
    /**
     * Set on every onCreate to the newest instance and not cleared in onDestroy.
     */
    public static HomePageActivity instance=null; //定义本页面为当前instance

    /**
     * True only between onResume and onPause.
     */
    public static boolean isForeground = false; //是否是前台显示
    DataHelper dataHelper;
    ProgressDialog logoutProgressDialog;

    public static final int FRAGMENT_ONE = 0;
    public static final int FRAGMENT_TWO = 1;
    public static final int FRAGMENT_THREE = 2;

    //页面跳转请求码
    public static final int REQUEST_CAMERA = 100;
    public static final int REQUEST_GALLERY = 101;
    public static final int REQUEST_PHOTO = 102;


    private ActionBar mActionBar; //页面标题栏

    //定义一个Handler机制，用于设置极光推送别名
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // obj carries the alias string from setAlias or from the retry in mAliasCallback.
                // The tag set is rebuilt each time with the single tag android.
                case MSG_SET_ALIAS:
                    Set<String> tagSet = new HashSet<String>();
                    tagSet.add("android");
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String)msg.obj, tagSet, mAliasCallback);
                    break;

                default:

            }
        }
    };
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage);
        // Registered before the account check, so it happens on both branches even though both
        // finish the activity at once.
        registerMessageReceiver();  // used for receive msg
        JPushInterface.resumePush(getApplicationContext()); //重启推送

        instance = this;  //当前页面赋值

        //如果本地数据库没有账号信息，跳转到初始登录界面
        if (DataHelper.get(getApplicationContext()).getAccount() == null) {
            Intent intent = new Intent(this, StartLoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            Intent intenttask = new Intent(this, TaskReceivedProcessingActivity.class);
            startActivity(intenttask);
            // The statements after finish still run, because finish only schedules the close, so
            // the alias is still set from here.
            finish(); //如果之前有登录就直接跳过

            mActionBar = getActionBar();
            mActionBar.hide();
            dataHelper = DataHelper.get(getApplicationContext());

            //定义别名
            setAlias();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch event that reaches the activity.
        return true;
    }


    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Wrapped because MessageReceiver unregisters itself on its first broadcast, and
        // unregistering a receiver that is no longer registered throws IllegalArgumentException.
        try{
            unregisterReceiver(mMessageReceiver);
        }
        catch (Exception e){}
        super.onDestroy();
    }

    /**
     * 创建选项菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
    /**
     * 选项菜单事件处理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }

    //for receive customer msg from jpush server
    static MessageReceiver mMessageReceiver;
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    //注册接收jpush服务器传下来的消息!!!
    public void registerMessageReceiver() {
        // Static field, so each new instance overwrites the reference that onDestroy later
        // unregisters.
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    //注销退出方法
    public class LogoutTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {

            HttpClient client = new DefaultHttpClient();
            // Requires a stored account: getAccount() is dereferenced here for the id and again
            // after success.
            HttpGet get = new HttpGet(HttpUtil.ACCOUNT_URI + "Logout?accountid=" + dataHelper.getAccount().getAccountId());
            get.addHeader("Access-Token", ConfigureUtil.getAccesstoken(getApplicationContext()));
            // Terminal-Type joins android with the version name; Terminal-Version is the numeric
            // version code as text.
            get.addHeader("Terminal-Type", "android" + HttpUtil.getVersionName(getApplicationContext()).versionName);
            get.addHeader("Terminal-Version", HttpUtil.getVersionName(getApplicationContext()).versionCode + "");
            // If the request or parsing throws, result stays -1 and onPostExecute takes the
            // dismiss-only branch.
            Integer result = -1;

            try {
                HttpResponse response = client.execute(get);
                String entity = EntityUtils.toString(response.getEntity());
                Log.v(HttpUtil.class.getSimpleName(), entity);
                AccountResult logoutResult = HttpUtil.gson.fromJson(entity, AccountResult.class);
                // On success the stored account row is written back through the DAO. Any non-zero
                // Code is returned as the result.
                if (logoutResult.Code == 0) {
                    Account user = dataHelper.getAccount();
                    dataHelper.getAccountDao().update(user);
                }
                result = logoutResult.Code;
            } catch (Exception e) {
                e.printStackTrace();

            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only the server's success code 0 removes the system account and returns to the login screen.
            if (result == 0) {
                // logoutProgressDialog must be assigned before the task runs, since both branches
                // dismiss it.
                logoutProgressDialog.dismiss();
                android.accounts.Account[] accounts = AccountManager.get(HomePageActivity.this).
                        getAccountsByType("com.rensaza.taskplus.account");
                // Takes the first account of this type. With none registered the array is empty
                // and indexing throws.
                android.accounts.Account account = accounts[0];
                AccountManager.get(getApplicationContext()).removeAccount(account,
                        new AccountManagerCallback<Boolean>() {
                            @Override
                            public void run(AccountManagerFuture<Boolean> future) {
                                //注销成功，跳转到登录页面
                                Intent startLogin = new Intent(HomePageActivity.this,
                                        StartLoginActivity.class);
                                startActivity(startLogin);
                                //极光服务停止
                                JPushInterface.stopPush(getApplicationContext());
                                //取消定时器
                                Intent intent = new Intent(getApplicationContext(), TaskPlusReceiver.class);
                                // AlarmManager.cancel matches a PendingIntent built from an equal
                                // intent with request code 0, so these must match the ones used
                                // when the alarm was scheduled.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
                                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                                am.cancel(pendingIntent);

                                //finish当前页面
                                finish();
                            }

                        }, null);


            } else {
                logoutProgressDialog.dismiss();
            }
        }
    }

    //接收对Jpush客户定义消息的处理
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String message = intent.getStringExtra("message");
                String extras = intent.getStringExtra("extras");
                StringBuilder showMsg = new StringBuilder();
                showMsg.append("message : " + message + "\n");
                if (!ExampleUtil.isEmpty(extras)) {
                    showMsg.append("extras : " + extras + "\n");
                }
            }
            // Unregisters itself after any broadcast, whether or not the action matches, so each
            // registration handles at most one broadcast.
            context.unregisterReceiver(this);
        }
    }

    //定义别名
    private static final int MSG_SET_ALIAS = 1001;

    private void setAlias() {
        // The numeric account id converted to a string. getAccount() must not be null here, which
        // onCreate ensures by calling this only in the account branch.
        String alias = DataHelper.get(getApplicationContext()).getAccount().getAccountId()+"";

        if (TextUtils.isEmpty(alias)) {
            return;
        }

        // Aliases that ExampleUtil rejects are dropped without a retry, as are empty ones.
        if (!ExampleUtil.isValidTagAndAlias(alias)) {
            return;
        }

        // Goes through the handler so the first attempt and the retry from mAliasCallback share
        // one path.
        handler.sendMessage(handler.obtainMessage(MSG_SET_ALIAS, alias));
    }

    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

        @Override
        public void gotResult(int code, String alias, Set<String> tags) {

            switch (code) {
                case 0:
                    break;

                // Code 6002 is retried after 1000 * 60 = 60000 ms, but only while ExampleUtil
                // reports a connection. Each repeat of the code schedules another retry, and code
                // 0 ends the loop.
                case 6002:
                    if (ExampleUtil.isConnected(getApplicationContext())) {
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    }
                    break;

                default:
                    String logs = "Failed with errorCode = " + code;
            }
        }

    };



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

}
