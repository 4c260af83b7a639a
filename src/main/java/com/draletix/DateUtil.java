/*
 * Parses internet date strings in RFC 3339 and RFC 822 styles into Date values, and formats a Date
 * as a string, all through one shared SimpleDateFormat that works in GMT. Each method locks that
 * formatter and applies its own pattern before parsing or formatting, because the pattern is
 * shared mutable state. dateFromInternetDateTimeString uses a hint to choose which parser runs
 * first and falls back to the other. Each parser tries fixed patterns in order and returns null
 * when none match.
 */
package com.draletix;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * Created lazily by internetDateTimeFormatter; its current pattern is whatever the last method
	 * applied.
	 */
	public static SimpleDateFormat _internetDateTimeFormatter = null;
		
    /**
     * Only DateFormatHintRFC3339 changes the parsing order; None, RFC822 or any other value tries
     * RFC 822 first.
     */
    public static final int DateFormatHintNone = 0;
    public static final int DateFormatHintRFC822 = 1;
    public static final int DateFormatHintRFC3339 = 2;	
	
    /**
     * Synchronizing on the class means concurrent first calls still create only one instance.
     */
    public static synchronized SimpleDateFormat internetDateTimeFormatter() {
        if (_internetDateTimeFormatter == null) {
        _internetDateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);        
        _internetDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));    
        }
        return _internetDateTimeFormatter;
    }

    /**
     * Returns null for a null string or when both parsers fail. With DateFormatHintRFC3339,
     * "2020-01-02T03:04:05Z" is taken by the RFC 3339 parser, so RFC 822 is never tried.
     */
    public static Date dateFromInternetDateTimeString(String dateString, int formatHint) {
       Date date = null;
        
        // If the date string is null, just return null.
        if (dateString != null)
        {
            // Decide which date string to parse first.
            if (formatHint == DateFormatHintRFC3339) {
                date = dateFromRFC3339String(dateString);
                if (date == null) {
                    date = dateFromRFC822String(dateString);
                }
            } else {
                date = dateFromRFC822String(dateString);
                if (date == null) {
                    date = dateFromRFC3339String(dateString);
                }                
            } 
        }
        
        return date;
    }
    
    /**
     * Returns null for a null or empty string or when no pattern matches. The string is first
     * rewritten into the "+hhmm" offset form that the ZZZ letter reads.
     */
    public static Date dateFromRFC3339String(String dateString) {
        Date date = null; 
        if( !TextUtils.isEmpty(dateString)) {
            SimpleDateFormat dateFormatter = internetDateTimeFormatter();
            
            // Process the string as an RFC3339 date.  Result may be null.
            synchronized (dateFormatter) {
                // Replace the "Z" timezone designator with an explicit offset.
                String RFC3339String = dateString.toUpperCase().replace("Z", "-0000" );

                // Remove the colons from the timezone offset after the date and time part.
               if (RFC3339String.length() > 20)
               {
                    // Upper-casing first means a lowercase "z" is replaced too. Only colons after
                    // the first 20 characters (date, time and one more) are removed, so
                    // "2020-01-02T03:04:05+01:00" becomes "...05+0100" and ".123+01:00" becomes
                    // ".123+0100".
                    String prevString = RFC3339String.substring(0, 20);
                    String suffString = RFC3339String.substring(20);
                    RFC3339String = prevString + suffString.replace(":","" );
               }
                
                // Try the supported formats one after another until one parses.
                if (date == null) {
                    // Whole seconds with an offset. Fractional seconds fail here because ZZZ meets
                    // the ".", and the thrown ParseException sends the string on to the next
                    // pattern.
                    dateFormatter.applyLocalizedPattern("yyyy-MM-dd'T'HH:mm:ssZZZ");
                    try {
                        date = dateFormatter.parse(RFC3339String);
                    } catch (ParseException e) {
                        date = null;
                    }                   
                }
                
                if (date == null) {
                    dateFormatter.applyLocalizedPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
                    try {
                        date = dateFormatter.parse(RFC3339String);
                    } catch (ParseException e) {
                        date = null;
                    }                       
                }
                
                if (date == null) {
                    // parse(String) ignores any text after the pattern, so a date and time whose
                    // offset failed above is read here as GMT.
                    dateFormatter.applyLocalizedPattern("yyyy-MM-dd'T'HH:mm:ss");
                    try {
                        date = dateFormatter.parse(RFC3339String);
                    } catch (ParseException e) {
                        date = null;
                    }                       
                }
                if (date == null) {
                    // Date only, read as midnight GMT; it accepts any string that starts with a
                    // date.
                    dateFormatter.applyLocalizedPattern("yyyy-MM-dd");
                    try {
                        date = dateFormatter.parse(RFC3339String);
                    } catch (ParseException e) {
                        date = null;
                    }                       
                }
                if (date == null) {
                    dateFormatter.applyLocalizedPattern("yyyy-MM-dd'T'HH:mm:ss");
                    try {
                        date = dateFormatter.parse(RFC3339String);
                    } catch (ParseException e) {
                        date = null;
                    }                       
                }
            }           
        }
        return date;
    }
    
    /**
     * Returns null for a null or empty string or when no pattern matches. parse with a
     * ParsePosition returns null instead of throwing, and the null checks between attempts rely on
     * that.
     */
    public static Date dateFromRFC822String(String dateString) {
        Date date = null;
        if( !TextUtils.isEmpty(dateString)) {
            SimpleDateFormat dateFormatter = internetDateTimeFormatter();

            synchronized (dateFormatter)       {      
                String rfc822String = dateString.toUpperCase();
                
                // A comma marks a leading day name, as in "MON, 2 JAN 2006 15:04:05 GMT", so the
                // EEE forms are tried; otherwise the same forms without it. Zoned forms come
                // first, each with seconds before minutes only.
                if (rfc822String.indexOf(",") != -1)
                {
                    // Format: EEE, d MMM yyyy HH:mm:ss zzz
                    if (date == null)                 
                    {
                        dateFormatter.applyLocalizedPattern("EEE, d MMM yyyy HH:mm:ss zzz");
                        date = dateFormatter.parse( rfc822String, new ParsePosition(0));
                    }
                    
                    if (date == null)                 
                    {
                        dateFormatter.applyLocalizedPattern("EEE, d MMM yyyy HH:mm zzz");
                        date = dateFormatter.parse( rfc822String, new ParsePosition(0));
                    }
                    
                    
                    // Format: EEE, d MMM yyyy HH:mm:ss
                    if (date == null)                
                    {
                        // Trailing text is ignored, so a zoneless form can accept a string whose
                        // zone no zoned form read, and takes it as GMT.
                        dateFormatter.applyLocalizedPattern("EEE, d MMM yyyy HH:mm:ss");
                        date = dateFormatter.parse( rfc822String, new ParsePosition(0));
                    }                        
                        
                    // Format: EEE, d MMM yyyy HH:mm
                    if (date == null)                
                    {
                        dateFormatter.applyLocalizedPattern("EEE, d MMM yyyy HH:mm");
                        date = dateFormatter.parse( rfc822String, new ParsePosition(0));
                    }
                } else {
                    // Format: d MMM yyyy HH:mm:ss zzz
                    if (date == null)                 
                    {
                        dateFormatter.applyLocalizedPattern("d MMM yyyy HH:mm:ss zzz");
                        date = dateFormatter.parse( rfc822String, new ParsePosition(0));
                    }
                    
                    if (date == null)                 
                    {
                        dateFormatter.applyLocalizedPattern("d MMM yyyy HH:mm zzz");
                        date = dateFormatter.parse( rfc822String, new ParsePosition(0));
                    }
                    
                    
                    // Format: d MMM yyyy HH:mm:ss
                    if (date == null)                
                    {
                        dateFormatter.applyLocalizedPattern("d MMM yyyy HH:mm:ss");
                        date = dateFormatter.parse( rfc822String, new ParsePosition(0));
                    }                        
                        
                    // Format: d MMM yyyy HH:mm
                    if (date == null)                
                    {
                        dateFormatter.applyLocalizedPattern("d MMM yyyy HH:mm");
                        date = dateFormatter.parse( rfc822String, new ParsePosition(0));
                    }                      
                }
            }
        }
        return date;
    }
    
    /**
     * Writes GMT time with milliseconds and a numeric offset, for example
     * "2020-01-02T03:04:05.123+0000".
     */
    public static String stringFromDate(Date date){
        String res = null;
        
        SimpleDateFormat dateFormatter = internetDateTimeFormatter();
        
        synchronized (dateFormatter) {
            dateFormatter.applyLocalizedPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
            res = dateFormatter.format(date);
        }
        
          return res;
    }
    
    /**
     * Reads only strings that start with the form stringFromDate writes, so that output parses
     * back to the same millisecond. Anything else prints a stack trace and gives null.
     */
    public static Date dateFromString(String string) {
        
        SimpleDateFormat dateFormatter = internetDateTimeFormatter();
        
        Date date = null;
        
        synchronized (dateFormatter) {
            dateFormatter.applyLocalizedPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZZ");
            
            try {
                date =dateFormatter.parse(string);
            } catch (ParseException e) {

                e.printStackTrace();
            }
        }
        
        return date;
     }    
}
