package com.solvalio.pdf.text;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A utility class that splits text into word tokens
 */
public class TextTokenizer 
{
	/** 
	 * a vector of strings
	 */
	private Vector words;

	/**
	 * These are the word delimiters
	 */
	public static final String DELIMITERS = " ,/;\n><():?&.@*\t";
	
	/**
	 * These are the opening quotes that get stripped
	 */
	private static final char OPEN_QUOTES[] = new char[] {
		'\"', (char)0x201c, (char)0x2018, (char)0x201a};
	
	/**
	 * These are the closing quotes that get stripped
	 */
	private static final char CLOSE_QUOTES[] = new char[] {
		'\"', (char)0x201d, (char)0x2019, (char)0x201b};

	private static final String PERIOD = ".";

	public TextTokenizer(Vector words) 
	{
		this.words = words;
	}
	
	/**
	 * Read the line separator for the current system
	 */
	public final static String LINE_SEPARATOR = readLineSeparator();
	
	/**
	 * getProperty can throw a SecurityException or return null. In either case "\n" is used.
	 */
	private static String readLineSeparator()
	{
		String tempLineSep = "";
		try
		{
			tempLineSep = System.getProperty("line.separator");
		}
		catch(Exception ex)
		{
			tempLineSep = "\n";
		}
		/*
		 * Just in case
		 */
		if(tempLineSep == null)
			tempLineSep = "\n";
		return tempLineSep;
	}
	
	/**
	 * Given a <code>java.lang.CharSequence</code> object,
	 * it tokenizes it then returns a vector of string tokens.
	 */
	public static Vector tokenize(CharSequence c)
	{
		// a vector of strings
		Vector words = new Vector();
		/* create a StringTokenizer using the charsequence's
		 * toString method
		 */
		StringTokenizer st = 
			new StringTokenizer(c.toString(), DELIMITERS, false);
		while(st.hasMoreElements())
		{
			String token = st.nextElement().toString();
			/*
			 * if string ends with '.', then strip it.
			 */
			while(token.length()>0 && token.endsWith(PERIOD))
			{
				token = token.substring(0, token.length()-1);
			}
			/*
			 * if the string starts with any of the standard
			 * quotations, strip it.
			 */
			while(token.length()>0 && containsChar(OPEN_QUOTES, token.charAt(0)))
			{
				// This is repeated so that stacked opening quotes are all stripped. The plain
				// double quote is in both lists, so it is stripped at either end.
				token = token.substring(1);
			}
			/*
			 * if the string ends with any of the standard
			 * quotations, strip it.
			 */
			while(token.length()>0 && containsChar(CLOSE_QUOTES, token.charAt(token.length()-1)))
			{
				// A token made only of quotes becomes empty here and is dropped below.
				token = token.substring(0, token.length()-1);
			}
			/*
			 * skip empty tokens
			 */
			if(token.length()>=1)
				words.add(token);
		}

		return words;
	}
	
	private static boolean containsChar(char[] arr, char ch)
	{
		boolean contains = false;
		for (int i = 0; i < arr.length; i++) 
		{
			if(arr[i] == ch) return true;
		}
		
		return contains;
	}
	
	/**
	 * Appends the text of the merged segments to the provided
	 * string buffer, one line per segment.
	 */	
	public void appendText(Vector segments, StringBuffer stringBuffer)
	{
		// Every segment, the last included, is followed by the platform line separator.
		// TextSelectionImpl instead puts '\n' only between lines.
		Vector sortedSegments = TextSegment.mergeSegments(segments, true);
		for(int i = 0; i < sortedSegments.size(); i++)
		{
			TextSegment seg = (TextSegment)sortedSegments.get(i);
			stringBuffer.append(seg.getText());
			stringBuffer.append(LINE_SEPARATOR);	
		}
	}
}
