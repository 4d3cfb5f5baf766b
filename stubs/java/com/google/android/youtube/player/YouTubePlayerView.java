/*
 * Stand-in for the YouTube Android Player API's view (see YouTubeBaseActivity). It renders no
 * video: initialize hands the listener a player that shows the video id and start time as text.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			@Override
			public void loadVideo(String videoId, int startMillis) {
				setText(videoId + " @ " + startMillis + " ms");
			}
		}, false);
	}
}
