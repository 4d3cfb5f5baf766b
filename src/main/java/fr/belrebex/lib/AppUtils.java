/*
 * Static helpers for the app's screens: reading app metadata and a formatted changelog, building
 * an about dialog, finding translated locales, deriving a device hash, launching email, share and
 * tweet intents, and checking the network, action bar, WebView and bitmap settings. The methods
 * are independent and keep no state between calls. Most take a Context or Activity and query the
 * PackageManager, Resources or a system service directly. Several methods branch on
 * Build.VERSION.SDK_INT, so calls missing on older releases are either skipped or made by
 * reflection.
 */
package fr.belrebex.lib;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AppUtils {

	static final Set<String> emulatorNames = new HashSet<String>(Arrays.asList(
		"Emulator",
		"KFJWAE",
		"WFJWAE",
		"google_sdk",
		"sdk"
	));

	/**
	 * Looks up this app's own ApplicationInfo and returns its label, or null if the package lookup
	 * fails.
	 */
	public static CharSequence getAppName(Context context) {
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		try {
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Turns a plain-text changelog into styled text. Blank lines are dropped and each other line
	 * is trimmed before it is classified. The stream is read but not closed here, so the caller
	 * keeps ownership of it.
	 */
	public static Spanned readChangelog(InputStream inputStream) {
		String newLine   = "<br>\n";
		String bullet    = "\u2022 ";
		String breakLine = "<br>";
		String boldTag   = "<b>";
		String boldClose = "</b>";
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 1024);
		StringBuilder sb = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() != 0) {
					// Version numbers become bold headings, other lines become bullet points
					if (line.matches("[0-9]+(\\.[0-9]+)*")) {
						// For example, "1.2.3" becomes "<br><b>1.2.3</b><br>\n", while "Fixed
						// crash" becomes "• Fixed crash<br>\n". A bare "10" also counts as a
						// version, but "1.2a" does not.
						sb.append(breakLine).append(boldTag).append(line).append(boldClose).append(newLine);
					} else
						sb.append(bullet).append(line).append(newLine);
				}
			}
		} catch (IOException e) {
			// A read failure does not abort the method: the exception text is appended, and
			// everything read so far is still returned.
			sb.append(breakLine).append(e);
		}
		
		return Html.fromHtml(sb.toString());
	}
	
	/**
	 * Builds an info dialog with an OK button that dismisses it. The text sits inside a
	 * ScrollView, so long content scrolls instead of being clipped. The dialog is created but not
	 * shown.
	 */
	public static Dialog createAboutDialog(Context context, CharSequence text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(AppResources.StringRes.about);
		builder.setPositiveButton(android.R.string.ok, null);
		
		TextView textView = new TextView(context);
		textView.setId(AppResources.IdRes.about_text);
		textView.setText(text);
		// Links in the text are clickable for every store type except one.
		if (Store.current != Store.Type.ToysRUs)
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		// The padding is in raw pixels, not dp.
		textView.setPadding(8, 8, 8, 8);
		textView.setTextColor(Color.LTGRAY);
		textView.setBackgroundColor(Color.BLACK);
		
		final ScrollView scrollView = new ScrollView(context);
		scrollView.addView(textView);
		builder.setView(scrollView);
		
		return builder.create();
	}
	
	public static View getContentView(Activity activity) {
		return activity.getWindow().getDecorView().findViewById(android.R.id.content);
	}
	
	/**
	 * Returns the bare language codes whose translation of stringId differs from the default
	 * resources. For example, if the default holds "English" and values-fr holds "Français", "fr"
	 * is included, while a language without its own string falls back to the default and is left
	 * out.
	 */
	public static String[] getSupportedLocales(Activity activity, int stringId) {
		Set<String> locales = new HashSet<String>();
		Resources appRes = activity.getResources();
		AssetManager assets = appRes.getAssets();
		Configuration configuration = new Configuration(appRes.getConfiguration());
		DisplayMetrics metrics = appRes.getDisplayMetrics();
		Locale useLocale = configuration.locale;
		// An empty locale makes the resources resolve to the unqualified default values.
		configuration.locale = new Locale("");
		String defaultAnswer = new Resources(assets, metrics, configuration).getString(stringId);
		for (String localeName: assets.getLocales()) {
			// Only names of at most two characters are tested, so region-qualified entries are
			// skipped.
			if (localeName.length() <= 2) {
				configuration.locale = new Locale(localeName);
				String answer = new Resources(assets, metrics, configuration).getString(stringId);
				if (  !defaultAnswer.equals(answer) )
					locales.add(localeName);
			}
		}
		// Building a Resources object applies its configuration to the shared AssetManager, so one
		// is built with the original locale to restore the assets' state after the loop.
		configuration.locale = useLocale;
		new Resources(assets, metrics, configuration);
		String[] result = new String[locales.size()];
		locales.toArray(result);
		return result;
	}

	/**
	 * Combines the Android ID, IMEI and SIM serial into one long by XOR, starting from a fixed
	 * seed.
	 */
	public static long getDeviceHash(Context context) {
		long hash = 0x642953b5dd7c88a1L;
		
		// Android ID
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// The ID is parsed as hexadecimal, and longValue keeps the low 64 bits. For example,
			// "ff" XORs in 255. A null or non-hex ID throws, and the catch then falls back to the
			// string hash.
			hash ^= new BigInteger(androidId, 16).longValue();
		} catch (Exception e) {
			if (androidId != null)
				hash ^= androidId.hashCode();
		}

		TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		
		// IMEI (International Mobile Equipment Identity)
		String imei = tm.getDeviceId();
		// A missing identifier contributes 0, leaving the hash unchanged.
		hash ^= ( imei == null ? 0 : ( imei.hashCode() << 32 ) );
		
		// SIM serial
		String simSerial = tm.getSimSerialNumber();
		hash ^= ( simSerial == null ? 0 : simSerial.hashCode() );
		
		return hash;
	}

	/**
	 * The app's own package should always resolve, so a lookup failure is rethrown unchecked
	 * instead of being returned.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Opens a chooser of email apps with the recipient, subject, body and an optional file
	 * attachment. The result comes back to the activity under requestId.
	 */
	public static void sendEmail(Activity activity, String address, String subject, String body, File attachment, int requestId) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (attachment != null)
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
		boolean sent = false;
		// The chooser is launched only when at least one activity handles message/rfc822. If none
		// does, or if launching throws, a toast asks the user to write to the address instead.
		if ( activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0 ) {
			try {
				activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(AppResources.StringRes.email)), requestId);
				sent = true;
			} catch (Exception e) {
			}
		}
		if (!sent)
			Toast.makeText(activity, activity.getResources().getString(AppResources.StringRes.please_send_email) + " " + address, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shares text only through email and SMS apps. Each app is found by a SENDTO query and given a
	 * copy of the plain-text ACTION_SEND intent aimed at its component.
	 */
	public static void shareText(Context context, String title, String subject, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		Set<String> packageNames = new HashSet<String>();
		// Seeding the set excludes that package, and the set also removes apps that answer both
		// queries.
		packageNames.add("com.android.fallback");
		List<Intent> intents = new ArrayList<Intent>();
		
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
		for (ResolveInfo resInfo: context.getPackageManager().queryIntentActivities(emailIntent, 0)) {
			String packageName = resInfo.activityInfo.packageName;
			if ( packageNames.contains(packageName) )
				continue;
			packageNames.add(packageName);
			Intent intent = new Intent(shareIntent);
			intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
			intent.setPackage(packageName);
			intents.add(intent);
		}
		
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		smsIntent.setData(Uri.parse("sms:"));
		for (ResolveInfo resInfo: context.getPackageManager().queryIntentActivities(smsIntent, 0)) {
			String packageName = resInfo.activityInfo.packageName;
			if ( packageNames.contains(packageName) )
				continue;
			packageNames.add(packageName);
			Intent intent = new Intent(shareIntent);
			intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
			intent.setPackage(packageName);
			intents.add(intent);
		}
		
		if (intents.size() > 0) {
			// The chooser takes one intent as its main target and the rest as initial intents, so
			// it lists exactly the collected apps. For example, with two email apps and one SMS
			// app, the SMS intent is the main target. When nothing is found, a chooser over every
			// plain-text share target is used.
			Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), title);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[] {}));
			context.startActivity(chooserIntent);
		} else
			context.startActivity(Intent.createChooser(shareIntent, title));
	}
	
	/**
	 * Shares title plus url with installed Twitter clients only. Any other share handler is
	 * filtered out.
	 */
	public static void tweet(Context context, String title, String url) {
		String[] twitterPrefixes = {
			"com.handmark.tweetcaster",
			"com.twidroid",
			"com.hootsuite.droid",
			"com.levelup.touiteur",
			"com.seesmic",
			"jp.r246.twicca",
			"com.alphascope",
			"com.dotsandlines.carbon",
			"com.echofon",
			"com.jv.falcon",
			"net.janesoft.janetter.android",
			"com.thedeck.android",
		};
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, title + (url == null ? "" : " " + url));
		
		List<Intent> intents = new ArrayList<Intent>();
		for (ResolveInfo resInfo: context.getPackageManager().queryIntentActivities(shareIntent, 0)) {
			String packageName = resInfo.activityInfo.packageName;
			boolean supported = false;
			// A handler counts as a client if its package name contains "twitter" or "tweet", or
			// starts with one of the prefixes above.
			if (packageName.contains("twitter") || packageName.contains("tweet"))
				supported = true;
			else {
				for (String prefix: twitterPrefixes) {
					if (packageName.startsWith(prefix)) {
						supported = true;
						break;
					}
				}
			}
			if (!supported)
				continue;
			Intent intent = new Intent(shareIntent);
			intent.setComponent(new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name));
			intent.setPackage(packageName);
			intents.add(intent);
		}
		
		if (intents.size() > 0) {
			Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), "Tweet");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[] {}));
			context.startActivity(chooserIntent);
		} else {
			// No Twitter client installed: fall back to the web intent
			try {
				// Both parameters are URL-encoded. UTF-8 is always available, so the encoding
				// exception is only rethrown unchecked.
				String urlString = url == null ?
					String.format("https://twitter.com/intent/tweet?text=%s", URLEncoder.encode(title, "UTF-8")) :
					String.format("https://twitter.com/intent/tweet?text=%s&url=%s", URLEncoder.encode(title, "UTF-8"), URLEncoder.encode(url, "UTF-8"));
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, and that exception is
	 * turned into false.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	public static boolean isGenericBrand() {
		return Build.BRAND.startsWith("generic");
	}
	
	/**
	 * Returns false with no connected network. Wi-Fi counts as fast. On mobile, the 3G-class and
	 * LTE subtypes count as fast and the 2G ones do not. Any other connection type returns false.
	 */
	public static boolean isFastNetwork(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return true;
			case ConnectivityManager.TYPE_MOBILE:
				// Every branch of this inner switch returns, so the missing break cannot fall
				// through into the outer default.
				switch (info.getSubtype()) {
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_UMTS:
					return true;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					return false;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					return false;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					return false;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return false;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					return false;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default:
					return false;
				}
			default:
				return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setupActionBar(Activity activity, int title) {
		// Below API 11 there is no action bar API, so the method does nothing. An activity without
		// an action bar is also left untouched.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return;
		ActionBar actionBar = activity.getActionBar();
		if (actionBar == null)
			return;
		// This shows the Up affordance while hiding the home icon and logo, leaving only the
		// title.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		// -1 shows a blank title, 0 keeps the current one
		if (title == -1)
			actionBar.setTitle(" ");
		else if (title != 0)
			actionBar.setTitle(title);
	}
	
	/**
	 * Makes the dialog swallow the search key. The down and up events of a first press both have a
	 * repeat count of 0, so both are consumed. Held-key repeats and all other keys pass through.
	 */
	public static void suppressSearchKey(AlertDialog.Builder builder) {
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
	}
	
	public static void setPluginsEnabled(WebSettings webSettings, boolean flag) {
		// Before API 8, setPluginState is unavailable, so the boolean setter is called by
		// reflection. Any reflection failure is rethrown unchecked.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			try {
				Method method = WebSettings.class.getMethod("setPluginsEnabled", Boolean.TYPE);
				method.invoke(webSettings, flag);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else
			webSettings.setPluginState(flag ? WebSettings.PluginState.ON : WebSettings.PluginState.OFF);
	}

	/**
	 * Returns the bytes each pixel takes, so width × height × this value gives the pixel memory;
	 * for example, 100×100 in ARGB_8888 is 40000 bytes. Configs not listed return 0.
	 */
	public static int getBytesPerPixel(Bitmap.Config config) {
		switch (config) {
			case ARGB_8888:
				return 4;
			case RGB_565:
			case ARGB_4444:
				return 2;
			case ALPHA_8:
				return 1;
			default:
				return 0;
		}
	}

}
