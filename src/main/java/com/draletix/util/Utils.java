package com.draletix.util;

public class Utils {

	/**
	 * The stack frame of the code that called Log, skipping the frames of Log and Utils.
	 */
	public static StackTraceElement getCaller() {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		for (StackTraceElement element : stack) {
			String className = element.getClassName();
			if (!className.equals(Log.class.getName()) && !className.equals(Utils.class.getName()))
				return element;
		}
		return new StackTraceElement("?", "?", "?", -1);
	}
}
