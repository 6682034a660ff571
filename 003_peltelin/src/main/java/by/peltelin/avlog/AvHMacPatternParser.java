package by.peltelin.avlog;

import org.apache.log4j.helpers.PatternParser;

/**
 * Pattern parser of {@link AvHMacPatternLayout}. The conversion characters are those of log4j's
 * {@link PatternParser}; the hash is appended by the layout after the formatted line.
 */
public class AvHMacPatternParser extends PatternParser {

	public AvHMacPatternParser(String pattern) {
		super(pattern);
	}
}
