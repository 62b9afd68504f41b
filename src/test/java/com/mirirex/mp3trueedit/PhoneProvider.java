package com.mirirex.mp3trueedit;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/* What the phone serves the app in the tests. Under "media", the media library: an SQLite
   table of audio files. Under any other authority, files that a test wrote into 'root', as a
   file picker or recorder app hands them on: content://AUTHORITY/file/NAME?type=MIME gives a
   descriptor of the file itself, .../copy/NAME one that names no file, so that the app must
   copy the content. */
public class PhoneProvider extends ContentProvider
{
    /**
     * Static and shared by every instance, including the one serving the media library; tests set
     * it before use.
     */
    static File root;
    private SQLiteDatabase m_media;

    public static Uri uri( String name, String type, boolean direct )
    {
        // The name is not encoded here, so callers pass it already encoded. The type rides along
        // as a query parameter for getType.
        return Uri.parse( "content://phone.files/" + (direct ? "file/" : "copy/") + name +
                          "?type=" + type );
    }

    @Override
    public boolean onCreate()
    {
        // In-memory database: each provider instance starts with an empty table.
        m_media = SQLiteDatabase.create( null );
        // Column names match the MediaStore.Audio.Media constants, so inserted values and the
        // app's projections map onto them directly.
        m_media.execSQL( "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, artist TEXT, " +
                         "album TEXT, title TEXT, is_ringtone INTEGER DEFAULT 0, " +
                         "is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, " +
                         "is_music INTEGER DEFAULT 0)" );
        return true;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs,
                         String sortOrder )
    {
        if( uri.getAuthority().equals( MediaStore.AUTHORITY ) )
            return m_media.query( "audio", projection, selection, selectionArgs, null, null, sortOrder );
        // File authorities answer only a display name, the decoded last path segment, whatever
        // projection is asked.
        MatrixCursor cursor = new MatrixCursor( new String[]{ OpenableColumns.DISPLAY_NAME } );
        cursor.addRow( new Object[]{ uri.getLastPathSegment() } );
        return cursor;
    }

    @Override
    public String getType( Uri uri )
    {
        // Null when the URI has no type parameter.
        return uri.getQueryParameter( "type" );
    }

    @Override
    public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException
    {
        // The decoded segment may hold "../" and so reach outside root; the import test depends on
        // this.
        File file = new File( root, uri.getLastPathSegment() );
        // Any first segment other than "file" takes the copy route. The mode is ignored and access
        // is always read-only.
        if( uri.getPathSegments().get( 0 ).equals( "file" ) )
            return ParcelFileDescriptor.open( file, ParcelFileDescriptor.MODE_READ_ONLY );
        try
        {
            // An open descriptor of a file that is gone: its /proc path names no file
            File gone = File.createTempFile( "served", null );
            // REPLACE_EXISTING is needed because createTempFile has already made the file; without
            // it the copy throws.
            Files.copy( file.toPath(), gone.toPath(), StandardCopyOption.REPLACE_EXISTING );
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open( gone, ParcelFileDescriptor.MODE_READ_ONLY );
            // Deleted after opening: the descriptor still reads the content, but no path names it.
            gone.delete();
            return pfd;
        }
        catch( IOException e )
        {
            // openFile may only throw FileNotFoundException, so the IOException is wrapped.
            throw new FileNotFoundException( e.getMessage() );
        }
    }

    @Override
    public Uri insert( Uri uri, ContentValues values )
    {
        // Every insert goes to the audio table, whatever the URI; the row id is appended to the
        // returned URI.
        return ContentUris.withAppendedId( uri, m_media.insert( "audio", null, values ) );
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs )
    {
        return 0;
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
    {
        return 0;
    }
}
