/*
 * Redraws one list row for its PackageObject when a background fetch reports back. A nonzero
 * message first marks the icon as missing, then the install state and the view are refreshed.
 * cancel and active gate this work, so a row that has been set aside is not touched.
 */
package es.cynetix;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class MHandler extends Handler {

	private View view;
	private PackageObject ob;
	private boolean is_cancelled;

	public MHandler(View view,PackageObject ob){
		super();
		this.view=view;
		this.ob=ob;
		is_cancelled=false;
		Log.d("Handler",ob.getName());

	}

	public void cancel(){
		is_cancelled=true;
	}

	public void active(){
		is_cancelled=false;
	}

	@Override
	public void handleMessage(Message msg) {
		if(!is_cancelled){
			try{
				if(msg.what!=0){
					ob.setNoIcon();
				}
				ob.checkInstallation(null);
				ob.fillView(view);
			}catch(Exception e){
				Log.e("Handler",e.toString());
			}
			if(!is_cancelled)
				view.invalidate();
		}
	};
}
