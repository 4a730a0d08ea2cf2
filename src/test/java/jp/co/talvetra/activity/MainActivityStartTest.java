/*
 * Checks the state MainActivity is in right after a plain Robolectric launch: splash image
 * visible, header and bottom menu bitmaps 40 and 48 pixels high, every status text showing "--"
 * and three options menu entries. tearDown waits for the tasks the launch started.
 */
package jp.co.talvetra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import jp.co.talvetra.api.StartDriver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

	private static View find(MainActivity a, String name) {
		return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	@After
	public void tearDown() {
		StartDriver.awaitTasks();
	}

	@Test
	public void startsWithSplashMenusAndStatusTexts() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(!a.isFinishing());
		assertEquals(View.VISIBLE, find(a, "imageView1").getVisibility());
		BitmapDrawable header = (BitmapDrawable) ((ImageView) find(a, "headerMenu")).getDrawable();
		// The height is read from the decoded bitmap, not from the view.
		assertEquals(40, header.getBitmap().getHeight());
		BitmapDrawable bottom = (BitmapDrawable) ((ImageView) find(a, "bottomMenu")).getDrawable();
		assertEquals(48, bottom.getBitmap().getHeight());
		for (String id : new String[] {"lvText", "apText", "nicknameText", "scoreText", "yealText", "gillText"}) {
			assertEquals("--", ((TextView) find(a, id)).getText().toString());
		}
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// Three items exist even during the splash; which are visible is decided later in
		// onPrepareOptionsMenu.
		assertEquals(3, menu.size());
	}
}
