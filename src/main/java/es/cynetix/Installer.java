/*
 * Start screen that lists app categories, with 'All' first, and opens AppsList for the tapped one.
 * onCreate builds the layout in code, then loads categories from PackageMngr.readCat on a worker
 * thread behind a progress dialog. handlerEnd runs on the UI thread to remove that dialog, install
 * the adapter, and show an error dialog on failure. The static pCat list is read by position in
 * both the click listener and the static adapter, so rows and category names stay aligned. An
 * options menu item opens an about dialog.
 */
package es.cynetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Installer extends Activity {
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_ABOUT=1;
	private static final int DIALOG_PBAR=2;
	private static final int DIALOG_ERROR=3;

	private static final int MENU_ABOUT=2;

	private ListView list;
	private PListAdapter listAdapter;
	/**
	 * Static so the static adapter can read it; onCreate replaces it with an empty list each time.
	 */
	private static ArrayList<String> pCat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setViews();
		// Must exist before the worker starts, because makeCat adds to it.
		final ArrayList<String> cat=pCat=new ArrayList<String>();
		this.showDialog(DIALOG_PBAR);
		new Thread(){public void run(){
			if(makeCat(cat))
				handlerEnd.sendEmptyMessage(0);
			else
				handlerEnd.sendEmptyMessage(-1);
		};}.start();

	}

	/**
	 * Places the header, a 2-pixel gray divider, the category list and another divider in a white
	 * vertical layout. The click listener is attached before any adapter is set.
	 */
	private void setViews(){ //ESTABLECER LAS VISTAS DE LA INTERFAZ DE USUARIO
		LinearLayout base=new LinearLayout(this);
		base.setBackgroundColor(Color.WHITE);
		base.setOrientation(LinearLayout.VERTICAL);
		this.setContentView(base,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		LayoutInflater li=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View aux=li.inflate(R.layout.header,null);
		base.addView(aux,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		TextView texto=(TextView)aux.findViewById(R.id.header_description);
		texto.setText(R.string.header);
		aux=new View(this);
		aux.setBackgroundColor(Color.GRAY);
		base.addView(aux,new LayoutParams(LayoutParams.FILL_PARENT,2));
		list=new ListView(this);
		list.setCacheColorHint(0);
		base.addView(list,new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		aux=new View(this);
		aux.setBackgroundColor(Color.GRAY);
		base.addView(aux,new LayoutParams(LayoutParams.FILL_PARENT,2));
		list.setOnItemClickListener(listener);
	}

	/**
	 * Runs on the worker thread and adds only to the list its own onCreate made, so a worker left
	 * from an earlier instance never adds to the current one's. On a null result nothing is added,
	 * so the list shown after a failure has no rows, not even 'All'.
	 */
	private boolean makeCat(ArrayList<String> cat){
		ArrayList<String> pCatAux=PackageMngr.readCat();
		if(pCatAux!=null){
			cat.add(PackageMngr.CAT_ALL);
			cat.addAll(pCatAux);
			return true;
		}else{
			return false;
		}
	}

	//LISTENER EL CLICK DE UN ELEMENTO DE LA LISTA
	AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {

		// The row position indexes pCat directly; position 0 passes 'All' as the category.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent i=new Intent(Installer.this,AppsList.class);
			i.putExtra("category",pCat.get(position));
			startActivity(i);
		}
	};

	//DIALOGOS
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		LayoutInflater factory = null;
		final View textEntryView;

		// The about and error dialogs inflate the same layout and differ only in title and text.
		switch(id){	
		case DIALOG_ABOUT:{
			factory=LayoutInflater.from(this);			
			textEntryView=factory.inflate(R.layout.custom_dialog,null);
			((TextView)(textEntryView.findViewById(R.id.dialog_text))).setText(R.string.dialog_about_text);
			dialog=new AlertDialog.Builder(this).setTitle(R.string.menu_about_title)
					.setView(textEntryView)
					.setIcon(R.drawable.logo_cynetix)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
						// Empty listener: the button only closes the dialog.
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
		}break;
		// Cancelable, so the user can dismiss it while loading goes on.
		case DIALOG_PBAR:{
			dialog=new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage("Loading...");
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setCancelable(true);
		}break;
		case DIALOG_ERROR:{
			factory=LayoutInflater.from(this);			
			textEntryView=factory.inflate(R.layout.custom_dialog,null);
			((TextView)(textEntryView.findViewById(R.id.dialog_text))).setText("Error obtaining applications list");
			dialog=new AlertDialog.Builder(this).setTitle("Error")
					.setView(textEntryView)
					.setIcon(R.drawable.logo_cynetix)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
		}break;
		default: dialog=null;
		}

		return dialog;
	}

	/**
	 * The adapter is set even on failure so the empty list is drawn; a nonzero what puts the error
	 * dialog on top.
	 */
	private Handler handlerEnd=new Handler() {
		public void handleMessage(Message msg) {
			// removeDialog rather than dismissDialog, so a later showDialog builds a fresh
			// progress dialog.
			Installer.this.removeDialog(DIALOG_PBAR);
			listAdapter=new PListAdapter(Installer.this);
			list.setAdapter(listAdapter);
			if(msg.what!=0)
				showDialog(DIALOG_ERROR);
		}
	};

	//MENU DE OPCIONES
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// The item id MENU_ABOUT is the value onOptionsItemSelected switches on.
		MenuItem item1=menu.add(0,MENU_ABOUT,0,R.string.menu_about_title);
		item1.setIcon(R.drawable.info);
		item1.setAlphabeticShortcut('A');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case MENU_ABOUT:showDialog(DIALOG_ABOUT);break;
		}
		return super.onOptionsItemSelected(item);
	}

	//ADAPTADOR DE LA LISTA
	public static class PListAdapter extends BaseAdapter {

		private Context mContext;

		public PListAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return pCat.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given, since each row only sets its category name.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {         
			View aux;
			if(convertView==null){
				LayoutInflater li=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				aux=li.inflate(R.layout.category,null);
			}else{
				aux=convertView;
			}
			TextView t=(TextView)aux.findViewById(R.id.cat_name);
			t.setText(pCat.get(position));
			return aux;
		}
	}
}
