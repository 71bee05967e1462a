/*
 * Checks the Installer start screen: the category rows and their order, loading that overlaps a
 * recreation, the error dialog when the catalogue cannot be fetched, the About dialog from the
 * options menu, and the intent a row tap starts. Screens runs the main looper until the loading
 * threads report back, so each check sees the finished list.
 */
package es.cynetix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	/**
	 * Both the error dialog and the About dialog put their message in the dialog_text view.
	 */
	private static String text(AlertDialog dialog) {
		return ((TextView)dialog.findViewById(R.id.dialog_text)).getText().toString();
	}

	@Test
	public void listsAllThenTheCatalogueCategories() throws Exception {
		Installer installer=Screens.startInstaller();
		assertEquals("Choose a category",((TextView)installer.findViewById(R.id.header_description)).getText().toString());
		ListView list=Screens.list(installer);
		// All always comes first, followed by the catalogue's categories in catalogue order.
		String[] rows={"All","Games","Tools","Office"};
		assertEquals(rows.length,list.getChildCount());
		for(int i=0;i<rows.length;i++)
			assertEquals(rows[i],((TextView)list.getChildAt(i).findViewById(R.id.cat_name)).getText().toString());
	}

	@Test
	public void aScreenRecreatedWhileLoadingListsEachCategoryOnce() throws Exception {
		// Holding keeps the first instance's catalogue request waiting across the recreate. The
		// release is in the finally block, so a failure cannot leave later requests stuck on the
		// latch.
		StubServer.hold();
		ActivityController<Installer> controller=Robolectric.buildActivity(Installer.class);
		Installer first=controller.get();
		try{
			controller.setup().recreate();
		}finally{
			StubServer.release();
		}
		ListView list=Screens.list(controller.get());
		Screens.idleUntil(()->Screens.list(first).getAdapter()!=null && list.getAdapter()!=null);
		// One All row plus the three catalogue categories gives 4; listing any category twice
		// would give more.
		assertEquals(4,list.getAdapter().getCount());
	}

	@Test
	public void showsTheErrorDialogOverAnEmptyListWhenTheCatalogueCannotBeHad() throws Exception {
		// The servers are started again in finally, so later tests in this JVM find them running
		// again.
		StubServer.stop();
		try{
			Installer installer=Screens.startInstaller();
			assertEquals(0,Screens.list(installer).getAdapter().getCount());
			assertEquals("Error obtaining applications list",text(ShadowAlertDialog.getLatestAlertDialog()));
		}finally{
			StubServer.start();
		}
	}

	@Test
	public void aboutDialogFromOptionsMenu() throws Exception {
		Installer installer=Screens.startInstaller();
		installer.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		// Item id 2 is the About entry of the options menu.
		MenuItem item=shadowOf(installer).getOptionsMenu().findItem(2);
		assertEquals(installer.getString(R.string.menu_about_title),item.getTitle().toString());
		shadowOf(installer).getOptionsMenu().performIdentifierAction(2,0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(installer.getString(R.string.dialog_about_text),text(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void tappingARowStartsAppsListWithItsCategory() throws Exception {
		Installer installer=Screens.startInstaller();
		Intent intent=Screens.tapCategory(installer,"All");
		assertEquals(AppsList.class.getName(),intent.getComponent().getClassName());
		assertEquals("All",intent.getStringExtra("category"));
		assertEquals("Tools",Screens.tapCategory(installer,"Tools").getStringExtra("category"));
	}
}
