package com.sydador.biometrics.wsqparse;

import java.io.DataInput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Parses the COM nodes in a WSQ file
 */
public class WsqComments {
	
	//NISTCOM nodes are parsed into the map, all other nodes are kept
	//as whole strings in the list
	private final List<String> comments;
	private final Map<String, String> metadata;
	
	static String readComment(DataInput in, WsqHelper.ParseState state) throws IOException {
		// The length field counts its own two bytes, so a field of 10 leaves 8 payload bytes. A
		// field of 0 or 1 goes negative and is rejected.
		int length = in.readUnsignedShort() - 2;
		if (length < 0) {
			throw new IOException("Invalid COM segment length: " + (length + 2));
		}
		byte[] buffer = new byte[length];
		in.readFully(buffer);
		String comment = new String(buffer, "UTF-8");
		return comment;
	}
	
	private static Map<String, String> parseHeader(String header) throws WsqParseException {
		Scanner in = null;
		try {
			// Throwing here makes the ParseState constructor keep the whole node as a plain
			// comment instead of metadata.
			if (!header.startsWith(NistCommentType.NCM_HEADER.value)) {
				throw new IllegalArgumentException("Not a NISTCOM header");
			}
			in = new Scanner(header);
			Map<String,String> metadata = new LinkedHashMap<String, String>();
			while(in.hasNextLine()) {
				String line = in.nextLine();
				// Only the first space splits the line, so a value may hold more spaces. Key and
				// value are each URL-decoded, and a repeated key keeps its last value.
				int pos = line.indexOf(' ');
				if (pos < 0) {
					//Log and ignore this line
					System.out.println("Illegal NISTCOM header: Missing separator on line '" + line + "'");
					continue;
				}
				String key = URLDecoder.decode(line.substring(0, pos), "UTF-8");
				String value = URLDecoder.decode(line.substring(pos + 1), "UTF-8");
				metadata.put(key, value);
			}
			return metadata;
		} catch (UnsupportedEncodingException ex) {
			//UTF-8 is always available
			throw new WsqParseException(ex);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public WsqComments() {
		this(null, (List<String>)null);
	}
	
	/**
	 * @param metadata
	 * @param comments
	 */
	public WsqComments(Map<String,String> metadata, List<String> comments) {
		if (metadata == null) {
			this.metadata = new LinkedHashMap<String, String>();
		} else {
			this.metadata = new LinkedHashMap<String, String>(metadata);
		}
		if(comments == null) {
			this.comments = new ArrayList<String>();
		} else {
			// The list is kept as given, not copied, so later changes by the caller show through
			// getComments. The map, by contrast, is copied.
			this.comments = comments;
		}
	}
	
	/**
	 * @param metadata
	 * @param comments
	 */
	public WsqComments(Map<String,String> metadata, String...comments) {
		this(metadata, comments == null ? null : new ArrayList<String>(Arrays.asList(comments)));
	}
	
	/**
	 * Builds the comments from the COM nodes collected while parsing
	 * @param state
	 */
	public WsqComments(WsqHelper.ParseState state) {
		// Keys from several NISTCOM nodes merge into one map. A later node overwrites an earlier
		// key, and first-insertion order is kept.
		Map<String, String> md = new LinkedHashMap<String, String>(state.comments.size());
		List<String> comment = new ArrayList<String>(state.comments.size());
		for(String comnode : state.comments) {
			try {
				Map<String, String> parsedLines = parseHeader(comnode);
				for(String key : parsedLines.keySet()) {
					md.put(key, parsedLines.get(key));
				}
			} catch(Exception ex) {
				comment.add(comnode);
			}
		}
		this.metadata = md;
		this.comments = comment;
	}
	
	/**
	 * Retrieves the comments.  Comments from nodes that are in the COM marker 
	 * that could not be parsed as NISTCOM are all added as a String here.
	 * @return
	 */
	public List<String> getComments() {
		return comments;
	}
	
	/**
	 * Retrieves the metadata.  Metadata from nodes that are in the COM marker
	 * that start with NISTCOM are all combined into a single Map here
	 * @return
	 */
	public Map<String, String> getMetadata() {
		return metadata;
	}
	
	int getPpi() {
		final int ppi;
		try {
			// A missing key gives parseInt(null), which throws like a non-numeric value; either
			// way the result is -1.
			ppi = Integer.parseInt(metadata.get(NistCommentType.NCM_PPI.value));
		} catch (Throwable t) {
			return -1;
		}
		return ppi;
	}
}
