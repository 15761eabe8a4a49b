/*
 * Immutable snapshot of printer state, built either from a one-byte ejector reply or as an offline
 * marker after a connection failure, and handed to the connection's run loop and to status
 * listeners.
 */
package dgs.jposprint.services;

public class JPOSPrinterStatus {

	private final boolean paperNearEnd;
	private final boolean paperPresent;
	private final boolean outputPresent;
	private final boolean stepperOn;
	private final boolean emitterOn;
	private final boolean ejectorError;
	private final boolean paperJam;
	private final boolean offline;
	private final boolean coverOpen;

	public JPOSPrinterStatus(boolean paperNearEnd, boolean paperPresent, boolean outputPresent, boolean stepperOn, boolean emitterOn,
			boolean ejectorError, boolean paperJam, boolean offline, boolean coverOpen) {
		this.paperNearEnd = paperNearEnd;
		this.paperPresent = paperPresent;
		this.outputPresent = outputPresent;
		this.stepperOn = stepperOn;
		this.emitterOn = emitterOn;
		this.ejectorError = ejectorError;
		this.paperJam = paperJam;
		this.offline = offline;
		this.coverOpen = coverOpen;
	}

	public boolean isPaperNearEnd() {
		return paperNearEnd;
	}

	public boolean isPaperPresent() {
		return paperPresent;
	}

	public boolean isOutputPresent() {
		return outputPresent;
	}

	public boolean isStepperOn() {
		return stepperOn;
	}

	public boolean isEmitterOn() {
		return emitterOn;
	}

	public boolean isEjectorError() {
		return ejectorError;
	}

	public boolean isPaperJam() {
		return paperJam;
	}

	/**
	 * Requires paper present, no jam, not offline and cover closed; near-end paper, ejector error
	 * and pending output do not count. The offline marker is never operational, because its
	 * paperPresent is false as well.
	 */
	public boolean isOperational() {
		return !paperJam && paperPresent && !offline && !coverOpen;
	}

	public boolean isOffline() {
		return offline;
	}

	public boolean isCoverOpen() {
		return coverOpen;
	}

}
