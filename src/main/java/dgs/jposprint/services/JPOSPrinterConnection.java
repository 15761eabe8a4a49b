/*
 * Runs one worker thread per printer that opens a JavaPOS POSPrinter by name, claims and enables
 * it, then polls a FIFO task queue every 25 ms. Any thread may call print() to add tasks under the
 * taskQueue lock, while the run loop sends an ejector status request and the DirectIO listener
 * decodes the one-byte reply into currentStatus and the status listeners. A task starts only when
 * that status shows paper present and no output pending, and no paper-empty event is in effect.
 * The task is then written to a temporary PNG, printed as a bitmap and followed by formFeed. Any
 * exception unwinds enable, claim and open, broadcasts an offline status, waits 10 s and reopens.
 */
package dgs.jposprint.services;

import eu.dgstudio.common.logging.Log;
import eu.dgstudio.common.utils.StringUtils;
import eu.dgstudio.common.utils.ThreadUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;

public class JPOSPrinterConnection extends Thread {

	private final String printerName;
	/**
	 * Read only at the top of the reconnect loop; the inner polling loop does not test it.
	 */
	private volatile boolean stopping;

	/**
	 * Static, so thread names printer-1, printer-2 and so on stay distinct across all connections
	 * in the JVM.
	 */
	private static final AtomicInteger printerIndex = new AtomicInteger(0);
	/**
	 * Guarded by its own monitor: print adds at the tail, and only the run thread peeks and
	 * removes the head, so tasks print in arrival order.
	 */
	final LinkedList<JPOSPrinterTask> taskQueue = new LinkedList<>();
	/**
	 * Read and incremented only under the taskQueue lock, so the first task gets index 1 and
	 * indices follow queue order.
	 */
	int nextTaskIndex = 1;

	/**
	 * One awaiting flag per connection. askEjectorStatus sets it, and the next non-empty byte[]
	 * DirectIO reply from this connection's device clears it.
	 */
	final JPOSPrinters.DirectIOState directIOState = new JPOSPrinters.DirectIOState();
	/**
	 * Guarded by its own monitor and iterated under it, so adding or removing a listener waits
	 * until any notification round in progress finishes.
	 */
	final LinkedList<JPOSPrinterStatusListener> statusListeners = new LinkedList<>();

	public JPOSPrinterConnection(String printerName) {
		this.printerName = printerName;
		this.setName("printer-" + printerIndex.incrementAndGet());
	}

	public void addPrinterStatusListener(JPOSPrinterStatusListener listener) {
		synchronized (statusListeners) {
			statusListeners.add(listener);
		}
	}

	public void removePrinterStatusListener(JPOSPrinterStatusListener listener) {
		synchronized (statusListeners) {
			statusListeners.remove(listener);
		}
	}

	/**
	 * Returns at once without waiting for the printer. The index is taken and the task enqueued in
	 * one locked step, so no other task can slip between them, and queueLength is read under the
	 * same lock.
	 */
	public void print(final String description, BufferedImage img, final JPOSPrintResultListener resultListener) {
		final JPOSPrinterTask task;
		final int queueLength;
		synchronized (taskQueue) {
			final int taskIndex = nextTaskIndex++;
			task = new JPOSPrinterTask(description, taskIndex, img, resultListener);
			taskQueue.addLast(task);
			queueLength = taskQueue.size();
		}
		task.setStatus(JPOSPrinterTaskStatus.QUEUED);
		Log.info("Printer task (index " + task.getTaskIndex() + ", info \"" + description + "\") queued. Total queue length is " + queueLength);
	}

	/**
	 * Latest decoded ejector reply; null means no reply has come in since the last print, which
	 * keeps the print gate closed.
	 */
	volatile JPOSPrinterStatus currentStatus = null;
	/**
	 * Set only by paper-empty and paper-ok events; starts true so printing is not blocked before
	 * any event arrives.
	 */
	volatile boolean paperReady = true;
	/**
	 * Set by cover events and copied into every status built from an ejector reply.
	 */
	volatile boolean coverOpen = false;

	@Override
	public void run() {
		Log.info("Starting JPOS printer thread for \"" + printerName + "\"");

		while (!stopping) {

			try {
				POSPrinter printer = new POSPrinter();
				printer.open(printerName);
				try {

					// Only the paper-empty and paper-ok events change paperReady, and only the
					// cover events change coverOpen; the other cases are just logged.
					printer.addStatusUpdateListener((StatusUpdateEvent sue) -> {
						System.err.println("" + sue.getStatus());
						switch (sue.getStatus()) {
						case POSPrinterConst.PTR_SUE_REC_EMPTY:
							paperReady = false;
							Log.info("Printer \"" + printerName + "\" - Paper empty");
							break;
						case POSPrinterConst.PTR_SUE_REC_NEAREMPTY:
							Log.info("Printer \"" + printerName + "\" - Paper near empty");
							break;
						case POSPrinterConst.PTR_SUE_REC_PAPEROK:
							paperReady = true;
							Log.info("Printer \"" + printerName + "\" - Paper ok");
							break;
						case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_EMPTY:
							Log.info("Printer \"" + printerName + "\" - Cartridge empty");
							break;
						case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_NEAREMPTY:
							Log.info("Printer \"" + printerName + "\" - Cartridge near empty");
							break;
						case POSPrinterConst.PTR_SUE_REC_HEAD_CLEANING:
							Log.info("Printer \"" + printerName + "\" - Head cleaning");
							break;
						case POSPrinterConst.PTR_SUE_REC_CARTRIDGE_OK:
							Log.info("Printer \"" + printerName + "\" - Cartridge ok");
							break;
						case POSPrinterConst.PTR_SUE_REC_COVER_OPEN:
							coverOpen = true;
							Log.info("Printer \"" + printerName + "\" - Cover open");
							break;
						case POSPrinterConst.PTR_SUE_REC_COVER_OK:
							coverOpen = false;
							Log.info("Printer \"" + printerName + "\" - Cover ok");
							break;
						}

					});
					// Forwards the error code and locus as strings, with the extended code in the
					// message, to every status listener.
					printer.addErrorListener((ee) -> {
						Log.warning("Printer \"" + printerName + "\" - Error - " + ee.getErrorCode() + " " + ee.getErrorLocus());
						synchronized (statusListeners) {
							for (final JPOSPrinterStatusListener statusListener : statusListeners) {
								statusListener.printerError(printerName, String.valueOf(ee.getErrorCode()), String.valueOf(ee.getErrorLocus()),
									"Extended error code " + ee.getErrorCodeExtended());
							}
						}
					});
					printer.addOutputCompleteListener((oce) -> {
						System.err.println("oce: " + oce.getOutputID());
					});

					printer.addDirectIOListener((DirectIOEvent dioe) -> {
						// Ignores any payload that is not a byte array, and returns early on an
						// empty one, so neither clears the awaiting flag.
						if ((dioe.getObject() != null) && (dioe.getObject().getClass() == byte[].class)) {
							final byte[] data = (byte[]) dioe.getObject();
							if (data.length == 0) return;
							final boolean awaitingEjectorStatus;
							// Any non-empty reply consumes the flag, but it is decoded only when
							// it is exactly one byte long.
							synchronized (directIOState) {
								awaitingEjectorStatus = directIOState.awaitingEjectorStatus;
								directIOState.awaitingEjectorStatus = false;
							}
							if (awaitingEjectorStatus && data.length == 1) {
								// The byte sign-extends, but each mask tests only the low eight
								// bits, so (byte)0x80 = -128 still gives paperJam. Example: a
								// reply of 0x0C sets paperPresent and outputPresent, so the print
								// gate stays closed until the output is gone.
								final int ejectorStatus = data[0];
								final boolean paperNearEnd = (ejectorStatus & 0x01) > 0;
								final boolean paperPresent = (ejectorStatus & 0x04) > 0;
								final boolean outputPresent = (ejectorStatus & 0x08) > 0;
								final boolean stepperOn = (ejectorStatus & 0x10) > 0;
								final boolean emitterOn = (ejectorStatus & 0x20) > 0;
								final boolean ejectorError = (ejectorStatus & 0x40) > 0;
								final boolean paperJam = (ejectorStatus & 0x80) > 0;
								// offline is always false here; the run loop reads this instance,
								// and listeners get a separate one with the same values.
								currentStatus = new JPOSPrinterStatus(
									paperNearEnd, paperPresent, outputPresent, stepperOn, emitterOn,
									ejectorError, paperJam, false, coverOpen
								);
								synchronized (statusListeners) {
									final JPOSPrinterStatus localStatus = new JPOSPrinterStatus(
										paperNearEnd, paperPresent, outputPresent, stepperOn, emitterOn,
										ejectorError, paperJam, false, coverOpen
									);
									for (final JPOSPrinterStatusListener statusListener : statusListeners) {
										statusListener.printerStatusUpdate(localStatus);
									}
								}
							}
						}
					});
					// Waits up to 5000 ms for exclusive access; a failure throws into the retry
					// path below.
					printer.claim(5000);
					try {
						printer.setDeviceEnabled(true);
						try {
							// Clears pending output and retracts the ticket before the first
							// status request, so polling starts from a known state.
							printer.clearOutput();

							retractTicket(printer);
							// Idle polling requests status when ++i exceeds 400, i.e. every 401
							// iterations of at least 25 ms, roughly every 10 s.
							final int trivialStatusRateDivisor = 400;
							askEjectorStatus(printer);
							int i = 0;
							while (true) {

								ThreadUtils.sleep(25);

								final JPOSPrinterTask task;
								synchronized (taskQueue) {
									// Only peeks, so a task that cannot print yet stays at the
									// head for the next iteration.
									task = taskQueue.peek();
								}

								if (task != null) {
									// If tasks waiting, ask status
									askEjectorStatus(printer);
								} else {
									// If no tasks waiting, ask status only occasionally
									if (++i > trivialStatusRateDivisor) {
										i = 0;
										askEjectorStatus(printer);
									}
								}

								// Needs a fresh reply showing paper present and no output present,
								// no paper-empty event in effect, and a waiting task.
								if ((currentStatus != null) && paperReady && currentStatus.isPaperPresent()
									&& (!currentStatus.isOutputPresent()) && (task != null)) {

									Log.info("JPOS Print task starting");

									synchronized (taskQueue) {
										// Removes the same task that was peeked, because only this
										// thread ever removes from the queue.
										taskQueue.poll();
									}

									// Relative to the working directory, which matches the "temp/"
									// path passed to printBitmap below.
									File tempDir = new File("temp");
									tempDir.mkdirs();
									File file = new File(tempDir, "toprint" + StringUtils.secureRandomHex(3) + ".png");
									try {
										ImageIO.write(task.getImage(), "png", file);

										printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, "temp/" + file.getName(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);

										formFeed(printer);

										// The listener is optional and is called on this printer
										// thread.
										if (task.getResultListener() != null) {
											task.getResultListener().printDone();
										}
									} catch (Exception ex) {
										if (task.getResultListener() != null) {
											task.getResultListener().printError(JPOSPrintError.Exception);
										}
									} finally {
										// The temporary image is deleted on success and failure
										// alike.
										file.delete();
									}
									// Forces the next task to wait for a reply requested after
									// this print, not one read before it.
									currentStatus = null;

									// An interrupt here throws into the outer catch, which
									// reconnects.
									Thread.sleep(100);
									askEjectorStatus(printer);
								}

							}

						} finally {
							// The nested finally blocks undo enable, claim and open in reverse
							// order on every exit, including exceptions.
							printer.setDeviceEnabled(false);
						}
					} finally {
						printer.release();
					}
				} finally {
					printer.close();
				}

			} catch (Exception ex) {

				synchronized (statusListeners) {
					// Marks offline with every other flag false, so isOperational returns false.
					final JPOSPrinterStatus localStatus = new JPOSPrinterStatus(false, false, false, false, false, false, false, true, false);
					for (final JPOSPrinterStatusListener statusListener : statusListeners) {
						statusListener.printerStatusUpdate(localStatus);
					}
				}

				Log.warning("JPos printer top level error", ex);

				// Waits 10 s before reopening, so a missing device is retried at that rate.
				ThreadUtils.sleep(10000);

			}

		}
	}

	/**
	 * Sends the command through directIO with command number 0 and ignores any reply.
	 */
	public static void formFeed(POSPrinter printer) throws JposException {
		final int[] data = new int[]{0x0c};
		printer.directIO(0, data, 0);
	}

	public static void retractTicket(POSPrinter printer) throws JposException {
		final int[] data = new int[]{0x1d, 0x65, 0x02};
		printer.directIO(0, data, 0);
	}

	public static void ejectTicket(POSPrinter printer) throws JposException {
		final int[] data = new int[]{0x1d, 0x65, 0x05};
		printer.directIO(0, data, 0);
	}

	/**
	 * Sets the awaiting flag before sending, so a reply that arrives during the directIO call is
	 * still decoded. A JposException is swallowed so polling continues, and the flag stays set
	 * until the next non-empty reply.
	 */
	public void askEjectorStatus(POSPrinter printer) throws JposException {
		final int[] data = new int[]{0x1d, 0x65, 0x06};
		synchronized (directIOState) {
			directIOState.awaitingEjectorStatus = true;
		}
		try {
			printer.directIO(1, data, 1);
		} catch (JposException je) {
			System.err.println("Not possible at the moment");
		}
	}

}
