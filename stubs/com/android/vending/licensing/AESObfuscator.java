/*
 * Stand-in for the Google Play licensing client library (com.android.vending.licensing), written
 * from its callers: an Obfuscator that encrypts with AES, its key derived from the salt, the
 * package name and the device id.
 */
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final byte[] IV = { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74 };
	private static final String HEADER = "com.android.vending.licensing.AESObfuscator-1|";

	private final SecretKey mKey;

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
			mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	@Override
	public String obfuscate(String original, String key) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(IV));
			byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
			return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Invalid environment", e);
		}
	}

	@Override
	public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
		byte[] encrypted;
		try {
			encrypted = Base64.decode(obfuscated, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not Base64: " + key);
		}
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(IV));
		String plain = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		if (!plain.startsWith(HEADER + key))
			throw new GeneralSecurityException("Header not found: " + key);
		return plain.substring(HEADER.length() + key.length());
	}
}
