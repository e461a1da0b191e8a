/*
 * Builds an H.264 MP4 video from a folder of screenshot images whose names begin with a numeric
 * timestamp, compared against frame times in milliseconds. generateVideo collects and sorts the
 * images, picks output dimensions from the orientation mode, then runs a MediaCodec encoder.
 * generateSurfaceFrame draws one image per video frame onto the encoder's input Surface, and
 * drainEncoder moves encoded output into a MediaMuxer. prepareEncoder must run before the frame
 * loop and releaseEncoder after it. The encoder, surface, muxer, sample counter and frame cursor
 * are instance state shared by these calls.
 */
package com.jalririx.playback;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PlaybackVideo {

	/**
	 * FIX keeps the given size, the AUTO modes follow the images' majority orientation, and
	 * LANDSCAPE and PORTRAIT force one orientation; each SCALE and ROTATE pair differs only in how
	 * an image whose size doesn't match the video is drawn.
	 */
	public static final int VO_FIX = 0;
	public static final int VO_AUTO_SCALE = 1; 
	public static final int VO_AUTO_ROTATE = 2; 
	public final static int VO_LANDSCAPE_SCALE = 3;
	public final static int VO_LANDSCAPE_ROTATE = 4;
	public final static int VO_PORTRAIT_SCALE = 5;
	public final static int VO_PORTRAIT_ROTATE = 6;
	public final static int VO_DEFAULT_ = VO_AUTO_ROTATE;
	
	private final static String MIME_TYPE = "video/avc";
	private final static String TAG = "PlaybackVideo";
	private final static boolean VERBOSE = false;

	private int frameRate;
	/**
	 * Key frame interval in seconds for KEY_I_FRAME_INTERVAL; the constructor sets 1.
	 */
	private int iframeInterva;
	private Surface mSurface;
	
	private int mWidth;
	private int mHeight;
	private int mBitRate;
	private String framesFolder;
	private String videoFileName;
	/**
	 * Filled and sorted by generateVideo and never cleared, so a second call on the same instance
	 * adds the images again.
	 */
	private ArrayList<RawFrame> frameFiles;
	/**
	 * Index of the image currently shown; it only moves forward across generateSurfaceFrame calls
	 * and is not reset between videos.
	 */
	private int rawFrameIndex;
	/**
	 * The constructor overwrites this default with its argument.
	 */
	private int mVideoOrientation = VO_DEFAULT_;
	
	// encoder / muxer state
	private MediaCodec mEncoder;
	private MediaMuxer mMuxer;
	private MediaCodec.BufferInfo mBufferInfo;
	/**
	 * Stays -1 until the encoder reports its output format and the track is added.
	 */
	private int mTrackIndex;
	private boolean mMuxerStarted;

	// number of samples written to the muxer, used to stamp each sample
	private int mSamplesWritten;
	
	/**
	 * Width and height are a request; generateVideo may swap them to match the orientation mode.
	 */
	public PlaybackVideo(String framesFolder, String videoFileName, int videoOrientation, int width, int height, int frameRate) {
		this.framesFolder = framesFolder;
		this.videoFileName = videoFileName;
		this.mVideoOrientation = videoOrientation;
		this.mWidth = width;
		this.mHeight = height;
		this.frameRate = frameRate;
		this.iframeInterva = 1;
		this.frameFiles = new ArrayList<RawFrame>();
		this.rawFrameIndex = 0;
	}
	
	/**
	 * Returns true only after the end of stream is drained; false for a non-positive duration, an
	 * unreadable folder, no supported images or encoder creation failure. Muxer failure and codec
	 * errors raised as RuntimeException leave the method instead.
	 */
	public boolean generateVideo(Context context, int duration, boolean keepFrames) { // in seconds
		boolean success = false;
		if (duration <= 0) return false;
		
		File[] files = new File(this.framesFolder).listFiles();
		if (files == null) return false;
		int portrainImages = 0;
		int landscapeImages = 0;
		BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        
		for (File file : files) {
			if (PlaybackUtils.isSupportedScreenshotImage(file.getName())) {
				// Image dimensions matter only in the AUTO modes, so only then are bounds decoded;
				// inJustDecodeBounds reads the size without loading pixels.
				boolean checking = (this.mVideoOrientation == VO_AUTO_SCALE 
										|| this.mVideoOrientation == VO_AUTO_ROTATE);
				if (checking) {
					BitmapFactory.decodeFile(file.getAbsolutePath(), opts);	// get image dims
					if (opts.outWidth > opts.outHeight) { // landscape
						landscapeImages ++;
					} else {
						portrainImages ++;
					}
				}
				
				// "1500.png" gives timestamp 1500; if the text before the first dot is not a
				// number, Long.parseLong throws NumberFormatException, which this method doesn't
				// catch.
				int index = file.getName().indexOf(".");
				long timestamp = Long.parseLong(file.getName().substring(0, index));
				frameFiles.add(new RawFrame(timestamp, file.getAbsolutePath()));
			}
		}
		
		if (frameFiles.isEmpty()) {
			return false;
		}
		
		boolean swapWH = false;
		switch(this.mVideoOrientation) {
		case VO_FIX: swapWH = false; break;
		
		case VO_AUTO_SCALE:
		case VO_AUTO_ROTATE:
			// A tie counts as landscape, e.g. 4 portrait and 4 landscape images.
			boolean isLandscapeScreen = (portrainImages <= landscapeImages);
			boolean isLandscapeVideo = (this.mWidth > this.mHeight);
			// Swap when screen and video orientations differ: with more landscape images and a
			// requested 720x1280, true XOR false swaps to 1280x720.
			swapWH = isLandscapeScreen ^ isLandscapeVideo;
			break;
			
		case VO_LANDSCAPE_SCALE:
		case VO_LANDSCAPE_ROTATE:
			swapWH = (this.mWidth < this.mHeight);
			break;
			
		case VO_PORTRAIT_SCALE:
		case VO_PORTRAIT_ROTATE:
			swapWH = (this.mWidth > this.mHeight);
			break;

		default: swapWH = false;
		}
		
		if (swapWH) {
			int temp = mWidth;
			mWidth = mHeight;
			mHeight = temp;
		}

		// sort if necessary
		boolean needToSort = (frameFiles.size() > 1);
		while (needToSort) {
			needToSort = false;
			for (int i=0; i<frameFiles.size()-1; i++) {
				RawFrame f1 = frameFiles.get(i);
				RawFrame f2 = frameFiles.get(i+1);
				if (f1.getTimestamp() > f2.getTimestamp()) {
					frameFiles.remove(i+1);
					frameFiles.add(i, f2);
					needToSort = true;
				}
			}
		}
		
		// 720x1280 at 30 fps gives 720*1280*30*4*0.07 = 7,741,440 bits per second.
		this.mBitRate = (int)((double)(mWidth*mHeight*frameRate*4) * 0.07); // bit per second
				
		long start = SystemClock.elapsedRealtime();

		try {
			prepareEncoder();
			
			// 30 fps for 10 seconds encodes 300 frames regardless of how many images exist.
			int totalFrames = this.frameRate * duration;
			for (int i = 0; i < totalFrames; i++) {
				// With 300 frames, frame 150 reports 50; the last frame reports 99, so 100 is
				// never broadcast.
				int process = i * 100 / totalFrames;
				broadcastProgress(context, process);
				
				// once we receive input for the frame draw and encode
				// first we will get an encoder output buffer and fill it with the frame,
				// the output buffer is fed to the muxer
				drainEncoder(false);
				// Output from earlier frames is drained before this frame is posted, so encoded
				// data reaches the muxer during the loop rather than only at the end.
				generateSurfaceFrame(i);
			}
			// finally, we will finish off by sending an end of stream and drain the remaining
			// buffered output
			drainEncoder(true);
			
			success = true;
		}
		catch (IOException e) {
			// encoder creation failed, no video is produced
		} finally {
			// Runs on every exit, including exceptions that pass through, so the codec, surface
			// and muxer are released either way.
			releaseEncoder();
		}

		long end = SystemClock.elapsedRealtime();
		Log.i(TAG, "Consumed " + (end - start) + "ms for a " + duration + " seconds video");
		
		// delete frames folder
		if (success && !keepFrames) {
			// Deleting the folder succeeds only if nothing else remains in it; the video itself
			// lives in the parent folder and is not touched.
			for (RawFrame frame: frameFiles) {
				new File(frame.getImgFullPath()).delete();
			}
			new File(this.framesFolder).delete();
		}
		
		return success;
	}

	/**
	 * A null context skips the broadcast, so callers may generate without progress reporting.
	 */
	private void broadcastProgress(Context context, int progress) {
		if (context == null) return;
		
		Intent intent = new Intent("filter_script_x");
        intent.putExtra("com.jalririx.scriptx.event", "com.jalririx.scriptx.event.progress");
        intent.putExtra("com.jalririx.scriptx.extra", progress);
    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	private void prepareEncoder() throws IOException {
		mBufferInfo = new MediaCodec.BufferInfo();
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

		// Set some properties.  Failing to specify some of these can cause the MediaCodec
		// configure() call to throw an unhelpful exception.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, this.mBitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, this.iframeInterva);

		// An IOException here propagates to generateVideo, which then returns false.
		mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
		mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		// MediaCodec requires the input surface to be created after configure and before start.
		mSurface = mEncoder.createInputSurface(); 
		mEncoder.start();

		// The video is written to the parent of the frames folder, so removing the frames
		// afterwards keeps it.
		String outputPath = framesFolder + File.separator + ".." + File.separator + this.videoFileName;
		Log.d(TAG, "output file is " + outputPath);
		try {
			mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException ioe) {
			// Unlike encoder failure, this is not caught by generateVideo's IOException handler
			// and leaves that method.
			throw new RuntimeException("MediaMuxer creation failed", ioe);
		}
		
		// Reset per encoding run; drainEncoder relies on these starting values to start the muxer
		// once and number samples from zero.
		mTrackIndex = -1;
		mMuxerStarted = false;
		mSamplesWritten = 0;
	}

	private void releaseEncoder() {
		// Each resource is null-checked because prepareEncoder may have failed before creating the
		// later ones.
		if (mEncoder != null) {
			mEncoder.stop();
			mEncoder.release();
			mEncoder = null;
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		if (mMuxer != null) {
			// Stopping a muxer that never started throws IllegalStateException, so stop runs only
			// after drainEncoder started it.
			if (mMuxerStarted) mMuxer.stop();
			mMuxer.release();
			mMuxer = null;
		}
	}

	/**
	 * With endOfStream false it returns as soon as no output is ready; with true it signals end of
	 * input and keeps polling until the end-of-stream buffer appears.
	 */
	private void drainEncoder(boolean endOfStream) {
		// Each dequeue waits up to 10 ms for output.
		final int TIMEOUT_USEC = 10000;
		if (VERBOSE) Log.d(TAG, "drainEncoder(" + endOfStream + ")");
		if (endOfStream) {
			if (VERBOSE) Log.d(TAG, "sending EOS to encoder");
			mEncoder.signalEndOfInputStream();
		}

		ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
		while (true) {
			int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no output available yet
				if (!endOfStream) {
					break;      // out of while
				} else {
					if (VERBOSE) Log.d(TAG, "no output available, spinning to await EOS");
				}
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				// not expected for an encoder
				encoderOutputBuffers = mEncoder.getOutputBuffers();
			} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// should happen before receiving buffers, and should only happen once
				if (mMuxerStarted) {
					throw new RuntimeException("format changed twice");
				}
				MediaFormat newFormat = mEncoder.getOutputFormat();
				Log.d(TAG, "encoder output format changed: " + newFormat);

				// now that we have the Magic Goodies, start the muxer
				mTrackIndex = mMuxer.addTrack(newFormat);
				mMuxer.start();
				mMuxerStarted = true;
			} else if (encoderStatus < 0) {
				Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
				// let's ignore it
			} else {
				// A non-negative status is the index of a filled output buffer.
				ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
				if (encodedData == null) {
					throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
				}

				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the muxer when we got
					// the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
					if (VERBOSE) Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
					// Zeroing the size keeps config data out of the muxer; the buffer is still
					// released below.
					mBufferInfo.size = 0;
				}

				if (mBufferInfo.size != 0) {
					if (!mMuxerStarted) {
						throw new RuntimeException("muxer hasn't started");
					}

					// adjust the ByteBuffer values to match BufferInfo
					encodedData.position(mBufferInfo.offset);
					encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
					// The encoder's own timestamp is replaced by the frame time of this
					// sample's position in the output.
					mBufferInfo.presentationTimeUs = computePresentationTimeMicroseconds(mSamplesWritten++);
					mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
					if (VERBOSE) {
						Log.d(TAG, "sent " + mBufferInfo.size + " bytes to muxer");
					}
				}

				// Every dequeued buffer goes back to the codec, whether or not it was written.
				mEncoder.releaseOutputBuffer(encoderStatus, false);

				// Leaving on end of stream ends the EOS spin; without it the loop would keep
				// polling.
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					if (!endOfStream) {
						Log.w(TAG, "reached end of stream unexpectedly");
					} else {
						if (VERBOSE) Log.d(TAG, "end of stream reached");
					}
					break;      // out of while
				}
			}
		}
	}
	
	// faking a present time
	private long computePresentationTimeMicroseconds(long frameNum) {
		// Sample 3 at 30 fps is stamped 3*1000*1000/30 = 100000 microseconds; the long argument
		// keeps the product from overflowing int.
		return frameNum * 1000 * 1000 / frameRate;
	}

	private void generateSurfaceFrame(int frameNum) {
		// Frame 45 at 30 fps is 45*1000/30 = 1500 ms into the video.
		final int milliseconds = frameNum * 1000 / frameRate;	// fake the timestamp
		RawFrame frame = frameFiles.get(rawFrameIndex);
		// Null when the cursor is at the last image, which then stays on screen until the video
		// ends.
		RawFrame nextFrame = (rawFrameIndex < frameFiles.size() - 1) ? frameFiles.get(rawFrameIndex + 1) : null;

		// if the timestamp of next frame is smaller than or equal to generated frame, then apply next frame
		while(nextFrame != null && nextFrame.getTimestamp() <= milliseconds) {
			// With images stamped 0, 1000 and 2000, time 1500 moves the cursor from image 0 to
			// image 1000 and stops before 2000; an image stays until the next one's timestamp is
			// reached.
			rawFrameIndex ++;
			frame = nextFrame;
			nextFrame = (rawFrameIndex < frameFiles.size() - 1) ? frameFiles.get(rawFrameIndex + 1) : null;
		}
		

		// Drawing on this canvas and posting it feeds one input frame to the encoder.
		Canvas canvas = mSurface.lockCanvas(null);
		Bitmap bitmap = BitmapFactory.decodeFile(frame.getImgFullPath());
		if (bitmap != null) {
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();
			// An image that exactly matches the video size is drawn unscaled.
			if ((bmpWidth == mWidth) && (bmpHeight == mHeight)) {
				canvas.drawBitmap(bitmap, 0, 0, null);
				
			} else if ((mVideoOrientation == VO_AUTO_ROTATE)
					|| (mVideoOrientation == VO_LANDSCAPE_ROTATE)
					|| (mVideoOrientation == VO_PORTRAIT_ROTATE)) {
				// Rotating 90 degrees and shifting right by mWidth maps (x, y) to (mWidth - y, x),
				// so a 1280x720 image fills a 720x1280 video; no scaling is applied.
				canvas.save();
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				matrix.postTranslate(mWidth, 0);
				canvas.drawBitmap(bitmap, matrix, null);
				canvas.restore();
				
			} else {
				// draws a black rectangle spanned entire video area
				Rect rect = new Rect(0, 0, mWidth, mHeight);
				Paint paint = new Paint();
				paint.setColor(Color.BLACK); 
				paint.setStyle(Paint.Style.FILL); 
				canvas.drawRect(rect, paint);
				
				// calculates scale ratio
				float widthRatio = 1.0f* mWidth / bmpWidth;
				float heightRatio = 1.0f* mHeight / bmpHeight;
				float scaleRatio = (widthRatio < heightRatio)? widthRatio: heightRatio;
				int scaledWidth = (int)((float)bmpWidth * scaleRatio);
				int scaledHeight = (int)((float)bmpHeight * scaleRatio);
				int horizontalMargin = (mWidth - scaledWidth) / 2;
				int verticalMargin = (mHeight - scaledHeight) / 2;

				Rect src = new Rect(0, 0, bmpWidth, bmpHeight);
				Rect dest = new Rect(horizontalMargin, verticalMargin, scaledWidth+horizontalMargin, scaledHeight+verticalMargin);
				canvas.drawBitmap(bitmap, src, dest, null); // just support fit center
			}				
			
			// Frees the pixels now, since each call decodes a new full bitmap.
			bitmap.recycle();
		}
		// Posted even when decoding failed, so each call still submits exactly one frame.
		mSurface.unlockCanvasAndPost(canvas);
	}

	
	/**
	 *	Class of Raw Frame which comes from a captured screen image file
	 */
	private static class RawFrame implements Serializable {
		/**
		 * Parsed from the text before the first dot in the file name.
		 */
		private long timestamp;
		private String imgFullPath;
		
		public RawFrame(long timestamp, String imgFullPath) {
			super();
			this.timestamp = timestamp;
			this.imgFullPath = imgFullPath;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String getImgFullPath() {
			return imgFullPath;
		}
	}
}
