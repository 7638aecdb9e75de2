/*
 * Formats dates for rolling file names through a cached formatter built from the converter's first
 * option, defaulting to yyyy-MM-dd, and turns the same pattern into a regex for matching names
 * already on disk. start() must run before convert() or toRegex(), since it sets both the pattern
 * and the formatter. A second option equal to AUX, in any letter case, marks the token as not
 * primary.
 */
package ch.qos.logback.core.rolling.helper;

import ch.qos.logback.core.rolling.util.UnifiedCachingDateFormatter;
import ch.qos.logback.core.util.DatePatternToRegexUtil;

import java.util.Date;
import java.util.List;

/**
 * Let a date be written according to the supplied <a
 * href="http://java.sun.com/j2se/1.4/docs/api/java/text/SimpleDateFormat.html"
 * >date and time format </a> string.
 * 
 */
public class UnifiedDateTokenConverter<E> extends DateTokenConverter<E> {

    private UnifiedCachingDateFormatter cdf;
    private String datePattern;
    private boolean primary = true;
    
    @Override
    public void start() {
        datePattern = getFirstOption();

        if (datePattern == null) {
            datePattern = "yyyy-MM-dd";
        }
        List<String> optionList = getOptionList();
        // The size check guards get(1): with a single option such as yyyy-MM there is no second
        // option, so the token stays primary.
        if(optionList != null && optionList.size() > 1) {
            String secondOption = optionList.get(1);
            if("AUX".equalsIgnoreCase(secondOption)) {
                primary = false;
            }
        }
        cdf = new UnifiedCachingDateFormatter(datePattern);
    }

    @Override
    public String convert(Date date) {
        return cdf.format(date.getTime());
    }
    
	@Override
	public String getDatePattern() {
		return this.datePattern;
	}

	@Override
	public String toRegex() {
		// Each call builds a fresh converter from the stored pattern rather than caching the
		// regex.
		DatePatternToRegexUtil datePatternToRegexUtil = new DatePatternToRegexUtil(datePattern);
		return datePatternToRegexUtil.toRegex(); 
	}
	
	@Override
	public boolean isPrimary() {
	    return primary;
	}
}
