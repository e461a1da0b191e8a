#!/system/bin/sh
# Starts the Playback Agent on the device. Run from a PC:
#   adb shell sh /sdcard/Android/data/com.jalririx.playback/minicap/prime.sh
DIR=$(dirname "$0")
BIN=/data/local/tmp
pkill -f $BIN/minicap 2>/dev/null
cp "$DIR/minicap" $BIN/minicap
cp "$DIR/minicap.so" $BIN/minicap.so
chmod 755 $BIN/minicap
LD_LIBRARY_PATH=$BIN nohup $BIN/minicap >/dev/null 2>&1 &
echo "Playback Agent started"
