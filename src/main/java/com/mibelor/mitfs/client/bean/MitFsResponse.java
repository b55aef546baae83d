/*
 * Holds what the server returned after an upload or download: a result code and message, plus the
 * file details sent back with them. The two-argument constructor records only the outcome. The
 * full constructor also fills every file field. filename has no getter and appears only in
 * toString.
 */
package com.mibelor.mitfs.client.bean;

import java.io.File;

import org.json.JSONObject;

/**
 * 构造上传、下载后，服务端返回的信息Bean，
 * 
 * <b>文件基本信息</b>：resid、sysNo、tlid、termid、transSeq、fileMd5、exdata、localFile、filename
 */
public class MitFsResponse {

	private String resultCode;
	private String resultMessage;

	private String resid;
	private String sysNo;

	private String tlid;
	private String termid;
	private String transSeq;

	private String fileMd5;
	private String exdata;

	private File localFile;
	private String filename;

	/**
	 * Every file field stays null, so their getters return null.
	 */
	public MitFsResponse(String resultCode, String resultMessage) {

		super();
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
	}

	public MitFsResponse(String resultCode, String resultMessage, String resid, String sysNo, String tlid,
			String termid, String transSeq, String fileMd5, String exdata, File localFile, String filename) {

		super();
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
		this.resid = resid;
		this.sysNo = sysNo;
		this.tlid = tlid;
		this.termid = termid;
		this.transSeq = transSeq;
		this.fileMd5 = fileMd5;
		this.exdata = exdata;
		this.localFile = localFile;
		this.filename = filename;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public String getResid() {
		return resid;
	}

	public String getSysNo() {
		return sysNo;
	}

	public String getTlid() {
		return tlid;
	}

	public String getTermid() {
		return termid;
	}

	public String getTransSeq() {
		return transSeq;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public File getLocalFile() {
		return localFile;
	}

	public String getExdata() {
		return exdata;
	}

	@Override
	public String toString() {

		// With org.json, putting a null value removes the key, so null string fields are left out
		// of the JSON text.
		try {
			JSONObject tmp = new JSONObject();
			tmp.put("resultCode", resultCode);
			tmp.put("resultMessage", resultMessage);
			tmp.put("resid", resid);
			tmp.put("sysNo", sysNo);
			tmp.put("tlid", tlid);
			tmp.put("termid", termid);
			tmp.put("transSeq", transSeq);
			tmp.put("fileMd5", fileMd5);
			tmp.put("exdata", exdata);
			// Unlike the other fields, a null localFile is written as the literal string "null"
			// instead of being omitted.
			tmp.put("localFile", localFile != null ? localFile.getAbsolutePath() : "null");
			tmp.put("filename", filename);
			return tmp.toString();
		} catch (Exception e) {
		}
		// If building the JSON throws, this falls back to Object's class-name-and-hash text.
		return super.toString();
	}

}
