/*
 * A Robolectric test of the option dialog: an intent supplies a title, options and a default
 * index, and the chosen index comes back in the result intent once the user picks a different row.
 */
package com.syleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class SelectionDialogTest extends AppTest {

	/** The dialog shows title and options with the default checked; tapping another returns its index. */
	@Test
	public void choosingAnOptionReturnsItsIndex() {
		Intent intent = new Intent("android.intent.action.loopt.dialog");
		intent.putExtra("deal_dialog_title", "Sort deals");
		intent.putStringArrayListExtra("deal_dialog_options", new ArrayList<String>(Arrays.asList("Nearest", "Newest", "Cheapest")));
		// Index 1 ("Newest") starts checked.
		intent.putExtra("deal_dialog_default_option", 1);
		Activity dialog = driver.start(intent);
		// The title comes first, followed by the options in their given order.
		assertEquals(Arrays.asList("Sort deals", "Nearest", "Newest", "Cheapest"), AppDriver.texts(dialog));
		ListView list = dialog.findViewById(android.R.id.list);
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.option_radio)).isChecked());

		// The row already chosen keeps the dialog open.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Tapping the row that is already checked neither finishes the dialog nor sets a result.
		assertFalse(dialog.isFinishing());

		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// The -1 default would show up only if the result intent lacked the extra.
		assertEquals(2, shadowOf(dialog).getResultIntent().getIntExtra("deal_dialog_selected_option", -1));
	}
}
