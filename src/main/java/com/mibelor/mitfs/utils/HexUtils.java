/*
 * Converts between ints and big-endian byte arrays, the form of the frame length fields; for
 * example, int2bytes(300, 2) gives {0x01, 0x2C} and byteToInt reads that back as 300.
 */
package com.mibelor.mitfs.utils;

/**
 * 报文长度字段与字节数组的转换（网络字节序，高位在前）
 */
public class HexUtils
{
	/***
	 * 整数转成指定长度的字节数组
	 * @param value		整数
	 * @param len		字节数（取value的低len个字节）
	 * @return
	 */
	public static byte[] int2bytes(int value, int len)
	{
		byte[] buf = new byte[len];
		for (int i = len - 1; i >= 0; i--)
		{
			buf[i] = (byte) value;
			value >>>= 8;
		}
		return buf;
	}

	/***
	 * 字节数组转成无符号整数
	 * @param buf		高位在前的字节数组
	 * @return
	 */
	public static int byteToInt(byte[] buf)
	{
		int value = 0;
		for (byte b : buf)
		{
			// The & 0xFF keeps a byte such as 0xFF from sign-extending to -1 before it is ORed in.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}
}
