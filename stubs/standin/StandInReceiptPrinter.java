// Stand-in for the printer device, which is not on this machine: a plain JavaPOS service of a
// receipt printer with a ticket ejector, answering only what JPOSPrinterConnection calls.
// jpos.xml names this class; a real printer's JavaPOS service goes there in its place.
package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.imageio.ImageIO;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;
import jpos.services.EventCallbacks;
import jpos.services.POSPrinterService12;

/**
 * The factory that jpos.xml names. Each instance is a proxy over POSPrinterService12 reporting
 * version 1.2, so the POSPrinter control binds that interface alone. Printed tickets are written
 * as new PNG files under printed/ in the working directory. There is one device, so its state is
 * static.
 */
public class StandInReceiptPrinter implements JposServiceInstanceFactory {

	private static final int[] EJECTOR_STATUS = {0x1d, 0x65, 0x06};
	private static final int[] RETRACT = {0x1d, 0x65, 0x02};
	private static final int[] EJECT = {0x1d, 0x65, 0x05};
	private static final int[] FORM_FEED = {0x0c};

	/**
	 * Set only by tests: a ticket left in the output slot.
	 */
	public static volatile boolean ticketInOutput = false;
	/**
	 * Rows of paper left on the roll, -1 for unlimited; set only by tests, through loadPaper.
	 */
	private static int paperRows = -1;
	/**
	 * Of the device opened last.
	 */
	private static EventCallbacks callbacks;

	@Override
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) {
		return (JposServiceInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[]{POSPrinterService12.class, JposServiceInstance.class}, StandInReceiptPrinter::invoke);
	}

	/**
	 * Only for tests: puts in a roll of that many rows (-1 for unlimited), and the printer says the
	 * paper is ok.
	 */
	public static synchronized void loadPaper(int rows) {
		paperRows = rows;
		if (callbacks != null) {
			callbacks.fireStatusUpdateEvent(new StatusUpdateEvent(callbacks.getEventSource(), POSPrinterConst.PTR_SUE_REC_PAPEROK));
		}
	}

	private static synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		switch (method.getName()) {
		case "open":
			callbacks = (EventCallbacks) args[1];
			return null;
		case "getDeviceServiceVersion":
			return 1002000;
		case "directIO":
			directIO((Integer) args[0], (int[]) args[1]);
			return null;
		case "printBitmap":
			printBitmap((String) args[1]);
			return null;
		case "toString":
			return "StandInReceiptPrinter";
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		}
		// claim, setDeviceEnabled, clearOutput, release, close, deleteInstance and the rest are
		// accepted and answer their type's default.
		final Class<?> type = method.getReturnType();
		return (type.isPrimitive() && type != void.class) ? Array.get(Array.newInstance(type, 1), 0) : null;
	}

	private static void directIO(int command, int[] data) throws JposException {
		if (Arrays.equals(data, EJECTOR_STATUS)) {
			final int status = ((paperRows != 0) ? 0x04 : 0) | (ticketInOutput ? 0x08 : 0);
			callbacks.fireDirectIOEvent(new DirectIOEvent(callbacks.getEventSource(), command, 0, new byte[]{(byte) status}));
		} else if (!Arrays.equals(data, RETRACT) && !Arrays.equals(data, EJECT) && !Arrays.equals(data, FORM_FEED)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unknown command " + Arrays.toString(data));
		}
	}

	private static void printBitmap(String fileName) throws JposException {
		final BufferedImage image;
		try {
			image = ImageIO.read(new File(fileName));
			if (image == null) {
				throw new IOException("no reader for its format");
			}
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Bitmap not readable: " + fileName, e);
		}
		if ((paperRows >= 0) && (image.getHeight() > paperRows)) {
			// The paper runs out mid-ticket.
			paperRows = 0;
			callbacks.fireStatusUpdateEvent(new StatusUpdateEvent(callbacks.getEventSource(), POSPrinterConst.PTR_SUE_REC_EMPTY));
			callbacks.fireErrorEvent(new ErrorEvent(callbacks.getEventSource(), JposConst.JPOS_E_EXTENDED,
				POSPrinterConst.JPOS_EPTR_REC_EMPTY, JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_RETRY));
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "Receipt paper empty");
		}
		if (paperRows > 0) {
			paperRows -= image.getHeight();
		}
		final File printedDir = new File("printed");
		printedDir.mkdirs();
		int n = 1;
		while (new File(printedDir, "ticket-" + n + ".png").exists()) {
			n++;
		}
		try {
			ImageIO.write(image, "png", new File(printedDir, "ticket-" + n + ".png"));
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Ticket not written", e);
		}
	}

}
