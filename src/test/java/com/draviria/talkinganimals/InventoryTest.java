/*
 * Checks the inventory screen with a second bundle owned. After launching past the tutorial, puppy
 * is marked purchased, and optionally downloaded, in DataManager, then the inventory is opened and
 * its rows are read through ShopTest's helpers. One test follows a downloaded bundle back to the
 * main screen as the new active one; the other removes the network before choosing a bundle not
 * yet downloaded.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ScrollView;

import com.draviria.talkinganimals.model.TABundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class InventoryTest extends AppTestCase {

	private List<Button> openInventoryOwningPuppy(boolean downloaded) {
		launchPastTutorial();
		TABundle puppy = DataManager.getBundleByName("puppy");
		// The marks are set before the inventory opens, so the rows it builds already list puppy
		// beside kitty.
		DataManager.setPurchased(puppy);
		if (downloaded) {
			DataManager.setDownloaded(puppy);
		}
		touch(activity.findViewById(R.id.inventory), MotionEvent.ACTION_UP, 1, 1);
		waitFor("the inventory", () -> top() instanceof Shop);
		Shop inventory = (Shop) top();
		ScrollView items = (ScrollView) inventory.findViewById(R.id.inventory_items);
		waitFor("the rows", () -> items.getChildCount() > 0);
		assertEquals("[Kitty, A curious little cat., Puppy, A playful puppy who loves to talk.]",
				ShopTest.texts(items, new ArrayList<String>()).toString());
		return ShopTest.rows(inventory, R.id.inventory_items);
	}

	@Test
	public void aDownloadedBundleBecomesTheActiveOne() {
		List<Button> rows = openInventoryOwningPuppy(true);
		// The kitty row, the active bundle's, has no click listener, leaving puppy as the only row
		// to choose.
		assertFalse(rows.get(0).hasOnClickListeners());
		rows.get(1).performClick();
		waitFor("the bundle screen", () -> top() == activity && TalkingAnimalsActivity.mDownloadDialog != null
				&& TalkingAnimalsActivity.mDownloadDialog.isShowing());
		assertEquals("puppy", DataManager.getActiveBundle().getName());
		waitFor("the puppy's video", () -> shadowOf(video()).getVideoPath().endsWith("/bundles/puppy/puppy.mp4"));
		// The switch is done when the puppy's video reaches the 2000 segment and the download
		// dialog has closed.
		waitFor("the idle segment", () -> lastSegment() == 2000 && !TalkingAnimalsActivity.mDownloadDialog.isShowing());
	}

	@Test
	public void offlineABundleNotYetDownloadedShowsTheNetworkDialog() {
		List<Button> rows = openInventoryOwningPuppy(false);
		// Null network info means no active connection; the dialog is then expected straight after
		// the click, with kitty still the active bundle.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		rows.get(1).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("kitty", DataManager.getActiveBundle().getName());
	}
}
