// Stand-in for the maker's common library (not to be had here): only the members this project calls.
package eu.dgstudio.common.logging;

import java.time.LocalDateTime;

/**
 * One line per message, with its time and level; a warning's throwable follows with its stack trace.
 */
public class Log {

	public static void info(String message) {
		System.out.println(LocalDateTime.now() + " INFO " + message);
	}

	public static void warning(String message) {
		System.err.println(LocalDateTime.now() + " WARNING " + message);
	}

	public static void warning(String message, Throwable throwable) {
		warning(message);
		throwable.printStackTrace();
	}

}
