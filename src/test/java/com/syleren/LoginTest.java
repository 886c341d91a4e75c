package com.syleren;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.syleren.activity.main.MainMenuActivity;

import org.junit.Test;

public class LoginTest extends AppTest {

	@Test
	public void loginReachesMainMenu() {
		server.addUser("ann@mail.example", "5551234567", "secret1", "Ann", "Lee", 315532800000L);
		Activity login = driver.launch();
		((EditText) login.findViewById(R.id.email_edit)).setText("ann@mail.example");
		((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
		login.findViewById(R.id.login_login_button).performClick();

		driver.waitFor(() -> driver.follow() instanceof MainMenuActivity);
		for (Object c : driver.screens) System.out.println("SCREEN " + ((org.robolectric.android.controller.ActivityController<?>) c).get());
	}
}
