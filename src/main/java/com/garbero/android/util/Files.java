package com.garbero.android.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Files {

	private Files() {
	}

	public static String[] readLines(InputStream is) {
    	String[] res = null;
    	BufferedReader br = null;
    	try {
    		br = new BufferedReader(new InputStreamReader(new DataInputStream(is)), 1024);
    		List<String> l = new ArrayList<String>();
    		while (true) {
    			String line = br.readLine();
    			if (line == null)
    				break;
    			l.add(line);
    		}
    		if (l.size() == 1) {
    			res = new String[] { l.get(0) };
    		} else {
    			res = l.toArray(new String[0]);
    		}
    	} catch (IOException e) {
    	} finally {
    		if (br != null) {
    			try {
    				br.close();
    			} catch (IOException e) {
    			}
    		}
    	}
    	return res;
    }

    public static String[] readLines(File file) {
    	if (file == null)
    		throw new IllegalArgumentException("File must not be null.");
        String[] res = null;
        try {
        	res = readLines(new FileInputStream(file));
        } catch (FileNotFoundException e) {
        }
    	return res;
    }

    public static String readFile(File file) {
    	if (file == null)
    		throw new IllegalArgumentException("File must not be null.");
    	StringBuilder sb = new StringBuilder();
    	BufferedReader br = null;
    	String content = null;
    	try {
    		char[] buf = new char[1024];
    		br = new BufferedReader(new FileReader(file), buf.length);
    		while (true) {
    			int c = br.read(buf);
    			if (c < 0)
    				break;
    			sb.append(String.valueOf(buf, 0, c));
    		}

    		content = sb.toString();
    	} catch (IOException e) {
    	} finally {
    		if (br != null) {
    			try {
    				br.close();
    			} catch (IOException e) {
    			}
    		}
    	}
    	return content;
    }

    /**
     * Reads data from given stream until filling given buffer.
     *
     * @param is stream to read from, must not be <tt>null</tt>
     * @param bs Byte buffer to fill, must not be <tt>null</tt>
     * @return <tt>true</tt> if buffer was filled; <tt>false</tt> if stream is closed sooner
     * @throws IOException when I/O error occurs
     */
    public static boolean read(InputStream is, byte[] bs) throws IOException {
        if (is == null)
            throw new IllegalArgumentException("Stream must not be null");
        if (bs == null)
            throw new IllegalArgumentException("Target array must not be null");
        for (int i = 0; i < bs.length;) {
            int n = is.read(bs, i, bs.length - i);
            if (n < 0)
                return false;
            i += n;
        }
        return true;
    }

    /**
     * Reads all input from given stream.
     *
     * @param is stream to read from, must not be <tt>null</tt>
     * @return all data from stream as string, using default encoding
     */
    public static String readAll(InputStream is) {
        String res = null;
        if (is == null)
            throw new IllegalArgumentException("Stream must not be null");
        // The bytes are decoded once at the end, so a character split between reads stays whole.
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        try {
            while (true) {
                int n = is.read(buf);
                if (n < 0)
                    break;
                sb.write(buf, 0, n);
            }
            res = sb.toString();
        } catch (IOException e) {
        }
        return res;
    }

    /**
     * Reads all data from given stream as byte array.
     *
     * @param is input stream to read from
     * @return all available data read as byte array
     */
    public static byte[] readAllBytes(InputStream is) {
        if (is == null) {
            throw new IllegalArgumentException("Strram must not be null");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        try {
            copyStream(is, baos);
        } catch (IOException e) {
            return null;
        }
        return baos.toByteArray();
    }

    /**
     * Copies all input from given stream to given output stream.
     *
     * @param is source stream (to read from), must not be <tt>null</tt>
     * @param os destination stream (to write to), must not be <tt>null</tt>
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        if (is == null)
            throw new IllegalArgumentException("Input stream must not be null");
        if (os == null)
            throw new IllegalArgumentException("Output stream must not be null");
        byte[] buf = new byte[256];
        while (true) {
            int n = is.read(buf);
            if (n < 0)
                break;
            os.write(buf, 0, n);
        }
    }

    /**
     * Reads properties from {@link InputStream}. If lines contains more then one <code>:</code>
     * sign only part to first is registered.
     *
     * @param is stream to read from
     * @return map containing all map entries
     */
    public static Map<String, String> readMap(InputStream is) {
        Map<String, String> res = new HashMap<String, String>();
        String[] lines = readLines(is);
        if (lines == null)
            return res; // the read failed
        for (String line : lines) {
            String[] splitted = line.split(":");
            if (splitted.length >= 2) {
                for (int i = 0; i < splitted.length; i++) {
                    splitted[i] = splitted[i].trim();
                }
                res.put(splitted[0], splitted[1]);
            }
        }
        return res;
    }

    /**
     * Reads properties from given file.
     *
     * @param f file to read from
     * @return map containing all map entries
     */
    public static Map<String, String> readMap(File f) {
        Map<String, String> m = null;
        try {
            m = readMap(new FileInputStream(f));
        } catch (FileNotFoundException e) {
        }
        return m;
    }

    /**
     * Returns file's extension (i.e. <tt>".txt"</tt>).
     *
     * @param file file to get extension from
     * @return file extension, empty string if none or <tt>null</tt> if file is <tt>null</tt>
     */
    public static String getExtension(String file) {
        if (file == null)
            return null;
        int index = file.lastIndexOf('.');
        return index == -1 ? "" : file.substring(index);
    }

    /**
     * Returns base name of given file (i.e. <tt>"foo"</tt> for <tt>"foo.txt"</tt>).
     *
     * @param file filename to be checked
     * @return base name found (with extension, if any, removed) or <tt>null</tt> if file is <tt>null</tt>
     */
    public static String getBaseName(String file) {
        if (file == null)
            return null;
        int index = file.lastIndexOf('.');
        return index == -1 ? file : file.substring(0, index);
    }

    /**
     * This copies a file using Java NIO.
     *
     * @param sourceFile The source file
     * @param destFile   The destination file
     * @throws IOException when the destination file can't be created or copying fails
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists() && !destFile.createNewFile()) {
            throw new IOException();
        }
        FileInputStream source = null;
        FileOutputStream destination = null;
        try {
            source = new FileInputStream(sourceFile);
            FileChannel sourceChannel = source.getChannel();
            destination = new FileOutputStream(destFile);
            FileChannel destinationChannel = destination.getChannel();
            destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }
}
