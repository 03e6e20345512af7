/*
 * Holds fixed Russian text fragments used to build address strings.
 */
package org.cyberix.softwlc.executor.misc;

public final class LangConst {
	public static final String RUSSIA = "Россия ";
	public static final String FLOOR = "эт. ";
	public static final String HOUSING = "к. ";
	public static final String OFFICE = "оф. ";

	private LangConst() {
		throw new IllegalStateException("Utility class");
	}
}
