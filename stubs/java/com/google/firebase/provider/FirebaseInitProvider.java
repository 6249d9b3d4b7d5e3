// Stand-in for Firebase's init provider (not served here): created at app start as Firebase's own
// provider is, it hands the application context to the Firebase Messaging stand-in's push channel.
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // No FirebaseApp is initialized here, unlike Firebase's own provider.
        FirebaseMessagingService.setApplicationContext(getContext().getApplicationContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
