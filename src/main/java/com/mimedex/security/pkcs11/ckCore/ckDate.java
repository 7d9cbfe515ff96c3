package com.mimedex.security.pkcs11.ckCore;

import java.io.Serializable;

/**
 * 
 * Pkcs#11 date wrapping class
 *
 */
public class ckDate implements Serializable {
	/**
	 * The buffer always holds eight characters as YYYYMMDD, for example "20240305" for 5 March
	 * 2024.
	 */
	private String JNI_DateBuffer;
	private static final int
		_Day = 0x01,_Month = 0x02,_Year = 0x03;
	
	/**
	 * Creates an empty date.
	 */
	public ckDate(){
		// The buffer must hold eight characters before setDate, because setLimitsAndPad slices it.
		// The zeros are then replaced by 19000101.
		JNI_DateBuffer = new String("00000000");
		setDate (0,0,0);
	}
	
	/**
	 *Creates a date with the specified day, month and year. 
	 * @param day 
	 * @param month
	 * @param year
	 */
	public ckDate(int day, int month, int year){
		JNI_DateBuffer = new String("00000000");
		setDate(day, month, year);
	}
	
    /**
     * 
     * Creates a new ckDate object that is initialized with the
     * date give by the string parameter. The date parameter is
     * expected to be in the following format: DDMMYYYY
     * DD   = day
     * MM   = month
     * YYYY = year
     * @param date A String containing the date in the above format
     */
    public ckDate(String date){
        // The argument is read as DDMMYYYY, but the buffer stores YYYYMMDD. A string shorter than
        // eight characters throws StringIndexOutOfBoundsException.
        this(Integer.parseInt(date.substring(0,2)), 
             Integer.parseInt(date.substring(2,4)), 
             Integer.decode(date.substring(4,8)).intValue());
    }

	/**
	 * Returns the day of this object's date.
	 * @return the day of th object's date
	 */
	public int getDay(){
         return Integer.parseInt(JNI_DateBuffer.substring(6,8));
    }
    
	/**
	 * Returns the year of this object's date.
	 * @return the year of th object's date
	 */
	public int getYear(){ 
        return Integer.decode(JNI_DateBuffer.substring(0,4)).intValue();
    }

	/**
	 * Returns the month of this object's date.
	 * @return the month of th object's date
	 */
	public int getMonth(){ 
        return Integer.parseInt(JNI_DateBuffer.substring(4,6));
    }

    /**
	 * Tests if this object is equal with the specified one.
	 * @param date the object to be compared with
	 * @return true if this object is equal with the one passed as parameter
	 */
	public boolean isEqual (ckDate date){ 
        // A null argument throws NullPointerException.
        return JNI_DateBuffer.equals(date.JNI_DateBuffer);
    }

	/**
	 * Sets a new date.
	 * @param day 
	 * @param month
	 * @param year
	 */
	public void setDate (int day, int month, int year){
		setDay(day);
		setMonth(month);
		setYear(year);
	}

    /**
     * Sets the day slot of the date
     * @param newDay the new day
     */
    public void setDay(int newDay) {
         setLimitsAndPad(1, 31, newDay, _Day);
	}
    
	private void setLimitsAndPad (int inf, int max, int newVal, int part){
		String str = "";
        // An out-of-range value becomes the lower bound, not the nearest limit. For example, day
        // 45 becomes 01 and year 50 becomes 1900. The day is checked against 1–31 whatever the
        // month.
        if ((newVal < inf) || (newVal > max)) {
			newVal = inf;
        }        
		// Only day and month can be below 10. The year is at least 1900, so it always has four
		// digits.
		if (newVal<10) 
		{
			str = "0" + newVal;
		}else{
			str = String.valueOf(newVal);
		}
        
		String strYear = JNI_DateBuffer.substring(0,4);
		String strMonth = JNI_DateBuffer.substring(4,6);
		String strDay = JNI_DateBuffer.substring(6,8);
        switch (part){
		case _Day:
			strDay = str;
			break;
		case _Month:
			strMonth = str;
			break;
		case _Year:
			strYear = str;
			break;
		}  
		JNI_DateBuffer = strYear + strMonth + strDay; 
    }

    
    /**
	 * Sets the month slot of the date.
	 * @param newMonth the new month
	 */

	public void setMonth (int newMonth){
		setLimitsAndPad(1, 12, newMonth, _Month);
    }
    
	/**
	 * Sets a random date.
	 */
	public void setRndDate (){
		setDay(1 + (int)(Math.random()*31));
		setMonth(1 + (int)(Math.random()*12));
		// Math.random is below 1, so the ranges are day 1–31, month 1–12 and year 1900–9999.
		setYear(1900 + (int)(Math.random()*8100));
	}

    /**
	 * Sets the year slot of the date.
	 * @param newYear the new year
	 */
	public void setYear (int newYear){
		setLimitsAndPad(1900, 9999, newYear, _Year);
    }
    
    /**
	 * Returns the size of a date in characters.
	 * @return the size of the date
	 */
	public int size (){
		return 8;
	}
    
	/**
	 * This returns the stored YYYYMMDD form, not the DDMMYYYY form the String constructor takes.
	 */
	public String valueOf (){
		return JNI_DateBuffer;
	}
}
