package de.midedor.petapp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

public final class TesterLiveUpdateProvider extends ContentProvider {
    public static final String AUTHORITY =
        "com.ln55studio.petapp.beta.updates.apk";

    /**
     * The hash is lowercased so that a mixed-case hex digest still matches the lowercase-only
     * check in target. A null hash becomes empty and fails the 64-hex-digit test, as does any
     * version below 1, and both throw UpdateException("installer_uri").
     */
    public static Uri uriFor(long versionCode, String sha256)
            throws MainActivity.UpdateException {
        String normalizedHash = sha256 == null
            ? "" : sha256.toLowerCase(Locale.ROOT);
        if (versionCode < 1L || !normalizedHash.matches("[0-9a-f]{64}")) {
            throw new MainActivity.UpdateException("installer_uri");
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY).appendPath("update")
            .appendPath(Long.toString(versionCode)).appendPath(normalizedHash)
            .build();
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here because each request looks the update up again.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The URI is validated only for its side effect: an unsupported URI throws
        // SecurityException instead of getting the APK MIME type.
        target(uri);
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // The URI is checked before the mode, so a foreign URI yields SecurityException rather
        // than FileNotFoundException. Only the exact mode "r" is accepted, so "rw", "w" and "rt"
        // are all refused.
        Target target = target(uri);
        if (!"r".equals(mode)) throw new FileNotFoundException("read_only");
        try {
            // The released file is verified again on every open.
            MainActivity.ReadyUpdate update =
                MainActivity.findVerifiedTesterLiveUpdate(
                    getContext(), target.versionCode, target.sha256);
            // A null result means no verified file matches this version and hash.
            if (update == null) throw new FileNotFoundException("not_verified");
            return ParcelFileDescriptor.open(
                update.file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (MainActivity.UpdateException ignored) {
            // openFile may only declare FileNotFoundException, so verification errors are mapped
            // onto it.
            throw new FileNotFoundException("verification_failed");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Target target = target(uri);
        // Unlike openFile, query does not fail when verification fails; it still returns a row
        // with a null size.
        MainActivity.ReadyUpdate update = null;
        try {
            update = MainActivity.findVerifiedTesterLiveUpdate(
                getContext(), target.versionCode, target.sha256);
        } catch (MainActivity.UpdateException ignored) {
            // An unverifiable update leaves the size unknown.
        }
        if (projection == null) {
            // A null projection yields both the name and size columns.
            projection = new String[]{OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE};
        }
        // Exactly one row is returned, with columns in the caller's order; any column other than
        // name or size gets null.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                row.add("PeTTApp_TesterLive_Update.apk");
            } else if (OpenableColumns.SIZE.equals(column)) {
                row.add(update == null ? null : Long.valueOf(update.sizeBytes));
            } else {
                row.add(null);
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // All write operations refuse, since the provider is read-only.
        throw new SecurityException("read_only");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SecurityException("read_only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new SecurityException("read_only");
    }

    /**
     * Rejects any URI whose scheme or authority differs, or that carries a query or fragment, then
     * requires exactly three path segments. The version segment allows 1 to 10 digits with no
     * leading zero, so it always fits in a long. The range check then rejects values that pass the
     * pattern but are too large, e.g. "2100000001". The hash must be 64 lowercase hex characters.
     */
    private static Target target(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                || !AUTHORITY.equals(uri.getAuthority())
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new SecurityException("unsupported_uri");
        }
        List<String> parts = uri.getPathSegments();
        if (parts.size() != 3 || !"update".equals(parts.get(0))
                || !parts.get(1).matches("[1-9][0-9]{0,9}")
                || !parts.get(2).matches("[0-9a-f]{64}")) {
            throw new SecurityException("unsupported_uri");
        }
        try {
            long versionCode = Long.parseLong(parts.get(1));
            if (versionCode < 1L || versionCode > 2_100_000_000L) {
                throw new SecurityException("unsupported_uri");
            }
            return new Target(versionCode, parts.get(2));
        } catch (NumberFormatException unexpected) {
            throw new SecurityException("unsupported_uri");
        }
    }

    /**
     * Holds the version and hash taken from a URI that has already passed target's checks.
     */
    private static final class Target {
        final long versionCode;
        final String sha256;

        Target(long versionCode, String sha256) {
            this.versionCode = versionCode;
            this.sha256 = sha256;
        }
    }
}
