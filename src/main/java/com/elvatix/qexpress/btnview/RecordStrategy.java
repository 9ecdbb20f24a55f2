package com.elvatix.qexpress.btnview;

/**
 * Callers are expected to call ready, then start, then stop, before reading the file path or
 * amplitude.
 */
public interface RecordStrategy {

  /**录制准备*/
  void ready();

  /**开始录制*/
  void start();

  /**停止录制*/
  void stop();

  /**获得录制文件*/
  String getFilePath();

  /**获得录制分贝*/
  double getAmplitude();

  /**删除录制文件*/
  void deleteOldFile();

}
