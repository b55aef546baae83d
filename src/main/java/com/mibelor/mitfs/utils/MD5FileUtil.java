/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KiB reads, so memory use stays
 * fixed for any file size, and returns the 16-byte digest as 32 lowercase hex characters.
 */
package com.mibelor.mitfs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件MD5计算
 */
public class MD5FileUtil
{
	/***
	 * 计算文件的MD5值（分块读取，适用于大文件）
	 * @param file
	 * @return 小写十六进制的MD5值
	 * @throws IOException
	 */
	public static String getFileMD5String(File file) throws IOException
	{
		MessageDigest md5;
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e)
		{
			// A missing MD5 provider surfaces as IOException, so callers catch only one checked
			// type.
			throw new IOException(e);
		}
		InputStream in = new FileInputStream(file);
		try
		{
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1)
			{
				md5.update(buf, 0, len);
			}
		} finally
		{
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md5.digest())
		{
			// A byte of -1 becomes 255 and prints as "ff", always two digits.
			sb.append(String.format("%02x", b & 0xFF));
		}
		return sb.toString();
	}
}
