/*
 * Holds one catalog application: names from the JSON catalog, installation state read from the
 * device's package manager, and details filled by remote lookups, then binds them to a list row
 * view. The constructor checks installation at once; fillRemoteFields later tries telretra, then
 * torvibex, and on success overwrites name, vendor, rate, price, remote version and icon URL and
 * recomputes whether the installed version matches. fillView reads these fields to show the icon
 * or a progress bar, the texts, a status label and the rating. The icon is fetched through
 * torvibex on the first getIcon call and cached.
 */
package es.cynetix;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.telretra.Telretra;
import com.torvibex.Torvibex;

import java.util.List;

public class PackageObject {

	private String name;
	private String package_name;
	private String icon_url;
	private String vendor;
	private Bitmap icon;
	private double rate;
	private String version_name;
	private String remote_version_name;
	private String price;
	private boolean is_installed;
	private boolean is_extended;
	/**
	 * Set when both remote lookups fail; fillView then still shows "Install" for an uninstalled
	 * package that has no price.
	 */
	private boolean write_state;
	/**
	 * True when installed and either no remote version is known or it equals the installed version
	 * name.
	 */
	private boolean is_last_version;
	private Torvibex torvibex;
	private Telretra telretra;
	private Context mContext;
	
	public PackageObject (Context context, String pName) {
		
		package_name = pName;
		mContext = context;
		// Runs before any remote version is known, so an installed package starts out as last
		// version; fillRemoteFields revises this.
		checkInstallation(context);
		rate = 0;
		is_extended = false;
		write_state = false;
		torvibex = new Torvibex();
		telretra = new Telretra();
	}
	
	public String getName() { return name; }
	public String getPackageName() { return package_name; }
	public String getPackageVersion() { return version_name; }	
	public String getVendor() { return vendor; }
	public String getPrice() { return price; } 
	public double getRate() { return rate; }
	/**
	 * Fetches once through torvibex using the current icon URL and caches the result; a null
	 * result is retried on the next call.
	 */
	public Bitmap getIcon() { 
		if (icon == null)
		{
			icon = torvibex.getIcon(getIcon_url());
		}
		return icon; 
	}
	public void setName(String p_name) { name = p_name; }
	public void setVendor(String p_vendor) { vendor = p_vendor; }
	public void setPrice(String p_price) { price = p_price; }
	
	public void setExtended (boolean extended) { is_extended = extended; }
	
	/**
	 * Puts the bundled placeholder, scaled to 36x36 pixels, in the icon field, so later getIcon
	 * calls return it without fetching.
	 */
	public void setNoIcon () {
		icon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.no_icon), 36, 36, true);
	}
	
	public boolean isPackageInstalled() {return is_installed;}
	public boolean isLastVersion() {return is_last_version;}
	public boolean isExtended() {return is_extended;}
	
	/**
	 * A null argument falls back to the context given at construction. Scans installed packages
	 * from the end and stops at the first matching package name; when none matches, is_installed
	 * is false while version_name and is_last_version keep their earlier values.
	 */
	public void checkInstallation(Context c) {
		if (c == null) c = mContext;
        ContextWrapper cx = new ContextWrapper(c);
        PackageManager packageManager = cx.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        is_installed = false;
        int i = packages.size() - 1;
        while (i >= 0) {
            if (packages.get(i).packageName.equals(package_name)) {
                is_installed = true;
                version_name = packages.get(i).versionName;
                if (remote_version_name != null) is_last_version = remote_version_name.equals(version_name);
                else is_last_version = true;
                break;
            }
            i -= 1;
        }
	}
	
	public boolean fillRemoteFields () {
		boolean done = true;
		// " | " in the name is reduced to a single space before the name is passed to telretra
		// together with the package name.
		if(telretra.getPackageInfo(name.replace(" | ", " "),package_name))
		{
			name = telretra.getName();
			vendor = telretra.getVendor().replace("&amp;", "&");
			rate = telretra.getRate();
			price = telretra.getPrice();
			remote_version_name = telretra.getVersionName();
			// Starts false so an uninstalled package (version_name null) is never reported as
			// current; for example, installed "1.2" against remote "1.3" gives false, and fillView
			// shows "Update".
			is_last_version = false;
			if (version_name != null) is_last_version = version_name.equals(remote_version_name);
			setIcon_url(telretra.getIconURL());
			is_extended = true;
		}
		else if(torvibex.getPackageInfo(package_name))
		{
			name = torvibex.getName();
			vendor = torvibex.getVendor().replace("&amp;", "&");
			rate = torvibex.getRate();
			price = torvibex.getPrice();
			remote_version_name = torvibex.getVersionName();
			is_last_version = false;
			if (version_name != null) is_last_version = version_name.equals(remote_version_name);
			setIcon_url(torvibex.getIconURL());
			is_extended = true;
		}
		else 
		{
			// Neither source answered; the false return tells the caller nothing was filled.
			write_state = true;
			done = false;
		}
		return done;
	}	
	
	public void fillView (View v) {
		
		ProgressBar pb = (ProgressBar) v.findViewById (R.id.mini_pbar);		
		ImageView iv = (ImageView) v.findViewById(R.id.image);
		// Without a cached icon the row shows the progress bar, so the icon has to be set through
		// getIcon or setNoIcon before the row shows an image.
		if (icon != null) 
		{
			pb.setVisibility(View.GONE);
			iv.setVisibility(View.VISIBLE);
			iv.setImageBitmap(icon);
		}
		else
		{
			pb.setVisibility(View.VISIBLE);
			iv.setVisibility(View.GONE);
		}
        TextView t = (TextView) v.findViewById(R.id.title);
        t.setSingleLine(true);
        t.setHorizontalFadingEdgeEnabled(true);
        t.setText(getName());
        
        TextView owner = (TextView) v.findViewById(R.id.owner);
        owner.setText(getVendor());
        
        TextView tvInstalled = (TextView) v.findViewById(R.id.tvInstalled);
        
        // Installed and current shows "Installed", installed but older shows "Update" in orange,
        // not installed shows the price, or else "Install" once a lookup was attempted; otherwise
        // the label is left unchanged.
        if (isPackageInstalled())
        {
        	if (isLastVersion()) tvInstalled.setText("Installed");
        	else 
        	{
        		tvInstalled.setTextColor(Color.rgb(255, 150, 0)); //Orange
        		tvInstalled.setText("Update");
        	}
        }
        else
        {
        	if (getPrice() != null) tvInstalled.setText(getPrice());
        	else if (write_state || is_extended) tvInstalled.setText("Install");
        }
        
        RatingBar small_rBar = (RatingBar) v.findViewById(R.id.small_ratingbar);
        small_rBar.setIsIndicator(true);
        small_rBar.setNumStars(5);
        // Five stars over a maximum of 500 give 100 progress units per star; setRating takes the
        // raw rate, so a rate of 3.5 fills three and a half stars.
        small_rBar.setMax(500);
        small_rBar.setRating((float) getRate());
        
	}
	public String getIcon_url() {
		return icon_url;
	}
	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}

}
