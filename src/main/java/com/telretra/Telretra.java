/*
 * Looks up an app by name on a remote catalogue page and scrapes its rating, price, icon URL,
 * title, version and vendor out of the returned HTML into fields. It can also download any image
 * URL as a 36x36 bitmap. getPackageInfo fetches and parses in one blocking call, and until it
 * returns true the getters give null or 0.0. getIcon needs nothing from it. Every network call
 * blocks the calling thread.
 */
package com.telretra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Telretra {
	/**
	 * Query prefix; getPackageInfo appends the app name form-encoded, spaces turned into plus signs.
	 */
	private static final String TELRETRA_URL="http://www.telretra.com/r.aspx?r=";

	private String name;
	private String vendor;
	private String version_name;
	private String icon_url;
	/**
	 * Taken from the text of a title attribute, up to its first slash; stays 0.0 until a parse
	 * gets that far.
	 */
	private double rate;
	private String price;

	public String getName(){
		return this.name;
	}

	public String getVendor(){
		return this.vendor;
	}

	public String getVersionName(){
		return this.version_name;
	}

	public String getIconURL(){
		return this.icon_url;
	}

	public double getRate(){
		return this.rate;
	}

	public String getPrice(){
		return this.price;
	}

	/**
	 * Reads the whole response body into memory in 5 KB chunks, decodes it, and scales the result
	 * to 36x36 with filtering. Returns null when the bytes do not decode to an image or any step
	 * throws.
	 */
	public Bitmap getIcon(String url){
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			InputStream is = entity.getContent();

			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			BufferedOutputStream bos=new BufferedOutputStream(baos,5*1024);

			byte[] b=new byte[5*1024];
			int c;
			while ((c=is.read(b))!=-1){
				bos.write(b, 0, c);   
			}
			bos.flush();

			byte[] bs=baos.toByteArray();
			Bitmap bm_aux=BitmapFactory.decodeByteArray(bs, 0, bs.length);
			// A null decode means the body was not an image, so control falls through to return
			// null.
			if(bm_aux!=null){
				return Bitmap.createScaledBitmap(bm_aux, 36, 36, true);
			}
		} catch (Exception e) {
			Log.e("Telretra",e.toString());
		}
		return null;
	}

	/**
	 * The name builds the search query, and package_name picks the matching entry among the
	 * results. Returns true only when the fetch and parsePacketData both succeed; any exception is
	 * logged and reported as false.
	 */
	public boolean getPackageInfo(String name,String package_name){
		String packetData; 
		try{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(TELRETRA_URL+URLEncoder.encode(name, "UTF-8"));

			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			packetData=convertStreamToString(entity.getContent());
			return this.parsePacketData(package_name,packetData);
		}catch(Exception e){
			Log.e("Telretra",e.toString());
		}
		return false;
	}

	/**
	 * Appends a newline after every line, so the result is the body with line endings normalised.
	 * On a read error it returns what was read so far, and the finally block always closes the
	 * stream.
	 */
	private String convertStreamToString(InputStream is) {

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
	 * Splits the page on the dashed package name, so each piece starts just after one occurrence
	 * of it. Icon, rating and price come from one piece, and title, version and vendor from the
	 * piece after it.
	 */
	private boolean parsePacketData(String package_name,String html){
		String[] pieces;
		int index_icon,index_data;
		try{
			package_name=package_name.toLowerCase();
			package_name=package_name.replaceAll("\\.", "-"); //adaptamos el nombre del paquete al formato de TelreTra
			pieces=html.split(package_name); //buscar los indices de los nodos
			// Used when no piece passes the test in the loop.
			index_icon=1; index_data=2;
			for(int i=1;i<pieces.length;i++)
				if(pieces[i].split(">")[0].split("-").length==2){
					index_icon=i;index_data=i+1;
					break;
				}
			// The scraped icon path is relative, so the site root is put in front of it.
			icon_url="http://www.telretra.com"+pieces[index_icon].split("<img src=\"")[1].split("\"")[0];
			rate=Double.parseDouble(pieces[index_icon].split("title=\"")[1].split("/")[0]);
			price=pieces[index_icon].split("<div class=\"itmAssetLstPrice\">")[1].split("</div>")[0];
			// When the price cell wraps its text in a tag, the inner text between the first '>'
			// and the next '<' replaces it.
			if(price.contains(">"))
				price=pieces[index_icon].split("<div class=\"itmAssetLstPrice\">")[1].split("</div>")[0].split(">")[1].split("<")[0];
			name=pieces[index_data].split("class=\"asLsttitle\">")[1].split("<")[0];
			version_name=pieces[index_data].split("<b>")[1].split("</b>")[0];
			// Takes the text after the second '>' counting from the 'By' marker, so 'a
			// href=x>Name</a' yields Name.
			vendor=pieces[index_data].split(">By <")[1].split(">")[1].split("<")[0];
			Log.d("Telretra", Double.toString(rate)+" "+name+" "+vendor+" "+icon_url+" "+version_name);
		}catch(Exception e){
			// A missing marker surfaces here as an index or number-format exception and turns into
			// false. Fields assigned before the failure keep their new values.
			Log.e("Telretra", e.toString());
			return false;
		}
		return true;
	}
}
