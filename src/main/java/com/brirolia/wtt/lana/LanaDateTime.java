package com.brirolia.wtt.lana;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Inputs are Unix times in seconds: 3600 becomes 3,600,000 ms. Output uses the device's default
 * time zone and locale.
 */
public class LanaDateTime {
	
	public static final String FORMAT_DATE = "HH:mm - dd/MM/yyyy";
	/**
	 * hh with a gives 12-hour time plus an AM/PM marker, unlike the 24-hour HH in FORMAT_DATE.
	 */
	public static final String FORMAT_DATE_MESSAGE = "dd/MM/yyyy - hh:mm a";
	public static final String FORMAT_BOD_DATE = "dd-MM-yyyy";
	
	public static String getFormatDateTime(long mTime){
		String mDate = "";
		try {
			// Create a date object from the time in seconds and go to string in the given format
			Date date = new Date(mTime * 1000);
			SimpleDateFormat df = new SimpleDateFormat(FORMAT_DATE);
			// Any exception yields an empty string instead of propagating.
			mDate = df.format(date).toString();

		} catch (Exception e) {
			mDate = "";
		}

		return mDate;
	}
	
	public static String getFormatBodTime(long mTime){
		String mDate = "";
		try {
			// Create a date object from the time in seconds and go to string in the given format
			Date date = new Date(mTime * 1000);
			SimpleDateFormat df = new SimpleDateFormat(FORMAT_BOD_DATE);
			mDate = df.format(date).toString();

		} catch (Exception e) {
			mDate = "";
		}

		return mDate;
	}
	
	public static String getFormatDateTimeMessage(long mTime){
		String mDate = "";
		try {
			// Create a date object from the time in seconds and go to string in the given format
			Date date = new Date(mTime * 1000);
			SimpleDateFormat df = new SimpleDateFormat(FORMAT_DATE_MESSAGE);
			mDate = df.format(date).toString();

		} catch (Exception e) {
			mDate = "";
		}

		return mDate;
	}
}
