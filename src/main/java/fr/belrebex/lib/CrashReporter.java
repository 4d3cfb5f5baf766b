/*
 * Crash logging for the app. As the uncaught-exception handler, or when reportException is called,
 * it writes a gzipped report of device parameters plus the stack trace to private storage and
 * copies it to external storage. getLogFile writes the same report with a logcat dump instead.
 * appContext must be set before enabled is switched on, since the copy step uses it. Uncaught
 * errors are then passed on to the previously installed handler.
 */
package fr.belrebex.lib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
	
	/**
	 * This is captured when the instance is constructed. Creating it before installing it as the
	 * default therefore chains to whichever handler was in place.
	 */
	private Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	public static Context appContext;
	/**
	 * These are prepended to every report, ahead of the device fields.
	 */
	public static final List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
	private static final HttpClient httpClient = new DefaultHttpClient();
	public static boolean enabled = false;
	
	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		copyLogToExternal(error);
		if (previousHandler != null)
			previousHandler.uncaughtException(thread, error);
	}
	
	public static void reportException(Throwable tr) {
		Log.e("Belrebex", "", tr);
		copyLogToExternal(tr);
	}
	
	public static void logError(String message) {
		Log.e("Belrebex", message);
	}
	
	/**
	 * Passing no error makes the report include the logcat dump rather than a stack trace. Returns
	 * null on failure.
	 */
	public static File getLogFile(Context context) {
		return writeLog(context, null);
	}
	
	// Writes the report parameters followed by the logcat dump (or the stack trace) to a gzipped file
	private static File writeLog(Context context, Throwable error) {
		// The report is written as name=value lines, a blank line, then either the logcat output
		// or the stack trace. Each call overwrites the same file.
		PrintWriter gw = null;
		try {
			gw = new PrintWriter(new OutputStreamWriter(
				new GZIPOutputStream(context.openFileOutput("log.gz", Context.MODE_WORLD_READABLE))
			));
			for (NameValuePair param: buildReportParams(null))
				gw.println(param.getName() + "=" + param.getValue());
			gw.println();
			
			if (error == null) {
				String[] command = new String[] { "logcat", "-d" };
				Process process = Runtime.getRuntime().exec(command);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"), 2048);
				
				String line;
				while ( (line = bufferedReader.readLine()) != null )
					gw.println(line);
				bufferedReader.close();
				process.destroy();
			} else {
				error.printStackTrace(gw);
			}
			// Closing writes the gzip trailer, so the file is complete only after this line.
			gw.close();
			return new File(context.getFilesDir(), "log.gz");
		} catch (Exception e) {
			Log.e("Belrebex", "", e);
			if (gw != null)
				gw.close();
			return null;
		}
	}
	
	/**
	 * When reporting is disabled, nothing is written. Otherwise, if external storage is mounted,
	 * the report is copied to the app's external files directory. Copy failures are logged, not
	 * thrown.
	 */
	private static void copyLogToExternal(Throwable error) {
		
		if (!enabled)
			return;
		
		File logFile = writeLog(appContext, error);
		
		if ( logFile != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			try {
				File appDir = new File(
					Environment.getExternalStorageDirectory(),
					"/Android/data/" + appContext.getPackageName() + "/files/"
				);
				if ( !appDir.exists() && !appDir.mkdirs() )
					throw new IOException(appDir.getAbsolutePath());
				File outFile = new File(appDir, "log.gz");
				InputStream in = new FileInputStream(logFile);
				OutputStream out = new FileOutputStream(outFile);
				try {
					StreamUtils.copy(in, out);
				} finally {
					in.close();
					out.close();
				}
			} catch (IOException e) {
				Log.e("Belrebex", null, e);
			}
		}
	}
	
	/**
	 * Collects the report fields: extra params first, then build, locale and store details, the
	 * data partition's space, the optional stack trace, and the package, preferences and version
	 * details when a context is set.
	 */
	private static List<NameValuePair> buildReportParams(Throwable error) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.addAll(extraParams);
		
		params.add( new BasicNameValuePair("build_brand", Build.BRAND) );
		params.add( new BasicNameValuePair("build_display", Build.DISPLAY) );
		params.add( new BasicNameValuePair("build_manufacturer", Build.MANUFACTURER) );
		params.add( new BasicNameValuePair("build_model", Build.MODEL) );
		params.add( new BasicNameValuePair("build_version", Build.VERSION.RELEASE) );
		params.add( new BasicNameValuePair("language", Locale.getDefault().toString()) );
		params.add( new BasicNameValuePair("licensee", "") );
		params.add( new BasicNameValuePair("store", Store.current.name()) );

		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// blockSize is a long, so the products are computed in 64 bits. For example, 1000
		// available blocks × 4096 gives 4096000 bytes.
		long blockSize = stat.getBlockSize();
		params.add( new BasicNameValuePair("memory_available", String.valueOf(stat.getAvailableBlocks() * blockSize)) );
		params.add( new BasicNameValuePair("memory_total", String.valueOf(stat.getBlockCount() * blockSize)) );
		
		if (error != null) {
			StringWriter stringWriter = new StringWriter();
			error.printStackTrace( new PrintWriter(stringWriter) );
			params.add( new BasicNameValuePair("stack_trace", stringWriter.toString()) );
		}
		
		if (appContext != null) {
			params.add( new BasicNameValuePair("package_name", appContext.getPackageName()) );
			params.add( new BasicNameValuePair("preferences", PreferenceManager.getDefaultSharedPreferences(appContext).getAll().toString()) );
			params.add( new BasicNameValuePair("version_name", AppUtils.getVersionName(appContext)) );
			params.add( new BasicNameValuePair("version_code", String.valueOf(AppUtils.getVersionCode(appContext))) );
		}
		
		return params;
	}
}
