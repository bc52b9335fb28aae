/*
 * A content provider that serves files packed in the app's assets. The URI path, minus its leading
 * slash, names the asset. openAssetFile and openTypedAssetFile return a descriptor from
 * AssetManager.openFd. query reports one row with name, size, MIME type and data for that asset.
 * Every URI is typed image/jpeg, and the insert, update, delete and openFile overrides change
 * nothing. assetManager is set in onCreate, which must run before any open or query call.
 */
package com.Telnezo.songs.safouanee;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
	private AssetManager assetManager;

	/**
	 * Builds the localized "unable to open" text with the URI filled in, for the
	 * FileNotFoundExceptions below.
	 */
	private static String getOpenErrorMessage(Uri uri) {
		return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		assetManager = getContext().getAssets();
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// Drops the leading slash, so a path of "/img/cover.jpg" becomes the asset name
		// "img/cover.jpg".
		String path = uri.getPath().substring(1);
		if (path == null) {
			throw new FileNotFoundException(getOpenErrorMessage(uri));
		}

		try {
		    // openFd only works for assets stored uncompressed in the package, and it throws
		    // IOException for the rest.
		    return assetManager.openFd(path);
		} catch (IOException e) {
			// Any IOException becomes a FileNotFoundException, the only checked exception this
			// override may throw.
			throw new FileNotFoundException(getOpenErrorMessage(uri));
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		return null;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		String path = uri.getPath().substring(1);
		if (path == null) {
			throw new FileNotFoundException(getOpenErrorMessage(uri));
		}

		try {
		    return assetManager.openFd(path);
		} catch (IOException e) {
			throw new FileNotFoundException(getOpenErrorMessage(uri));
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath().substring(1);
		// size stays 0 when the asset cannot be opened, and 0 then decides the shape of the row
		// below.
		long size = 0;
		if (path != null) {
			try {
				AssetFileDescriptor afd = assetManager.openFd(path);
				if (afd != null) {
					size = afd.getLength();
					try {
						// The descriptor is opened only to read its length, so it is closed right
						// away.
						afd.close();
					} catch (IOException ie) {
						// ignore
					}
				}
			} catch (IOException e) {
				// ignore
			}
		}

		// The SIZE column is left out when no length was found. An unopenable asset gives three
		// columns (name, type, data), while a 2048-byte asset gives four, with 2048 as its size.
		final String[] columns = (size == 0 ? new String[] { OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA } : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA });
		MatrixCursor cursor = new MatrixCursor(columns);
		Object[] values = (size == 0 ? new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() } : new Object[] { uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment() });
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
