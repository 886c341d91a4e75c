/*
 * Stores one picture for a place and one for an event on the backend and signs Ann in with a
 * backend session. It then asks ImageManager for each picture by its owner's id and checks that
 * both replies reach the listener with the matching bytes.
 */
package com.syleren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syleren.data.UserState;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.managers.ImageManager;
import com.syleren.service.CoreServices;

import backend.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Pictures by id: a place's and an event's picture come from the backend to the listener. */
public class PictureTest extends AppTest {

	@Test
	public void placeAndEventPicturesArriveById() {
		State.User ann = server.addUser("ann@mail.example", "", "secret1", "Ann", "Lee", 315532800000L);
		UserState.getCurrentState(driver.app).setCellSession(server.newSession(ann));
		driver.follow();
		byte[] place = State.newId(), event = State.newId();
		byte[] placePicture = {1, 2, 3}, eventPicture = {4, 5};
		synchronized (server) {
			// The place maps to a list of picture keys and the event to a single key; both maps
			// are changed under the server's lock.
			server.placePictures.put(State.key(place), new ArrayList<>(Arrays.asList(State.key(server.storePicture(placePicture)))));
			server.eventPictures.put(State.key(event), State.key(server.storePicture(eventPicture)));
		}
		List<ImageManager.LooptCallbackImage> got = new ArrayList<>();
		ILptServiceListener listener = (service, message, data) -> {
			// Only callbacks with service 90 and message 99 are collected as images; the listener
			// returns null for every call.
			if (service == 90 && message == 99) {
				got.add((ImageManager.LooptCallbackImage) data);
			}
			return null;
		};
		CoreServices.getImageManager().getImage(place, (byte) 1, listener);
		CoreServices.getImageManager().getImage(event, (byte) 2, listener);
		driver.waitFor(() -> got.size() == 2);
		for (ImageManager.LooptCallbackImage image : got) {
			// A reply whose pictureId equals the place id must carry {1, 2, 3}; any other reply
			// must carry {4, 5}.
			assertArrayEquals(Arrays.equals(image.pictureId, place) ? placePicture : eventPicture, image.imageByte);
		}
		// Two distinct ids rule out one owner being answered twice.
		assertEquals(2, got.stream().map(i -> State.key(i.pictureId)).distinct().count());
	}
}
