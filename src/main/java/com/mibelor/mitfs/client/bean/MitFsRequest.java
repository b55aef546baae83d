/*
 * Holds the fields of one file transfer request, built only through the static factories because
 * every constructor is private. The download factory fills resid and tempPath. The upload
 * factories fill transSeq and the local file, and the file's name and MD5 are derived when the
 * bean is built. After construction only exdata can be changed.
 */
package com.mibelor.mitfs.client.bean;

import com.mibelor.mitfs.utils.MD5FileUtil;

import java.io.File;
import java.io.IOException;

public class MitFsRequest {

	private String resid;
	private String sysNo;

	private String tlid;
	private String termid;
	private String transSeq;

	private File localFile;
	private String fileMd5;
	private String exdata;
	private String filename;

	private String tempPath;

	private MitFsRequest() {
	}

	/**
	 * 创建文件下载请求bean
	 * 
	 * @param sysNo
	 * @param tlid
	 * @param termid
	 * @param resid
	 * @param tempPath
	 * @return
	 */
	public static MitFsRequest CreateDownLoadReqBean(String sysNo, String tlid, String termid, String resid,
			String tempPath) {

		return new MitFsRequest(resid, sysNo, tlid, termid, tempPath);
	}

	/**
	 * 创建文件上传请求bean
	 * 
	 * @param sysNo
	 * @param tlid
	 * @param termid
	 * @param transSeq
	 * @param file
	 * @param desName
	 * @return
	 */
	public static MitFsRequest CreateUploadReqBean(String sysNo, String tlid, String termid, String transSeq, File file,
			String desName) {

		return new MitFsRequest(sysNo, tlid, termid, transSeq, file, desName);
	}

	/**
	 * 创建文件上传请求bean
	 * 
	 * @param sysNo
	 * @param tlid
	 * @param termid
	 * @param transSeq
	 * @param file
	 * @return
	 */
	public static MitFsRequest CreateUploadReqBean(String sysNo, String tlid, String termid, String transSeq,
			File file) {

		// Passing null as the destination name makes the constructor fall back to the local file's
		// own name.
		return CreateUploadReqBean(sysNo, tlid, termid, transSeq, file, null);
	}

	/*  以下为下载构造函数 */
	private MitFsRequest(String resid, String sysNo, String tlid, String termid, String tempPath) {

		// A download bean leaves transSeq, localFile, fileMd5 and filename null, so getFileSize
		// needs an upload bean.
		this.resid = resid;
		this.sysNo = sysNo;
		this.tlid = tlid;
		this.termid = termid;
		this.tempPath = tempPath;
	}

	/*  以下为上传构造函数 */

	private MitFsRequest(String sysNo, String tlid, String termid, String transSeq, File file, String desfilename) {

		this.sysNo = sysNo;
		this.tlid = tlid;
		this.termid = termid;
		this.transSeq = transSeq;
		this.localFile = file;

		this.filename = desfilename;

		// For example, a null name with the file /tmp/a.txt gives filename a.txt. A null file
		// throws NullPointerException here.
		if (filename == null)
			filename = this.localFile.getName();

		// Reads the whole file to hash it while the bean is built. If an IOException occurs, it is
		// printed and fileMd5 stays null, and the bean is still returned.
		try {
			this.fileMd5 = MD5FileUtil.getFileMD5String(this.localFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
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

	public File getLocalFile() {
		return localFile;
	}

	public String getFileMd5() {
		return fileMd5;
	}

	public int getFileSize() {
		// File.length returns 0 for a missing file. The cast keeps only the low 32 bits, so a
		// 3,000,000,000-byte file comes back negative.
		return (int) localFile.length();
	}

	public String getExdata() {
		return exdata;
	}

	public void setExdata(String exdata) {
		this.exdata = exdata;
	}

	public String getFilename() {
		return filename;
	}

	public String getTempPath() {
		return tempPath;
	}

}
