package com.velvadex.android.time;

import android.os.SystemClock;

import com.velvadex.android.common.MmfLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple NTP (version 3) client: one request to a server over UDP, giving the server's time and
 * the elapsedRealtime at which that time was valid.
 */
public class SntpClient
{
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_VERSION = 3;
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;
	// seconds from 1900-01-01 (NTP era) to 1970-01-01, 17 of those 70 years are leap years
	private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

	private long ntpTime;
	private long ntpTimeReference;

	/**
	 * Asks the server for the time.
	 *
	 * @param host NTP server name or address
	 * @param timeout socket timeout in ms
	 * @return true when the server answered; then getNtpTime and getNtpTimeReference are set
	 */
	public boolean requestTime(String host, int timeout)
	{
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);
			InetAddress address = InetAddress.getByName(host);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			// the server copies our transmit time into the originate field
			long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

			// offset of the server clock: the mean of the two one-way differences
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			ntpTimeReference = responseTicks;
		} catch (Exception e) {
			MmfLogger.debug("SntpClient request failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
		return true;
	}

	/**
	 * @return the server time in ms since 1970, valid at getNtpTimeReference
	 */
	public long getNtpTime()
	{
		return ntpTime;
	}

	/**
	 * @return the SystemClock.elapsedRealtime value at which getNtpTime was valid
	 */
	public long getNtpTimeReference()
	{
		return ntpTimeReference;
	}

	private long read32(byte[] buffer, int offset)
	{
		long value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		}
		return value;
	}

	private long readTimeStamp(byte[] buffer, int offset)
	{
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
	}

	private void writeTimeStamp(byte[] buffer, int offset, long time)
	{
		long seconds = time / 1000L + OFFSET_1900_TO_1970;
		long fraction = ((time % 1000L) << 32) / 1000L;
		for (int i = 3; i >= 0; i--) {
			buffer[offset + i] = (byte) seconds;
			seconds >>>= 8;
			buffer[offset + 4 + i] = (byte) fraction;
			fraction >>>= 8;
		}
	}
}
