/*
 * Holds one print job: the image, a description for logs, a per-connection sequence index and an
 * optional result listener, all fixed at construction. Only the status changes, through
 * synchronized accessors so readers on other threads see the latest value. setStatus is
 * package-private, so only this package moves a task between states.
 */
package dgs.jposprint.services;

import java.awt.image.BufferedImage;

public class JPOSPrinterTask {

	private final String description;
	private final int taskIndex;
	private final BufferedImage image;
	private final JPOSPrintResultListener resultListener;
	private JPOSPrinterTaskStatus status = JPOSPrinterTaskStatus.NEW;

	public JPOSPrinterTask(String description, int taskIndex, BufferedImage image, JPOSPrintResultListener resultListener) {
		this.description = description;
		this.taskIndex = taskIndex;
		this.image = image;
		this.resultListener = resultListener;
	}

	synchronized public JPOSPrinterTaskStatus getStatus() {
		return status;
	}

	synchronized void setStatus(JPOSPrinterTaskStatus status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public int getTaskIndex() {
		return taskIndex;
	}

	public BufferedImage getImage() {
		return image;
	}

	public JPOSPrintResultListener getResultListener() {
		return resultListener;
	}

}
