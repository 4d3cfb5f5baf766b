/*
 * The zoom screen: a ZoomView filled from the zoom data (res/xml/zoom_data.xml), the swipe hint and
 * the distance text. A tap on a point with media opens ShowActivity, on a point with only text an
 * info dialog. Outside the full package the zoom is limited to the data's lite range.
 */
package fr.belrebex.cozmic_zoom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import fr.belrebex.cozmic_zoom.lite.R;
import fr.belrebex.lib.AppUtils;
import fr.belrebex.lib.InfoActivity;
import fr.belrebex.lib.StreamUtils;

/**
 * Registers itself as both listeners of its ZoomView. Distance changes then rewrite the distance
 * text through onScale, and taps on points go through onTap to ShowActivity or to an info dialog.
 */
public class CozmicZoomActivity extends Activity implements ZoomView.ScaleListener, ZoomView.TapListener {

	private ZoomView zoomView;
	private SwipeAnimationView swipeAnimationView;
	private TextView distanceText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With readAgain false, the defaults from the preferences XML are written only once. On
		// the first launch onResume finds a swipe direction to read, and a value the user changes
		// later is kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		setContentView(R.layout.zoom_layout);

		zoomView = (ZoomView) findViewById(R.id.zoom);
		swipeAnimationView = (SwipeAnimationView) findViewById(R.id.swipe);
		distanceText = (TextView) findViewById(R.id.distance);
		zoomView.setOnScaleListener(this);
		zoomView.setOnTapListener(this);

		// The data is loaded before the text is first filled, because loading ends by giving the
		// view its start distance. The onScale call then shows that distance before any gesture
		// happens.
		loadData(getResources().getXml(R.xml.zoom_data));
		onScale(zoomView.getCurrentImageId(), zoomView.getMeters());
	}

	/**
	 * Adds the images and their points of the zoom data, sets the lite range unless this is the
	 * full package, and sets the starting distance.
	 */
	private void loadData(XmlResourceParser parser) {
		// These stay 0 when the data has no zoom tag.
		float start = 0, liteMin = 0, liteMax = 0;
		// Holds the id of the latest image tag, so each point tag is attached to the image read
		// just before it. A point that comes before any image goes to id 0.
		int imageId = 0;
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				} else if (parser.getName().equals("zoom")) {
					// Float.parseFloat throws on a missing attribute, so a zoom tag needs all
					// three values. The failure surfaces as the RuntimeException below.
					start = Float.parseFloat(parser.getAttributeValue(null, "start"));
					liteMin = Float.parseFloat(parser.getAttributeValue(null, "lite_min"));
					liteMax = Float.parseFloat(parser.getAttributeValue(null, "lite_max"));
				} else if (parser.getName().equals("image")) {
					ZoomView.ImageInfo image = new ZoomView.ImageInfo();
					image.id = imageId = parser.getAttributeResourceValue(null, "src", 0);
					image.meters = Float.parseFloat(parser.getAttributeValue(null, "meters"));
					zoomView.setImageInfo(image);
				} else if (parser.getName().equals("point")) {
					ZoomView.PointInfo point = new ZoomView.PointInfo();
					point.nameRes = parser.getAttributeResourceValue(null, "name", 0);
					point.infoRes = parser.getAttributeResourceValue(null, "info", 0);
					point.creditRes = parser.getAttributeResourceValue(null, "credit", 0);
					point.imageId = parser.getAttributeResourceValue(null, "image", 0);
					point.x = parser.getAttributeIntValue(null, "x", 0);
					point.y = parser.getAttributeIntValue(null, "y", 0);
					// Left null when the point has no media attribute, which makes onTap show the
					// text dialog instead of ShowActivity.
					point.media = parser.getAttributeValue(null, "media");
					zoomView.addPoint(imageId, point);
				}
			}
		} catch (Exception e) {
			// Any parse or resource error aborts onCreate rather than showing a partial zoom.
			throw new RuntimeException(e);
		} finally {
			// Closed in finally so the parser is released even when parsing fails.
			parser.close();
		}

		// The lite limits are set only outside the full package, and before the start distance is
		// applied.
		if (!"fr.belrebex.cozmic_zoom.full".equals(getPackageName())) { // limit zoom in lite version
			zoomView.setMetersLiteMin(liteMin);
			zoomView.setMetersLiteMax(liteMax);
		}
		zoomView.setMeters(start);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so a direction changed in SettingsActivity applies when the user
		// returns. The hint is turned to the angle of the direction the view accepted.
		zoomView.setGestureDirection(SettingsActivity.getStringPref(this, R.string.pref_swipe_direction));
		swipeAnimationView.setAngle(ZoomView.directionToAngle(zoomView.getGestureDirection()));
	}

	@Override
	public void onScale(int imageId, float meters) {
		distanceText.setText(DistanceFormatter.describeDistance(getResources(), meters));
	}

	@Override
	public void onTap(ZoomView.PointInfo point, float x, float y) {
		if (point.media != null) {
			Intent intent = new Intent(this, ShowActivity.class);
			// The point itself travels as an extra, so ShowActivity gets its name, info and credit
			// resources along with the media URI.
			intent.setData(Uri.parse(point.media));
			intent.putExtra("EXTRA_INFO", point);
			startActivity(intent);
		} else {
			WebView view = new WebView(this);
			SearchDialog.configure(view);
			try {
				// The raw info page is a template. formatInfoHtml fills it with the language and
				// the point's text and turns braces into search links, and the asset base URL lets
				// relative references in the page load from the app's assets.
				String infoHtml = StreamUtils.readText(getResources().openRawResource(R.raw.info), "UTF-8");
				infoHtml = SearchDialog.formatInfoHtml(this, infoHtml, getString(point.infoRes));
				view.loadDataWithBaseURL("file:///android_asset/", infoHtml, "text/html", "UTF-8", null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The dialog title comes from the point's name resource.
			new AlertDialog.Builder(this).setTitle(point.nameRes).setView(view).setPositiveButton(R.string.ok, null).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.zoom, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.about:
			CharSequence about = AboutText.buildAboutHtml(this, null, getResources().getStringArray(R.array.quotes));
			AppUtils.createAboutDialog(this, Html.fromHtml(about.toString())).show();
			return true;
		case R.id.info_page:
			startActivity(new Intent(this, InfoActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The language of the info texts.
	 */
	public static String getInfoLanguage(Activity activity) {
		return activity.getString(R.string.info_language);
	}
}
