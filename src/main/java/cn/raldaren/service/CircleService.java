/*
 * Sends the app's circle (group) and user-lookup requests and turns each server reply into calls
 * on the caller's ResponseHandler. Each public method gives IHealthClient a fresh
 * TextHttpResponseHandler and the stored Context, then returns at once; the reply arrives later in
 * that handler's callbacks. On success the body is parsed with fastjson into a ValidateResult. A
 * statusCode of 1 forwards the data field to onRequestSucceeded, and any other code forwards the
 * server message to onRequestFailed. A parse exception shows the network_abnormal prompt and
 * reports 0, and a transport failure reports a fixed network-error text.
 */
package cn.raldaren.service;

import android.content.Context;

import cn.raldaren.R;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.log.Logger;
import cn.raldaren.model.ValidateResult;
import cn.raldaren.util.PromptUtil;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;

/**
 * 圈子服务
 */
public class CircleService {
	private static final Logger LOGGER = Logger
			.getLogger(PersonService.class);
	/**
	 * Passed along with every request and used to show the error prompt, so the service keeps
	 * whatever Context the caller supplies for as long as the service lives.
	 */
	private final Context mContext ;
	
	
	public CircleService(Context context) {
		this.mContext = context;
	}


	/**
	 * Takes nothing but the handler; the request runs asynchronously, so the handler hears the
	 * outcome later.
	 */
	public void tryFetchFriendGroupList(final ResponseHandler handler) {
		IHealthClient.tryFetchFriendGroup(new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				LOGGER.method("tryFetchFriendGroupList").debug("onSuccess",
						responseString);
				
				// A blank body makes fastjson's parseObject return null, so the getStatusCode call
				// throws; that case and malformed JSON both end in the catch. The try also wraps
				// the handler calls, so an exception thrown inside onRequestSucceeded is reported
				// through onRequestFailed(0) as well.
				try {
					ValidateResult tryFetchFriendGroupListResult = JSON.parseObject(
							responseString, ValidateResult.class);

					// 1 is the only success code: a body like {statusCode:1,data:[...]} passes
					// data on, while {statusCode:0,message:"..."} passes only the message.
					if (tryFetchFriendGroupListResult.getStatusCode() == 1) {
						handler.onRequestSucceeded(tryFetchFriendGroupListResult.getData());
					} else {
						handler.onRequestFailed(tryFetchFriendGroupListResult.getMessage());
					}
				} catch (Exception e) {

					e.printStackTrace();
					
					// The prompt appears before the handler is told, so the user sees it whatever
					// the handler does next.
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					// This failure carries the number 0 rather than a text, unlike the other two
					// failure paths.
					handler.onRequestFailed(0);
				} 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable error) {
				// Concatenating with the empty string lets a null body be logged as "null".
				LOGGER.method("tryFetchFriendGroupList").debug("onFailure",
						"" + responseString);
				
				// Covers error status codes and connection errors. Neither the status code nor the
				// Throwable reaches the caller, only this fixed text.
				handler.onRequestFailed("网络请求异常");
			}
		},this.mContext);
	}


	/**
	 * The circle id goes to IHealthClient as a long. The reply is handled exactly as in
	 * tryFetchFriendGroupList.
	 */
	public void tryAddFriendCircle(long gid, final ResponseHandler handler) {
		IHealthClient.tryAddFriendCircle(gid, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				LOGGER.method("tryAddFriendCircle").debug("onSuccess",
						responseString);
				
				try {
					ValidateResult tryAddFriendCircleResult = JSON.parseObject(
							responseString, ValidateResult.class);

					if (tryAddFriendCircleResult.getStatusCode() == 1) {
						handler.onRequestSucceeded(tryAddFriendCircleResult.getData());
					} else {
						handler.onRequestFailed(tryAddFriendCircleResult.getMessage());
					}
				} catch (Exception e) {

					e.printStackTrace();
					
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					handler.onRequestFailed(0);
				} 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable error) {
				LOGGER.method("tryAddFriendCircle").debug("onFailure",
						"" + responseString);
				
				handler.onRequestFailed("网络请求异常");
			}
		},this.mContext);
	}


	public void trySearchCircle(String keyword, final ResponseHandler handler) {
		// The only form field is searchKey, holding the keyword as given.
		RequestParams requestParams = new RequestParams("searchKey",keyword);
		// Posts straight to the search path instead of going through a dedicated IHealthClient
		// method.
		IHealthClient.post(requestParams, "group/search.do", new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LOGGER.method("trySearchCircle").debug("onSuccess",
						responseString);
				
				try {
					ValidateResult result = JSON.parseObject(
							responseString, ValidateResult.class);

					if (result.getStatusCode() == 1) {
						handler.onRequestSucceeded(result.getData());
					} else {
						handler.onRequestFailed(result.getMessage());
					}
				} catch (Exception e) {

					e.printStackTrace();
					
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					handler.onRequestFailed(0);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LOGGER.method("trySearchCircle").debug("onFailure",
						"" + responseString);
				
				handler.onRequestFailed("网络请求异常");
			}
		},this.mContext);
	}


	/**
	 * One multipart request serves both create and update. Every field is sent as a string, the id
	 * included.
	 */
	public void tryCreateCircle(final long id, final String name, String description, String notice, File avatar,
			final ResponseHandler handler) {
		RequestParams requestParams = new RequestParams();
		
		// Example: an id of -1 goes out as "-1" to group/create.do, and an id of 42 goes out as
		// "42" to group/update.do.
		requestParams.put("id", String.valueOf(id));
		requestParams.put("name", name);
		requestParams.put("description", description);
		requestParams.put("notice", notice);
		// If put throws because the avatar file cannot be opened, the stack trace is printed and
		// the request is still posted with the other fields.
		try {
			requestParams.put("avatar", avatar);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		// id 为 -1 时新建圈子，否则更新
		IHealthClient.post(requestParams,id == -1 ? "group/create.do" : "group/update.do", new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LOGGER.method("tryCreateCircle").debug("onSuccess",
						responseString);
				
				try {
					ValidateResult result = JSON.parseObject(
							responseString, ValidateResult.class);

					if (result.getStatusCode() == 1) {
						handler.onRequestSucceeded(result.getData());
					} else {
						handler.onRequestFailed(result.getMessage());
					}
				} catch (Exception e) {

					e.printStackTrace();
					
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					handler.onRequestFailed(0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LOGGER.method("tryCreateCircle").debug("onFailure",
						"" + responseString);
				
				handler.onRequestFailed("网络请求异常");
			}
		},this.mContext );
	}


	/**
	 * The circle id is a String here, unlike the long gid used when adding a circle.
	 */
	public void tryFetchFriendGroupInfo(String cid, final ResponseHandler handler) {
		IHealthClient.tryFetchFriendGroupInfo(cid, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				LOGGER.method("tryFetchFriendGroupInfo").debug("onSuccess",
						responseString);
				
				try {
					ValidateResult result = JSON.parseObject(
							responseString, ValidateResult.class);

					if (result.getStatusCode() == 1) {
						handler.onRequestSucceeded(result.getData());
					} else {
						handler.onRequestFailed(result.getMessage());
					}
				} catch (Exception e) {

					e.printStackTrace();
					
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					handler.onRequestFailed(0);
				} 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable error) {
				LOGGER.method("tryFetchFriendGroupInfo").debug("onFailure",
						"" + responseString);
				
				handler.onRequestFailed("网络请求异常");
			}
		},this.mContext);
	}


	/**
	 * Looks up one user by uid. Parsing and callbacks match the other methods.
	 */
	public void tyeGetUserInfoByUid(String uid, final ResponseHandler handler) {
		IHealthClient.tyeGetUserInfoByUid(uid, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				LOGGER.method("tyeGetGroupUserInfoByUid").debug("onSuccess",
						responseString);
				
				try {
					ValidateResult result = JSON.parseObject(
							responseString, ValidateResult.class);

					if (result.getStatusCode() == 1) {
						handler.onRequestSucceeded(result.getData());
					} else {
						handler.onRequestFailed(result.getMessage());
					}
				} catch (Exception e) {

					e.printStackTrace();
					
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					handler.onRequestFailed(0);
				} 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable error) {
				LOGGER.method("tyeGetGroupUserInfoByUid").debug("onFailure",
						"" + responseString);
				
				handler.onRequestFailed("网络请求异常");
			}
		},this.mContext);
	}


	/**
	 * Looks up one circle by gid, given as a String. Parsing and callbacks match the other
	 * methods.
	 */
	public void tyeGetGroupInfoByGid(String gid, final ResponseHandler handler) {
		IHealthClient.tyeGetGroupInfoByGid(gid, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
					LOGGER.method("tyeGetGroupInfoByGid").debug("onSuccess",
						responseString);
				
				try {
					ValidateResult result = JSON.parseObject(
							responseString, ValidateResult.class);

					if (result.getStatusCode() == 1) {
						handler.onRequestSucceeded(result.getData());
					} else {
						handler.onRequestFailed(result.getMessage());
					}
				} catch (Exception e) {

					e.printStackTrace();
					
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					handler.onRequestFailed(0);
				} 
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable error) {
					LOGGER.method("tyeGetGroupInfoByGid").debug("onFailure",
						"" + responseString);
				
				handler.onRequestFailed("网络请求异常");
			}
		},this.mContext);
	}
}
