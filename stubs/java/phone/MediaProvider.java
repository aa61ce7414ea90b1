/*
 * Stands in for the phone's media provider (authority "media", android.provider.MediaStore), which
 * the host (Robolectric) lacks. Android hands the file:// EXTRA_OUTPUT of an ACTION_IMAGE_CAPTURE
 * intent to MediaStore.scanFile, which calls "scan_file" here: the file gets a content uri,
 * content://media/external/file/N, and opening that uri opens the file, as the camera app does
 * to write the photo. Register with Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
	/** The scanned files; file N is at N - 1. */
	private final List<File> mFiles = new ArrayList<File>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method) || arg == null) return null;
		File file = new File(arg);
		if (!mFiles.contains(file)) mFiles.add(file);
		Bundle out = new Bundle();
		// Ids count from 1 in scan order and live only as long as this provider; a real media
		// provider keeps its rows in a database.
		out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", mFiles.indexOf(file) + 1));
		return out;
	}

	@Override
	public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		long id = ContentUris.parseId(uri);
		if (id < 1 || id > mFiles.size()) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(mFiles.get((int) id - 1), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Queries return null here, where the real media provider answers with a cursor.
		return null;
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
