package com.elvatix.qexpress.btnview;

import android.media.MediaRecorder;

import com.elvatix.qexpress.application.MyApplication;

import java.io.File;
import java.io.IOException;

/**
 * Records from the microphone with MediaRecorder into an AMR file under the app's files dir
 * ("record/<millis>.amr"), one new file per recording.
 */
public class AudioRecorder implements RecordStrategy {

	private MediaRecorder recorder;
	private String filePath;

	@Override
	public void ready() {
		File dir = new File(MyApplication.getInstance().getFilesDir(), "record");
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".amr");
		filePath = file.getAbsolutePath();
		// MediaRecorder needs this order: source, format, encoder, output file, then prepare. Any
		// other order throws IllegalStateException.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(filePath);
		try {
			file.createNewFile();
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start() {
		recorder.start();
	}

	@Override
	public void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop() throws when nothing was recorded yet (a very short press).
				e.printStackTrace();
			}
			recorder.release();
			// Setting it to null makes a second stop do nothing and makes getAmplitude return 0.
			recorder = null;
		}
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	/** Peak level since the last call, in decibels; 0 when not recording. */
	@Override
	public double getAmplitude() {
		if (recorder == null) {
			return 0;
		}
		int amplitude = recorder.getMaxAmplitude();
		// Skipping 0 and 1 avoids log10(0). An amplitude of 1000 gives 60 dB, and the maximum of
		// 32767 gives about 90.3 dB.
		return amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
	}

	@Override
	public void deleteOldFile() {
		if (filePath != null) {
			// Deletes only the file from the latest ready call.
			new File(filePath).delete();
		}
	}
}
