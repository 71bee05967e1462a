/*
 * Shows the apps of one category, passed in the 'category' extra, in a list whose rows fill in
 * remote details as they arrive. onCreate loads the list on a worker thread behind a progress
 * dialog, and handlerEnd installs the adapter on the UI thread once loading ends. makeList sizes
 * two static arrays that hold one cached view and one MHandler per position. getView starts each
 * row's remote fetch once, its handler redraws the row, and onPause mutes every handler. Tapping a
 * row opens the app's store page.
 */
package es.cynetix;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class AppsList extends ListActivity{
	private static final int DIALOG_PBAR=1;
	/**
	 * Request code that onActivityResult matches.
	 */
	private static final int MARKET=1;

	private PListAdapter listAdapter;
	private int last_clicked;
	/**
	 * Indexed by list position and sized in makeList. Views are kept instead of recycling
	 * convertView, so each row stays bound to its own handler.
	 */
	private static View[] viewsList;
	private static MHandler[] handlerList;

	private static String category;
	private PackageMngr packageMngr=new PackageMngr();

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getListView().setCacheColorHint(0);
		getListView().setBackgroundColor(Color.WHITE);
		Intent i=getIntent();
		AppsList.category=i.getStringExtra("category");
		this.showDialog(DIALOG_PBAR);
		// handlerEnd is sent 0 on success and -1 on failure, and its handleMessage installs the
		// adapter in both cases.
		new Thread(){public void run(){
			if(makeList())
				handlerEnd.sendEmptyMessage(0);
			else
				handlerEnd.sendEmptyMessage(-1);
		};}.start();
	}

	/**
	 * Runs on the worker thread. Both arrays must exist before the adapter does, because getView
	 * indexes them by position.
	 */
	private boolean makeList(){
		packageMngr.setList(packageMngr.readList(this.getBaseContext(),AppsList.category));
		if(packageMngr.getList()!=null){
			AppsList.handlerList=new MHandler[packageMngr.getListSize()];
			AppsList.viewsList=new View[packageMngr.getListSize()];
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog=null;
		switch(id){
		case DIALOG_PBAR:{
			dialog=new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage("Loading...");
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setCancelable(true);
		}break;
		default:
			dialog=null;
		}

		return dialog;
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(listAdapter!=null){
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		// Handlers are cancelled rather than dropped, so background fetches can finish without
		// touching rows. getView reactivates a handler when its row is shown again.
		if(packageMngr.getList()!=null && handlerList!=null){
			for(int i=handlerList.length-1;i>=0;i--){
				if(handlerList[i]!=null)
					handlerList[i].cancel();
			}
		}
	}

	public class PListAdapter extends BaseAdapter{

		private Context mContext;

		public PListAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return packageMngr.getListSize();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * The first request for a position inflates and caches its view, draws local data, and
		 * starts a worker that fetches remote fields and then the icon on another thread. Later
		 * requests reactivate the row's handler and redraw.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {         
			final PackageObject po=packageMngr.getListElement(position);
			View view=viewsList[position];
			if(view==null){
				LayoutInflater li=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view=li.inflate(R.layout.list,null);
				viewsList[position]=view;
			}

			final MHandler handler;
			if(handlerList[position]==null){
				if(packageMngr.getList()!=null){
					po.fillView(view);
					handler=new MHandler(view,po);

					handlerList[position]=handler;

					new Thread(){
						public void run() {
							// The handler gets 0 once the fields are in, and a second message when
							// the icon attempt ends: 0 for an icon, -1 for none. A failed field
							// fetch sends a single -1. So a row can be redrawn twice.
							if(packageMngr.getListElement(position).fillRemoteFields()){
								new Thread(){
									public void run() {
										if(packageMngr.getListElement(position).getIcon()!=null)
											handler.sendEmptyMessage(0);
										else
											handler.sendEmptyMessage(-1);
									};
								}.start();
								handler.sendEmptyMessage(0);
							}else{
								handler.sendEmptyMessage(-1);
							}
						};
					}.start();
				}
			}else{
				handlerList[position].active();
				po.fillView(view);
			}
			return view;
		}

	}

	/**
	 * Tries the market scheme first and falls back to the web page when no activity handles it.
	 */
	protected void onListItemClick(ListView l,View v,int position,long id){
		last_clicked=position;
		String appName=packageMngr.getListElement(position).getPackageName();
		try{
			startActivityForResult(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+appName)),MARKET);
		}catch (ActivityNotFoundException e){
			startActivityForResult(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="+appName)),MARKET);
		}
	}

	/**
	 * When a MARKET request returns, re-checks the install state of the last tapped app and
	 * refreshes the list.
	 */
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		switch(requestCode){
		case AppsList.MARKET:{
			packageMngr.getListElement(last_clicked).checkInstallation(this);
			listAdapter.notifyDataSetChanged();
		}break;
		}
	}

	/**
	 * Runs on the UI thread, which is why the dialog is removed and the adapter set here rather
	 * than in the worker.
	 */
	private Handler handlerEnd=new Handler() {

		public void handleMessage(Message msg) {
			AppsList.this.removeDialog(DIALOG_PBAR);
			listAdapter=new PListAdapter(AppsList.this);
			setListAdapter(listAdapter);
		}
	};
}
