/*
 * Tests a command-line tool that prints a developerSigningKeyHash, the Base64 of a certificate
 * fingerprint's bytes, taken either from a --fingerprint hex string or from a keystore alias. A
 * keystore is made once with keytool, and each test then starts the tool with tool(), which hands
 * a full command to run(). run() gives back the exit status and the output lines. Expected hashes
 * are built with base64() from the same colon-separated hex. Only one test calls main in this JVM,
 * and it reads Linux's /proc/self/fd.
 */
package com.wellato.apksecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PrintApkSignatureHash's main in a child JVM, as its users run it, since main ends the
 * process with System.exit on the usage and error paths.
 */
class PrintApkSignatureHashTest {

	private static final String SHA1_PAIRS = "99:CB:57:6C:0B:8C:B9:16:CC:FA:91:27:31:05:43:16:3D:CD:EC:EF";
	private static final String SHA256_PAIRS = "7B:75:3B:6E:B6:D7:BB:AD:C2:4E:6A:22:2B:B6:60:E4:E0:F9:87:7F:40:E2:8B:F6:6B:03:48:AE:1D:9E:E2:39";
	private static final String STORE_PASSWORD = "secret123";

	/**
	 * JUnit creates this static directory before makeKeyStore runs and shares it across every test
	 * in the class.
	 */
	@TempDir
	static Path dir;
	/**
	 * Set once in makeKeyStore; every keystore test reads this path, so they depend on that setup
	 * having passed.
	 */
	private static String keyStore;

	/**
	 * Exit status plus output lines, with stderr merged into stdout by run().
	 */
	private record Run(int status, List<String> lines) {
	}

	@BeforeAll
	static void makeKeyStore() throws Exception {
		keyStore = dir.resolve("app.p12").toString();
		// Makes an EC key pair under alias "app", with a validity of 2 days, using the JDK's own
		// keytool.
		Run made = run(jdkTool("keytool"), "-genkeypair", "-keystore", keyStore, "-storepass", STORE_PASSWORD,
				"-alias", "app", "-keyalg", "EC", "-dname", "CN=Test", "-validity", "2");
		// Shows keytool's output as the failure message if the exit status is not zero.
		assertEquals(0, made.status(), String.join("\n", made.lines()));
	}

	@Test
	void fingerprintFromPlayConsoleGivesItsHash() throws Exception {
		// A "SHA1: " prefix followed by 20 pairs, so the expected hash is the Base64 of those 20
		// bytes, which is 28 characters.
		Run run = tool("--fingerprint", "SHA1: " + SHA1_PAIRS);

		assertEquals(0, run.status());
		assertTrue(run.lines().contains("developerSigningKeyHash:" + base64(SHA1_PAIRS)), run.lines().toString());
		assertTrue(run.lines().contains("developerSigningKeyHash value is generated from input hex : " + SHA1_PAIRS));
	}

	@Test
	void fingerprintPrefixIsOptionalAndMatchedTrimmedInAnyCase() throws Exception {
		assertTrue(tool("--fingerprint", SHA1_PAIRS).lines().contains("developerSigningKeyHash:" + base64(SHA1_PAIRS)));
		// Has a leading space and a lowercase prefix, and carries 32 pairs, so this is the SHA-256
		// length case.
		assertTrue(tool("--fingerprint", " sha256: " + SHA256_PAIRS).lines()
				.contains("developerSigningKeyHash:" + base64(SHA256_PAIRS)));
	}

	@Test
	void badFingerprintsAreRejected() throws Exception {
		// Dropping "99:" leaves 19 pairs, which is neither 20 nor 32 bytes.
		String nineteenPairs = SHA1_PAIRS.substring(3);
		assertFailed(tool("--fingerprint", nineteenPairs),
				"Invalid developerSigningKeyHash value, Only SHA-1 and SHA-256 are supported");
		// Twenty pairs under a SHA256 label, so the byte count does not match the named algorithm.
		assertFailed(tool("--fingerprint", "SHA256: " + SHA1_PAIRS),
				"Invalid developerSigningKeyHash length, does not match Hash length for the Algorithm. SHA-1 : 20 Bytes or SHA-256 : 32 Bytes");
		// Prepending "ZZ:" restores 20 pairs, so the length check would pass and only the bad hex
		// is left to report.
		assertFailed(tool("--fingerprint", "ZZ:" + nineteenPairs), "Invalid hex value : ZZ in developerSigningKeyHash key");
	}

	@Test
	void keyStoreGivesHashOfTheAliasCertificate() throws Exception {
		Run listing = run(jdkTool("keytool"), "-list", "-v", "-keystore", keyStore, "-storepass", STORE_PASSWORD,
				"-alias", "app");
		// Takes keytool's own SHA-256 fingerprint of the alias certificate as the expected value.
		Matcher fingerprint = Pattern.compile("SHA256: ([0-9A-F:]+)").matcher(String.join("\n", listing.lines()));
		assertTrue(fingerprint.find(), listing.lines().toString());

		Run run = tool("--storepath", keyStore, "--storepass", STORE_PASSWORD, "--alias", "app", "--algorithm",
				"SHA-256");

		assertEquals(0, run.status());
		assertTrue(run.lines().contains("developerSigningKeyHash:" + base64(fingerprint.group(1))),
				run.lines().toString());
	}

	@Test
	void keyStoreThatCannotBeReadFailsInBothFormats() throws Exception {
		// A wrong store password and an alias that does not exist; each case should report a
		// failure to load as JKS and also as PKCS12.
		for (String[] passwordAndAlias : new String[][] { { "wrong-password", "app" }, { STORE_PASSWORD, "missing" } }) {
			Run run = tool("--storepath", keyStore, "--storepass", passwordAndAlias[0], "--alias", passwordAndAlias[1],
					"--algorithm", "SHA-1");
			assertTrue(run.lines().stream().anyMatch(line -> line.startsWith("Keystore is not in JKS format:")));
			assertTrue(run.lines().stream().anyMatch(line -> line.startsWith("Keystore is not in PKCS12 format:")));
			assertTrue(run.lines().contains("Hash generation failed"));
		}
	}

	@Test
	void keyStoreFileIsClosedWhenItCannotBeRead() throws Exception {
		// Runs in this JVM so that /proc/self/fd lists this process's own descriptors.
		PrintApkSignatureHash.main(new String[] { "--storepath", keyStore, "--storepass", "wrong-password", "--alias",
				"app", "--algorithm", "SHA-1" });
		Path keyStoreFile = Paths.get(keyStore).toRealPath();
		try (DirectoryStream<Path> openFiles = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path openFile : openFiles) {
				// Each descriptor entry is a link to its target, so no entry may resolve to the
				// keystore file.
				assertNotEquals(keyStoreFile, Files.readSymbolicLink(openFile));
			}
		}
	}

	@Test
	void algorithmMustBeSpelledSha1OrSha256() throws Exception {
		// "SHA256" without the hyphen is not an accepted spelling.
		Run run = tool("--storepath", keyStore, "--storepass", STORE_PASSWORD, "--alias", "app", "--algorithm",
				"SHA256");

		assertNotEquals(0, run.status());
		assertTrue(run.lines().contains("Unsupported hash algorithm given, supported values are SHA-1 and SHA-256"));
	}

	@Test
	void helpAndNoArgumentsPrintUsage() throws Exception {
		for (String[] args : new String[][] { { "--help" }, { "-h" }, {} }) {
			Run run = tool(args);
			// The usage text carries three lines starting with "Sample Command".
			assertEquals(3, run.lines().stream().filter(line -> line.startsWith("Sample Command")).count());
			assertUsage(run);
		}
	}

	@Test
	void incompleteOrUnknownArgumentsAreReportedWithUsage() throws Exception {
		Run pathOnly = tool("--storepath", keyStore);
		assertUsage(pathOnly);
		assertTrue(pathOnly.lines().contains("ERROR - storepass  argument is missing."));
		assertTrue(pathOnly.lines().contains("ERROR - alias argument is missing."));
		assertTrue(pathOnly.lines().contains("ERROR - algorithm argument is missing."));
		// The double space matches the tool's exact text; the path was given, so its error must be
		// absent.
		assertFalse(pathOnly.lines().contains("ERROR - storepath  argument is missing."));

		Run aliasOnly = tool("--alias", "app");
		assertUsage(aliasOnly);
		assertTrue(aliasOnly.lines().contains("ERROR - storepath  argument is missing."));

		Run unknown = tool("--bogus");
		assertUsage(unknown);
		assertTrue(unknown.lines().contains("\"--bogus\" is not a valid option"));
	}

	private static void assertUsage(Run run) {
		assertNotEquals(0, run.status());
		String output = String.join("\n", run.lines());
		assertTrue(run.lines().contains("Options:"), output);
		for (String option : new String[] { "--storepath", "--storepass", "--alias", "--fingerprint", "--algorithm",
				"--help" }) {
			// The spaces on both sides keep "--storepass" from matching a line for some longer
			// option name.
			assertTrue(run.lines().stream().anyMatch(line -> line.startsWith(" " + option + " ")), option);
		}
	}

	private static void assertFailed(Run run, String message) {
		assertTrue(run.lines().contains(message), run.lines().toString());
		assertTrue(run.lines().contains("Hash generation failed"));
	}

	private static String base64(String hexPairs) {
		// Parses "99:CB:..." into bytes; HexFormat accepts either letter case when parsing.
		return Base64.getEncoder().encodeToString(HexFormat.ofDelimiter(":").parseHex(hexPairs));
	}

	private static Run tool(String... args) throws Exception {
		// Uses the running JDK's java binary and this test classpath, so the child loads the same
		// compiled tool.
		List<String> command = new ArrayList<>(List.of(jdkTool("java"), "-cp", System.getProperty("java.class.path"),
				PrintApkSignatureHash.class.getName()));
		command.addAll(List.of(args));
		return run(command.toArray(new String[0]));
	}

	private static Run run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads all output before waitFor, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), output.lines().toList());
	}

	private static String jdkTool(String name) {
		return Paths.get(System.getProperty("java.home"), "bin", name).toString();
	}
}
