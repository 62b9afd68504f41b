/* Stand-in for the Android Support Library's FileProvider.getUriForFile(): a content URI
   under the given authority that names the file. */
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider
{
    public static Uri getUriForFile( Context context, String authority, File file )
    {
        return new Uri.Builder().scheme( "content" ).authority( authority )
            .path( file.getAbsolutePath() ).build();
    }
}
