/*
 * Stand-in for the YouTube Android Player API's player (see YouTubeBaseActivity): only the
 * members that the app calls.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** Loads and plays the video from the given start time in milliseconds. */
	void loadVideo(String videoId, int startMillis);

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}
}
