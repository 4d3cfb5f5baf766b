/*
 * Stand-in for the YouTube Android Player API, which needs the YouTube app's player service and
 * is not served here: the activity a YouTubePlayerView lives in, a plain Activity.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
