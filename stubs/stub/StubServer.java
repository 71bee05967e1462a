/*
 * Stand-in for the three servers the app calls, none of which can be had here: the market's
 * catalogue (elearning.example), Telretra's search pages (www.telretra.com) and Torvibex's app
 * pages (www.torvibex.com). A JDK HTTPS server on port 443 serves the catalogue, with the key
 * pair that the build makes as the test JVM's trust store (see pom.xml); a plain HTTP server on
 * port 80 serves the rest by path. The hosts file beside this one points their names at this
 * machine. The catalogue is packets.json, the pages are built per request from apps.tsv, and each
 * icon is a solid square made on request.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static final Path DIR=Path.of("stubs");
	/** The running servers are kept in the system properties, which every class loader shares. */
	private static final String RUNNING="stub.server";
	private static final String SECURE="stub.secure";
	/** While set, the catalogue's answers wait, as on a slow network. */
	private static final String HOLD="stub.hold";

	/** Starts the servers once per JVM, whichever test sandbox asks first. */
	public static synchronized void start() throws IOException{
		if(System.getProperties().get(RUNNING)!=null)
			return;
		ExecutorService threads=Executors.newFixedThreadPool(4,r->{Thread t=new Thread(r);t.setDaemon(true);return t;});
		HttpsServer secure=HttpsServer.create(new InetSocketAddress("127.0.0.1",443),0);
		secure.setHttpsConfigurator(new HttpsConfigurator(context()));
		secure.createContext("/FPMarket/packets.json",StubServer::catalogue);
		secure.setExecutor(threads);
		secure.start();
		System.getProperties().put(SECURE,secure);
		HttpServer server=HttpServer.create(new InetSocketAddress("127.0.0.1",80),0);
		server.createContext("/r.aspx",StubServer::search);
		server.createContext("/package/",StubServer::page);
		server.createContext("/icon/",StubServer::icon);
		server.setExecutor(threads);
		server.start();
		System.getProperties().put(RUNNING,server);
	}

	/** Stops answering, as when the servers can't be reached. */
	public static synchronized void stop(){
		((HttpServer)System.getProperties().remove(RUNNING)).stop(0);
		((HttpServer)System.getProperties().remove(SECURE)).stop(0);
	}

	/** Holds the catalogue's answers from now until release. */
	public static void hold(){
		System.getProperties().put(HOLD,new CountDownLatch(1));
	}

	public static void release(){
		((CountDownLatch)System.getProperties().remove(HOLD)).countDown();
	}

	/** The key pair the build made, from the store the test JVM trusts. */
	private static SSLContext context() throws IOException{
		try(InputStream in=Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))){
			char[] password=System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
			KeyStore store=KeyStore.getInstance("PKCS12");
			store.load(in,password);
			KeyManagerFactory keys=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store,password);
			SSLContext context=SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(),null,null);
			return context;
		}catch(Exception e){
			throw new IOException(e);
		}
	}

	private static void catalogue(HttpExchange ex) throws IOException{
		CountDownLatch hold=(CountDownLatch)System.getProperties().get(HOLD);
		try{
			if(hold!=null)
				hold.await();
		}catch(InterruptedException e){
			throw new IOException(e);
		}
		send(ex,200,"application/json",Files.readAllBytes(DIR.resolve("packets.json")));
	}

	/** One line of apps.tsv: package, name, vendor, version, price, rating, catalogues. */
	private static List<String[]> apps(String catalogue) throws IOException{
		List<String[]> apps=new ArrayList<String[]>();
		for(String line:Files.readAllLines(DIR.resolve("apps.tsv"),StandardCharsets.UTF_8)){
			String[] app=line.split("\t");
			if(!line.startsWith("#") && app.length==7 && app[6].contains(catalogue))
				apps.add(app);
		}
		return apps;
	}

	/** Telretra: a result item for every app whose name holds one of the query's words. */
	private static void search(HttpExchange ex) throws IOException{
		String query=ex.getRequestURI().getRawQuery();
		String[] words=URLDecoder.decode(query==null?"":query.replaceFirst("^r=",""),StandardCharsets.UTF_8).toLowerCase().split(" ");
		StringBuilder html=new StringBuilder("<html><body><div class=\"results\">\n");
		int id=0;
		for(String[] app:apps("telretra")){
			id++;
			boolean match=false;
			for(String word:words)
				match|=!word.isEmpty() && (" "+app[1].toLowerCase()+" ").contains(" "+word+" ");
			if(!match)
				continue;
			String dashed=app[0].toLowerCase().replace('.','-');
			String price=app[4].equals("Free")?app[4]:"<span class=\"price\">"+app[4]+"</span>";
			html.append("<div class=\"itm\"><a href=\"/app/").append(dashed).append('-').append(id)
				.append("\"><img src=\"/icon/").append(app[0]).append(".png\" title=\"").append(app[5]).append("/5\"/></a>\n")
				.append("<div class=\"itmAssetLstPrice\">").append(price).append("</div>\n")
				.append("<a href=\"/app/").append(dashed).append("\" class=\"asLsttitle\">").append(escape(app[1])).append("</a>\n")
				.append("<p>Version <b>").append(app[3]).append("</b></p>\n")
				.append("<p>By <a href=\"/vendor\">").append(escape(app[2])).append("</a></p></div>\n");
		}
		send(ex,200,"text/html",html.append("</div></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Torvibex: the page of one package, 404 for a package it does not know. */
	private static void page(HttpExchange ex) throws IOException{
		String pkg=ex.getRequestURI().getPath().substring("/package/".length());
		for(String[] app:apps("torvibex")){
			if(app[0].equals(pkg)){
				String html="<html><body>\n<div class=\"basic\">\n"
					+"<div class=\"numeric\">("+app[5]+" of 5)</div>\n"
					+"<div class=\"title\">"+escape(app[1])+"</div>\n"
					+"<div class=\"owner\"><a href=\"/vendor\">"+escape(app[2])+"</a></div>\n"
					+"<img class=\"image\" src=\"http://www.torvibex.com/icon/"+app[0]+".png\"/>\n"
					+"</div>\n<div class=\"block\">\n<div class=\"extra\">\n"
					+"<label>Version</label><div>"+app[3]+"</div>\n"
					+"<label>Price</label><div>"+app[4]+"</div>\n"
					+"</div>\n<div class=\"contact\"></div>\n</div>\n</body></html>\n";
				send(ex,200,"text/html",html.getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		send(ex,404,"text/html","<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	/** A 48x48 PNG, one solid square whose colour comes from the package name. */
	private static void icon(HttpExchange ex) throws IOException{
		String pkg=ex.getRequestURI().getPath().substring("/icon/".length()).replaceFirst("\\.png$","");
		BufferedImage image=new BufferedImage(48,48,BufferedImage.TYPE_INT_RGB);
		Color colour=Color.getHSBColor((pkg.hashCode()&0xffff)/65536f,0.7f,0.8f);
		for(int y=0;y<48;y++)
			for(int x=0;x<48;x++)
				image.setRGB(x,y,colour.getRGB());
		ByteArrayOutputStream png=new ByteArrayOutputStream();
		ImageIO.write(image,"png",png);
		send(ex,200,"image/png",png.toByteArray());
	}

	private static String escape(String text){
		return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
	}

	private static void send(HttpExchange ex,int status,String type,byte[] body) throws IOException{
		ex.getResponseHeaders().set("Content-Type",type);
		ex.sendResponseHeaders(status,body.length);
		try(OutputStream out=ex.getResponseBody()){
			out.write(body);
		}
	}
}
