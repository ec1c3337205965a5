package com.galvonex.lab.ar.social;

import android.content.Context;
import android.os.Bundle;

/**
 * OAuth parameters of one social site. The provider keeps the current values here (consumer key,
 * nonce, timestamp, tokens, verifier, ...) and asks its site's subclass for the parameter set of
 * each OAuth step; the subclass also stores the provider's login in preferences.
 */
public abstract class SPOAuthEntity {

	// current values by OAuth parameter name
	private final Bundle mOAuthParams = new Bundle();
	
	// ---------- Abstract Methods ----------
	/** parameters of the request-token step */
	protected abstract Bundle getRequestParams();
	
	/** parameters of the access-token step */
	protected abstract Bundle getAccessParams();
	
	/** parameters of the authorize step */
	protected abstract Bundle getAuthorizeParams();
	
	/** parameters of the token refresh step */
	protected abstract Bundle getRefreshParams();
	
	/** parameters of a signed API call */
	protected abstract Bundle getPostParams();
	
	/** copies the stored login into the provider */
	protected abstract void readPreference(Context context, SPSocialProvider provider);
	
	/** stores the provider's login; true if every value was written */
	protected abstract boolean savePreference(Context context, SPSocialProvider provider);
	
	/** forgets the stored login */
	protected abstract void clearPreference(Context context);
	
	
	// ---------- Implemented Methods ----------
	/**
	 * The value of an OAuth parameter, null if it was never set (or set to null).
	 */
	public String getOAuthParam(String key) {
		return mOAuthParams.getString(key);
	}
	
	public void setOAuthParams(String key, String value) {
		mOAuthParams.putString(key, value);
	}
	
	/**
	 * Merges the given parameters in: a key present there replaces the current value, the other
	 * keys keep theirs. A null Bundle changes nothing.
	 */
	public void setOAuthParams(Bundle params) {
		if (params != null) {
			mOAuthParams.putAll(params);
		}
	}
}
