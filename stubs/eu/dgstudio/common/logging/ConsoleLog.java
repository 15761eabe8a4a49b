// Stand-in for the maker's common library (not to be had here): only the members this project calls.
package eu.dgstudio.common.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * From bind on, what goes to System.out and System.err also goes, appended, into logs/console.log
 * in the working directory (LogsSubfolder). With ConsoleLogRollup.None that file is never rolled
 * over.
 */
public class ConsoleLog {

	public static void bind(ConsoleLogDestination destination, ConsoleLogRollup rollup) throws IOException {
		final File logsDir = new File("logs");
		logsDir.mkdirs();
		final OutputStream logFile = new FileOutputStream(new File(logsDir, "console.log"), true);
		System.setOut(tee(System.out, logFile));
		System.setErr(tee(System.err, logFile));
	}

	private static PrintStream tee(final PrintStream console, final OutputStream logFile) {
		return new PrintStream(new OutputStream() {

			@Override
			public void write(int b) throws IOException {
				write(new byte[]{(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				console.write(b, off, len);
				// out and err share the file, so each write goes in whole.
				synchronized (logFile) {
					logFile.write(b, off, len);
				}
			}

			@Override
			public void flush() throws IOException {
				console.flush();
				logFile.flush();
			}
		}, true);
	}

}
