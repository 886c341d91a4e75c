/*
 * Drives Settings from the main menu through two entries. The additional support entry must send a
 * view intent for the help page. The About entry must open AboutLooptActivity, showing the build
 * label and a licence text whose clickable span covers the linkable string and leads to the
 * licence address.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.syleren.activity.settings.AboutLooptActivity;

import org.junit.Test;

/** The additional support link and the About screen, both reached from Settings. */
public class AboutAndSupportTest extends SettingsAppTest {

	@Test
	public void supportOpensTheBrowserAndAboutShowsBuildAndLicence() {
		Activity settings = click(mainMenu(), R.id.setting_button_invoke);
		pref(settings, "additional_support");
		// The newest entry in driver.outside is the intent that the support entry just sent.
		Intent browser = driver.outside.get(driver.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.appsite.example/help", browser.getDataString());

		Activity about = pref(settings, "about");
		assertTrue(about instanceof AboutLooptActivity);
		assertEquals("Syleren for Android, build " + about.getString(R.string.build_timestamp), text(about, R.id.settings_about_loopt));
		TextView licence = about.findViewById(R.id.apache_licence);
		Spanned spans = (Spanned) licence.getText();
		// Only the first clickable span is checked; the text it covers must equal the linkable
		// string resource.
		ClickableSpan link = spans.getSpans(0, spans.length(), ClickableSpan.class)[0];
		assertEquals(about.getString(R.string.setting_about_loopt_apache_linece_linkable_text),
				spans.subSequence(spans.getSpanStart(link), spans.getSpanEnd(link)).toString());
		link.onClick(licence);
		driver.follow();
		assertEquals(about.getString(R.string.setting_about_loopt_apache_licence_url),
				driver.outside.get(driver.outside.size() - 1).getDataString());
	}
}
