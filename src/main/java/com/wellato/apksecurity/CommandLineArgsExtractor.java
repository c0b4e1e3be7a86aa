package com.wellato.apksecurity;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.BooleanOptionHandler;
import org.kohsuke.args4j.spi.Setter;

/**
 * 
 * This class embeds a {@link CmdLineParser} to aggregate all the run-time
 * arguments and validates them. {@link #hasErrors()} reports the argument
 * validation status.
 * 
 *
 */
public class CommandLineArgsExtractor {

	/**
	 * Holder for args4j options; the parser is built over this instance, so annotated fields are
	 * filled in place by parse.
	 */
	static class Flags {

		/**
		 * Set after parsing when --fingerprint is given; it turns off the keystore argument
		 * checks.
		 */
		public boolean fingerprintGiven = false;
		private final CmdLineParser parser;
		// Command argument for showing usage
		@Option(name = "--help", aliases = {
				"-h" }, handler = HelpOptionHandler.class, usage = "Show the command line usage for an action", metaVar = "")
		private boolean displayHelp = false;
		// Command argument for keystore file path
		@Option(name = "--storepath", usage = "Path of the Keystore file", metaVar = "<keyStorePath>")
		protected String keyStorePath;
		// Command argument for keystore password
		@Option(name = "--storepass", usage = "Password of the Keystore file", metaVar = "<keyStorePassword>")
		protected String keyStorePassword;
		// Command argument for keystore alias name
		@Option(name = "--alias", usage = "Alias name of the Signing key", metaVar = "<keyAlias>")
		protected String keyAlias;
		// Command argument for the fingerprint
		@Option(name = "--fingerprint", usage = "Public key from Google-play App signing console", metaVar = "<fingerprint>")
		protected String fingerprint;
		// Command argument for the hash algorithm
		@Option(name = "--algorithm", usage = "algorithm used to generate signing key hash", metaVar = "<algorithm>")
		protected String algorithm;

		/** Store the arguments in a {@link CmdLineParser} instance. */
		Flags() {
			// args4j reads the @Option fields of this object, so it must be created after the
			// field defaults are in place.
			parser = new CmdLineParser(this);
		}

		private void parse(String[] args) throws CmdLineException {
			parser.parseArgument(args);
		}

		private void printUsage(PrintStream out) {
			OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			// Usage goes to the given stream, while the option table goes through a UTF-8 writer
			// over the same stream.
			out.println(
					"\nSample Command to generate developerSigningKeyHash from fingerprint \n\n java -jar PrintApkSignatureHash.jar --fingerprint 99:CB:57:6C:0B:8C:B9:16:CC:FA:91:27:31:05:43:16:3D:CD:EC:EF");
			out.println(
					"\nSample Command to generate developerSigningKeyHash from fingerprint with hash algo (fingerprint with hash algorithm should be specified in double quotes when copied as is along with algorithm from playstore) \n\n java -jar PrintApkSignatureHash.jar --fingerprint \"SHA1: 99:CB:57:6C:0B:8C:B9:16:CC:FA:91:27:31:05:43:16:3D:CD:EC:EF\"");
			out.println(
					"\nSample Command to generate developerSigningKeyHash from KeyStore file \n\n java -jar PrintApkSignatureHash.jar --storepath d://Sample.keystore --storepass password --alias aliasname --algorithm SHA-256");
			out.println("\nOptions:");
			parser.printUsage(writer, null);
			out.flush();
		}

		/**
		 * Boolean handler that prints no default value, so --help shows without "(default:
		 * false)".
		 */
		public static class HelpOptionHandler extends BooleanOptionHandler {

			public HelpOptionHandler(final CmdLineParser parser, final OptionDef option,
					final Setter<Boolean> setter) {
				super(parser, option, setter);
			}

			@Override
			public String printDefaultValue() {
				return null;
			}

		}
	}

	private boolean errors = false;

	protected final Flags flags = new Flags();
	private PrintStream errorStream;

	public CommandLineArgsExtractor(final String[] args) {
		initConfigFromFlags(args, System.out, System.err);
	}

	private void initConfigFromFlags(final String[] args, final PrintStream out, final PrintStream err) {

		errorStream = err;

		try {
			flags.parse(args);
		} catch (final CmdLineException e) {
			reportError(e.getMessage());
		}

		// A fingerprint takes precedence; the keystore arguments are then not checked at all.
		if (flags.fingerprint != null) {
			flags.fingerprintGiven = true;
		}

		if (!flags.fingerprintGiven) {
			// The keystore arguments must be given together: any one of them makes the other three
			// required, and each missing one is reported.
			if (flags.keyStorePath != null || flags.keyStorePassword != null || flags.keyAlias != null
					|| flags.algorithm != null) {
				// Check for digital signing required arguments
				if (flags.keyStorePath == null) {
					// If keystore file path not found, show error
					reportError("ERROR - storepath  argument is missing.");
				}
				if (flags.keyStorePassword == null) {
					// If keystore password not found, show error
					reportError("ERROR - storepass  argument is missing.");
				}
				if (flags.keyAlias == null) {
					// If keystore alias id not found, show error
					reportError("ERROR - alias argument is missing.");
				}
				if (flags.algorithm == null) {
					// If algorithm to generate signing key hash not found, show error
					reportError("ERROR - algorithm argument is missing.");
				}
			}
		}

		// if usage need be displayed or errors then print usage and exit.
		if (errors || flags.displayHelp || args.length == 0) {

			flags.printUsage(out);
			// Help, no arguments or any error always ends the process here, so callers only see
			// hasErrors() as false.
			System.exit(-1);
		}

		// reportError must not be called after this point, since it would dereference the null
		// stream.
		errorStream = null; // release error stream reference
	}

	private void reportError(final String msg) {
		errors = true;
		// Errors go to the error stream; usage is printed later to out.
		errorStream.println("\n" + msg);
		errorStream.flush();
	}

	public boolean hasErrors() {
		return errors;
	}

}
