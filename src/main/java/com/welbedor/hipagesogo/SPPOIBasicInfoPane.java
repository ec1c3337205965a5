/*
 * After a profile request succeeds, stores the provider's user home URL in the OAuth info map for
 * the current OAuth intent. Before a review is written or a picture uploaded, it appends the
 * intent's first character and the URL-encoded stored address to the request parameters, then
 * hands off to the base class.
 */
package com.welbedor.hipagesogo;

import com.galvonex.lab.ar.social.SPSocialProvider;
import com.galvonex.lab.ar.sys.SPUtil;

import java.util.ArrayList;
import java.util.Map;

public class SPPOIBasicInfoPane extends com.galvonex.lab.ar.SPPOIBasicInfoPane {

	private static String OAUTH_USER_HOME_URI = "oauth_user_home_uri";

	@Override
	protected void requestProfileSuccess(SPSocialProvider provider) {
		super.requestProfileSuccess(provider);

		com.galvonex.lab.ar.SPApp app = (com.galvonex.lab.ar.SPApp) getApplication();

		Map<String, Map<String, String>> oauthInfo = app.getOAuthInfo();

		// Requires an inner map to be registered already for the current OAuth intent.
		Map<String, String> oauthMap = oauthInfo.get(getOAuthIntent());
		oauthMap.put(OAUTH_USER_HOME_URI, provider.getUserHomeUrl());
	}

	@Override
	protected void preWriteReview(ArrayList<String> params) {
		com.galvonex.lab.ar.SPApp app = (com.galvonex.lab.ar.SPApp) getApplication();
		Map<String, Map<String, String>> oauthInfo = app.getOAuthInfo();
		Map<String, String> oauthMap = oauthInfo.get(getOAuthIntent());

		// Only the intent's first character is sent as the type. For example, an intent "xyz"
		// gives "x".
		String type = String.valueOf(getOAuthIntent().charAt(0));
		String url = oauthMap.get(OAUTH_USER_HOME_URI);

		// Both values are appended before the base method runs, so they are already in params when
		// it sees them.
		params.add(type);
		params.add(SPUtil.encodeURL(url));

		super.preWriteReview(params);
	}

	@Override
	protected void preUploadPicture(ArrayList<String> params) {
		com.galvonex.lab.ar.SPApp app = (com.galvonex.lab.ar.SPApp) getApplication();
		Map<String, Map<String, String>> oauthInfo = app.getOAuthInfo();
		Map<String, String> oauthMap = oauthInfo.get(getOAuthIntent());

		String type = String.valueOf(getOAuthIntent().charAt(0));
		String url = oauthMap.get(OAUTH_USER_HOME_URI);

		params.add(type);
		params.add(SPUtil.encodeURL(url));

		super.preUploadPicture(params);
	}

}
