/*
 * Checks that notifications outlive their manager. Once a ping from Bob has reached Ann after
 * login, archiveNotificationToDB() writes it to the app's database, and a manager built afterwards
 * loads it back.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;

import backend.State;

import com.syleren.data.notification.LptNotificationManager;
import com.syleren.data.notification.NotificationType;
import com.syleren.service.CoreServices;

import org.junit.Test;

public class NotificationStoreTest extends AppTest {

	/** Notifications the app stored in its database come back in the next process's manager. */
	@Test
	public void storedNotificationsAreRestored() {
		State.User ann = server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		State.User bob = server.addUser("bob@mail.example", "5550001111", "secret2", "Bob", "Ray", 315532800000L);
		server.addFriend(ann, bob);
		server.pushNotification(ann, State.Notification.ping(bob, "hi", 3738463, -12208130));
		MainMenuTest.logIn(driver);
		LptNotificationManager notifications = CoreServices.getNotificationManager();
		driver.waitFor(() -> notifications.getNotifications().size() == 1);

		// As the notification list screen does when it closes.
		notifications.archiveNotificationToDB();

		// A new manager, built as the next process would build it, must load the single ping with
		// its type kept.
		LptNotificationManager restored = new LptNotificationManager();
		driver.waitFor(() -> restored.getNotifications().size() == 1);
		assertEquals(NotificationType.PING, restored.getNotifications().get(0).getNotificationType());
	}
}
