/*
 * Static helpers for reading streams, checking and converting strings, showing simple dialogs and
 * toasts, testing screen size, setting orientation, and reading the default server row from the
 * local database. They share no state apart from the compiled email pattern. Each stands alone,
 * except that the short showSimpleAlert overload and showNumberPicker hand their work to other
 * code.
 */
package com.belrinex.kantech2in1.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.belrinex.kantech2in1.R;
import com.belrinex.kantech2in1.objects.KTServer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	public static final int REQUEST_LOGIN = 100;

	public enum AccessExtendedRights {
		NONE, READ, NEW, SAVE, SAVEAS, DELETE, PRINT, LINK
	}
	
	public final static Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	/**
	 * Copies byte by byte and decodes the bytes with the platform default charset. An IOException
	 * returns whatever was read before it. The stream is left open for the caller.
	 */
	public static String convertInputStreamToString(InputStream is) {
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			int result = bis.read();
			while (result != -1) {
				byte b = (byte) result;
				buf.write(b);
				result = bis.read();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf.toString();
	}
	
	/**
	 * Reads the stream to its end and logs each line.
	 */
	public static void  printInputstream(InputStream is){
		BufferedReader r =new BufferedReader( new InputStreamReader(is));
		String x;
		try {
			x = r.readLine();
			if(x!=null){
			Log.i("printInputstream ", x);
			while((x=r.readLine())!=null){
			
			Log.i("printInputstream ", x);
			}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public final static int stringOccur(String text, String string) {

		// Quoting makes the search literal, and matches never overlap: "aaaa" with "aa" counts 2.
		// An empty search string matches at every position, so "abc" counts 4.
		String regex = Pattern.quote(string);

		Matcher matcher = Pattern.compile(regex).matcher(text);

		int occur = 0;
		while (matcher.find())
			occur++;

		return occur;
	}

	/**
	 * Keeps the first occurrence of each character in order, case-sensitively: "banana" gives
	 * "ban".
	 */
	public static String removeDuplicates(String s) {
		StringBuilder noDupes = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			String si = s.substring(i, i + 1);
			if (noDupes.indexOf(si) == -1) {
				noDupes.append(si);
			}
		}
		return noDupes.toString();
	}

	public static void makeToast(Context context, CharSequence text,
			int duration) {
		final Toast toast = Toast.makeText(context, text, duration);
		toast.show();

	}

	public static void showSimpleAlert(Context ctx,
			DialogInterface.OnClickListener listner, String title,
			String message) {

		Resources r = ctx.getResources();

		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		if (title != null) {
			alertDialog.setTitle(title);
		}
		if (message != null) {
			alertDialog.setMessage(message);
		}
		// With a null listener, which the three-argument overload passes, the button just closes
		// the alert.
		alertDialog.setButton(r.getString(R.string.ok), listner);

		alertDialog.show();

	}

	public static void showSimpleAlert(Context ctx, String title,
			String message) {

		showSimpleAlert(ctx, null, title, message);

	}

	public static void showNumberPicker(Context ctx, String title,
			String start, NumberPickerDialog.OnClickListener listener) {

		NumberPickerDialog dialog = new NumberPickerDialog(ctx, title, start,
				listener);
		dialog.show();
	}

	public static boolean isNumeric(String str) {
		try {
			// parseDouble also accepts forms such as "1e3", " 5 ", "NaN" and "Infinity". A null
			// str throws a NullPointerException, which this catch does not handle.
			double d = Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	public static boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	public static boolean checkAlphaNumeric(String original) {
		// Allows letters, digits and spaces only, and needs at least one character: "" fails and "
		// " passes.
		final Pattern ALPHA_NUMERIC_PATTERN = Pattern
				.compile("[a-zA-Z0-9 ]{1,}");
		return ALPHA_NUMERIC_PATTERN.matcher(original).matches();
	}

	public static String changeToPostTime(String origin) {
		// Turns "H:M" into a count of minutes: "1:30" gives "90". Parts after the second are
		// ignored. A missing or non-numeric part throws.
		String[] parts = origin.split(":");
		int result = Integer.parseInt(parts[0]) * 60
				+ Integer.parseInt(parts[1]);
		return (result + "");
	}

	public static String changeToShowTime(String origin) {
		String[] parts = origin.split(":");
		int[] times = new int[2];
		times[0] = Integer.parseInt(parts[0]);
		times[1] = Integer.parseInt(parts[1]);
		String timeH, timeM;

		// Pads each part to two digits: "9:5" gives "09:05".
		if (times[0] < 10) {
			timeH = "0" + times[0];
		} else {
			timeH = times[0] + "";
		}
		if (times[1] < 10) {
			timeM = "0" + times[1];
		} else {
			timeM = times[1] + "";
		}

		return timeH + ":" + timeM;
	}

	public static String changeUsernameToSearchString(String key) {

		// Trims the ends, then turns each inner space into "+": " ab  cd " gives "ab++cd".
		return key.trim().replace(" ", "+");
	}

	public static boolean isXLargeScreen(WindowManager manager, Context context) {

		DisplayMetrics metrics = new DisplayMetrics();

		manager.getDefaultDisplay().getMetrics(metrics);

		int height = metrics.heightPixels;

		int width = metrics.widthPixels;

		// These limits are raw pixels, not density-independent units. Portrait needs width >= 720
		// and height >= 960, landscape the reverse. Any other orientation value returns false.
		int portraitHeight = 960;

		int portraitWidth = 720;

		int landscapeHeight = 720;
		int landscapeWidth = 960;

		if ((context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				&& width >= portraitWidth && height >= portraitHeight)
				|| (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						&& width >= landscapeWidth && height >= landscapeHeight)) {

			return true;

		} else {

			return false;

		}
	}

	public static boolean isTabletDevice(Resources re) {
		boolean r = false;

		Configuration con = re.getConfiguration();
		Method mIsLayoutSizeAtLeast;
		try {
			// Looks up the method by reflection. If the lookup or the call throws, the exception
			// is printed and false is returned. Only the XLARGE size counts as a tablet.
			mIsLayoutSizeAtLeast = con.getClass().getMethod(
					"isLayoutSizeAtLeast", int.class);
			r = (Boolean) mIsLayoutSizeAtLeast.invoke(con,
					Configuration.SCREENLAYOUT_SIZE_XLARGE);
		} catch (Exception x) {
			x.printStackTrace();
		}

		return r;
	}

	public static void setScreenOrientation(boolean isTabletteDevice,
			Activity activity) {

		if (isTabletteDevice) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * Returns null when the query finds no row with isDefault=1. Otherwise it fills a KTServer
	 * from cursor columns 0 to 4 by position, so those columns must come in that order.
	 */
	public static KTServer checkIfDefaultServerExist( Context ctx){
		KTServer server = null;
		DBAdapter db = DBAdapter.getInstance(ctx);
		db.open(0);
	
		Cursor cTemp = db.searchEntry(true, "Servers", null, "isDefault=1",
				null, null, null, null, null);
		db.close();
		if(cTemp.getCount()>0){
			server = new KTServer();
			server.setServerName(cTemp.getString(0));				
			server.setUrl(cTemp.getString(1));
			server.setIsDefault(cTemp.getInt(2));
			server.setUserName(cTemp.getString(3));
			server.setPassWord(cTemp.getString(4));
		}
		cTemp.close();
		return server;
	}

}
