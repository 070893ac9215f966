package com.rensaza.taskplus.util;

/**
 * 语音动态的录音（录成 MP3 后由 HttpUtil.uploadImageOrMP3 上传）。
 */
public class AudioRecorder2Mp3Util {
}
