// Stand-in for the maker's common library (not to be had here): only the members this project calls.
package eu.dgstudio.common.utils;

public class ThreadUtils {

	/**
	 * Sleeps without a checked exception; an interrupt ends the sleep and stays set on the thread.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

}
