/*
 * Lists the user's payment orders grouped by month. queryOrder fetches them on a worker thread and
 * inserts a header entry before the first order and before each order whose StatusTime month
 * differs from the previous one's. It then posts code 1 with the list, 2 when the list is empty,
 * or 3 when offline or the service is unreachable. The handler switches visibility between the
 * list, the empty panel and the retry panel. The query runs on every onStart and again when the
 * refresh image is tapped.
 */
package com.rensaza.taskplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.OrderHistoryAdapter;
import com.rensaza.taskplus.model.Order;
import com.rensaza.taskplus.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderHistoryActivity extends Activity {

	ProgressBar progressBar;
	OrderHistoryAdapter adapter;
	TextView  textView; 
	LinearLayout  noOrderLL;
	LinearLayout  refreshLayout;
	ListView	  orderListView;
	ImageView     refreshImage;
	List<Order>         orders;
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history);
		getActionBar().setDisplayHomeAsUpEnabled(true);				
		getActionBar().setTitle(getResources().getString(R.string.OrderHistory_title));
		
		noOrderLL          = (LinearLayout) findViewById(R.id.no_order_history_ll);
		refreshLayout      = (LinearLayout) findViewById(R.id.order_history_ll);
		progressBar        = (ProgressBar) findViewById(R.id.order_history_progress);
		refreshImage       = (ImageView) findViewById(R.id.order_history_refresh); 
		// Hidden until a failure (code 3) shows it as the retry button.
		refreshImage.setVisibility(View.GONE);
		textView           = (TextView) findViewById(R.id.order_history_text);
		//重连点击刷新
		refreshImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				queryOrder(); 
			}
		});
		orderListView      = (ListView) findViewById(R.id.order_history_listview);
		orders             = new ArrayList<Order>();
				
	}

	@Override
	protected void onStart() {
		
		// Querying on each start refreshes the list when the user returns.
		queryOrder();
		super.onStart();
	}
	
	/**
	 * 查询订单
	 */
	private void queryOrder() {
		//联网得到订单数据
		if(HttpUtil.isNetWork(getApplicationContext())){
			new Thread(new Runnable() {			
				@Override
				public void run() {
					if(HttpUtil.isNetWorkService()){
						List<Order> copyorders = 	HttpUtil.getPaymentListOrders(OrderHistoryActivity.this);
						List<Order>         orders = new ArrayList<Order>();
						if(copyorders != null){       //以月份划分
							// Month key in the form yyyy年M月, so two orders share a key only when
							// year and month match.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月", Locale.getDefault());
							for(int i=0;i<copyorders.size();i++){
								// A header is a plain Order with the marker Note and the
								// CreateTime of the order it precedes; e.g. three orders in months
								// A, A, B give header, o1, o2, header, o3, five entries.
								if(i==0){
									Order order = new Order();
									order.CreateTime = copyorders.get(i).CreateTime;
									order.Note = "MoNtHhEaDeRoRdEr";
									orders.add(order);
								}else if(!sdf.format(copyorders.get(i).StatusTime).equals(sdf.format(copyorders.get(i-1).StatusTime))){
									Order order = new Order();
									order.CreateTime = copyorders.get(i).CreateTime;
									order.Note = "MoNtHhEaDeRoRdEr";
									orders.add(order);
								}
								orders.add(copyorders.get(i));
							}
						}
							
						// A null fetch result also leaves the list empty, so it is shown as no
						// orders rather than as the retry panel.
						if(!orders.isEmpty()){
							Message message = new Message();
							message.what = 1;
							message.obj = orders;
							handler.sendMessage(message);
						}else{
							Message message = new Message();
							message.what = 2;
							handler.sendMessage(message);
						}
					}else{
						Message message = new Message();
						message.what = 3;
						handler.sendMessage(message);
					}
				}
			}).start();
		}else{
			Message message = new Message();
			message.what = 3;
			handler.sendMessage(message);
		}
	}
		
	
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:	//联网得到订单数据
				List<Order> copyorders = (List<Order>) msg.obj;
				if(copyorders!=null){
					// Replaces the field list and shows the list view; a new adapter is built on
					// each result.
					orders = copyorders;
					orderListView.setVisibility(View.VISIBLE);
					refreshLayout.setVisibility(View.GONE);
					noOrderLL.setVisibility(View.GONE);
				}
				adapter = new OrderHistoryAdapter(OrderHistoryActivity.this, orders);
				orderListView.setAdapter(adapter);
				
				break;
				
			case 2:  //联网显示无订单
				noOrderLL.setVisibility(View.VISIBLE);
				refreshLayout.setVisibility(View.GONE);
				orderListView.setVisibility(View.GONE);
				break;
			case 3:  //获取订单失败，显示重连
				// Failure reuses the no-order panel, with its text replaced by the network message
				// and the retry image shown.
				refreshImage.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				noOrderLL.setVisibility(View.VISIBLE);
				textView.setText(getResources().getString(R.string.String_network));
				break;
				
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return false;
		}
	}

}
