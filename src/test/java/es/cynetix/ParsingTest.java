/*
 * Tests the parsing rules directly. The private parser and the static main_list field are reached
 * by reflection, so JSON text can be fed in without a download. Telretra and Torvibex are called
 * on their own against the pages StubServer builds. The catalogue fixture holds one well-formed
 * app, one app without a package name, a category without applications and an app with an icon
 * URL, so each skip rule is covered.
 */
package es.cynetix;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.telretra.Telretra;
import com.torvibex.Torvibex;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServer;

/** The rules the jobs rest on: the catalogue's parsing, the two page scrapers and the icon download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParsingTest {
	/**
	 * B has no package-name and Broken has no applications; both must be skipped.
	 */
	private static final String CATALOGUE="{\"categories\":["
			+"{\"name\":\"Games\",\"applications\":[{\"name\":\"A\",\"vendor\":\"V\",\"package-name\":\"a.a\"},{\"name\":\"B\",\"vendor\":\"V\"}]},"
			+"{\"name\":\"Broken\"},"
			+"{\"name\":\"Tools\",\"applications\":[{\"name\":\"C\",\"vendor\":\"V\",\"package-name\":\"c.c\",\"icon-url\":\"http://x/c.png\"}]}]}";

	@BeforeClass
	public static void servers() throws Exception {
		StubServer.start();
	}

	/**
	 * parseJSONCat is static, so it is invoked with a null target.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<String> categories(String json) throws Exception {
		Method parse=PackageMngr.class.getDeclaredMethod("parseJSONCat",String.class);
		parse.setAccessible(true);
		return (ArrayList<String>)parse.invoke(null,json);
	}

	/**
	 * The JSON is written into main_list before readList runs. Each result becomes its package
	 * name and icon URL, so a missing icon URL shows as "null".
	 */
	private static List<String> packages(String json,String category) throws Exception {
		Field mainList=PackageMngr.class.getDeclaredField("main_list");
		mainList.setAccessible(true);
		mainList.set(null,json);
		ArrayList<PackageObject> apps=new PackageMngr().readList(RuntimeEnvironment.getApplication(),category);
		if(apps==null)
			return null;
		List<String> names=new ArrayList<String>();
		for(PackageObject po:apps)
			names.add(po.getPackageName()+" "+po.getIcon_url());
		return names;
	}

	@Test
	public void categoriesSkipWronglyFormedOnesAndFailOnABadCatalogue() throws Exception {
		assertEquals(List.of("Games","Tools"),categories(CATALOGUE));
		// A catalogue without a categories key, or text that is not JSON, gives null rather than
		// an empty list.
		assertNull(categories("{\"apps\":[]}"));
		assertNull(categories("not json"));
	}

	@Test
	public void appsSkipWronglyFormedOnesAndKeepToTheCategory() throws Exception {
		assertEquals(List.of("a.a null"),packages(CATALOGUE,"Games"));
		assertEquals(List.of("c.c http://x/c.png"),packages(CATALOGUE,"Tools"));
		// CAT_ALL gathers the apps of every well-formed category in catalogue order.
		assertEquals(List.of("a.a null","c.c http://x/c.png"),packages(CATALOGUE,PackageMngr.CAT_ALL));
		assertNull(packages("{\"apps\":[]}",PackageMngr.CAT_ALL));
	}

	@Test
	public void telretraPicksThePackagesItemAndUnwrapsItsPrice() {
		Telretra telretra=new Telretra();
		assertTrue(telretra.getPackageInfo("Star Chess","com.rook.chess"));
		assertEquals("Chess Master",telretra.getName());
		assertEquals("Rook &amp; Pawn",telretra.getVendor());
		assertEquals("3.1",telretra.getVersionName());
		assertEquals(4.0,telretra.getRate(),0.001);
		assertEquals("$2.50",telretra.getPrice());
		assertEquals("http://www.telretra.com/icon/com.rook.chess.png",telretra.getIconURL());
		assertTrue(telretra.getPackageInfo("Star Puzzle","com.kitegames.starpuzzle"));
		assertEquals("Free",telretra.getPrice());
		// A name holding "%" must still reach the search and find the package.
		assertTrue(new Telretra().getPackageInfo("100% Chess","com.rook.chess"));
		assertFalse(new Telretra().getPackageInfo("Old Timer","com.clockworks.oldtimer"));
	}

	@Test
	public void torvibexReadsAPackagePageAndRefusesAPageWithoutIt() {
		Torvibex torvibex=new Torvibex();
		assertTrue(torvibex.getPackageInfo("net.penpaper.notes"));
		assertEquals("Note Pad",torvibex.getName());
		assertEquals("Pen &amp; Paper",torvibex.getVendor());
		assertEquals("1.0.4",torvibex.getVersionName());
		assertEquals(3.0,torvibex.getRate(),0.001);
		assertEquals("Free",torvibex.getPrice());
		assertEquals("http://www.torvibex.com/icon/net.penpaper.notes.png",torvibex.getIconURL());
		assertFalse(new Torvibex().getPackageInfo("com.clockworks.oldtimer"));
	}

	@Test
	public void getIconScalesTo36AndGivesNullForABodyThatIsNoImage() {
		Bitmap icon=new Torvibex().getIcon("http://www.torvibex.com/icon/net.penpaper.notes.png");
		assertEquals(36,icon.getWidth());
		assertEquals(36,icon.getHeight());
		// A package page is HTML, not an image, so getIcon returns null.
		assertNull(new Torvibex().getIcon("http://www.torvibex.com/package/net.penpaper.notes"));
	}
}
