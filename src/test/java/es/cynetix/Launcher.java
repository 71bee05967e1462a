/*
 * Runs the app once for a person to look at. After the Installer loads, any dialog that is showing
 * and has a dialog_text view is printed. Then each screen's rows are printed and its window is
 * drawn to a PNG. With the category property set, the same dump is made for that category's
 * AppsList.
 */
package es.cynetix;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.StubServer;

/**
 * The start, as the app's host runs it: the stand-in servers, then Installer from the launcher
 * intent. Prints what the screen shows and saves it under target/; with -Dcategory=NAME it then
 * taps that row and does the same for AppsList. Run with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		StubServer.start();
		Installer installer=Screens.startInstaller();
		// No dialog may have been shown, or it may already be dismissed; only a visible one
		// carrying dialog_text is printed.
		Dialog dialog=ShadowDialog.getLatestDialog();
		if(dialog!=null && dialog.isShowing() && dialog.findViewById(R.id.dialog_text)!=null)
			System.out.println("Dialog: "+((TextView)dialog.findViewById(R.id.dialog_text)).getText());
		show(installer,"installer");
		String category=System.getProperty("category");
		// Without the property, the run ends after the Installer screen.
		if(category!=null)
			show(Screens.openCategory(installer,category).get(),"appslist");
	}

	private static void show(Activity activity,String name) throws Exception {
		ListView list=Screens.list(activity);
		System.out.println("== "+activity.getClass().getSimpleName()+": "+list.getChildCount()+" rows");
		for(int i=0;i<list.getChildCount();i++){
			View row=list.getChildAt(i);
			// Installer rows carry cat_name and print just the category. AppsList rows lack it and
			// print title, owner, install state and rating.
			if(row.findViewById(R.id.cat_name)!=null){
				System.out.println(((TextView)row.findViewById(R.id.cat_name)).getText());
				continue;
			}
			RatingBar rating=(RatingBar)row.findViewById(R.id.small_ratingbar);
			System.out.println(((TextView)row.findViewById(R.id.title)).getText()+" | "+((TextView)row.findViewById(R.id.owner)).getText()
					+" | "+((TextView)row.findViewById(R.id.tvInstalled)).getText()+" | rating "+rating.getRating());
		}
		View screen=activity.getWindow().getDecorView();
		// The bitmap matches the decor view's laid-out size, and native graphics lets draw fill it
		// with real pixels.
		Bitmap shot=Bitmap.createBitmap(screen.getWidth(),screen.getHeight(),Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, so the target folder must already exist
		// there.
		try(FileOutputStream out=new FileOutputStream("target/"+name+".png")){
			shot.compress(Bitmap.CompressFormat.PNG,100,out);
		}
		System.out.println("screenshot: target/"+name+".png");
	}
}
