/*
 * Covers the full-screen photo screen and the help screen. The photo tests sign Ann in by handing
 * the user state a backend session directly, store a small JPEG on the backend and open the photo
 * screen with its id. One photo test holds the picture request until the screen is paused and
 * stopped, then checks that the reply is shown on return without a second request. The help tests
 * open help for an option number and step through its pages, reading the page counter and the HTML
 * last loaded into the help web view.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import backend.CountedRequests;
import backend.PacketEndpoint;
import backend.PacketHandler;
import backend.State;

import com.syleren.data.UserState;
import com.syleren.extension.LptHelpWebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

public class PhotoAndHelpTest extends AppTest {

	/** Signs a user in and stores a picture on the backend; returns its id. */
	private byte[] signedInWithPicture() throws Exception {
		State.User user = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		// The session is set on the user state directly, skipping the login screens.
		UserState.getCurrentState(driver.app).setCellSession(server.newSession(user));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 40 by 30 RGB image encoded as JPEG is enough for the screen to end up with a
		// drawable.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		byte[] pictureId = server.storePicture(jpeg.toByteArray());
		return pictureId;
	}

	@Test
	public void photoComesFromServerAndTapCloses() throws Exception {
		byte[] pictureId = signedInWithPicture();

		Activity photo = driver.start(new Intent("android.intent.action.loopt.image.display")
				.putExtra("image_id", pictureId).putExtra("image_type", (byte) 0));
		View spinner = photo.findViewById(R.id.image_loading_spin_layout);
		driver.waitFor(() -> spinner.getVisibility() == View.GONE);
		ImageView picture = photo.findViewById(R.id.comment_photo);
		driver.waitFor(() -> picture.getDrawable() != null);

		picture.performClick();
		// A tap on the picture finishes the screen.
		assertTrue(photo.isFinishing());
	}

	/** A photo that arrives while the user is away is shown on return, without asking for it again. */
	@Test
	public void photoThatArrivesWhileAwayIsShownOnReturn() throws Exception {
		byte[] pictureId = signedInWithPicture();
		AtomicInteger asked = new AtomicInteger();
		CountDownLatch away = new CountDownLatch(1);
		// pictures is the handler count() gives back for 4000. The replacement registered below
		// counts each request in asked itself, blocks until away is released, then hands the
		// request to pictures. asked therefore ends at 1 only if the photo is asked for once.
		PacketHandler pictures = CountedRequests.count(4000, asked);
		PacketEndpoint.register(4000, (call, in, out) -> {
			asked.incrementAndGet();
			try {
				away.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			pictures.handle(call, in, out);
		});
		try {
			Activity photo = driver.start(new Intent("android.intent.action.loopt.image.display")
					.putExtra("image_id", pictureId).putExtra("image_type", (byte) 0));
			// The newest controller belongs to the photo screen. It is paused and stopped before
			// away lets the reply through, so the reply lands while the screen is away.
			ActivityController<? extends Activity> screen = driver.screens.get(driver.screens.size() - 1);
			screen.pause().stop();
			away.countDown();
			ImageView picture = photo.findViewById(R.id.comment_photo);
			driver.waitFor(() -> picture.getDrawable() != null);
			// On return the spinner must clear using the reply already received; asked staying at
			// 1 shows that no second request was made.
			screen.restart().resume();
			View spinner = photo.findViewById(R.id.image_loading_spin_layout);
			driver.waitFor(() -> spinner.getVisibility() == View.GONE);
		} finally {
			PacketEndpoint.register(4000, pictures);
		}
		assertEquals(1, asked.get());
	}

	@Test
	public void helpPagesThroughDealPages() {
		// Option 2 gives the deals help with four pages: previous is hidden on page 1, next is
		// hidden on page 4, and next shows again after stepping back.
		Activity help = driver.start(new Intent("android.intent.action.loopt.help").putExtra("help_option", 2));
		LptHelpWebView web = help.findViewById(R.id.help_webview);
		View next = help.findViewById(R.id.help_button_next);
		View previous = help.findViewById(R.id.help_button_previous);
		assertEquals(View.VISIBLE, help.findViewById(R.id.help_layout).getVisibility());
		assertEquals("Deals help", text(help, R.id.help_title));
		assertPage(help, web, "1/4", "Deals near you");
		assertEquals(View.GONE, previous.getVisibility());

		// Three clicks move from page 1 to page 4.
		next.performClick();
		next.performClick();
		next.performClick();
		assertPage(help, web, "4/4", "Your deals");
		assertEquals(View.GONE, next.getVisibility());

		previous.performClick();
		assertPage(help, web, "3/4", "Buying a deal");
		assertEquals(View.VISIBLE, next.getVisibility());
	}

	@Test
	public void singleHelpPageHidesControls() {
		// Option 3 has a single page, so the whole control panel is hidden.
		Activity help = driver.start(new Intent("android.intent.action.loopt.help").putExtra("help_option", 3));
		assertEquals("Location sharing help", text(help, R.id.help_title));
		assertPage(help, help.findViewById(R.id.help_webview), "1/1", "Sharing your location");
		assertEquals(View.GONE, help.findViewById(R.id.help_control_panel).getVisibility());
	}

	/**
	 * Compares the page counter label, then checks that the HTML last loaded into the web view,
	 * read through its Robolectric shadow, contains the heading. When it does not, the HTML is the
	 * assertion's message.
	 */
	private static void assertPage(Activity help, LptHelpWebView web, String count, String heading) {
		assertEquals(count, text(help, R.id.help_page_count));
		String html = shadowOf(web).getLastLoadData().data;
		assertNotNull(html);
		assertTrue(html, html.contains(heading));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
