/*
 * Static helpers for backing up SMS messages and call logs. They create the AutoSMSBackup folder
 * on external storage, compute next run times from "count#unit" strings, format dates and
 * durations, and check the SMS and call-log providers for existing rows. They also look up contact
 * names, check and switch connectivity, apply a font asset, and serialize message and call-log
 * lists into XML strings that carry an xml-stylesheet instruction. The two XML builders call
 * convertMillSecondsToDate and convertSecondsToDuration. createXSLFile writes into the folder that
 * createDIR makes, so createDIR has to run first. The only shared state is the three mutable
 * static connectivity codes.
 */
package com.weldenia.utills;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weldenia.data.CallLogData;
import com.weldenia.data.SMSDetail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xmlpull.v1.XmlSerializer;

public class FunctionUtills {

	/**
	 * mkdirs also creates any missing parent folders; its boolean result is ignored, so a failure
	 * to create the folder passes silently.
	 */
	public static void createDIR() {
		File f = new File(Environment.getExternalStorageDirectory()+ "/AutoSMSBackup/");
		  if(!f.exists()){
			  f.mkdirs();
		  } 
	}
	/**
	 * densityDpi divided by 160 gives the scale factor, so 10 dp on a 320 dpi screen becomes 10 *
	 * 2 = 20 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * The string must be "count#unit…" with an int count; a missing '#' throws
	 * ArrayIndexOutOfBoundsException. The unit field is tested case-sensitively for Hour, then
	 * Day, then Minute. If none matches, the result is 0: "0#0#0#0" gives 0, and "3#Hour" gives
	 * now + 3 * 3,600,000 ms.
	 */
	public static long getNextTime(Context context, String repeatValue) {
		String[] repeat = repeatValue.split("#");
		int mNum = Integer.parseInt(repeat[0]);
		long nextTime = 0;
		if (repeat[1].contains("Hour"))
			nextTime = System.currentTimeMillis() + mNum * 60 * 60000L;
		else if (repeat[1].contains("Day"))
			nextTime = System.currentTimeMillis() + mNum * 24 * 60 * 60000L;
		else if (repeat[1].contains("Minute"))
			nextTime = System.currentTimeMillis() + mNum * 60000;
		return nextTime;
	}

	/**
	 * Whole hours are dropped and seconds are not zero-padded, so 3725 s gives (3725 % 3600) / 60
	 * = 2 and 3725 % 60 = 5, which returns "2:5".
	 */
	public static String convertSecondsToDuration(long seconds) {
		long minute = (seconds % 3600) / 60;
		long newseconds = seconds % 60;

		return minute + ":" + newseconds;
	}

	/**
	 * The sense is the reverse of checkisRestoreCallLogExists. This returns 1 when no SMS row has
	 * the detail's _id, and 0 when a row exists or the query throws.
	 */
	public static int checkisRestoreMessageExists(SMSDetail objDetail,
			Context context) {

		boolean status = false;
		try {
			Cursor c = context.getContentResolver().query(
					Uri.parse("content://sms/"), null, // all columns
					"_id= ?", // where
					new String[] { String.valueOf(objDetail._id) },// selectionArgs
					null);// sortOrder
			// A null cursor throws NullPointerException here; the catch below handles it, and the
			// method then returns 0.
			status = !c.moveToFirst();
			c.close();
		} catch (Exception ce) {
			ce.printStackTrace();
		}
		return status ? 1 : 0;
	}

	/**
	 * A row matches on call type and on the date string; the method returns 1 if at least one row
	 * exists, and 0 if none does or an exception occurs.
	 */
	public static int checkisRestoreCallLogExists(CallLogData objDetail,
			Context context) {

		boolean status = false;
		try {
			Cursor c = context.getContentResolver().query(
					CallLog.Calls.CONTENT_URI, null,// All columns
					"type=? and date=?",
					new String[] { String.valueOf(objDetail.calltype),
							objDetail.datelong }, null);
			status = c.moveToFirst();
			c.close();
		} catch (Exception ce) {
			ce.printStackTrace();
		}

		return status ? 1 : 0;
	}

	public static boolean isValidEmail(String email) {
		return email
				.matches("^(\\w|[_.\\-])+@((\\w|-)+\\.)+\\w{2,4}+$");
	}

	/**
	 * The number is URI-encoded into a PhoneLookup filter URI. The first matching row's display
	 * name replaces the number. With no match or a null cursor the number itself is returned, and
	 * the cursor is closed in finally.
	 */
	public static String getContactDisplayNameByNumber(String number,
			Context context) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String name = number;

		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] {
				BaseColumns._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);

		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup.getString(contactLookup
						.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		return name;
	}

	@SuppressLint("SimpleDateFormat")
	public static String convertMillSecondsToDateForXMLUpload(Context context,
			long millisecond) {
		// Same pattern as convertMillSecondsToDate, but colons, commas and spaces all become
		// underscores for use in names: ", " becomes "__" and "03:07" becomes "03_07".
		String formate = "EEE, d MMM yyyy hh:mm aaa";

		SimpleDateFormat sdf = new SimpleDateFormat(formate);

		Date resultDate = new Date((millisecond));
		String result = sdf.format(resultDate).replace(":", "_")
				.replace(",", "_").replace(" ", "_");
		return result;
	}

	/**
	 * The separator goes only between elements, so {"a","b","c"} with "," gives "a,b,c". A null
	 * sep plainly concatenates, a null element is appended as "null", and an empty array gives an
	 * empty string.
	 */
	public static String join(String[] parts, String sep) {
		StringBuilder result = new StringBuilder();

		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			result.append(part);
			if (sep != null && i < parts.length - 1) {
				result.append(sep);
			}
		}

		return result.toString();
	}

	public static String convertMillSecondsToDate(Context context,
			long millisecond) {
		// The output uses the default locale and time zone; hh is the 12-hour clock, paired with
		// the aaa AM/PM marker.
		String formate = "EEE, d MMM yyyy hh:mm aaa";

		SimpleDateFormat sdf = new SimpleDateFormat(formate);

		Date resultDate = new Date((millisecond));
		String result = sdf.format(resultDate);
		return result;
	}

	public static String convertMillSecondsToOnlyDate(Context context,
			long millisecond) {
		// Date only, with no time; the pattern puts the space before the comma, for example "Mon
		// ,5 Feb".
		String formate = "EEE ,d MMM yyyy";

		SimpleDateFormat sdf = new SimpleDateFormat(formate);

		Date resultDate = new Date((millisecond));
		String result = sdf.format(resultDate);
		return result;
	}

	public static String convertMillSecondsToOnlyTime(Context context,
			long millisecond) {
		String formate = "hh:mm aaa";
		SimpleDateFormat sdf = new SimpleDateFormat(formate);
		Date resultDate = new Date((millisecond));
		String result = sdf.format(resultDate);
		return result;
	}

	public static boolean CheckNetwork(Context mContext) {
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netinfo = connectivity.getActiveNetworkInfo();

		// The result is true only when an active network exists and reports itself connected.
		if (netinfo != null && netinfo.isConnected()) {
			return true;
		} else
			return false;

	}

	/**
	 * Reflection failures are not caught here; they reach the caller through the declared checked
	 * exceptions.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled)
			throws NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {

		final ConnectivityManager conman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// hidden API, reached through reflection
		final Method setMobileDataEnabledMethod = ConnectivityManager.class
				.getDeclaredMethod("setMobileDataEnabled", boolean.class);

		setMobileDataEnabledMethod.setAccessible(enabled);

		setMobileDataEnabledMethod.invoke(conman, enabled);

	}

	public static void setWifiEnabled(Context context, boolean status) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// The boolean result of setWifiEnabled is ignored, so a refused change is not reported.
		wifiManager.setWifiEnabled(status);
	}

	/**
	 * Each of these three font setters loads the robotlt.ttf asset again on every call; none of
	 * them caches the typeface.
	 */
	public static void setButtonRobotoFont(Button btn, Context context) {
		Typeface fonts = Typeface.createFromAsset(context.getAssets(),
				"robotlt.ttf");
		btn.setTypeface(fonts);
	}
	public static void setTextViewRobotoFont(TextView textView, Context context) {
		Typeface fonts = Typeface.createFromAsset(context.getAssets(),
				"robotlt.ttf");
		textView.setTypeface(fonts);
	}
	public static void setToggleRobotoFont(ToggleButton toggleBtn,
			Context context) {
		Typeface fonts = Typeface.createFromAsset(context.getAssets(),
				"robotlt.ttf");
		toggleBtn.setTypeface(fonts);
	}

	/**
	 * These codes are mutable statics and differ from the Const.INTERNET_TYPE values; only
	 * getConnectivityStatus returns them.
	 */
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NOT_CONNECTED = 0;

	/**
	 * Only the network type is checked, not isConnected. An active network that is neither wifi
	 * nor mobile also yields TYPE_NOT_CONNECTED.
	 */
	public static int getConnectivityStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
				return TYPE_WIFI;

			if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
				return TYPE_MOBILE;
		}
		return TYPE_NOT_CONNECTED;
	}

	/**
	 * Reads the whole stream into memory byte by byte, then writes it into AutoSMSBackup with &lt;
	 * and &gt; turned back into angle brackets. The folder must already exist, so call createDIR
	 * first. An IOException is only printed, never rethrown.
	 */
	public static void createXSLFile(InputStream inputStream, String fileName) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int byteCount = 0;
		try {
			// A single-byte read returns -1 at end of stream, which ends the copy loop.
			byteCount = inputStream.read();
			while (byteCount != -1) {
				// Append the bytes from the assets file to the
				// ByteArrayOutputStream
				byteArrayOutputStream.write(byteCount);
				byteCount = inputStream.read();
			}
		
			inputStream.close();
	File sdCard = Environment.getExternalStorageDirectory();
	File dir = new File(sdCard.getAbsolutePath() + "/AutoSMSBackup/");

	File file = new File(dir, fileName);
    if (!file.exists())
        file.createNewFile();
    
    FileOutputStream fos = new FileOutputStream(file);
	// The buffer is decoded and re-encoded with the platform default charset before the entity
	// replacement; the FileOutputStream truncates any earlier content of the file.
	fos.write(byteArrayOutputStream.toString().replace("&lt;", "<")
			.replace("&gt;", ">").getBytes());
	fos.close();
		}catch (IOException e) {
			e.printStackTrace();
		
		}
	}
/**
 * Builds a messages root with one message element for each SMSDetail, in list order; an empty list
 * gives an empty root. Any serializer error is printed and rethrown wrapped in RuntimeException.
 */
public static String createAllMessageXML(List<SMSDetail> result, Context c) {

		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			xmlSerializer.setOutput(stringWriter);

			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer
					.processingInstruction("xml-stylesheet type=\"text/xsl\" href=\"dont_delete_messages.xsl\" ");
			xmlSerializer.startTag("", "messages");

			for (SMSDetail msg : result) {
			xmlSerializer.startTag("", "message");
			
			xmlSerializer.attribute("",
					"type", msg.type);
			 
				xmlSerializer
						.attribute(
								"",
								"readabletime",
								FunctionUtills
										.convertMillSecondsToDate(c, msg.date));
				xmlSerializer.attribute("", "address",
						msg.address);
				xmlSerializer.attribute("", "number",
						 msg.number);
				// Angle brackets are stripped from the body first, then Java-escaped, so quotes,
				// backslashes, newlines and non-ASCII characters become backslash sequences; the
				// serializer then applies its own attribute escaping. A null body throws, and the
				// exception surfaces as RuntimeException.
				xmlSerializer.attribute("", "body",
						StringEscapeUtils.escapeJava(msg.body
								.replaceAll("<", "").replaceAll(">", "")));

				// Concatenating with "" turns each field into text, so an object field holding
				// null is written as the word null.
				xmlSerializer.attribute("", "date",
						"" + msg.date);
				xmlSerializer.attribute("", "otime",
						"" + msg.otime);
				xmlSerializer.attribute("", "odate",
						"" + msg.odate);
				xmlSerializer.attribute("", "_id",
						"" +msg._id);
				xmlSerializer.attribute("", "read",
						"" + msg.read);
				xmlSerializer.attribute("", "subject",
						"" + msg.subject);
				xmlSerializer.attribute("", "service_center",
						"" + msg.service_center);
				xmlSerializer.attribute("", "locked",
						"" + msg.locked);
				xmlSerializer.endTag("", "message");
			}
			xmlSerializer.endTag("", "messages");
			xmlSerializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return stringWriter.toString();
}
	/**
	 * Same structure as createAllMessageXML, with a calllogs root and one calllog element for each
	 * CallLogData.
	 */
	public static String createAllCallLogXML(List<CallLogData> result, Context c) {

		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			xmlSerializer.setOutput(stringWriter);

			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer
					.processingInstruction("xml-stylesheet type=\"text/xsl\" href=\"dont_delete_calllogs.xsl\" ");
			xmlSerializer.startTag("", "calllogs");

			for (CallLogData msg : result) {
			xmlSerializer.startTag("", "calllog");
			
			xmlSerializer.attribute("",
					"type", msg.calltype);
			 
			xmlSerializer.attribute("",
					"date", msg.datelong);
			 
			xmlSerializer.attribute("",
					"datetext", msg.datetext);
			 xmlSerializer.attribute("",
					"duration", msg.duration);
			 // duration must parse as a long, or NumberFormatException becomes a RuntimeException;
			 // "3725" is written as "2:5".
			 xmlSerializer.attribute("",
						"durationtext", FunctionUtills.convertSecondsToDuration(Long.parseLong(msg.duration)));
				
				xmlSerializer
						.attribute(
								"",
								"displayname",
								msg.displayname);
				xmlSerializer.attribute("", "number",
						msg.number);
				xmlSerializer.attribute("", "cachednumbertype",
						 msg.cachenumbertype);
				
				xmlSerializer.endTag("", "calllog");
			}
			xmlSerializer.endTag("", "calllogs");
			xmlSerializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return stringWriter.toString();
}
	


}
