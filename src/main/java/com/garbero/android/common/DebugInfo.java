package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DebugInfo implements Parcelable {
	
	
	private String stacktrace;
	private String file;
	private int line;
	private String function;
	
	/**
	 * Dummy constructor.
	 */
	public DebugInfo() {
		// Partial constructors chain to this, so any field they omit stays "" or 0 rather than
		// null.
		stacktrace = "";
		file = "";
		line = 0;
		function = "";
	}
	
	public DebugInfo(Parcel src) {
		readFromParcel(src);
	}
	
	public DebugInfo(String file) {
		this();
		this.file = file;
	}

	public DebugInfo(String file, int line) {
		this();
		this.file = file;
		this.line = line;
	}

	public DebugInfo(String file, int line, String function) {
		this();
		this.file = file;
		this.line = line;
		this.function = function;
	}

	public DebugInfo(String file, int line, String function, String stacktrace) {
		this();
		this.file = file;
		this.line = line;
		this.function = function;
		this.stacktrace = stacktrace;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public String getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	public String getFunction() {
		return function;
	}
	
	/**
	 * Keys "stacktrace", "file", "line" and "function" form the shape of debug data inside
	 * outgoing messages.
	 */
	public Tree toTree() {
		Tree di = new Tree();
		di.setValue("stacktrace", stacktrace);
		di.setValue("file", file);
		di.setValue("line", line);
		di.setValue("function", function);
		return di;
	}

	/**
	 * Approximate debug info (no file/line place), containing only stacktrace.
	 */
	public static DebugInfo fromStacktrace(String stacktrace) {
		DebugInfo di = new DebugInfo();
		di.stacktrace = stacktrace;
		return di;
	}

	public static DebugInfo fromStacktrace(StackTraceElement[] stacktrace) {
		if (stacktrace == null)
			return null;
		// An empty array gives a DebugInfo with empty location and the literal stacktrace
		// "(empty)"; a null array gives null.
		if (stacktrace.length == 0)
			return fromStacktrace("(empty)");
		// Index 0 is the innermost frame, i.e. where the trace was captured.
		StackTraceElement tip = stacktrace[0];
		String file = tip.getFileName();
		int line = tip.getLineNumber();
		String function = tip.getClassName() + '.' + tip.getMethodName();
		return new DebugInfo(file, line, function,
				stacktraceToString(stacktrace));
	}

	/**
	 * Creates debug information from an exception -- to be used from catch
	 * block etc.
	 */
	public static DebugInfo fromThrowable(Throwable ex) {
		// Get the top frame; a throwable without a stack trace has none.
		StackTraceElement[] frames = ex.getStackTrace();
		// Without frames a placeholder tip is used, giving class and method "unknown", a null file
		// name and line -1.
		StackTraceElement tip = frames.length > 0 ? frames[0] : new StackTraceElement("unknown", "unknown", null, -1);
		String file = tip.getFileName();
		int line = tip.getLineNumber();
		String function = tip.getClassName() + '.' + tip.getMethodName();
		// Get stacktrace for this and all causes.
		StringBuilder sb = new StringBuilder();
		Throwable e = ex;
		// Walks the cause chain: each throwable's frames are appended, followed by a "--- caused
		// by Name (message)" line when it has a cause, so the text reads outermost first.
		while (e != null) {
			sb.append(stacktraceToString(e.getStackTrace()));
			if (e.getCause() != null) {
				Throwable cause = e.getCause();
				sb.append("--- caused by " + cause.getClass().getName() + " ("
						+ cause.getMessage() + ")\n");
			}
			e = e.getCause();
		}
		return new DebugInfo(file, line, function, sb.toString());
	}

	private static String stacktraceToString(StackTraceElement[] stacktrace) {
		// Returns null for a null array, which the Throwable loop would append as the text "null".
		if (stacktrace == null) return null;
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement ste : stacktrace) {
			sb.append(ste.getClassName() + "." + ste.getMethodName());
			// Each frame becomes one line such as "com.x.Foo.bar (Foo.java:12)"; file may print as
			// null and line as negative when unknown.
			sb.append(" (" + ste.getFileName() + ':' + ste.getLineNumber() + ')');
			sb.append('\n');
		}
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order stacktrace, file, line, function must match readFromParcel exactly.
		dest.writeString(stacktrace);
		dest.writeString(file);
		dest.writeInt(line);
		dest.writeString(function);
	}
	
	public final void readFromParcel(Parcel src) {
		stacktrace = src.readString();
		file = src.readString();
		line = src.readInt();
		function = src.readString();
	}
	
	public static final Parcelable.Creator<DebugInfo> CREATOR = new Parcelable.Creator<DebugInfo>() {
		
		@Override
		public DebugInfo[] newArray(int size) {
			return new DebugInfo[size];
		}
		
		@Override
		public DebugInfo createFromParcel(Parcel source) {
			return new DebugInfo(source);
		}
	};
	
}
