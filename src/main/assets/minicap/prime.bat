@echo off
rem Starts the Playback Agent on the connected device (adb must be on the PATH).
adb shell sh /sdcard/Android/data/com.jalririx.playback/minicap/prime.sh
pause
