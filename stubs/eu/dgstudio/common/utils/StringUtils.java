// Stand-in for the maker's common library (not to be had here): only the members this project calls.
package eu.dgstudio.common.utils;

import java.security.SecureRandom;
import java.util.HexFormat;

public class StringUtils {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * The given number of random bytes, as lower-case hex (two characters a byte).
	 */
	public static String secureRandomHex(int byteCount) {
		final byte[] bytes = new byte[byteCount];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

}
