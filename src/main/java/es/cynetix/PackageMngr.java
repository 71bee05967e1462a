/*
 * Downloads a JSON catalog of app packages over HTTP, keeps the raw text in a static field, and
 * turns it into category names or per-category lists of PackageObject entries. readCat has to run
 * first: it fetches and caches the text that readList later parses, and until then readList
 * returns null. Both parsers expect a top-level "categories" array whose entries carry "name" and
 * "applications"; malformed entries are logged and skipped, while a missing array or a JSON error
 * yields null. An instance also holds one caller-supplied list, read by position.
 */
package es.cynetix;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageMngr {

	/**
	 * Sentinel category name; passing it to readList selects applications from every category.
	 */
	public final static String CAT_ALL = "All";
	private static final String PACKAGE_URL = "https://elearning.example/FPMarket/packets.json";
	private ArrayList<PackageObject> pList;
	/**
	 * Raw JSON text from the last download in readCat; static, so every instance's readList parses
	 * the same text.
	 */
	private static String main_list;
	
	public void setList (ArrayList<PackageObject> p_list) {
		pList = p_list;
	}
	
	public ArrayList<PackageObject> getList () {
		return pList;
	}
	
	public int getListSize () {
		return pList.size();
	}
	
	public PackageObject getListElement (int position) {
		return pList.get(position);
	}
	
	
	/**
	 * Returns category names in document order, or null when the request or parse fails; a failure
	 * before the text is read leaves any earlier main_list in place.
	 */
	public static ArrayList<String> readCat ()
	{	
		ArrayList<String> cat_list;
		
		try
		{
			// Accedo a la URL y recojo el fichero en memoria (String)
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet get = new HttpGet (PACKAGE_URL);		
			HttpResponse responseGet = httpclient.execute(get);
		    HttpEntity resEntityGet = responseGet.getEntity();
		    // Stored before parsing so readList can reuse the text without a second request.
		    main_list = convertStreamToString(resEntityGet.getContent());
			cat_list = parseJSONCat(main_list);
		}
		catch (Exception e) {
			Log.e("PMGR",e.toString());
			cat_list = null;
		}		
		return cat_list;
	}

	
	/**
	 * Reads line by line and appends "\n" after each line, so every line ends in "\n". Read errors
	 * are only printed, and whatever text was gathered is returned; the stream is closed in
	 * finally either way.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Parses the cached text again on every call; returns null if readCat has not stored any text
	 * yet.
	 */
	public ArrayList<PackageObject> readList (Context context, String category)
	{
			
		if (main_list == null) return null;
		else return parseJSONApps(context, main_list, category);
		
	}
	
	private static ArrayList<String> parseJSONCat (String strJSON)
	{
		ArrayList<String> categories = new ArrayList<String>();
	    JSONObject json,cat;
	    JSONArray cat_array;		
		
	    try {
		    json = new JSONObject(strJSON);
		    if (json.has("categories"))
		    {
		    	cat_array = json.getJSONArray("categories");
		    	for (int i = 0; i < cat_array.length(); i++)
		    	{
		    		cat = cat_array.getJSONObject(i);
		    		// Entries without "applications" are left out here too, so the category list
		    		// matches the entries parseJSONApps accepts.
		    		if (!cat.has("name") || !cat.has("applications"))
		    		{
		    			Log.e("JSON","Item wrong formed");
		    		}
		    		else categories.add(cat.getString("name"));
		    	}
		    }
		    else categories = null;
	    } catch (JSONException e) {
	    	Log.e("parseJSON",e.toString());
	    	categories = null;
	    }
	    
		return categories;
			
	}
	
	/**
	 * Example: with categories
	 * [{name:"Games",applications:[a,b]},{name:"Tools",applications:[c]}], "Games" yields two
	 * objects, CAT_ALL yields three in document order, and an unknown name yields an empty list
	 * rather than null.
	 */
	private ArrayList<PackageObject> parseJSONApps (Context context, String strJSON,String category)
	{
		ArrayList<PackageObject> apps = new ArrayList<PackageObject>();
	    JSONObject json,cat,app;
	    JSONArray cat_array,cat_apps;		
		PackageObject po;
		
	    try {
		    json = new JSONObject(strJSON);
		    if (json.has("categories"))
		    {
		    	cat_array = json.getJSONArray("categories");
		    	for (int i = 0; i < cat_array.length(); i++)
		    	{
		    		cat = cat_array.getJSONObject(i);
		    		if (!cat.has("name") || !cat.has("applications"))
		    		{
		    			Log.e("JSON","Category wrong formed");
		    		}
		    		else
		    		{
		    			if (category.equals(PackageMngr.CAT_ALL) || category.equals(cat.getString("name")))
		    			{
		    				cat_apps = cat.getJSONArray("applications");
		    				for (int j = 0; j < cat_apps.length(); j++)
		    				{
		    					app = cat_apps.getJSONObject(j);
		    					if (!app.has("name") || !app.has("vendor") || !app.has("package-name"))
		    		    		{
		    		    			Log.e("JSON","Application wrong formed");
		    		    		}
		    					else
		    					{
		    						// The PackageObject constructor queries the installed
		    						// packages, so each accepted application costs one
		    						// package-manager lookup.
		    						po = new PackageObject(context,app.getString("package-name"));
		    						po.setName(app.getString("name"));
		    						po.setVendor(app.getString("vendor"));
		    						try
		    						{
		    							// Without "icon-url", getString throws; the exception is
		    							// caught here so the application is still added with no
		    							// icon URL instead of the whole parse failing.
		    							if (app.getString("icon-url")!=null) po.setIcon_url(app.getString("icon-url"));
		    						}
		    						catch (Exception e) {Log.e ("parseJSONApps","Hay que rellenar todos los icon-url !!!");}
		    						apps.add(po);
		    					}
		    				}
		    				
		    			}
		    		}
		    	}
		    }
		    else apps = null;
	    } catch (JSONException e) {
	    	Log.e("parseJSONApps",e.toString());
	    	apps = null;
	    }
	    
		return apps;
			
	}
	
	
}
