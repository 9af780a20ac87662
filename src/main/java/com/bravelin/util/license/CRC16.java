/*
 * Computes a 16-bit CRC byte by byte using a 256-entry table built once at class load; updates
 * fold each byte into a running value that starts at zero.
 */
package com.bravelin.util.license;

import java.util.zip.Checksum;

/**
 * Table-driven CRC16 checksum (reflected, polynomial 0xA001).
 */

public class CRC16 implements Checksum
{
	private static final int CHAR_BIT = 8;
	private static final int [ ] CRC_TABLE;

	static
	{
		final int polynomial = 0xA001;
		CRC_TABLE = new int [ 256 ];
		for ( int i = 0; i < CRC_TABLE.length; ++i )
		{
			// Each entry is byte value i pushed through eight bit steps, so one table lookup
			// replaces the per-bit loop.
			int accumulator = i;
			for ( int j = 0; j < CHAR_BIT; ++j )
			{
				if ( 0 != ( accumulator & 1 ) )
					accumulator = ( accumulator >>> 1 ) ^ polynomial;
				else
					accumulator >>>= 1;
			}

			CRC_TABLE [ i ] = accumulator;
		}
	} // static

	private int crc;

	public void update ( final int b )
	{
		// The 0xff mask means only the low eight bits of b are used.
		crc = CRC_TABLE [ ( crc ^ b ) & 0xff ] ^ ( crc >>> 8 );
	}

	public void update ( final byte [ ] b , int off , int len )
	{
		while ( len-- > 0 )
		{
			crc = CRC_TABLE [ ( crc ^ b [ off++ ] ) & 0xff ] ^ ( crc >>> 8 );
		}
	}

	public long getValue ( )
	{
		return crc & 0x0000FFFF;
	}

	public void reset ( )
	{
		crc = 0;
	}
}
