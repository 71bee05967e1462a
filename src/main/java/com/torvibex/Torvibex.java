/*
 * Fetches an app's page by package name from a remote catalogue and scrapes its rating, title,
 * vendor, icon URL, version and price out of the HTML into fields. It can also download any icon
 * URL as a 36x36 bitmap. getPackageInfo must return true before the getters hold page data; until
 * then they return null or 0.0. Network calls block the calling thread.
 */
package com.torvibex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Torvibex {
	/**
	 * The package name is appended unchanged to form the page request.
	 */
	private static final String TORVIBEX_URL="http://www.torvibex.com/package/";

	private String name;
	private String vendor;
	private String version_name;
	private String icon_url;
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
	 * Buffers the whole body in memory through 5 KB reads, decodes it, and scales it to 36x36 with
	 * filtering. Returns null when decoding yields nothing or anything throws.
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
			if(bm_aux!=null){
				return Bitmap.createScaledBitmap(bm_aux, 36, 36, true);
			}
		} catch (Exception e) {
			Log.e("TORVIBEX",e.toString());
		}
		return null;
	}

	/**
	 * Returns true only if the fetch succeeds and every field parses; exceptions are logged and
	 * become false.
	 */
	public boolean getPackageInfo(String package_name){
		String packetData; 
		try{
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(TORVIBEX_URL+package_name);

			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();

			packetData=convertStreamToString(entity.getContent());
			return this.parsePacketData(packetData);
		}catch(Exception e){
			Log.e("Torvibex",e.toString());
		}
		return false;
	}

	/**
	 * Joins the body's lines, each followed by a newline. A read error stops early, but the stream
	 * is still closed in the finally block.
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
	 * Cuts two regions out of the page by their class markers. Each field is the text between a
	 * fixed opening marker and the next delimiter.
	 */
	private boolean parsePacketData(String html){
		String aux;
		try{

			// A missing marker makes indexOf return -1, so substring throws and the method returns
			// false. The rating is the first space-separated token inside the numeric div's
			// parentheses: '(4.5 of 5)' gives 4.5.
			aux=html.substring(html.indexOf("class=\"basic\""),html.indexOf("class=\"block\""));
			//CALIFICACION
			rate=Double.parseDouble(aux.split("<div class=\"numeric\">\\(")[1].split("\\)")[0].split(" ")[0]);
			//NOMBRE
			name=aux.split("<div class=\"title\">")[1].split("<")[0];
			//PROVEEDOR
			vendor=aux.split("<div class=\"owner\">")[1].split(">")[1].split("<")[0];
			//URL_ICONO
			icon_url=aux.split("<img class=\"image\" src=\"")[1].split("\"")[0];

			// Second region, from the extra class up to the contact class. Version and price are
			// each the first div after their label.
			aux=html.substring(html.indexOf("class=\"extra\""),html.indexOf("class=\"contact\""));
			//VERSION
			version_name=aux.split("<label>Version</label>")[1].split("<div>")[1].split("</div>")[0];
			//PRECIO
			price=aux.split("<label>Price</label>")[1].split("<div>")[1].split("</div>")[0];

			Log.d("Torvibex", Double.toString(rate)+" "+name+" "+vendor+" "+icon_url+" "+version_name);
		}catch(Exception e){
			// Fields set before the failing step keep their values even though false is returned.
			Log.e("Torvibex", e.toString());
			return false;
		}
		return true;
	}
}
