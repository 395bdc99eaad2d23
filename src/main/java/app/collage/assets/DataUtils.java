/*
 * Static helpers that read a raw resource into UTF-8 text or into lines split on CR LF (optionally
 * skipping three leading bytes), build a local-time timestamp string, turn float and int arrays
 * into comma-terminated strings, parse separated strings back into arrays, and compare int arrays
 * element by element. The methods share no state apart from the line separator constant.
 */
package app.collage.assets;

import android.content.res.Resources;

import java.io.InputStream;
import java.util.Calendar;

public class DataUtils
{
	
	/**
	 * CR LF pair used by readRawLines as the split pattern; lines that end with a bare LF are not
	 * split by it.
	 */
	public static final String lineSeparator = String.valueOf('\r') + String.valueOf('\n');

	// isAssets: skip the first 3 bytes (byte order mark) before decoding
	public static String readRawText(Resources res, int textId, boolean isAssets)
	{
        String result = null;
        
        try
        {
            InputStream   input     = res.openRawResource(textId);
            if (input != null)
            {
                // The buffer is sized from available() and filled with a single read call.
                byte[]   bytes      = new byte[input.available()];
                input.read(bytes);
                
                input.close();
                
            	// When isAssets is set the text starts at offset 3, so a resource shorter than 3
            	// bytes throws and the method returns null.
            	result = isAssets ? new String(bytes, 3, bytes.length - 3, "UTF-8") : new String(bytes, 0, bytes.length, "UTF-8");
            }
        }
        catch (Exception e)
        {
        }
        
        // Null means the resource could not be opened or decoded; the exception itself is
        // swallowed.
        return  result;
    }
	
	/**
	 * Returns yyyyMMdd, HHmmss or both joined by '_', from one Calendar snapshot. Calendar.MONTH
	 * is zero-based, so index 2 becomes 3 and is padded to "03". With both flags false the result
	 * is empty.
	 */
	public static String timestamp(boolean useDate, boolean useTime)
	{
		StringBuffer	str				= new StringBuffer();
		Calendar		dateTime		= Calendar.getInstance();
		int				value;
		
		if (useDate)
		{
			value						= dateTime.get(Calendar.YEAR);
			str.append(value);
			value						= dateTime.get(Calendar.MONTH) + 1;
			if (value < 10)
				str.append(0);
			str.append(value);
			value						= dateTime.get(Calendar.DAY_OF_MONTH);
			if (value < 10)
				str.append(0);
			str.append(value);
			
			if (useTime)
				str.append('_');
		}
		
		if (useTime)
		{
			value						= dateTime.get(Calendar.HOUR_OF_DAY);
			if (value < 10)
				str.append(0);
			str.append(value);
			value						= dateTime.get(Calendar.MINUTE);
			if (value < 10)
				str.append(0);
			str.append(value);
			value						= dateTime.get(Calendar.SECOND);
			if (value < 10)
				str.append(0);
			str.append(value);
		}
		
		return str.toString();
	}
	
	/**
	 * Each value is followed by a comma, so {1.5f, 2f} gives "1.5,2.0," and null gives an empty
	 * string.
	 */
	public static String floatsToString(float[] floats)
	{
		StringBuffer		str			= new StringBuffer();
		
		if (floats != null)
			for (float val : floats)
			{
				str.append(val);
				str.append(",");
			}
		
		return str.toString();
	}

	public static String intsToString(int[] colors)
	{
		StringBuffer		str			= new StringBuffer();
		
		if (colors != null)
			for (int val : colors)
			{
				str.append(val);
				str.append(",");
			}
		
		return str.toString();
	}

	public static boolean arraysEqual(int[] val1, int[] val2)
	{
		// Starts from reference equality, so two nulls compare equal, and one null against an
		// array compares unequal.
		boolean				result		= val1 == val2;
		
		if ((val1 != null) && (val2 != null) && (val1.length == val2.length))
		{
			result						= true;
			for (int i = 0, n = val1.length; i < n; i++)
				if (val1[i] != val2[i])
					return false;
		}
		
		return result;
	}

	public static float[] parseFloats(String values, String separator)
	{
		float[]			result			= null;

		if ((values != null) && (values.length() > 0))
		{
			// String.split drops trailing empty strings, so "1.5,2.0," with separator "," yields
			// two entries. The separator is a regular expression.
			String[]	list			= values.split(separator);
			result						= new float[list.length];
			try
			{
				// If an entry fails to parse, the loop stops and the array is still returned with
				// that entry and all later ones left at 0.
				for (int i = 0; i < list.length; i++)
					result[i]			= Float.parseFloat(list[i].trim());
				
			}
			catch (Exception e)
			{
			}
		}
		
		return result;
	}
	
	public static int[] parseInts(String values, int radix, String separator)
	{
		int[]			result			= null;

		if ((values != null) && (values.length() > 0))
		{
			String[]	list			= values.split(separator);
			result						= new int[list.length];
			try
			{
				for (int i = 0; i < list.length; i++)
					result[i]			= (int)Long.parseLong(list[i].trim(), radix);
				
			}
			catch (Exception e)
			{
			}
		}
		
		return result;
	}
	
	public static String[] readRawLines(Resources res, int textId, boolean isAssets)
	{
        String[] result = null;
        
        try
        {
            InputStream   input     = res.openRawResource(textId);
            String        text		= null;
            if (input != null)
            {
                byte[]   bytes      = new byte[input.available()];
                input.read(bytes);
                
                input.close();
                
            	text                = isAssets ? new String(bytes, 3, bytes.length - 3, "UTF-8") : new String(bytes, 0, bytes.length, "UTF-8");
            }
            
			// Empty or unreadable text leaves the result null instead of producing a one-element
			// array.
			if ((text != null) && (text.length() > 0))
            {
        		result				= text.split(lineSeparator);
            }
        }
        catch (Exception e)
        {
        }
        
        return  result;
	}
}
