package com.ibm.rtc.polled;

public class MessageFormat {

	/* The formatting strings */
	private final String[] stringChunks;

	/*
	 * Constructor
	 */
	public MessageFormat(String[] format) {
		stringChunks = format;
	}

	/**
	 * Formats the objects by inserting the objects in the buffers.
	 * 
	 * @param args Values appended after each formatting string, in order.
	 * @param sb Buffer receiving the output.
	 * @param fieldPosition Unused.
	 */
	public void format(Object[] args, StringBuilder sb, Object fieldPosition) {
		int ix = 0;
		for (String s : stringChunks) {
			sb.append(s);
			// Chunks past args.length are appended without a value; extra args are ignored.
			if (ix < args.length) {
				sb.append(args[ix++]);
			}
		}
	}
}
