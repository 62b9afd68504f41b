/* Stand-in for the Android Support Library's NotificationCompat: the Builder members that
   NotificationClient calls, handed on to the framework's Notification.Builder. */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat
{
    public static class Builder
    {
        private final Notification.Builder m_builder;

        public Builder( Context context )
        {
            m_builder = new Notification.Builder( context );
        }

        public Builder setSmallIcon( int icon )
        {
            m_builder.setSmallIcon( icon );
            return this;
        }

        public Builder setContentText( CharSequence text )
        {
            m_builder.setContentText( text );
            return this;
        }

        public Notification build()
        {
            return m_builder.build();
        }
    }
}
