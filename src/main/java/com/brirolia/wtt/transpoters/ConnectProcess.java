/*
 * Turns command requests into forum API calls and sends the parsed results back inside the app as
 * local broadcasts. Each request method reads its arguments from a JSON string, turns them into
 * name–value pairs, and fills a GetPostParam with a URL, an HTTP method string and a GetPostDone
 * callback. It then hands the param to buildGetPost, which starts a
 * LanaTransporter.GetPostAsyncTask and records a call event. When the callback gets a non-null
 * response, most methods parse it into a LanaMessage, broadcast it through sendResultToActivity
 * tagged with the caller's cmd_type and cmd_index, and record a success event; a few only log the
 * response and record success. JSON errors on either side are printed and swallowed, so a bad
 * argument means no request and a bad response means no broadcast.
 */
package com.brirolia.wtt.transpoters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.transpoters.LanaTransporter.GetPostDone;
import com.brirolia.wtt.transpoters.LanaTransporter.GetPostParam;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so the calls share no state here beyond what each callback captures. The
 * request methods are instance methods because their callbacks call the instance method
 * sendResultToActivity; the two event helpers and buildGetPost are static and need only a Context
 * and a GetPostParam.
 */
public class ConnectProcess {

	/**
	 * Copies the command type, the command index and the message's status, message and result
	 * fields into one Intent and sends it as a local broadcast. lanaMessage must not be null,
	 * because its fields are read directly. Each caller passes the object it just got from
	 * LanaMessage.buildFromJson.
	 */
	public void sendResultToActivity(final Context context, final int cmd_type, final long cmd_index, LanaMessage lanaMessage) {
		LogUtils.i("sendResultToActivity");
		// Receivers filter on this action string. cmd_type and cmd_index are passed back unchanged
		// from the original call, so a receiver can tell which command, and which call of it, a
		// result answers.
		Intent mIntent=new Intent(Assets.SEND_MSG_FROM_SERVICE_TO_ACTIVITY);
		mIntent.putExtra(Assets.RESULT_CMD_TYPE, cmd_type);
		mIntent.putExtra(Assets.RESULT_CMD_INDEX, cmd_index);
		mIntent.putExtra(Assets.RESULT_STATUS, lanaMessage.status);
		mIntent.putExtra(Assets.RESULT_MESSAGE, lanaMessage.message);
		mIntent.putExtra(Assets.RESULT_RESULT, lanaMessage.result);
		// LocalBroadcastManager delivers only to receivers registered with it inside this app's
		// process. It delivers asynchronously on the main thread, not on the thread that calls
		// this method.
		LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
	}
	
	/**
	 * Records one total-call event for each dispatched request, labelled with the request URL
	 * under LanaHandler.KEY_PARAMETER. A JSONException from put is printed, and in that case no
	 * event is recorded.
	 */
	public static void trackingCallApi(final Context context, final GetPostParam param) {
		JSONObject jsLabel = new JSONObject();
		try {
			// A null URL becomes an empty label instead of being passed to put.
			jsLabel.put(LanaHandler.KEY_PARAMETER, param.url == null ? "" : param.url);
			LanaHandler.setupEvent(context, LanaHandler.EVENT_ID_api_total_count_call_api, jsLabel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same label as trackingCallApi but under the success event id. Callbacks call it
	 * only after a non-null response. In the broadcasting methods it runs only after the response
	 * parsed as a JSON object and the broadcast was sent, so a response that is not JSON counts as
	 * a call but not as a success.
	 */
	public static void trackingCallApiSuccess(final Context context, final GetPostParam param) {
		JSONObject jsLabel = new JSONObject();
		try {
			jsLabel.put(LanaHandler.KEY_PARAMETER, param.url == null ? "" : param.url);
			LanaHandler.setupEvent(context, LanaHandler.EVENT_ID_api_total_count_call_api_success, jsLabel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Single dispatch point shared by every request method. It starts the background request and
	 * then records the call event, so the call count grows when a request is started, not when it
	 * finishes.
	 */
	public static void buildGetPost(Context context, final GetPostParam param) {
		// executeOnExecutor exists only from Honeycomb on, and from that release plain execute()
		// runs tasks one after another on a single background thread. The thread pool lets several
		// requests overlap there. Older releases use execute(), which already runs tasks in
		// parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LanaTransporter.GetPostAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
		} else {
			new LanaTransporter.GetPostAsyncTask().execute(param);
		}

		// Runs on the caller's thread right after the task is started, whatever the request's
		// later outcome.
		trackingCallApi(context, param);
	}

	/**
	 * Sends userid and forumid from data to the prefix endpoint. This is the only request method
	 * that checks data for null first; with null data it does nothing at all: no request, no call
	 * event. Both keys must be present, since getString throws JSONException for a missing key and
	 * the outer catch then skips the request.
	 */
	public void getPrefix(final Context context, final int cmd_type, final long cmd_index,String data) {
		if(data!=null){
			try{
				JSONObject jo=new JSONObject(data);
				final List<NameValuePair> kvp=new ArrayList<NameValuePair>();
				kvp.add(new BasicNameValuePair("userid", jo.getString("userid")));
				kvp.add(new BasicNameValuePair("forumid", jo.getString("forumid")));
				// Method: GET
				final GetPostParam param = new GetPostParam(context);
				param.method = "GET";
				param.kvps = kvp;
				param.url = "http://api.forum.example/api/3.1.1//forums/getprefixes.php";
				// The callback captures context, cmd_type, cmd_index and param. A null res is
				// ignored without any log. A res that does not parse as a JSON object throws
				// inside the callback, where the exception is printed, so neither the broadcast
				// nor the success event happens. The same shape repeats in every broadcasting
				// method below.
				param.callback = new GetPostDone() {
					@Override
					public void onGetDone(String res) {
						if (res != null) {
							LogUtils.f(res);
							try{
								JSONObject jo=new JSONObject(res);
								LanaMessage lanaMsg=LanaMessage.buildFromJson(cmd_type, cmd_index,jo);
								sendResultToActivity(context,cmd_type, cmd_index,lanaMsg);
								trackingCallApiSuccess(context, param);
							}catch (JSONException e) {
					            e.printStackTrace();
					        }		
						}
					}
				};
				// Called only after url, method, kvps and callback are all set, since the task
				// receives this same param object.
				buildGetPost(context,param);
				
				
			}catch (JSONException e) {
	            e.printStackTrace();
	        }
		}
	}
	/**
	 * Posts username and password from data, plus a fixed do=login pair. Both keys are required;
	 * if either is missing, getString throws and no request or call event happens. Like register
	 * and fbLogin, it also assigns param.context directly after constructing the param with the
	 * same context.
	 */
	public void login(final Context context, final int cmd_type, final long cmd_index,String data){
		try{
			JSONObject jo=new JSONObject(data);
			final List<NameValuePair> kvps=new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("username", jo.getString("username")));
			kvps.add(new BasicNameValuePair("password", jo.getString("password")));
			// The fixed do pair goes last, after the values taken from data.
			kvps.add(new BasicNameValuePair("do", "login"));
			/**
			 * POST: /users/login.php
			 * Method: POST
			 * params:
			 * username
			 * password
			 * do
			 */
			final GetPostParam param = new LanaTransporter.GetPostParam(context);
			param.context=context;
			param.url = "http://api.forum.example/api/3.1.1//users/login.php";
			param.kvps = kvps;
			param.method = "POST";
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						// The raw response is logged with a label before parsing, so it shows up
						// in the log even when parsing then fails.
						LogUtils.f("Login response : " + res);
						try{
							JSONObject jo=new JSONObject(res);
							LanaMessage lanaMsg=LanaMessage.buildFromJson(cmd_type, cmd_index,jo);
							sendResultToActivity(context,cmd_type, cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						}catch (JSONException e) {
				            e.printStackTrace();
				        }		
					}
				}
			};
			buildGetPost(context,param);
			
		}catch (JSONException e) {
            e.printStackTrace();
        }
	
	}
	/**
	 * Looks up the avatar for the userid in data with a GET request. The response is broadcast as
	 * a LanaMessage built with the caller's cmd_type and cmd_index. A missing userid key throws
	 * before any request is built.
	 */
	public void getUserAvatar(final Context context, final int cmd_type, final long cmd_index,String data) {
		try{
			JSONObject jo=new JSONObject(data);
			final List<NameValuePair> kvps=new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jo.getString("userid")));
			/**
			 * GET: /users/getuseravatar.php
			 * params:
			 * userid
			 * Method: GET
			 */
			final GetPostParam param = new LanaTransporter.GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/getuseravatar.php";
			param.kvps = kvps;
			param.method = "GET";
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f("Get user avatar response : " + res);
						try{
							JSONObject jo=new JSONObject(res);
							LanaMessage lanaMsg=LanaMessage.buildFromJson(cmd_type, cmd_index,jo);
							sendResultToActivity(context,cmd_type, cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
							}catch (JSONException e) {
				            e.printStackTrace();
				        }		
					}
				}
			};
			buildGetPost(context,param);
			
			}catch (JSONException e) {
            e.printStackTrace();
        }
	}
	/**
	 * Posts a new member. username, password and email are required keys, while fullname,
	 * fbuserid, fbemail and fbname are optional: each is sent only when present and non-empty. For
	 * example, data with only the three required keys produces four pairs, the three values plus
	 * do=addmember.
	 */
	public void register(final Context context, final int cmd_type, final long cmd_index,String data) {
		try {
		JSONObject jo=new JSONObject(data);
		final List<NameValuePair> kvps=new ArrayList<NameValuePair>();
		kvps.add(new BasicNameValuePair("username", jo.getString("username")));
		kvps.add(new BasicNameValuePair("password", jo.getString("password")));
		kvps.add(new BasicNameValuePair("email", jo.getString("email")));
		// optString returns the fallback "" when the key is absent, so a missing field and an
		// empty field are treated the same and both leave the pair out.
		String fullName = jo.optString("fullname", "");
		if(!fullName.equals("")){
		kvps.add(new BasicNameValuePair("fullname", fullName));
		}
		String fbUserId = jo.optString("fbuserid", "");
		if(!fbUserId.equals("")){
		kvps.add(new BasicNameValuePair("fbuserid", fbUserId));
		}
		String fbEmail = jo.optString("fbemail", "");
		if(!fbEmail.equals("")){
		kvps.add(new BasicNameValuePair("fbemail", fbEmail));
		}
		String fbName = jo.optString("fbname", "");
		if(!fbName.equals("")){
		kvps.add(new BasicNameValuePair("fbname", fbName));
		}
		// Appended after the optional fields, so do is the last pair no matter which optional
		// values were added.
		kvps.add(new BasicNameValuePair("do", "addmember"));
		
		/**
		 * POST: /users/register.php
		 * Method: POST
		 * params:
		 * username (*)
		 * password (*)
		 * email (*)
		 * fullname
		 * fbuserid
		 * fbemail
		 * fbname
		 * do
		 */
		final GetPostParam param = new LanaTransporter.GetPostParam(context);
		param.context=context;
		param.url = "http://api.forum.example/api/3.1.1//users/register.php";
		param.kvps = kvps;
		param.method = "POST";
		param.callback = new GetPostDone() {
			@Override
			public void onGetDone(String res) {
				if (res != null) {
					LogUtils.f("Register response : " + res);
					try{
						JSONObject jo=new JSONObject(res);
						// The message is built with Command.REGISTER as its type, while the
						// broadcast on the next line carries the caller's cmd_type. The two values
						// are the same only when the caller passed Command.REGISTER.
						LanaMessage lanaMsg=LanaMessage.buildFromJson(Command.REGISTER, cmd_index,jo);
						sendResultToActivity(context,cmd_type, cmd_index,lanaMsg);
						trackingCallApiSuccess(context, param);
						}catch (JSONException e) {
			            e.printStackTrace();
			        }		
				}
			}
		};
		buildGetPost(context,param);
		
		}catch (JSONException e) {
        e.printStackTrace();
    }
	}
	/**
	 * Posts a username with do=emailpassword. The response is parsed and broadcast like the other
	 * requests. A missing username key stops the method before any request or call event.
	 */
	public void forgetPassword(final Context context, final int cmd_type, final long cmd_index,String data) {
		try {
			JSONObject jo=new JSONObject(data);
			final List<NameValuePair> kvps=new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("username", jo.getString("username")));
			kvps.add(new BasicNameValuePair("do", "emailpassword"));
			
			/**
			 * POST: /users/emailpassword.php
			 * Method: POST
			 * params:
			 * username
			 * do
			 */
			final GetPostParam param = new LanaTransporter.GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/emailpassword.php";
			param.kvps = kvps;
			param.method = "POST";
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f("Get password response : " + res);
						try{
							JSONObject jo=new JSONObject(res);
							LanaMessage lanaMsg=LanaMessage.buildFromJson(cmd_type, cmd_index,jo);
							sendResultToActivity(context,cmd_type, cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						}catch (JSONException e) {
					        e.printStackTrace();
					    }		
						}
				}
			};
			buildGetPost(context,param);
			
		}catch (JSONException e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Posts a full profile update. All ten keys, image_path included, are read with getString, so
	 * data must contain every one of them or nothing is sent. An empty value is still sent as an
	 * empty pair, not dropped.
	 */
	public void editUserInfo(final Context context, final int cmd_type, final long cmd_index, String data) {
		// POST: /users/updateprofile.php
		// Method: POST
		// userid (*)
		// fullname (*)
		// address (*)
		// city (*)
		// phonenumber (*)
		// sex (*)
		// bd_day (*)
		// bd_month (*)
		// bd_year (*)
		// image_path
		try {
			// Parsing data is the first step, so malformed JSON ends the method in the outer catch
			// with no request and no call event.
			JSONObject jo = new JSONObject(data);
			final List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jo.getString("userid")));
			kvps.add(new BasicNameValuePair("fullname", jo.getString("fullname")));
			kvps.add(new BasicNameValuePair("address", jo.getString("address")));
			kvps.add(new BasicNameValuePair("city", jo.getString("city")));
			kvps.add(new BasicNameValuePair("phonenumber", jo.getString("phonenumber")));
			kvps.add(new BasicNameValuePair("sex", jo.getString("sex")));
			kvps.add(new BasicNameValuePair("bd_day", jo.getString("bd_day")));
			kvps.add(new BasicNameValuePair("bd_month", jo.getString("bd_month")));
			kvps.add(new BasicNameValuePair("bd_year", jo.getString("bd_year")));
			kvps.add(new BasicNameValuePair("image_path", jo.getString("image_path")));

			final GetPostParam param = new LanaTransporter.GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/updateprofile.php";
			param.kvps = kvps;
			param.method = "POST";
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f("Login response : " + res);
						try {
							JSONObject jo = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type,
									cmd_index, jo);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			};
			buildGetPost(context, param);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests a home listing for a page and a category selection. Both are read with getString,
	 * which turns a JSON number into text; for example, "page": 2 is sent as "2".
	 */
	public void home(final Context context,final int cmd_type, final long cmd_index,String data){
		// /forums/home.php
		// Method: GET
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvp = new ArrayList<NameValuePair>();
			kvp.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			kvp.add(new BasicNameValuePair("categories", jsonObject.getString("categories")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//forums/home.php";
			param.method = "GET";
			param.kvps = kvp;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject jsonObject = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,jsonObject);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests one page of posts in a thread. page is read with getInt, so data may hold a number
	 * or a numeric string; for example, "page": "3" becomes 3 and is sent as "3". A value that is
	 * not numeric throws, and no request is made.
	 */
	public void getPosts(final Context context,final int cmd_type, final long cmd_index, String data) {
		// /posts/getposts.php
		// Method: GET
		// threadid
		// page

		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("threadid", jsonObject.getString("threadid")));
			kvps.add(new BasicNameValuePair("page", String.valueOf(jsonObject.getInt("page"))));

			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//posts/getposts.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a reply with userid, threadid and content taken unchanged from data. The response is
	 * broadcast with the caller's cmd_type and cmd_index, and every key must be present.
	 */
	public void newPost(final Context context,final int cmd_type, final long cmd_index,String data){
		// POST method: /posts/newpost.php
		// Method: POST
		// Parameters: 
		// userid*
		// threadid*
		// content*
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvps.add(new BasicNameValuePair("threadid", jsonObject.getString("threadid")));
			kvps.add(new BasicNameValuePair("content", jsonObject.getString("content")));

			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//posts/newpost.php";
			param.method = "POST";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a forum-list request. The first pair is the fixed do=getforums, followed by userid,
	 * forumid and return_description. forumid is sent as given, even when empty.
	 * return_description is read with getInt; for example, 1 is sent as "1".
	 */
	public void getForums(final Context context,final int cmd_type, final long cmd_index, String data){
		// /users/getforums.php
		// POST method
		// Parameters: 
		// userid ("0" when empty)
		// forumid*
		// return_description
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("do", "getforums"));
			String userId = jsonObject.getString("userid");
			// An empty userid is replaced with "0" before sending; for example, "userid": "" goes
			// out as userid=0. A missing userid key still throws.
			if(userId.equals("")){
				userId = "0";
			}
			kvps.add(new BasicNameValuePair("userid", userId));
			String forumId = jsonObject.getString("forumid");
			kvps.add(new BasicNameValuePair("forumid", forumId));
			kvps.add(new BasicNameValuePair("return_description", String.valueOf(jsonObject.getInt("return_description"))));

			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/getforums.php";
			param.method = "POST";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Posts a new thread with userid, forumid, title and content. prefixid must exist as a key,
	 * but it is sent only when its value is non-empty; for example, "prefixid": "" produces four
	 * pairs and "prefixid": "5" produces five.
	 */
	public void newThread(final Context context,final int cmd_type, final long cmd_index, String data){
		// POST method
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvps.add(new BasicNameValuePair("forumid", jsonObject.getString("forumid")));
			kvps.add(new BasicNameValuePair("title", jsonObject.getString("title")));
			kvps.add(new BasicNameValuePair("content", jsonObject.getString("content")));
			String prefix_id = jsonObject.getString("prefixid");
			if(!prefix_id.equals("")){
				kvps.add(new BasicNameValuePair("prefixid", prefix_id));
			}
			
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//threads/newthread.php";
			param.method = "POST";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the profile for the userid in data with a GET request and broadcasts the parsed
	 * response. The missing-key and non-JSON cases behave as in the other methods.
	 */
	public void getUserInfo(final Context context,final int cmd_type, final long cmd_index,String data){
		// getuserprofile.php
		// GET method
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));

			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/getuserprofile.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a last-activity update with userid and do=updatelastactivity. The callback does not
	 * parse or broadcast the response, so any non-null response, JSON or not, counts as a success
	 * and no result reaches a receiver for this command.
	 */
	public void updateLatestActivity(final Context context,final int cmd_type, final long cmd_index,String data){
		// users/updatelastactivity.php
		// POST method
		// Params: userid*

		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvps.add(new BasicNameValuePair("do", "updatelastactivity"));

			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/updatelastactivity.php";
			param.method = "POST";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						trackingCallApiSuccess(context, param);
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts a password change. The three *_md5 values are copied from data exactly as given; this
	 * method does not hash anything, so the caller must supply the final strings. All four keys
	 * are required.
	 */
	public void changePassword(final Context context,final int cmd_type, final long cmd_index,String data){
		// users/updatepassword.php
		// POST method
		// Params:
		// userid
		// currentpassword_md5
		// newpassword_md5
		// newpasswordconfirm_md5
		// do=updatepassword
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvps.add(new BasicNameValuePair("currentpassword_md5", jsonObject.getString("currentpassword_md5")));
			kvps.add(new BasicNameValuePair("newpassword_md5", jsonObject.getString("newpassword_md5")));
			kvps.add(new BasicNameValuePair("newpasswordconfirm_md5", jsonObject.getString("newpasswordconfirm_md5")));
			kvps.add(new BasicNameValuePair("do", "updatepassword"));

			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/updatepassword.php";
			param.method = "POST";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts userid and threadid with do=subscribe. It matches unSubscribeThread except for the
	 * endpoint and the do value, and the parsed response is broadcast the same way.
	 */
	public void subscribeThread(final Context context,final int cmd_type, final long cmd_index,String data){

		// users/subscribethread.php
		// POST method
		// Params: userid*, threadid*, do=subscribe
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvps.add(new BasicNameValuePair("threadid", jsonObject.getString("threadid")));
			kvps.add(new BasicNameValuePair("do", "subscribe"));

			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/subscribethread.php";
			param.method = "POST";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Counterpart of subscribeThread, sending do=unsubscribe to its own endpoint. Both userid and
	 * threadid must be present in data.
	 */
	public void unSubscribeThread(final Context context,final int cmd_type, final long cmd_index,String data){
		// users/unsubscribethread.php
		// POST method
		// Params: userid*, threadid*, do=unsubscribe
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvps.add(new BasicNameValuePair("threadid", jsonObject.getString("threadid")));
			kvps.add(new BasicNameValuePair("do", "unsubscribe"));

			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/unsubscribethread.php";
			param.method = "POST";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Queries the subscription state for a user and thread with a GET request, with no do pair.
	 * The answer arrives only through the broadcast LanaMessage.
	 */
	public void checkSubscribeThread(final Context context,final int cmd_type, final long cmd_index,String data){
		// users/checksubscribethread.php
		// GET method
		// Params: userid*, threadid*
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvps.add(new BasicNameValuePair("threadid", jsonObject.getString("threadid")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/checksubscribethread.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
	
	/**
	 * Fetches the threads a user subscribes to, one page at a time. page is read with getString,
	 * so a number or a string is accepted and sent as text.
	 */
	public void getSubscribeThread(final Context context,final int cmd_type, final long cmd_index,String data){
		// users/getsubscribedthreads.php
		// GET method
		// Params: userid*, page
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvps.add(new BasicNameValuePair("page", jsonObject.getString("page")));

			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/getsubscribedthreads.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
	
	/**
	 * Posts a login using the fb fields. All four fb keys are read with getString, so each must be
	 * present even though the comment below marks only fbuserid as required; empty values are
	 * still sent. Like login, it sets param.context directly.
	 */
	public void fbLogin(final Context context,final int cmd_type, final long cmd_index,String data){

		// fblogin.php
		// POST method
		// Params: fbuserid*, fbemail, fbname, fbaccesstoken, do=login
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("fbuserid", jsonObject.getString("fbuserid")));
			kvps.add(new BasicNameValuePair("fbemail", jsonObject.getString("fbemail")));
			kvps.add(new BasicNameValuePair("fbname", jsonObject.getString("fbname")));
			kvps.add(new BasicNameValuePair("fbaccesstoken", jsonObject.getString("fbaccesstoken")));
			kvps.add(new BasicNameValuePair("do", "login"));
			
			final GetPostParam param = new GetPostParam(context);
			param.context = context;
			param.url = "http://api.forum.example/api/3.1.1//users/fblogin.php";
			param.method = "POST";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
/**
 * Requests a page of hottest threads using forumid, page and perpage, each copied as text. The
 * parsed response is broadcast with the caller's cmd_type and cmd_index.
 */
public void hottestThreads(final Context context,final int cmd_type, final long cmd_index,String data){

		// GET method
		// params: forumid, page, perpage
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("forumid", jsonObject.getString("forumid")));
			kvps.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			kvps.add(new BasicNameValuePair("perpage", jsonObject.getString("perpage")));
			
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//threads/hottestthreads.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same three pairs as hottestThreads, sent to the newest-threads endpoint. Only the URL
	 * differs between the two methods.
	 */
	public void newestThreads(final Context context,final int cmd_type, final long cmd_index,String data){

		// GET method
		// params: forumid, page, perpage
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("forumid", jsonObject.getString("forumid")));
			kvps.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			kvps.add(new BasicNameValuePair("perpage", jsonObject.getString("perpage")));
			
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//threads/newestthreads.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads forumid from data but sends it under the key fid. For example, "forumid": "7" goes out
	 * as fid=7, while page and perpage keep their names.
	 */
	public void threads(final Context context,final int cmd_type, final long cmd_index,String data){
		// GET method
		// params: fid (from forumid), page, perpage
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("fid", jsonObject.getString("forumid")));
			kvps.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			kvps.add(new BasicNameValuePair("perpage", jsonObject.getString("perpage")));
			
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//threads/getthreads.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Requests top-commented threads with the same forumid, page and perpage pairs as
	 * hottestThreads. The result is handled like every broadcasting method.
	 */
	public void topCommentThread(final Context context,final int cmd_type, final long cmd_index,String data){
		// GET method
		// params: forumid, page, perpage
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("forumid", jsonObject.getString("forumid")));
			kvps.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			kvps.add(new BasicNameValuePair("perpage", jsonObject.getString("perpage")));
			
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//threads/topcomntthreads.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks which users took part in the given thread, sending only threadid with a GET request. A
	 * missing threadid key stops the method before dispatch.
	 */
	public void usersInThread(final Context context,final int cmd_type, final long cmd_index,String data){

		// GET method
		// params: threadid
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("threadid", jsonObject.getString("threadid")));
			
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//threads/usersinthread.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends threadid and querydb with a GET request. The callback only logs and records success:
	 * it neither parses nor broadcasts, so cmd_type and cmd_index go unused and no receiver learns
	 * of the result.
	 */
	public void getFacebookStats(final Context context,final int cmd_type, final long cmd_index,String data){
		// GET method: get_facebook_stats.php
		// params: threadid, querydb

		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("threadid", jsonObject.getString("threadid")));
			kvps.add(new BasicNameValuePair("querydb", jsonObject.getString("querydb")));
			
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//get_facebook_stats.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						trackingCallApiSuccess(context, param);
					}
				}
			};
			buildGetPost(context, param);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
/**
 * Sends a single tag value with a GET request. Like getFacebookStats, the response is only logged
 * and counted as a success, never broadcast.
 */
public void getRss(final Context context,final int cmd_type, final long cmd_index,String data){

		// GET method: get_rss.php
		// params: tag
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("tag", jsonObject.getString("tag")));
			
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//get_rss.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						trackingCallApiSuccess(context, param);
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both forumid and threadid keys must exist, but each pair is sent only when its value is
	 * non-empty. For example, forumid "12" with threadid "" sends just forumid=12, and two empty
	 * values send no pairs at all. The response is only logged and counted.
	 */
	public void getThreadStats(final Context context,final int cmd_type, final long cmd_index,String data){
		// GET method: get_thread_stats.php
		// params: forumid, threadid (each only when not empty)
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			String forumId = jsonObject.getString("forumid");
			String threadId = jsonObject.getString("threadid");
			if(!forumId.equals("")){
				kvps.add(new BasicNameValuePair("forumid", forumId));
			}
			if(!threadId.equals("")){
					kvps.add(new BasicNameValuePair("threadid", threadId));
				}
			
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//get_thread_stats.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						trackingCallApiSuccess(context, param);
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends threadid to the thread-tags endpoint with a GET request. The response is logged and
	 * counted as a success without being parsed or broadcast.
	 */
	public void getThreadTags(final Context context,final int cmd_type, final long cmd_index,String data){
		// /tags/get_thread_tags.php
		// GET method
		// Params
		// - threadid*
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("threadid", jsonObject.getString("threadid")));
			
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//tags/get_thread_tags.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						trackingCallApiSuccess(context, param);
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ignores data and sends an empty pair list. No input is parsed, so there is no outer try: the
	 * request is dispatched on every call, and only the response can fail to parse.
	 */
	public void getHomeVideos(final Context context,final int cmd_type, final long cmd_index,String data){
		// videos/get_home.php
		// method: GET

		List<NameValuePair> kvps = new ArrayList<NameValuePair>();
		final GetPostParam param = new GetPostParam(context);
		param.url = "http://api.forum.example/api/3.1.1/videos/get_home.php";
		param.method = "GET";
		param.kvps = kvps;
		param.callback = new GetPostDone() {
			@Override
			public void onGetDone(String res) {
				if (res != null) {
					LogUtils.f(res);
					try {
						JSONObject root = new JSONObject(res);
						LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
						sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
						trackingCallApiSuccess(context, param);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		buildGetPost(context, param);
		
	}
	
	/**
	 * Requests one page of videos for a category. cateId is read and sent under the same
	 * mixed-case key; JSON keys are case-sensitive, so data must spell it exactly that way.
	 */
	public void getVideosByCateId(final Context context,final int cmd_type, final long cmd_index,String data){
		// videos/get_video.php?page={page}&cateId={cateId}
		// method: GET
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			kvps.add(new BasicNameValuePair("cateId", jsonObject.getString("cateId")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1/videos/get_video.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Requests one page of trending videos, sending only page. The parsed response is broadcast
	 * with the caller's cmd_type and cmd_index.
	 */
	public void getTrendingVideos(final Context context,final int cmd_type, final long cmd_index,String data){
		// videos/get_trending.php?page={page}
		// method: GET
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1/videos/get_trending.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches one page of the threads started by the given userid, with userid and page copied as
	 * text. A missing key skips the request.
	 */
	public void getYourThread(final Context context,final int cmd_type, final long cmd_index,String data){
		// users/getthreads.php, params: userid, page
		// method: GET
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvps.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/getthreads.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches one page of private messages for a userid. It builds and handles the request the
	 * same way as getYourThread, only with a different endpoint.
	 */
	public void getYourMessage(final Context context,final int cmd_type, final long cmd_index,String data){
		// users/getpms.php
		// params: userid*, page
		// method: GET
		
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvps.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/getpms.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like getHomeVideos, it ignores data and sends an empty pair list. The request therefore goes
	 * out on every call, and the parsed response is broadcast.
	 */
	public void getFeatureHome(final Context context,final int cmd_type, final long cmd_index,String data) {
		List<NameValuePair> kvp = new ArrayList<NameValuePair>();
		final GetPostParam param = new GetPostParam(context);
		param.url = "http://api.forum.example/api/3.1.1//forums/featuredhome.php";
		param.method = "GET";
		param.kvps = kvp;
		param.callback = new GetPostDone() {
			@Override
			public void onGetDone(String res) {
				if (res != null) {
					LogUtils.f(res);
					try {
						JSONObject root = new JSONObject(res);
						LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
						sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
						trackingCallApiSuccess(context, param);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		buildGetPost(context, param);
		
	}

	/**
	 * Sends page and categories, the same pair set as home, to the feeds endpoint. Both keys are
	 * required and are sent as text.
	 */
	public void getFeeds(final Context context,final int cmd_type, final long cmd_index,String data) {
		// GET method: /forums/getfeeds.php, params: page, categories
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvp = new ArrayList<NameValuePair>();
			kvp.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			kvp.add(new BasicNameValuePair("categories", jsonObject.getString("categories")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//forums/getfeeds.php";
			param.method = "GET";
			param.kvps = kvp;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Requests selected threads with forumid, page and perpage. The handling matches
	 * hottestThreads and the other thread listings.
	 */
	public void getSelectedThread(final Context context,final int cmd_type, final long cmd_index,String data) {
		// GET method
		// /threads/selectedthreads.php
		// Parameters: 
		// forumid
		// page
		// perpage
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvps = new ArrayList<NameValuePair>();
			kvps.add(new BasicNameValuePair("forumid", jsonObject.getString("forumid")));
			kvps.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			kvps.add(new BasicNameValuePair("perpage", jsonObject.getString("perpage")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//threads/selectedthreads.php";
			param.method = "GET";
			param.kvps = kvps;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
	/**
	 * Posts userid, postid and thank, all copied from data as text and all required. The value of
	 * thank is passed through as it stands.
	 */
	public void thank(final Context context,final int cmd_type, final long cmd_index,String data) {
		// POST method
		// /users/dothank.php
		// Params
		// userid*
		// postid*
		// thank
	try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvp = new ArrayList<NameValuePair>();
			kvp.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvp.add(new BasicNameValuePair("postid", jsonObject.getString("postid")));
			kvp.add(new BasicNameValuePair("thank", jsonObject.getString("thank")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/dothank.php";
			param.method = "POST";
			param.kvps = kvp;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		}
	/**
	 * Posts a report on a post. The fixed do=report pair comes first, followed by userid, postid
	 * and message from data.
	 */
	public void report(final Context context,final int cmd_type, final long cmd_index,String data) {
		// Method POST
		// /posts/reportpost.php
		// Parameters:
		// do=report
		// userid*
		// postid*
		// message*
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvp = new ArrayList<NameValuePair>();
			kvp.add(new BasicNameValuePair("do", "report"));
			kvp.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvp.add(new BasicNameValuePair("postid", jsonObject.getString("postid")));
			kvp.add(new BasicNameValuePair("message", jsonObject.getString("message")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//posts/reportpost.php";
			param.method = "POST";
			param.kvps = kvp;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		}
	/**
	 * Posts userid and postids. postids is copied from data as a single string, so any list format
	 * the endpoint expects must already be encoded by the caller.
	 */
	public void getQuotePost(final Context context,final int cmd_type, final long cmd_index,String data) {
		// POST method
		// /posts/getquotepost.php
		// Parameters:
		// userid*
		// postids*
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvp = new ArrayList<NameValuePair>();
			kvp.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvp.add(new BasicNameValuePair("postids", jsonObject.getString("postids")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//posts/getquotepost.php";
			param.method = "POST";
			param.kvps = kvp;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		}
	/**
	 * Posts userid and postid to ask about the thank state of a post. The parsed response is
	 * broadcast like the other results.
	 */
	public void processCheckThank(final Context context,final int cmd_type, final long cmd_index,String data) {
	// POST method
	// /users/checkthank.php
	// Parameters:
	// userid*
	// postid*
	try {
		JSONObject jsonObject = new JSONObject(data);
		List<NameValuePair> kvp = new ArrayList<NameValuePair>();
		kvp.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
		kvp.add(new BasicNameValuePair("postid", jsonObject.getString("postid")));
		final GetPostParam param = new GetPostParam(context);
		param.url = "http://api.forum.example/api/3.1.1//users/checkthank.php";
		param.method = "POST";
		param.kvps = kvp;
		param.callback = new GetPostDone() {
			@Override
			public void onGetDone(String res) {
				if (res != null) {
					LogUtils.f(res);
					try {
						JSONObject root = new JSONObject(res);
						LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
						sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
						trackingCallApiSuccess(context, param);
					} catch (JSONException e) {
						e.printStackTrace();
				}
			}
		}
	};
		buildGetPost(context, param);
		} catch (JSONException e) {
	e.printStackTrace();
	}
	
	}

	/**
	 * Posts a private message with five required values. pmid must exist as a key, but it is sent
	 * only when non-empty. For example, "pmid": "" posts five pairs and "pmid": "40" posts six.
	 */
	public void newMessage(final Context context,final int cmd_type, final long cmd_index,String data) {
		// method: POST
		// /users/newpm.php
		// Params:
		// userid*
		// title*
		// message*
		// recipient_id*
		// recipient_username*
		// pmid (only when not empty)
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvp = new ArrayList<NameValuePair>();
			kvp.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvp.add(new BasicNameValuePair("title", jsonObject.getString("title")));
			kvp.add(new BasicNameValuePair("message", jsonObject.getString("message")));
			kvp.add(new BasicNameValuePair("recipient_id", jsonObject.getString("recipient_id")));
			kvp.add(new BasicNameValuePair("recipient_username", jsonObject.getString("recipient_username")));
			// getString is called twice for pmid, once to test the value and once to send it; both
			// calls read the same mapping.
			if(!jsonObject.getString("pmid").equals(""))
				kvp.add(new BasicNameValuePair("pmid", jsonObject.getString("pmid")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/newpm.php";
			param.method = "POST";
			param.kvps = kvp;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		}
	/**
	 * Fetches one page of message history for a userid. Like newMessage, it requires the pmid key
	 * but sends it only when the value is non-empty.
	 */
	public void getPmHistory(final Context context,final int cmd_type, final long cmd_index,String data) {
		// GET method
		// /users/getpmhistory.php
		// Parameters:
		// userid*
		// page
		// pmid (only when not empty)
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvp = new ArrayList<NameValuePair>();
			kvp.add(new BasicNameValuePair("userid", jsonObject.getString("userid")));
			kvp.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			if(!jsonObject.getString("pmid").equals(""))
				kvp.add(new BasicNameValuePair("pmid", jsonObject.getString("pmid")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//users/getpmhistory.php";
			param.method = "GET";
			param.kvps = kvp;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		}
	/**
	 * Sends page and categories to one of two feed endpoints, chosen by isgethotfeed in data.
	 * optBoolean returns true when the key is absent, so the hot-feed endpoint is the default;
	 * only an explicit false selects the raw-feed endpoint.
	 */
	public void getHotFeeds(final Context context,final int cmd_type, final long cmd_index, String data) {
		// GET method: gethotfeeds.php, or getrawfeeds.php when isgethotfeed is false
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvp = new ArrayList<NameValuePair>();
			kvp.add(new BasicNameValuePair("page", jsonObject.getString("page")));
			kvp.add(new BasicNameValuePair("categories", jsonObject.getString("categories")));
			boolean isGetHotFeed = jsonObject.optBoolean("isgethotfeed", true);
			final GetPostParam param = new GetPostParam(context);
			// The endpoint is chosen before the param is dispatched, and trackingCallApi labels
			// its event with this same url, so the two endpoints are counted under different
			// labels.
			param.url = "http://api.forum.example/api/3.1.1/" + (isGetHotFeed ? "/fbfeeds/m/gethotfeeds.php" : "/fbfeeds/m/getrawfeeds.php");
			param.method = "GET";
			param.kvps = kvp;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
							sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores data and posts a single fixed do=authen pair. There is no input to parse, so the
	 * request is dispatched on every call, and the response is broadcast like the others.
	 */
	public void getGuestAuthenticate(final Context context, final int cmd_type, final long cmd_index, String data){
		List<NameValuePair> kvp = new ArrayList<NameValuePair>();
		kvp.add(new BasicNameValuePair("do", "authen"));

		final GetPostParam param = new GetPostParam(context);
		param.url = "http://api.forum.example/api/3.1.1//users/guestauthenticate.php";
		param.method = "POST";
		param.kvps = kvp;
		param.callback = new GetPostDone() {
			@Override
			public void onGetDone(String res) {
				if (res != null) {
					LogUtils.f(res);
					try {
						JSONObject root = new JSONObject(res);
						LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
						sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
						trackingCallApiSuccess(context, param);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};

		buildGetPost(context, param);
	}

	/**
	 * Ignores data and fetches the settings with an empty pair list. Any JSON object returned is
	 * broadcast as a LanaMessage under the caller's cmd_type and cmd_index.
	 */
	public  void getAppSettings(final Context context, final int cmd_type, final long cmd_index, String data){
		List<NameValuePair> kvp = new ArrayList<NameValuePair>();

		final GetPostParam param = new GetPostParam(context);
		param.url = "http://api.forum.example/api/3.1.1//settings/getsettings.php";
		param.method = "GET";
		param.kvps = kvp;
		param.callback = new GetPostDone() {
			@Override
			public void onGetDone(String res) {
				if (res != null) {
					LogUtils.f(res);
					try {
						JSONObject root = new JSONObject(res);
						LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index,root);
						sendResultToActivity(context,cmd_type,cmd_index,lanaMsg);
						trackingCallApiSuccess(context, param);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};

		buildGetPost(context, param);
	}

	/**
	 * Fetches one thread's details by threadid with a GET request. A missing key stops the method
	 * before any request or call event, and the response is parsed and broadcast like the other
	 * results.
	 */
	public void getThreadInfo(final Context context, final int cmd_type, final long cmd_index, String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			List<NameValuePair> kvp = new ArrayList<NameValuePair>();
			kvp.add(new BasicNameValuePair("threadid", jsonObject.getString("threadid")));
			final GetPostParam param = new GetPostParam(context);
			param.url = "http://api.forum.example/api/3.1.1//threads/getthread.php";
			param.method = "GET";
			param.kvps = kvp;
			param.callback = new GetPostDone() {
				@Override
				public void onGetDone(String res) {
					if (res != null) {
						LogUtils.f(res);
						try {
							JSONObject root = new JSONObject(res);
							LanaMessage lanaMsg = LanaMessage.buildFromJson(cmd_type, cmd_index, root);
							sendResultToActivity(context, cmd_type, cmd_index, lanaMsg);
							trackingCallApiSuccess(context, param);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			};
			buildGetPost(context, param);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
