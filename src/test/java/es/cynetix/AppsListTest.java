/*
 * Checks the AppsList screen end to end. Each test opens a category through Screens, which starts
 * the Installer from the launcher intent, taps the category row and waits until every app row
 * shows an icon. Rows are then read by view id. Install state comes from packages put into
 * Robolectric's shadow package manager before the screen is opened. The screen can also be
 * re-driven through a tap, an activity result and a main-looper idle. StubServer runs once for the
 * class and serves the catalogue and the two pages the rows are filled from.
 */
package es.cynetix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stub.StubServer;

/**
 * Native graphics gives the bitmaps real pixels, so the icon size checks and sameAs compare actual
 * images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppsListTest {
	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	/**
	 * Each call builds a new Installer, so every open waits for the category list and then for all
	 * of the app rows.
	 */
	private static ActivityController<AppsList> open(String category) throws InterruptedException {
		return Screens.openCategory(Screens.startInstaller(),category);
	}

	private static String text(View row,int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	/**
	 * Only the child views the list has laid out are searched; a title that is not among them
	 * fails with an AssertionError naming it.
	 */
	private static View row(ListView list,String title) {
		for(int i=0;i<list.getChildCount();i++)
			if(text(list.getChildAt(i),R.id.title).equals(title))
				return list.getChildAt(i);
		throw new AssertionError("no row "+title);
	}

	/**
	 * Only the package name and version name are set; a null version is also allowed, as the last
	 * tap test shows.
	 */
	private static void install(String pkg,String version) {
		PackageInfo info=new PackageInfo();
		info.packageName=pkg;
		info.versionName=version;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void listsTheAppsOfTheCategory() throws Exception {
		ListView list=open("Tools").get().getListView();
		assertEquals(3,list.getChildCount());
		row(list,"File Box");
		row(list,"Note Pad");
		row(list,"Old Timer");
		// All holds the rows of every category: 3 of the 6 are Tools rows.
		assertEquals(6,open("All").get().getListView().getChildCount());
	}

	@Test
	public void rowsFillFromTelretraElseFromTorvibex() throws Exception {
		ListView list=open("Games").get().getListView();
		View chess=row(list,"Chess Master");
		assertEquals("Rook & Pawn",text(chess,R.id.owner));
		assertEquals(4.0f,((RatingBar)chess.findViewById(R.id.small_ratingbar)).getRating(),0.01f);
		Bitmap icon=((BitmapDrawable)((ImageView)chess.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(36,icon.getWidth());
		assertEquals(36,icon.getHeight());
		list=open("Tools").get().getListView();
		View notes=row(list,"Note Pad");
		assertEquals("Pen & Paper",text(notes,R.id.owner));
		assertEquals(3.0f,((RatingBar)notes.findViewById(R.id.small_ratingbar)).getRating(),0.01f);
		// Note Pad is not installed, so its price takes the place of the install state.
		assertEquals("Free",text(notes,R.id.tvInstalled));
	}

	@Test
	public void rowUnknownToBothCataloguesShowsNoIconAndInstall() throws Exception {
		View row=row(open("Tools").get().getListView(),"Old Timer");
		assertEquals("Install",text(row,R.id.tvInstalled));
		Bitmap icon=((BitmapDrawable)((ImageView)row.findViewById(R.id.image)).getDrawable()).getBitmap();
		// The expected bitmap is the no_icon resource scaled the same way, to 36x36 with
		// filtering, so sameAs can match it pixel for pixel.
		Bitmap noIcon=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),R.drawable.no_icon),36,36,true);
		assertTrue(noIcon.sameAs(icon));
	}

	@Test
	public void rowsShowTheInstallState() throws Exception {
		install("com.kitegames.starpuzzle","1.2");
		install("org.boxware.filebox","1.0");
		ListView list=open("All").get().getListView();
		assertEquals("Installed",text(row(list,"Star Puzzle"),R.id.tvInstalled));
		TextView update=(TextView)row(list,"File Box").findViewById(R.id.tvInstalled);
		assertEquals("Update",update.getText().toString());
		assertEquals(Color.rgb(255,150,0),update.getCurrentTextColor());
		assertEquals("$2.50",text(row(list,"Chess Master"),R.id.tvInstalled));
		assertEquals("Install",text(row(list,"Old Timer"),R.id.tvInstalled));
	}

	@Test
	public void tappingARowOpensTheStorePageAndReturnRechecksTheInstall() throws Exception {
		AppsList apps=open("Games").get();
		ListView list=apps.getListView();
		View row=row(list,"Star Puzzle");
		int position=list.getPositionForView(row);
		list.performItemClick(row,position,position);
		IntentForResult market=shadowOf(apps).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW,market.intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.kitegames.starpuzzle"),market.intent.getData());

		Application app=RuntimeEnvironment.getApplication();
		Intent web=new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.kitegames.starpuzzle"));
		ResolveInfo browser=new ResolveInfo();
		browser.activityInfo=new ActivityInfo();
		browser.activityInfo.packageName="com.browser";
		browser.activityInfo.name="Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web,browser);
		// With activity checking on, the market intent has no activity to resolve to, so the tap
		// must fall back to the web page that the browser entry resolves.
		shadowOf(app).checkActivities(true);
		list.performItemClick(row,position,position);
		IntentForResult store=shadowOf(apps).getNextStartedActivityForResult();
		assertEquals(web.getData(),store.intent.getData());

		install("com.kitegames.starpuzzle","1.2");
		// Returning a result makes the screen check the install state again; the idle lets that
		// work reach the row.
		shadowOf(apps).receiveResult(store.intent,Activity.RESULT_OK,null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Installed",text(row(list,"Star Puzzle"),R.id.tvInstalled));

		View chess=row(list,"Chess Master");
		shadowOf(app).checkActivities(false);
		list.performItemClick(chess,list.getPositionForView(chess),0);
		// A null version name still counts as installed, yet it gives Update rather than
		// Installed.
		install("com.rook.chess",null);
		shadowOf(apps).receiveResult(shadowOf(apps).getNextStartedActivityForResult().intent,Activity.RESULT_OK,null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Update",text(chess,R.id.tvInstalled));
	}

	@Test
	public void pausedRowsAreNotRedrawnUntilShownAgain() throws Exception {
		ActivityController<AppsList> controller=open("Tools");
		ListView list=controller.get().getListView();
		View row=row(list,"File Box");
		int position=list.getPositionForView(row);
		// handlerList is static, so it is read with a null target, and it is indexed by list
		// position.
		Field handlers=AppsList.class.getDeclaredField("handlerList");
		handlers.setAccessible(true);
		MHandler handler=((MHandler[])handlers.get(null))[position];
		TextView title=(TextView)row.findViewById(R.id.title);

		// After pause, a message to the row's handler must not redraw it. The title is blanked
		// first so that a redraw would show.
		controller.pause();
		title.setText("");
		handler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("",title.getText().toString());

		// Binding the position again through getView makes the row live once more, so the next
		// message restores the title.
		list.getAdapter().getView(position,null,list);
		title.setText("");
		handler.sendEmptyMessage(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("File Box",title.getText().toString());
	}
}
