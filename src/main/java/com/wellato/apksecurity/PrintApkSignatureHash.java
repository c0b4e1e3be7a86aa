/*
 * Turns either a colon-separated hex certificate fingerprint or a certificate read from a keystore
 * into a Base64 developerSigningKeyHash printed on standard output. main gets its arguments from
 * CommandLineArgsExtractor, checks the algorithm name, and then takes one of two routes. A
 * non-empty fingerprint goes to createFingerPrintFromHash, which parses the hex pairs,
 * Base64-encodes them and prints the pairs back as hex. Otherwise the keystore is opened as JKS
 * and then as PKCS12, and the digest of the certificate for the alias is encoded. Each route
 * reports success as a boolean that main uses to print a failure message.
 */
package com.wellato.apksecurity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 
 * The main logic on extracting the signature from keystore file is implemented
 * here.
 */

public class PrintApkSignatureHash {

	/**
	 * These are matched against the trimmed, uppercased first token of a fingerprint, so they
	 * carry no hyphen, unlike the --algorithm values passed to MessageDigest.
	 */
	private static final String SHA1_ALGORITHM = "SHA1";
	private static final String SHA256_ALGORITHM = "SHA256";
	/**
	 * The anchored pattern accepts one or more hex digits; the two-character length is checked
	 * separately.
	 */
	static final String hexRegEx = "^[0-9a-fA-F]+$";

	public static void main(String[] args) {

		String keyStorePath = null;
		String keyStorePassword = null;
		String keyAlias = null;
		String fingerPrint = null;
		String algorithm = null;

		boolean generated = false;

		CommandLineArgsExtractor commandLineArgs = new CommandLineArgsExtractor(args);
		// check any errors
		if (commandLineArgs.hasErrors()) {
			System.out.println("Hash generation failed");
			System.exit(-1);
		}

		keyStorePath = commandLineArgs.flags.keyStorePath;
		keyStorePassword = commandLineArgs.flags.keyStorePassword;
		keyAlias = commandLineArgs.flags.keyAlias;
		fingerPrint = commandLineArgs.flags.fingerprint;
		algorithm = commandLineArgs.flags.algorithm;

		// A null algorithm passes here, because the fingerprint route does not need one.
		if (algorithm != null && (!(algorithm.equals("SHA-1") || algorithm.equals("SHA-256")))) {
			System.out.println("Unsupported hash algorithm given, supported values are SHA-1 and SHA-256");
			System.exit(-1);
		}

		// A non-empty fingerprint takes precedence over any keystore options.
		if (fingerPrint != null && fingerPrint.length() > 0) {
			generated = createFingerPrintFromHash(fingerPrint);
		} else {

			// Any exception from the JKS attempt, not only a format mismatch, leads to a second
			// attempt as PKCS12.
			try {
				generated = createFingerPrintFromKeyStore("JKS", keyStorePath, keyStorePassword, keyAlias, algorithm);
			} catch (Exception e) {
				System.out.println("Keystore is not in JKS format:" + e.getMessage());
				try {
					generated = createFingerPrintFromKeyStore("PKCS12", keyStorePath, keyStorePassword, keyAlias,
							algorithm);
				} catch (Exception f) {

					System.out.println("Keystore is not in PKCS12 format:" + f.getMessage());
				}
			}

		}
		if (!generated) {
			System.out.println("Hash generation failed");
		}
	}

	/*
	 * Generates developerSigningKeyHash from KeyStore file
	 */
	private static boolean createFingerPrintFromKeyStore(String keyStoreType, String keyStorePath,
			String keyStorePassword, String keyAlias, String algorithm) throws Exception {

		String developerSigningKeyHash = "";
		try {
			KeyStore ks = KeyStore.getInstance(keyStoreType);

			// Load the keystore from the file
			try (InputStream kfis = new FileInputStream(keyStorePath)) {
				ks.load(kfis, keyStorePassword.toCharArray());
			}
			Certificate certificate = ks.getCertificate(keyAlias);

			// The digest covers the certificate's encoded bytes, using the hyphenated name checked
			// in main.
			byte[] fingerPrint = generateFingerprint(certificate.getEncoded(), algorithm);

			developerSigningKeyHash = Base64.getEncoder().encodeToString(fingerPrint);
			System.out.println("developerSigningKeyHash:" + developerSigningKeyHash);
			return true;
		} catch (KeyStoreException e) {
			throw e;

		} catch (NoSuchAlgorithmException e) {
			throw e;

		}
	}

	/**
	 * Returns null after printing the stack trace if MessageDigest does not know the algorithm.
	 */
	private static byte[] generateFingerprint(byte[] encoded, String algorithm) {
		MessageDigest digester;
		try {
			digester = MessageDigest.getInstance(algorithm);
			return digester.digest(encoded);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Decodes the Base64 back to bytes and prints them as uppercase hex pairs joined by colons,
	 * e.g. bytes 0x0A, 0xFF give "0A:FF".
	 */
	private static void generateHashFromBase64(String developerSigningKeyHash) {
		byte[] bytes = Base64.getDecoder().decode(developerSigningKeyHash);
		int bytesLen = bytes.length;
		StringBuilder valueBuilder = new StringBuilder();
		int idx = 0;
		for (byte byt : bytes) {
			// Masking maps a signed byte to 0–255, so a negative byte yields two digits; 0x0A
			// gives "a", which is padded to "0a".
			String val = Integer.toHexString(byt & 0x000000FF);
			if (val.length() == 1) {
				val = "0" + val;
			}
			valueBuilder.append(val.toUpperCase());
			if (bytesLen - 1 != idx) {
				valueBuilder.append(':');
			}
			idx++;
		}

		System.out.println("developerSigningKeyHash value is generated from input hex : " + valueBuilder);

	}

	/*
	 * Converts a colon-separated hex fingerprint, optionally prefixed with SHA1 or
	 * SHA256, to developerSigningKeyHash
	 */
	private static boolean createFingerPrintFromHash(String fingerPrint) {
		boolean hashGenerated = false;
		// The list is copied into a LinkedList because the list from Arrays.asList has a fixed
		// size, and remove(0) would fail on it.
		List<String> hashElements = new LinkedList<String>(Arrays.asList(fingerPrint.split(":")));
		// For input "SHA1: 99:CB:..." the first token "SHA1" is the algorithm; for a bare
		// fingerprint it is simply the first hex pair.
		String algorithm = hashElements.get(0).trim().toUpperCase(Locale.ENGLISH);
		boolean isAlgorithmPresent = false;

		if (algorithm.equals(SHA1_ALGORITHM) || algorithm.equals(SHA256_ALGORITHM)) {
			isAlgorithmPresent = true;
			hashElements.remove(0);
		}

		int arrayLen = hashElements.size();
		// Without a prefix, either 20 pairs (SHA-1) or 32 pairs (SHA-256) is accepted.
		if (!(arrayLen == 20 || arrayLen == 32)) {
			System.out.println("Invalid developerSigningKeyHash value, Only SHA-1 and SHA-256 are supported");
		} else if (isAlgorithmPresent && ((algorithm.equals(SHA1_ALGORITHM) && arrayLen != 20)
				|| (algorithm.equals(SHA256_ALGORITHM) && arrayLen != 32))) {
			// Reached when a prefix disagrees with the pair count, e.g. SHA256 followed by 20
			// pairs.
			System.out.println(
					"Invalid developerSigningKeyHash length, does not match Hash length for the Algorithm. SHA-1 : 20 Bytes or SHA-256 : 32 Bytes");
		} else {
			String developerSigningKeyHash = "";
			byte[] byteArray = new byte[arrayLen];
			for (int i = 0; i < arrayLen; i++) {
				String ele = hashElements.get(i).trim();
				// Each token must be exactly two hex digits after trimming: " CB" passes, "9"
				// fails.
				if (isHex(ele) && ele.length() == 2) {
					// Values above 127 wrap when cast, e.g. "CB" = 203 becomes -53, but the bit
					// pattern is preserved.
					byteArray[i] = (byte) Integer.parseInt(ele, 16);
				} else {
					System.out
							.println("Invalid hex value : " + ele + " in developerSigningKeyHash key");
					return false;
				}
			}
			developerSigningKeyHash = Base64.getEncoder().encodeToString(byteArray);
			hashGenerated = true;
			System.out.println("developerSigningKeyHash:" + developerSigningKeyHash);
			generateHashFromBase64(developerSigningKeyHash);
		}
		return hashGenerated;

	}

	private static boolean isHex(String s) {
		return s.matches(hexRegEx);
	}
}
