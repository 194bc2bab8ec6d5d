/*
 * A content provider whose only working operation is openFile, which maps the URI path directly to
 * a file on disk and opens it read-only. Every other operation returns 0 or null, and onCreate
 * reports false.
 */
package com.elrerel.schoolpraatayundo.mainClasses;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class SchoolPraatProvider extends ContentProvider 
{
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		return 0;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) 
	{
		return null;
	}
	
	@Override
	public boolean onCreate() 
	{
		return false;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		return null;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		return 0;
	}
	
	@Override
	public String getType(Uri uri) 
	{
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException 
	{
		String uriPath = uri.getPath();
		File fileOfInterest = null;
		ParcelFileDescriptor returnFile = null;
		if (uriPath != null) 
		{
			// Everything from the last dot onward is cut off, e.g. /a/b/report.pdf opens
			// /a/b/report; a path with no dot makes substring throw
			// StringIndexOutOfBoundsException.
			String filePath = uriPath.substring(0,uriPath.lastIndexOf("."));			
			File file = new File(filePath);
			if (file.isFile()) 
			{
				fileOfInterest = file;
			}
			if (fileOfInterest == null) 
			{
				throw new FileNotFoundException(uriPath);
			}
			// The requested mode is ignored.
			returnFile = ParcelFileDescriptor.open(fileOfInterest, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		return returnFile;
	}
}
