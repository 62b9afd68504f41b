/*
 * Bridges a Qt application and Android: its static methods are the entry points the native side
 * calls, and each one delegates to the single activity instance stored by the constructor. Results
 * go back either as return strings, where an empty string means success, or through the native
 * loadRecordedFile callback. Launch intents, document-picker results and external recorder results
 * all reach importUriFile, which either uses a readable file where it is or copies the content
 * into app storage, then appends the path to m_recordedFileNames. The native side drains that
 * list, or m_intentLoadFiles, by calling the indexed getters until one returns an empty string,
 * which also clears the list. Sharing queues paths over several sendFile calls, copies them into
 * the cache directory behind a FileProvider, and deletes the copies when the chooser returns;
 * direct microphone recording and a row-by-row MediaStore audio search round it off.
 */
package com.mirirex.mp3trueedit;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.qtproject.qt5.android.bindings.QtActivity;

public class NotificationClient extends QtActivity
{

    public static final String LOG_TAG = "mp3TrueEdit";
    /**
     * Implemented on the native side. This class always passes an empty project file; the flag is
     * true only for PICK_AUDIO_FILE_APPEND results.
     */
    public static native void loadRecordedFile(String projectFile, boolean scan);
    /**
     * Paths received from VIEW, EDIT and SEND intents. Read one by one through getIntentFilename,
     * and cleared when an out-of-range index is asked for.
     */
    private ArrayList<String> m_intentLoadFiles = new ArrayList<String>();
    /**
     * Paths queued by sendFile calls that had no title; they are sent together by the first call
     * that has one.
     */
    private ArrayList<String> m_intentSendFiles = new ArrayList<String>();
    /**
     * Cache copies made for sharing, kept until the REQUEST_CODE_SEND result deletes them.
     */
    private ArrayList<String> m_intentDeleteFiles = new ArrayList<String>();

    private static NotificationManager m_notificationManager;
    private static NotificationCompat.Builder m_builder;
    /**
     * Set by the constructor. The static accessors below dereference it without checks, so they
     * must only run after the activity has been constructed.
     */
    private static NotificationClient m_instance;

    /**
     * Non-null exactly while a direct MediaRecorder recording is running; isInstanceRecording
     * reports this.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Results of imports and direct recordings, read by getRecordFilename. addIntentFile also uses
     * it briefly as a staging list for content URIs.
     */
    private ArrayList<String> m_recordedFileNames = new ArrayList<String>();
    PowerManager.WakeLock m_wakeLock = null;
    private String m_appStorageRoot;
    private Cursor m_audioSearchQuery = null;
    /**
     * Starts true, so getNextAudioSearchColumn returns "" until searchAudioFiles has run.
     */
    private boolean m_audioSearchAtEnd = true;
    /**
     * When true, importUriFile skips both the first support check and the in-place shortcut, so
     * every accepted file is copied into app storage.
     */
    private boolean m_alwaysImport = false;

    /// Constants
    private static final int REQUEST_CODE_RECORD = 1;  // The request code for responses to recordings
    private static final int REQUEST_CODE_SEND = 2;  // The request code for responses to send intent
    private static final int PICK_AUDIO_FILE_OPEN = 3;  // The request code for open audio file
    private static final int PICK_AUDIO_FILE_APPEND = 4;  // The request code for append audio file

    /**
     * Returned to the caller instead of thrown, so the native side can tell "no app" apart from
     * other failures, which come back as messages.
     */
    public static final String ERROR_NO_RECORDER_APP_FOUND = "NO_RECORDER_APP_FOUND";
    public static final String ERROR_NO_BROWSING_APP_FOUND = "NO_BROWSING_APP_FOUND";

    /**
     * The activity stores itself statically, so the most recently constructed instance serves
     * every static call.
     */
    public NotificationClient()
    {
        m_instance = this;
    }


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        /* Use a VM policy without any detections so that file:// URIs can be passed on */
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Base directory for the Imports and Music/mp3TrueEdit_Rec folders that importUriFile
        // creates.
        m_appStorageRoot =
            m_instance.getApplicationContext().getFilesDir().getAbsolutePath();
        m_notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
        // Built once and shared; notify only replaces the content text before posting.
        m_builder = new NotificationCompat.Builder( this )
            .setSmallIcon( android.R.drawable.ic_btn_speak_now );
        processIntent( getIntent(), false );

    }

    @Override
    protected void onNewIntent( Intent intent )
    {

        super.onNewIntent( intent );
        // Files from a new intent are appended to m_intentLoadFiles, not swapped in, so any
        // entries not yet read survive.
        processIntent( intent, true );
    }

    /**
     * Acts only when the intent carries both an action and a MIME type. Within the four accepted
     * actions, the data URI is tried first, then a single EXTRA_STREAM, and finally a list of
     * EXTRA_STREAM URIs.
     */
    protected void processIntent( Intent intent, boolean isNewIntent )
    {

        String action = intent.getAction();
        if( intent.getType() != null && action != null )  // check actions
        {
            if(action.equals( Intent.ACTION_VIEW ) ||
               action.equals( Intent.ACTION_EDIT ) ||
               action.equals( Intent.ACTION_SEND_MULTIPLE ) ||
               action.equals( Intent.ACTION_SEND ))
            {
                // File got passed intent
                Uri audioPath = intent.getData();
                if( audioPath == null )
                    audioPath = intent.getParcelableExtra( Intent.EXTRA_STREAM );
                if( audioPath != null )
                {
                    addIntentFile( audioPath );
                }
                else  // Look for an array of files
                {
                    ArrayList<Uri> list =
                        intent.getParcelableArrayListExtra( Intent.EXTRA_STREAM );

                    if( list != null )
                    {
                        for( Uri stream : list )
                        {
                            addIntentFile( stream );
                        }
                    }
                }
            }
        }
    } // end processIntent

    /**
     * A URI with any scheme other than content, such as file, is used by its path. A content URI
     * goes through importUriFile. Every entry that call appended after the recorded size is then
     * moved into the intent list. For example, with 2 entries before the call and 1 added at index
     * 2, the loop removes index 2 and adds it to m_intentLoadFiles, leaving the size at 2 again.
     * If the import was ignored, nothing moves.
     */
    private void addIntentFile( Uri uri )
    {
        if( !ContentResolver.SCHEME_CONTENT.equals( uri.getScheme() ) )
        {
            m_intentLoadFiles.add( uri.getPath() );
            return;
        }
        // A content URI names no file: take it like a picked file
        int imported = m_recordedFileNames.size();
        importUriFile( uri, false );
        while( m_recordedFileNames.size() > imported )
            m_intentLoadFiles.add( m_recordedFileNames.remove( imported ) );
    }

    public static void setAlwaysImport( boolean doAlwaysImport )
    {
        m_instance.m_alwaysImport = doAlwaysImport;
    }

    /**
     * Any index outside 0..size-1, including -1, empties the list and returns "". With two files,
     * indexes 0 and 1 give their paths, and index 2 returns "" and consumes the list.
     */
    public static String getIntentFilename( int index )
    {
        if( index < m_instance.m_intentLoadFiles.size() && index >= 0 )
        {
          return m_instance.m_intentLoadFiles.get( index );
        }
        else
        {
            m_instance.m_intentLoadFiles.clear();
            return "";
        }
    }

    public static
    NotificationClient getInstance()
    {
      return m_instance;
    }

    /**
     * Always posts with id 1, so each message replaces the previous one, and stopRecording cancels
     * that same id. Before onCreate has run, the call does nothing.
     */
    public static void notify( final String message )
    {
        if( m_notificationManager != null && m_builder != null )
        {
            try
            {
                m_builder.setContentText( message );
                m_notificationManager.notify( 1, m_builder.build() );
            }
            catch( Exception e )
            {
                Log.e( LOG_TAG, "notify() Exception = " + e.getMessage() );
            }
        }
    } // end notify(message)

    public static String startInstanceRecord( boolean keepAwake )
    {
        return m_instance.startRecord( keepAwake );
    }

    public static String startInstanceImport( boolean multiSelect,
                                              boolean append,
                                              String filterStr )
    {
        return m_instance.startImport( multiSelect, append, filterStr );
    }

    public static void instanceSendFile( String filename, String title )
    {
        m_instance.sendFile( filename, title );
    }

    /**
     * Two-phase protocol: a call with a path and an empty or null title only queues the path, and
     * a call with a title sends the whole queue. An empty path clears the queue. For example,
     * sendFile("a.mp3", "") followed by sendFile("b.aac", "Share") shares both files under one
     * chooser.
     */
    public void sendFile( String filePath, String title )
    {

        // Common MIME type of the files seen so far; empty until the first file is classified.
        String type = "";

        // Add to send list
        if( filePath.isEmpty() )
        {
            m_intentSendFiles.clear();
        }
        else
        {
            m_intentSendFiles.add( filePath );
        }

        // Only send once a title is given
        if( title == null || title.isEmpty() ) return;
        if( m_intentSendFiles.size() == 0 ) return;

        /* Create the actual send intent and add all files to a list. Note that they are
           an array list of URI objects. */
        Intent sendIntent = new Intent( m_intentSendFiles.size() > 1 ? Intent.ACTION_SEND_MULTIPLE :
                                                                       Intent.ACTION_SEND );

        ArrayList<Uri> sendObjects = new ArrayList<Uri>();
        String commonType;

        byte[] buffer = new byte[65536]; // a 64K buffer for file copy
        int amountRead;

        for( String filename : m_intentSendFiles )
        {
            commonType = "audio/*";  // Generic type when the files have mixed types
            if( !type.equals( "audio/*" ) )
            {
                /// Determine file type
                if( filename.endsWith( ".mp3" ) )
                {
                    if( type.isEmpty() )
                    {
                        commonType = "audio/mpeg";
                    }
                    else
                    {
                        if( type.equals( "audio/mpeg" ) )
                        {
                            commonType = type;  // Common type as before
                        }
                    }
                }
                else if( filename.endsWith( ".aac" ) )
                {
                    if( type.isEmpty() )
                    {
                        commonType = "audio/aac";
                    }
                    else
                    {
                        if( type.equals( "audio/aac" ) )
                        {
                            commonType = type;
                        }
                    }
                }
                else
                {
                    if( type.isEmpty() )
                    {
                        commonType = "audio/mp4";
                    }
                    else
                    {
                        if( type.equals( "audio/mp4" ) )
                        {
                            commonType = type;
                        }
                    }
                }
            }
            type = commonType;

            // Open source
            File sourceFile = new File( filename );
            Uri contentUri;
            try
            {

                // Create temporary file in location that is known to FileProvider (getCacheDir())
                File temporaryFile = new File(
                    m_instance.getApplicationContext().getCacheDir(), sourceFile.getName() );
                Log.e( LOG_TAG, "sendFile() temporaryFile: " +
                       temporaryFile.getCanonicalPath() );

                InputStream in = new FileInputStream( sourceFile );
                // Create destination
                FileOutputStream out = new FileOutputStream( temporaryFile, false /*Don't append*/);
                try
                {
                    // Copy content
                    while( (amountRead = in.read( buffer )) > 0 )
                    {
                        out.write( buffer, 0, amountRead );
                    }
                }
                finally
                {
                    in.close();
                    out.close();
                }

                // Derive Content Uri
                contentUri = FileProvider.getUriForFile(
                    getApplicationContext(), "com.mirirex.audioprovider", temporaryFile );

                sendObjects.add( contentUri );

                // Remember the temporary file so it is deleted when the send activity returns
                m_intentDeleteFiles.add( temporaryFile.getCanonicalPath() );
            }
            catch( IOException ioex )
            {
                Log.e( LOG_TAG, "sendFile() exception copying to cache: " + ioex.getMessage() );
            }


        } // end foreach

        if( sendObjects.isEmpty() )  // Nothing could be copied
        {
            m_intentSendFiles.clear();
            return;
        }

        /* The MIME type is the common type of all files, or "audio/*" when they are mixed. */
        sendIntent.setType( type );
        // A list extra goes with more than one URI and a single Uri extra otherwise, which is the
        // form receivers of SEND and SEND_MULTIPLE read.
        if( sendObjects.size() > 1 )  // Send an array?
        {
            sendIntent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, sendObjects );
        }
        else  // send a single item
        {
            sendIntent.putExtra( Intent.EXTRA_STREAM, sendObjects.get( 0 ) );
        }
        sendIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

        // First find available apps to receive the intent
        List<ResolveInfo> resInfoList =
           getPackageManager().queryIntentActivities( sendIntent,
                                                      PackageManager.MATCH_DEFAULT_ONLY );
        // Grant permissions to all of the apps to read the URI
        for( ResolveInfo resolveInfo: resInfoList )
        {
            String packageName = resolveInfo.activityInfo.packageName;
            for( Uri singleUri: sendObjects )
            {
                grantUriPermission( packageName, singleUri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
                Log.e( LOG_TAG, "sendFile() grantUriPermission() : " +
                       "packageName: " + packageName +
                       " uri: " + singleUri );
            }
        }

        // Show the chooser dialog for sharing
        Intent activityIntent = Intent.createChooser( sendIntent, title );
        activityIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        // The result comes back to onActivityResult with REQUEST_CODE_SEND, where the cache copies
        // are deleted.
        startActivityForResult( activityIntent, REQUEST_CODE_SEND );

        // Cleared only after the chooser has been launched. The paths in m_intentDeleteFiles stay
        // until the result arrives.
        m_intentSendFiles.clear(); // Clean up list ready for the next one

    } // end send file

    public static NotificationClient getNotificationClientInstance()
    {
      return m_instance;
    }

    /**
     * Hands recording to an external recorder app, whose result is imported in onActivityResult.
     * The wake lock is acquired only after the launch succeeds and is released when the result
     * arrives. Returns "", ERROR_NO_RECORDER_APP_FOUND or an exception message.
     */
    public String startRecord( boolean keepAwake )
    {
        if( m_instance == null )
        {
            Log.e( LOG_TAG, "m_instance is null!" );
            return "mp3TrueEdit: m_instance is null!";
        }

        try
        {
            Intent recordIntent = new Intent( MediaStore.Audio.Media.RECORD_SOUND_ACTION );
            startActivityForResult( recordIntent, REQUEST_CODE_RECORD );
        }
        catch( ActivityNotFoundException anfe )
        {
            Log.e( LOG_TAG, "exception: ActivityNotFoundException" );
            return ERROR_NO_RECORDER_APP_FOUND;
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "exception: " + e.getMessage() );
            return "mp3TrueEdit: exception: " + e.getMessage();
        }

        if( keepAwake )
            acquireWakeLock();

        return "";
    } // end startRecord

    /**
     * Tests the first nr bytes for equality only: 0 means equal and 1 means different, with no
     * ordering. nr must not exceed the length of either array.
     */
    static private int memcmp(byte b1[], byte b2[], int nr){
        for( int i=0; i < nr; i++)
        {
            if( b1[i] != b2[i] )
                return 1;
        }
        return 0;
    }

    /**
     * Opens the system document picker. The request code records whether the pick is an open or an
     * append, so the result handler can pass that on. A null filterStr fails inside the try and is
     * returned as an exception message.
     */
    public String startImport(boolean multiSelect, boolean append, String filterStr )
    {
        if( m_instance == null )
        {
            Log.e( LOG_TAG, "m_instance is null!" );
            return "mp3TrueEdit: m_instance is null!";
        }
        try
        {
            Intent openIntent = new Intent( Intent.ACTION_OPEN_DOCUMENT );
            openIntent.addCategory( Intent.CATEGORY_OPENABLE );
            // The broad type is required for EXTRA_MIME_TYPES to take effect; the list below
            // narrows what the picker offers. An empty filter allows every supported type plus
            // octet-stream, "mp3" allows only MP3, and any other value allows the AAC and MP4
            // family.
            openIntent.setType( "*/*" );
            if( filterStr.equals( "" ) )
            {
                String[] mimeTypes =
                    { "audio/mpeg", "audio/mp3", "audio/aac", "audio/mp4", "audio/x-m4a", "audio/mp4a-latm", "video/mp4", "application/octet-stream" };
                openIntent.putExtra( Intent.EXTRA_MIME_TYPES, mimeTypes );
            }
            else if( filterStr.equals( "mp3" ) )
            {
                String[] mimeTypes = { "audio/mpeg", "audio/mp3" };
                openIntent.putExtra( Intent.EXTRA_MIME_TYPES, mimeTypes );
            }
            else // aac or m4a/mp4
            {
                String[] mimeTypes = { "audio/aac", "audio/mp4", "audio/x-m4a", "audio/mp4a-latm", "video/mp4" };
                openIntent.putExtra( Intent.EXTRA_MIME_TYPES, mimeTypes );
            }
            openIntent.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, multiSelect );
            startActivityForResult( openIntent, append ? PICK_AUDIO_FILE_APPEND : PICK_AUDIO_FILE_OPEN );
        }
        catch( ActivityNotFoundException anfe )
        {
            Log.e( LOG_TAG, "startImport() exception: ActivityNotFoundException" );
            return ERROR_NO_BROWSING_APP_FOUND;
        }
        catch( Exception e )
        {
            Log.e( LOG_TAG, "startImport() exception: " + e.getMessage() );
            return "mp3TrueEdit: exception: " + e.getMessage();
        }

        return "";
    } // end startImport

    /**
     * Either appends one path to m_recordedFileNames or adds nothing. Any IOException or
     * SecurityException is logged and swallowed, so the caller has to compare list sizes to learn
     * whether the import succeeded. isRecording selects the target folder and the timestamp
     * naming.
     */
    protected void importUriFile( Uri uri, boolean isRecording )
    {
        /* Add the picked file to the recordings list. A directly accessible native file is
           used as is; otherwise the content is copied into the app's import directory. */
        Log.e( LOG_TAG, "importUriFile(): pickedUri = " + uri );
        try
        {
            // openFileDescriptor signals a missing or unshared document by throwing, which the
            // catch at the end handles.
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor( uri, "r" );
            String mimeType = getContentResolver().getType( uri );
            // An unknown type becomes octet-stream, which makes the extension checks below decide
            // whether the file is accepted.
            if( mimeType == null )  // Unknown type
                mimeType = "application/octet-stream";
            Log.e( LOG_TAG, "importUriFile() mimeType = " + mimeType );
            // The descriptor's /proc/self/fd entry is a link. When it points to an ordinary file,
            // canonicalizing it yields that file's path; a result that still starts with /proc is
            // treated as having no directly usable path.
            String nativePathStr = "/proc/self/fd/" + pfd.getFd();
            Log.e( LOG_TAG, "importUriFile() nativePath = " + nativePathStr );
            String realPath = new File( nativePathStr ).getCanonicalPath();
            Log.e( LOG_TAG, "importUriFile() realFilePath = " + realPath );
            // Only the resolved path is needed, so the descriptor is closed right away; later
            // reads open new streams.
            pfd.close();
            String fileName = "";

            byte[] buffer1 = new byte[65536]; // a 64K buffer for file copy
            byte[] buffer2 = new byte[65536]; // a 64K buffer for file copy

            if( !realPath.startsWith( "/proc/" ) )  // Can access native file directly
            {
                File nativeFile = new File( realPath );
                fileName = nativeFile.getName();
                /* When 'realPath' starts with '/proc' then the file must be imported by reading
                   the URI stream into the import directory. */

                // Check if file is supported
                if( !m_alwaysImport &&
                    (mimeType.equals( "application/octet-stream" ) &&  // Unknown type
                     (!realPath.endsWith( ".mteproj" ) &&  // Not a MTE project
                      !realPath.endsWith( ".mp3" ) &&  // Not a MP3 type
                      !realPath.endsWith( ".aac") &&  // Not a AAC type
                      !realPath.endsWith( ".m4a" ) &&  // Not a M4A type
                      !realPath.endsWith( ".m4b" ) &&  // Not a M4B type
                      !realPath.endsWith( ".mp4")))  // Not a MP4 type
                    )
                {
                    return; // Ignore the file
                }

                // A test read of up to 64K confirms that the file is readable. Only a positive
                // count uses the file where it is; an empty file reads -1 and falls through to the
                // copy path.
                if( !m_alwaysImport )
                {
                    FileInputStream fis = new FileInputStream( nativeFile );
                    // Read a few bytes to ensure file can be accessed
                    int readAmount = fis.read( buffer1 );
                    fis.close();
                    if( readAmount > 0 )
                    {
                        m_recordedFileNames.add( realPath );
                        return;
                    }
                }// not importAll
            }// proc

            // Copy the file into the app storage
            String uniPath = m_instance.m_appStorageRoot;
            String appFilesDir;

            // Recordings and imports go to separate folders under the app storage root.
            if( isRecording )
            {
                appFilesDir = uniPath + "/Music/mp3TrueEdit_Rec";
            }
            else  // Import
            {
                appFilesDir = uniPath + "/Imports";
            }

            Log.e( LOG_TAG, "importUriFile() importDirName = " + appFilesDir );
            File appFilesDirFD = new File( appFilesDir );
            if( !appFilesDirFD.exists() )
            {
                appFilesDirFD.mkdirs(); // Create all directories in the tree if needed
            }
            // Need to determine filename in some way
            String uriStr = uri.toString();
            Cursor returnCursor = null;
            // The name is looked up only when none was found or it has no dot after the first
            // character. For example, ".hidden" has its dot at index 0 and triggers a lookup.
            if( fileName.isEmpty() || (fileName.lastIndexOf( "." ) <= 0) )
            {
                if( uriStr.startsWith( "content://" ) )
                {
                    // Obtain the file name - it didn't come with the realPath
                    try
                    {
                        returnCursor = getContentResolver().query( uri, null, null, null, null );
                        if( returnCursor != null && returnCursor.moveToFirst() )
                        {
                            int nameIndex = returnCursor.getColumnIndex( OpenableColumns.DISPLAY_NAME );
                            String displayName = nameIndex >= 0 ? returnCursor.getString( nameIndex ) : null;
                            // DISPLAY_NAME may include folders; only the last path element is
                            // kept.
                            if( displayName != null )  // Only the name, no folders
                                fileName = new File( displayName ).getName();
                        }
                    }
                    finally
                    {
                        if( returnCursor != null )
                            returnCursor.close();
                    }

                }
                else if( uriStr.startsWith( "file://" ) )
                {
                    File source = new File( getFilenameFromUri( uri ) );
                    fileName = source.getName();
                }
            } // not got format

            // Check if file is supported
            if( (mimeType.equals( "application/octet-stream" ) &&  // Unknown type
                 (!fileName.endsWith( ".mteproj" ) &&  // Not a MTE project
                   !fileName.endsWith( ".mp3" ) &&  // Not a MP3 type
                   !fileName.endsWith( ".aac") &&  // Not a AAC type
                   !fileName.endsWith( ".m4a" ) &&  // Not a M4A type
                   !fileName.endsWith( ".m4b" ) &&  // Not a M4B type
                   !fileName.endsWith( ".mp4")))  // Not a MP4 type
                )
            {
                return; // Ignore the file
            }
            Log.e( LOG_TAG, "importUriFile() displayName = " + fileName );
            String ext = "";
            String baseName = "Unknown";
            // Splits at the last dot. For example, "Song.Live.MP3" gives baseName "Song.Live" and
            // ext "mp3". With no dot, baseName stays "Unknown" and ext stays empty.
            int dotPos = fileName.lastIndexOf( "." );
            if( dotPos > 0 )
            {
                baseName = fileName.substring( 0, dotPos );
                ext = fileName.substring( dotPos + 1 ); // skip the dot
                ext = ext.toLowerCase();
            }

            // The timestamp pattern makes names sort by recording time. An empty ext leaves a
            // trailing dot, which the MIME block below may replace.
            if( isRecording )  // Recordings get a time stamp as name
            {
                String timeStamp = new SimpleDateFormat( "yyyyMMdd_HHmmss", Locale.getDefault())
                    .format( new Date() );
                baseName = timeStamp;
                fileName = baseName + "." + ext;
            }
            // Runs only for an unsupported or missing extension. For example, "voice.3gp" with
            // type audio/mp4 becomes "voice.m4a", and a nameless audio/mpeg document becomes
            // "Unknown.mp3". If no type matches, the name is kept as it is.
            if( !(ext.equals( "mp3" ) || ext.equals( "aac" ) ||
                  ext.equals( "m4a" ) || ext.equals( "m4b" ) || ext.equals( "mp4" )) )
            {
                // No supported extension: derive one from the MIME type
                if( (mimeType.equals( "audio/mpeg" ) || mimeType.equals( "audio/mp3" )) &&
                    !ext.equals( "mp3" ) )   // mime-type merges two mp3 types
                {
                    fileName = baseName + ".mp3";  // proper extension
                }
                else if( mimeType.equals( "audio/aac" ) && !ext.equals( "aac" ) )
                {
                    fileName = baseName + ".aac";
                }
                else if( (mimeType.equals( "audio/mp4" ) || mimeType.equals( "audio/x-m4a" ) ||
                          mimeType.equals( "audio/mp4a-latm") ) && !ext.equals( "m4a" ) )
                {
                    fileName = baseName + ".m4a";
                }
                else if( mimeType.equals( "video/mp4" ) && !ext.equals( "mp4" ) )
                {
                    fileName = baseName + ".mp4";
                }
            }
            Log.e( LOG_TAG, "importUriFile() fixed displayName = " + fileName );
            // Finds a target name: an existing file with identical content is reused, otherwise
            // numbered names are tried. For example, if a.mp3 exists with other content, a_1.mp3
            // is tried, then a_2.mp3. Each suffix is built from the unsuffixed fileName, so names
            // never become a_1_2.
            File destDiff = new File( appFilesDir, fileName );  // find non-existing
            boolean sameFile = false;
            int nr = 1;
            while( destDiff.exists() )
            {
                Log.e( LOG_TAG, "importUriFile() file exists = " + destDiff.getPath() );
                // See if the file has the same contents
                InputStream in1 = getContentResolver().openInputStream( uri );
                FileInputStream fis = new FileInputStream( destDiff );
                sameFile = true;
                while( sameFile )
                {
                    int amountRead = in1.read( buffer1 );
                    int amountRead2 = fis.read( buffer2 );
                    // The files count as equal only when every paired read returns the same count
                    // and the same bytes, and both streams end on the same read.
                    if( amountRead != amountRead2 )  // Must be equal
                    {
                        sameFile = false;
                        break;
                    }
                    if( amountRead > 0 )  // compare
                    {
                        if( memcmp( buffer1, buffer2, amountRead ) != 0 )
                        {
                            sameFile = false;
                            break;
                        }
                    }
                    else
                    {
                        break; // both reached their end
                    }
                } // end while
                in1.close();
                fis.close();
                if( sameFile )
                {
                    break; // Found a duplicate; can stop creating new names
                }
                else
                {
                    // A name without a dot gets the number appended at its end.
                    int dotPos2 = fileName.lastIndexOf( "." );
                    if( dotPos2 < 0 )  // No extension
                        dotPos2 = fileName.length();
                    // Create new name version
                    destDiff = new File( appFilesDir, fileName.substring( 0, dotPos2 ) +
                        "_" + String.valueOf( nr ) + fileName.substring( dotPos2 ) );
                    Log.e( LOG_TAG, "importUriFile() trying new file = " +
                           destDiff.getPath() );
                    nr++;
                }
            } // end while file exists
            Log.e( LOG_TAG, "importUriFile() sameFile = " + sameFile );
            // An identical file already exists, so its path is reused and no copy is made.
            if( sameFile )
            {
                m_recordedFileNames.add( destDiff.getPath() );
                Log.e( LOG_TAG, "importUriFile() added file = " + destDiff.getPath() );
                return;
            }
            // destDiff is now either the original name or the first free numbered name.
            InputStream in = getContentResolver().openInputStream( uri );
            FileOutputStream out = new FileOutputStream( destDiff, false /*Don't append*/);
            int amountRead;
            try
            {
                // Copy content
                while( (amountRead = in.read( buffer1 )) > 0 )
                {
                    out.write( buffer1, 0, amountRead );
                }
            }
            finally
            {
                in.close();
                out.close();
            }
            m_recordedFileNames.add( destDiff.getPath() );
            Log.e( LOG_TAG, "importUriFile() added copied file = " +
                            destDiff.getPath() );
        }
        catch( IOException | SecurityException e )  // Not readable, or not shared with the app
        {
            Log.e( LOG_TAG, "importUriFile() IOEception = " + e.getMessage() );
        }

    }

    /**
     * Picker results are imported and reported to native code, recorder results are imported under
     * a timestamp name, and share results trigger cleanup of the cache copies. Request codes this
     * class did not issue go to QtActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent )
    {
        int processedNr = 0;
        Uri pickedUri;

        switch( requestCode )
        {
            case PICK_AUDIO_FILE_OPEN:
            case PICK_AUDIO_FILE_APPEND:
                if( resultCode != RESULT_OK )
                {
                    Log.e( LOG_TAG, "onActivityResult() result not RESULT_OK" );
                    return;
                }
                // The list is cleared only after RESULT_OK, so a cancelled pick leaves the
                // previous entries in place.
                m_recordedFileNames.clear();  // Remove any previous files first
                if( dataIntent == null )
                    return;
                // With multiple selection the picked URIs arrive as ClipData; a single pick
                // arrives as the intent data.
                if( dataIntent.getClipData() != null )  // Get individual files?
                {
                    for( processedNr = 0; processedNr <
                                              dataIntent.getClipData().getItemCount();
                                          processedNr++ )
                    {
                        pickedUri = dataIntent.getClipData().getItemAt( processedNr ).getUri();
                        importUriFile( pickedUri, false /*not record*/ );
                    }
                }
                else // Take just a single file
                {
                    importUriFile( dataIntent.getData(), false /*not record*/ );
                }
                // Called even when every file was ignored; the native side then reads the list
                // through getRecordFilename.
                loadRecordedFile( "", requestCode == PICK_AUDIO_FILE_APPEND );
                break;
            case REQUEST_CODE_RECORD:
                // Released before the result code is checked, so a cancelled recording also drops
                // the wake lock.
                releaseWakeLock();
                if( resultCode != RESULT_OK )
                {
                    Log.e( LOG_TAG, "onActivityResult() result not RESULT_OK" );
                    return;
                }
                if( dataIntent == null )
                {
                    Log.e( LOG_TAG, "dataIntent == null" );
                    return;
                }
                Uri recordingUri = dataIntent.getData();
                Log.e( LOG_TAG, "onActivityResult(): recordingUri = " + recordingUri );

                importUriFile( recordingUri, true /*record*/ );
                loadRecordedFile( "", false );  // don't append
                break;
            case REQUEST_CODE_SEND:
                /* Returned from the send dialog; delete the temporary files. */
                for( String deleteFileName : m_intentDeleteFiles )
                {
                    try
                    {
                        File deleteFile = new File( deleteFileName );
                        Log.e( LOG_TAG, "onActivityResult() m_intentDeleteFiles - delFile: " + deleteFile.getCanonicalPath() );
                        deleteFile.delete();
                    }
                    catch( IOException ioex )
                    {
                        Log.e( LOG_TAG, "onActivityResult() m_intentDeleteFiles - IOException: " + ioex.getMessage() );
                    }
                }

                m_intentDeleteFiles.clear();   // Clean up delete list ready for the next one
                return;

            default:
                super.onActivityResult( requestCode, resultCode, dataIntent );
                break;

        } // end switch
    } // end on activity result

    /**
     * A null cursor is taken to mean the URI is not a content URI, so its path is returned. An
     * empty result returns null. Otherwise the MediaStore DATA column of the first row is read;
     * getColumnIndexOrThrow throws if the provider has no such column.
     */
    private String getFilenameFromUri( Uri contentUri )
    {
        Cursor cursor = managedQuery( contentUri, null, "", null, null );
        if( cursor == null )  // Not a content URI: its path names the file
            return contentUri.getPath();

        if( cursor.getCount() == 0 )
        {
            return null;
        }

        int column_index =
            cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
        cursor.moveToFirst();
        return cursor.getString( column_index );
    } // end getFilenameFromUri

    /**
     * A partial wake lock keeps the CPU running while the screen is off. It is created once and
     * reused for later acquires.
     */
    private void acquireWakeLock()
    {
        if( m_wakeLock == null )
        {
            PowerManager mgr =
                (PowerManager)getSystemService( Context.POWER_SERVICE );
            m_wakeLock = mgr.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "mp3TrueEditWakelockTag" );
        }
        if( m_wakeLock != null )
        {
            m_wakeLock.acquire();
        }
    }

    /**
     * Releases only a lock that is currently held, so calling it when nothing is held does
     * nothing.
     */
    private void releaseWakeLock()
    {
        if( m_wakeLock != null && m_wakeLock.isHeld() )
        {
            m_wakeLock.release();
        }
    }

    /**
     * Records microphone audio as AAC in an MPEG-4 container, using the caller's channel count,
     * bit rate and sample rate. Returns "" on success or the prepare error text.
     */
    private String startRecording( int channels,
                                   int bitRate,
                                   int sampleRate,
                                   String destFileName,
                                   String notificationMsg,
                                   boolean keepAwake )
    {
        mRecorder = new MediaRecorder();
        mRecorder.setOutputFile( destFileName );
        mRecorder.setAudioSource( MediaRecorder.AudioSource.MIC );
        mRecorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
        mRecorder.setAudioEncoder( MediaRecorder.AudioEncoder.AAC );
        mRecorder.setAudioEncodingBitRate( bitRate );
        mRecorder.setAudioSamplingRate( sampleRate );
        mRecorder.setAudioChannels( channels );

        try
        {
            mRecorder.prepare();
        }
        catch( IOException ioex )
        {
            String errorMsg = ioex.getMessage();
            errorMsg =
                errorMsg == null || errorMsg.isEmpty() ? "MediaRecorder.prepare() failed!" : errorMsg;
            Log.e( LOG_TAG, "startRecording() - error: " + errorMsg );
            mRecorder.release();
            mRecorder = null;
            return errorMsg;
        }
        // The file is listed before recording starts, so hasRecordings is already true while the
        // recording is running.
        m_recordedFileNames.add( destFileName );
        mRecorder.start();

        if( keepAwake )
            acquireWakeLock();

        notify( notificationMsg );
        return "";
    } // end startRecording

    /**
     * Also runs its cleanup without an active recorder. A failed stop still nulls the recorder,
     * and the wake lock and the notification with id 1 are always cleared.
     */
    private void stopRecording()
    {
        if( mRecorder != null )
        {
            try
            {
                mRecorder.stop();
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
            catch (Exception e)
            {
                mRecorder = null;
            }
        }
        // Release recording dependencies like WakeLock and Notification
        releaseWakeLock();
        if( m_notificationManager != null )
        {
            m_notificationManager.cancel( 1 );
        }
    } // end stopRecording

    // Handle screen being switched off
    @Override
    public void onPause()
    {
        super.onPause();
        if( mRecorder != null )
        {
            if( m_wakeLock == null || !m_wakeLock.isHeld() )
            {
                /* Only when not holding a wake lock then stop the recording prematurely. */
                stopRecording();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public static String startInstanceRecording( int channels,
                                                 int bitRate,
                                                 int sampleRate,
                                                 String destFileName,
                                                 String notificationMsg,
                                                 boolean keepAwake )
    {
        return m_instance.startRecording( channels,
                                          bitRate,
                                          sampleRate,
                                          destFileName,
                                          notificationMsg,
                                          keepAwake );
    }

    public static void stopInstanceRecording()
    {
        m_instance.stopRecording();
    }

    /**
     * Covers only direct MediaRecorder recording, not recordings made through an external app.
     */
    public static boolean isInstanceRecording()
    {
        return m_instance.mRecorder != null;
    }

    public static boolean hasRecordings()
    {
        return m_instance.m_recordedFileNames.size() > 0;
    }

    /**
     * Same consume-once protocol as getIntentFilename: the first out-of-range index empties the
     * list and returns "".
     */
    public static String getRecordFilename( int index )
    {
        if( index < m_instance.m_recordedFileNames.size() && index >= 0 )
        {
            return m_instance.m_recordedFileNames.get( index );
        }
        else
        {
            m_instance.m_recordedFileNames.clear();
            return "";
        }
    }

    public static String getAppStorageRoot()
    {
        return m_instance.m_appStorageRoot;
    }

    /**
     * Asks the media scanner to index the file, using a file URI that the relaxed VM policy set in
     * onCreate lets through.
     */
    public static void scanAudioFile( String destFileName )
    {
        Intent scanFileIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
        Uri contentUri = Uri.fromFile( new File( destFileName ) );
        scanFileIntent.setData( contentUri );
        m_instance.sendBroadcast( scanFileIntent );
    }

    public static String searchInstanceAudioFiles( String title )
    {
        return m_instance.searchAudioFiles( title );
    }

    /**
     * The projection order fixes the column indexes that getNextAudioSearchColumn uses: 1 DATA, 2
     * ARTIST, 3 ALBUM, 4 TITLE. A non-empty title matches any title containing it, and % or _
     * inside the title act as LIKE wildcards. A null or empty title lists all external audio,
     * sorted case-insensitively by title.
     */
    public String searchAudioFiles( String title )
    {
        String [] proj =
            {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_MUSIC
            };

        String selection = null;
        String[] selectionArgs = null;
        if( title != null && title.length() > 0 )
        {
            selection = MediaStore.Audio.Media.TITLE + " LIKE ?";
            selectionArgs = new String[]{ "%" + title + "%" };
        }
        m_audioSearchQuery =
            managedQuery( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection,
                          selectionArgs, "UPPER(title) ASC" );
        // The new cursor starts before its first row, so the first call with index 0 moves onto
        // row one.
        m_audioSearchAtEnd = false;
        return "";
    }

    public static String getInstanceNextAudioSearchColumn( int propIdx )
    {
        return m_instance.getNextAudioSearchColumn( propIdx );
    }


    /**
     * Call with 0 to step to the next row and get its DATA path, then use 1 to 4 for that row's
     * columns and 5 for its category. For example, with two rows: 0 gives row one's path, 0 gives
     * row two's path, and the next 0 returns "" and sets the end flag. From then on, every index
     * returns "" until a new search.
     */
    public String getNextAudioSearchColumn( int propIdx )
    {
        if( propIdx < 0 || m_audioSearchQuery == null || m_audioSearchAtEnd )
        {
            return "";
        }
        else if( propIdx == 0 )  // move to next entry and return its data path
        {
            // The assignment inside the test records the end of the cursor in the same step that
            // moves it.
            if( !(m_audioSearchAtEnd = !m_audioSearchQuery.moveToNext()) )
            {
                int dataIdx = m_audioSearchQuery.getColumnIndex( MediaStore.Audio.Media.DATA );
                return m_audioSearchQuery.getString( dataIdx );
            }
            return "";
        }
        else if( propIdx >  0 &&
                 propIdx <= 4 )  // Any value up to the title column
        {
            // These strings can be extracted directly
            return m_audioSearchAtEnd ? "" : m_audioSearchQuery.getString( propIdx );
        }
        else if( propIdx == 5 )  // Return audio type
        {
            int isRingtone = m_audioSearchQuery.getInt(
                m_audioSearchQuery.getColumnIndex( MediaStore.Audio.Media.IS_RINGTONE ));
            if( isRingtone != 0 )
            {
                return "ringtone";
            }
            int isAlarm = m_audioSearchQuery.getInt(
                m_audioSearchQuery.getColumnIndex( MediaStore.Audio.Media.IS_ALARM ));
            if( isAlarm != 0 )
            {
                return "alarm";
            }
            int isNotification = m_audioSearchQuery.getInt(
                m_audioSearchQuery.getColumnIndex( MediaStore.Audio.Media.IS_NOTIFICATION ));
            if( isNotification != 0 )
            {
                return "notification";
            }
            return "music";  // If nothing other things, then it is just music
        }
        // Indexes above 5 fall through to an empty string.
        return "";
    } // end getNextAudioSearchColumn

}
