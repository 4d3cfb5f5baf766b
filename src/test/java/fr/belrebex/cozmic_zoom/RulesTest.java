/*
 * Checks the zoom's rules without the zoom screen: how distances are worded, which image a
 * distance selects, how swipe symbols map to directions and angles, and how braces in info texts
 * become search links. Two helpers support this, one building a bare ZoomView with numbered images
 * and one formatting a distance with the app's resources.
 */
package fr.belrebex.cozmic_zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules the zoom rests on: distance texts, the distance-to-image rule, swipe directions and
 * the links of info texts. Run in a comma locale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class RulesTest {

	/**
	 * Returns the plain text of the formatted distance, in which the exponent's digits follow the
	 * 10 directly, as in 1,00×1018m for 1e18.
	 */
	private static String distance(float meters) {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		return DistanceFormatter.describeDistance(resources, meters).toString();
	}

	@Test
	public void distanceNamesTheUnitOfEachScale() {
		// The unit follows the scale. 1e18 m over about 9.46e15 m per light year gives 106, and
		// 1e12 m over about 1.5e11 m per AU gives 6,7.
		assertEquals("106 light years (1,00×1018m)", distance(1e18f));
		assertEquals("6,7 AU (1,00×1012m)", distance(1e12f));
		assertEquals("500 km (5,00×105m)", distance(5e5f));
		assertEquals("2,5 km (2,50×103m)", distance(2.5e3f));
		assertEquals("3,0 m (3,00×100m)", distance(3f));
		assertEquals("50 cm (5,00×10-1m)", distance(0.5f));
		assertEquals("5,0 mm (5,00×10-3m)", distance(5e-3f));
		assertEquals("20 µm (2,00×10-5m)", distance(2e-5f));
		assertEquals("100 pm (1,00×10-10m)", distance(1e-10f));
		assertEquals("2,0 fm (2,00×10-15m)", distance(2e-15f));
	}

	/**
	 * Image ids run from 1 upward in argument order, so a test can name an image by its position.
	 */
	private static ZoomView zoomWithImages(float... meters) {
		ZoomView view = new ZoomView(RuntimeEnvironment.getApplication());
		for (int i = 0; i < meters.length; i++) {
			ZoomView.ImageInfo info = new ZoomView.ImageInfo();
			info.id = i + 1;
			info.meters = meters[i];
			view.setImageInfo(info);
		}
		return view;
	}

	@Test
	public void distanceShowsTheFirstImageNotBelowIt() {
		// The images are added out of order. 1e-11 picks the 1e-10 image, 1e3 and exactly 1e7 both
		// pick the 1e7 image, and 1e22, above all of them, falls to the largest.
		ZoomView view = zoomWithImages(1e7f, 1e-10f, 1e21f);
		view.setMeters(1e-11f);
		assertEquals(2, view.getCurrentImageId());
		view.setMeters(1e3f);
		assertEquals(1, view.getCurrentImageId());
		view.setMeters(1e7f);
		assertEquals(1, view.getCurrentImageId());
		view.setMeters(1e22f);
		assertEquals(3, view.getCurrentImageId());
	}

	@Test
	public void swipeDirectionsTurnTheGesture() {
		ZoomView view = zoomWithImages(1);
		String[] symbols = { "\u25b3", "\u25bd", "\u25c1", "\u25b7" };
		int[] angles = { 0, 180, -90, 90 };
		for (int i = 0; i < symbols.length; i++) {
			view.setGestureDirection(symbols[i]);
			assertEquals(i + 1, view.getGestureDirection());
			assertEquals(angles[i], ZoomView.directionToAngle(view.getGestureDirection()));
		}
		// A symbol outside the four throws, and the direction set last, the fourth, stays in
		// place.
		try {
			view.setGestureDirection("x");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(ZoomView.DIRECTION_RIGHT, view.getGestureDirection());
		}
	}

	@Test
	public void infoTextBracesBecomeSearchLinks() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// The first %s takes the language and the second the text. {Moon|1} passes 1 as the link's
		// number, a bare name passes 0, and an unclosed brace drops the rest of the text.
		assertEquals("en:plain", SearchDialog.formatInfoHtml(activity, "%s:%s", "plain"));
		assertEquals("en:The <a onclick=\"z.open('Sun',0)\">Sun</a> and <a onclick=\"z.open('Moon',1)\">Moon</a>.",
				SearchDialog.formatInfoHtml(activity, "%s:%s", "The {Sun} and {Moon|1}."));
		assertEquals("en:Open ", SearchDialog.formatInfoHtml(activity, "%s:%s", "Open {end"));
	}
}
