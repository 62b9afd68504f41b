package com.mirirex.mp3trueedit;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/* The start: Android opens the file named by -Dmp3 with mp3TrueEdit, and this prints what
   the C++ side then reads. Not a test; run it with
   mvn -B -q test -Dtest=OpenWithExample -Dmp3=song.mp3 */
@RunWith( RobolectricTestRunner.class )
public class OpenWithExample
{
    @Test
    public void openWith()
    {
        Intent view = new Intent( Intent.ACTION_VIEW );
        view.setDataAndType( Uri.fromFile( new File( System.getProperty( "mp3" ) ).getAbsoluteFile() ),
                             "audio/mpeg" );
        // Only create(): the intent is read when the activity is created.
        Robolectric.buildActivity( NotificationClient.class, view ).create();
        System.out.println( "getIntentFilename(0): " + NotificationClient.getIntentFilename( 0 ) );
        System.out.println( "getAppStorageRoot(): " + NotificationClient.getAppStorageRoot() );
    }
}
