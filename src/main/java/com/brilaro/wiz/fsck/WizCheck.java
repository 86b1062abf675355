/*
 * Runs a fixed list of verifiers in order over a repository directory and sums the warnings and
 * errors they report. Each verifier receives a wrapping print-out that bumps the shared counters
 * and forwards each message to the optional caller-supplied print-out and to an SLF4J logger.
 * After every verifier, its own error and warning counts are printed. The totals then decide the
 * overall result.
 */
package com.brilaro.wiz.fsck;

import com.brilaro.wiz.Options;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

public final class WizCheck {
	/**
	 * Overall outcome: any error gives ERRORS, otherwise any warning gives WARNINGS.
	 */
	public enum VerifierResult {
		OK,
		WARNINGS,
		ERRORS
	}

	private final File baseDir;
	private final Options options;
	private final List<Verifier> verifiers;

	/**
	 * Shared with the anonymous print-out in check, which increments them; they hold the totals of
	 * the most recent check call.
	 */
	private int warnings;
	private int errors;

	/**
	 * When null, messages go only to the SLF4J loggers.
	 */
	@Nullable
	private Verifier.PrintOut printOut;

	/**
	 * Verifiers run in the order they are added here.
	 */
	public WizCheck(Options options, File baseDir) {
		this.baseDir = baseDir;
		this.options = options;
		this.verifiers = new ArrayList<>();
		verifiers.add(new VerifyPackNames());
		verifiers.add(new VerifyPackLog());
		verifiers.add(new VerifyPackIntegrity());
		verifiers.add(new VerifyCryptography());
	}

	public void setPrintOut(@Nullable Verifier.PrintOut printOut) {
		this.printOut = printOut;
	}

	/**
	 * Runs all verifiers and returns the overall result.
	 */
	public VerifierResult check() {
		// Reset so that calling check again does not add to the previous run's totals.
		warnings = 0;
		errors = 0;
		for (Verifier v : verifiers) {
			try {
				if (printOut != null) {
					printOut.verbose("executing {} ({})", v.getClass().getSimpleName(), v.getDescription());
				}
				LoggerFactory.getLogger(this.getClass()).info("executing {} ({})", v.getClass().getSimpleName(), v.getDescription());


				// Snapshots let the counts for this verifier alone be derived as differences
				// afterwards.
				int errBefore = errors;
				int warnBefore = warnings;

				// Only warn and err change the counters; verbose messages are forwarded without
				// being counted.
				v.verify(options, baseDir, new Verifier.PrintOut() {
					@Override
					public void verbose(Object pattern, Object... args) {
						if (printOut != null) {
							printOut.verbose(pattern, args);
						}
						// The pattern's string form is used as the SLF4J format, so its {}
						// placeholders are filled from args.
						LoggerFactory.getLogger(v.getClass()).info(pattern.toString(), args);
					}

					@Override
					public void warn(Object pattern, Object... args) {
						warnings++;
						if (printOut != null) {
							printOut.warn(pattern, args);
						}
						LoggerFactory.getLogger(v.getClass()).warn(pattern.toString(), args);
					}

					@Override
					public void err(Object pattern, Object... args) {
						errors++;
						if (printOut != null) {
							printOut.err(pattern, args);
						}

						LoggerFactory.getLogger(v.getClass()).error(pattern.toString(), args);
					}
				});

				// The summary is sent as an error when this verifier added at least one error, so
				// it stands out among verbose output.
				boolean newErrors = errors - errBefore > 0;
				if (newErrors) {
					if (printOut != null) {
						printOut.err("completed {} ({} errors, {} warnings)", v.getClass().getSimpleName(), errors - errBefore, warnings - warnBefore);
					}
				} else {
					if (printOut != null) {
						printOut.verbose("completed {} ({} errors, {} warnings)", v.getClass().getSimpleName(), errors - errBefore, warnings - warnBefore);
					}
				}

				LoggerFactory.getLogger(this.getClass()).info("completed {} ({} errors, {} warnings)"
						, v.getClass().getSimpleName(), errors - errBefore, warnings - warnBefore);

			} catch (Exception e) {
				// A thrown exception counts as one more error, keeps any errors counted before it,
				// and does not stop the remaining verifiers.
				errors++;
				if (printOut != null) {
					printOut.err("verifier {} failed miserably. Reason: {}", v.getClass(), e);
				}
				LoggerFactory.getLogger(v.getClass()).error("failed to verify: ", e);
			}

		}

		if (printOut != null) {
			printOut.verbose("fsck completed ({} errors, {} warnings) => {}", errors, warnings, errors == 0 && warnings == 0 ? "Ok" : "There are warnings or errors, check details");
		}
		LoggerFactory.getLogger(this.getClass()).info("fsck completed ({} errors, {} warnings) => {}", errors, warnings, errors == 0 && warnings == 0 ? "Ok" : "There are warnings or errors, check details");

		// Errors take precedence over warnings, e.g. 1 error and 5 warnings gives ERRORS.
		if (getErrors() > 0) {
			return VerifierResult.ERRORS;
		} else if (getWarnings() > 0) {
			return VerifierResult.WARNINGS;
		}

		return VerifierResult.OK;
	}

	public int getErrors() {
		return errors;
	}

	public int getWarnings() {
		return warnings;
	}


}
