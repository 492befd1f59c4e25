/*
 * Hands plain text to an app the user picks from a chooser titled with the share action string,
 * started through the given context.
 */
package com.dorletra.android;

import android.content.Context;
import android.content.Intent;

public class Share {

	private Context _context = null;

	public Share(Context ctx) {
		_context = ctx;
	}

	public void share(String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		_context.startActivity(Intent.createChooser(intent,
				_context.getString(R.string.action_share)));
	}

}
