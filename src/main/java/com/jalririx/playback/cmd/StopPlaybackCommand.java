package com.jalririx.playback.cmd;

/**
 * Tell minicap-server to stop playing a file.
 */
public class StopPlaybackCommand extends CommonCommand
{
   /**
    * Counterpart to PlaybackCommand; it carries only the name "stop_play".
    */
   public StopPlaybackCommand() {
      super("stop_play");
   }
}
