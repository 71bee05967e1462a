package es.cynetix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
	private static String text(AlertDialog dialog) {
		return ((TextView)dialog.findViewById(R.id.dialog_text)).getText().toString();
	}

	@Test
	public void aboutDialogFromOptionsMenu() throws Exception {
		Installer installer=Robolectric.setupActivity(Installer.class);
		installer.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem item=shadowOf(installer).getOptionsMenu().findItem(2);
		assertEquals(installer.getString(R.string.menu_about_title),item.getTitle().toString());
		shadowOf(installer).getOptionsMenu().performIdentifierAction(2,0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(installer.getString(R.string.dialog_about_text),text(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
