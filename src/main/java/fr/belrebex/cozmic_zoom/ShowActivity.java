/*
 * Shows one media item full screen: the URI arrives as intent data, with an optional
 * ZoomView.PointInfo in the "EXTRA_INFO" extra. onCreate wires up three display views, and on
 * every resume loadUri dispatches the URI. A youtube scheme goes to the YouTube player or to a
 * resolved stream, gif/jpg/png go to a WebView through an HTML template, and anything else goes to
 * the VideoView. showOnly keeps exactly one of the three visible. Info dialog id 1 is created once
 * and refilled from info on each showing. startTime is shared by loadYouTube, the video listeners
 * and the player callback.
 */
package fr.belrebex.cozmic_zoom;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.video.stream.VideoUrlResolver;

import fr.belrebex.cozmic_zoom.lite.R;
import fr.belrebex.lib.AppUtils;
import fr.belrebex.lib.StreamUtils;

import java.io.IOException;

public class ShowActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
	
	private YouTubePlayerView youTubePlayer;
	private VideoView videoView;
	private WebView webView;
	private ProgressBar progressBar;
	private ImageButton infoButton;
	
	private Uri uri;
	private ZoomView.PointInfo info;
	private String videoId;
	private int startTime;
	private int endTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Below API 11 there is no action bar, so the window goes full screen with no title and
		// info is offered by an on-screen button. From API 11 a transparent overlay action bar
		// carries the info menu item instead.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			ActionBar actionBar = getActionBar();
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			actionBar.setDisplayShowHomeEnabled(false);
		}
		
		setContentView(R.layout.show_layout);
		
		youTubePlayer = (YouTubePlayerView) findViewById(R.id.youtube);
		videoView = (VideoView) findViewById(R.id.video);
		webView = (WebView) findViewById(R.id.web);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		infoButton = (ImageButton) findViewById(R.id.button_info);
		
		// read URI and info
		uri = getIntent().getData();
		Bundle extras = getIntent().getExtras();
		// info is null when there are no extras or the key is absent; the checks below depend on
		// that.
		info = extras == null ? null : (ZoomView.PointInfo)extras.getSerializable("EXTRA_INFO");
		
		// if no info, hide the info button
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// The button is hidden when there is no info, or when both infoRes and creditRes are zero,
			// since the dialog would have nothing to show.
			infoButton.setVisibility(info == null || (info.infoRes == 0 && info.creditRes == 0) ? View.INVISIBLE : View.VISIBLE);
		} else {
			infoButton.setVisibility(View.GONE);
			// On newer versions hiding the whole action bar also removes the info menu item.
			if (info == null || (info.infoRes == 0 && info.creditRes == 0)) {
				getActionBar().hide();
			}
		}
		
		videoView.setMediaController(new MediaController(this));
		// Playback resumes at startTime in milliseconds. It is zero unless loadYouTube parsed a
		// start parameter.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaPlayer) {
				progressBar.setVisibility(View.INVISIBLE);
				videoView.seekTo(startTime);
				videoView.start();
			}
		});
		// On completion the video rewinds to startTime but is not restarted, so it rests at its
		// start point.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mediaPlayer) {
				videoView.seekTo(startTime);
			}
		});
		
		webView.setBackgroundColor(Color.BLACK);
		webView.getSettings().setJavaScriptEnabled(true);
		AppUtils.setPluginsEnabled(webView.getSettings(), true);
		webView.setWebChromeClient(new WebChromeClient());
		// Links open inside this same WebView rather than in an external browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return false;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// The same hook hides the progress bar for images loaded through loadImage.
				progressBar.setVisibility(View.INVISIBLE);
			}
	    });
		
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(1);
			}
		});
	}
	
	/**
	 * The URI is loaded on every resume, so coming back to the activity reloads or restarts the
	 * media. The credit toast is also shown again each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// load the URI
		loadUri(uri);
		
		// show credit
		if (info != null && info.creditRes != 0) {
			showCredit(info.creditRes);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Loading a blank page halts any page still loading while the activity is paused.
		webView.loadUrl("about:blank"); // stop loading any eventual web page
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// this Dialog will be configured with specific content before being shown
			return new InfoDialog(this);
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 1:
			try {
				// configure the dialog with the content provided by ZoomView
				String infoHtml = StreamUtils.readText(getResources().openRawResource(R.raw.info), "UTF-8");
				StringBuilder appendHtml = new StringBuilder();
				// This expects info to be non-null; the button and the action bar are hidden when
				// it is null.
				if (info.infoRes != 0) {
					appendHtml.append(getString(info.infoRes));
				}
				if (info.creditRes != 0) {
					appendHtml.append("<p>");
					appendHtml.append("<img src='info/img/view_slideshow.png' align='left'>");
					appendHtml.append("Credit: ");
					appendHtml.append(getString(info.creditRes));
					appendHtml.append("</p>");
				}
				// The raw info template is merged with the appended text. The android_asset base
				// URL lets the relative path info/img/view_slideshow.png resolve from the app's
				// assets.
				infoHtml = SearchDialog.formatInfoHtml(this, infoHtml, appendHtml.toString());
				((InfoDialog)dialog).webView.loadDataWithBaseURL(
						"file:///android_asset/",
						infoHtml,
						"text/html", "UTF-8", null);
				
				// and show it at half the width and 3/4 the height
				Display d = getWindow().getWindowManager().getDefaultDisplay();
				// Integer arithmetic is used here: a 1280x800 display gives a 640x600 dialog
				// (800*3/4 = 600).
				dialog.getWindow().setLayout(d.getWidth() / 2, d.getHeight() * 3 / 4);
				
			} catch (Exception e) {
				// Any failure while reading or formatting the template is rethrown unchecked, so
				// the activity fails instead of showing an empty dialog.
				throw new RuntimeException(e); 
			}
			break;
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// When the player restored its own state, the video is not loaded again, which keeps the
		// current position.
		if (!wasRestored) {
			player.loadVideo(videoId, startTime);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
		if (result.isUserRecoverableError()) {
			// Recoverable errors get the library's resolution dialog with request code 2; other
			// errors show the result text in a toast.
			result.getErrorDialog(this, 2).show();
		} else {
			Toast.makeText(this, result.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.show, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.info) {
			showDialog(1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void loadUri(Uri uri) {
		String scheme = uri.getScheme();
		// A URI without a scheme is ignored and none of the display views is changed.
		if (scheme == null) {
			return;
		} else if (scheme.equals("youtube")) {
			loadYouTube(uri);
		} else {
			String ext = getFileExtension(uri);
			// The match is case-insensitive, so "M31.JPG" counts as an image. A URI with no
			// extension, or with "jpeg", falls through to loadVideo.
			if ("gif".equalsIgnoreCase(ext) || "jpg".equalsIgnoreCase(ext) || "png".equalsIgnoreCase(ext)) {
				loadImage(uri);
			} else {
				loadVideo(uri);
			}
		}
	}
	
	private void loadImage(Uri uri) {
		showOnly(webView);
		progressBar.setVisibility(View.VISIBLE);
		String filename = uri.getLastPathSegment();
		String html = getString(R.string.html_image_template, filename);
		String encodedPath = uri.getEncodedPath();
		String baseUrl = uri.toString().substring(0, uri.toString().lastIndexOf(encodedPath.substring(encodedPath.lastIndexOf('/') + 1)));
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
	}
	
	private void loadVideo(Uri uri) {
		showOnly(videoView);
		progressBar.setVisibility(View.VISIBLE);
		videoView.setVideoURI(uri);
	}
	
	private void loadYouTube(Uri uri) {
		// Uri is of the form youtube://xxxxxxxxxxx/?start=120&end=160
		// or youtube://xxxxxxxxxxx/
		videoId = uri.getAuthority();
		startTime = 0;
		endTime = 0;
		if (uri.getQuery() != null) {
			String startTimeStr = uri.getQueryParameter("start");
			String endTimeStr = uri.getQueryParameter("end");
			if (startTimeStr != null) startTime = Integer.parseInt(startTimeStr) * 1000;
			if (endTimeStr != null) endTime = Integer.parseInt(endTimeStr) * 1000;
		}
		
		// is the YouTube app available?
		boolean hasYouTubeApp = 
				android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
				&& AppUtils.isPackageInstalled(this, "com.google.android.youtube");
		
		// if so, use the YouTube player to play the video
		if (hasYouTubeApp) {
			playYouTube();
		}
		// else, resolve a stream URL and play it in the VideoView
		else {
			loadVideoFromServer();
		}
	}
	
	private void playYouTube() {
		showOnly(youTubePlayer);
		youTubePlayer.initialize("YOUR_YOUTUBE_API_KEY", this);
	}
	
	private void loadVideoFromServer() {
		showOnly(videoView);
		progressBar.setVisibility(View.VISIBLE);
		// The itag is "18" on a fast network and "17" otherwise, and it is passed to
		// VideoUrlResolver to pick the stream.
		final String itag = AppUtils.isFastNetwork(this) ? "18" : "17";
		new AsyncTask<Void, Integer, Uri>() {
			// error is written on the background thread and read in onPostExecute on the UI
			// thread. When it is non-null the user sees a toast with the internet-unavailable
			// message. Otherwise the URI goes to the VideoView, whose prepared listener hides the
			// progress bar and starts playback.
			public String error;
			@Override 
			protected Uri doInBackground(Void... ignore) { 
				error = null;
				try {
					return Uri.parse(VideoUrlResolver.getStreamUrl(itag, true, videoId));
				} catch (IOException e) {
					error = e.toString();
					return null;
				}
			}
			@Override
			protected void onPostExecute(Uri uri) {
				if (error != null) {
					error = getString(R.string.error_internet_not_available) + "\n" + error;
					Toast.makeText(ShowActivity.this, error, Toast.LENGTH_LONG).show();
				} else {
					videoView.setVideoURI(uri);
				}
			}
		}.execute();
	}
	
	private void showCredit(int stringResource) {
		// Html.fromHtml strips the markup from the credit string, so the toast shows plain text on
		// a transparent background with a custom text colour.
		Toast toast = Toast.makeText(this, "Credit: " + Html.fromHtml(getString(stringResource)).toString(), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 0);
		TextView text = (TextView)toast.getView().findViewById(android.R.id.message);
		toast.getView().setBackgroundColor(Color.TRANSPARENT);
		text.setTextColor(0x99CCCCCC);
		toast.show();
	}
	
	private String getFileExtension(Uri uri) {
		//warning: the URI might contain a query parameter
		//thus android.net.Uri.getLastPathSegment() is more useful than android.webkit.MimeTypeMap.getFileExtensionFromUrl()
		String filename = uri.getLastPathSegment();
		if (filename == null) return null;
		int i = filename.lastIndexOf('.');
		if (i == -1) return null;
		return filename.substring(i + 1);
	}
	
	/**
	 * Hidden views become INVISIBLE rather than GONE, so they keep their place in the layout.
	 */
	private void showOnly(View viewToShow) {
		View[] views = new View[] {
				youTubePlayer,
				videoView,
				webView
				
		};
		for (int i = 0; i < views.length; ++i) {
			views[i].setVisibility(views[i] == viewToShow ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	/**
	 * The dialog has a half-transparent black window with no dimming behind it, and a touch
	 * outside closes it. onPrepareDialog fills webView with content each time the dialog is shown.
	 */
	private static class InfoDialog extends Dialog {		
		private WebView webView;
		public InfoDialog(Context context) {
			super(context, android.R.style.Theme_Dialog);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Drawable d = new ColorDrawable(Color.BLACK);
			d.setAlpha(128);
			getWindow().setBackgroundDrawable(d);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			setCanceledOnTouchOutside(true);
			webView = new WebView(context);
			setContentView(webView);
			SearchDialog.configure(webView);
		}
	}
}
