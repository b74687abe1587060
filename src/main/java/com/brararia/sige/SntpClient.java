package com.brararia.sige;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks one server for the time over SNTP (RFC 4330), UDP port 123. The result is kept for
 * GetNTPAsynctask to read.
 */
class SntpClient {
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_VERSION = 3;
	private static final int ORIGINATE_OFFSET = 24;
	private static final int RECEIVE_OFFSET = 32;
	private static final int TRANSMIT_OFFSET = 40;
	// Seconds from 1900, the NTP epoch, to 1970: 70 years with 17 leap days.
	private static final long OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L;

	private long m_ntpTime;
	private long m_ntpTimeReference;
	private long m_roundTripTime;

	/**
	 * Returns false when no answer comes within aTimeout ms or the answer is malformed.
	 */
	boolean requestTime(String aHost, int aTimeout) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(aTimeout);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);
			long requestTime = System.currentTimeMillis();
			long requestTicks = SystemClock.elapsedRealtime();
			writeTimeStamp(buffer, TRANSMIT_OFFSET, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(aHost), NTP_PORT));

			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			long responseTicks = SystemClock.elapsedRealtime();
			long responseTime = requestTime + (responseTicks - requestTicks);

			int mode = buffer[0] & 0x7;
			int stratum = buffer[1] & 0xff;
			if (response.getLength() < NTP_PACKET_SIZE || mode != NTP_MODE_SERVER || stratum < 1 || stratum > 15) {
				return false;
			}
			long originateTime = readTimeStamp(buffer, ORIGINATE_OFFSET);
			long receiveTime = readTimeStamp(buffer, RECEIVE_OFFSET);
			long transmitTime = readTimeStamp(buffer, TRANSMIT_OFFSET);

			// The server's own processing time does not count towards the round trip.
			m_roundTripTime = (responseTicks - requestTicks) - (transmitTime - receiveTime);
			long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
			m_ntpTime = responseTime + clockOffset;
			m_ntpTimeReference = responseTicks;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	long getNtpTime() {
		return m_ntpTime;
	}

	long getNtpTimeReference() {
		return m_ntpTimeReference;
	}

	long getRoundTripTime() {
		return m_roundTripTime;
	}

	private static long read32(byte[] aBuffer, int aOffset) {
		long value = 0;
		for (int i = 0; i < 4; ++i) {
			value = (value << 8) | (aBuffer[aOffset + i] & 0xff);
		}
		return value;
	}

	/**
	 * Reads a 64-bit NTP time stamp (seconds since 1900 and a binary fraction) as Java milliseconds.
	 */
	private static long readTimeStamp(byte[] aBuffer, int aOffset) {
		long seconds = read32(aBuffer, aOffset);
		long fraction = read32(aBuffer, aOffset + 4);
		return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
	}

	private static void writeTimeStamp(byte[] aBuffer, int aOffset, long aTime) {
		long seconds = aTime / 1000L + OFFSET_1900_TO_1970;
		long fraction = (aTime % 1000L) * 0x100000000L / 1000L;
		for (int i = 0; i < 4; ++i) {
			aBuffer[aOffset + i] = (byte) (seconds >> (24 - 8 * i));
			aBuffer[aOffset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}
}
