/*
 * Byte array of fixed capacity with a separate logical length, limit, that marks how many leading
 * bytes are meaningful.
 */
package com.evvitro.advertising.protocol;

public class ByteArray
{

	protected byte[] buffer = null;
	protected int limit;

	public void setLimit(int newval)
	{
		limit = newval;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	/**
	 * Returns a new array holding the first limit bytes; a limit above capacity makes arraycopy
	 * throw.
	 */
	public byte[] getLimitedBuffer()
	{
		byte[] ret = new byte[limit];

		System.arraycopy(buffer, 0, ret, 0, limit);

		return ret;
	}

	/**
	 * newData must hold at least limit bytes and limit must not exceed capacity, or arraycopy
	 * throws.
	 */
	public void setBuffer(byte[] newData, int limit)
	{
		System.arraycopy(newData, 0, buffer, 0, limit);
		this.limit = limit;
	}

	public int getLimit()
	{
		return limit;
	}

	public int getCapacity()
	{
		return buffer.length;
	}

	public ByteArray(int limit)
	{
		buffer = new byte[limit];

		this.limit = limit;
	}

	public ByteArray(byte[] newData)
	{
		this(newData.length);

		System.arraycopy(newData, 0, buffer, 0, limit);
	}
}
