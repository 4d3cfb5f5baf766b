/*
 * Turns description text with {label} or {label|n} markers into HTML links that call back into
 * Java through a JavaScript bridge named "z". When a link is clicked, a dialog lists search
 * engines for that term, and picking one opens a browser search. configure puts the bridge on a
 * WebView, formatInfoHtml builds the link markup, and open runs on the UI thread to fill and show
 * the dialog. A list click then calls launchSearch and buildSearchUrl. open stores the term in the
 * query field, and the click listener reads it later, so the two share state through that field.
 */
package fr.belrebex.cozmic_zoom;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import fr.belrebex.cozmic_zoom.lite.R;
import fr.belrebex.lib.CrashReporter;
import fr.belrebex.lib.Store;
import fr.belrebex.lib.StreamUtils;
import fr.belrebex.lib.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchDialog {

	/**
	 * toString supplies the text shown in the dialog list; constants without a label show their
	 * enum name instead.
	 */
	private enum SearchEngine {
		DavidDarling("Encyclopedia of Science"), FuturaSciences("Futura Sciences"), Web, HowStuffWorks("How Stuff Works"), Wikipedia, Wolfram("World of Science");

		private String label;

		private SearchEngine() {
			// no label
		}

		private SearchEngine(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label == null ? name() : label;
		}
	}

	private Activity activity;
	/**
	 * Set once at construction from the info language; open lists these unless it is asked for one
	 * result.
	 */
	private SearchEngine[] engines;
	private AlertDialog dialog;
	private boolean largeScreen;
	private String query;

	/**
	 * The WebView's context must be an Activity, because it is cast to one when the bridge is
	 * created. Returning true from the long-click listener consumes long presses so the default
	 * long-press handling does not run. The "z" bridge is added for every store type except one.
	 */
	public static void configure(WebView view) {
		view.setVerticalFadingEdgeEnabled(true);
		view.setScrollbarFadingEnabled(false);
		view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		view.getSettings().setDefaultFontSize(view.getContext().getResources().getInteger(R.integer.font_size));
		view.getSettings().setDefaultTextEncodingName("UTF-8");
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		view.getSettings().setSupportZoom(false);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		if (Store.current != Store.Type.ToysRUs) {
			view.addJavascriptInterface(new SearchDialog((Activity) view.getContext()), "z");
		}
		ViewUtils.setLayerType(view, View.LAYER_TYPE_SOFTWARE, null);
	}

	@TargetApi(android.os.Build.VERSION_CODES.GINGERBREAD)
	public SearchDialog(Activity activity) {
		this.activity = activity;
		engines = enginesFor(CozmicZoomActivity.getInfoLanguage(activity));
		largeScreen = (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_info);

		final ArrayAdapter<SearchEngine> adapter = new ArrayAdapter<SearchEngine>(activity, android.R.layout.select_dialog_item);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int position) {
				// Reads the query field at click time, so it uses the term from the most recent
				// open call.
				launchSearch(query, adapter.getItem(position));
			}
		});

		dialog = builder.create();
	}

	/**
	 * Turns "See {Mars|1} now" into "See <a onclick=\"z.open('Mars',1)\">Mars</a> now". A marker
	 * without "|n" passes 0. Text outside the markers is copied unchanged.
	 */
	public static String formatInfoHtml(Activity activity, String format, String description) {
		StringBuilder html = new StringBuilder(description.length());
		int positionLinkStart = description.indexOf('{');
		try {
			if (positionLinkStart >= 0) { // append the text before the first link
				html.append(description.substring(0, positionLinkStart));
			} else { // if no link, append the whole description
				html.append(description);
			}
			while (positionLinkStart >= 0) {
				int positionLinkEnd = description.indexOf('}', positionLinkStart + 1);
				int positionSeparator = StreamUtils.indexOfChar(description, '|', positionLinkStart + 1, positionLinkEnd);
				int maxResult = positionSeparator < 0 ? 0 : Integer.valueOf(description.substring(positionSeparator + 1, positionLinkEnd));
				String linkLabel;
				if (positionSeparator < 0) {
					linkLabel = description.substring(positionLinkStart + 1, positionLinkEnd);
				} else {
					linkLabel = description.substring(positionLinkStart + 1, positionSeparator);
				}
				html.append("<a onclick=\"z.open('");
				html.append(linkLabel);
				html.append("',");
				html.append(maxResult);
				html.append(")\">");
				html.append(linkLabel);
				html.append("</a>");
				positionLinkEnd++;
				positionLinkStart = description.indexOf('{', positionLinkEnd);
				if (positionLinkStart >= 0) { // append the text up to the next link
					html.append(description.substring(positionLinkEnd, positionLinkStart));
				} else { // if no more link, append the rest of the description
					html.append(description.substring(positionLinkEnd));
				}
			}
		} catch (StringIndexOutOfBoundsException e) { // non-matching '{' and '}', just stop parsing
			CrashReporter.reportException(e);
		}
		// The format string receives the info language first and the built HTML second.
		return String.format(format, CozmicZoomActivity.getInfoLanguage(activity), html);
	}

	@JavascriptInterface
	public void open(final String terms, final int maxResult) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				query = terms.replace('’', '\'');
				dialog.setTitle(terms);
				dialog.show();
				ArrayAdapter<SearchEngine> adapter = (ArrayAdapter<SearchEngine>) dialog.getListView().getAdapter();
				adapter.clear();
				if (maxResult == 1) {
					adapter.add(SearchEngine.Web);
					adapter.add(SearchEngine.Wikipedia);
				} else {
					for (int i = 0; i < engines.length; i++) {
						adapter.add(engines[i]);
					}
				}
			}
		});
	}

	private void launchSearch(final String query, final SearchEngine engine) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The search only opens when the package name is the full edition's; otherwise a
				// toast is shown instead.
				if (!"fr.belrebex.cozmic_zoom.full".equals(activity.getPackageName())) { // limit feature in lite version
					Toast.makeText(activity, R.string.feature_limited, Toast.LENGTH_LONG).show();
				} else {
					Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(buildSearchUrl(query, engine)));
					activity.startActivity(browse);
				}
			}
		});
	}

	private String buildSearchUrl(String query, SearchEngine engine) {
		String url;
		try {
			// Form-encodes the term, so spaces become '+'.
			query = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException ex) { // that should never happen
			throw new RuntimeException(ex);
		}
		switch (engine) {
		case FuturaSciences:
			url = "http://www.futura-sciences.com/magazines/sciences/recherche/?filtres[]=category:\"Dossier\"&filtres[]=category:\"Définition\"&q=" + query;
			break;
		case HowStuffWorks:
			url = "http://www.howstuffworks.com/search.php?terms=" + query;
			break;
		case Wikipedia: // mobile site unless the screen is extra large
			url = "http://" + CozmicZoomActivity.getInfoLanguage(activity) + (largeScreen ? "" : ".m") + ".wikipedia.org/w/?search=" + query;
			break;
		case DavidDarling:
			url = "https://www.google.com/search?output=googleabout&q=site:daviddarling.info/encyclopedia+" + query + "#ires";
			break;
		case Wolfram:
			url = "https://www.google.com/search?output=googleabout&q=site:scienceworld.wolfram.com+" + query + "#ires";
			break;
		case Web:
		default: // google is the default engine
			url = "https://www.google.com/search?output=googleabout&q=" + query + "#ires";
		}
		return url;
	}

	/**
	 * Web and Wikipedia always come first; English adds three more engines, French adds one, and
	 * every other language gets only those two.
	 */
	private static SearchEngine[] enginesFor(String language) {
		if ("en".equals(language)) {
			return new SearchEngine[] { SearchEngine.Web, SearchEngine.Wikipedia, SearchEngine.DavidDarling, SearchEngine.Wolfram, SearchEngine.HowStuffWorks };
		} else if ("fr".equals(language)) {
			return new SearchEngine[] { SearchEngine.Web, SearchEngine.Wikipedia, SearchEngine.FuturaSciences };
		} else {
			return new SearchEngine[] { SearchEngine.Web, SearchEngine.Wikipedia };
		}
	}
}
