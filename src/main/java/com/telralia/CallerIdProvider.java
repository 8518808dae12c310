package com.telralia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import io.sentry.Sentry;

import java.util.Arrays;
import java.util.HashSet;

public class CallerIdProvider extends ContentProvider {
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int DIRECTORIES = 1;
    private static final int PHONE_LOOKUP = 2;

    public static final String[] ANDROID_CALLER_PACKAGES = new String[]{
            "com.google.android.dialer",
            "com.samsung.android.dialer",
            "com.android.dialer",
    };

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

        if(projection == null){
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        final int match = uriMatcher.match(uri);
        switch (match){

            case DIRECTORIES : {
                MatrixCursor.RowBuilder rBuilder = cursor.newRow();
                for (String projectionVar : projection) {
                    int i = -1;

                    switch(projectionVar){
                        case ContactsContract.Directory.ACCOUNT_NAME: i = 0; break;
                        case ContactsContract.Directory.ACCOUNT_TYPE: i = 1; break;
                        case ContactsContract.Directory.DISPLAY_NAME: i = 2; break;
                        case ContactsContract.Directory.TYPE_RESOURCE_ID: i = 3; break;
                        case ContactsContract.Directory.EXPORT_SUPPORT: i = 4; break;
                        case ContactsContract.Directory.SHORTCUT_SUPPORT: i = 5; break;
                    }

                    switch(i){
                        case 0:  rBuilder.add(projectionVar, getContext().getString(R.string.callerid_account_name) ); break;
                        case 1:  rBuilder.add(projectionVar, getContext().getString(R.string.callerid_account_type) ); break;
                        case 2:  rBuilder.add(projectionVar, getContext().getString(R.string.app_name) ); break;
                        case 3:  rBuilder.add(projectionVar, R.string.app_name ); break;
                        case 4:  rBuilder.add(projectionVar, ContactsContract.Directory.EXPORT_SUPPORT_SAME_ACCOUNT_ONLY ); break;
                        case 5:  rBuilder.add(projectionVar, ContactsContract.Directory.SHORTCUT_SUPPORT_NONE ); break;
                    }
                }
                return cursor;
            }

            case PHONE_LOOKUP : {

                Boolean isValidCallerId = isValidDialerPackage(uri.getQueryParameter("callerPackage"));
                if(!isValidCallerId){
                    return cursor;
                }

                if(modelManager == null){
                    Context context = getContext();
                    modelManager = new ModelManager(context);
                    modelManager.openRealmBlocking();
                }
                final String phoneNumber = uri.getPathSegments().get(1);
                final String name = findNameForNumber(phoneNumber);
                if(name != null){
                    MatrixCursor.RowBuilder rBuilder = cursor.newRow();
                    for (String projectionVar : projection) {
                        int i = -1;

                        switch(projectionVar){
                            case ContactsContract.PhoneLookup.DISPLAY_NAME: i = 1; break;
                            case ContactsContract.PhoneLookup._ID: i = 0; break;
                            case ContactsContract.PhoneLookup.LABEL: i = 2; break;
                        }

                        switch(i){
                            case 0:  rBuilder.add(projectionVar, 1 ); break;
                            case 1:  rBuilder.add(projectionVar, name ); break;
                            case 2:  rBuilder.add(projectionVar, name ); break;
                        }
                    }
                }
                modelManager.closeRealm();
                modelManager = null;
                return cursor;
            }

            default:
                break;
        }
        return null;
    }

    /**
     * @param phoneNumber number to look up
     * @return Name of person associated with phoneNumber, or null.
     */
    private String findNameForNumber(final String phoneNumber) {
        String name = modelManager.getContactsBlocking(phoneNumber);
        return name;
    }

    /**
     * @param callerPackage Id of calling app
     * @return True if the calling app is a known default dialer package
     */
    private Boolean isValidDialerPackage(final String callerPackage){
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
