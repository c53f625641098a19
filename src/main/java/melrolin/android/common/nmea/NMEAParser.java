/*
 * Turns one NMEA text line into a typed Packet. parse cuts the text between '$' and '*' into comma
 * tokens with fastSplit. It looks up the first token in the static SENTENCES table and builds the
 * mapped class through its public String[] constructor, handing over the whole token array.
 * Unknown types and any failure while building come back as NMEAParserException. The table is
 * filled once at class load and only read afterwards.
 */
package melrolin.android.common.nmea;

import melrolin.android.common.nmea.exception.InvalidFormatException;
import melrolin.android.common.nmea.exception.NMEAParserException;
import melrolin.android.common.nmea.exception.UnsupportedSentenceException;
import melrolin.android.common.nmea.mtk.PacketPMTK001;
import melrolin.android.common.nmea.mtk.PacketPMTK010;
import melrolin.android.common.nmea.mtk.PacketPMTK011;
import melrolin.android.common.nmea.mtk.PacketPMTK501;
import melrolin.android.common.nmea.mtk.PacketPMTK513;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses NMEA sentences into {@link Packet} instances.
 */
public class NMEAParser {
	
	/**
	 * Keys are the exact first token, talker prefix included, e.g. "GNRMC" or "PMTK001". Every
	 * class listed needs a public constructor taking String[], or parse fails at runtime with a
	 * wrapped NoSuchMethodException.
	 */
	private static Map<String, Class<? extends Packet>> SENTENCES = new HashMap<String, Class<? extends Packet>>();
	
	static {
		SENTENCES.put("GPGGA", PacketGGA.class);
		SENTENCES.put("GNGGA", PacketGNGGA.class);
		
		SENTENCES.put("GPRMC", PacketRMC.class);
		SENTENCES.put("GNRMC", PacketGNRMC.class);
		SENTENCES.put("GLRMC", PacketGLRMC.class);
		
		SENTENCES.put("GPGSA", PacketGSA.class);
		SENTENCES.put("GNGSA", PacketGNGSA.class);
		SENTENCES.put("GLGSA", PacketGLGSA.class);
		
		SENTENCES.put("GPGSV", PacketGSV.class);
		SENTENCES.put("GLGSV", PacketGLGSV.class);
		
		SENTENCES.put("GPZDA", PacketZDA.class);
		SENTENCES.put("GLZDA", PacketGLZDA.class);
		SENTENCES.put("GNZDA", PacketGNZDA.class);
		
		SENTENCES.put("GPVTG", PacketVTG.class);
		SENTENCES.put("GLVTG", PacketGLVTG.class);
		SENTENCES.put("GNVTG", PacketGNVTG.class);
		
		SENTENCES.put("PMTK001", PacketPMTK001.class);
		SENTENCES.put("PMTK010", PacketPMTK010.class);
		SENTENCES.put("PMTK011", PacketPMTK011.class);
		SENTENCES.put("PMTK501", PacketPMTK501.class);
		SENTENCES.put("PMTK513", PacketPMTK513.class);
	}
	

	/**
	 * Splits the part between '$' and '*' (or the end) at each ','.
	 */
	private String[] tokenize(String nmea) {
		String[] ss;
		if (nmea == null) {
			ss = null;
		} else {
			// Without a '$', indexOf gives -1 and the cut starts at index 0, so a bare "GPVTG,..."
			// line is also accepted.
			int s = nmea.indexOf('$');
			// The '*' search starts after '$', so t is never before s+1 and the substring is
			// always valid; the checksum after '*' is dropped. Example: "$AB,1,,2*CS" yields
			// ["AB","1","","2"].
			int t = nmea.indexOf('*', s + 1);
			if (t < 0) {
				t = nmea.length();
			}
			ss = NMEAParser.fastSplit(nmea.substring(s+1, t), ',');
		}
		return ss;
	}

	/**
	 * @return the packet created for the sentence type
	 * @throws NMEAParserException if the sentence is null, empty, of an
	 * unsupported type or cannot be parsed
	 */
	public Packet parse(String nmea) throws NMEAParserException {
		Packet packet = null;
		
		if(nmea == null || nmea.length() == 0){
			throw new InvalidFormatException("Null or empty nmea sentense.");
		}
		
		String[] tokens = tokenize(nmea);
		
		// No length check is needed, because nmea is non-null here and fastSplit always returns at
		// least one element. "$*" gives an empty type, which the lookup then rejects.
		String type = tokens[0];
		
		Class<? extends Packet> clazz = SENTENCES.get(type);
		
		if(clazz == null){
			throw new UnsupportedSentenceException("Unsupported Sentence type - " + type);
		}
		
		try {
			// The array is passed whole, so token 0 is the type and the shown Packet classes read
			// their fields from index 1.
			packet = clazz.getConstructor(new Class<?>[] { String[].class }).newInstance(new Object[] { tokens });
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so the reported message and cause are those the
			// Packet constructor itself threw.
			Throwable te = e.getTargetException();
			throw new NMEAParserException("Failed to create nmea object : " + te.getMessage(), te);
		} catch (Exception e) {
			throw new NMEAParserException("Failed to create nmea object : " + e.getMessage(), e);
		}
		
		return packet;
	}
	
	/**
	 * Splits the string at each occurrence of the delimiter.
	 * Does not use regular expressions
	 * @param s
	 * @param delimiter
	 * @return string array of substring
	 */
	public static String[] fastSplit(String s, String delimiter){
		String[] result = null;
		
		if(s == null){
			result = null;
		} else {
			final int stringLength = s.length();
			if (delimiter == null || delimiter.length() == 0) {
				result = new String[] {s};
			} else {
				final int delimiterLength = delimiter.length();
				
				// Two passes over s: the first only counts matches so the array is sized exactly,
				// and the second fills it.
				int count = 0;
				int start = 0;
				int end = start;
				
				while((end = s.indexOf(delimiter, start)) != -1){
					count++;
					start = end + delimiterLength;
				}
				// There is one more piece than delimiters, and adjacent or trailing delimiters
				// keep their empty strings. "a,,b," split on "," gives ["a","","b",""], and an
				// empty s gives [""].
				count++;
				end = stringLength;
				
				result = new String[count];
				
				count = 0;
				start = 0;
				
				while((end = s.indexOf(delimiter, start)) != -1){
					result[count++] = s.substring(start, end);
					start = end + delimiterLength;
				}
				end = stringLength;
				result[count] = s.substring(start,end);
			}
		}
		
		return result;
	}
	
	/**
	 * Splits the string at each occurrence of the delimiter character.
	 * Does not use regular expressions
	 * @param s
	 * @param delimiter
	 * @return string array of substring
	 */
	public static String[] fastSplit(String s, int delimiter){
		String[] result = null;
		
		if(s == null){
			result = null;
		} else {
			final int stringLength = s.length();
			
			int count = 0;
			int start = 0;
			int end = start;
			
			// Same two-pass scheme as the String overload, stepping one char past each match;
			// tokenize uses this overload with ','.
			while((end = s.indexOf(delimiter, start)) != -1){
				count++;
				start = end + 1;
			}
			count++;
			end = stringLength;
			
			result = new String[count];
			
			count = 0;
			start = 0;
			
			while((end = s.indexOf(delimiter, start)) != -1){
				result[count++] = s.substring(start, end);
				start = end + 1;
			}
			end = stringLength;
			result[count] = s.substring(start,end);
		}
		
		return result;
	}
}
