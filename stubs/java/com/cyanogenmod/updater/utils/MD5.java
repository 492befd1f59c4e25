// Stand-in for an outside class that no package registry serves: only the member that Update calls.
package com.cyanogenmod.updater.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/** True when the file's MD5, as hex, equals md5 (case ignored); false otherwise, a missing file included. */
	public static boolean checkMD5(String md5, File file) {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				digest.update(buf, 0, n);
			String hex = String.format("%032x", new BigInteger(1, digest.digest()));
			return hex.equalsIgnoreCase(md5);
		} catch (IOException | NoSuchAlgorithmException e) {
			return false;
		}
	}
}
