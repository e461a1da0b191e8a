/*
 * Reply carrying a version number and a UDP port, read from the JSON keys version and udp_port.
 */
package com.jalririx.playback.cmd;

public class GetInfoResponse extends CommonResponse {
    private int version;
    private int udp_port;

    public int getUDPPort() {
        return udp_port;
    }

    public int getVersion() {
        return version;
    }

}
