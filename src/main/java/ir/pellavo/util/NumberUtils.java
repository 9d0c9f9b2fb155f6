package ir.pellavo.util;

import java.text.NumberFormat;

public class NumberUtils
{
	
	// Rounds the value down to the nearest half and formats it with at most one fraction digit.
	public static final String getRoundedFloat( float value )
	{
		
		int inc = (int) ( value / 1f );
		
		float decimalPart = value % 1f;
		
		float threshold = 0.5f;
		
		// The whole part truncates toward zero. For example, 3.7 gives "3.5" and 3.2 gives "3",
		// but -3.7 has remainder -0.7 and gives "-3".
		float roundedValue = inc + ( ( decimalPart >= threshold ) ? 0.5f : 0f );
		
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		
		numberFormat.setMinimumFractionDigits( 0 );
		numberFormat.setMaximumFractionDigits( 1 );
		
		return numberFormat.format( roundedValue );
		
	}
	
}
