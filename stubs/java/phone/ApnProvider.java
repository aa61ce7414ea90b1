/*
 * Stands in for the phone's APN settings provider (content://telephony/carriers/preferapn), which
 * Robolectric lacks: it answers the preferred APN as one row with no proxy and no port, as on a
 * direct data connection. The engine asks it before every load (HttpResourceConnection.isneedproxy);
 * the tests and stubs/phone register it with Robolectric.setupContentProvider(ApnProvider.class,
 * ApnProvider.AUTHORITY).
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ApnProvider extends ContentProvider {
	public static final String AUTHORITY = "telephony";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the preferred-APN path answers; the real telephony provider also serves other
		// carrier paths and accepts writes, which do nothing here.
		if (!"/carriers/preferapn".equals(uri.getPath()))
			return null;
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name", "apn", "proxy", "port"});
		cursor.addRow(new Object[] {1, "Internet", "internet", "", ""});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
