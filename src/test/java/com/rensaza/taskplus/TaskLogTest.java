/*
 * Robolectric tests that drive the task log screen, the nearby-task map and the map's place list
 * against the server that HttpUtil talks to. Each test signs up and logs in a fresh account,
 * creates its tasks through the app's own HttpUtil calls, then builds activities and polls with
 * waitUntil until their asynchronous loads reach the views. Positions are supplied through the
 * taskplus.location.* system properties, which the @After clears once pending work is finished.
 * The helpers read rows of the log's ListView, pull it down to reload, and fetch the first page of
 * entries from the server so a test can check what was stored.
 */
package com.rensaza.taskplus;

import static com.rensaza.taskplus.TestSupport.finishWork;
import static com.rensaza.taskplus.TestSupport.idle;
import static com.rensaza.taskplus.TestSupport.row;
import static com.rensaza.taskplus.TestSupport.signUpAndLogIn;
import static com.rensaza.taskplus.TestSupport.toastSays;
import static com.rensaza.taskplus.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.rensaza.taskplus.activity.AddressActivity;
import com.rensaza.taskplus.activity.BaiduMapActivity;
import com.rensaza.taskplus.activity.LoginActivity;
import com.rensaza.taskplus.activity.TaskProcessActivity;
import com.rensaza.taskplus.activity.TaskProcessDynamicActivity;
import com.rensaza.taskplus.model.Attachment;
import com.rensaza.taskplus.model.FileInfo;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.util.CommonUtil;
import com.rensaza.taskplus.util.ConfigureUtil;
import com.rensaza.taskplus.util.HttpUtil;
import com.rensaza.taskplus.util.TaskPlusConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The task's log (comments, shared locations, photos), nearby tasks on the map, the map place list. */
@RunWith(RobolectricTestRunner.class)
public class TaskLogTest {

	/**
	 * The application context used for every HttpUtil call and every intent built here.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void logIn() throws Exception {
		// The double-click guard keeps the last click's time across tests, whose clocks start alike.
		CommonUtil.lastClickTime = 0;
		// System.nanoTime makes each address unique, so sign-up never meets an account left by an
		// earlier test or run.
		String email = "log" + System.nanoTime() + "@mail.example";
		signUpAndLogIn("赵六", email, "secret1");
	}

	@After
	public void forgetPosition() {
		// A later test that sets no position must not see this test's fix, so all three properties
		// are cleared after every test.
		TestSupport.finishWork();
		System.clearProperty("taskplus.location.lat");
		System.clearProperty("taskplus.location.lng");
		System.clearProperty("taskplus.location.addr");
	}

	/** A task of the logged-in user, made on the server through the app's own call. */
	private Task newTask(String body, Double lat, Double lng) {
		// Body and Summary get the same text. Latitude and longitude may be null for a task with
		// no position, as most log tests use.
		Task task = new Task();
		task.Body = body;
		task.Summary = body;
		task.LocationLat = lat;
		task.LocationLng = lng;
		HttpUtil.CodeTask made = HttpUtil.CreateTeamTask(context, task);
		// Code 0 means the task was created. The returned Data carries the server's TaskId, which
		// the helpers below send as a string.
		assertEquals(0, made.Code);
		return made.Data;
	}

	/** Opens the task's log as TaskProcessActivity does and waits for its first load. */
	private TaskProcessDynamicActivity openLog(Task task) throws Exception {
		Intent intent = new Intent(context, TaskProcessDynamicActivity.class);
		// The id goes in as a String extra under "SentTaskId". Appending "" converts the numeric
		// TaskId.
		intent.putExtra("SentTaskId", task.TaskId + "");
		TaskProcessDynamicActivity log = Robolectric.buildActivity(TaskProcessDynamicActivity.class, intent).setup().get();
		// The list has no adapter until the first load lands, so a non-null adapter marks the end
		// of that load.
		assertTrue(waitUntil(() -> list(log).getAdapter() != null));
		return log;
	}

	private static ListView list(Activity log) {
		return (ListView) log.findViewById(R.id.dynamic_listView);
	}

	private static String rowText(Activity log, int pos) {
		return ((TextView) row(list(log), pos).findViewById(R.id.discussion_dynamic)).getText().toString();
	}

	/** The text of the bottom row (null when the list is empty). */
	private static String lastRowText(Activity log) {
		int count = list(log).getAdapter().getCount();
		// With three rows the count is 3, so this reads row 2. An empty adapter gives null instead
		// of an index of -1.
		return count == 0 ? null : rowText(log, count - 1);
	}

	/** Scrolls the log to its top and pulls it down past its header, then waits for the page it loads. */
	private static void pullDown(Activity log) {
		ListView list = list(log);
		// The current adapter is kept so the final wait can detect a reload by the adapter being
		// replaced.
		Object before = list.getAdapter();
		// The list must sit at its top before the drag. Otherwise the moves would scroll the list
		// instead of pulling the refresh view.
		list.setSelection(0);
		idle();
		View view = log.findViewById(R.id.dynamic_DynamicRefreshView);
		long t = SystemClock.uptimeMillis();
		// The drag starts at y=20 and moves in 20 px steps from 40 to 420, twenty moves covering
		// 400 px. That is enough to go past the header before the release.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 420; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 420, 0));
		// Advances the main looper's clock by 500 ms so that delayed tasks posted on release, such
		// as a spring-back, get to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(waitUntil(() -> list.getAdapter() != before));
	}

	private List<Attachment> serverLog(Task task) {
		// Page 0 with size 20. The tests read get(0) as the newest entry, so the server lists
		// newest first, while the screen lists newest last.
		return HttpUtil.getTaskLogs(context, task.TaskId + "", 0, 20);
	}

	@Test
	public void theLogShowsTheServersEntriesNewestLastAndAnEmptyLogItsEmptyView() throws Exception {
		Task task = newTask("写周报", null, null);
		Activity empty = openLog(task);
		// An empty log still gets an adapter, with zero rows and the no-data view shown.
		assertEquals(0, list(empty).getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.findViewById(R.id.dynamic_no_date_ll).getVisibility());

		HttpUtil.userComments(context, task.TaskId + "", "先列提纲");
		HttpUtil.userComments(context, task.TaskId + "", "提纲写好了");
		// The log is reopened so the two comments come from a fresh load. The rows show oldest
		// first.
		Activity log = openLog(task);
		assertEquals(2, list(log).getAdapter().getCount());
		assertEquals("先列提纲", rowText(log, 0));
		assertEquals("提纲写好了", rowText(log, 1));
		assertEquals("赵六", ((TextView) row(list(log), 1).findViewById(R.id.discussion_name)).getText().toString());
		assertEquals(View.GONE, log.findViewById(R.id.dynamic_no_date_ll).getVisibility());
	}

	@Test
	public void aPostedCommentIsOnTheServerAndAtTheEndOfTheList() throws Exception {
		Task task = newTask("准备会议", null, null);
		HttpUtil.userComments(context, task.TaskId + "", "会议室订好了");
		Activity log = openLog(task);
		((EditText) log.findViewById(R.id.dynamic_EditText)).setText("明天上午 10 点开会 & 带上资料");
		// The text includes spaces and an ampersand, which must reach the server and the row
		// unchanged.
		log.findViewById(R.id.dynamic_add).performClick();
		assertTrue(waitUntil(() -> list(log).getAdapter().getCount() == 2));
		assertEquals("明天上午 10 点开会 & 带上资料", lastRowText(log));
		// The field is cleared only after a successful post.
		assertEquals("", ((EditText) log.findViewById(R.id.dynamic_EditText)).getText().toString());
		Attachment newest = serverLog(task).get(0);
		assertEquals("明天上午 10 点开会 & 带上资料", newest.Text);
		// AdditionType 0 marks a plain text comment.
		assertEquals(0, newest.AdditionType.intValue());
		assertEquals("赵六", newest.AccountName);
	}

	@Test
	public void aFailedPostShowsItsToast() throws Exception {
		Task task = newTask("准备会议", null, null);
		Activity log = openLog(task);
		// The session ends on the server (logged out elsewhere): the post is answered 401.
		HttpURLConnection logout = (HttpURLConnection) new URL(HttpUtil.ACCOUNT_URI + "Logout?accountid=0").openConnection();
		logout.setRequestProperty("Access-Token", ConfigureUtil.getAccesstoken(context));
		assertEquals(200, logout.getResponseCode());
		((EditText) log.findViewById(R.id.dynamic_EditText)).setText("收到");
		log.findViewById(R.id.dynamic_add).performClick();
		assertTrue(waitUntil(() -> toastSays(R.string.Dynamic_shibai)));
		// A rejected post adds no row.
		assertEquals(0, list(log).getAdapter().getCount());
	}

	@Test
	public void sharingTheLocationPutsTheFixOnTheServerAndItsMapInTheLog() throws Exception {
		System.setProperty("taskplus.location.lat", "31.2304");
		System.setProperty("taskplus.location.lng", "121.4737");
		System.setProperty("taskplus.location.addr", "上海市黄浦区人民大道");
		Task task = newTask("去现场看看", null, null);
		Activity log = openLog(task);
		// This button shares the current position from the properties rather than text.
		log.findViewById(R.id.dynamic_luyin).performClick();
		assertTrue(waitUntil(() -> list(log).getAdapter().getCount() == 1));
		Attachment shared = serverLog(task).get(0);
		// AdditionType 3 marks a shared location. Its Text is JSON holding Lat, Lng and the
		// address string.
		assertEquals(3, shared.AdditionType.intValue());
		assertTrue(shared.Text, shared.Text.contains("\"Lng\":121.4737") && shared.Text.contains("\"Lat\":31.2304")
				&& shared.Text.contains("上海市黄浦区人民大道"));
		// The row shows the static map of the position instead of text.
		assertEquals(View.GONE, row(list(log), 0).findViewById(R.id.discussion_dynamic).getVisibility());
		// The map image arrives asynchronously, so the test waits for a drawable before checking
		// visibility.
		assertTrue(waitUntil(() -> ((ImageView) row(list(log), 0).findViewById(R.id.discussion_position)).getDrawable() != null));
		assertEquals(View.VISIBLE, row(list(log), 0).findViewById(R.id.discussion_position).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoFromTheCameraIsScaledUploadedAndShownInTheLog() throws Exception {
		Task task = newTask("拍下白板", null, null);
		TaskProcessDynamicActivity log = openLog(task);
		// The photo panel is never made visible by the app; its camera button is what a tap would run.
		log.findViewById(R.id.add_photograph_ll).performClick();
		ShadowActivity shadow = shadowOf(log);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera writes a 1600x1200 photo where it was told to.
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		// The photo is 4:3 with the longer side 1600 px, so the scaling can be checked by exact
		// numbers.
		Bitmap taken = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		taken.eraseColor(0xFF3366AA);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			taken.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// Delivers RESULT_OK to the activity's result handler as the camera would.
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);

		assertTrue(waitUntil(() -> list(log).getAdapter().getCount() == 1));
		Attachment uploaded = serverLog(task).get(0);
		// AdditionType 1 marks an uploaded file. Its Text is a FileInfo JSON with the stored name
		// and path.
		assertEquals(1, uploaded.AdditionType.intValue());
		FileInfo info = HttpUtil.gson.fromJson(uploaded.Text, FileInfo.class);
		// The row shows a sentence built around the file name rather than the JSON.
		assertEquals("上传了" + info.FileName + "附件", lastRowText(log));
		// The server keeps the scaled picture: at most 960 px on its longer side.
		HttpURLConnection file = (HttpURLConnection) new URL(TaskPlusConfig.FILE_URL + "tasklog/" + info.FilePath).openConnection();
		assertEquals(200, file.getResponseCode());
		Bitmap kept;
		try (InputStream in = file.getInputStream()) {
			kept = BitmapFactory.decodeStream(in);
		}
		// 960 / 1600 = 0.6, and 1200 × 0.6 = 720, so the aspect ratio is kept.
		assertEquals(960, kept.getWidth());
		assertEquals(720, kept.getHeight());
		// The album button offers the photos of the shared media store, where the user's photos are.
		log.findViewById(R.id.add_album_ll).performClick();
		// The album intent must target the external images URI.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadow.getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void nearbyTasksBecomeMarkersWhoseInfoWindowOpensTheTask() throws Exception {
		System.setProperty("taskplus.location.lat", "39.9087");
		System.setProperty("taskplus.location.lng", "116.3975");
		// This task lies about 0.0013° from the fix. The Shanghai task is hundreds of kilometres
		// away and must get no marker.
		Task near = newTask("取回快递", 39.9100, 116.3990);
		newTask("上海出差", 31.2304, 121.4737);
		Activity address = Robolectric.buildActivity(AddressActivity.class).setup().get();
		BaiduMap map = ((MapView) address.findViewById(R.id.address_mapView)).getMap();
		// A tap hits the marker drawn last (on top).
		assertTrue(waitUntil(() -> {
			// Markers appear asynchronously, so the click is retried inside the wait until a
			// marker exists and an info window opens.
			List<Marker> markers = map.getMarkers();
			if (markers.isEmpty()) {
				return false;
			}
			map.performMarkerClick(markers.get(markers.size() - 1));
			return map.getInfoWindow() != null;
		}));
		// Every marker sits at the near task's position, which shows the distant task was left
		// out.
		for (Marker marker : map.getMarkers()) {
			assertEquals(39.9100, marker.getPosition().latitude, 1e-9);
			assertEquals(116.3990, marker.getPosition().longitude, 1e-9);
		}
		InfoWindow window = map.getInfoWindow();
		assertEquals("取回快递", ((TextView) window.getView().findViewById(R.id.item_new_processing_task_avatar_body)).getText().toString());
		// A tap on the info window starts TaskProcessActivity for the marker's task.
		window.performClick();
		Intent opened = shadowOf(address).getNextStartedActivity();
		assertEquals(TaskProcessActivity.class.getName(), opened.getComponent().getClassName());
		// TaskProcessActivity finds a task by its RowId in the local table, or else by TaskId on the server.
		boolean storedLocally = DataHelper.get(context).getTaskDao().queryBuilder().where()
				.eq("RowId", near.RowId).queryForFirst() != null;
		// Either lookup path is enough: a local row with the task's RowId, or the TaskId passed as
		// an extra.
		assertTrue("the task can be found", storedLocally || (near.TaskId + "").equals(opened.getStringExtra("TaskId")));
	}

	@Test
	public void theLoginLogoOpensTheMapAtThePositionWithThePlacesThere() throws Exception {
		System.setProperty("taskplus.location.lat", "30.2741");
		System.setProperty("taskplus.location.lng", "120.1551");
		System.setProperty("taskplus.location.addr", "浙江省杭州市西湖区");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The logo click must start BaiduMapActivity. The started intent is reused below so its
		// extras reach the new screen.
		login.findViewById(R.id.login).performClick();
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(BaiduMapActivity.class.getName(), started.getComponent().getClassName());
		Activity places = Robolectric.buildActivity(BaiduMapActivity.class, started).setup().get();
		ListView list = (ListView) places.findViewById(R.id.baidumap_listview);
		// One place row is expected, the address from the property.
		assertTrue(waitUntil(() -> list.getAdapter().getCount() == 1));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("浙江省杭州市西湖区", ((TextView) row.findViewById(R.id.baidumap_address)).getText().toString());
		// Once places are loaded, the progress view and the no-data view are both hidden.
		assertEquals(View.GONE, places.findViewById(R.id.pull_to_refresh_progress).getVisibility());
		assertEquals(View.GONE, places.findViewById(R.id.baidu_noDate).getVisibility());
		BaiduMap map = ((MapView) places.findViewById(R.id.bmapView)).getMap();
		// The map is centred exactly on the fix, within 1e-9 degrees.
		assertEquals(30.2741, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(120.1551, map.getMapStatus().target.longitude, 1e-9);
	}

	@Test
	public void aCommentPostedAfterPagingBackShowsTheNewestEntries() throws Exception {
		Task task = newTask("整理资料", null, null);
		// 25 comments are more than one 20-entry page.
		for (int i = 1; i <= 25; i++) {
			HttpUtil.userComments(context, task.TaskId + "", "第" + i + "条");
		}
		TaskProcessDynamicActivity log = openLog(task);
		// The first load shows the newest page, entries 6 to 25, with 25 at the bottom.
		assertEquals(20, list(log).getAdapter().getCount());
		assertEquals("第25条", lastRowText(log));
		// Pulling down twice: the newest page again, then the older entries above it.
		pullDown(log);
		pullDown(log);
		// 20 newest plus the 5 older entries gives 25, with the oldest now at the top.
		assertEquals(25, list(log).getAdapter().getCount());
		assertEquals("第1条", rowText(log, 0));

		((EditText) log.findViewById(R.id.dynamic_EditText)).setText("资料已归档");
		log.findViewById(R.id.dynamic_add).performClick();
		assertTrue(waitUntil(() -> "资料已归档".equals(lastRowText(log))));
		// A post reloads only the newest page. With 26 entries that is entries 7 to 25 plus the
		// new comment, 20 rows.
		assertEquals(20, list(log).getAdapter().getCount());
		assertFalse(log.findViewById(R.id.dynamic_no_date_ll).getVisibility() == View.VISIBLE);
	}

	/** Opens the task's log when its first load fails, and taps its text field. */
	private void openFailingLog(Task task) {
		Intent intent = new Intent(context, TaskProcessDynamicActivity.class).putExtra("SentTaskId", task.TaskId + "");
		Activity log = Robolectric.buildActivity(TaskProcessDynamicActivity.class, intent).setup().get();
		// A failed first load is reported by the network toast rather than an error view.
		assertTrue(waitUntil(() -> toastSays(R.string.String_network)));
		// Tapping the field after a failed load must not throw.
		log.findViewById(R.id.dynamic_EditText).performClick();
		// The failed load still leaves an adapter, with zero rows.
		assertEquals(0, list(log).getAdapter().getCount());
	}

	@Test
	public void aLogThatCannotLoadOpensEmptyWithTheNetworkToastAndItsTextFieldStillWorks() throws Exception {
		Task task = newTask("联系供应商", null, null);
		// The previous value is kept so the finally block can put it back.
		String reachability = System.getProperty("taskplus.reachability.url");
		// Nothing answers there: the reachability check fails.
		System.setProperty("taskplus.reachability.url", "http://127.0.0.1:1/");
		try {
			openFailingLog(task);
		} finally {
			System.setProperty("taskplus.reachability.url", reachability);
		}
		finishWork();
		// Without the reset, the first toast would satisfy the second openFailingLog's wait.
		ShadowToast.reset();
		// The network is there, but the server no longer has the task (deleted from another phone).
		assertEquals(0, HttpUtil.deleteTask(context, task.TaskId));
		openFailingLog(task);
	}

	@Test
	public void aLogMessageToATaskThatIsGoneIsNotReportedAsSent() throws Exception {
		Task task = newTask("清点库存", null, null);
		// uploadMessage returns 0 when the server stores the message.
		assertEquals(0, HttpUtil.uploadMessage("已清点", task.TaskId + "", context));
		assertEquals("已清点", serverLog(task).get(0).Text);
		assertEquals(0, HttpUtil.deleteTask(context, task.TaskId));
		// After deletion the same call must return non-zero.
		assertNotEquals(0, HttpUtil.uploadMessage("补充一句", task.TaskId + "", context));
	}

	@Test
	public void eachLoadOfNearbyTasksReplacesTheMarkersAndNoneComesAfterTheMapClosed() throws Exception {
		System.setProperty("taskplus.location.lat", "39.9087");
		System.setProperty("taskplus.location.lng", "116.3975");
		newTask("取回快递", 39.9100, 116.3990);
		newTask("上海出差", 31.2304, 121.4737);
		ActivityController<AddressActivity> screen = Robolectric.buildActivity(AddressActivity.class).setup();
		BaiduMap map = ((MapView) screen.get().findViewById(R.id.address_mapView)).getMap();
		// The first fix and the geocoded centre it moves the map to each load the tasks near it.
		assertTrue(waitUntil(() -> !map.getMarkers().isEmpty()));
		finishWork();
		// Two loads ran but only one marker exists, so a load replaces the markers instead of
		// adding to them.
		assertEquals(1, map.getMarkers().size());
		assertEquals(39.9100, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(31.2304, 121.4737)));
		// The marker list is replaced by the Shanghai task's marker. The exact comparison holds
		// because the same double is stored and read back.
		assertTrue(waitUntil(() -> map.getMarkers().get(0).getPosition().latitude == 31.2304));
		finishWork();
		// This list is kept to compare against after the screen closes.
		List<Marker> markers = map.getMarkers();
		assertEquals(1, markers.size());

		// Back to Beijing, and the screen is closed while the tasks there are fetched (the geocoder's
		// answer starts the fetch).
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(39.9087, 116.3975)));
		// Runs just one main-looper task, so the fetch near Beijing starts but its result is not
		// yet delivered.
		shadowOf(Looper.getMainLooper()).runOneTask();
		screen.pause().stop().destroy();
		finishWork();
		// The markers are unchanged, so the result that arrived after destroy was not applied to
		// the map.
		assertEquals(markers, map.getMarkers());
	}
}
