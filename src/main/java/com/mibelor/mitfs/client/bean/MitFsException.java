/*
 * Declares a checked exception carrying an error message and, optionally, the throwable that
 * caused it.
 */
package com.mibelor.mitfs.client.bean;

/**
 * 自定义异常类，该异常包含错误信息。
 * 
 */
public class MitFsException extends Exception {

	private static final long serialVersionUID = 1L;

	public MitFsException(String errmsg) {
		super(errmsg);
	}

	public MitFsException(String errmsg, Throwable e) {
		super(errmsg, e);
	}
}
