/*
 * Turns one press gesture into one recording. A down event readies and starts the strategy and
 * stamps the start time, an up event stops it and measures whole seconds, and a cancel stops it
 * and deletes the file. setAudioRecord must be called before the first touch, because every touch
 * case calls the strategy without a null check.
 */
package com.elvatix.qexpress.btnview;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.elvatix.qexpress.R;
import com.elvatix.qexpress.tools.T;

/**
 * Hold to record: pressing starts the RecordStrategy and shows the recording dialog, releasing
 * stops it; a recording of at least MIN_SECONDS goes to the RecordListener, a shorter one is
 * deleted with a tip.
 */
public class RecordButton extends Button {

	public interface RecordListener {
		void recordEnd(String filePath, int seconds);
	}

	/**
	 * Seconds are truncated before the check, so a hold of 1.9 s counts as 1 and is kept, while
	 * 0.9 s counts as 0 and is deleted.
	 */
	private static final int MIN_SECONDS = 1;

	private RecordStrategy audioRecord;
	private RecordListener recordListener;
	private Dialog recordDialog;
	private long startTime;

	public RecordButton(Context context) {
		super(context);
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAudioRecord(RecordStrategy audioRecord) {
		this.audioRecord = audioRecord;
	}

	public void setRecordListener(RecordListener recordListener) {
		this.recordListener = recordListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startRecord();
			break;
		case MotionEvent.ACTION_UP:
			finishRecord();
			break;
		case MotionEvent.ACTION_CANCEL:
			// The gesture was taken away: the recording is dropped.
			stopRecord();
			audioRecord.deleteOldFile();
			break;
		default:
			break;
		}
		// Returning true whatever the action keeps this view receiving the rest of the gesture, so
		// the up or cancel that pairs with each down arrives here; super still runs so the pressed
		// state is drawn.
		super.onTouchEvent(event);
		return true;
	}

	private void startRecord() {
		audioRecord.ready();
		audioRecord.start();
		// elapsedRealtime does not jump when the wall clock is changed, so the measured length
		// stays right.
		startTime = SystemClock.elapsedRealtime();
		recordDialog = new Dialog(getContext(), R.style.Theme_dialog);
		recordDialog.setContentView(R.layout.dialog_record);
		recordDialog.show();
	}

	private void stopRecord() {
		audioRecord.stop();
		// The null check and reset let a later stop find no dialog and do nothing.
		if (recordDialog != null) {
			recordDialog.dismiss();
			recordDialog = null;
		}
	}

	private void finishRecord() {
		stopRecord();
		// Integer division in milliseconds, e.g. 2500 ms / 1000 gives 2.
		int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		if (seconds >= MIN_SECONDS) {
			if (recordListener != null) {
				// The file is kept here; only the short-press and cancel paths delete it.
				recordListener.recordEnd(audioRecord.getFilePath(), seconds);
			}
		} else {
			audioRecord.deleteOldFile();
			T.showToast(getContext(), "录音时间太短");
		}
	}
}
