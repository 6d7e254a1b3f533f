package com.dranenor.speedtest.utils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * An OutputStream kept in memory; toString gives what was written, read as UTF-8.
 */
public class StringBufferOutputStream extends ByteArrayOutputStream {
	@Override
	public synchronized String toString() {
		try {
			return toString("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return super.toString();
		}
	}
}
