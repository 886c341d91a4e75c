/*
 * Drives the app's image network provider against the test backend and checks what its callback
 * reports. A helper starts one asynchronous request, hands the callback's service id, message id
 * and data to a one-slot queue, and waits for it there. On success the data is an image object
 * carrying the requested URL and a bitmap. On failure it is the very URL string that was passed
 * in.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import backend.BackendServer;

import com.syleren.data.GenericCallbackImage;
import com.syleren.network.GenericImageNetworkProvider;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class ImageDownloadTest extends AppTest {

	@Test
	public void downloadsMapImage() throws Exception {
		String url = "http://maps.example/app/m/map.ashx?lat=37.380000&lon=-122.080000&w=90&h=60&r=12&t=1&m=0";
		Object[] reply = download(url);
		assertEquals(GenericImageNetworkProvider.MESSAGE_NETWORK_IMAGE_LOADED_SUCCESS, reply[1]);
		GenericCallbackImage image = (GenericCallbackImage) reply[2];
		assertEquals(url, image.fileUrl);
		assertNotNull(image.image);
		// The map URL asks for w=90 and h=60, so the decoded bitmap must be 90 by 60 pixels.
		assertEquals(90, image.image.getWidth());
		assertEquals(60, image.image.getHeight());
	}

	@Test
	public void missingOrOversizedImageFails() throws Exception {
		String missing = "http://maps.example/app/m/nothing.png";
		Object[] reply = download(missing);
		assertEquals(GenericImageNetworkProvider.MESSAGE_NETWORK_IMAGE_LOADED_FAILED, reply[1]);
		// assertSame checks that the failure hands back the same String instance that was
		// requested, not an equal copy.
		assertSame(missing, reply[2]);

		BackendServer.route("/big.jpg", ex -> {
			// The declared length is one byte over 1 MiB. The test expects the app to reject the
			// download on that size alone.
			ex.sendResponseHeaders(200, 1024 * 1024 + 1);
			try {
				ex.getResponseBody().write(new byte[1024 * 1024 + 1]);
			} catch (IOException e) {
				// the app stops reading once it has seen the length
			}
			ex.close();
		});
		String big = "http://maps.example/app/m/big.jpg";
		reply = download(big);
		assertEquals(GenericImageNetworkProvider.MESSAGE_NETWORK_IMAGE_LOADED_FAILED, reply[1]);
		assertSame(big, reply[2]);
	}

	/** Runs one download; returns the callback's service id, message id and data. */
	private static Object[] download(String url) throws InterruptedException {
		// Capacity 1 fits one callback per request. A second callback would make add throw inside
		// the provider's thread.
		BlockingQueue<Object[]> replies = new ArrayBlockingQueue<Object[]>(1);
		GenericImageNetworkProvider.getImageNetworkProvider().executeImageRequestAsync(url, (service, message, data) -> {
			replies.add(new Object[] {service, message, data});
			return null;
		});
		// Waits on the test thread for at most 10 seconds. A null result means the callback never
		// ran.
		Object[] reply = replies.poll(10, TimeUnit.SECONDS);
		assertNotNull("no callback", reply);
		// Each image request is expected to report service id 200, whatever the outcome.
		assertEquals(200, reply[0]);
		return reply;
	}
}
