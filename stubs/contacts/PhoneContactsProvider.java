/*
 * Stand-in for the phone's contacts provider, a part of the device that is not rebuilt here:
 * Robolectric has none. It keeps the phone rows inserted through it and answers every query with
 * them, in the columns of ContactsContract.CommonDataKinds.Phone that PhoneReceiver reads.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactsProvider extends ContentProvider {
	private static final String[] COLUMNS = { Phone._ID, Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER, Phone.NUMBER };
	private final List<Object[]> rows = new ArrayList<Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String number = values.getAsString(Phone.NUMBER);
		rows.add(new Object[] { rows.size() + 1, values.getAsString(Phone.DISPLAY_NAME),
				TextUtils.isEmpty(number) ? 0 : 1, number });
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : rows) {
			cursor.addRow(row);
		}
		return cursor;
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
}
