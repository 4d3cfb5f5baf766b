package fr.belrebex.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import fr.belrebex.lib.AppResources.StringRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The information page activity class.
 */
public class InfoActivity extends Activity {
  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Show the title in the action bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      ActionBar b = getActionBar();
      if (b != null) {
        b.setDisplayShowTitleEnabled(true);
      }
    }

    // Keep BlackBerry devices in portrait mode.
    if (Store.current == Store.Type.BlackBerry) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    final String infoPath = getInfoPath();

    // Create the web view
    WebView view = new WebView(this);
    setContentView(view);

    // Configure the web view
    view.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    view.getSettings().setJavaScriptEnabled(true);
    // Exposes the @JavascriptInterface methods of this activity to page scripts as the object
    // "Activity". JavaScript must be enabled first for the pages to call them.
    view.addJavascriptInterface(this, "Activity"); // NON-NLS

    // Configure the web client
    view.setWebViewClient(new WebViewClient() {
      @Override
      public void onLoadResource (WebView view, String url) {
        // The placeholder-filled page is loaded under this base URL, so the web view reports a
        // resource load for it. That load is swapped for the page again, so relative links and
        // assets under info/ resolve against the asset folder.
        if (url.equals("file:///android_asset/info/")) { // NON-NLS
          // Replace the first URL loaded by the web view
          String page = loadInfoPage(infoPath, buildPlaceholders());
          view.loadDataWithBaseURL(url, page, "text/html", "UTF-8", infoPath); // NON-NLS
        } else {
          super.onLoadResource(view, url);
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading (WebView view, String url) {
        // Links inside the bundled info folder stay in this web view. Every other URL is handled
        // here, and true is always returned, so the web view never navigates on its own.
        if (url.startsWith("file:///android_asset/info/")) { // NON-NLS
          view.loadUrl(url);
        } else if (url.equals("changelog:")) { // NON-NLS
          view.loadData(buildChangeLog(),"text/html", "UTF-8"); // NON-NLS
        } else if (Store.current == Store.Type.Fuhu
          && url.startsWith("mailto:")) { // NON-NLS
          String error = getString(StringRes.please_send_email)
                       + " support@vendor.example"; // NON-NLS
          Toast.makeText(InfoActivity.this, error, Toast.LENGTH_LONG).show();
        } else {
          // Any other scheme goes to an external app. If no activity handles it,
          // the page stays as it is.
          try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          } catch (ActivityNotFoundException e) {
          }
        }
        return true;
      }
    });

    // Load the first page
    String page = loadInfoPage(infoPath, buildPlaceholders());
    view.loadDataWithBaseURL("file:///android_asset/info/", page, // NON-NLS
                             "text/html", "UTF-8", infoPath); // NON-NLS

    AppUtils.setupActionBar(this, 0);
  }

  @Override
  protected Dialog onCreateDialog (int id) {
    // Only id 1 is built here, as a message-only dialog with an OK button that just dismisses it.
    if (id == 1) {
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setIcon(android.R.drawable.ic_dialog_info);
      builder.setTitle(StringRes.translate);
      builder.setMessage(getResources().getString(
        StringRes.contribute_translation_question)
        + "\n" + getResources().getString(StringRes.please_send_email) // NON-NLS
        + " support@vendor.example"); //$NON-NLS-1$
      builder.setPositiveButton(android.R.string.ok, null);
      return builder.create();
    } else {
      return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Gets the information page file path.
   * @return the information page file path
   */
  private String getInfoPath () {
    // Get the information page in the user's language
    String language = Locale.getDefault().getLanguage();
    // The file name uses only the language code, so "fr_CA" and "fr_FR" both map to info-fr.html.
    String infoPath = "info/info-" + language + ".html"; // NON-NLS
    // Opening the asset only probes that a translation exists, and the returned stream is closed
    // at once. Any IOException falls back to the default page.
    try {
      getAssets().open(infoPath).close();
    } catch (IOException ioe) {
      infoPath = "info/info.html"; // NON-NLS
    }
    return infoPath;
  }

  /**
   * Builds the placeholder values.
   * @return a list of placeholder keys and values
   */
  private Map<CharSequence, CharSequence> buildPlaceholders() {
    // With an empty raw value, the licensee placeholder is replaced by an empty string. A
    // non-empty value would give only the label, without the value.
    String licenseeRawValue = ""; // NON-NLS

    // Format the licensee
    String licensee = licenseeRawValue;
    if (licensee.length() > 0) {
      licensee = "<br>Licensee: "; // NON-NLS
    }

    // Format the contributors
    String contributors = getString(StringRes.contributors);
    if (contributors.length() > 0) {
      contributors = "<br>Contributors: " + contributors; // NON-NLS
    }

    // Format the translator name
    String translatorName = getString(StringRes.translator_name);
    if (translatorName.length() > 0) {
      translatorName
        = "<br>Translator (" // NON-NLS
        + Locale.getDefault().getDisplayLanguage(Locale.ENGLISH) + "): " // NON-NLS
        + translatorName; // NON-NLS
    }

    // Get app name and identifier
    String appName = AppUtils.getAppName(this).toString();
    // "My App Lite" becomes "my-app-lite". The "_full" keys below strip the lite suffix from this
    // id, and " Lite" from the name.
    String appId = appName.replace(' ', '-').toLowerCase(Locale.US);

    // Build the placeholders
    Map<CharSequence, CharSequence> placeholders
      = new HashMap<CharSequence, CharSequence>();
    placeholders.put("[app_id]", appId); // NON-NLS
    placeholders.put("[app_id_full]", appId.replace("-lite", "")); // NON-NLS
    placeholders.put("[app_name]", appName); // NON-NLS
    placeholders.put("[app_name_full]", appName.replace(" Lite", "")); // NON-NLS
    placeholders.put("[contributors]", contributors);
    placeholders.put("[distributor]", "<br>Distributor: " // NON-NLS
      + Store.current.name());
    placeholders.put("[licensee]", licensee); // NON-NLS
    placeholders.put("[quote]", pickQuote()); // NON-NLS
    placeholders.put("[translator]", translatorName); // NON-NLS
    placeholders.put("[version_name]", AppUtils.getVersionName(this)); // NON-NLS
    placeholders.put("[version_code]", String.valueOf(AppUtils.getVersionCode(this)));
    placeholders.put("[year]", //$NON-NLS-1$
      String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
    return placeholders;
  }

  /**
   * Load the requested information page and replaces the place holders by
   * their values.
   * @param infoPath the information page file path
   * @param placeholders a map containing the place holders and their values
   * @return the page as a string
   */
  private String loadInfoPage (String infoPath,
                               Map<CharSequence, CharSequence> placeholders) {
    try {
      StringBuilder b = new StringBuilder();
      BufferedReader r = new BufferedReader(new InputStreamReader(getAssets()
        .open(infoPath), "UTF-8")); // NON-NLS
      String line;
      while ((line = r.readLine()) != null) {
        // Replace the tags by the computed values
        for (Map.Entry<CharSequence, CharSequence> e : placeholders.entrySet()) {
          line = line.replace(e.getKey(), e.getValue());
        }
        b.append(line);
        b.append("\n"); // NON-NLS
      }
      r.close();
      return b.toString();
    } catch (IOException e) {
      // A missing or unreadable info page aborts page creation instead of showing partial content.
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds the change log page from the raw resource.
   * <p>Blank lines are ignored.</p>
   * <p>A line consisting only in numbers separated with dots is interpreted
   * as the version number.</p>
   * <p>Everything else is seen as the content of the &lt;li&gt; tag.</p>
   * @return the change log page content
   */
  private String buildChangeLog() {
    // Read the raw change log resource
    InputStream in = getResources().openRawResource(
      AppResources.MiscRes.change_log);
    // No charset is given, so the raw resource is decoded with the platform default charset.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1024);

    // Build the result as HTML code
    StringBuilder builder = new StringBuilder();
    builder.append("<html><head><meta charset=\"utf-8\"/></head><body>"); // NON-NLS
    builder.append("<center><b>"); // NON-NLS
    builder.append(AppUtils.getAppName(this));
    builder.append("</b></center>"); // NON-NLS
    boolean first = true;
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        if (line.length() == 0) {
          // Ignore blank lines
        } else if (line.matches("[0-9]+(\\.[0-9]+)*")) { // NON-NLS
          // This is a version number
          if (first) {
            // Nothing to close before the first non-blank line
            first = false;
          } else {
            // Close the list before adding the version number
            builder.append("</ul>"); // NON-NLS
          }
          builder.append("<b>"); // NON-NLS
          builder.append(line);
          builder.append("</b><br><ul>\n"); // NON-NLS
        } else {
          builder.append("<li>"); // NON-NLS
          builder.append(line);
          builder.append("</li>\n"); // NON-NLS
          first = false;
        }
      }
      reader.close();
      // The last <ul> is never closed explicitly. The HTML parser tolerates this.
      builder.append("</body></html>"); // NON-NLS
    } catch (IOException ioe) {
      // A read error is shown inside the page, and the closing body and html tags are then
      // skipped.
      builder.append("<p><i>"); // NON-NLS
      builder.append(ioe);
      builder.append("</i></p>"); // NON-NLS
    }
    return builder.toString();
  }

  /**
   * Picks a random quote.
   * @return the selected quote
   */
  private String pickQuote() {
    String[] quotes = getResources().getStringArray(AppResources.ArrayRes.quotes);
    // Fewer than three entries yields an empty quote instead of a pick. The check needs at least
    // one quote and author pair, but it does not by itself make an odd length in-bounds.
    if (quotes.length < 3) {
      return "";
    }
    // Pick a random quote and author pair
    int index = (int)(Math.random() * quotes.length / 2) * 2;
    return "\u201c" + quotes[index] + "\u201d" //NON-NLS
      + "<br>\u2212 " //NON-NLS
      + quotes[index + 1];
  }

  /**
   * Gets the package name of one of our application.
   * @param key one of "jimi-guitar", "jimi-guitar-lite", "jimi-tutor",
   * "jimi-tutor-lite", "cozmic-zoom", "cozmic-zoom-lite" or "star-words"
   * @return the package name of the selected application,
   * <code>null</code> if the key is unknown
   */
  private String getStorePackageName(String key) {
    String packageName;
    if ("jimi-guitar".equals(key)) { //$NON-NLS-1$
      packageName = "fr.belrebex.jimi.guitar"; //$NON-NLS-1$
    } else if ("jimi-guitar-lite".equals(key)) { //$NON-NLS-1$
      packageName = "fr.belrebex.jimi.guitar.lite"; //$NON-NLS-1$
    } else if ("jimi-tutor".equals(key)) { //$NON-NLS-1$
      packageName = "fr.belrebex.jimi.tabs"; //$NON-NLS-1$
    } else if ("jimi-tutor-lite".equals(key)) { //$NON-NLS-1$
      packageName = "fr.belrebex.jimi.tabs.lite"; //$NON-NLS-1$
    } else if ("cozmic-zoom".equals(key)) { //$NON-NLS-1$
      packageName = "fr.belrebex.cozmic_zoom.full"; //$NON-NLS-1$
    } else if ("cozmic-zoom-lite".equals(key)) { //$NON-NLS-1$
      packageName = "fr.belrebex.cozmic_zoom.lite"; //$NON-NLS-1$
    } else if ("star-words".equals(key)) { //$NON-NLS-1$
      packageName = "fr.belrebex.scroll_words"; //$NON-NLS-1$
    } else {
      packageName = null;
    }

    return packageName;
  }

  /**
   * Tells if an application is allowed in a given store.
   * @param store a store
   * @param packageName an application package name
   * @return <code>true</code> if the application is allowed in the
   * store, <code>false</code> otherwise
   */
  private static boolean isAllowedInStore (Store.Type store,
                                           String packageName) {
    // Google allows any package, and stores not listed allow none. Note that
    // "fr.belrebex.cozmic_zoom" is checked here, while the key map produces
    // "fr.belrebex.cozmic_zoom.full".
    switch (store) {
      case Google: return true;
      case Opera:
        return "fr.belrebex.jimi.guitar".equals(packageName) //$NON-NLS-1$
          || "fr.belrebex.jimi.guitar.lite".equals(packageName); //$NON-NLS-1$
      case Samsung: return ("fr.belrebex.jimi.guitar".equals(packageName) //$NON-NLS-1$
        || "fr.belrebex.jimi.guitar.lite".equals(packageName) //$NON-NLS-1$
        || "fr.belrebex.jimi.tabs".equals(packageName) //$NON-NLS-1$
        || "fr.belrebex.cozmic_zoom".equals(packageName) //$NON-NLS-1$
        || "fr.belrebex.cozmic_zoom.lite".equals(packageName)); //$NON-NLS-1$
      default: return false;
    }
  }

  /**
   * Shares the page on Facebook.
   * @param key the application key
   * @param link the link to attach to the message
   */
  @JavascriptInterface
  public void facebookShare(String key, String link) {
    // An unknown key gives a null package name, which is passed through as is.
    String packageName = getStorePackageName(key);
    ShareUtils.shareOnFacebook(this, packageName, link);
  }

  /**
   * Jumps to the page of one of our applications in the store. If the key is
   * unknown, goes to the store.
   * @param key one of "jimi-guitar", "jimi-guitar-lite", "jimi-tutor",
   * "jimi-tutor-lite", "cozmic-zoom", "cozmic-zoom-lite" or "star-words"
   */
  @JavascriptInterface
  public void market(String key) {
    // An unknown key gives null, which opens the publisher or store page.
    String packageName = getStorePackageName(key);
    market(this, packageName);
  }

  /**
   * Jumps to the page of one of our applications in the store. If
   * <code>null</code>, goes to the store.
   * @param context the caller activity context
   * @param packageName an application package name, or <code>null</code>
   * to jump to the store
   */
  public static void market(Context context, String packageName) {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    // NEW_TASK is needed because the context may not be an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      switch (Store.current) {
        case Amazon:
          if (packageName != null) {
            intent.setData(Uri.parse("amzn://apps/android?p=" + packageName)); // NON-NLS
          } else {
            intent.setData(Uri.parse("amzn://apps/android?p=fr.belrebex.jimi.guitar&showAll=1")); // NON-NLS
          }
          context.startActivity(intent);
          break;

        case Fuhu:
          // Fuhu receives the request as a broadcast, which never throws
          // ActivityNotFoundException, so the fallback below does not apply to it.
          intent.setAction("com.fuhu.appzone.SHOWAPP"); // NON-NLS
          if (packageName != null) {
            intent.putExtra("id", packageName);
          } else {
            intent.putExtra("id", "fr.belrebex.jimi.guitar");
          }
          context.sendBroadcast(intent);
          break;

        case Mobiroo:
          // Without the stub app there is no launch intent: take the web fallback below.
          Intent stubIntent = context.getPackageManager().getLaunchIntentForPackage(
            "com.mobiroo.appexy99"); // NON-NLS
          if (stubIntent == null) {
            throw new ActivityNotFoundException();
          }
          context.startActivity(new Intent(stubIntent));
          break;

        case Opera:
          if (packageName != null && packageName.startsWith("fr.belrebex.jimi.guitar")) { // NON-NLS
            intent.setData(Uri.parse("http://apps.opera.com/jimi_guitar.html")); // NON-NLS
          } else {
            intent.setData(Uri.parse("market://search?q=pub:Belrebex")); // NON-NLS
          }
          context.startActivity(intent);
          break;

        case Samsung:
          // A null or disallowed package falls back to the seller page, so product links are built
          // only for listed apps.
          if (isAllowedInStore(Store.current, packageName)) {
            intent.setData(Uri.parse("samsungapps://ProductDetail/" + packageName)); // NON-NLS
          } else {
            intent.setData(Uri.parse("samsungapps://SellerDetail/vas3dzezh7")); // NON-NLS
          }
          context.startActivity(intent);
          break;

        case TStore:
          intent.setData(Uri.parse("http://tsto.re/"
            + ((packageName != null && packageName.startsWith("fr.belrebex.jimi.tabs")) ? "0000306671" : "0000306270"))); // NON-NLS
          context.startActivity(intent);
          break;

        case Verizon:
          intent.setData(Uri.parse((packageName != null && packageName.startsWith("fr.belrebex.jimi.tabs")) ? "vzw://ky/JimiTabs" : "vzw://ky/JimiGuitar")); // NON-NLS
          context.startActivity(intent);
          break;

        case Vodafone:
          intent.setData(Uri.parse("vfstore://article/id/12693901")); // NON-NLS
          // This replaces the flags set above with a combined set, and still includes NEW_TASK.
          intent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
          context.startActivity(intent);
          break;

        default:
          if (packageName == null) {
            intent.setData(Uri.parse("market://search?q=pub:Belrebex")); // NON-NLS
          } else {
            intent.setData(Uri.parse("market://details?id=" + packageName)); // NON-NLS
          }
          context.startActivity(intent);
          break;
      }
    } catch (ActivityNotFoundException e) {
      // Samsung devices often lack the store app, so that failure is expected and not reported.
      if (Store.current != Store.Type.Samsung) {
        CrashReporter.reportException(e);
      }

      // Open a website instead
      switch (Store.current) {
        case BlackBerry:
          intent.setData(Uri.parse("http://appworld.blackberry.com/webstore/vendor/27992/")); // NON-NLS
          context.startActivity(intent);
          break;

        case LG:
          intent.setData(Uri.parse("http://www.lgworld.com/")); // NON-NLS
          context.startActivity(intent);
          break;

        case Samsung:
          intent.setData(Uri.parse("http://apps.samsung.com/venus/topApps/getSellerList.as?sellerId=vas3dzezh7")); // NON-NLS
          context.startActivity(intent);
          break;

        case SlideMe:
          intent.setData(Uri.parse("http://m.slideme.org/user/belrebex")); // NON-NLS
          context.startActivity(intent);
          break;

        case Vodafone:
          intent.setData(Uri.parse("http://shop.sp.vodafone.com/nmbs_PRD/vfstore/article/id/12693901")); // NON-NLS
          context.startActivity(intent);
          break;

        default:
          if (packageName == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Belrebex")); // NON-NLS
          } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)); // NON-NLS
          }
          context.startActivity(intent);
          break;
      }
    }
  }

  /**
   * Recommends the app to a friend.
   * @param title the message title
   */
  @JavascriptInterface
  public void recommend(String title) {
    final String text = getResources().getString(StringRes.recommend_text)
      + "\n" + title + "\n" + ShareUtils.getStoreUrl(); // NON-NLS

    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain"); // NON-NLS
    intent.putExtra(Intent.EXTRA_SUBJECT, title);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    startActivity(Intent.createChooser(intent, getString(StringRes.recommend)));
  }

  /**
   * Sends the log file to the support address.
   */
  @JavascriptInterface
  public void sendReport() {
    File logFile = CrashReporter.getLogFile(this);
    AppUtils.sendEmail(this, "support@vendor.example", String.format("%s %s support", // NON-NLS
      AppUtils.getAppName(this), AppUtils.getVersionName(this)), "",
      logFile, 1);
  }

  /**
   * Shows the translation contribution dialog.
   */
  @JavascriptInterface
  public void translate() {
    // Id 1 matches the translation dialog created in onCreateDialog.
    showDialog(1);
  }

  /**
   * Tweets the page.
   * @param name the message name
   */
  @JavascriptInterface
  public void tweet(String name) {
    AppUtils.tweet(this, getResources().getString(StringRes.recommend_text)
      + " " + name + " #Android", ShareUtils.getStoreUrl()); // NON-NLS
  }
}
