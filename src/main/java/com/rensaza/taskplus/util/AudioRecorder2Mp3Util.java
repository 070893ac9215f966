package com.rensaza.taskplus.util;

/**
 * 语音动态的录音（录成 MP3 后由 HttpUtil.uploadImageOrMP3 上传）。
 * 现有代码只声明了这个类型的字段（TaskProcessDynamicActivity），没有调用任何成员。
 */
public class AudioRecorder2Mp3Util {
}
