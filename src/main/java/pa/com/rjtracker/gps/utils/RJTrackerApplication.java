/*
 * Application subclass that creates one Socket.IO client for the configured server address when
 * the app object is constructed, and returns it from getSocket.
 */
package pa.com.rjtracker.gps.utils;

import android.app.Application;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

public class RJTrackerApplication extends Application {
    private Socket mSocket;
    {
        // Runs during Application construction, so a malformed address becomes a RuntimeException
        // at app startup.
        try {
            mSocket = IO.socket(AppConfig.GTRACKER_SERVER_URL);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    public Socket getSocket() {
        return mSocket;
    }
}
