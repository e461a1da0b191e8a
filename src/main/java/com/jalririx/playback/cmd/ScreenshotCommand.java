/*
 * Screenshot request with only ScreenCommand's settings; toString emits them as JSON without a
 * command name, which CommonCommand's screenshot constructor supplies.
 */
package com.jalririx.playback.cmd;

/**
 * Tell minicap-server to capture a screenshot.
 */
public class ScreenshotCommand extends ScreenCommand
{

   public ScreenshotCommand(int realWidth, int realHeight, int desiredWidth, int desiredHeight, boolean autoResize, String
      fileName,int timeoutMs) 
   {
      super(realWidth, realHeight, desiredWidth, desiredHeight, autoResize, fileName, timeoutMs);
   }


   @Override
   public String toString()
   {
      return gson.toJson(this);
   }

}
