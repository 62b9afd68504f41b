package com.mirirex.mp3trueedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith( RobolectricTestRunner.class )
public class NotificationClientTest
{
    /**
     * Stands for the phone's storage: each test gets a new, empty folder, so files from phoneFile
     * never carry over to another test.
     */
    @Rule
    public TemporaryFolder phoneFiles = new TemporaryFolder();

    /**
     * Kept so tests can drive lifecycle steps such as pause, resume, destroy and newIntent on the
     * same activity that client points to.
     */
    private ActivityController<NotificationClient> controller;
    private NotificationClient client;

    @Before
    public void startApp()
    {
        // Set before the provider is registered and read on every openFile, so names in content
        // URIs resolve inside this test's folder; a test may repoint it later, as the
        // import-folder test does.
        PhoneProvider.root = phoneFiles.getRoot();
        // Uses the authority that PhoneProvider.uri writes into its URIs, so the app's content
        // resolver reaches this provider.
        Robolectric.setupContentProvider( PhoneProvider.class, "phone.files" );
        // setup() runs create, start and resume, leaving the activity resumed, which the pause
        // tests start from.
        controller = Robolectric.buildActivity( NotificationClient.class ).setup();
        client = controller.get();
    }

    /**
     * Files.write truncates an existing file, so writing the same name again replaces its content;
     * the always-import test relies on this.
     */
    private File phoneFile( String name, String content ) throws Exception
    {
        File file = new File( phoneFiles.getRoot(), name );
        Files.write( file.toPath(), content.getBytes( StandardCharsets.UTF_8 ) );
        return file;
    }

    /**
     * Decodes as UTF-8 to match phoneFile, so written text and copied text compare equal.
     */
    private static String read( String path ) throws Exception
    {
        return new String( Files.readAllBytes( new File( path ).toPath() ), StandardCharsets.UTF_8 );
    }

    /** Answers the activity that the app last started for a result, as the phone's app would. */
    private Intent answer( int resultCode, Intent result )
    {
        ShadowActivity shadow = shadowOf( client );
        // getNext removes the request from the queue, so each answer consumes one started
        // activity, oldest first.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult( request, resultCode, result );
        // Returned so tests can check the action and extras the app asked with.
        return request;
    }

    private Intent pick( Uri... uris )
    {
        Intent result = new Intent();
        // One URI goes in data and several go in ClipData, so tests cover both shapes a picker can
        // answer with.
        if( uris.length == 1 )
        {
            result.setData( uris[0] );
        }
        else
        {
            // The first URI seeds the ClipData and the loop adds the rest in order, so the app
            // sees them in the order given.
            result.setClipData( ClipData.newRawUri( "", uris[0] ) );
            for( int i = 1; i < uris.length; i++ )
                result.getClipData().addItem( new ClipData.Item( uris[i] ) );
        }
        return result;
    }

    private List<String> recordings()
    {
        List<String> names = new ArrayList<String>();
        // Asks for index names.size(), the next one, and stops at the first empty string; a list
        // of two takes three calls: 0, 1, then 2 giving "".
        for( String name; !(name = NotificationClient.getRecordFilename( names.size() )).isEmpty(); )
            names.add( name );
        return names;
    }

    // Open with mp3TrueEdit

    @Test
    public void openWithHandsTheFileToTheRecreatedActivity()
    {
        // Destroys the activity from startApp so the one built with the VIEW intent is the only
        // instance; create() alone is enough for it to read the intent.
        controller.pause().stop().destroy();
        Intent view = new Intent( Intent.ACTION_VIEW )
            .setDataAndType( Uri.parse( "file:///sdcard/Music/take.mp3" ), "audio/mpeg" );
        Robolectric.buildActivity( NotificationClient.class, view ).create();

        assertEquals( "/sdcard/Music/take.mp3", NotificationClient.getIntentFilename( 0 ) );
    }

    @Test
    public void openWithContentUriHandsOnAReadableCopy() throws Exception
    {
        phoneFile( "shared.mp3", "mp3 data" );
        // newIntent hands the VIEW intent to the running activity; the copy/ URI gives a
        // descriptor that names no file, so the app must copy the content, here into Imports under
        // the provider's display name.
        controller.newIntent( new Intent( Intent.ACTION_VIEW )
            .setDataAndType( PhoneProvider.uri( "shared.mp3", "audio/mpeg", false ), "audio/mpeg" ) );

        String path = NotificationClient.getIntentFilename( 0 );
        assertEquals( NotificationClient.getAppStorageRoot() + "/Imports/shared.mp3", path );
        assertEquals( "mp3 data", read( path ) );
    }

    @Test
    public void sendMultipleHandsOnEveryFileThenClearsTheList()
    {
        // The asserts show that paths come back in order and "" past the end, and that index 0 is
        // "" afterwards, so the list is gone once read through.
        ArrayList<Uri> files = new ArrayList<Uri>( Arrays.asList(
            Uri.parse( "file:///sdcard/a.mp3" ), Uri.parse( "file:///sdcard/b.m4a" ) ) );
        controller.newIntent( new Intent( Intent.ACTION_SEND_MULTIPLE ).setType( "audio/*" )
                                  .putParcelableArrayListExtra( Intent.EXTRA_STREAM, files ) );

        assertEquals( "/sdcard/a.mp3", NotificationClient.getIntentFilename( 0 ) );
        assertEquals( "/sdcard/b.m4a", NotificationClient.getIntentFilename( 1 ) );
        assertEquals( "", NotificationClient.getIntentFilename( 2 ) );
        assertEquals( "", NotificationClient.getIntentFilename( 0 ) );
    }

    // Import audio files

    @Test
    public void importTakesReadableFilesInPlaceAndCopiesTheRest() throws Exception
    {
        File direct = phoneFile( "direct.mp3", "mp3 data" );
        phoneFile( "streamed.m4a", "m4a data" );

        // "" means the picker was started; the first argument sets EXTRA_ALLOW_MULTIPLE, which is
        // checked below.
        assertEquals( "", NotificationClient.startInstanceImport( true, false, "" ) );
        Intent request = answer( Activity.RESULT_OK,
                                 pick( PhoneProvider.uri( "direct.mp3", "audio/mpeg", true ),
                                       PhoneProvider.uri( "streamed.m4a", "audio/mp4", false ) ) );

        assertEquals( Intent.ACTION_OPEN_DOCUMENT, request.getAction() );
        assertTrue( request.getBooleanExtra( Intent.EXTRA_ALLOW_MULTIPLE, false ) );
        assertTrue( NotificationClient.hasRecordings() );
        String imports = NotificationClient.getAppStorageRoot() + "/Imports/";
        // The file/ URI's readable file is used where it lies and reported by canonical path,
        // while the copy/ one is copied into Imports under its display name, in pick order.
        assertEquals( Arrays.asList( direct.getCanonicalPath(), imports + "streamed.m4a" ), recordings() );
        assertEquals( "m4a data", read( imports + "streamed.m4a" ) );
    }

    @Test
    public void alwaysImportCopiesAndNamesOtherContentApart() throws Exception
    {
        // With always-import on, even the file/ URI, which could be used in place, is copied.
        NotificationClient.setAlwaysImport( true );
        String imports = NotificationClient.getAppStorageRoot() + "/Imports/";
        // Worked run: "first" gives song.mp3; "first" again matches that copy and reuses it;
        // "second" differs, so it becomes song_1.mp3; "third" differs from both and becomes
        // song_2.mp3, leaving three files.
        String[] contents = { "first", "first", "second", "third" };
        String[] expected = { "song.mp3", "song.mp3", "song_1.mp3", "song_2.mp3" };
        for( int i = 0; i < contents.length; i++ )
        {
            phoneFile( "song.mp3", contents[i] );
            NotificationClient.startInstanceImport( false, true, "" );
            answer( Activity.RESULT_OK, pick( PhoneProvider.uri( "song.mp3", "audio/mpeg", true ) ) );

            // Each import replaces the recordings list rather than adding to it, so the list holds
            // only this pick.
            assertEquals( Arrays.asList( imports + expected[i] ), recordings() );
            assertEquals( contents[i], read( imports + expected[i] ) );
        }
        assertEquals( 3, new File( imports ).list().length );
    }

    @Test
    public void importKeepsToTheImportFolderAndTakesFilesOfNoType() throws Exception
    {
        File song = phoneFile( "song.mp3", "mp3 data" );
        // Provider names now resolve under picker/, so "../song.mp3" reaches the song one level
        // up.
        PhoneProvider.root = phoneFiles.newFolder( "picker" );
        // Encoded so that the slash stays inside one path segment; getLastPathSegment decodes it
        // back to "../song.mp3", both for the display name and for the file that is opened.
        String name = Uri.encode( "../song.mp3" );
        NotificationClient.startInstanceImport( true, false, "" );
        // The copy/ URI's display name tries to leave Imports; the file/ URI has no type query, so
        // getType returns null, yet the file is still taken.
        answer( Activity.RESULT_OK, pick( PhoneProvider.uri( name, "audio/mpeg", false ),
                                          Uri.parse( "content://phone.files/file/" + name ) ) );

        // The copy lands as Imports/song.mp3 with the "../" dropped, and the typeless file is used
        // in place.
        assertEquals( Arrays.asList( NotificationClient.getAppStorageRoot() + "/Imports/song.mp3",
                                     song.getCanonicalPath() ), recordings() );
    }

    @Test
    public void importLeavesOutUnknownFilesAndCancelledPicks() throws Exception
    {
        phoneFile( "notes.bin", "not audio" );
        NotificationClient.startInstanceImport( false, false, "" );
        // An application/octet-stream pick is left out even with RESULT_OK.
        answer( Activity.RESULT_OK,
                pick( PhoneProvider.uri( "notes.bin", "application/octet-stream", true ) ) );
        assertFalse( NotificationClient.hasRecordings() );

        phoneFile( "song.mp3", "mp3 data" );
        NotificationClient.startInstanceImport( false, false, "" );
        // A cancelled pick records nothing, even when its data names an audio file.
        answer( Activity.RESULT_CANCELED, pick( PhoneProvider.uri( "song.mp3", "audio/mpeg", true ) ) );
        assertFalse( NotificationClient.hasRecordings() );
    }

    @Test
    public void importFilterMp3AsksOnlyForMp3()
    {
        // The test only reads the request and gives no answer, so getNext is used instead of
        // answer().
        NotificationClient.startInstanceImport( false, false, "mp3" );
        Intent request = shadowOf( client ).getNextStartedActivityForResult().intent;

        // The "mp3" filter narrows the MIME types to these two, in this order.
        assertArrayEquals( new String[]{ "audio/mpeg", "audio/mp3" },
                           request.getStringArrayExtra( Intent.EXTRA_MIME_TYPES ) );
    }

    @Test
    public void noPickerOrRecorderAppIsReported()
    {
        // Robolectric now resolves started intents against registered activities; none match, so
        // both calls return their error constants instead of "".
        shadowOf( client.getApplication() ).checkActivities( true );

        assertEquals( NotificationClient.ERROR_NO_BROWSING_APP_FOUND,
                      NotificationClient.startInstanceImport( false, false, "" ) );
        assertEquals( NotificationClient.ERROR_NO_RECORDER_APP_FOUND,
                      NotificationClient.startInstanceRecord( false ) );
    }

    // Record with the recorder app

    @Test
    public void recorderAppResultIsCopiedUnderATimeStampName() throws Exception
    {
        // Written with no extension and served as audio/aac below.
        phoneFile( "recording", "aac data" );

        assertEquals( "", NotificationClient.startInstanceRecord( true ) );
        // The isHeld checks show a wake lock held while the recorder app runs and released once
        // its result arrives.
        assertTrue( ShadowPowerManager.getLatestWakeLock().isHeld() );
        Intent request = answer( Activity.RESULT_OK, pick( PhoneProvider.uri( "recording", "audio/aac", false ) ) );

        assertEquals( MediaStore.Audio.Media.RECORD_SOUND_ACTION, request.getAction() );
        assertFalse( ShadowPowerManager.getLatestWakeLock().isHeld() );
        String recording = NotificationClient.getRecordFilename( 0 );
        // The copy is named with 8 digits, an underscore, then 6 digits, under Music in the app
        // storage; the picked name had no extension, so the .aac matches the audio/aac type.
        assertTrue( recording, recording.matches(
            NotificationClient.getAppStorageRoot() + "/Music/mp3TrueEdit_Rec/\\d{8}_\\d{6}\\.aac" ) );
        assertEquals( "aac data", read( recording ) );
    }

    // Record in the app

    private Notification shownNotification()
    {
        NotificationManager manager =
            (NotificationManager)client.getSystemService( Context.NOTIFICATION_SERVICE );
        // getNotification(1) returns null once the notification is cancelled, which the last
        // assert relies on.
        return shadowOf( manager ).getNotification( 1 );
    }

    @Test
    public void recordingShowsAndRemovesItsNotification()
    {
        String dest = NotificationClient.getAppStorageRoot() + "/take1.m4a";

        // "" on success; dest becomes recording 0 and the text becomes the notification's content
        // text.
        assertEquals( "", NotificationClient.startInstanceRecording( 1, 64000, 44100, dest, "Recording take 1", false ) );
        assertTrue( NotificationClient.isInstanceRecording() );
        assertEquals( dest, NotificationClient.getRecordFilename( 0 ) );
        assertEquals( "Recording take 1", shownNotification().extras.getString( Notification.EXTRA_TEXT ) );

        // notify replaces the text of the same notification rather than posting a second one.
        NotificationClient.notify( "Paused" );
        assertEquals( "Paused", shownNotification().extras.getString( Notification.EXTRA_TEXT ) );

        NotificationClient.stopInstanceRecording();
        assertFalse( NotificationClient.isInstanceRecording() );
        assertNull( shownNotification() );
    }

    @Test
    public void leavingTheAppStopsOnlyARecordingWithoutWakeLock()
    {
        String dest = NotificationClient.getAppStorageRoot() + "/take.m4a";
        // With the last argument true, the recording survives pause.
        NotificationClient.startInstanceRecording( 2, 128000, 48000, dest, "Recording", true );
        controller.pause();
        assertTrue( NotificationClient.isInstanceRecording() );

        NotificationClient.stopInstanceRecording();
        // resume brings the activity back so the next pause is a real transition; with false as
        // the last argument, that pause stops the recording.
        controller.resume();
        NotificationClient.startInstanceRecording( 2, 128000, 48000, dest, "Recording", false );
        controller.pause();
        assertFalse( NotificationClient.isInstanceRecording() );
    }

    // Share files

    @Test
    public void shareSendsOneMp3AndDeletesTheCopyOnReturn() throws Exception
    {
        File song = phoneFile( "song.mp3", "mp3 data" );
        NotificationClient.instanceSendFile( song.getPath(), "Share with" );

        // peek leaves the request queued, so answer() can consume it at the end.
        Intent chooser = shadowOf( client ).peekNextStartedActivityForResult().intent;
        assertEquals( Intent.ACTION_CHOOSER, chooser.getAction() );
        assertEquals( "Share with", chooser.getCharSequenceExtra( Intent.EXTRA_TITLE ) );
        Intent send = chooser.getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_SEND, send.getAction() );
        assertEquals( "audio/mpeg", send.getType() );
        assertTrue( (send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 );
        Uri shared = send.getParcelableExtra( Intent.EXTRA_STREAM );
        assertEquals( "com.mirirex.audioprovider", shared.getAuthority() );
        // The shared URI names a copy in the cache dir, compared by canonical path.
        File copy = new File( client.getCacheDir(), "song.mp3" );
        assertEquals( copy.getCanonicalPath(), shared.getPath() );
        assertEquals( "mp3 data", read( copy.getPath() ) );

        // A result from the share target ends the share and deletes the copy; the result carries
        // no data.
        answer( Activity.RESULT_OK, null );
        assertFalse( copy.exists() );
    }

    @Test
    public void shareSendsMixedFilesTogetherAsAudio() throws Exception
    {
        // The first started request is the SEND_MULTIPLE checked below, so this call with an empty
        // title only queued a.mp3 and started nothing.
        NotificationClient.instanceSendFile( phoneFile( "a.mp3", "a" ).getPath(), "" );
        NotificationClient.instanceSendFile( phoneFile( "b.aac", "b" ).getPath(), "Share" );

        Intent send = shadowOf( client ).getNextStartedActivityForResult().intent
            .getParcelableExtra( Intent.EXTRA_INTENT );
        assertEquals( Intent.ACTION_SEND_MULTIPLE, send.getAction() );
        assertEquals( "audio/*", send.getType() );
        assertEquals( 2, send.getParcelableArrayListExtra( Intent.EXTRA_STREAM ).size() );
    }

    // Search the media library

    private void addToMediaLibrary( String path, String title, String type )
    {
        ContentValues values = new ContentValues();
        values.put( MediaStore.Audio.Media.DATA, path );
        values.put( MediaStore.Audio.Media.ARTIST, "Artist of " + title );
        values.put( MediaStore.Audio.Media.ALBUM, "Album of " + title );
        values.put( MediaStore.Audio.Media.TITLE, title );
        // type names one of the is_* flag columns; null leaves all four at their default 0.
        if( type != null )
            values.put( type, 1 );
        client.getContentResolver().insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
    }

    @Test
    public void searchListsMatchingTitlesInOrder()
    {
        // A second PhoneProvider under the media authority, so MediaStore queries reach its
        // in-memory SQLite table, which starts empty each test.
        Robolectric.setupContentProvider( PhoneProvider.class, MediaStore.AUTHORITY );
        addToMediaLibrary( "/sdcard/b.mp3", "Beta song", null );
        addToMediaLibrary( "/sdcard/c.mp3", "Gamma", null );
        addToMediaLibrary( "/sdcard/a.mp3", "alpha song", null );

        // "song" matches "Beta song" and "alpha song" but not "Gamma"; alpha comes first although
        // "B" sorts before "a" in ASCII, so titles are ordered ignoring case.
        assertEquals( "", NotificationClient.searchInstanceAudioFiles( "song" ) );
        // Column 0 moves to the next row and returns its path; columns 1 to 4 read the path,
        // artist, album and title of the current row without moving.
        assertEquals( "/sdcard/a.mp3", NotificationClient.getInstanceNextAudioSearchColumn( 0 ) );
        assertEquals( "/sdcard/a.mp3", NotificationClient.getInstanceNextAudioSearchColumn( 1 ) );
        assertEquals( "Artist of alpha song", NotificationClient.getInstanceNextAudioSearchColumn( 2 ) );
        assertEquals( "Album of alpha song", NotificationClient.getInstanceNextAudioSearchColumn( 3 ) );
        assertEquals( "alpha song", NotificationClient.getInstanceNextAudioSearchColumn( 4 ) );
        assertEquals( "/sdcard/b.mp3", NotificationClient.getInstanceNextAudioSearchColumn( 0 ) );
        // A third move runs past the two matches and gives "".
        assertEquals( "", NotificationClient.getInstanceNextAudioSearchColumn( 0 ) );
    }

    @Test
    public void searchTellsTheKindOfAudioAndEndsWithEmpty()
    {
        Robolectric.setupContentProvider( PhoneProvider.class, MediaStore.AUTHORITY );
        addToMediaLibrary( "/sdcard/1.mp3", "1", MediaStore.Audio.Media.IS_RINGTONE );
        addToMediaLibrary( "/sdcard/2.mp3", "2", MediaStore.Audio.Media.IS_ALARM );
        addToMediaLibrary( "/sdcard/3.mp3", "3", MediaStore.Audio.Media.IS_NOTIFICATION );
        addToMediaLibrary( "/sdcard/4.mp3", "4", MediaStore.Audio.Media.IS_MUSIC );

        // An empty term matches every row.
        NotificationClient.searchInstanceAudioFiles( "" );
        for( String kind : new String[]{ "ringtone", "alarm", "notification", "music" } )
        {
            NotificationClient.getInstanceNextAudioSearchColumn( 0 );
            // Column 5 gives the kind from whichever is_* flag is set.
            assertEquals( kind, NotificationClient.getInstanceNextAudioSearchColumn( 5 ) );
        }
        assertEquals( "", NotificationClient.getInstanceNextAudioSearchColumn( 0 ) );
        // Once past the end, every column gives "", not only column 0.
        assertEquals( "", NotificationClient.getInstanceNextAudioSearchColumn( 4 ) );
    }

    // Scan a file

    @Test
    public void scanAsksTheMediaScannerForTheFile()
    {
        NotificationClient.scanAudioFile( "/sdcard/Music/take.mp3" );

        // The shadow application records broadcasts rather than delivering them, so the test reads
        // the scan request back.
        Intent scan = shadowOf( client.getApplication() ).getBroadcastIntents().get( 0 );
        assertEquals( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction() );
        assertEquals( Uri.parse( "file:///sdcard/Music/take.mp3" ), scan.getData() );
    }
}
