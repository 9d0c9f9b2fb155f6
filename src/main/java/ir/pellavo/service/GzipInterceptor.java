/*
 * Adds two headers to every outgoing Retrofit request: one accepting gzip-encoded responses and
 * one reporting the app version.
 */
package ir.pellavo.service;

import ir.pellavo.helper.GeneralHelper;

import retrofit.RequestInterceptor;

public class GzipInterceptor implements RequestInterceptor {

	@Override
	public void intercept(RequestFacade request) {
		request.addHeader("Accept-Encoding", "gzip");
		// The version code and name are joined by "#", so code 12 with name "1.3" gives "12#1.3".
		request.addHeader("AppVersion", String.valueOf(GeneralHelper.getAppVersionCode()+"#"+GeneralHelper.getAppVersionName()));
	}

}
