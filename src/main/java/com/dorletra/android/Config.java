/*
 * Reads the home URL, update-check URL and the two share-text strings from the app's string
 * resources, looking each one up on every call through the Resources of the context passed in.
 */
package com.dorletra.android;

import android.content.Context;
import android.content.res.Resources;

public class Config {
	
	private Resources _res = null;
	
	public Config(Context ctx) {
		_res = ctx.getResources();
	}
	
	public String getHomeUrl() {
		return _res.getString(R.string.url_home);		
	}
	
	public String getUpdateUrl() {
		return _res.getString(R.string.url_update);		
	}
	
	public String getShareSignature() {
		return _res.getString(R.string.share_signature);			
	}
	
	public String getShareSlogan() {
		return _res.getString(R.string.share_slogan);			
	}

}
