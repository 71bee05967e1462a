package es.cynetix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the app the way a user does: start Installer, let loading end, tap rows. */
class Screens {
	/** Runs the main looper until the worker threads' results have come back and done holds. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end=System.currentTimeMillis()+15000;
		shadowOf(Looper.getMainLooper()).idle();
		while(!done.getAsBoolean()){
			assertTrue("timed out",System.currentTimeMillis()<end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Installer's list is the third view of its layout, under the header and a divider. */
	static ListView list(Activity activity) {
		if(activity instanceof ListActivity)
			return ((ListActivity)activity).getListView();
		return (ListView)((ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
	}

	static Installer startInstaller() throws InterruptedException {
		Installer installer=Robolectric.buildActivity(Installer.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		idleUntil(()->list(installer).getAdapter()!=null);
		return installer;
	}

	/** Taps the Installer row of that category and returns the intent it started. */
	static Intent tapCategory(Installer installer,String category) {
		ListView list=list(installer);
		for(int i=0;i<list.getChildCount();i++)
			if(((TextView)list.getChildAt(i).findViewById(R.id.cat_name)).getText().toString().equals(category))
				list.performItemClick(list.getChildAt(i),i,i);
		return shadowOf(installer).getNextStartedActivity();
	}

	/** Opens the category from the start screen and waits until every row shows its icon. */
	static ActivityController<AppsList> openCategory(Installer installer,String category) throws InterruptedException {
		ActivityController<AppsList> controller=Robolectric.buildActivity(AppsList.class,tapCategory(installer,category)).setup();
		ListView list=list(controller.get());
		idleUntil(()->{
			if(list.getAdapter()==null || list.getChildCount()<list.getAdapter().getCount())
				return false;
			for(int i=0;i<list.getChildCount();i++)
				if(list.getChildAt(i).findViewById(R.id.image).getVisibility()!=View.VISIBLE)
					return false;
			return true;
		});
		return controller;
	}
}
