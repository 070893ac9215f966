package com.rensaza.taskplus.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.adapter.BaiduMapAdapter;
import com.rensaza.taskplus.model.Mapinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图选点：定位到当前位置，地图移到该处，下方列出反地理编码得到的该处地点
 */
public class BaiduMapActivity extends Activity {

	LocationClient mLocClient;
	MapView mMapView;
	BaiduMap mBaiduMap;
	GeoCoder coder;
	ListView listView;
	TextView noDate;
	ProgressBar progressBar;
	List<Mapinfo> infos = new ArrayList<Mapinfo>();
	BaiduMapAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 在使用SDK各组件之前初始化context信息，传入ApplicationContext
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.baidu);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle("位置");

		listView = (ListView) findViewById(R.id.baidumap_listview);
		noDate = (TextView) findViewById(R.id.baidu_noDate);
		progressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
		adapter = new BaiduMapAdapter(this, infos);
		listView.setAdapter(adapter);

		// 地图初始化
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15.0f));
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		// 反地理编码结果：该位置的地点列表
		coder = GeoCoder.newInstance();
		coder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				progressBar.setVisibility(View.GONE);
				infos.clear();
				if (result != null && result.getPoiList() != null) {
					for (PoiInfo poi : result.getPoiList()) {
						Mapinfo info = new Mapinfo();
						info.name = poi.name;
						info.address = poi.address;
						infos.add(info);
					}
				}
				adapter.refresh();
				if (infos.size() > 0) {
					noDate.setVisibility(View.GONE);
				} else {
					noDate.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {

			}
		});

		// 定位初始化，取到一次位置就停止
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				// map view 销毁后不在处理新接收的位置
				if (location == null || mMapView == null) {
					return;
				}
				mLocClient.stop();
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius())
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
				mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(ll));
				coder.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
			}

			@Override
			public void onReceivePoi(BDLocation location) {
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		mLocClient.setLocOption(option);
		mLocClient.start();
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

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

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
}
