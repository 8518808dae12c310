/*
 * Serves a read-only contacts directory so the system dialer can show caller names for numbers
 * stored in the app's Realm database. The directory URI returns one row that describes this
 * directory. Phone-lookup URIs carry the number as their second path segment, and they return a
 * name only when the callerPackage parameter is one of the listed dialer packages. Each lookup
 * opens a ModelManager on demand, then closes and drops it, so no Realm stays open between
 * queries. Insert, delete and update throw, and getType returns null.
 */
package com.telralia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import io.sentry.Sentry;

import java.util.Arrays;
import java.util.HashSet;

public class CallerIdProvider extends ContentProvider {
    /**
     * Filled in onCreate with the two paths under this app's authority. Any other URI maps to
     * NO_MATCH, which makes query return null.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int DIRECTORIES = 1;
    private static final int PHONE_LOOKUP = 2;

    /**
     * Only these exact callerPackage strings get an answer; the match is exact string equality.
     */
    public static final String[] ANDROID_CALLER_PACKAGES = new String[]{
            "com.google.android.dialer",
            "com.samsung.android.dialer",
            "com.android.dialer",
    };

    /**
     * Set during a phone lookup and reset to null at its end. Because query is synchronized, two
     * lookups never share this field or close it under each other.
     */
    private ModelManager modelManager = null;

    public CallerIdProvider() { }

    @Override
    public boolean onCreate() {

        Sentry.init(options -> {
            options.setDsn(getContext().getString(R.string.sentry_dsn));
        });

        if (getContext() != null) {
            final String authority = getContext().getString(R.string.authority);
            uriMatcher.addURI(authority, ContactsContract.Directory.CONTENT_URI.getLastPathSegment(), DIRECTORIES);
            uriMatcher.addURI(authority, ContactsContract.PhoneLookup.CONTENT_FILTER_URI.getLastPathSegment() + "/*", PHONE_LOOKUP);
        }
        return true;
    }

    /**
     * Builds cursors for both the directory listing and the phone lookup.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        // A null projection asks for all columns. The cursor's columns come only from the
        // projection, so there is nothing to build and null is returned.
        if(projection == null){
            return null;
        }
        // The cursor has exactly the requested columns, in the requested order; any column not
        // handled below stays null in the row.
        MatrixCursor cursor = new MatrixCursor(projection);
        final int match = uriMatcher.match(uri);
        switch (match){

            case DIRECTORIES : {
                // Exactly one row describes this directory. TYPE_RESOURCE_ID receives the resource
                // id itself, not the resolved string.
                MatrixCursor.RowBuilder rBuilder = cursor.newRow();
                for (String column : projection) {
                    switch(column){
                        case ContactsContract.Directory.ACCOUNT_NAME:  rBuilder.add(column, getContext().getString(R.string.callerid_account_name) ); break;
                        case ContactsContract.Directory.ACCOUNT_TYPE:  rBuilder.add(column, getContext().getString(R.string.callerid_account_type) ); break;
                        case ContactsContract.Directory.DISPLAY_NAME:  rBuilder.add(column, getContext().getString(R.string.app_name) ); break;
                        case ContactsContract.Directory.TYPE_RESOURCE_ID:  rBuilder.add(column, R.string.app_name ); break;
                        case ContactsContract.Directory.EXPORT_SUPPORT:  rBuilder.add(column, ContactsContract.Directory.EXPORT_SUPPORT_SAME_ACCOUNT_ONLY ); break;
                        case ContactsContract.Directory.SHORTCUT_SUPPORT:  rBuilder.add(column, ContactsContract.Directory.SHORTCUT_SUPPORT_NONE ); break;
                    }
                }
                return cursor;
            }

            case PHONE_LOOKUP : {

                // A missing, blank or unlisted callerPackage returns an empty cursor rather than
                // null, so the caller sees no match instead of a failed query.
                Boolean isValidCallerId = isValidDialerPackage(uri.getQueryParameter("callerPackage"));
                if(!isValidCallerId){
                    return cursor;
                }

                // A manager is created only when none is held, and its Realm is opened
                // synchronously before the lookup below uses it.
                if(modelManager == null){
                    modelManager = new ModelManager(getContext());
                    modelManager.openRealmBlocking();
                }
                final String phoneNumber = uri.getPathSegments().get(1);
                final String name = findNameForNumber(phoneNumber);
                // With no stored name no row is added, so the dialer gets an empty cursor. _ID is
                // the constant 1 because the cursor holds at most one row.
                if(name != null){
                    MatrixCursor.RowBuilder rBuilder = cursor.newRow();
                    for (String column : projection) {
                        switch(column){
                            case ContactsContract.PhoneLookup.DISPLAY_NAME:  rBuilder.add(column, name ); break;
                            case ContactsContract.PhoneLookup._ID:  rBuilder.add(column, 1 ); break;
                            case ContactsContract.PhoneLookup.LABEL:  rBuilder.add(column, name ); break;
                        }
                    }
                }
                // Closing and clearing the manager makes the next lookup open a fresh Realm.
                modelManager.closeRealm();
                modelManager = null;
                return cursor;
            }

            default:
                break;
        }
        // Reached only for URIs that matched neither registered pattern.
        return null;
    }

    /**
     * @param phoneNumber number to look up
     * @return Name of person associated with phoneNumber, or null.
     */
    private String findNameForNumber(final String phoneNumber) {
        // Depends on query having set modelManager first; called while the field is null, it
        // throws NullPointerException.
        return modelManager.getContactsBlocking(phoneNumber);
    }

    /**
     * @param callerPackage Id of calling app
     * @return True if the calling app is a known default dialer package
     */
    private Boolean isValidDialerPackage(final String callerPackage){
        // Null or whitespace-only ids are rejected before the set lookup. The set is rebuilt from
        // the array on every call.
        if (callerPackage == null || callerPackage.trim().isEmpty()) {
            return false;
        }

        return new HashSet<>(Arrays.asList(ANDROID_CALLER_PACKAGES))
                .contains(callerPackage);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
