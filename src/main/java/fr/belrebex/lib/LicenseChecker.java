/*
 * Gates an activity on a license key checked by a remote server, and caches the server's
 * RSA-encrypted answer in a private file. checkLicense first decrypts the cached answer with the
 * embedded public key. If that answer is under two days old, matches this device's hash and says
 * OK, checkLicense returns without calling the callback. Otherwise VerifyTask checks the stored
 * key again, or a 12-character key the user types, by posting an encrypted request off the main
 * thread. An OK answer no older than 15 minutes rewrites the cache and calls onDone; any other
 * outcome shows an error dialog that finishes the activity.
 */
package fr.belrebex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

import fr.belrebex.lib.compat.android.util.Base64Codec;

public class LicenseChecker {
	private static final String tag = "h";
	/**
	 * Built once when the class loads and shared by decryptResponse and by request encryption in
	 * VerifyTask; a failure in createPublicKey surfaces as an error during class initialisation.
	 */
	private static final PublicKey publicKey = createPublicKey();
	
	public static interface LicenseCallback {
		public void onDone();
	}
	
	/**
	 * Must be called on the UI thread, because it may show a dialog or start an AsyncTask. A valid
	 * cache returns early without invoking the callback, so callers must treat a silent return as
	 * success.
	 */
	public static synchronized void checkLicense(final Activity activity, LicenseCallback callback) {
		final File responseFile = new File(activity.getFilesDir(), "licensing_response");
		String storedKey = null;
		
		if (responseFile.exists()) {
			try {
				// On a decryption failure decryptResponse yields an object holding only "error".
				// getLong("time") then throws, and the catch below rethrows that as a
				// RuntimeException instead of prompting.
				JSONObject jsonInfo = decryptResponse(StreamUtils.readText(activity.openFileInput("licensing_response"), null));
				// The server sends seconds; this converts them to milliseconds for comparison with
				// currentTimeMillis.
				final long time = jsonInfo.getLong("time") * 1000;
				final String deviceIdent = jsonInfo.getString("device");
				final String result = jsonInfo.getString("result");
				// Read before the checks below, so a stale or mismatched cache still lets the key
				// be re-verified without asking the user.
				storedKey = jsonInfo.getString("key");
				
				// A cached response stays valid for two days
				final long validity = time + (24 * 60 * 60 * 1000) * 2 - System.currentTimeMillis();
				// With a response stamped at T, validity is T + 172,800,000 - now. Checked one day
				// later it is 86,400,000, so the cache is accepted and 86400 seconds are logged.
				if (validity > 0 && deviceIdent.equals(Long.toHexString(AppUtils.getDeviceHash(activity))) && "OK".equals(result)) {
					Log.i(tag, String.valueOf(validity / 1000));
					return;
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		// storedKey is non-null here only when the cache parsed fully but failed the age, device
		// or result check.
		if (storedKey != null)
			new VerifyTask(activity, storedKey, callback).execute();
		else
			showKeyDialog(activity, callback).show();
	}
	
	private static PublicKey createPublicKey() {
		try {
			final String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoWmc7sr3NYjTOscPi84"
				+ "N4McEHzXyjf2a+lxvea4qPtoRAsKDnZ0/O7mfYpQz4ey6CzWqltfuf+HsLQbg3Z"
				+ "J+q7lwuJgHgy+4PV5HW4oQZOGE6KsKEEAIQIWSz31nAm/QUBgWo2cQZ9J9GjIeu"
				+ "ZiO/9s+AiByg3j6wr8TK/0BIWhWuQw97Bqa+vvCfmntdLAZ9tAynMO49HxgNtJg"
				+ "zFcnJrhYCHyIgIq0BWw7Ct2cknB7TQJWpcz7Gc/muYiB1M+iA9UYi48wZhlqWKZ"
				+ "bYqgwbe6wEKYakEwjIGTLHOb04F7K9DNMLk9TfmdzN+piQf8463XxvwPI49Yj7T"
				+ "/rZHtxoQIDAQAB";
			
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64Codec.decode(base64Key, 0)));
		} catch (Exception e) { throw new RuntimeException(e); }
	}
	
	/**
	 * Returns the dialog without showing it; callers call show(). Being non-cancelable, the
	 * dialog's only exit is OK, which finishes the activity.
	 */
	private static AlertDialog showErrorDialog(final Activity activity, String message) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setTitle(AppResources.StringRes.error);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int id) {
				activity.finish();
			}
		});
		
		return dialogBuilder.create();
	}
	
	private static AlertDialog showKeyDialog(final Activity activity, final LicenseCallback callback) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		dialogBuilder.setTitle(AppResources.StringRes.license);
		dialogBuilder.setMessage(AppResources.StringRes.license_enter_key);
		final EditText licenseInput = new EditText(activity);
		// The server expects exactly 12 characters; the filter caps the length and the input type
		// requests an upper-case keyboard.
		licenseInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
		licenseInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		dialogBuilder.setView(licenseInput);
		dialogBuilder.setPositiveButton(AppResources.StringRes.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int id) {
				String licenseKey = licenseInput.getText().toString();
				// Shorter keys are rejected locally with the NOT_FOUND message, without contacting
				// the server.
				if (licenseKey != null && licenseKey.length() == 12)
					new VerifyTask(activity, licenseKey, callback).execute();
				else
					showErrorDialog(activity, getResultMessage(activity, "NOT_FOUND")).show();
			}
		});
		
		return dialogBuilder.create();
	}
	
	/**
	 * Returns an object holding only "error" with the exception text on any failure, so callers
	 * test has("error") rather than catching. It returns null only if building that fallback
	 * object fails.
	 */
	private static JSONObject decryptResponse(String base64Response) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			String jsonString = new String(cipher.doFinal(Base64Codec.decode(base64Response, 0)));
			return new JSONObject(jsonString);
		} catch (Exception e) {
			CrashReporter.reportException(e);
			try {
				return new JSONObject().put("error", e.toString());
			} catch (JSONException e2) {
				CrashReporter.reportException(e);
				return null;
			}
		}
	}
	
	/**
	 * An unknown code falls through to the generic error text plus the raw code, e.g. "XYZ"
	 * becomes the error string followed by ": XYZ".
	 */
	private static String getResultMessage(final Context context, String result) {
		if ("DEVICE_CHANGE".equals(result))
			return context.getString(AppResources.StringRes.license_result_device_change);
		else if ("DEVICE_LIMIT".equals(result))
			return context.getString(AppResources.StringRes.license_result_device_limit);
		else if ("NOT_FOUND".equals(result))
			return context.getString(AppResources.StringRes.license_result_not_found);
		else
			return context.getString(AppResources.StringRes.error) + ": " + result;
	}
	
	/**
	 * The result passed to onPostExecute is the first line of the server's reply, or null if the
	 * request failed.
	 */
	private static class VerifyTask extends AsyncTask<Void, Void, String> {
		private Activity activity;
		private String licenseKey;
		private LicenseCallback callback;
		/**
		 * Set on the background thread and rethrown in handleResponse, so network failures share
		 * the UI-thread error path.
		 */
		private Exception exception;
		
		private VerifyTask(Activity activity, String storedKey, LicenseCallback callback) {
			this.activity = activity;
			licenseKey = storedKey;
			this.callback = callback;
			// Deletes the cache before any request. If verification then fails, nothing cached
			// remains and the next checkLicense asks for a key.
			activity.deleteFile("licensing_response");
		}
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				BasicHttpParams httpParams = new BasicHttpParams();
				// Connect and read each time out after 30 seconds, and the resulting IOException
				// becomes the "internet not available" message.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				HttpConnectionParams.setSoTimeout(httpParams, 30000);
				HttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpPost httpPost = new HttpPost("http://license-server.example/key/verify.php");
				// Produces e.g. {"v":1,"key":"ABCDEF123456","app":"…","device":"…"}.
				// Locale.ENGLISH keeps %d in ASCII digits.
				String jsonString = String.format(Locale.ENGLISH, "{\"v\":%d,\"key\":\"%s\",\"app\":\"%s\",\"device\":\"%s\"}",
					1, licenseKey, AppUtils.getAppName(activity), Long.toHexString(AppUtils.getDeviceHash(activity))
				);
				
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
				// The whole JSON is encrypted as a single RSA block, so the request must stay
				// within one block's plaintext limit.
				String base64Data = Base64Codec.encodeToString(cipher.doFinal(jsonString.getBytes()), 0);
				
				List<NameValuePair> postData = new ArrayList<NameValuePair>();
				postData.add(new BasicNameValuePair("data", base64Data));
				httpPost.setEntity(new UrlEncodedFormEntity(postData));
				
				HttpResponse response = httpClient.execute(httpPost);
				// Only the first line is read; the server is expected to send the base64
				// ciphertext on one line.
				return new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 256).readLine();
			} catch (Exception e) {
				CrashReporter.reportException(e);
				exception = e;
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(String base64Response) {
			handleResponse(base64Response);
		}
		
		protected void handleResponse(String base64Response) {
			String message = null;
			try {
				if (exception != null) throw exception;
				
				JSONObject jsonInfo = decryptResponse(base64Response);
				
				// This "error" is normally the exception text that decryptResponse put there.
				if (jsonInfo.has("error")) {
					message = jsonInfo.getString("error");
					return;
				}
				
				String result = jsonInfo.getString("result");
				final long time = jsonInfo.getLong("time") * 1000;
				
				Log.i(tag, result);
				
				if (!"OK".equals(result)) {
					message = getResultMessage(activity, result);
					return;
				}
				
				// The server response must not be older than 15 minutes
				if (System.currentTimeMillis() > time + 15 * 60 * 1000) {
					message = "EXPIRY";
					return;
				}
				
				// The cache is written only while the activity is alive, and holds the raw base64
				// reply that checkLicense decrypts later.
				if (!activity.isFinishing()) {
					PrintStream output = new PrintStream(activity.openFileOutput("licensing_response", Activity.MODE_PRIVATE));
					output.print(base64Response);
					output.close();
				}
			} catch (Exception e) {
				CrashReporter.reportException(e);
				if (e instanceof IOException)
					message = activity.getString(AppResources.StringRes.error_internet_not_available);
				else {
					message = e.getMessage();
					if (message == null) message = e.getClass().getSimpleName();
				}
			} finally {
				// If the activity is already finishing, onDone runs even when there is an error
				// message.
				if (message != null && !activity.isFinishing())
					showErrorDialog(activity, message).show();
				else
					callback.onDone();
			}
		}
	}
}
