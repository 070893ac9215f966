/*
 * Shows a web page for one account: the URL is HttpUtil.GET_PERFORMANCE_URI with the accountid
 * intent extra appended, loaded in a WebView with JavaScript enabled. A progress bar layout is
 * shown before each load and hidden when the page finishes, and the refresh menu item repeats
 * this.
 */
package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.util.HttpUtil;

public class TaskCompletedActivity2 extends Activity {
	WebView mWebView;
	LinearLayout barll;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_completed2);
		barll = (LinearLayout)findViewById(R.id.pull_to_refresh_progress_ll);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.TaskCompleted2));
		barll.setVisibility(View.VISIBLE);
		mWebView = (WebView) findViewById(R.id.task_completed_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);  
       
		// Setting a WebViewClient keeps navigation inside this WebView, and its onPageFinished
		// hides the progress bar.
		mWebView.setWebViewClient(new WebViewClient(){  
	            @Override
	            public void onPageFinished(WebView view, String url) { 
	            	barll.setVisibility(View.GONE);
	            	super.onPageFinished(view, url);
	            }  
	        });  
		Log.i("TaskCompletedActivity2",HttpUtil.GET_PERFORMANCE_URI+getIntent().getStringExtra("accountid"));
		// The extra is read from the launching intent on each load, so refresh reloads the same
		// account.
		mWebView.loadUrl(HttpUtil.GET_PERFORMANCE_URI+ getIntent().getStringExtra("accountid"));
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_performance, menu);
        return super.onCreateOptionsMenu(menu);
    }  
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
     
        switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Refresh shows the bar again and installs a new client so the next finished load hides
		// it, then reloads the same URL.
		case R.id.action_profile_refresh:
			barll.setVisibility(View.VISIBLE);
			mWebView.setWebViewClient(new WebViewClient(){  
		            @Override
		            public void onPageFinished(WebView view, String url) { 
		            	barll.setVisibility(View.GONE);
		                super.onPageFinished(view, url);  
		            }  
		        });  
			Log.i("TaskCompletedActivity2",HttpUtil.GET_PERFORMANCE_URI+getIntent().getStringExtra("accountid"));
				mWebView.loadUrl(HttpUtil.GET_PERFORMANCE_URI+ getIntent().getStringExtra("accountid"));
			break;
		default:
    	}
        // Returns false even for the items handled above.
        return false;
    }
}
