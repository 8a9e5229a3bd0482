/*
 * Robolectric tests for Util: the six-digit hex colour string, the high-density check from an hdpi
 * context and from a raw density of 1.0, and the message of an alert shown without a title.
 */
package com.norvatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.norvatix.R;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void colorWithoutAlphaGivesSixHexDigits() {
		// The expected value keeps leading zeros: 0x0000FF has no alpha byte, yet the result must
		// still be six lowercase digits, not just "ff".
		assertEquals("0000ff", Util.getColorStr(0x0000FF));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void highDensityScreensAreHighDensity() {
		assertTrue(Util.isHighDensity(RuntimeEnvironment.getApplication()));
		assertFalse(Util.isHighDensity(1.0f));
	}

	@Test
	public void alertWithoutTitleShowsItsMessage() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// -1 asks for no title. ShadowAlertDialog then gives the dialog that was shown last, and
		// its message view must hold the text of R.string.account_suspended.
		Util.showAlert(-1, R.string.account_suspended, activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("This account has been suspended.",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
