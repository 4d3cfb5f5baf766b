package fr.belrebex.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class ShareUtils {
	
	@SuppressWarnings("deprecation")
	public static void shareOnFacebook(Activity activity, String gplaypkgname, String text) {
		
	    try {
	    	/*
	    	 * WARNING!!!
	    	 * 
	    	 * This component and package name 
	    	 * should match active Facebook version
	    	 * 
	    	 */
	        Intent shareIntent = new Intent();       
	        // Explicit component targeting means no chooser is shown. If this activity is missing
	        // or renamed in the installed Facebook app, startActivity throws and the web fallback
	        // below runs.
	        shareIntent.setClassName("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");  
	        shareIntent.setAction(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        // Only the store link is shared here; the text argument is used only by the web
	        // fallback.
	        shareIntent.putExtra(Intent.EXTRA_TEXT, getPlayStoreUrl(gplaypkgname));
	        activity.startActivity(shareIntent);
	    } catch (Exception ex) {
	        // If the native Facebook app could not be started,
	        // open the mobile web sharer instead
	        try {
	        	// Both values are URL-encoded so that characters like '&', '?' or spaces in the
	        	// text cannot break the query string.
	        	String drop_link = "https://m.facebook.com/sharer.php"
					        		+ "?u=" + URLEncoder.encode(getPlayStoreUrl(gplaypkgname), "UTF-8")
	        						+ "&t=" + URLEncoder.encode(text, "UTF-8");
	        	
	        	Uri u = Uri.parse(drop_link);
	        	
	        	Intent i = new Intent(Intent.ACTION_VIEW, u);
	        	
		        // NEW_TASK lets the browser open in its own task rather than on top of this
		        // activity's stack.
		        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        
		        activity.startActivity(i);	
				
			} catch (UnsupportedEncodingException e) {
				
				// UTF-8 is always supported, so this is not expected to happen; it only satisfies
				// the checked exception.
				throw new RuntimeException(e);
			}
	    }
	}
	
	/*
	 * Return the most appropriate store page
	 * 
	 * "Amazon" opens the Amazon Market App Store
	 * By default, the Google Play Store is opened
	 */
	public static String getStoreUrl() {
		
		String url;
		
		// Any store type other than Amazon, including ones added later, falls through to the
		// Google Play developer page.
		switch(Store.current) {
		
		case Amazon:
		
			// URL to Amazon Market App Store
			url = "http://www.amazon.com/gp/mas/dl/android"
				+ "?p=" + "com.example.guitar"
				+ "&showAll=1";
			return url;

		default:
			
			// URL to Google Play Market App Store
			url = "https://play.google.com/store/apps/developer"
				+ "?id=ExampleStudio";
			return url;
		}
	}
	
	/*
	 * Return the most appropriate 
	 * store page for given application
	 */
	public static String getPlayStoreUrl(String gplaypkgname) {
		
		// The device language (for example "fr") is passed as hl so the store page opens in the
		// user's language.
		String language = Locale.getDefault().getLanguage();
		
		String url;
		
		// A null package name gives the developer page instead of a single app's details page.
		if (gplaypkgname != null) {
			
			// URL to google play
			url = "https://play.google.com/store/apps/details"
				+ "?hl=" + language
				+ "&id=" + gplaypkgname;
			return url;
		}
		
		// URL to google play
		url = "https://play.google.com/store/apps/developer"
			+ "?hl=" + language
			+ "&id=" + "ExampleStudio";
		return url;
	}

}
