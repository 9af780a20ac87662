package com.bravelin.util;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/** A Format() class that adds word breaks to a huge string, for example when you need to
 *  break up very long URLs so they don't stretch the page. Text inside HTML or BBcode tags
 *  is left as is and will not have breaks added to it. 
 *   
 *  NB: Does not handle nested tags properly!
 */
public class WordBreakerFormatter extends Format {

	// logger
	private static Logger _logger = LoggerUtils.getLogger(WordBreakerFormatter.class);
	
	//-- instance vars 
	private int _maxWordLength;

	/**
	 * Matches either a whole skipped block (a pre or code pair) or a single tag. Matched text is
	 * copied through without breaks.
	 */
	private Pattern _tagPattern;
	private String _separatorPattern; //-- the regex to use to decide where to break up a longer word
	
	private int _nonLatinMaxWordLength; //-- the max word length if the string is non-latin language

	  
	/** Creates a new instance of WordBreakerFormatter
	 *  @param maxWordLength the maximum length of words in the string
	 */
	public WordBreakerFormatter(int maxWordLength, int nonLatinMaxWordLength, boolean isBBcode, String separatorChar) {
		//-- store the maximum length of a word before it is broken up
		_maxWordLength = maxWordLength;
		
		//-- store the string separator character(s)
		_separatorPattern = separatorChar;
		
		//-- the max word len if the string is non-latin language
		_nonLatinMaxWordLength = nonLatinMaxWordLength;
		
		//-- compile the regex pattern for HTML or BB Code
		try {
			//-- get the tag pattern based on the style of tag used.  First part searches for pairs such as <pre></pre> or [code][/code] 
			// that should be totally ignored.  Second part searches for single tags, e.g. [b] or <b>, that should not be broken up
			if (isBBcode)
				_tagPattern = Pattern.compile("(?i)(?s)(\\[\\s*code\\s*\\].*?\\[/\\s*code\\s*\\]|\\[/?\\s*\\w+.*?\\s*\\])"); //-- matches [code] but not <code>
			else
				_tagPattern = Pattern.compile("(?i)(?s)(<\\s*pre\\s*>.*?</\\s*pre\\s*>|</?\\w+.*?>)"); //-- matches <code> but not [code]
		}
		catch (PatternSyntaxException e) {
			// The patterns are constants, so this is reached only if they are edited into an
			// invalid regex.
			throw new RuntimeException("INTERNAL ERROR: " + e, e);
		}
		
		return;
	}

	
	/** Creates a new instance of WordBreakerFormatter that can break up words with HTML tags
	 *  @param maxWordLength the maximum length of words in the string
	 */
	public WordBreakerFormatter(int maxWordLength) {
		// Defaults to HTML tags and a single-space separator. The static default below is set at
		// class initialization, before any constructor runs, even though it is declared later.
		this(maxWordLength, _DEFAULT_NON_LATIN_STRING_MAX_LEN, false, " ");
	}
	
	private static int _DEFAULT_NON_LATIN_STRING_MAX_LEN = 40; //-- the max word len if the string is non-latin language
			
	
	/**
	 * this just returns the object param as a string - with no formatting whatsoever. To invoke the old
	 * method with formatting, use _old_format
	 */
	public StringBuffer _no_formatting(Object obj, StringBuffer toAppendTo, FieldPosition pos)
	{
		if(obj != null)
			toAppendTo.append(obj.toString());
		
		return toAppendTo;
	}
	

  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
  	// Null appends nothing and returns the buffer unchanged.
  	if (obj == null)
  		return toAppendTo; //-- nothing to do
  	
 		//-- convert to string and make matcher
  	String fullString = obj.toString();
  	Matcher matcher = _tagPattern.matcher(fullString);

  	
  	//-- now apply the regex pattern and get back text we should apply wordbreak to
		int lastIdx = 0;
		// Tag matches and the text between them alternate: each gap is broken up and each match is
		// appended as is. For "aaaa<b>bbbb" this appends the broken "aaaa", then "<b>". The
		// trailing "bbbb" is handled after the loop.
		while(matcher.find()) {
			int startIdx = matcher.start();
			int endIdx   = matcher.end();
			String longText = (fullString.substring(lastIdx, startIdx));
			toAppendTo.append( MDSUtils.breakupLongWords(longText, _maxWordLength, _separatorPattern) );
			toAppendTo.append( fullString.substring(startIdx, endIdx) );
			
			lastIdx = endIdx;
		} 
  	
		//-- finally get the last block
	  String longText = (fullString.substring(lastIdx, fullString.length()));
	  // Text after the last match, or the whole string when nothing matched.
	  toAppendTo.append( MDSUtils.breakupLongWords(longText, _maxWordLength, _separatorPattern) );

	  
	  return toAppendTo;
  }
  
  
  /**
   * Breaks up long words in the whole string, without regard to tags.
   */
  public StringBuffer _old_format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
  {
  	if (obj == null)
  		obj = "";
  	
		// Ignores tags and calls the two-argument breakup, so the separator pattern is not used.
		toAppendTo.append( MDSUtils.breakupLongWords(obj.toString(), _maxWordLength) );
		
		return toAppendTo;
  }
  
  
	/** We can't parse HTML back from text, so just return the text.
	 * 
	 * @param string The string that previously had breaks in long words added to it.
	 * @return the given string
 	 */
	@Override
	public Object parseObject(String string, ParsePosition status) {
		status.setIndex(string.length());
		return string;
	}
	

}
