/*
 * Shows a Baidu map of tasks near the device or near wherever the user moves the map. The first
 * location fix centres the map and starts a fetch. After that, each finished map move
 * reverse-geocodes the map centre and fetches tasks around the location that comes back. Each
 * fetch runs on a background thread: it stores each task's actors and attachments in the local
 * database, replaces the shared task list, then posts message 1 or 2 to the handler, which redraws
 * markers and dismisses the progress dialog. Markers are built in task-list order, so tapping a
 * marker opens an info window for the task at the same index.
 */
package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Actor;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.ui.CircularImage;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddressActivity extends Activity {

	// 定位相关
	LocationClient mLocClient;
	/**
	 * Receives fixes from the location client started at the end of onCreate.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	MapView mMapView;
	BaiduMap mBaiduMap;
	/**
	 * Only the first fix centres the map and starts a fetch; later fixes just move the location
	 * indicator.
	 */
	boolean isFirstLoc = true; // 是否首次定位
	/**
	 * Replaced as a whole by fetch threads, then read on the main thread by initOverlay and the
	 * marker listener; element i belongs to markers element i.
	 */
	List<Task> tasks = new ArrayList<Task>();
	/**
	 * Rebuilt by initOverlay in the same order as tasks, so a marker's index is also its task's
	 * index.
	 */
	List<Marker> markers = new ArrayList<Marker>();
	/**
	 * Set by the first location fix before its fetch thread starts; that thread reads it for the
	 * query and the handler message.
	 */
	LatLng ll;
	private InfoWindow mInfoWindow;
	private ProgressDialog progressDialog;
	/**
	 * Sets up the dialog, geocoder, map listeners and location client; the location client is
	 * started last, after every listener it leads to exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 在使用SDK各组件之前初始化context信息，传入ApplicationContext
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_address);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("附近");
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		// Assigned here before any map move can call reverseGeoCode; the field declaration lower
		// down runs earlier, during construction, so it does not overwrite this.
		coder =GeoCoder.newInstance();
		coder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			
			@Override
			public void onGetReverseGeoCodeResult(final ReverseGeoCodeResult result) {
				// An error result carries no location: there is no point to fetch tasks around.
				if (result.getLocation() == null) {
					return;
				}
				progressDialog.setMessage(getResources().getString(R.string.changeaffirm_Wait));
				// Shown after every finished map move that has a location. It cannot be cancelled, so
				// each path below must dismiss it: handler message 1 or 2, or the no-network branch.
				progressDialog.show();
				if(HttpUtil.isNetWork(getApplicationContext())){
					new Thread(new Runnable(){
						@Override
						public void run(){
							List<Task> mldatas = new ArrayList<Task>();
							// Longitude is passed before latitude, both turned into strings by
							// concatenation, with 2000 as the last argument.
							mldatas = HttpUtil.getAddressTask(getApplicationContext(),result.getLocation().longitude+"",result.getLocation().latitude+"",2000);
							// A null list means the fetch failed; message 2 only closes the dialog
							// and leaves the current markers in place.
							if(mldatas!=null){
								for(int i =0;i<mldatas.size();i++){
									if(mldatas.get(i).Actors!=null){
										// The count is cached on the task so the info window can
										// show it without counting again.
										mldatas.get(i).ActorsNumber = mldatas.get(i).Actors.size();
										for(int j=0;j<mldatas.get(i).Actors.size();j++){
											try {
												// The actor is given its parent's TaskId first, so
												// the lookup below matches on the (TaskId, ActorId)
												// pair; a row already stored is kept as is, not
												// updated.
												mldatas.get(i).Actors.get(j).TaskId = mldatas.get(i).TaskId;
												Actor actor = DataHelper.get(getApplicationContext()).getActorDao().queryBuilder().where().eq("TaskId", mldatas.get(i).Actors.get(j).TaskId)
														.and().eq("ActorId", mldatas.get(i).Actors.get(j).ActorId).queryForFirst();
												if (actor == null) {

													DataHelper.get(getApplicationContext()).getActorDao().create(mldatas.get(i).Actors.get(j));
												}
											} catch (SQLException e) {
												// A database error on one actor is logged, and the
												// loop goes on with the rest.
												e.printStackTrace();
											}
										}
									}
									if(mldatas.get(i).Attachments!=null){
										mldatas.get(i).AttachmentNumber = mldatas.get(i).Attachments.size();
										for(int j=0;j<mldatas.get(i).Attachments.size();j++){
											try {
												// Attachments are matched by AdditionId alone: a new
												// one is created, and one already stored is
												// overwritten with the server copy.
												if(DataHelper.get(getApplicationContext()).getAttachmentDao().queryBuilder().where().eq("AdditionId", mldatas.get(i).Attachments.get(j).AdditionId)
														.queryForFirst()==null){
													DataHelper.get(getApplicationContext()).getAttachmentDao().create(mldatas.get(i).Attachments.get(j));
												}else{
													DataHelper.get(getApplicationContext()).getAttachmentDao().update(mldatas.get(i).Attachments.get(j));
												}
											} catch (SQLException e) {
												e.printStackTrace();
											}
										}
									}
								}
								// The list is replaced before the message is posted, so the
								// handler's initOverlay sees the new tasks.
								tasks = mldatas;
								Message message = new Message();
								// The handler casts obj to LatLng, so it must hold the geocoded
								// location and not the whole result.
								message.obj =result.getLocation();
								message.what = 1;
								handler.sendMessage(message);
							}else{
								Message message = new Message();
								message.what = 2;
								handler.sendMessage(message);
							}
						}
					}).start();
				}else{
					// No thread is started here, so the dialog shown above must be closed on this
					// branch itself.
					progressDialog.dismiss();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				
			}
		});
		// 地图初始化
		mMapView = (MapView) findViewById(R.id.address_mapView);
		mBaiduMap = mMapView.getMap();
		// Initial zoom is set before location data arrives; the first fix then only moves the
		// centre.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(15.0f);
		mBaiduMap.setMapStatus(msu);
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 点击地图监听
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi arg0) {
				return false;
			}
			
			@Override
			public void onMapClick(LatLng arg0) {
				// 影藏信息框
				mBaiduMap.showInfoWindow(null);
			}
		});
		
		//地图状态改变监听
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			
			@Override
			public void onMapStatusChangeStart(MapStatus arg0) {
				
			}
			
			@Override
			public void onMapStatusChangeFinish(MapStatus arg0) {
				
				//拖动地图结束获取中心点
				LatLng la =mBaiduMap.getMapStatus().target;
				
				// The answer arrives in onGetReverseGeoCodeResult above, which starts the fetch
				// for that point.
				coder.reverseGeoCode(new ReverseGeoCodeOption().location(la));
			}
			
			@Override
			public void onMapStatusChange(MapStatus arg0) {
				
			}
		});
		
		//覆盖物点击监听
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Markers are compared by identity, and the index found is used to look up tasks
				// because both lists share one order.
				for(int i=0;i<markers.size();i++){
					// A final copy of i is needed by the info-window click listener, since the
					// loop variable cannot be captured.
					final int markerIndex = i;//保存下标
					if(marker == markers.get(i)){
						// 生成一个View用于在地图中显示InfoWindow
						View view=LayoutInflater.from(AddressActivity.this).inflate(
								R.layout.item_new_processing_task, null);
						// 头像
						CircularImage item_new_processing_task_avatar = (CircularImage) view
								.findViewById(R.id.item_new_processing_task_avatar);
						item_new_processing_task_avatar
								.setImageBitmap(AvatarUtil.getAvatar(AddressActivity.this,tasks.get(i).CreatorId+""));
						// 正文
						TextView item_new_processing_task_avatar_body = (TextView) view
								.findViewById(R.id.item_new_processing_task_avatar_body);
						item_new_processing_task_avatar_body
								.setText(tasks.get(i).Body);
						// 团队名
						TextView item_new_processing_task_avatar_teamname = (TextView) view
								.findViewById(R.id.item_new_processing_task_avatar_teamname);
						// 参与人数
						TextView item_new_processing_task_avatar_memberText = (TextView) view
								.findViewById(R.id.item_new_processing_task_avatar_memberText);
						// 附件数
						TextView item_new_processing_task_avatar_accessoryText = (TextView) view
								.findViewById(R.id.item_new_processing_task_avatar_accessoryText);

						// 闹钟
						ImageView item_new_processing_task_avatar_naozhongImage = (ImageView) view
								.findViewById(R.id.item_new_processing_task_avatar_naozhongImage);

						// ActorsNumber stays null when the server sent no Actors list; then the
						// member count and alarm icon keep their layout defaults.
						if (tasks.get(i).ActorsNumber != null) {
							// 参与人数不为空的时候
							item_new_processing_task_avatar_memberText
									.setText(tasks.get(i).ActorsNumber+"");

							// The alarm icon is hidden first and shown again only if the current
							// account is an actor on this task with a remind mode and a remind
							// time still ahead.
							item_new_processing_task_avatar_naozhongImage
									.setVisibility(View.GONE);

							try {
								// 查询参与人
								List<Actor> mActorList = DataHelper.get(AddressActivity.this)
										.getActorDao().queryBuilder().where()
										.eq("TaskId", tasks.get(i).TaskId)
										.query();

								if (mActorList != null) {
									for (int j = 0; j < mActorList.size(); j++) {
										// Unboxes ActorId to compare it with the signed-in
										// account; if several rows match, the last one decides the
										// icon.
										if (mActorList.get(j).ActorId
												.intValue() == DataHelper
												.get(AddressActivity.this).getAccount()
												.getAccountId()) {

											// 判断闹钟
											if (mActorList.get(j).RemindMode != null) {

												if (mActorList.get(j).RemindTime != null) {
													long time = mActorList
															.get(j).RemindTime
															.getTime();

													long currentTime = System
															.currentTimeMillis();

													// For example, a remind time of 10:05 checked at
													// 10:00 shows the icon, while 9:55 hides it.
													if (time > currentTime) {
														// 此闹钟未到时间
														item_new_processing_task_avatar_naozhongImage
																.setVisibility(View.VISIBLE);
													} else {
														// 此闹钟已过时间
														item_new_processing_task_avatar_naozhongImage
																.setVisibility(View.GONE);
													}

												} else {
													item_new_processing_task_avatar_naozhongImage
															.setVisibility(View.GONE);
												}
											} else {
												item_new_processing_task_avatar_naozhongImage
														.setVisibility(View.GONE);
											}

										}
									}
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						if (tasks.get(i).AttachmentNumber != null) {
							// 附件数
							item_new_processing_task_avatar_accessoryText
									.setText(tasks.get(i).AttachmentNumber+"");

						}
						// A null or zero TeamId hides the team label; any other value shows it,
						// and fills it in only if the team row exists locally.
						if (tasks.get(i).TeamId != null) {
							if (tasks.get(i).TeamId.intValue() != 0) {
								try {
									//团队名称
										if (DataHelper.get(AddressActivity.this)
												.getTeamDao()
												.queryForId(tasks.get(i).TeamId) != null) {
											// The same team row is queried a second time here to
											// read its name.
											item_new_processing_task_avatar_teamname
													.setText(DataHelper
															.get(AddressActivity.this)
															.getTeamDao().queryForId(tasks.get(i).TeamId).TeamName);
										}
									item_new_processing_task_avatar_teamname.setVisibility(View.VISIBLE);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							} else {
								item_new_processing_task_avatar_teamname.setVisibility(View.GONE);

							}
						}else {
							item_new_processing_task_avatar_teamname.setVisibility(View.GONE);

						}
						// 点击信息框打开对应任务
						InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
					          @Override
					          public void onInfoWindowClick() {
					              // Opens the task screen with RowId and TaskId passed as strings,
					              // both taken from the task at the captured index.
					              Intent intent =new Intent(getApplicationContext(),TaskProcessActivity.class);
					        	  String rowId=tasks.get(markerIndex).RowId+"";
					      		if(!rowId.equals("")){
					    			intent.putExtra("RowId",rowId	);
					    			intent.putExtra("TaskId",tasks.get(markerIndex).TaskId+"");
					    			startActivity(intent);
					    		}
					          }
					      };
						// This local ll is the tapped marker's position, not the activity's field
						// of the same name.
						LatLng ll = marker.getPosition();
						// The info window is a bitmap of the inflated view, anchored at the
						// marker, with the listener above handling taps on it.
						mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(view), ll, -47, listener);
						mBaiduMap.showInfoWindow(mInfoWindow);
					}
				}
				// Returns false whether or not a marker matched.
				return false;
			}
		});

		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		// bd09ll coordinates match those the map and the task positions use, so no conversion
		// happens before drawing.
		option.setCoorType("bd09ll"); // 设置坐标类型
		mLocClient.setLocOption(option);
		// From here on, onReceiveLocation is called with fixes until onDestroy stops the client.
		mLocClient.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		}
		return false;
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			// The flag is cleared before the thread starts, so later fixes cannot start a second
			// first-fetch.
			if (isFirstLoc) {
				isFirstLoc = false;
				ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				// Unlike the map-move path, no progress dialog is shown here, and a failed fetch
				// posts no message at all.
				if(HttpUtil.isNetWork(getApplicationContext())){
					new Thread(new Runnable(){
						@Override
						public void run(){
							List<Task> mldatas = new ArrayList<Task>();
							mldatas = HttpUtil.getAddressTask(getApplicationContext(),ll.longitude+"",ll.latitude+"",2000);
							if(mldatas!=null){
								for(int i =0;i<mldatas.size();i++){
									if(mldatas.get(i).Actors!=null){
										mldatas.get(i).ActorsNumber = mldatas.get(i).Actors.size();
										for(int j=0;j<mldatas.get(i).Actors.size();j++){
											try {
												mldatas.get(i).Actors.get(j).TaskId = mldatas.get(i).TaskId;
												Actor actor = DataHelper.get(getApplicationContext()).getActorDao().queryBuilder().where().eq("TaskId", mldatas.get(i).Actors.get(j).TaskId)
														.and().eq("ActorId", mldatas.get(i).Actors.get(j).ActorId).queryForFirst();
												if (actor == null) {

													DataHelper.get(getApplicationContext()).getActorDao().create(mldatas.get(i).Actors.get(j));
												}
											} catch (SQLException e) {
												e.printStackTrace();
											}
										}
									}
									if(mldatas.get(i).Attachments!=null){
										mldatas.get(i).AttachmentNumber = mldatas.get(i).Attachments.size();
										for(int j=0;j<mldatas.get(i).Attachments.size();j++){
											try {
												if(DataHelper.get(getApplicationContext()).getAttachmentDao().queryBuilder().where().eq("AdditionId", mldatas.get(i).Attachments.get(j).AdditionId)
														.queryForFirst()==null){
													DataHelper.get(getApplicationContext()).getAttachmentDao().create(mldatas.get(i).Attachments.get(j));
												}else{
													DataHelper.get(getApplicationContext()).getAttachmentDao().update(mldatas.get(i).Attachments.get(j));
												}
											} catch (SQLException e) {
												e.printStackTrace();
											}
										}
									}
								}
								tasks = mldatas;
								Message message = new Message();
								// Holds the field value captured as the centre; initOverlay
								// recentres on it after drawing the markers.
								message.obj = ll;
								message.what = 1;
								handler.sendMessage(message);
							}
						}
					}).start();
				}else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.String_network), Toast.LENGTH_SHORT).show();
				}
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Forwards the pause to the MapView before the activity's own pause.
	 */
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	/**
	 * Forwards the resume to the MapView so the map redraws.
	 */
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}
	/**
	 * Stops location updates before the map is destroyed; setting mMapView to null afterwards is
	 * the signal the location listener and the handler check.
	 */
	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		mLocClient.stop();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	/**
	 * Created during construction on the main thread, so its messages run there and can touch the
	 * map and dialog that fetch threads cannot.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// The screen was closed (onDestroy) while a fetch ran: its map and dialog are gone.
			if (mMapView == null) {
				return;
			}
			// 1 means tasks were loaded and obj holds the centre; 2 means the fetch failed.
			switch (msg.what) {
			case 1:
				LatLng ll = (LatLng) msg.obj;
				initOverlay(ll);
				progressDialog.dismiss();
				break;
			case 2:
				progressDialog.dismiss();
				break;
			}
		}
	};
	private GeoCoder coder = null;

	/**
	 * Draws one red pin per task from its LocationLat and LocationLng, then moves the centre to ll
	 * at once, without animation.
	 */
	public void initOverlay(LatLng ll) {

		BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.pin_red);
		// Cleared and rebuilt in the same order as tasks to keep marker and task indexes aligned. The
		// earlier markers, and the info window of one, leave the map.
		mBaiduMap.clear();
		markers.clear();
		for(int i=0;i<tasks.size();i++){
			// LatLng takes latitude first, so LocationLat must come before LocationLng here.
			LatLng llA = new LatLng(tasks.get(i).LocationLat ,tasks.get(i).LocationLng);
			OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdA)
					.zIndex(9).draggable(true);
			Marker mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));
			markers.add(mMarkerA);
		}
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		mBaiduMap.setMapStatus(u);
	}
}
