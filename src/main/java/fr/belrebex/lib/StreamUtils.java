/*
 * Static helpers for streams, strings and hashing: buffered copying and text reading, MD5 hex
 * digests, an email pattern and XOR with a repeating key. LicenseChecker uses readText to load its
 * cached license response.
 */
package fr.belrebex.lib;

import java.io.BufferedReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Random;
import java.util.regex.Pattern;

public class StreamUtils {
	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed or flushed.
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] data = new byte[1024];
		int read;
		
		while ((read = input.read(data)) >= 0)
			output.write(data, 0, read);
	}
	
	/**
	 * Searches only [start, end) but returns the index in the full string. For "a,b,c" with ','
	 * from 2 to 5, the substring "b,c" gives 1, so 3 is returned.
	 */
	public static int indexOfChar(String input, int ch, int start, int end) {
		int index = input.substring(start, end).indexOf(ch);
		return index != -1 ? start + index : -1;
	}
	
	/**
	 * Created lazily and reused by every md5 call; digest() resets it for the next call.
	 */
	private static MessageDigest digest;
	
	public static String md5(String target) {
		try {
			if (digest == null) digest = MessageDigest.getInstance("MD5");
			digest.update(target.getBytes("UTF-8"));
			byte[] digestBytes = digest.digest();
			StringBuilder ret = new StringBuilder();
			
			// Each byte becomes two lowercase hex digits, so the MD5 result is always 32
			// characters.
			for (int i = 0; i < digestBytes.length; i++)
				ret.append(String.format("%02x", 0xFF & digestBytes[i]));
			
			return ret.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A null encoding means UTF-8. The stream is read to its end and is not closed.
	 */
	public static String readText(InputStream input, String encoding) throws IOException {
		if (encoding == null)
			encoding = "utf-8";
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, encoding), 1024);
		StringWriter writer = new StringWriter();
		char[] data = new char[1024];
		int read;
		
		while ((read = reader.read(data)) != -1)
			writer.write(data, 0, read);
		
		return writer.toString();
	}
	
	public static final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	
	private static final Random random = new Random(System.nanoTime());
	
	/**
	 * The key repeats across the input; with a 3-char key, t cycles 0,1,2,0,1,2… The output length
	 * equals the input's.
	 */
	public static String xor(String input, String key) {
		char[] inputChars = input.toCharArray();
		char[] keyChars = key.toCharArray();
		char[] outputChars = new char[inputChars.length];
		
		for (int i = 0, t = 0; i < inputChars.length; i++, t++) {
			outputChars[i] = (char)(inputChars[i] ^ keyChars[t]);
			// Wrap around so that the loop increment restarts at the first key char
			if (t + 1 == keyChars.length) t = -1;
		}
		
		return new String(outputChars);
	}
	
	public static OutputStream createXorOutputStream(OutputStream output, final String key) {
		return new FilterOutputStream(output) {
			private byte[] keyChars = key.getBytes();
			private long position = 0;
			@Override public void write(int oneByte) throws IOException {
				// XORs each single-byte write with the key byte at position modulo the key length;
				// the key bytes come from the platform default charset.
				out.write(oneByte ^ keyChars[(int)(position % keyChars.length)]);
			}
		};
	}
}
