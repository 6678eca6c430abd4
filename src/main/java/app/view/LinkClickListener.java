package app.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

/**
 * Opens one of the info dialog's two links: 0 the publisher's other apps in the app store, 1 the
 * privacy policy page.
 */
public final class LinkClickListener implements View.OnClickListener {

	public static final String MORE_APPS_URL = "market://search?q=pub:Sample%20Apps";
	public static final String PRIVACY_POLICY_URL = "https://sampleapps.example.com/privacy_policy.html";

	public final Context context;
	public final int link;

	public LinkClickListener(Context context, TextView view, int link) {
		this.context = context;
		this.link = link;
	}

	@Override
	public final void onClick(View v) {
		String url = link == 0 ? MORE_APPS_URL : PRIVACY_POLICY_URL;
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
