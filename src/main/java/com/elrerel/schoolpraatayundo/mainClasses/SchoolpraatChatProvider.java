/*
 * Serves files whose path travels base64-encoded in the first URI segment, with '-' standing for
 * '/', as openBestandBuitenApp builds them. query, getType and openFile each accept only
 * two-segment paths. The first segment is decoded to the real file, and the second is only a name
 * used for the display name and MIME type. Inserts, updates and deletes do nothing.
 */
package com.elrerel.schoolpraatayundo.mainClasses;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.elrerel.defaultClasses.BaseModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class SchoolpraatChatProvider extends ContentProvider
{
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments != null)
		{
			if (pathSegments.size() == 2)
			{
				String folder = pathSegments.get(0);
				String filename = pathSegments.get(1);
				if (folder != null && filename != null)
				{
					String[] columns = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE };
					MatrixCursor matrixCursor = new MatrixCursor(columns, 1); //1 omdat je er maar een krijgt
					
					File actualFileToSend = new File(BaseModel.base64DecodeString(folder.replace("-", "/"))); //We herstellen het oorspronkelijke pad
					if (actualFileToSend.isFile())
					{
						// The shown name is the URI's second segment, not the name on disk, and
						// SIZE is the file length in bytes.
						matrixCursor.addRow(new Object[] { filename, actualFileToSend.length() });
						cursor = matrixCursor;
					}
				}
			}
		}
	    
	    // Null when the path does not have exactly two segments or the decoded path is not a
	    // regular file.
	    return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		String type = null;
		
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments != null)
		{
			if (pathSegments.size() == 2)
			{
				String filename = pathSegments.get(1);
				if (filename != null)
				{
					String extension = BaseModel.getFileExtension(filename, true);
					// The type depends only on the name segment, e.g. "a.pdf" gives the type
					// MimeTypeMap holds for pdf; an unknown extension yields null.
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				}
			}
		}
		return type;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		ParcelFileDescriptor returnFile = null;
		
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments != null)
		{
			if (pathSegments.size() == 2)
			{	
				String folder = pathSegments.get(0);
				if (folder != null)
				{
					// The decoded value is used as the file itself, not a folder; the second
					// segment has no part in which file opens.
					File actualFileToSend = new File(BaseModel.base64DecodeString(folder.replace("-", "/"))); //We herstellen het oorspronkelijke pad
					if (actualFileToSend.isFile())
					{
						// The mode argument is ignored, and a missing file returns null rather
						// than throwing FileNotFoundException.
						returnFile = ParcelFileDescriptor.open(actualFileToSend, ParcelFileDescriptor.MODE_READ_ONLY);
					}
				}
			}
		}
		
		return returnFile;
	}

	@Override
	public boolean onCreate()
	{
		// Returning true reports a successful start, so the provider is ready for requests.
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}
}
