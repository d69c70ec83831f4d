package net.zalvovan.crash.impl;

/**
 * A Unity exception as a Throwable: it prints as "name: message", and its stack trace is the
 * frames given as parallel class, method, file and line arrays. A frame missing from the method,
 * file or line array gets an empty method, no file and line -1.
 */
public class ThrowableUnity extends Throwable {
	private final String name;

	public ThrowableUnity(String name, String message, String[] classStackElems, String[] methodStackElems, String[] fileStackElems, int[] lineNumberStackElems) {
		super(message);
		this.name = name;

		StackTraceElement[] stackTrace = new StackTraceElement[classStackElems.length];
		for (int i = 0; i < stackTrace.length; i++) {
			String method = methodStackElems != null && i < methodStackElems.length ? methodStackElems[i] : null;
			String file = fileStackElems != null && i < fileStackElems.length ? fileStackElems[i] : null;
			int line = lineNumberStackElems != null && i < lineNumberStackElems.length ? lineNumberStackElems[i] : -1;
			stackTrace[i] = new StackTraceElement(String.valueOf(classStackElems[i]), method != null ? method : "", file, line);
		}
		setStackTrace(stackTrace);
	}

	@Override
	public String toString() {
		return name + ": " + getMessage();
	}
}
