/*
 * Applies a view layer type only on API 11 and later; older versions skip the call.
 */
package fr.belrebex.lib;

import android.annotation.TargetApi;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

public class ViewUtils {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setLayerType(View view, int layerType, Paint paint) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			view.setLayerType(layerType, paint);
	}
}
