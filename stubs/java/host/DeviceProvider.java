// Stand-in for the device's calendar and media-store providers (CalendarContract, MediaStore), for the tests: rows in memory.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.CalendarContract.Calendars;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the rows inserted under a content path (content://com.android.calendar/events,
 * content://media/external_primary/images/media, ...); a row's id is its number in that table.
 * Queries answer all rows of the table, or the one row of a row's uri, with the asked columns (all
 * columns for none asked, _id and display name among them). A calendar's IS_PRIMARY is computed
 * as the device does when not set: the calendar's owner is its account. A row's file (for a
 * gallery image) is a temporary file named in its _data column.
 */
public class DeviceProvider extends ContentProvider {
    private final Map<String, List<ContentValues>> tabellen = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rijen = tabel(uri);
        ContentValues rij = new ContentValues(values);
        rij.put(BaseColumns._ID, rijen.size() + 1);
        rijen.add(rij);
        return ContentUris.withAppendedId(uri, rijen.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rijen = tabel(uri);
        if (uri.getLastPathSegment().matches("\\d+")) {
            int id = (int) ContentUris.parseId(uri);
            rijen = id >= 1 && id <= rijen.size() ? rijen.subList(id - 1, id) : List.of();
        }
        if (projection == null) {
            Set<String> kolommen = new LinkedHashSet<>(List.of(BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME));
            for (ContentValues rij : rijen) {
                kolommen.addAll(rij.keySet());
            }
            projection = kolommen.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues rij : rijen) {
            Object[] waarden = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                waarden[i] = rij.get(projection[i]);
                if (waarden[i] == null && projection[i].equals(Calendars.IS_PRIMARY)) {
                    waarden[i] = String.valueOf(rij.get(Calendars.OWNER_ACCOUNT)).equals(rij.getAsString(Calendars.ACCOUNT_NAME)) ? 1 : 0;
                }
            }
            cursor.addRow(waarden);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues rij = tabel(uri).get((int) ContentUris.parseId(uri) - 1);
        try {
            if (rij.getAsString(MediaStore.MediaColumns.DATA) == null) {
                File bestand = File.createTempFile("rij", null);
                bestand.deleteOnExit();
                rij.put(MediaStore.MediaColumns.DATA, bestand.getPath());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(new File(rij.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /** The rows under the uri's path, without a trailing row id. */
    private List<ContentValues> tabel(Uri uri) {
        String pad = uri.getPath();
        if (uri.getLastPathSegment().matches("\\d+")) {
            pad = pad.substring(0, pad.lastIndexOf('/'));
        }
        return tabellen.computeIfAbsent(pad, p -> new ArrayList<>());
    }
}
