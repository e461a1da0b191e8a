/*
 * Queries an NTP server over UDP on a short-lived worker thread and returns the parsed reply, or
 * null. The caller blocks in Thread.join while the worker sends one request and waits for one
 * answer. The worker hands the reply back through an AtomicReference. Replies with a non-positive
 * stratum or a mode other than 4 (server) are dropped.
 */
package com.jalririx.playback.utils;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReference;

public class SntpClient {
    /**
     * Most Simple SNTP Client to query NTP server to get the
     * time according to that server
     *
     *
     */

    private NtpMessage returnMessage = null;

    public SntpClient(){

    }

    /**
     * Uses a 500 ms socket timeout, so the caller waits at most about 2.5 seconds in total.
     */
    public NtpMessage requestNtpMessage(String host){
        return requestNtpMessage(host,500);
    }

    private NtpMessage requestNtpMessage(final String host, final int timeout){
        returnMessage = null;
        final AtomicReference<NtpMessage> result = new AtomicReference<NtpMessage>(null);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {


                DatagramSocket socket = null;

                try {

                    // Send request
                    socket = new DatagramSocket();

                    // set the timeout in milliseconds
                    socket.setSoTimeout(timeout);

                    InetAddress address = InetAddress.getByName(host);

                    // One buffer serves as both the request and the receive buffer, so the
                    // server's reply overwrites the request bytes before they are parsed.
                    byte[] buffer = new NtpMessage().toByteArray();
                    DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);


                    // Set the transmit timestamp *just* before sending the packet
                    DatagramPacket socketPacket = request;
                    // Converts Unix milliseconds to seconds and adds the offset between the 1900
                    // NTP epoch and the 1970 Unix epoch, because NTP timestamps count from 1900.
                    // Byte 40 is where the packet's transmit timestamp field starts.
                    NtpMessage.encodeTimestamp(socketPacket.getData(), 40, (System.currentTimeMillis()/1000.0) + 2208988800.0);


                    socket.send(request);


                    // Get response
                    DatagramPacket response = new DatagramPacket(buffer, buffer.length);
                    socket.receive(response);

                    // Immediately record the incoming timestamp
                    double destinationTimestamp = (System.currentTimeMillis()/1000.0) + 2208988800.0;



                    // Process response
                    NtpMessage msg = new NtpMessage(response.getData());

                    double roundTripDelay = (destinationTimestamp-msg.originateTimestamp) -
                            (msg.transmitTimestamp-msg.receiveTimestamp);

                    double localClockOffset = ((msg.receiveTimestamp - msg.originateTimestamp) +
                            (msg.transmitTimestamp - destinationTimestamp) ) / 2;


                    // Close socket
                    socket.close();

                    // Check validity
                    if ((msg.stratum <= 0) || (msg.mode != 4)){
                        Log.e("NTP","Invalid time received from the server:stratum=" + msg.stratum + "&mode=" + msg.mode);
                        return;
                    }

                    // Only a valid reply reaches this line; every other path leaves the reference
                    // null.
                    result.set(msg);


                } catch (Exception ex) {


                    ex.printStackTrace();

                    result.set(null);

                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception e) {

                        }

                    }
                }
            }
        });
        t.start();

        try{
            // Gives the worker the socket timeout plus 2000 ms. An interruption while waiting is
            // swallowed, and the method returns whatever result holds.
            t.join(timeout+2000);
        }catch (Exception e){

        }

        if (t.isAlive()){
            t.interrupt();
        }





        // Null on timeout, exception or an invalid stratum or mode. The AtomicReference makes the
        // worker's write visible to this thread.
        return result.get();
    }




}
