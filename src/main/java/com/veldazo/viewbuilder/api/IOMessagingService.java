/*
 * Opens a Socket.IO connection meant to run on a background thread. run() builds options with the
 * connector path and the user id as query, registers the caller's listener for
 * "insightsDataProvider" events, then connects. stop() closes the socket made by run() and drops
 * the listener.
 */
package com.veldazo.viewbuilder.api;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

// async api call
public class IOMessagingService implements Runnable
{
    private Socket clientSocketIo;
    private String userId = "", hostName= "";

    Emitter.Listener callback = null;

    /**
     * Casts the first event argument to an org.json JSONObject, re-parses its text into the app's
     * own JSONObject and logs it; any cast or parse failure is only logged.
     */
    private final Emitter.Listener onNewN4Message = args -> {
        try {
            JSONObject resp = (JSONObject) args[0];
            com.veldazo.viewbuilder.app.json.JSONObject jsonObject = new com.veldazo.viewbuilder.app.json.JSONObject(resp.toString());

            Log.d("new message", jsonObject.toString());
        }
        catch (Exception e){
           Log.d("onNewN4Message", e.toString());
        }
    };

    public IOMessagingService(String userId, String hostName, Emitter.Listener callback) {
        this.userId = userId;
        this.hostName = hostName;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            IO.Options opts = new IO.Options();
            opts.path = "/connector.io";
            // The server receives the user id as a query parameter; for example, userId "42" gives
            // "id=42".
            opts.query = "id=" + userId;

            clientSocketIo = IO.socket(hostName, opts);

            // Registering before connect() means the listener is already in place when the
            // connection opens.
            clientSocketIo.on("insightsDataProvider", callback);
            clientSocketIo.connect();
        }
        catch(Exception e)
        {
            // the socket is not created when the host name is invalid
            if (clientSocketIo != null) {
                clientSocketIo.close();
            }
            Log.d("socket io", e.getMessage().toString());
        }
    }

    public void stop()
    {
        try {
            clientSocketIo.close();

            if (callback != null)
            {
                // Clearing the field drops this object's reference to the caller's listener.
                callback = null;
            }
        }
        catch(Exception e)
        {
            Log.d("socket io", e.getMessage().toString());
        }
    }
}
