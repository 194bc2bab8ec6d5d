/*
 * Keeps one app-wide static context (the current BaseActivity, a Database, a main-looper Handler
 * and the screen size) and offers helpers for dates, numbers, files, hashes, views, toasts and
 * dialogs built on it. setActivity fills this state, creating the database, handler and screen
 * metrics only when no activity was held before. onAppClose sets a closed flag, and
 * setActivityStillNeeded and setDatabaseStillNeeded keep counters of users still at work;
 * releaseAll tears everything down once both counters are zero and the flag is set. After a
 * release, the next setActivity builds everything anew. Many helpers check for a missing activity
 * and then return a neutral value such as 0, "" or null, or do nothing.
 */
package com.elrerel.defaultClasses;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrerel.callCollector.CallCollector;
import com.elrerel.overlay.KnoppenOverlay;
import com.elrerel.schoolpraatayundo.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseModel {

	/**
	 * Set by setActivity and cleared by releaseAll; resources, views, preferences, logging and
	 * toasts all go through it.
	 */
	private static BaseActivity	activity;
	private static Database	database;
	/**
	 * Bound to the main looper, so anything posted through it runs on the UI thread whatever
	 * thread posts it; null before the first setActivity and after releaseAll.
	 */
	private static Handler handler;
	private static Thread mainUIThread;
	private static Bundle savedInstanceState;
	/**
	 * Set by onAppClose and reset by setActivity; the release checks in onAppDestroy and the two
	 * still-needed setters tear down only while it is true.
	 */
	private static boolean appIsClosed = false;
	private static int widthOfTheScreen;
	private static int heightOfTheScreen;
	/**
	 * Counts pending users of the activity; it goes up with setActivityStillNeeded(true) and down
	 * with false, and releaseAll is allowed only while this and databaseStillNeeded are both zero.
	 */
	private static int activityStillNeeded = 0;
	private static int databaseStillNeeded = 0;
	private static String uniqueAppDeviceId;
	
	private static final Object activityStillNeededSyncObject = new Object();
	private static final Object databaseStillNeededSyncObject = new Object();
	/**
	 * Time in milliseconds of the last shown no-connection toast, used to throttle that message to
	 * one per 2000 ms.
	 */
	private static long lastRegisteredNoConnection = 0;

	/**
	 * Next id to give out from generateViewId; starts at 1 so id 0 is never returned.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger( 1 );

	/**
	 * Scales by the display density and rounds, e.g. 8 dp at density 2.0 gives 16 px and 3 dp at
	 * 1.5 gives Math.round(4.5) = 5.
	 */
	public static int dpToPx( int dp ) {
		if( activity != null ) {
			return Math.round( dp * ( activity.getResources().getDisplayMetrics().density ) );
		}
		else {
			return 0;
		}
	}

	public static String base64DecodeString( String inputString ) {
		if( inputString != null && !inputString.isEmpty() ) {
			return new String( Base64.decode( inputString.getBytes(), Base64.DEFAULT ) );
		}
		else {
			return null;
		}
	}

	public static String base64EncodeString( String inputString ) {
		if( inputString != null && !inputString.isEmpty() ) {
			return new String( Base64.encode( inputString.getBytes(), Base64.NO_WRAP ) );
		}
		else {
			return null;
		}
	}

	/**
	 * Pattern.quote makes the search text literal, so characters such as '.' or '(' in searchFor
	 * are matched as themselves rather than as regex syntax.
	 */
	public static boolean containsCaseInsensitive( String stringToSearch, String searchFor ) {
		Pattern pattern = Pattern.compile( Pattern.quote( searchFor ), Pattern.CASE_INSENSITIVE );
		Matcher matcher = pattern.matcher( stringToSearch );
		return matcher.find();
	}

	/**
	 * Deletes only plain files directly inside the cache directory; subdirectories and their
	 * contents stay.
	 */
	public static void clearCacheDir() {
		if( activity != null ) {
			File activityCacheDir = activity.getCacheDir();
			if( activityCacheDir != null && activityCacheDir.isDirectory() ) {
				String[] children = activityCacheDir.list();
				if( children != null ) {
					for( String s : children ) {
						File tempFile = new File( activityCacheDir.getAbsolutePath() + "/" + s );
						if( tempFile.isFile() ) {
							tempFile.delete();
						}
					}
				}
			}
		}
	}

	public static File getCacheDir() {
		if( activity == null )
			return null;
		else
			return activity.getCacheDir();
	}

	/**
	 * Returns "- <hint>\n" for an empty field and "" otherwise, so the results of several calls
	 * can be joined into a list of missing fields.
	 */
	public static String checkEditTextIfItHasAValue( EditText inputEditText ) {
		String output = "";
		if( inputEditText != null && inputEditText.getText().toString().equals( "" ) )
			output = "- " + inputEditText.getHint() + "\n";
		return output;
	}

	/**
	 * Same as the hint version but labels the line with a string resource, and also reports a null
	 * EditText as missing.
	 */
	public static String checkEditTextIfItHasAValue( EditText inputEditText, int name ) {
		String output = "";
		if( inputEditText != null && inputEditText.getText().toString().equals( "" ) )
			output = "- " + getStringFromResources( name ) + "\n";
		else if( inputEditText == null )
			output = "- " + getStringFromResources( name ) + "\n";
		return output;
	}

	public static void closeOnScreenKeyboard() {
		if( activity != null && activity.getCurrentFocus() != null ) {
			InputMethodManager imm = (InputMethodManager) BaseModel.activity.getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow( BaseModel.activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
		}
	}

	/**
	 * Both arrays must be non-null; the result holds first's elements followed by second's.
	 */
	public static String[] concat( final String[] first, final String[] second ) {
		final int firstLength = first.length;
		final int secondLength = second.length;
		final String[] result = new String[ firstLength + secondLength ];
		System.arraycopy( first, 0, result, 0, firstLength );
		System.arraycopy( second, 0, result, firstLength, secondLength );
		return result;
	}

	public static String escapeStringSQL( String inputStringSQL ) { return DatabaseUtils.sqlEscapeString( inputStringSQL ); }

	/**
	 * Uses the shared database without a null check, so it needs setActivity to have run and
	 * releaseAll not to have cleared it.
	 */
	public static Cursor executeQuery( String query ) {
		return database.query( query, null );
	}

	public static Cursor executeQuery( String query, String[] params ) {
		return database.query( query, params );
	}

	/**
	 * Keeps the text before the first dot and parses it, so "12.75" gives 12 and "-3.9" gives -3;
	 * the input must contain a dot, because indexOf returns -1 otherwise and substring(0, -1)
	 * throws.
	 */
	public static int floatStringToInt( String floatString ) {
		return Integer.parseInt( floatString.substring( 0, floatString.indexOf( "." ) ) );
	}

	/**
	 * Compare-and-set loop: reads the current id, computes its successor and stores it only if no
	 * other thread changed the value meanwhile, then returns the id that was read.
	 */
	public static synchronized int generateViewId() {
		for(;;) {
			final int result = sNextGeneratedId.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 1;
			if( newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if( sNextGeneratedId.compareAndSet( result, newValue ) )
				return result;
		}
	}

	public static int getAantalRegMatchesInString( String inputString, String searchString ) {
		return getAantalRegMatchesInString( inputString, searchString, 0 );
	}

	/**
	 * Counts non-overlapping regex matches and caps the result when maxAantal is positive; for
	 * "aXaXa" with pattern "a" and a cap of 2, three matches are found and 2 is returned, while a
	 * cap of 0 returns 3.
	 */
	public static int getAantalRegMatchesInString( String inputString, String searchString, int maxAantal ) {
		Matcher matcher = Pattern.compile( searchString ).matcher( inputString );
		int count = 0;
		while( matcher.find() ) {
			++count;
		}
		if( maxAantal > 0 && count > maxAantal ) {
			return maxAantal;
		}
		else {
			return count;
		}
	}

	public static String getAbsolutePath() {
		return activity.getFilesDir().getAbsolutePath();
	}

	public static BaseActivity getActivity() { return activity; }

	public static Context getApplicationContext() {
		if( activity != null )
			return BaseModel.activity.getApplicationContext();
		else
			return null;
	}

	/**
	 * Parses a yyyy-MM-dd string and reformats it with the given pattern in the default locale; on
	 * a parse error the result is "" and the first-letter upper-casing leaves it "".
	 */
	public static String getAndroidDatumVanDatumString( String datumString, String reMatchString ) {
		SimpleDateFormat sdf2 = new SimpleDateFormat( reMatchString );
		String datum = "";
		try {
			datum = sdf2.format( new SimpleDateFormat( "yyyy-MM-dd" ).parse( datumString ) );
		}
		catch( ParseException e ) {
			e.printStackTrace();
		}
		return getStringWithFirstLetterUpperCase( datum );
	}

	/**
	 * Integer division makes kB whole, so 1536 bytes shows "1 kB"; from 1000 kB on it switches to
	 * mB, e.g. 2048000 bytes gives 2000 kB, 2000 / 1024 = 1.953, formatted with a '.' separator as
	 * "1.95 mB".
	 */
	public static String getBestandGrooteTekstueel( int aantalBytes ) {
		String fileSizeTextualClean = "0 kB";

		if( aantalBytes > 0 ) {
			if( aantalBytes < 1024 ) { //1kB
				fileSizeTextualClean = "1 kB";
			} else {
				int fileSize = aantalBytes / 1024; //Convert to kB
				//The bestand is kleiner dan 1 mb? dan laten we KB als einheid zien.
				if( fileSize < 1000 ) {
					fileSizeTextualClean = String.valueOf( fileSize ) + " kB";
				} else {
					//Change this in a mb size.
					fileSizeTextualClean = String.valueOf( roundTwoDecimals( fileSize / 1024.0f, true ) ) + " mB";
				}
			}
		}
		return fileSizeTextualClean;
	}

	/**
	 * Without an activity, opaque white (0xFFFFFFFF) is returned in place of the resource color.
	 */
	public static int getColorFromResources( int colorResourceId ) {
		if( activity != null )
			return activity.getResources().getColor( colorResourceId );
		else
			return 0xFFFFFFFF;
	}

	public static ColorStateList getColorStateListFromResources( int colorResourceId ) {
		if( activity != null )
			return activity.getResources().getColorStateList( colorResourceId );
		else
			return null;
	}

	public static Context getContext() {
		return activity;
	}

	/**
	 * The separator text is inserted right after the weekday name, so reMatchString "," gives the
	 * pattern "EEEE, dd MMMM yyyy"; names come from the default locale.
	 */
	public static String getDagEnDatumVanDatumString( String datumString, String reMatchString ) {
		SimpleDateFormat sdf2 = new SimpleDateFormat( "EEEE" + reMatchString + " dd MMMM yyyy" );
		String datum = "";
		try {
			datum = sdf2.format( new SimpleDateFormat( "yyyy-MM-dd" ).parse( datumString ) );
		}
		catch( ParseException e ) {
			e.printStackTrace();
		}
		return getStringWithFirstLetterUpperCase( datum );
	}

	/**
	 * The int overloads take seconds and widen to long before multiplying by 1000, because an int
	 * product would overflow for any current time; the long overloads take milliseconds as they
	 * are.
	 */
	public static String getDagEnDatumVanDatumString( int epoch, String reMatchString ) {
		return getDagEnDatumVanDatumString( (long) epoch * 1000, reMatchString );
	}

	public static String getDagEnDatumVanDatumString( long epoch, String reMatchString ) {
		SimpleDateFormat sdf = new SimpleDateFormat( "EEEE" + reMatchString + " dd MMMM yyyy" );
		Date dateAsString = new Date( epoch );
		return getStringWithFirstLetterUpperCase( sdf.format( dateAsString ) );
	}

	/**
	 * Formats the instant as a local calendar day and parses it back, which yields the
	 * milliseconds of local midnight at the start of that day; note the input is in seconds but
	 * the result is in milliseconds, and 0 on a parse error.
	 */
	public static long getDagEpoch( int epoch ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "yyyy-MM-dd" );
		String dag = sf1.format( new Date( (long) epoch * (long) 1000 ) );
		long dagEpoch = 0;
		try {
			Date timestamp = sf1.parse( dag );
			dagEpoch = timestamp.getTime();
		}
		catch( ParseException e ) {
			e.printStackTrace();
		}
		return dagEpoch;
	}

	public static String getDagVanEpoch( int epoch ) {
		SimpleDateFormat simpleDateformat = new SimpleDateFormat( "EEEE" );
		return getStringWithFirstLetterUpperCase( simpleDateformat.format( new Date( (long) epoch * (long) 1000 ) ) );
	}

	/**
	 * The pattern letter kk counts hours 1 to 24, so just after midnight shows as 24:mm rather
	 * than 00:mm.
	 */
	public static String getDMHIDatumVanEpoch( int epoch ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "d MMMM kk:mm" );
		return sf1.format( new Date( (long) epoch * (long) 1000 ) );
	}

	public static String getDMHIDatumVanEpoch( long epoch ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "d MMMM kk:mm" );
		return sf1.format( new Date( epoch ) );
	}

	public static String getDMYDatumAlleenNummersVanEpoch( int epoch, String scheidingsTeken ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "d" + scheidingsTeken + "MM" + scheidingsTeken + "yyyy" );
		return sf1.format( new Date( (long) epoch * (long) 1000 ) );
	}

	public static String getDMYDatumAlleenNummersVanEpoch( long epoch, String scheidingsTeken ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "d" + scheidingsTeken + "MM" + scheidingsTeken + "yyyy" );
		return sf1.format( new Date( epoch ) );
	}

	public static String getDMYHISDatumVanEpoch( int epoch ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "d MMMM yyyy kk:mm:ss" );
		return sf1.format( new Date( (long) epoch * (long) 1000 ) );
	}

	public static String getDMYHISDatumVanEpoch( long epoch ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "d MMMM yyyy kk:mm:ss" );
		return sf1.format( new Date( epoch ) );
	}

	public static String getDMYDatumVanDatum( String datum ) {
		String output = "";
		SimpleDateFormat sf1 = new SimpleDateFormat( "d-MM-yyyy" );
		try {
			output = sf1.format( new SimpleDateFormat( "yyyy-MM-dd" ).parse( datum ) );
		} catch( ParseException e ) {
			e.printStackTrace();
		}

		return output;
	}

	public static String getDMYDatumVanEpoch( int epoch ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "d MMMM yyyy" );
		return sf1.format( new Date( (long) epoch * (long) 1000 ) );
	}

	public static String getDMYDatumVanEpoch( long epoch ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "d MMMM yyyy" );
		return sf1.format( new Date( epoch ) );
	}

	public static String getHIDatumVanEpoch( int epoch ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "kk:mm" );
		return sf1.format( new Date( (long) epoch * (long) 1000 ) );
	}

	public static String getHIDatumVanEpoch( long epoch ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "kk:mm" );
		return sf1.format( new Date( epoch ) );
	}

	public static String getYMDDatumAlleenNummersVanEpoch( long epoch, String scheidingsTeken ) {
		SimpleDateFormat sf1 = new SimpleDateFormat( "yyyy" + scheidingsTeken + "MM" + scheidingsTeken + "d" );
		return sf1.format( new Date( epoch ) );
	}

	public static float getDimensionFromResource( int resourceId ) {
		if( activity != null )
			return activity.getResources().getDimension( resourceId );
		else
			return 0;
	}

	/**
	 * Returns the milliseconds of local midnight for the given yyyy-MM-dd day, or 0 if the text
	 * cannot be parsed.
	 */
	public static long getEpochDatumString( String inputDate ) {
		long epoch = 0;
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
		try {
			Date mDate = sdf.parse( inputDate );
			epoch = mDate.getTime();
		} catch( ParseException e ) {
			e.printStackTrace();
		}
		return epoch;
	}

	/**
	 * Above 1000 the value is shown in km, otherwise in m, each with one decimal rounded
	 * half-even; going through Float.toString keeps the float's short decimal form, so 1234.56
	 * becomes 1.23456 and then "1.2 km", while exactly 1000 gives "1000.0 m".
	 */
	public static String getDistanceInString( float distance ) {
		String output = "";
		if( distance > 1000 ) {
			double kilometers = new BigDecimal( Float.toString( distance / 1000.0f ) ).setScale( 1, BigDecimal.ROUND_HALF_EVEN ).doubleValue();
			output = kilometers + " km";
		} else {
			double meters = new BigDecimal( Float.toString( distance ) ).setScale( 1, BigDecimal.ROUND_HALF_EVEN ).doubleValue();
			output = meters + " m";
		}
		return output;
	}

	/**
	 * Builds the SQL by concatenating its arguments and reads the first column of the first row;
	 * returns 0 when no row matches veldid.
	 */
	public static int getEpoch( String field, String tableName, int veldID ) {
		Cursor tmp = executeQuery( "SELECT " + field + " FROM " + tableName + " WHERE veldid = " + veldID );
		tmp.moveToFirst();
		int epoch = 0;
		if( tmp.getCount() > 0 )
			epoch = tmp.getInt( 0 );
		tmp.close();
		return epoch;
	}

	/**
	 * Reads the named column from the first row of the epochs table, or 0 when the table is empty.
	 */
	public static int getEpochFromEpochTable( String field ) {
		Cursor tmp = executeQuery( "SELECT " + field + " FROM epochs" );
		int epoch = 0;
		if( tmp.getCount() > 0 ) {
			tmp.moveToFirst();
			epoch = tmp.getInt( 0 );
		}
		tmp.close();
		return epoch;
	}

	public static String getFileExtension( String filename ) { return getFileExtension( filename, false ); }

	/**
	 * Takes the text from the last dot on, so "archive.tar.gz" gives ".gz" or, with
	 * withOutPrepandedDot, "gz"; a name without a dot gives "".
	 */
	public static String getFileExtension( String filename, boolean withOutPrepandedDot ) {
		String fileExtension = "";
		if( filename.lastIndexOf( "." ) >= 0 ) {
			if( withOutPrepandedDot )
				fileExtension = filename.substring( filename.lastIndexOf( "." ) + 1 );
			else
				fileExtension = filename.substring( filename.lastIndexOf( "." ) );
		}

		return fileExtension;
	}

	public static int getHeightOfTheScreen() {
		return heightOfTheScreen;
	}

	public static Thread getMainUIThread() {
		return mainUIThread;
	}

	/**
	 * An aggregate query such as MAX always returns one row, so the count check passes even for an
	 * empty table; the first column is read as an int.
	 */
	public static int getMaxIDFromTable( String tableName, String idColumnName ) {
		Cursor tmp = BaseModel.executeQuery( "SELECT MAX(" + idColumnName + ") FROM " + tableName );
		int output = 0;

		if( tmp.getCount() > 0 ) {
			tmp.moveToFirst();
			output = tmp.getInt( 0 );
		}

		tmp.close();

		return output;
	}

	public static String getRandomUniqeID() { return UUID.randomUUID().toString(); }

	/**
	 * Lines are appended without their line breaks, so the resource comes back as one joined
	 * string; an IOException leaves whatever was read so far.
	 */
	public static String getRawResourceIn( int rawResourceId ) {
		BufferedReader in = new BufferedReader( new InputStreamReader( getActivity().getResources().openRawResource( rawResourceId ) ) );
		StringBuilder buf = new StringBuilder();

		String line;
		try {
			while( ( line = in.readLine() ) != null ) {
				buf.append( line );
			}
			in.close();
		}
		catch( IOException e ) {
			e.printStackTrace();
		}

		return buf.toString();
	}

	public static int getRotationFromImage( String fileUrl ) {
		return getRotationFromImage( new File( fileUrl ) );
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees; normal, mirrored or transposed
	 * orientations, a missing file and any read error all give 0.
	 */
	public static int getRotationFromImage( File imageFile ) {
		int angle = 0;
		if( imageFile != null && imageFile.isFile() ) {
			try {
				ExifInterface ei = new ExifInterface( imageFile.getAbsolutePath() );
				int mExifOrientation = ei.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
				switch( mExifOrientation ) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						angle = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						angle = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						angle = 270;
						break;
				}
			}
			catch( Exception e ) {
				e.printStackTrace();
			}
		}

		return angle;
	}

	public static Bundle getSavedInstanceState() {
		return savedInstanceState;
	}

	public static String getSha1FromFile( String fileUrl ) {
		return getSha1FromFile( new File( fileUrl ) );
	}

	/**
	 * Streams the file through SHA-1 in 8 KB blocks; if the algorithm is unavailable, the file
	 * cannot be opened or reading fails, "" is returned.
	 */
	public static String getSha1FromFile( File file ) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance( "SHA1" );
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		InputStream is;
		try {
			is = new FileInputStream( file );
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "";
		}
		byte[] buffer = new byte[8192];
		int read;
		try {
			while( ( read = is.read( buffer ) ) > 0 ) {
				md.update( buffer, 0, read );
			}
			byte[] sha1 = md.digest();
			// BigInteger drops leading zero nibbles, so the hex text is right-aligned to 40
			// characters and the padding spaces become zeros, e.g. a 39-digit hex string gets one
			// leading '0'.
			String sha1Hex = new BigInteger(1, sha1).toString( 16 );
			return String.format( "%1$40s", sha1Hex ).replace( " ", "0" );
		}
		catch( IOException e ) {
			e.printStackTrace();
			return "";
		}
		finally {
			try {
				is.close();
			}
			catch( IOException e ) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE; every helper that stores the app id uses this same
	 * preference file.
	 */
	public static SharedPreferences getSharedPreferences() {
		if( activity != null )
			return activity.getSharedPreferences( "Schoolpraat", 0 );
		else
			return null;
	}

	public static String getStringFromResources( int resourceId ) {
		if( activity != null )
			return activity.getResources().getString( resourceId );
		else
			return "";
	}

	public static String getStringFromResources( int resourceId, Object... formatArgs ) {
		if( activity != null )
			return activity.getResources().getString( resourceId, formatArgs );
		else
			return "";
	}
	
	public static String getQuantityString( int resourceId, int quantity, Object... formatArgs ) {
		if( activity != null )
			return activity.getResources().getQuantityString( resourceId, quantity, formatArgs );
		else
			return "";
	}

	/**
	 * Only the first character is upper-cased, using Locale.US; null and "" are returned
	 * unchanged.
	 */
	public static String getStringWithFirstLetterUpperCase( String input ) {
		if( input == null || input.isEmpty() )
			return input;
		String nieuweString = input.substring( 0, 1 ).toUpperCase( Locale.US ) + input.substring( 1 );
		return nieuweString;
	}

	/**
	 * Gives "" until setup has stored the id, so callers never receive null.
	 */
	public static String getUniqueAppDeviceId() {
		if( uniqueAppDeviceId == null )
			uniqueAppDeviceId = "";
		return uniqueAppDeviceId;
	}

	public static int getWidthOfTheScreen() {
		return widthOfTheScreen;
	}

	/**
	 * Converts minutes to H:MM; for 135, 135 / 60 is 2 by integer division, 2 * 60 - 135 = -15
	 * whose sign is dropped, giving "2:15", while 65 gives "1:05" and 120 gives "2:00".
	 */
	public static String intToTime( int inputMinuten ) {

		double aantalHoeveelHeleUren = inputMinuten / 60;
		String output = String.valueOf( (int) Math.floor( aantalHoeveelHeleUren ) ) + ":";

		double aantalHoeveelHeleUrenNaarMinuten = Math.floor( aantalHoeveelHeleUren ) * 60;

		int aantalHoeveelRestMinuten = (int) ( aantalHoeveelHeleUrenNaarMinuten - (double) inputMinuten );

		String aantalHoeveelRestMinutenString;
		if( aantalHoeveelRestMinuten < 0 )
			aantalHoeveelRestMinutenString = String.valueOf( aantalHoeveelRestMinuten * -1 );
		else
			aantalHoeveelRestMinutenString = String.valueOf( aantalHoeveelRestMinuten );

		if( aantalHoeveelRestMinutenString.equals( "0" ) ) {
			output += "00";
		} else {
			if( Integer.parseInt( aantalHoeveelRestMinutenString ) < 10 )
				output = output + "0" + aantalHoeveelRestMinutenString;
			else
				output = output + aantalHoeveelRestMinutenString;
		}

		return output;
	}

	public static boolean isAppIsClosed() {
		return appIsClosed;
	}

	/**
	 * Requires word characters, dots or dashes before the @, one or more dotted domain parts, and
	 * a final part of 2 to 4 letters, compared case-insensitively.
	 */
	public static boolean isEmailValid( String email ) {
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		Pattern pattern = Pattern.compile( expression, Pattern.CASE_INSENSITIVE );
		Matcher matcher = pattern.matcher( email );
		return matcher.matches();
	}

	public static boolean isFileSha1Match( File file, String inputSha1 ) {
		return getSha1FromFile( file ).equals( inputSha1 );
	}

	public static boolean isFileSha1Match( String filePath, String inputSha1 ) {
		return getSha1FromFile( filePath ).equals( inputSha1 );
	}

	/**
	 * Writes only when an activity is present and the app is built debuggable; the same gate is
	 * used by the other log helpers.
	 */
	public static void log( Object tmp ) {
		if( activity != null && ( ( activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ) )
			Log.i( "Schoolpraat", String.valueOf( tmp ) );
	}

	public static void logCallCollector( String tmp ) {
		if( activity != null && ( ( activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ) )
			Log.i( "CALLCOLLECTOR", tmp );
	}

	public static void logEncryption( String tmp ) {
		if( activity != null && ( ( activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ) )
			Log.i( "CALLCOLLECTORENCRYPTOR", tmp );
	}

	/**
	 * Pretty-prints JSON objects and arrays with an indent of 4 through log, and logs a fixed
	 * message for null or for any other type.
	 */
	public static void logJSONObject( Object dataAsObject ) {
		if( dataAsObject != null && dataAsObject instanceof JSONObject ) {
			JSONObject data = (JSONObject) dataAsObject;
			try {
				log( data.toString( 4 ) );
			}
			catch( JSONException jsonException ) {
				jsonException.printStackTrace();
			}
		}
		else if( dataAsObject != null && dataAsObject instanceof JSONArray ) {
			JSONArray data = (JSONArray) dataAsObject;
			try {
				log( data.toString( 4 ) );
			}
			catch( JSONException jsonException ) {
				jsonException.printStackTrace();

			}
		}
		else if( dataAsObject == null ) {
			log( "jsonObject IS LEEG" );
		}
		else {
			log( "jsonObject IS GEEN JSONObject OF JSONArray" );
		}
	}

	public static void logQuery( String tmp ) {
		if( activity != null && ( ( activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 ) )
			Log.i( "DATABASEQUERY", tmp );
	}

	/**
	 * Each short overload resolves resource ids through getStringFromResources, which yields ""
	 * without an activity, and passes no hyperlink to the full version.
	 */
	public static void makeAlertViewWithOnlyAnOKButton( int titel, int description, DialogInterface.OnClickListener dialogOnClickListener ) {
		makeAlertViewWithOnlyAnOKButton( getStringFromResources( titel ), getStringFromResources( description ), null, dialogOnClickListener );
	}

	public static void makeAlertViewWithOnlyAnOKButton( int titel, String description, DialogInterface.OnClickListener dialogOnClickListener ) {
		makeAlertViewWithOnlyAnOKButton( getStringFromResources( titel ), description, null, dialogOnClickListener );
	}

	public static void makeAlertViewWithOnlyAnOKButton( String titel, int description, DialogInterface.OnClickListener dialogOnClickListener ) {
		makeAlertViewWithOnlyAnOKButton( titel, getStringFromResources( description ), null, dialogOnClickListener );
	}

	public static void makeAlertViewWithOnlyAnOKButton( int titel, int description ) {
		makeAlertViewWithOnlyAnOKButton( getStringFromResources( titel ), getStringFromResources( description ), null, null );
	}

	public static void makeAlertViewWithOnlyAnOKButton( int titel, String description ) {
		makeAlertViewWithOnlyAnOKButton( getStringFromResources( titel ), description, null, null );
	}

	public static void makeAlertViewWithOnlyAnOKButton( String titel, int description ) {
		makeAlertViewWithOnlyAnOKButton( titel, getStringFromResources( description ), null, null );
	}

	public static void makeAlertViewWithOnlyAnOKButton( String titel, String description ) {
		makeAlertViewWithOnlyAnOKButton( titel, description, null, null );
	}

	/**
	 * With an activity the dialog is built by the activity and its KnoppenOverlay returned;
	 * otherwise null is returned and an AlertDialog runnable is queued only if an activity is
	 * found and its getActivityStatus() is at most 4.
	 */
	public static KnoppenOverlay makeAlertViewWithOnlyAnOKButton( final String titel, final String description, String hyperLink, final DialogInterface.OnClickListener dialogOnClickListener ) {

		if( BaseModel.getActivity() != null ) {
			return BaseModel.getActivity().makeAlertViewWithOnlyAnOKButton( titel, description, hyperLink, dialogOnClickListener );
		} else {
			Runnable showAlert = new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dialog = new AlertDialog.Builder( BaseModel.getActivity() );
					dialog.setTitle( titel );
					dialog.setMessage( description );
					dialog.setPositiveButton( "OK", dialogOnClickListener );
					if( BaseModel.getActivity() != null && BaseModel.getActivity().getActivityStatus() <= 4 ) {
						AlertDialog alertDialog = dialog.create();
						// Dismissing the dialog also calls the listener, with which 0.
						alertDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss( DialogInterface dialog ) {
								if( dialogOnClickListener != null )
									dialogOnClickListener.onClick( dialog, 0 );
							}
						} );
						alertDialog.show();
					}
				}
			};
			if( BaseModel.getActivity() != null && BaseModel.getActivity().getActivityStatus() <= 4 ) {
				BaseModel.getActivity().runOnUiThread( showAlert );
			}
		}
		return null;
	}

	/**
	 * Only the no-connection message is throttled; calls at 0, 1500 and 2100 ms show it at 0 and
	 * 2100 ms, while other messages are always shown.
	 */
	public static void makeToast( int inputString, boolean makeLengthLong ) {
		if( inputString == R.string.no_connection ) {
			// Hier kijken we eerst of de laatst gemaakte toast langer dan 2 seconden geleden is en anders niet maken.
			if( System.currentTimeMillis() - lastRegisteredNoConnection >= 2000 ) {
				lastRegisteredNoConnection = System.currentTimeMillis();
				makeToast( getStringFromResources( inputString ), makeLengthLong );
			}
		} else
			makeToast( getStringFromResources( inputString ), makeLengthLong );
	}

	public static void makeToast( final String inputString, final boolean makeLengthLong ) {
		// On the main thread the toast is shown directly, otherwise it is posted to the main thread handler.
		if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
			privateMakeToast( inputString, makeLengthLong );
		} else {
			// Off the main thread with no handler (before setActivity or after releaseAll), the
			// toast is dropped.
			if( handler != null ) {
				Runnable showToast = new Runnable() {
					@Override
					public void run() {
						privateMakeToast( inputString, makeLengthLong );
					}
				};
				handler.post( showToast );
			}
		}
	}

	public static void onAppClose() {
		appIsClosed = true;
	}

	/**
	 * Releases only when no activity or database users remain and the app is marked closed;
	 * otherwise the last still-needed setter to reach zero does it.
	 */
	public static void onAppDestroy() {
		if( activityStillNeeded == 0 && databaseStillNeeded == 0 && appIsClosed ) {
			releaseAll();
		}
	}

	public static void openOnScreenKeyboard( View view ) {
		if( activity != null ) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
		}
	}

	/**
	 * Does nothing without a handler, so runnables posted before setActivity or after releaseAll
	 * are never run.
	 */
	public static void postDelayed( Runnable runnable, int delayMillis ) {
		if( handler != null )
			handler.postDelayed( runnable, delayMillis );
	}

	/**
	 * Divides by the display density and rounds; unlike dpToPx this reads the activity without a
	 * null check.
	 */
	public static int PxtoDp( int px ) {
		return Math.round( px / activity.getResources().getDisplayMetrics().density );
	}

	/**
	 * Both bounds are inclusive: for min 3 and max 5 the range is 3 and Math.random() * 3 lies in
	 * [0, 3), so the result is 3, 4 or 5.
	 */
	public static int randomFromInterval( int min, int max ) {
		int range = ( max - min ) + 1;
		return min + (int) ( Math.random() * range );
	}

	/**
	 * Same reading as getRawResourceIn: lines are joined without line breaks.
	 */
	public static String readRawResourceIn( int rawResourceId ) {
		BufferedReader in = new BufferedReader( new InputStreamReader( getActivity().getResources().openRawResource( rawResourceId ) ) );
		StringBuilder buf = new StringBuilder();

		String line;
		try {
			while( ( line = in.readLine() ) != null ) {
				buf.append( line );
			}
			in.close();
		}
		catch( IOException e ) {
			e.printStackTrace();
		}

		return buf.toString();
	}

	/**
	 * Closes the database first while the activity is still set, then notifies Factory and
	 * CallCollector and clears the shared references, so the next setActivity sees a first start
	 * and rebuilds database and handler; screen sizes, counters and the app id are kept.
	 */
	public static void releaseAll() {
		if( activity != null && database != null ) {
			try {
				database.close();
			}
			catch( ConcurrentModificationException e ) {
				e.printStackTrace();
			}
		}
		if( activity != null ) {
			Factory.AppIsClosed();
			CallCollector.onAppClosedReleaseAll();
			database = null;
			activity = null;
			savedInstanceState = null;
			handler = null;
			mainUIThread = null;
			System.gc();
		}
	}

	/**
	 * Detaching the drawable's callback stops it from holding a reference back to the view.
	 */
	public static void removeCallbackFromImageView( ImageView imageView ) {
		final Drawable imageViewDrawable = imageView.getDrawable();
		if( imageViewDrawable != null )
			imageViewDrawable.setCallback( null );
	}

	public static void removeCallbacks( Runnable runnable ) {
		if( handler != null )
			handler.removeCallbacks( runnable );
	}

	public static void removeFile( String inputFilePath ) {
		if( inputFilePath != null ) {
			File f = new File( inputFilePath );
			if( f.isFile() ) {
			    f.delete();
			}
		}
	}

	/**
	 * Treats the first numberOfCollumnsToUSE columns of every row as file paths and deletes them;
	 * the cursor is closed in all cases, so the caller must not use it afterwards.
	 */
	public static void removeFileUseingACursor( Cursor query, int numberOfCollumnsToUSE ) {
		if( query.getCount() > 0 ) {
			query.moveToFirst();
			while( !query.isAfterLast() ) {
				for( int i = 0; i < numberOfCollumnsToUSE; i++ )
					removeFile( query.getString( i ) );
				query.moveToNext();
			}
		}
		query.close();
	}

	public static String roundOneDecimals( int tmp ) {
		return roundOneDecimals( (double) tmp, false );
	}

	public static String roundOneDecimals( float tmp ) {
		return roundOneDecimals( (double) tmp, false );
	}

	public static String roundOneDecimals( int tmp, boolean scheidDuizend ) {
		return roundOneDecimals( (double) tmp, scheidDuizend );
	}

	public static String roundOneDecimals( float tmp, boolean scheidDuizend ) {
		return roundOneDecimals( (double) tmp, scheidDuizend );
	}

	/**
	 * Always prints exactly one fraction digit with ',' as decimal separator, so 3 gives "3,0";
	 * with scheidDuizend the grouping separator is '.', and every ',' in the output is then
	 * replaced by '.'.
	 */
	public static String roundOneDecimals( double tmp, boolean scheidDuizend ) {
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator( ',' );
		if( scheidDuizend )
			dfs.setGroupingSeparator( '.' );
		df.setDecimalFormatSymbols( dfs );

		df.setMaximumFractionDigits( 1 );
		df.setMinimumFractionDigits( 1 );
		df.setMinimumIntegerDigits( 1 );

		if( scheidDuizend )
			return df.format( tmp ).replace( ",", "." );
		else
			return df.format( tmp );
	}

	public static String roundTwoDecimals( int tmp ) {
		return roundTwoDecimals( (double) tmp, false );
	}

	public static String roundTwoDecimals( float tmp ) {
		return roundTwoDecimals( (double) tmp, false );
	}

	public static String roundTwoDecimals( int tmp, boolean scheidDuizend ) {
		return roundTwoDecimals( (double) tmp, scheidDuizend );
	}

	public static String roundTwoDecimals( float tmp, boolean scheidDuizend ) {
		return roundTwoDecimals( (double) tmp, scheidDuizend );
	}

	/**
	 * Like the one-decimal version but with exactly two fraction digits, so 3 gives "3,00", and
	 * 1.5 with scheidDuizend gives "1.50".
	 */
	public static String roundTwoDecimals( double tmp, boolean scheidDuizend ) {
		DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator( ',' );
		if( scheidDuizend )
			dfs.setGroupingSeparator( '.' );
		df.setDecimalFormatSymbols( dfs );

		df.setMaximumFractionDigits( 2 );
		df.setMinimumFractionDigits( 2 );
		df.setMinimumIntegerDigits( 1 );

		if( scheidDuizend )
			return df.format( tmp ).replace( ",", "." );
		else
			return df.format( tmp );
	}

	/**
	 * Copies an image file into the shared image collection through MediaStore and reports the
	 * outcome by toast; returns true only after every byte was written and flushed.
	 */
	public static boolean saveFileToDeviceGallery( File imageFile ) {
		Context context = getApplicationContext();

		if( imageFile == null || !imageFile.isFile() || context == null ) {
			makeToast( R.string.afbeelding_toegevoegd_gallery_mislukt, false );
			return false;
		}

		String title;
		try {
			// The display name is the current time down to milliseconds, which keeps names of
			// separate saves apart.
			title = new SimpleDateFormat( "yyyy_MM_dd_HH_mm_ss_S", Locale.getDefault() ).format( new Date() );
		} catch( NullPointerException | IllegalArgumentException nullPointerException ) {
			makeToast( R.string.afbeelding_toegevoegd_gallery_mislukt, false );
			return false;
		}

		AssetFileDescriptor imageFileDescriptor = null;
		FileInputStream inStream = null;
		OutputStream outStream = null;

		ContentResolver resolver = context.getContentResolver();

		if( resolver == null ) {
			makeToast( R.string.afbeelding_toegevoegd_gallery_mislukt, false );
			return false;
		}

		Uri collection;

		// From Android Q on the collection is addressed by the primary external volume name; older
		// versions use the legacy external content URI.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
			collection =  MediaStore.Images.Media.getContentUri( MediaStore.VOLUME_EXTERNAL_PRIMARY );
		}
		else {
			collection =  MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();

		// With inJustDecodeBounds only the image header is read, so no bitmap is allocated; it
		// serves to fill outMimeType for the MediaStore entry.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( imageFile.getAbsolutePath(), options ); //This just get the dimensions

		ContentValues contentValues = new ContentValues();
		contentValues.put( MediaStore.Files.FileColumns.DISPLAY_NAME, title );
		contentValues.put( MediaStore.Files.FileColumns.MIME_TYPE, options.outMimeType );

		Uri uri = resolver.insert( collection, contentValues );
		// A failed insert returns false without a toast, as does a null file descriptor further
		// down.
		if( uri == null ) {
			return false;
		} else {
			try {
				imageFileDescriptor = resolver.openAssetFileDescriptor( uri, "w", null );
				if( imageFileDescriptor != null ) {
					outStream = imageFileDescriptor.createOutputStream();
					inStream = new FileInputStream( imageFile );

					byte[] buf = new byte[ 8192 ];
					int len;
					while( ( len = inStream.read( buf ) ) != -1 ) {
						outStream.write( buf, 0, len );
					}
					outStream.flush();
					makeToast( R.string.afbeelding_toegevoegd_gallery, true );
					return true;
				}
			}
			catch( IOException e ) {
				e.printStackTrace();
				makeToast( R.string.afbeelding_toegevoegd_gallery_mislukt, false );
			}
			finally {
				if( outStream != null ) {
					try {
						outStream.close();
					} catch( IOException e ) {
					}
				}

				if( inStream != null ) {
					try {
						inStream.close();
					} catch( IOException e ) {
					}
				}

				if( imageFileDescriptor != null ) {
					try {
						imageFileDescriptor.close();
					}
					catch( IOException e ) {
						e.printStackTrace();
					}
				}
			}

			return false;
		}
	}

	/**
	 * A path that is not an existing file returns false here without the failure toast the File
	 * overload shows.
	 */
	public static boolean saveFileToDeviceGallery( String inputFilePath ) {
		File inputFile = new File( inputFilePath );
		if( inputFile.isFile() ) {
			return saveFileToDeviceGallery( inputFile );
		}
		else {
			return false;
		}
	}


	/**
	 * Records the calling thread as the main UI thread, so it is meant to be called from the UI
	 * thread; database, handler and screen setup run only when no activity was held, that is on
	 * the first call or after releaseAll.
	 */
	public static void setActivity( final BaseActivity inputActivity ) {
		appIsClosed = false;
		Database.onAppActive();
		CallCollector.onAppActive();
		boolean firstTime = activity == null;
		activity = inputActivity;
		mainUIThread = Thread.currentThread();
		if( firstTime ) {
			createDatabase();
			createHandler();
			setup();
		}
	}

	public static void setActivityStillNeeded( boolean add ) {

		// Hierbij hebben we de extra syncObject omdat als de activity apart van de mainUIThread gebruikt word,
		// er meerdere activities op hetzelfde moment er gebruik maken hiervan, wat dan dus voor problemen kan zorgen.
		synchronized( activityStillNeededSyncObject ) {
			if( add )
				activityStillNeeded += 1;
			else
				activityStillNeeded -= 1;
		}

		// The release check runs after the lock is left, reading both counters and the closed
		// flag.
		if( activityStillNeeded == 0 && databaseStillNeeded == 0 && appIsClosed ) {
			releaseAll();
		}
	}

	/**
	 * A view that is not laid out yet reports 0, so only positive sizes replace the values taken
	 * from the display metrics.
	 */
	public static void setScreenDimentions( View view ) {
		if( view != null ) {
			if( view.getWidth() > 0 )
				widthOfTheScreen = view.getWidth();
			if( view.getHeight() > 0 )
				heightOfTheScreen = view.getHeight();
		}
	}

	public static void setDatabaseStillNeeded( boolean add ) {
		// Hierbij hebben we de extra syncObject omdat als de database apart van de mainUIThread gebruikt word,
		// er meerdere threads op hetzelfde moment hiervan gebruik maken, wat dan dus voor problemen kan zorgen.
		synchronized( databaseStillNeededSyncObject ) {
			if( add )
				databaseStillNeeded += 1;
			else
				databaseStillNeeded -= 1;
		}

		// The delayed recheck goes through postDelayed, so without a handler nothing is scheduled
		// and no release happens from here.
		if( databaseStillNeeded == 0 && appIsClosed ) {
			// Wacht nog even en controleer opnieuw voordat alles wordt vrijgegeven
			postDelayed( new Runnable() {
				@Override
				public void run() {
					if( activityStillNeeded == 0 && databaseStillNeeded == 0 && appIsClosed ) {
						releaseAll();
					}
				}
			}, 500 );
		}
	}

	/**
	 * The change is run on the UI thread through runOnUiThread, so it may be called from any
	 * thread; without an activity nothing happens.
	 */
	public static void setFocusable( final View v, final boolean isFocusable ) {
		Runnable enableButtons = new Runnable() {
			@Override
			public void run() {
				v.setFocusable( isFocusable );
				v.setFocusableInTouchMode( isFocusable );
			}
		};
		if( activity != null )
			activity.runOnUiThread( enableButtons );
	}

	public static void setFontHeaderTitle( TextView inputTextView ) {
	}

	public static void setFontMeerLadenTitle( TextView inputTextView ) {
	}

	public static void setHTMLinHTMLView( int rawResource, WebView webView ) {
		setHTMLinHTMLView( rawResource, webView, null, null );
	}

	// Deze methode heeft dus ook replace in.
	public static void setHTMLinHTMLView( int rawResource, WebView webView, String find, String replace ) {

		if( webView != null ) {
			// Loading about:blank first clears the previous page before the resource is shown.
			webView.loadUrl( "about:blank" );
			webView.measure( 10, 10 );

			String data = BaseModel.getRawResourceIn( rawResource );

			if( find != null ) {
				if( replace == null || replace.equals( "" ) )
					data = data.replace( find, "&nbsp;" );
				else
					data = data.replace( find, replace );
			}

			webView.loadData( data, "text/html", null );
			webView.loadDataWithBaseURL( "about:blank", data, "text/html", "UTF-8", null );
		}
	}

	public static void setSavedInstanceState( Bundle savedInstanceState ) {
		BaseModel.savedInstanceState = savedInstanceState;
	}

	/**
	 * The layout params must be MarginLayoutParams or the cast throws; width = screen width minus
	 * both paddings, the left margin and half the right margin, e.g. 1080 - 16 - 16 - 20 - 20 / 2
	 * = 1018.
	 */
	public static void setViewAsWideAsHalfTheScreen( View view ) {
		MarginLayoutParams marginLayoutParams = (MarginLayoutParams) view.getLayoutParams();
		marginLayoutParams.width = widthOfTheScreen - view.getPaddingLeft() - view.getPaddingRight() - marginLayoutParams.leftMargin - ( marginLayoutParams.rightMargin / 2 );
		view.setLayoutParams( marginLayoutParams );
	}

	/**
	 * Subtracts both paddings and both margins from the stored screen width, e.g. 1080 - 16 - 16 -
	 * 20 - 20 = 1008.
	 */
	public static void setViewAsWideAsTheScreen( View view ) {
		if( view != null ) {
			MarginLayoutParams parentParams = (MarginLayoutParams) view.getLayoutParams();
			parentParams.width = widthOfTheScreen - view.getPaddingLeft() - view.getPaddingRight() - parentParams.leftMargin - parentParams.rightMargin;
			view.setLayoutParams( parentParams );
		}
	}

	/**
	 * Without existing params a new LayoutParams is built from the target's, taking both its width
	 * and height; otherwise only the width is copied.
	 */
	public static void setViewAsWideAsTheTargetView( View view, View targetView ) {
		LayoutParams viewParams = view.getLayoutParams();
		if( viewParams == null )
			viewParams = new LayoutParams( targetView.getLayoutParams() );
		else
			viewParams.width = targetView.getLayoutParams().width;
		view.setLayoutParams( viewParams );
	}

	/**
	 * Only the right margin is divided; a devide of 0 throws ArithmeticException from the integer
	 * division.
	 */
	public static void setViewAsWideAsTheWidthOfTheScreenDevidedByDevide( View view, int devide ) {
		MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
		params.width = widthOfTheScreen - view.getPaddingLeft() - view.getPaddingRight() - params.leftMargin - ( params.rightMargin / devide );
		view.setLayoutParams( params );
	}

	public static void setViewAsWideAsWidth( View view, int breedte ) {
		MarginLayoutParams marginLayoutParams = (MarginLayoutParams) view.getLayoutParams();
		marginLayoutParams.width = breedte - view.getPaddingLeft() - view.getPaddingRight() - marginLayoutParams.leftMargin - marginLayoutParams.rightMargin;
		view.setLayoutParams( marginLayoutParams );
	}

	public static void setViewInvisible( View inputView ) {
		if( inputView != null ) {
			inputView.setVisibility( View.INVISIBLE );
			inputView.invalidate();
		}
	}

	/**
	 * Looks the view up in the current activity without a null check, so it requires setActivity
	 * to have run; the same holds for the other int-id overloads except the GONE one.
	 */
	public static void setViewInvisible( int inputView ) {
		View inputViewConverted = activity.findViewById( inputView );
		if( inputViewConverted != null )
			setViewInvisible( inputViewConverted );
	}

	/**
	 * A zero-length animation with fillAfter hides the view visually at once, while its visibility
	 * and its place in the layout stay unchanged.
	 */
	public static void setViewInvisibleWithAlpha( View inputView ) {
		if( inputView != null ) {
			AlphaAnimation alpha = new AlphaAnimation( 1F, 0F );
			alpha.setDuration( 0 ); // Make animation instant
			alpha.setFillAfter( true ); // Tell it to persist after the animation ends
			inputView.startAnimation( alpha );
		}
	}

	public static void setViewInvisibleWithAlpha( int inputView ) {
		View inputViewConverted = activity.findViewById( inputView );
		if( inputViewConverted != null )
			setViewInvisibleWithAlpha( inputViewConverted );
	}

	public static void setViewInvisibleWithGone( View inputView ) {
		if( inputView != null ) {
			inputView.setVisibility( View.GONE );
			inputView.invalidate();
		}
	}

	public static void setViewInvisibleWithGone( int inputView ) {
		if( activity != null ) {
			View inputViewConverted = activity.findViewById( inputView );
			if( inputViewConverted != null )
				setViewInvisibleWithGone( inputViewConverted );
		}
	}

	public static void setViewVisible( View inputView ) {
		if( inputView != null )
			inputView.setVisibility( View.VISIBLE );
	}

	public static void setViewVisible( int inputView ) {
		View inputViewConverted = activity.findViewById( inputView );
		if( inputViewConverted != null )
			setViewVisible( inputViewConverted );
	}

	public static void setViewVisibleWithAlpha( View inputView ) {
		if( inputView != null ) {
			AlphaAnimation alpha = new AlphaAnimation( 0F, 1F ); //to change visibility from invisible to visible
			alpha.setDuration( 0 ); // Make animation instant
			alpha.setFillAfter( true ); // Tell it to persist after the animation ends
			inputView.startAnimation( alpha );
		}
	}

	public static void setViewVisibleWithAlpha( int inputView ) {
		View inputViewConverted = activity.findViewById( inputView );
		if( inputViewConverted != null )
			setViewVisibleWithAlpha( inputViewConverted );
	}

	public static void setViewWithSameLayoutParamsAsTheTargetView( View view, View targetView ) {
		view.setLayoutParams( targetView.getLayoutParams() );
	}

	/**
	 * Recursively detaches callbacks, listeners, animations, tags and drawables from a view tree
	 * and removes the children, so the views no longer hold on to images or handlers.
	 */
	public static void unbindDrawables( View view ) {
		if( view != null ) {
			if( view.getBackground() != null )
				view.getBackground().setCallback( null );

			if( view.getAnimation() != null ) {
				view.getAnimation().cancel();
				view.setAnimation( null );
			}

			if( view.getTag() != null )
				view.setTag( null );

			boolean adapterView = view instanceof AdapterView;

			// AdapterView rejects setOnClickListener with an exception, so its item-click listener
			// is cleared instead.
			if( adapterView )
				( (AdapterView) view ).setOnItemClickListener( null );
			else
				view.setOnClickListener( null );
			view.setOnTouchListener( null );

			if( view instanceof ImageView ) {
				ImageView imageView = ( (ImageView) view );
				if( imageView.getDrawable() != null ) {
					imageView.getDrawable().setCallback( null );
					imageView.setImageDrawable( null );
				}
			}

			if( view instanceof WebView )
				( (WebView) view ).loadUrl( "about:blank" );

			if( view instanceof GridView ) {
				for( int v = 0; v < ( (GridView) view ).getChildCount(); v++ ) {
					View tmpView = ( (GridView) view ).getChildAt( v );
					unbindDrawables( tmpView );
				}
				( (GridView) view ).removeViews( 0, ( ( (GridView) view ).getChildCount() ) );
			}

			// Adapter views are skipped here because AdapterView does not support removeAllViews;
			// a GridView's children were already handled above.
			if( view instanceof ViewGroup && !adapterView ) {
				for( int v = 0; v < ( (ViewGroup) view ).getChildCount(); v++ ) {
					View tmpView = ( (ViewGroup) view ).getChildAt( v );
					unbindDrawables( tmpView );
				}
				( (ViewGroup) view ).removeAllViews();
			}

			view.destroyDrawingCache();
		}
	}

	public static String YesNo( boolean yesNo ) {
		if( yesNo ) return getStringFromResources( R.string.yes );
		else return getStringFromResources( R.string.no );
	}

	/**
	 * True for "ja" or "j" in any case; null and every other text give false.
	 */
	public static boolean YesNoToBoolean( String YesNoString ) {
		return YesNoString != null && ( YesNoString.equalsIgnoreCase( "ja" ) || YesNoString.equalsIgnoreCase( "j" ) );
	}

	/**
	 * Each transaction call does nothing without a database; the usual order is beginTransaction,
	 * work, setTransactionSuccessful, then endTransaction.
	 */
	public static void beginTransaction() {
		if( database != null )
			database.beginTransaction();
	}

	public static void setTransactionSuccessful() {
		if( database != null )
			database.setTransactionSuccessful();
	}

	public static void endTransaction() {
		if( database != null )
			database.endTransaction();
	}

	private static void createDatabase() {
		database = new Database( activity );
	}

	private static void createHandler() {
		handler = new Handler( Looper.getMainLooper() );
	}

	private static void privateMakeToast( String inputString, boolean makeLengthLong ) {
		Toast toast = Toast.makeText( activity, inputString, makeLengthLong ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG );

		toast.setGravity( Gravity.CENTER, 0, 0 );

		toast.show();
	}

	private static void setHeightOfTheScreen() {
		heightOfTheScreen = activity.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Screen size and app id are read from the activity, so this runs after activity is assigned
	 * in setActivity.
	 */
	private static void setup() {
		setWidthOfTheScreen();
		setHeightOfTheScreen();
		setUniqueAppId();
	}

	/**
	 * A UUID is stored once under UNIQUE_APP_ID and reused on every later start; apply writes to
	 * disk later, but the in-memory preferences already hold the value for the read that follows.
	 */
	private static void setUniqueAppId() {
		SharedPreferences sharedPreferences = BaseModel.getSharedPreferences();
		if( sharedPreferences != null ) {
			if( !sharedPreferences.contains( "UNIQUE_APP_ID" ) ) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString( "UNIQUE_APP_ID", getRandomUniqeID() );
				editor.apply();
			}
			uniqueAppDeviceId = sharedPreferences.getString( "UNIQUE_APP_ID", "" );
		} else {
			uniqueAppDeviceId = "";
		}
	}

	private static void setWidthOfTheScreen() {
		widthOfTheScreen = activity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * A null view is ignored instead of throwing.
	 */
	public static void setOnClickListener(View view, View.OnClickListener clickListener) {
		if( view != null )
			view.setOnClickListener(clickListener);
	}
}
