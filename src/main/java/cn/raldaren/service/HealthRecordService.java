/*
 * Sends the health-record requests and converts each reply into ResponseHandler calls. These cover
 * listing and fetching hospital records, saving one, uploading its images, deleting it and listing
 * check-ups. Replies are parsed into a ValidateResult, and statusCode 1 is success. Any other code
 * fails with the server message, an exception shows the network_abnormal prompt and fails with 0,
 * and a transport failure gives a fixed network-error text. Save, image upload and delete report
 * success with an empty string and drop the data field, while the list, check-up and detail calls
 * forward it. The detail call reuses the named inner handler instead of an anonymous one.
 */
package cn.raldaren.service;

import android.content.Context;

import cn.raldaren.R;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.log.Logger;
import cn.raldaren.model.HospitalRecord;
import cn.raldaren.model.ValidateResult;
import cn.raldaren.util.PromptUtil;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.util.Map;

import org.apache.http.Header;

/**
 * 病情记录服务
 */
public class HealthRecordService {
	private static final Logger LOGGER = Logger
			.getLogger(HealthRecordService.class);
	private final Context mContext;

	
	public HealthRecordService(Context context) {
		this.mContext = context;
	}


	/**
	 * The varargs parameters are handed to IHealthClient unchanged after the context; this class
	 * never inspects them.
	 */
	public void tryGetHospitalRecordList(final ResponseHandler handler, Object...parameters) {
		LOGGER.method("tryGetHealthyRecord").debug("runned");
		
		IHealthClient.tryGetHealthyRecord(new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LOGGER.method("tryGetHealthyRecord").debug("onSuccess",
						responseString);
				try {
					ValidateResult result = JSON.parseObject(responseString, ValidateResult.class);
					
					// Success forwards the server's data object as parsed, with no conversion into
					// model types here.
					if(result.getStatusCode() == 1) {
						handler.onRequestSucceeded(result.getData());
					} else {
						handler.onRequestFailed(result.getMessage());
					}
				} catch(Exception e) {
					
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					handler.onRequestFailed(0);
				}
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, String responseString,
					Throwable error) {
				// Logs the Throwable rather than the response body.
				LOGGER.method("tryGetHospitalRecord")
				.debug("onFailure",
						error);
				
				handler.onRequestFailed("网络请求异常");
				
			}

		}, this.mContext, parameters);
	}


	/**
	 * isNewAdd is only forwarded; this class does not branch on it. On success the caller receives
	 * "" whatever data the server sent back.
	 */
	public void tryUpdateHospitalRecord(HospitalRecord hospitalRecord,boolean isNewAdd, final ResponseHandler handler) {
		LOGGER.method("tryUpdateHospitalRecord").debug("runned");
		
		IHealthClient.tryUpdateHospitalRecord(hospitalRecord, isNewAdd,new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LOGGER.method("tryUpdateHospitalRecord").debug("onSuccess",
						responseString);
				try {
					ValidateResult result = JSON.parseObject(responseString, ValidateResult.class);
					
					if(result.getStatusCode() == 1) {
						handler.onRequestSucceeded("");
					} else {
						handler.onRequestFailed(result.getMessage());
					}
				} catch(Exception e) {
					
					e.printStackTrace();
					
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					handler.onRequestFailed(0);
				}
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, String responseString,
					Throwable error) {
				LOGGER.method("tryUpdateHospitalRecord")
				.debug("onFailure",
						error);
				
				handler.onRequestFailed("网络请求异常");
				
			}

		}, this.mContext);
	}


	/**
	 * The map of files and the record id go to IHealthClient unchanged. Success carries "" rather
	 * than any server data.
	 */
	public void postHospitalRecordImages(Map<Object,File> files,long recordId, final ResponseHandler handler) {
		IHealthClient.postHospitalRecordImage(files, recordId,new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LOGGER.method("postHospitalRecordImage").debug("onSuccess",
						responseString);
				try {
					ValidateResult result = JSON.parseObject(responseString, ValidateResult.class);
					
					if(result.getStatusCode() == 1) {
						handler.onRequestSucceeded("");
					} else {
						handler.onRequestFailed(result.getMessage());
					}
				} catch(Exception e) {
					
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					handler.onRequestFailed(0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				LOGGER.method("postHospitalRecordImage")
				.debug("onFailure",
						throwable);
				
				handler.onRequestFailed("网络请求异常");
				
			}

		}, this.mContext);
	}


	/**
	 * The record id is a long here. Success carries "", so the handler gets nothing back about the
	 * deleted record.
	 */
	public void tryDeleteHospitalRecord(long recordId, final ResponseHandler handler) {
		IHealthClient.tryDeleteHospitalRecord(recordId, new TextHttpResponseHandler() {
			
				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseString) {
					LOGGER.method("tryDeleteHospitalRecord").debug("onSuccess",
							responseString);
					try {
						ValidateResult result = JSON.parseObject(responseString, ValidateResult.class);
						
						if(result.getStatusCode() == 1) {
							handler.onRequestSucceeded("");
						} else {
							handler.onRequestFailed(result.getMessage());
						}
					} catch(Exception e) {
						
						PromptUtil.show(mContext, R.string.network_abnormal);
						
						handler.onRequestFailed(0);
					}
				}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				LOGGER.method("tryDeleteHospitalRecord")
				.debug("onFailure",
						throwable);
				
				handler.onRequestFailed("网络请求异常");
				
			}

		}, this.mContext);
	}


	/**
	 * start and limit are passed through unchanged. Unlike save and delete, success forwards the
	 * server's data.
	 */
	public void tryGetCheckUps(int start, int limit, final ResponseHandler handler) {
		LOGGER.method("tryGetCheckUps").debug("runned");
		
		IHealthClient.tryGetCheckUps(start, limit,  new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				LOGGER.method("tryGetCheckUps").debug("onSuccess",
						responseString);
				try {
					ValidateResult result = JSON.parseObject(responseString, ValidateResult.class);
					
					if(result.getStatusCode() == 1) {
						handler.onRequestSucceeded(result.getData());
					} else {
						handler.onRequestFailed(result.getMessage());
					}
				} catch(Exception e) {
					
					PromptUtil.show(mContext, R.string.network_abnormal);
					
					handler.onRequestFailed(0);
				}
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, String responseString,
					Throwable error) {
				LOGGER.method("tryGetCheckUps")
				.debug("onFailure",
						error);
				
				handler.onRequestFailed("网络请求异常");
				
			}

		}, this.mContext);
	}


	/**
	 * Fetches one record by GET, passing the name "recordId" and the id's value after the context.
	 * Here the id is a String, while delete takes a long.
	 */
	public void tryGetHospitalRecord(String recordId, ResponseHandler responseHandler) {
		IHealthClient.get("personArchives/hospitalRecordDetail.do", new OurTextHttpResponseHandler(responseHandler), mContext, "recordId" , recordId);
	}
	
	/**
	 * An inner, non-static class, so its catch block can reach the outer service's mContext. Each
	 * instance wraps one caller's handler. Unlike the anonymous handlers above, it logs nothing.
	 */
	class OurTextHttpResponseHandler extends TextHttpResponseHandler{
		private ResponseHandler handler;
		
		public OurTextHttpResponseHandler(ResponseHandler handler) {
			this.handler = handler;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			try {
				ValidateResult result = JSON.parseObject(responseString, ValidateResult.class);
				
				if(result.getStatusCode() == 1) {
					handler.onRequestSucceeded(result.getData());
				} else {
					handler.onRequestFailed(result.getMessage());
				}
			} catch(Exception e) {
				
				PromptUtil.show(mContext, R.string.network_abnormal);
				
				handler.onRequestFailed(0);
			}
		}

		@Override
		public void onFailure(int statusCode,
				Header[] headers, String responseString,
				Throwable error) {
			
			// The status code, body and error are all dropped; the caller only receives the fixed
			// text.
			handler.onRequestFailed("网络请求异常");
			
		}
		
	}
}
