/*
 * Sends a single command over a new connection to a local TCP command port and returns the reply.
 * send writes the command's JSON as one line, reads until the server closes the stream, and maps
 * the text onto the requested CommonResponse subclass. Any exception, such as a timeout, an I/O
 * error or an unparseable or empty reply, yields a local response with returnCode and pid of -1
 * instead of being thrown, and a read timeout also notifies an optional handler. On every path the
 * socket is closed and the elapsed time logged.
 */
package com.jalririx.playback.cmd;

import android.util.Log;

import com.google.gson.Gson;
import com.jalririx.playback.json.MinicapServerUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class CommonServer {
    private static final String HOST = "localhost";
    private static Gson gson = new Gson();

    public static CommonResponse send(CommonCommand cmd, int timeout) {
        return send(cmd, timeout, CommonResponse.class, null);
    }

    public static CommonResponse send(CommonCommand cmd, int timeout, CommonServer.SocketReadTimeoutHandler socketReadTimeoutHandler) {
        return send(cmd, timeout, CommonResponse.class, socketReadTimeoutHandler);
    }

    /**
     * The declared return type is CommonResponse, so callers must cast to reach the fields of
     * responseClass.
     */
    public static <T extends CommonResponse> CommonResponse send(CommonCommand cmd, int timeout, Class<T> responseClass,
            CommonServer.SocketReadTimeoutHandler socketReadTimeoutHandler) {
        long start = System.currentTimeMillis();
        Socket s = null;
        try {
            s = new Socket(HOST, MinicapServerUtil.getCommandPort());
            // The timeout, in milliseconds, bounds each blocking read, not the connect or the
            // whole exchange.
            s.setSoTimeout(timeout);
            PrintWriter writer = new PrintWriter(s.getOutputStream(), true);
            String command = cmd.toString();
            writer.println(command);
            writer.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));

            StringBuilder msg = new StringBuilder();
            String line;
            // Reads until the server closes its side; lines are joined without separators, so the
            // reply must still be valid JSON once newlines are removed.
            while ((line = in.readLine()) != null) {
                msg.append(line);
            }

            try {
                CommonResponse response = gson.fromJson(msg.toString(), responseClass);
                // Gson returns null for empty input, e.g. when the server closes without writing
                // anything.
                if (response == null) {
                    return constructResponse("Failed to parse server response", -1, -1);
                }

                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
                return constructResponse("invalid response from server", -1, -1);
            }
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            if (socketReadTimeoutHandler != null) {
                try {
                    socketReadTimeoutHandler.socketReadTimedOut(timeout);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return constructResponse("socket timed out", -1, -1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return constructResponse("Error while processing server request: " + ex.getMessage(), -1, -1);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            Log.d("CommonServer", "CommonServer:" + (System.currentTimeMillis() - start) + ":" + cmd);
        }
    }

    /**
     * Failure replies leave extra null.
     */
    private static CommonResponse constructResponse(String aStatus, int aRT, int aPID) {
        CommonResponse r = new CommonResponse();
        r.setReturnCode(aRT);
        r.setStatus(aStatus);
        r.setPid(aPID);
        return r;
    }


    /**
     * Called only when a read times out, not on other failures.
     */
    public interface SocketReadTimeoutHandler {
        void socketReadTimedOut(int timeout);
    }
}
