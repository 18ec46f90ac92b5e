/*
 * Requests one page of health news for an item id and turns the reply into ResponseHandler calls.
 * A statusCode of 1 forwards the data field, and any other code forwards the server message. A
 * parse exception shows the network_abnormal prompt and reports 0, and a transport failure reports
 * a fixed network-error text.
 */
package cn.raldaren.service;

import android.content.Context;

import cn.raldaren.R;
import cn.raldaren.dao.ResponseHandler;
import cn.raldaren.http.IHealthClient;
import cn.raldaren.log.Logger;
import cn.raldaren.model.HealthyNews;
import cn.raldaren.model.ValidateResult;
import cn.raldaren.util.PromptUtil;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * 健康资讯服务
 */
public class HealthyNewsService {
	private static final Logger LOGGER = Logger.getLogger(HealthyNews.class);
	private final Context mContext;

	public HealthyNewsService(Context context) {
		this.mContext = context;
	}

	/**
	 * itemId, start and limit go to IHealthClient unchanged. The method returns at once, and the
	 * handler is called later from the callbacks below.
	 */
	public void tryGetHealthyNewsBySize(int itemId, int start, int limit,
			final ResponseHandler handler) {
		LOGGER.method("tryGetHealthyNews").debug("runned");

		IHealthClient.tryGetHealthyNews(itemId, start, limit,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						LOGGER.method("tryGetHealthyNews").debug("onSuccess",
								responseString);
						try {
							ValidateResult result = JSON
									.parseObject(responseString, ValidateResult.class);

							if (result.getStatusCode() == 1) {
								handler.onRequestSucceeded(result
										.getData());
							} else {
								handler.onRequestFailed(result
										.getMessage());
							}
						} catch (Exception e) {

							PromptUtil.show(mContext,
									R.string.network_abnormal);

							handler.onRequestFailed(0);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// Logs the Throwable, not the body.
						LOGGER.method("tryGetHealthyNews").debug("onFailure",
								throwable);

						handler.onRequestFailed("网络请求异常");

					}

				}, this.mContext);
	}
}
