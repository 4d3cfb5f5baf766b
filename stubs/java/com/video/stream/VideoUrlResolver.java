/*
 * Stand-in for the outside com.video.stream library, which finds the stream URL of an online
 * video. It looks the video up in a local catalogue of streams: a properties file of
 * "<video id>.<itag>=<stream URL>" lines, stubs/video-streams.properties unless the system
 * property video.streams.catalogue names another.
 */
package com.video.stream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VideoUrlResolver {

	public static String getStreamUrl(String itag, boolean flag, String videoId) throws IOException {
		Properties catalogue = new Properties();
		InputStream input = new FileInputStream(System.getProperty("video.streams.catalogue", "stubs/video-streams.properties"));
		try {
			catalogue.load(input);
		} finally {
			input.close();
		}
		String url = catalogue.getProperty(videoId + "." + itag);
		if (url == null)
			throw new IOException("no stream " + itag + " for video " + videoId);
		return url;
	}
}
