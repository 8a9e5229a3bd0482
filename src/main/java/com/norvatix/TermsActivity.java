/*
 * Shows terms text taken from the launching intent, rendered from HTML, and finishes with a result
 * for the caller: the accept button gives RESULT_OK and the decline button RESULT_CANCELED.
 */
package com.norvatix;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the terms and conditions passed as HTML in the extra "terms". Accept returns RESULT_OK.
 * Decline and Back return RESULT_CANCELED, which makes Main quit.
 */
public class TermsActivity extends Activity {
	/** Intent extra holding the terms as HTML */
	private static final String EXTRA_TERMS = "terms";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms);

		TextView termsText = (TextView) findViewById(R.id.termsText);
		// The extra is read once, on creation, and Html.fromHtml turns its markup into styled text
		// for the TextView.
		termsText.setText(Html.fromHtml(getIntent().getStringExtra(EXTRA_TERMS)));

		findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		// Back needs no handling: an activity that sets no result returns RESULT_CANCELED.
		findViewById(R.id.declineButton).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
