/*
 * Plain, unpersisted log entry holding identifiers, a byte log type, typed content data with its
 * length, the author's account id and name, and the log time. It also has optional text, image and
 * audio values and two Integer display flags.
 */
package com.rensaza.taskplus.model;

import java.util.Date;
import java.util.UUID;

public class TaskLog {
	public UUID Id;
	public UUID SentId;
	public byte LogType;
	public String ContentType;
	public String ContentData;
	public Date LogTime;
	public Integer AccountId;
	public String AccountFullName;
	public String Text;
	public String Image;
	public String Audio;
	/**
	 * isShow and isShowTime are Integer fields behind int accessors, so the getters unbox them and
	 * the setters box the given int.
	 */
	public Integer isShow;
	/**
	 * A primitive long, so it reads 0 until set.
	 */
	public long ContentLength;

	public Integer isShowTime;

	public int getIsShowTime() {
		return isShowTime;
	}

	public void setIsShowTime(int isShowTime) {
		this.isShowTime = isShowTime;
	}

	public long getContentLength() {
		return ContentLength;
	}

	public void setContentLength(long contentLength) {
		ContentLength = contentLength;
	}

	public int getIsShow() {
		return isShow;
	}

	public void setIsShow(int isShow) {
		this.isShow = isShow;
	}

	public byte getLogType() {
		return LogType;
	}

	public void setLogType(byte logType) {
		LogType = logType;
	}

	public String getContentType() {
		return ContentType;
	}

	public void setContentType(String contentType) {
		ContentType = contentType;
	}

	public String getContentData() {
		return ContentData;
	}

	public void setContentData(String contentData) {
		ContentData = contentData;
	}

	public UUID getId() {
		return Id;
	}

	public void setId(UUID id) {
		Id = id;
	}

	public UUID getSentId() {
		return SentId;
	}

	public void setSentId(UUID sentId) {
		SentId = sentId;
	}

	public Date getLogTime() {
		return LogTime;
	}

	public void setLogTime(Date logTime) {
		LogTime = logTime;
	}

	/**
	 * AccountId is likewise an Integer exposed as int.
	 */
	public int getAccountId() {
		return AccountId;
	}

	public void setAccountId(int accountId) {
		AccountId = accountId;
	}

	public String getAccountFullName() {
		return AccountFullName;
	}

	public void setAccountFullName(String accountFullName) {
		AccountFullName = accountFullName;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public String getImage() {
		return Image;
	}

	public void setImage(String image) {
		Image = image;
	}

	public String getAudio() {
		return Audio;
	}

	public void setAudio(String audio) {
		Audio = audio;
	}

}
