/*
 * Wraps the app's server API in static, blocking helper calls. Each network method builds a URI
 * from one of the endpoint constants and its arguments, then adds the Access-Token and terminal
 * headers through setHttpGet, setHttpPost or setHttpURLConnection. It sends the request on the
 * calling thread and maps the JSON reply with the shared Gson instance into one of the small
 * envelope classes at the end of the file. Failures are absorbed: a non-200 status or a caught
 * exception becomes null, -1 or 0, depending on the method. Four task-list fetches
 * (getNoFinishTeam, getInboxNoFinish, getStatus, getPriorityNoFinish) also save the returned tasks
 * through DataHelper and add alarms through AlarmUtil. The two dialog helpers and isNetWork are
 * the only members that do no HTTP work.
 */
package com.rensaza.taskplus.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rensaza.taskplus.DataHelper;
import com.rensaza.taskplus.R;
import com.rensaza.taskplus.activity.TaskCreateActivity;
import com.rensaza.taskplus.activity.TeamNewUpgradeActivity;
import com.rensaza.taskplus.model.Account;
import com.rensaza.taskplus.model.AccountResult;
import com.rensaza.taskplus.model.Attachment;
import com.rensaza.taskplus.model.FileInfo;
import com.rensaza.taskplus.model.Order;
import com.rensaza.taskplus.model.Task;
import com.rensaza.taskplus.model.TaskNumber;
import com.rensaza.taskplus.model.Team;
import com.rensaza.taskplus.model.TeamApplyWithName;
import com.rensaza.taskplus.model.TeamListResult;
import com.rensaza.taskplus.model.TeamMember;
import com.rensaza.taskplus.model.TeamResult;
import com.rensaza.taskplus.model.TeamStandard;
import com.rensaza.taskplus.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	/**
	 * Endpoint addresses are fixed at class load by appending a path to a base from
	 * TaskPlusConfig. Constants ending in '?' expect the caller to append name=value pairs joined
	 * by '&'. Constants ending in '=' take one value appended directly, as getAccount does with
	 * GET_USERINFO_URL + accountId. The methods below build each request URI in this way, by plain
	 * string concatenation.
	 */
	public static final String ACCOUNT_URI = TaskPlusConfig.URL + "/account/";
	public static final String SYNC_URI = TaskPlusConfig.URL + "/sync/";

	public static final String GET_TASK_LIST_URL = TaskPlusConfig.URL
			+ "/task/doing?";
	public static final String GET_TASK_INBOX_URL = TaskPlusConfig.URL
			+ "/task/inbox";
	public static final String GET_TASK_LOCATION_URL = TaskPlusConfig.URL
			+ "/task/location?";
	public static final String GET_TASK_PRIORITY_URL = TaskPlusConfig.URL
			+ "/task/priority?";
	public static final String GET_TASK_STATUS_URL = TaskPlusConfig.URL
			+ "/task/status?";

	public static final String GETSENT_DAILY_URI = TaskPlusConfig.URL
			+ "/task/find?";
	public static final String UPIMAGE_URI = TaskPlusConfig.URL
			+ "/account/uploadavatar";
	public static final String UP_TEAM_IMAGE_URI = TaskPlusConfig.URL
			+ "/team/uploadavatar";
	public static final String GET_TEAM_TASK_PLUS_URL = TaskPlusConfig.URL
			+ "/payment/alipaynotify";
	public static final String GET_SYNC_ACCOUNT_DATA_URL = TaskPlusConfig.URL
			+ "/account/getcurrentaccount";
	public static final String SYNCPROFILE_URI = TaskPlusConfig.URL
			+ "/account/modifyprofile";
	/**
	 * Unlike its neighbours, this one is built on STATISTIC_URL rather than URL, and the account
	 * id is appended straight after 'accountid='.
	 */
	public static final String GET_PERFORMANCE_URI = TaskPlusConfig.STATISTIC_URL
			+ "/statistic/byaccount?accountid=";
	public static final String GET_CHANGE_PHONE_DATA_URL = TaskPlusConfig.URL
			+ "/account/alterphone?";
	public static final String GET_CHANGE_EMAIL_DATA_URL = TaskPlusConfig.URL
			+ "/account/alteremail?";
	public static final String GET_CHANGE_PHONE_URL = TaskPlusConfig.URL
			+ "/account/sendverifyphoneticket?";
	public static final String GET_CHANGE_EMAIL_URL = TaskPlusConfig.URL
			+ "/account/sendverifyemailticket?";
	public static final String GET_CREATE_ADD_TEAM_MEMBER_URL = TaskPlusConfig.URL
			+ "/team/addmemberrequest?";
	public static final String GETPHONE_URI = TaskPlusConfig.URL
			+ "/account/ListByPhones";

	public static final String PROCESS_TEAM_TASK_URI = TaskPlusConfig.URL
			+ "/task/process";
	public static final String GET_TEAM_LIST_URL = TaskPlusConfig.URL
			+ "/team/mine";
	/**
	 * Same /team/find path as GET_TEAM_URL. Here the caller adds 'teamid=' itself, as
	 * getOneTeam(Context, int) does, while GET_TEAM_URL already carries 'teamid='.
	 */
	public static final String GET_ONE_TEAM_URL = TaskPlusConfig.URL
			+ "/team/find?";
	/**
	 * Built on URL_NO_API rather than URL, so this JSON file is fetched outside the API path.
	 * aboutTaskPlus parses it directly into AboutTaskPlus, with no Code envelope.
	 */
	public static final String GET_ABOUT_TASK_PLUS_URL = TaskPlusConfig.URL_NO_API
			+ "/downloads/taskplus_android.json";

	public static final String GET_TEAM_MESSAGE_COUNT_URL = TaskPlusConfig.URL
			+ "/message/minecount";

	public static final String GET_OK_TEAM_TASKS_LIST_URL = TaskPlusConfig.URL
			+ "/task/listcompleted?";
	/**
	 * The four accept and refuse constants end in 'applyid='. The int passed to AcceptTeam,
	 * acceptJoin, RefuseTeam and refuseJoin is therefore sent as an apply id, whatever the
	 * parameter is called.
	 */
	public static final String GET_ACCEPTJOIN_TEAM_URL = TaskPlusConfig.URL
			+ "/team/acceptjoin?applyid=";
	public static final String GET_ACCEPT_TEAM_URL = TaskPlusConfig.URL
			+ "/team/acceptaddmember?applyid=";
	public static final String GET_REFUSEJOIN_TEAM_URL = TaskPlusConfig.URL
			+ "/team/refusejoin?applyid=";
	public static final String GET_REFUSE_TEAM_URL = TaskPlusConfig.URL
			+ "/team/refuseaddmember?applyid=";

	public static final String GET_TEAM_MESSAGE_URL = TaskPlusConfig.URL
			+ "/message/mine";

	public static final String GET_FILE_BODY_URI = TaskPlusConfig.URL
			+ "/api/files?";

	public static final String GET_TASK_LOG_COUNT_URL = TaskPlusConfig.URL
			+ "/task/getlogcount?Sentid=";
	public static final String GET_DEL_FILE_URI = TaskPlusConfig.URL
			+ "/store/removefile?";
	public static final String GET_TEAM_MEMBER_URL = TaskPlusConfig.URL
			+ "/team/listmembers?";
	public static final String GETUSERS_URI = TaskPlusConfig.URL
			+ "/team/searchusers?";
	public static final String GET_TEAM_STANDARD_URL = TaskPlusConfig.URL
			+ "/payment/TeamStandard";
	/**
	 * GET_CREATE_TEAM_RENEWAL_ORDER_URL and GET_CREATE_TEAM_ORDER_URL hold the same createorder
	 * path. The parameters tell them apart: getCreateRenewalOrder sends teamid, taskcount and
	 * spacesize, while getCreateOrder sends teamname, scale and duration.
	 */
	public static final String GET_CREATE_TEAM_RENEWAL_ORDER_URL = TaskPlusConfig.URL
			+ "/payment/createorder?";
	public static final String GET_ORDER_URL = TaskPlusConfig.URL
			+ "/payment/getorder?";
	public static final String GET_PROCESS_ORDER_URL = TaskPlusConfig.URL
			+ "/payment/processorder?";
	public static final String GET_CREATE_TEAM_PRESENTPRICE_URL = TaskPlusConfig.URL
			+ "/payment/calcutlateprice?";
	public static final String GET_CREATE_TEAM_ORDER_URL = TaskPlusConfig.URL
			+ "/payment/createorder?";
	public static final String GET_EXPANSION_URI = TaskPlusConfig.URL
			+ "/expansion/getusertaskcompletionrate?userid=";
	public static final String GET_DEL_TEAM_URL = TaskPlusConfig.URL
			+ "/team/leave?";
	public static final String SET_MODIF_TEAM_URI = TaskPlusConfig.URL
			+ "/team/modify?";
	public static final String GET_MEMBER_URL = TaskPlusConfig.URL
			+ "/team/memberinfo?";
	public static final String GET_DEL_MEMBER_URL = TaskPlusConfig.URL
			+ "/team/removemember?";
	public static final String SET_NOTE_MEMBER_URL = TaskPlusConfig.URL
			+ "/team/notemember?";
	public static final String UPFILE_URI = TaskPlusConfig.URL
			+ "/task/uploadattachment?";
	public static final String PROCESS_ADD_MEMBER_TEAM_TASK_URI = TaskPlusConfig.URL
			+ "/task/addactors";
	/**
	 * uploadMessage and uploadImageOrMP3 both post to this address with the task id appended. They
	 * differ only in the request body and the Content-Type they set.
	 */
	public static final String UP_MESSAGE_URI = TaskPlusConfig.URL
			+ "/task/writelog?Sentid=";
	public static final String GET_TASK_LOG_URL = TaskPlusConfig.URL
			+ "/task/listadditions?";

	public static final String GET_TASKS_URL = TaskPlusConfig.URL
			+ "/task/taskcount?";
	public static final String CREATE_TEAM_TASK_URI = TaskPlusConfig.URL
			+ "/task/create";
	public static final String GET_JOIN_TEAM_URL = TaskPlusConfig.URL
			+ "/team/joinrequest?";
	public static final String GET_SEARCH_TEAM_URL = TaskPlusConfig.URL
			+ "/team/search?text=";
	public static final String GET_TEAM_URL = TaskPlusConfig.URL
			+ "/team/find?teamid=";
	public static final String GET_USERINFO_URL = TaskPlusConfig.URL
			+ "/account/getuserinfo?userid=";
	public static final String GET_SEARCH_TASKS_LIST_URL = TaskPlusConfig.URL
			+ "/task/search?text=";
	public static final String GET_CREATE_TEAM_URL = TaskPlusConfig.URL
			+ "/team/create?";
	public static final String GET_EDITBODY_URL = TaskPlusConfig.URL
			+ "/task/editbody?";
	public static final String GET_CHANGESTATUS_URL = TaskPlusConfig.URL
			+ "/task/changestatus?";
	public static final String GET_CHANGEEXECUTOR_URL = TaskPlusConfig.URL
			+ "/task/changeexecutor?";
	public static final String GET_MOVETOTEAM_URL = TaskPlusConfig.URL
			+ "/task/movetoteam?";
	public static final String GET_CHANGEPRIORITY_URL = TaskPlusConfig.URL
			+ "/task/changepriority?";
	public static final String GET_CHANGEENDTIME_URL = TaskPlusConfig.URL
			+ "/task/changeendtime?";
	public static final String GET_CHANGELOCATION_URL = TaskPlusConfig.URL
			+ "/task/changelocation?";
	public static final String GET_DELETETASK_URL = TaskPlusConfig.URL
			+ "/task/deletemine?";
	public static final String GET_USERCOMMENT_URL = TaskPlusConfig.URL
			+ "/task/comment?";
	public static final String GET_USEPOSITION_URL = TaskPlusConfig.URL
			+ "/task/sharelocation?";
	/**
	 * The FILE_URL-based constants append 'file/', 'team/' and 'tasklog/' with no leading slash,
	 * so they join onto FILE_URL exactly as it is written.
	 */
	public static final String GET_IMAGE_URI = TaskPlusConfig.FILE_URL;
	public static final String GET_FILE_URI = TaskPlusConfig.FILE_URL + "file/";
	public static final String GET_TEAM_IMAGE_URI = TaskPlusConfig.FILE_URL
			+ "team/";
	public static final String GET_TEAM_TASKLOG_URI = TaskPlusConfig.FILE_URL
			+ "tasklog/";
	public static final String GET_PAYMENT_LISTORDERS_URL = TaskPlusConfig.URL
			+ "/payment/listorders";
	public static final String GET_TASK_PLUS_URL = TaskPlusConfig.URL_NO_API
			+ "/agreement";

	public static Account account;

	/**
	 * One Gson instance parses every reply and writes every JSON body in this class; Gson
	 * instances are thread-safe, so concurrent calls can share it. Dates use a pattern with
	 * milliseconds and no time zone. serializeNulls makes toJson write unset fields as explicit
	 * nulls in the bodies sent by CreateTeamTask, ProcessTeamTask and changeProfile.
	 */
	public static Gson gson = new GsonBuilder()
			.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").serializeNulls()
			.create();
	public static List<Task> clientDirtySentTasks1 = new ArrayList<Task>();

	/**
	 * teamName and description are URL-encoded into the query, so spaces, "&" and "#" arrive as
	 * typed.
	 */
	public static TeamResult CreateTeam(Context context, String teamName,
			String description) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_CREATE_TEAM_URL + "name="
					+ URLEncoder.encode(teamName, "UTF-8") + "&description="
					+ URLEncoder.encode(description, "UTF-8")));
			// islogin 1 makes setHttpGet add Access-Token along with the terminal headers. Every
			// GET request in this class passes 1.
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// The body is read and parsed only for a 200 reply. Any other status, and any URI or
			// I/O exception below, falls through to the final return null, so null carries no
			// reason for the failure.
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "创建团队: " + json);
				// The whole TeamResult envelope is returned, not just its Data, so the caller can
				// still read the reply Code.
				TeamResult team = gson.fromJson(json, TeamResult.class);
				return team;
			} else {
				Log.i("TAG", "创建团队没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static List<Task> getSearchTasks(Context context, String searchText,
			int p, int s) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_SEARCH_TASKS_LIST_URL
					+ searchText + "&p=" + p + "&s=" + s));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "搜索任务: " + json);
				// The reply uses the NofilshTasks envelope and only its Data list is returned.
				// Unlike getNoFinishTeam, nothing is written to the local store.
				NofilshTasks tasks = gson.fromJson(json, NofilshTasks.class);
				return tasks.Data;
			} else {
				Log.i("TAG", "搜索任务没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Shares the /team/find path with getOneTeam(Context, int), but this overload builds the URI
	 * from GET_TEAM_URL and parses the reply as TeamResult instead of GetOneTeam.
	 */
	public static Team getOneTeam(int id, Context context) {
		Team team = new Team();
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_TEAM_URL + id));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);

			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "获取一个团队" + json);

			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				TeamResult teamResult = gson.fromJson(json, TeamResult.class);
				team = teamResult.Data;
				return team;
			} else {
				Log.i("TAG", "获取一个团队没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static Account getAccount(String accountId, Context context) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_USERINFO_URL + accountId));
			Log.i("TAG", " 获取一个人的详情" + GET_USERINFO_URL + accountId);
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);

			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", " 获取一个人的详情" + json);

			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// GetAccount unwraps the envelope. The Account in Data is returned, or null when
				// the reply has no Data key.
				GetAccount accountResult = gson.fromJson(json, GetAccount.class);
				return accountResult.Data;
			} else {
				Log.i("TAG", " 获取一个人的详情没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static List<Team> SearchTeam(String str, Context context) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_SEARCH_TEAM_URL + URLEncoder.encode(str, "UTF-8")));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			Log.i("TAG", "查找团队: " + GET_SEARCH_TEAM_URL + str);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "查找团队: " + json);

			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				TeamListResult team = gson.fromJson(json, TeamListResult.class);
				return team.Data;
			} else {
				Log.i("TAG", "查找团队没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Returns the reply's Code and Message as an AccountImage, leaving the meaning of Code to the
	 * caller. null means no 200 reply or a caught exception.
	 */
	public static AccountImage JoinTeam(int teamId, Context context) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_JOIN_TEAM_URL + "teamid="
					+ teamId));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);

			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "申请加入团队: " + json);

			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, AccountImage.class);
			} else {
				Log.i("TAG", "申请加入团队没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static TaskNumber getTasks(Context context, double lat, double lng,
			int radius) {
		try {
			Log.i("TAG", "获取首页任务数uri：" + GET_TASKS_URL + "lng=" + lng
					+ "&lat=" + lat + "&radius=" + radius);
			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_TASKS_URL + "lng=" + lng
					+ "&lat=" + lat + "&radius=" + radius));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);

			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "获取首页任务数" + json);
				// GetTaskNumber carries a TaskNumber in Data, and only that inner object is
				// returned.
				GetTaskNumber tasks = gson
						.fromJson(json, GetTaskNumber.class);

				return tasks.Data;

			} else {
				Log.i("TAG", " 获取首页任务数没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Posts the whole task as a JSON body and returns the CodeTask envelope, whose Data holds the
	 * Task as the server sends it back.
	 */
	public static CodeTask CreateTeamTask(Context context, Task CreateTask) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost request = new HttpPost(CREATE_TEAM_TASK_URI);
			setHttpPost(request, context);
			// The Content-Type header is added after setHttpPost, so the request carries
			// Access-Token, both terminal headers and this JSON type.
			request.addHeader("Content-Type",
					"application/json; charset=utf-8");
			// The JSON text is encoded as UTF-8, matching the charset declared in the header. With
			// serializeNulls, unset Task fields go out as null.
			StringEntity se = new StringEntity(gson.toJson(CreateTask), "utf-8");
			request.setEntity(se);
			// StringEntity is repeatable, so reading it here for the log does not empty the body
			// that execute sends next.
			Log.i("TAG", "创建团队任务"
					+ EntityUtils.toString(request.getEntity()));
			HttpResponse response = httpClient.execute(request);
			Log.i("TAG", "服务器状态："
					+ String.valueOf(response.getStatusLine().getStatusCode()));
			String json = EntityUtils.toString(response.getEntity());
			Log.i("TAG", "创建团队任务返回" + json);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				CodeTask CodeTask = gson.fromJson(json, CodeTask.class);
				Log.i("TAG", "创建团队任务返回Code200");
				return CodeTask;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public static List<Attachment> getTaskLogs(Context context, String sentId,
			int p, int s) {
		try {
			Log.i("TAG", "获取任务动态参数:" + sentId + "p=" + p + "s=" + s);
			// sentId is sent as the taskid parameter. Example: sentId '42', p 0 and s 10 give
			// 'listadditions?taskid=42&p=0&s=10'.
			HttpGet get = new HttpGet(new URI(GET_TASK_LOG_URL + "taskid="
					+ sentId + "&p=" + p + "&s=" + s));
			setHttpGet(get, context, 1);
			HttpClient httClient = new DefaultHttpClient();
			HttpResponse hResponse = httClient.execute(get);
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "获取任务动态:" + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				GetAttachment AttachmentList = gson.fromJson(json,
						GetAttachment.class);
				return AttachmentList.Data;
			} else {
				Log.i("TAG", "获取任务动态没有连接上");
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Returns the Code of the 200 reply (0 on success), or -1 when there is no such reply.
	 */
	public static int uploadMessage(String message, String Sentid,
			Context context) {
		try {
			// The task id is appended right after 'Sentid=' without encoding. A value that URL
			// cannot parse throws, and the catch below turns that into -1.
			String upMessageUrl = UP_MESSAGE_URI + Sentid;
			Log.i("HttpUtil--upFile", "上传的url：" + upMessageUrl);
			// 先用URL来连接网址。

			URL url = new URL(upMessageUrl);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Request properties can only be set before the connection opens. The headers are
			// therefore added here, and getOutputStream below is what starts the request.
			setHttpURLConnection(con, context);
			con.setDoInput(true);// 允许输入流，即允许下载

			con.setDoOutput(true);// 允许输出流，即允许上传

			con.setUseCaches(false);// 不使用缓冲

			con.setRequestMethod("POST");// 使用POST方法

			con.setRequestProperty("Charset", "UTF-8");// 设置编码

			// getBytes() with no argument uses the platform default charset, which on Android is
			// UTF-8. The Charset request property above does not change this encoding.
			byte[] srtbyte = message.getBytes();

			con.setRequestProperty("Content-Type", "text/plain");// 设置内容类型

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());// 把消息写入流里面 准备上传服务器

			ds.write(srtbyte);

			ds.flush();

			// getResponseCode sends the written body and waits for the reply.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inStream = con.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer1 = new byte[1024];
				int len = 0;
				while ((len = inStream.read(buffer1)) != -1) {
					outStream.write(buffer1, 0, len);
				}
				inStream.close();
				byte[] data = outStream.toByteArray();// 网页的二进制数据
				String json = new String(data); // 网页的二进制数据转换为字符串
				Log.i("HttpUtil--upFile", "文件上传返回" + json);
				ds.close(); // 关闭流
				// Only the parsed Code is returned. A non-200 status falls through to close the
				// stream and return -1. Any exception, including a JSON parse failure, also gives
				// -1.
				return gson.fromJson(json, AccountImage.class).Code;
			}
			ds.close(); // 关闭流

		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;

	}

	/**
	 * Sends the raw bytes of the file at mp3path to the same task-log endpoint as uploadMessage.
	 * The Content-Type is guessed from the file name.
	 */
	public static int uploadImageOrMP3(String Sentid, Context context,
			int typeKey, String mp3path) {

		try {
			// 先用URL来连接网址。
			URL url = new URL(UP_MESSAGE_URI + Sentid);

			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			setHttpURLConnection(con, context);
			con.setDoInput(true);// 允许输入流，即允许下载

			con.setDoOutput(true);// 允许输出流，即允许上传

			con.setUseCaches(false);// 不使用缓冲

			con.setRequestMethod("POST");// 使用POST方法

			con.setRequestProperty("Charset", "UTF-8");// 设置编码
			// The FileNameMap maps the path's extension to a MIME type; 'note.jpg' gives
			// 'image/jpeg'. A name it does not know gives null.
			FileNameMap fileNameMap = HttpURLConnection.getFileNameMap();
			String contentType = fileNameMap.getContentTypeFor(mp3path);
			con.setRequestProperty("Content-Type", contentType);// 设置文件类型

			Log.i("HttpUtil--upFile", "上传图片or录音类型：" + contentType);
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());// 把文件写入流里面
			FileInputStream fStream = new FileInputStream(mp3path);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			// The file is copied in 1024-byte chunks. Each write uses the count just read, so the
			// last partial chunk is not padded.
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}

			fStream.close();
			ds.flush();

			// getResponseCode completes the upload and blocks until the reply status arrives.
			int res = con.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {
				InputStream inStream = con.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer1 = new byte[1024];
				int len = 0;
				while ((len = inStream.read(buffer1)) != -1) {
					outStream.write(buffer1, 0, len);
				}
				inStream.close();
				byte[] data = outStream.toByteArray();// 网页的二进制数据
				String json = new String(data); // 网页的二进制数据转换为字符串
				Log.i("HttpUtil", "图片or录音上传" + json);
				AccountImage accountImage = gson.fromJson(json,
						AccountImage.class);
				// Success here means the JSON Code equals HttpStatus.SC_OK (200), and the method
				// then returns 200. Any other Code, a non-200 status or any exception gives 0.
				// Exceptions are dropped without logging.
				if (accountImage.Code == HttpStatus.SC_OK) {
					Log.i("HttpUtil", "图片or录音上传成功！返回code：" + res);
					return HttpStatus.SC_OK;
				}
			}
			ds.close(); // 关闭流

		} catch (Exception e) {

		}
		return 0;

	}

	/**
	 * Shows a confirm dialog with the given message. context must be an Activity, because OK casts
	 * it and finishes it. When isSub is 0, OK first resets the static
	 * TaskCreateActivity.selectedTeamId to 0.
	 */
	public static void taskDialog(final Context context, String Message,
			final int isSub) {
		new AlertDialog.Builder(context)
				.setTitle(
						context.getResources().getString(
								R.string.taskreceived_Prompt))
				.setMessage(Message)
				.setPositiveButton(
						context.getResources().getString(R.string.String_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (isSub == 0)
									TaskCreateActivity.selectedTeamId = 0;
								((Activity) context).finish();

							}
						})
				.setNegativeButton(
						context.getResources().getString(R.string.String_Cancel),
						new DialogInterface.OnClickListener() {
							// Cancel has an empty handler. The dialog closes on its own and the
							// Activity stays open.
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();

	}

	/**
	 * Offers to open TeamNewUpgradeActivity for teamId. OK checks connectivity with isNetWork at
	 * click time, not when the dialog is built. When offline it shows the network toast instead.
	 */
	public static void taskMaxSize(final Context context, String Message,
			final int teamId) {
		new AlertDialog.Builder(context)
				.setTitle(
						context.getResources().getString(
								R.string.taskreceived_Prompt))
				.setMessage(Message)
				.setPositiveButton(
						context.getResources().getString(R.string.String_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {

								if (isNetWork(context)) {

									Intent i = new Intent(context,
											TeamNewUpgradeActivity.class);
									// teamId goes as an int extra and isUpgrade as the String
									// 'Upgrade'. A receiving Activity has to read them with those
									// same types.
									i.putExtra("teamId", teamId);
									Log.i("aaa", "tuanduiId:::::::" + teamId);
									i.putExtra("isUpgrade", "Upgrade");
									context.startActivity(i);

								} else {
									Toast.makeText(
											context,
											context.getResources().getString(
													R.string.String_network),
											Toast.LENGTH_SHORT).show();
								}
							}
						})
				.setNegativeButton(
						context.getResources().getString(R.string.String_Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create().show();

	}

	/**
	 * Uploads the file at path as a task attachment: taskid and filename go in the query, the raw
	 * bytes in the body. Content-Type comes from the path's extension. Returns 0 or 2008 taken
	 * from the reply Code, and -1 for every other outcome.
	 */
	public static int uploadFiles(String fileName, String accountId,
			String type, String id, String path, Context context) {
		try {
			// fileName is appended without encoding. Example: id '42' and fileName 'a.pdf' give
			// 'uploadattachment?taskid=42&filename=a.pdf'.
			String upFileUrl = UPFILE_URI + "taskid=" + id + "&filename="
					+ fileName;
			Log.i("HttpUtil--upFile", "上传的url：" + upFileUrl);
			// 先用URL来连接网址。
			URL url = new URL(upFileUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			setHttpURLConnection(con, context);
			con.setDoInput(true);// 允许输入流，即允许下载

			con.setDoOutput(true);// 允许输出流，即允许上传

			con.setUseCaches(false);// 不使用缓冲

			con.setRequestMethod("POST");// 使用POST方法

			con.setRequestProperty("Charset", "UTF-8");// 设置编码

			FileNameMap fileNameMap = HttpURLConnection.getFileNameMap();
			String contentType = fileNameMap.getContentTypeFor(path);
			con.setRequestProperty("Content-Type", contentType);// 设置文件类型
			Log.i("HttpUtil--upFile", "上传的的文件类型：" + contentType);
			// 把文件写入流里面 准备上传服务器
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			FileInputStream fStream = new FileInputStream(path);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}

			fStream.close();
			ds.flush();
			int res = con.getResponseCode();

			// The reply stream is read before the status is checked. For an error status,
			// HttpURLConnection throws IOException from getInputStream. Such replies therefore end
			// in the silent catch and return -1 without reaching the status check below.
			InputStream inStream = con.getInputStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer1 = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer1)) != -1) {
				outStream.write(buffer1, 0, len);
			}
			inStream.close();
			byte[] data = outStream.toByteArray();// 网页的二进制数据
			String json = new String(data); // 网页的二进制数据转换为字符串
			Log.i("HttpUtil--upFile", "文件上传返回" + json);
			if (res == HttpURLConnection.HTTP_OK) {
				AccountImage accountImage = gson.fromJson(json,
						AccountImage.class);

				// Only Codes 0 and 2008 are passed on. Any other Code on a 200 reply falls through
				// to -1.
				if (accountImage.Code == 0) {
					Log.i("HttpUtil--upFile", "文件上传成功！返回code：" + res);

					return 0;
				} else if (accountImage.Code == 2008) {

					return 2008;
				}

			}
			ds.close(); // 关闭流

		} catch (Exception e) {

		}
		return -1;
	}

	// 修改成员备注
	public static int setNoteMember(Context context, int memberid,
			String memberNote, int teamid) {
		// Returns the body's Code on a 200 reply and -1 otherwise. memberNote is URL-encoded.
		try {

			HttpGet get = new HttpGet(new URI(SET_NOTE_MEMBER_URL + "teamid="
					+ teamid + "&memberid=" + memberid + "&membernote="
					+ URLEncoder.encode(memberNote, "UTF-8")));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", " 修改成员备注: " + json);
				return gson.fromJson(json, AccountImage.class).Code;
			} else {
				Log.i("TAG", " 修改成员备注没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;

	}

	// 修改成员职位（同一接口，参数为 position，不改动备注）
	public static int setPositionMember(Context context, int memberid,
			String position, int teamid) {
		try {
			HttpGet get = new HttpGet(new URI(SET_NOTE_MEMBER_URL + "teamid="
					+ teamid + "&memberid=" + memberid + "&position="
					+ URLEncoder.encode(position, "UTF-8")));
			setHttpGet(get, context, 1);
			HttpClient httClient = new DefaultHttpClient();
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", " 修改成员职位: " + json);
				return gson.fromJson(json, AccountImage.class).Code;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	// 移除成员
	public static AccountImage getDelMember(Context context, int teamId,
			int memberid) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_DEL_MEMBER_URL + "teamid="
					+ teamId + "&memberid=" + memberid));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "移除成员: " + json);

				// Returns the AccountImage envelope so the caller can read Code and Message. null
				// means a non-200 reply or a caught exception.
				return gson.fromJson(json, AccountImage.class);
			} else {
				Log.i("TAG", "移除成员没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static TeamMember getMember(Context context, int teamid, int memberid) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_MEMBER_URL + "teamid="
					+ teamid + "&memberid=" + memberid));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", " 获取团队成员个人详细资料: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// The body is parsed straight into TeamMember, not into an envelope. JSON keys
				// with no matching field are ignored by Gson.
				return gson.fromJson(json, TeamMember.class);
			} else {
				Log.i("TAG", " 获取团队成员个人详细资料没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	// 修改团队信息
	public static AccountImage setModifyTeam(Context context, String teamId,
			String teamName, String remark) {
		try {

			// teamId is a String and goes in unencoded. The name and description are URL-encoded,
			// so 'Dev Team' becomes 'Dev+Team'.
			HttpGet get = new HttpGet(new URI(SET_MODIF_TEAM_URI + "teamid="
					+ teamId + "&name=" + URLEncoder.encode(teamName, "UTF-8")
					+ "&description=" + URLEncoder.encode(remark, "UTF-8")));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// This log line and the status log run after execute, and they show the unencoded
			// values.
			Log.i("TAG",
					SET_MODIF_TEAM_URI + "teamid=" + teamId + "&name="
							+ teamName + "&description=" + remark);
			Log.i("TAG",
					"修改团队信息状态码"
							+ hResponse.getStatusLine().getStatusCode());
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "修改团队信息" + json);

			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, AccountImage.class);
			} else {
				Log.i("TAG", "修改团队信息没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	// 退出团队
	public static AccountImage delTeam(int teamId, Context context) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_DEL_TEAM_URL + "teamid="
					+ teamId));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "退出团队: " + json);

				return gson.fromJson(json, AccountImage.class);
			} else {
				Log.i("TAG", "退出团队没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	// 任务数据统计
	public static Expansion getExpansion(String id, Context context) {
		try {
			// id is appended after 'userid='. The reply is parsed straight into Expansion, which
			// has no Data envelope.
			HttpGet get = new HttpGet(new URI(GET_EXPANSION_URI + id));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// There is no else branch, so a non-200 status is not logged and returns null.
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("HttpUtil", json);
				return gson.fromJson(json, Expansion.class);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static CreateOrder getCreateOrder(int scale, int sieze,
			String teamName, Context context) {
		try {
			Log.i("创建订单，新建团队", "规模----" + scale + "时间----" + sieze);
			// teamName is URL-encoded and sieze is sent as duration. Example: 'A B', scale 10 and
			// sieze 12 give 'createorder?teamname=A+B&scale=10&duration=12'.
			HttpGet get = new HttpGet(new URI(GET_CREATE_TEAM_ORDER_URL
					+ "teamname=" + java.net.URLEncoder.encode(teamName, "UTF-8") + "&scale=" + scale + "&duration="
					+ sieze));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "创建订单，新建团队: " + json);
				return gson.fromJson(json, CreateOrder.class);
			} else {
				Log.i("TAG", "创建订单，新建团队没连接上");

			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Posts the fixed file teamcreate.jpg under AvatarUtil.AVATAR_PATH. The team id is joined with
	 * '?teamId=' because UP_TEAM_IMAGE_URI carries no query of its own. No Content-Type is set.
	 * Returns 0 when the reply Code is 0, and -1 otherwise, including when the file is missing.
	 */
	public static int uploadTeamFile(String teamId, Context context) {

		try {

			URL url = new URL(UP_TEAM_IMAGE_URI + "?teamId=" + teamId);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			setHttpURLConnection(con, context);
			con.setDoInput(true);// 允许输入流，即允许下载

			con.setDoOutput(true);// 允许输出流，即允许上传

			con.setUseCaches(false);// 不使用缓冲

			con.setRequestMethod("POST");// 使用POST方法

			con.setRequestProperty("Charset", "UTF-8");// 设置编码

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());// 把文件写入流里面
			FileInputStream fStream = new FileInputStream(AvatarUtil.AVATAR_PATH
					+ "/teamcreate.jpg");

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}

			fStream.close();
			ds.flush();

			int res = con.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {
				InputStream inStream = con.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer1 = new byte[1024];
				int len = 0;
				while ((len = inStream.read(buffer1)) != -1) {
					outStream.write(buffer1, 0, len);
				}
				inStream.close();
				byte[] data = outStream.toByteArray();// 网页的二进制数据
				String json = new String(data); // 网页的二进制数据转换为字符串
				Log.i("HttpUtil", "团队图片上传" + json);
				AccountImage accountImage = gson.fromJson(json,
						AccountImage.class);
				if (accountImage.Code == 0) {
					Log.i("HttpUtil", "团队图片上传成功！返回code：" + res);
					return 0;
				}
			}
			ds.close(); // 关闭流

		} catch (Exception e) {

		}
		return -1;

	}

	public static double getPresentPrice(long taskCount, int spaceSize,
			Context context) {

		try {
			// taskCount is a long and prints in full. Example: taskCount 1000 and spaceSize 5 give
			// 'calcutlateprice?taskcount=1000&spacesize=5'.
			HttpGet get = new HttpGet(new URI(GET_CREATE_TEAM_PRESENTPRICE_URL
					+ "taskcount=" + taskCount + "&spacesize=" + spaceSize));
			setHttpGet(get, context, 1);
			Log.i("TAG", "获取价格: " + GET_CREATE_TEAM_PRESENTPRICE_URL
					+ "taskcount=" + taskCount + "&spacesize=" + spaceSize);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "获取价格: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				Price PayTeam = gson.fromJson(json, Price.class);
				return PayTeam.Data;
			} else {
				Log.i("TAG", "获取价格没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Failure returns -1 as a double. Otherwise Price.Data is returned as parsed, which is 0.0
		// when the reply has no Data key.
		return -1;

	}

	// 处理订单
	public static Order setProcessOrder(long orderid, Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_PROCESS_ORDER_URL
					+ "orderid=" + orderid));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "处理订单: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// The reply uses the CreateOrder envelope, and only its Order is returned.
				CreateOrder order = gson.fromJson(json, CreateOrder.class);
				return order.Data;
			} else {
				Log.i("TAG", "处理订单没连上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	// 查看订单完成状态
	public static Order getOrder(long orderid, Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_ORDER_URL + "orderid="
					+ orderid));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "查看订单完成状态: " + json);
				// Unlike setProcessOrder, the body is parsed directly as an Order, not unwrapped
				// from an envelope.
				return gson.fromJson(json, Order.class);
			} else {
				Log.i("TAG", "查看订单完成状态没连上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	// 续费创建订单
	public static CreateOrder getCreateRenewalOrder(int teamId, long taskCount,
			int spaceSize, Context context) {
		try {

			// Example: teamId 7, taskCount 1000 and spaceSize 5 give
			// 'createorder?teamid=7&taskcount=1000&spacesize=5'.
			HttpGet get = new HttpGet(new URI(
					GET_CREATE_TEAM_RENEWAL_ORDER_URL + "teamid=" + teamId
							+ "&taskcount=" + taskCount + "&spacesize="
							+ spaceSize));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "创建订单" + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, CreateOrder.class);
			} else {
				Log.i("TAG", "创建订单没连上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	// 获取支付宝价格
	public static TeamStandard getTeamStandard(Context context) {

		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_TEAM_STANDARD_URL));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", " 获取支付宝价格: " + json);
				return gson.fromJson(json, TeamStandard.class);
			} else {
				Log.i("TAG", " 获取支付宝价格没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static List<Account> getUsersList(Context context, String teamId,
			String searchText) {

		// Checks connectivity first. With no connected network it returns null without sending
		// anything, the same value a failed request gives.
		if (isNetWork(context)) {
			try {
				// 创建HttpGet对象。
				HttpGet get = new HttpGet(new URI(GETUSERS_URI + "teamid="
						+ teamId + "&text=" + searchText));
				setHttpGet(get, context, 1);
				// 创建HttpClient对象。
				HttpClient httClient = new DefaultHttpClient();
				// 获得HttpResponse对象
				HttpResponse hResponse = httClient.execute(get);
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("getTeamMember", "搜索用户:" + GETUSERS_URI + "teamid="
						+ teamId + "&text=" + searchText);
				Log.i("getTeamMember", hResponse.getStatusLine()
						.getStatusCode() + "搜索用户:" + json);
				if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					listAccount userList = gson.fromJson(json,
							listAccount.class);
					return userList.Data;
				} else {
					Log.i("TAG", "搜索用户没有连接上");
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return null;
		}
		return null;

	}

	public static List<TeamMember> getTeamMember(int teamId, int p, int s,
			Context context) {
		try {
			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_TEAM_MEMBER_URL + "teamid="
					+ teamId + "&p=" + p + "&s=" + s));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			Log.i("getTeamMember", "获取团队成员:" + GET_TEAM_MEMBER_URL + "teamid="
					+ teamId + "&p=" + p + "&s=" + s);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("getTeamMember", hResponse.getStatusLine().getStatusCode()
					+ "获取团队成员" + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// TeamAndMember unwraps the list of members from Data.
				TeamAndMember members = gson.fromJson(json, TeamAndMember.class);
				return members.Data;
			} else {
				Log.i("TAG", "获取团队成员没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return null;
	}

	public static int getTaskLogsCount(Context context, String sentId) {

		try {
			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_TASK_LOG_COUNT_URL + sentId));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				// Only the exact text {"Count":[]} is replaced, and the swap happens before
				// parsing. The count wrapper reads the Data key, and Gson leaves Data at 0 when
				// the body has none. Failures also return 0, so a 0 result does not tell an empty
				// log from an error.
				if (json.equals("{\"Count\":[]}"))
					json = "{\"Count\":\"0\"}";
				Log.i("TAG", "获取任务动态数量:" + json);

				count counts = gson.fromJson(json, count.class);
				return counts.Data;
			} else {
				Log.i("TAG", "获取任务动态数量没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;

	}

	public static List<FileInfo> isFiles(String type, String id, Context context) {
		List<FileInfo> fileInfos = new ArrayList<FileInfo>();
		try {
			// type and id go as mastertype and masterid. Example: type 'task' and id '42' give
			// 'files?mastertype=task&masterid=42'.
			HttpGet get = new HttpGet(new URI(GET_FILE_BODY_URI + "mastertype="
					+ type + "&masterid=" + id));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("HttpUtil--isFiles", "查看这条任务没有没附件的返回--" + json);

				// The reply is a bare JSON array, not an envelope. The anonymous TypeToken
				// subclass keeps the List<FileInfo> element type that erasure would lose, so each
				// entry becomes a FileInfo.
				fileInfos = gson.fromJson(json,
						new TypeToken<List<FileInfo>>() {
						}.getType());
				return fileInfos;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<TeamApplyWithName> getTeamMessge(Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_TEAM_MESSAGE_URL));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "获取团队通知: " + json);
				// ListTeamApply unwraps the notices from Data.
				ListTeamApply applies = gson.fromJson(json, ListTeamApply.class);
				return applies.Data;
			} else {
				Log.i("TAG", "获取团队通知没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static httpTeam RefuseTeam(int id, Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_REFUSE_TEAM_URL + id));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "Teampayment: " + json);
				// The anonymous TypeToken yields plain httpTeam here. The JSON key Team fills the
				// Team field, and no Data key is read.
				return gson.fromJson(json, new TypeToken<httpTeam>() {
				}.getType());
			} else {
				Log.i("TAG", "没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static httpTeam refuseJoin(int teamid, Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_REFUSEJOIN_TEAM_URL + teamid));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			int status = hResponse.getStatusLine().getStatusCode();
			Log.i("TAG", "addTeamMemberRequest: " + hResponse.toString());
			if (status == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "addTeamMemberRequest: " + json);
				return gson.fromJson(json, new TypeToken<httpTeam>() {
				}.getType());
			} else {
				Log.i("TAG", "没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static httpTeam AcceptTeam(int id, Context context) {

		try {
			HttpGet get = new HttpGet(new URI(GET_ACCEPT_TEAM_URL + id));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "Teampayment: " + json);
				return gson.fromJson(json, new TypeToken<httpTeam>() {
				}.getType());
			} else {
				Log.i("TAG", "没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static httpTeam acceptJoin(int teamid, Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_ACCEPTJOIN_TEAM_URL + teamid));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			int status = hResponse.getStatusLine().getStatusCode();
			Log.i("TAG", "addTeamMemberRequest: " + hResponse.toString());
			if (status == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "addTeamMemberRequest: " + json);
				return gson.fromJson(json, new TypeToken<httpTeam>() {
				}.getType());
			} else {
				Log.i("TAG", "没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<Task> getOKTeamTasks(Context context, int teamid, int p,
			int s) {
		HttpGet get = null;
		try {
			// teamid 0 leaves out the teamid parameter entirely, so p 0 and s 20 give
			// 'listcompleted?p=0&s=20'. Any other teamid comes first, as in
			// 'listcompleted?teamid=3&p=0&s=20'.
			if (teamid == 0) {
				get = new HttpGet(new URI(GET_OK_TEAM_TASKS_LIST_URL + "p="
						+ p + "&s=" + s));
			} else {
				get = new HttpGet(new URI(GET_OK_TEAM_TASKS_LIST_URL
						+ "teamid=" + teamid + "&p=" + p + "&s=" + s));
			}
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "获取已完成的任务: " + json);
				// The reply is a bare JSON array of tasks, parsed with a TypeToken rather than the
				// NofilshTasks envelope the other task lists use.
				return gson.fromJson(json, new TypeToken<List<Task>>() {
				}.getType());
			} else {
				Log.i("TAG", "获取已完成的任务没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static int getTeamMessgeCount(Context context) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_TEAM_MESSAGE_COUNT_URL));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			Log.i("TAG", "获取团队通知数量: " + GET_TEAM_MESSAGE_COUNT_URL);
			Log.i("TAG", "获取团队通知数量: "
					+ hResponse.getStatusLine().getStatusCode());
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "获取团队通知数量: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				count code = gson.fromJson(json, count.class);
				// Returns the count from Data. A failed request also returns 0.
				return code.Data;
			} else {
				Log.i("TAG", "获取团队通知数量没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;

	}

	public static AboutTaskPlus aboutTaskPlus(Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_ABOUT_TASK_PLUS_URL));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("HttpUtil.aboutTaskPlus", json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return gson.fromJson(json, AboutTaskPlus.class);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<Team> getTeam(Context context) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_TEAM_LIST_URL));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "获取团队：" + json);
				TeamListResult teamlistResult = gson.fromJson(json,
						TeamListResult.class);
				return teamlistResult.Data;
			} else {
				Log.i("TAG", "获取团队没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Team getOneTeam(Context context, int teamid) {
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_ONE_TEAM_URL + "teamid="
					+ teamid));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "获取一个团队：" + json);
				// GetOneTeam and TeamResult both hold a Team in Data. This overload parses with
				// GetOneTeam.
				GetOneTeam team = gson.fromJson(json, GetOneTeam.class);
				return team.Data;
			} else {
				Log.i("TAG", "获取一个团队没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Task ProcessTeamTask(Context context, Task SentAndDaily) {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost request = new HttpPost(PROCESS_TEAM_TASK_URI);
			setHttpPost(request, context);
			// The body is the text 'Task=' followed by the task's JSON exactly as Gson writes it.
			// No further URL encoding is applied to the JSON.
			request.addHeader("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			StringEntity se = new StringEntity("Task="
					+ gson.toJson(SentAndDaily), "utf-8");
			request.setEntity(se);
			Log.i("TAG",
					"处理团队任务上传的数据"
							+ EntityUtils.toString(request.getEntity()));
			Log.i("TAG",
					"处理团队任务上传的终端android"
							+ getVersionName(context).versionName + "和版本号"
							+ getVersionName(context).versionCode);
			HttpResponse response = httpClient.execute(request);
			Log.i("TAG",
					"处理团队任务服务器状态："
							+ String.valueOf(response.getStatusLine()
									.getStatusCode()));
			String json = EntityUtils.toString(response.getEntity());
			Log.i("TAG", "处理团队任务返回的数据" + json);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The reply is parsed directly as a Task, not as the CodeTask envelope that
				// CreateTeamTask uses.
				return gson.fromJson(json, Task.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public static PayTeam addMemberRequest(int teamid, int memberid,
			Context context) {
		PayTeam result = new PayTeam();
		try {

			// 创建HttpGet对象。
			HttpGet get = new HttpGet(new URI(GET_CREATE_ADD_TEAM_MEMBER_URL
					+ "teamid=" + teamid + "&memberid=" + memberid));
			setHttpGet(get, context, 1);

			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);

			int statusCode = hResponse.getStatusLine().getStatusCode();
			Log.i("TAG", "添加团队成员请求: " + hResponse.toString());

			if (statusCode == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "addTeamMember: " + json);
				// PayTeam takes its payload from the JSON key Team, not Data.
				PayTeam payTeam = gson.fromJson(json, new TypeToken<PayTeam>() {
				}.getType());
				return payTeam;
			} else {
				Log.i("TAG", "添加团队成员请求没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static int changePhone(String phone, Context context) {

		try {
			// phone is appended after 'newphone=' without encoding. Only the filtered Codes below
			// leave the method.
			HttpGet get = new HttpGet(new URI(GET_CHANGE_PHONE_URL + "newphone="
					+ phone));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("HttpUtil", "修改手机资料返回来的数据" + json);
				AccountResult phoneAffirm = gson.fromJson(json,
						AccountResult.class);
				// Only Codes 0 and 1007 pass through, as in changeEmail. Any other Code, a non-200
				// status or an exception gives -1.
				if (phoneAffirm.Code == 0)
					return 0;
				else if (phoneAffirm.Code == 1007)
					return 1007;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int changeEmail(String email, Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_CHANGE_EMAIL_URL + "newemail="
					+ email));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("HttpUtil", "修改手机资料返回来的数据" + json);
				AccountResult emailAffirm = gson.fromJson(json,
						AccountResult.class);
				if (emailAffirm.Code == 0)
					return 0;
				else if (emailAffirm.Code == 1007)
					return 1007;

			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int changeEmailData(String email, String vCode,
			Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_CHANGE_EMAIL_DATA_URL
					+ "newemail=" + email + "&" + "ticketcode=" + vCode));
			Log.i("HttpUtil", "修改邮箱资料" + GET_CHANGE_EMAIL_DATA_URL + "newemail="
					+ email + "&ticketcode=" + vCode);
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("HttpUtil", "修改修改邮箱资料返回来的数据" + json);
				AccountResult emailAffirm = gson.fromJson(json,
						AccountResult.class);
				// Only Codes 0, 1008, 1009 and 1010 are passed through. Any other Code, a non-200
				// status or an exception all give -1.
				switch (emailAffirm.Code) {
				case 0:
					return 0;
				case 1010:
					return 1010;
				case 1009:
					return 1009;
				case 1008:
					return 1008;

				default:
					break;
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int changePhoneData(String phone, String vCode,
			Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_CHANGE_PHONE_DATA_URL
					+ "newphone=" + phone + "&ticketcode=" + vCode));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("HttpUtil", "修改手机资料返回来的数据" + json);
				AccountResult phoneAffirm = gson.fromJson(json,
						AccountResult.class);
				// Same filtering as changeEmailData: 0, 1008, 1009 and 1010 pass, and everything
				// else becomes -1.
				switch (phoneAffirm.Code) {
				case 0:
					return 0;
				case 1010:
					return 1010;
				case 1009:
					return 1009;
				case 1008:
					return 1008;

				default:
					break;
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Posts the profile as JSON and returns a mixed result. It gives -1 if sending fails before a
	 * status arrives, and 0 when a 200 reply carries Code 0. Otherwise it returns the HTTP status
	 * itself, such as 500 for a server error, or 200 when the reply Code is not 0.
	 */
	public static int changeProfile(UserInfo info, Context context) {

		int code = -1;
		// The client and request are built outside the try. Any exception from setHttpPost here
		// therefore reaches the caller instead of becoming -1.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost request = new HttpPost(SYNCPROFILE_URI);
		setHttpPost(request, context);
		request.addHeader("Content-Type",
				"application/json; charset=utf-8");
		StringEntity se;
		try {
			se = new StringEntity(gson.toJson(info).trim(), "utf-8");
			request.setEntity(se);
			Log.i("TAG", "上传的数据" + EntityUtils.toString(request.getEntity()));
			HttpResponse response = httpClient.execute(request);
			// From here on, code holds the HTTP status. It is overwritten with 0 only on full
			// success.
			code = response.getStatusLine().getStatusCode();
			Log.i("TAG",
					"服务器状态："
							+ String.valueOf(response.getStatusLine()
									.getStatusCode()));
			String json = EntityUtils.toString(response.getEntity());
			Log.i("HttpUtil", "修资料返回来的数据" + json);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				AccountResult profileResult = gson.fromJson(json,
						AccountResult.class);
				if (profileResult.Code == 0)
					code = 0;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return code;
	}

	public static AccountResult syncProfile(Context context) {
		AccountResult profileResult = null;
		try {
			HttpGet get = new HttpGet(new URI(GET_SYNC_ACCOUNT_DATA_URL));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("HttpUtil", "同步个人资料返回来的数据" + json);
				profileResult = gson.fromJson(json, AccountResult.class);
				// A parsed reply whose Code is not 0 is discarded and null returned, the same as a
				// network failure.
				if (profileResult.Code == 0)
					return profileResult;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<Order> getPaymentListOrders(Context context) {
		try {
			HttpGet get = new HttpGet(new URI(GET_PAYMENT_LISTORDERS_URL));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "获取订单列表: " + json);
				// GetOrders unwraps the order list from Data.
				GetOrders orders = gson.fromJson(json, GetOrders.class);
				return orders.Data;
			} else {
				Log.i("TAG", "获取订单列表没有连上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Uploads the avatar file named <id>.jpg under AvatarUtil.AVATAR_PATH. id only picks the file
	 * and is not sent. No Content-Type is set. Returns 0 when the reply Code is 0, and -1
	 * otherwise.
	 */
	public static int uploadAccountImage(String id, Context context) {

		try {
			// 先用URL来连接网址。
			URL url = new URL(UPIMAGE_URI);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			setHttpURLConnection(con, context);
			con.setDoInput(true);// 允许输入流，即允许下载

			con.setDoOutput(true);// 允许输出流，即允许上传

			con.setUseCaches(false);// 不使用缓冲

			con.setRequestMethod("POST");// 使用POST方法

			con.setRequestProperty("Charset", "UTF-8");// 设置编码

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());// 把文件写入流里面
			FileInputStream fStream = new FileInputStream(AvatarUtil.AVATAR_PATH
					+ "/" + id + ".jpg");

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
			}

			fStream.close();
			ds.flush();

			int res = con.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {
				InputStream inStream = con.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer1 = new byte[1024];
				int len = 0;
				while ((len = inStream.read(buffer1)) != -1) {
					outStream.write(buffer1, 0, len);
				}
				inStream.close();
				byte[] data = outStream.toByteArray();// 网页的二进制数据
				String json = new String(data); // 网页的二进制数据转换为字符串
				Log.i("HttpUtil", "图片上传" + json);
				AccountImage accountImage = gson.fromJson(json,
						AccountImage.class);
				if (accountImage.Code == 0) {
					Log.i("HttpUtil", "图片上传成功！返回code：" + res);
					return 0;
				}
			}
			ds.close(); // 关闭流

		} catch (Exception e) {

		}
		return -1;

	}

	public static Task getSentAndDaily(int SendId, Context context) {
		try {
			// SendId is sent as taskid. The task comes back in the CodeTask envelope, and only its
			// Data is returned.
			HttpGet get = new HttpGet(new URI(GETSENT_DAILY_URI + "taskid="
					+ SendId));
			setHttpGet(get, context, 1);
			Log.i("TAG", "把SendId传给服务器" + GETSENT_DAILY_URI + "taskid=" + SendId);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "把SendId传给服务器返回来的数据" + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				CodeTask task = gson.fromJson(json, CodeTask.class);
				return task.Data;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static List<Task> getNoFinishTeam(Context context, int teamId,
			int isAlarm, int day) {
		try {
			HttpGet get = null;
			// teamId 0 fetches by day; any other teamId fetches by Teamid and does not send day.
			// Example: teamId 0 and day 3 give 'doing?day=3', while teamId 5 gives
			// 'doing?Teamid=5'.
			if (teamId == 0) {
				get = new HttpGet(new URI(GET_TASK_LIST_URL + "day=" + day));
				Log.i("TAG", "获取未完成任务" + GET_TASK_LIST_URL + "day=" + day);
			} else {
				get = new HttpGet(new URI(GET_TASK_LIST_URL + "Teamid="
						+ teamId));
				Log.i("TAG", "获取未完成任务" + GET_TASK_LIST_URL + "Teamid=" + teamId);
			}

			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "获取未完成任务: " + json);

				NofilshTasks teamTasks = gson
						.fromJson(json, NofilshTasks.class);
				// Each returned task is saved locally. queryForId on TaskId decides between update
				// and create, so a task already stored is overwritten, not duplicated. Unlike
				// getStatus, no local rows are deleted first.
				if (teamTasks.Data != null) {
					for (int i = 0; i < teamTasks.Data.size(); i++) {

						// The try wraps each task separately, so a row that fails to save is
						// logged and the loop goes on with the rest.
						try {
							if (DataHelper.get(context).getTaskDao()
									.queryForId(teamTasks.Data.get(i).TaskId) != null) {
								DataHelper.get(context).getTaskDao()
										.update(teamTasks.Data.get(i));
								// An alarm is added only for tasks whose ExecutorId equals the
								// signed-in account's id, and only when isAlarm is 1, whether the
								// row was updated or created.
								if (teamTasks.Data.get(i).ExecutorId == DataHelper
										.get(context).getAccount()
										.getAccountId() && isAlarm == 1)
									AlarmUtil.getInstance(context)
											.addTaskAlarm(teamTasks.Data.get(i));
							} else {
								DataHelper.get(context).getTaskDao()
										.create(teamTasks.Data.get(i));
								if (teamTasks.Data.get(i).ExecutorId == DataHelper
										.get(context).getAccount()
										.getAccountId() && isAlarm == 1)
									AlarmUtil.getInstance(context)
											.addTaskAlarm(teamTasks.Data.get(i));

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				// Returns the server list even if some rows failed to save, and null when Data was
				// absent.
				return teamTasks.Data;
			} else {
				Log.i("TAG", "获取未完成任务没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<Task> getAddressTask(Context context, String lng,
			String lat, int radius) {
		try {
			// lng and lat are Strings and go in exactly as given, while radius is an int. Nothing
			// is written to the local store.
			HttpGet get = new HttpGet(new URI(GET_TASK_LOCATION_URL + "lng="
					+ lng + "&lat=" + lat + "&radius=" + radius));
			Log.i("TAG", "获取附近的未完成任务: " + GET_TASK_LOCATION_URL + "lng=" + lng
					+ "&lat=" + lat + "&radius=" + radius);
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "获取附近的未完成任务: " + json);

				NofilshTasks teamTasks = gson
						.fromJson(json, NofilshTasks.class);
				return teamTasks.Data;
			} else {
				Log.i("TAG", "获取附近的未完成任务，没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<Task> getInboxNoFinish(final Context context,
			final int teamId, int isAlarm) {
		try {
			HttpGet get = new HttpGet(new URI(GET_TASK_INBOX_URL));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "获取收集箱，未完成任务: " + json);

				NofilshTasks teamTasks = gson
						.fromJson(json, NofilshTasks.class);
				// Runs the same update-or-create and alarm pass as getNoFinishTeam. The request
				// sends no parameters beyond the headers.
				if (teamTasks.Data != null) {
					for (int i = 0; i < teamTasks.Data.size(); i++) {

						try {
							if (DataHelper.get(context).getTaskDao()
									.queryForId(teamTasks.Data.get(i).TaskId) != null) {
								DataHelper.get(context).getTaskDao()
										.update(teamTasks.Data.get(i));
								if (teamTasks.Data.get(i).ExecutorId == DataHelper
										.get(context).getAccount()
										.getAccountId() && isAlarm == 1)
									AlarmUtil.getInstance(context)
											.addTaskAlarm(teamTasks.Data.get(i));
							} else {
								DataHelper.get(context).getTaskDao()
										.create(teamTasks.Data.get(i));
								if (teamTasks.Data.get(i).ExecutorId == DataHelper
										.get(context).getAccount()
										.getAccountId() && isAlarm == 1)
									AlarmUtil.getInstance(context)
											.addTaskAlarm(teamTasks.Data.get(i));

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return teamTasks.Data;
			} else {
				Log.i("TAG", "获取收集箱，未完成任务");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<Task> getStatus(final Context context, final int teamId,
			int isAlarm, int status, int p, int s) {
		try {
			// Example: status 1, p 0 and s 20 give 'status?status=1&p=0&s=20'. The team id is not
			// sent. It only chooses which local rows the first page clears.
			HttpGet get = new HttpGet(new URI(GET_TASK_STATUS_URL + "status="
					+ status + "&p=" + p + "&s=" + s));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出应答字符串
				String json = EntityUtils.toString(hResponse.getEntity());
				Log.i("TAG", "获取状态任务: " + json);

				NofilshTasks teamTasks = gson
						.fromJson(json, NofilshTasks.class);
				if (teamTasks.Data != null) {
					List<Task> clientDirtySentTasks;
					if (teamId == 0) {
						// status is cast to byte for the StatusCode comparison, so only values
						// from -128 to 127 keep their value; 200 would compare as -56.
						clientDirtySentTasks = DataHelper
								.get(context)
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("ExecutorId",
										DataHelper.get(context).getAccount()
												.getAccountId()).and()
								.eq("StatusCode", (byte) status).query();
					} else {
						clientDirtySentTasks = DataHelper
								.get(context)
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("ExecutorId",
										DataHelper.get(context).getAccount()
												.getAccountId()).and()
								.ne("StatusCode", Task.TASK_COMPLETE).and()
								.eq("TeamId", teamId).query();
					}
					// Before the first page (p 0) is written, local tasks of the signed-in account are
					// deleted. With teamId 0 that is every such task with the requested status;
					// otherwise it is every such task in that team whose StatusCode is not 90.
					// Tasks the server no longer returns therefore disappear locally; a later page
					// only adds its tasks. The deletion runs only when Data parsed as non-null, so a
					// reply without Data leaves the store as it was. A first page with an empty Data
					// list still clears those rows and recreates nothing.
					if (p == 0) {
						DataHelper.get(context).getTaskDao()
								.delete(clientDirtySentTasks);
					}
					// After the deletion, each returned task goes through the same
					// update-or-create check. Tasks deleted above and returned again are recreated
					// with the server's data.
					for (int i = 0; i < teamTasks.Data.size(); i++) {
						try {
							if (DataHelper.get(context).getTaskDao()
									.queryForId(teamTasks.Data.get(i).TaskId) != null) {
								DataHelper.get(context).getTaskDao()
										.update(teamTasks.Data.get(i));
								if (teamTasks.Data.get(i).ExecutorId == DataHelper
										.get(context).getAccount()
										.getAccountId() && isAlarm == 1)
									AlarmUtil.getInstance(context)
											.addTaskAlarm(teamTasks.Data.get(i));
							} else {
								DataHelper.get(context).getTaskDao()
										.create(teamTasks.Data.get(i));
								if (teamTasks.Data.get(i).ExecutorId == DataHelper
										.get(context).getAccount()
										.getAccountId() && isAlarm == 1)
									AlarmUtil.getInstance(context)
											.addTaskAlarm(teamTasks.Data.get(i));

							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
				return teamTasks.Data;
			} else {
				Log.i("TAG", "获取状态任务没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<Task> getPriorityNoFinish(final Context context,
			final int teamId, int isAlarm, int p, int s) {
		try {
			// Only p and s are sent. teamId just decides which local rows the first page clears.
			HttpGet get = new HttpGet(new URI(GET_TASK_PRIORITY_URL + "p=" + p
					+ "&s=" + s));
			Log.i("TAG", "获取重要，未完成任务" + GET_TASK_PRIORITY_URL + "p=" + p
					+ "&s=" + s);
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "获取重要，未完成任务: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				NofilshTasks teamTasks = gson
						.fromJson(json, NofilshTasks.class);
				if (teamTasks.Data != null) {
					List<Task> clientDirtySentTasks;
					if (teamId == 0) {
						// With teamId 0, the rows cleared are the account's tasks whose Priority
						// is not 0, whatever their status. With another teamId, the same team
						// filter as in getStatus is used.
						clientDirtySentTasks = DataHelper
								.get(context)
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("ExecutorId",
										DataHelper.get(context).getAccount()
												.getAccountId()).and()
								.ne("Priority", 0).query();
					} else {
						clientDirtySentTasks = DataHelper
								.get(context)
								.getTaskDao()
								.queryBuilder()
								.where()
								.eq("ExecutorId",
										DataHelper.get(context).getAccount()
												.getAccountId()).and()
								.ne("StatusCode", Task.TASK_COMPLETE).and()
								.eq("TeamId", teamId).query();
					}
					// The deletion runs before any insert, for the first page (p 0) only: a later page
					// only adds its tasks. If the delete query throws, the outer catch returns null
					// and none of the server tasks are stored.
					if (p == 0) {
						DataHelper.get(context).getTaskDao()
								.delete(clientDirtySentTasks);
					}
					for (int i = 0; i < teamTasks.Data.size(); i++) {
						try {
							if (DataHelper.get(context).getTaskDao()
									.queryForId(teamTasks.Data.get(i).TaskId) != null) {
								DataHelper.get(context).getTaskDao()
										.update(teamTasks.Data.get(i));
								if (teamTasks.Data.get(i).ExecutorId == DataHelper
										.get(context).getAccount()
										.getAccountId() && isAlarm == 1)
									AlarmUtil.getInstance(context)
											.addTaskAlarm(teamTasks.Data.get(i));
							} else {
								DataHelper.get(context).getTaskDao()
										.create(teamTasks.Data.get(i));
								if (teamTasks.Data.get(i).ExecutorId == DataHelper
										.get(context).getAccount()
										.getAccountId() && isAlarm == 1)
									AlarmUtil.getInstance(context)
											.addTaskAlarm(teamTasks.Data.get(i));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return teamTasks.Data;
			} else {
				Log.i("TAG", "获取重要，未完成任务没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isNetWork(final Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Scans every network the ConnectivityManager reports and returns true at the first one
		// that is in state CONNECTED and isConnected. A null or empty array gives false. This
		// checks only the local link, not whether the server answers.
		NetworkInfo[] info = manager.getAllNetworkInfo();
		if (info != null && info.length > 0) {
			for (int i = 0; i < info.length; i++) {
				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
					if (info[i].isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean isNetWorkService() {
		// The probe address can be overridden with the system property taskplus.reachability.url.
		// Otherwise the built-in default address is used.
		String IP = System.getProperty("taskplus.reachability.url", "http://www.baidu.com");
		return NetIsOnLine(IP);
	}

	public static boolean NetIsOnLine(String ip) {
		try {
			URL url = new URL(ip);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url
					.openConnection();
			// Only connecting is bounded, at 3000 ms. Reading the status uses the connection's
			// default read timeout. Any status other than 200, and any exception, gives false.
			httpURLConnection.setConnectTimeout(3000);
			httpURLConnection.setRequestMethod("GET");
			int code = httpURLConnection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				return true;
			}
			return false;
		} catch (ProtocolException e) {
			return false;
		} catch (MalformedURLException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	// 获取软件版本
	public static PackageInfo getVersionName(Context context) {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		// Stays null only if the lookup throws NameNotFoundException. The header helpers read
		// versionName and versionCode from the result, with a fresh lookup for each read.
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo;
	}

	public static HttpGet setHttpGet(HttpGet get, Context context, int islogin) {
		Log.i("Terminal-Type", "android" + getVersionName(context).versionName);
		Log.i("Terminal-Version", "" + getVersionName(context).versionCode);

		// islogin 0 would leave out Access-Token. The token is read from ConfigureUtil on every
		// call, so a changed token takes effect from the next request.
		if (islogin != 0) {
			get.addHeader("Access-Token", ConfigureUtil.getAccesstoken(context));
		}
		// Terminal-Type is 'android' plus versionName, so versionName '2.3' gives 'android2.3'.
		// Terminal-Version is versionCode as text, such as '23'.
		get.addHeader("Terminal-Type",
				"android" + getVersionName(context).versionName);
		get.addHeader("Terminal-Version", ""
				+ getVersionName(context).versionCode);
		// Returns the same request object so calls can chain. Callers in this class ignore the
		// result.
		return get;
	}

	public static HttpPost setHttpPost(HttpPost post, Context context) {
		Log.i("Terminal-Type", "android" + getVersionName(context).versionName);
		Log.i("Terminal-Version", "" + getVersionName(context).versionCode);

		// Unlike setHttpGet, there is no login switch here, so every POST carries Access-Token.
		post.addHeader("Access-Token", ConfigureUtil.getAccesstoken(context));
		post.addHeader("Terminal-Type",
				"android" + getVersionName(context).versionName);
		post.addHeader("Terminal-Version", ""
				+ getVersionName(context).versionCode);
		return post;
	}

	public static HttpURLConnection setHttpURLConnection(
			HttpURLConnection connection, Context context) {
		Log.i("Terminal-Type", "android" + getVersionName(context).versionName);
		Log.i("Terminal-Version", "" + getVersionName(context).versionCode);

		// Request properties can only be added before the connection opens. This helper must run
		// right after openConnection and before getOutputStream or getResponseCode.
		connection.addRequestProperty("Access-Token",
				ConfigureUtil.getAccesstoken(context));
		connection.addRequestProperty("Terminal-Type",
				"android" + getVersionName(context).versionName);
		connection.addRequestProperty("Terminal-Version", ""
				+ getVersionName(context).versionCode);
		return connection;
	}

	public static int setEditbody(Context context, int taskid, String body) {
		try {
			// body is appended unencoded after 'body='. Text with a space or another character not
			// allowed in a URI makes new URI throw, and that ends in -1.
			HttpGet get = new HttpGet(new URI(GET_EDITBODY_URL + "taskid="
					+ taskid + "&body=" + body));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "编辑任务: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// Returns the reply Code from the CodeTask envelope. -1 means no 200 reply or a
				// caught exception.
				return gson.fromJson(json, CodeTask.class).Code;
			} else {
				Log.i("TAG", "编辑任务没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int changeStatus(Context context, int taskid, int status) {
		try {
			// Example: taskid 42 and status 2 give 'changestatus?taskid=42&status=2'. The local
			// store is not updated here.
			HttpGet get = new HttpGet(new URI(GET_CHANGESTATUS_URL + "taskid="
					+ taskid + "&status=" + status));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "修改状态: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, CodeTask.class).Code;
			} else {
				Log.i("TAG", "修改状态没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int changeExecutor(Context context, int taskid,
			int executorid, String executorname) {
		try {
			// executorname goes in unencoded, like the other free-text values in the task edit
			// calls. The exceptions are the comment words and the shared address, which are
			// encoded.
			HttpGet get = new HttpGet(new URI(GET_CHANGEEXECUTOR_URL
					+ "taskid=" + taskid + "&executorid=" + executorid
					+ "&executorname=" + executorname));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "修改状态: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, CodeTask.class).Code;
			} else {
				Log.i("TAG", "修改状态没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int movetoteam(Context context, int taskid, int teamid) {
		try {
			// Example: taskid 42 and teamid 3 give 'movetoteam?taskid=42&teamid=3'. Only the reply
			// Code is returned.
			HttpGet get = new HttpGet(new URI(GET_MOVETOTEAM_URL + "taskid="
					+ taskid + "&teamid=" + teamid));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "将任务移动至团队: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, CodeTask.class).Code;
			} else {
				Log.i("TAG", "将任务移动至团队没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;

	}

	public static int changepriority(Context context, int taskid, int priority) {
		try {
			HttpGet get = new HttpGet(new URI(GET_CHANGEPRIORITY_URL + "taskid="
					+ taskid + "&priority=" + priority));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "修改优先级: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, CodeTask.class).Code;
			} else {
				Log.i("TAG", "修改优先级没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int changeendtime(Context context, int taskid, String endtime) {
		try {
			// endtime is sent exactly as the caller formats it. No date conversion happens here,
			// and the shared Gson date pattern is not applied.
			HttpGet get = new HttpGet(new URI(GET_CHANGEENDTIME_URL + "taskid="
					+ taskid + "&endtime=" + endtime));
			Log.i("changeendtime", "changeendtime" + GET_CHANGEENDTIME_URL
					+ "taskid=" + taskid + "&endtime=" + endtime);
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "修改截止时间: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, CodeTask.class).Code;
			} else {
				Log.i("TAG", "修改截止时间没有连接上");
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int changelocation(Context context, int taskid,
			String address, String Lng, String lat) {
		try {
			// This parameter is sent as 'Lng', with a capital L, while userPosition and the task
			// queries send 'lng'. address goes in unencoded.
			HttpGet get = new HttpGet(new URI(GET_CHANGELOCATION_URL
					+ "taskid=" + taskid + "&address=" + address + "&Lng="
					+ Lng + "&lat=" + lat));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "修改位置: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, CodeTask.class).Code;
			} else {
				Log.i("TAG", "修改位置没有连接上");
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int deleteTask(Context context, int taskid) {
		try {
			// Calls the deletemine endpoint only. The local task store is not touched.
			HttpGet get = new HttpGet(new URI(GET_DELETETASK_URL + "taskid="
					+ taskid));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "删除任务: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, CodeTask.class).Code;
			} else {
				Log.i("TAG", "删除任务没有连接上");
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public static int userComments(Context context, String taskid, String body) {
		try {
			// The comment text goes as the words parameter, URL-encoded (UTF-8).
			HttpGet get = new HttpGet(new URI(GET_USERCOMMENT_URL + "taskid="
					+ taskid + "&words=" + URLEncoder.encode(body, "UTF-8")));
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "用户评论: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, CodeTask.class).Code;
			} else {
				Log.i("TAG", "用户评论没有连接上");
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;

	}

	public static int userPosition(Context context, String taskid,
			String address, double lng, double lat) {
		try {
			// address is URL-encoded; lng and lat use Java's default double formatting.
			HttpGet get = new HttpGet(new URI(GET_USEPOSITION_URL + "taskid="
					+ taskid + "&address=" + URLEncoder.encode(address, "UTF-8") + "&lng=" + lng + "&lat="
					+ lat));
			// The log shows the address unencoded, while the request itself carries the encoded
			// form.
			Log.i("TAG", "分享位置: " + GET_USEPOSITION_URL + "taskid=" + taskid
					+ "&address=" + address + "&lng=" + lng + "&lat=" + lat);
			setHttpGet(get, context, 1);
			// 创建HttpClient对象。
			HttpClient httClient = new DefaultHttpClient();
			// 获得HttpResponse对象
			HttpResponse hResponse = httClient.execute(get);
			// 取出应答字符串
			String json = EntityUtils.toString(hResponse.getEntity());
			Log.i("TAG", "分享位置: " + json);
			if (hResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				return gson.fromJson(json, CodeTask.class).Code;
			} else {
				Log.i("TAG", "分享位置没有连接上");
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Generic Code and Message envelope for replies that carry no data. It serves join, leave,
	 * member edits, team edits and the upload calls. Gson fills its public fields by JSON key
	 * name.
	 */
	public class AccountImage {
		public int Code;
		public String Message;
	}

	/**
	 * Envelope for task lists. Data is the list the task fetches return and, in four of them, also
	 * save to the local store.
	 */
	public class NofilshTasks {
		public int Code;
		public String Message;
		public List<Task> Data;
	}

	/**
	 * Unlike the Data envelopes, this one reads its Team payload from the JSON key Team.
	 */
	public static class PayTeam {
		public int Code;
		public String Message;
		public Team Team;
	}

	/**
	 * Same shape as PayTeam. The accept and refuse calls parse into it.
	 */
	public class httpTeam {
		public int Code;
		public String Message;
		public Team Team;

	}

	/**
	 * Envelope whose Data holds one Account. getAccount parses into it.
	 */
	public static class GetAccount {
		public int Code;
		public String Message;
		public Account Data;

	}

	public class GetOrders {
		public int Code;
		public String Message;
		public List<Order> Data;

	}

	public class GetTaskNumber {
		public int Code;
		public String Message;
		public TaskNumber Data;
	}

	/**
	 * Has no Message or Data. The counts are read from the top-level keys TaskTotal and
	 * CompletedNumber.
	 */
	public class Expansion {
		public int Code;
		public int TaskTotal;// 总任务数
		public int CompletedNumber;// 已完成任务数

	}

	public static class listAccount {
		public int Code;
		public String Message;
		public List<Account> Data;

	}

	public class TeamAndMember {
		public int Code;
		public String Message;
		public List<TeamMember> Data;
	}

	public class GetOneTeam {
		public int Code;
		public String Message;
		public Team Data;
	}

	public class ListTeamApply {
		public int Code;
		public String Message;
		public List<TeamApplyWithName> Data;
	}

	/**
	 * Data is a primitive int, so a reply without a Data key parses as 0.
	 */
	public class count {
		public int Code;
		public String Message;
		public int Data;
	}

	public static class CreateOrder {
		public int Code;
		public String Message;
		public Order Data;
	}

	/**
	 * Has no Code envelope. Its three fields map to top-level keys of the downloaded JSON file,
	 * and Gson matches names exactly, including the spelling VersioinCode.
	 */
	public class AboutTaskPlus {
		public String VersioinCode;
		public String VersionName;
		public String URL;
	}

	/**
	 * Data is a primitive double, so a missing key gives 0.0.
	 */
	public class Price {
		public int Code;
		public String Message;
		public double Data;
	}

	public class GetAttachment {
		public int Code;
		public String Message;
		public List<Attachment> Data;
	}

	/**
	 * Envelope for task creation and task lookup, which use Data, and for the single-field task
	 * edit calls, which return only Code.
	 */
	public class CodeTask {
		public int Code;
		public String Message;
		public Task Data;
	}

}
