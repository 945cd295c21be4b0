package com.zendavel.login.udp.util;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The LAN discovery packet. All numbers are big-endian.
 * <pre>
 * header: magic "NDSC" (4) | command id (2) | MAC address of the sender (6) | payload length (2)
 * payload: tags, each tag id (2) | value length (2) | value
 * </pre>
 * Command 0x0000 is the discovery request (no tags, MAC all zero); 0x0001 is a NAS's reply. Reply tags:
 * 1 server name, 73 display model name, 40 model name (UTF-8 text); 32 configured, 53 admin web port
 * (4-byte ints); 2 MAC address of one network port (6 bytes, one tag per port).
 */
public class Protocols {

	public static final short CMD_DISCOVERY_REQUEST = 0x0000;
	private static final byte[] MAGIC = {'N', 'D', 'S', 'C'};
	private static final int HEADER_LENGTH = 14;
	private static final int TAG_MAC_ADDRESS = 2;

	/** The discovery request datagram. */
	public static byte[] getDiscoveryRequest() {
		byte[] pkt = new byte[HEADER_LENGTH];
		System.arraycopy(MAGIC, 0, pkt, 0, MAGIC.length);
		pkt[4] = (byte) (CMD_DISCOVERY_REQUEST >> 8);
		pkt[5] = (byte) CMD_DISCOVERY_REQUEST;
		return pkt;
	}

	private static boolean hasHeader(byte[] pkt, int pktLen) {
		if (pkt == null || pktLen < HEADER_LENGTH || pkt.length < pktLen)
			return false;
		for (int i = 0; i < MAGIC.length; i++) {
			if (pkt[i] != MAGIC[i])
				return false;
		}
		return true;
	}

	/** The command id, or -1 if this is not a discovery packet. */
	public static short getCmdHeaderCommandId(byte[] pkt) {
		if (pkt == null || !hasHeader(pkt, pkt.length))
			return -1;
		return (short) (((pkt[4] & 0xff) << 8) | (pkt[5] & 0xff));
	}

	/** The sender's MAC address from the header, as "00:11:22:AA:BB:CC"; "" if there is no header. */
	public static String getCmdHeaderMacAddress(byte[] pkt) {
		if (pkt == null || !hasHeader(pkt, pkt.length))
			return "";
		StringBuilder mac = new StringBuilder();
		for (int i = 6; i < 12; i++) {
			if (mac.length() > 0)
				mac.append(':');
			mac.append(String.format(Locale.US, "%02X", pkt[i] & 0xff));
		}
		return mac.toString();
	}

	/** Offset of the first value of the given tag after offset from, or -1. */
	private static int findTag(byte[] pkt, int pktLen, int tag, int from) {
		if (!hasHeader(pkt, pktLen))
			return -1;
		int end = Math.min(pktLen, HEADER_LENGTH + (((pkt[12] & 0xff) << 8) | (pkt[13] & 0xff)));
		int pos = HEADER_LENGTH;
		while (pos + 4 <= end) {
			int id = ((pkt[pos] & 0xff) << 8) | (pkt[pos + 1] & 0xff);
			int len = ((pkt[pos + 2] & 0xff) << 8) | (pkt[pos + 3] & 0xff);
			if (pos + 4 + len > end)
				return -1;
			if (id == tag && pos + 4 > from)
				return pos + 4;
			pos += 4 + len;
		}
		return -1;
	}

	private static int tagLength(byte[] pkt, int valueOffset) {
		return ((pkt[valueOffset - 2] & 0xff) << 8) | (pkt[valueOffset - 1] & 0xff);
	}

	/**
	 * Copies the value of the tag into out (at most outLen bytes) and zero-fills the rest of out.
	 * Returns the number of bytes copied, or -1 if the packet has no such tag.
	 */
	public static int getTagData(byte[] pkt, int pktLen, int tag, byte[] out, int outLen) {
		outLen = Math.min(outLen, out.length);
		for (int i = 0; i < outLen; i++)
			out[i] = 0;
		int at = findTag(pkt, pktLen, tag, 0);
		if (at < 0)
			return -1;
		int n = Math.min(tagLength(pkt, at), outLen);
		System.arraycopy(pkt, at, out, 0, n);
		return n;
	}

	/** The tag's value read as a big-endian unsigned number of up to 4 bytes, or -1 if the tag is missing. */
	public static int getTagDataInt(byte[] pkt, int pktLen, int tag) {
		int at = findTag(pkt, pktLen, tag, 0);
		if (at < 0)
			return -1;
		int len = Math.min(tagLength(pkt, at), 4);
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (pkt[at + i] & 0xff);
		return value;
	}

	/** The MAC addresses (6 bytes each) of every network port in the reply; the header's one if none are listed. */
	public static ArrayList<byte[]> getMacAddressListInBytes(byte[] pkt) {
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		if (pkt == null || !hasHeader(pkt, pkt.length))
			return list;
		int at = findTag(pkt, pkt.length, TAG_MAC_ADDRESS, 0);
		while (at >= 0) {
			if (tagLength(pkt, at) == 6) {
				byte[] mac = new byte[6];
				System.arraycopy(pkt, at, mac, 0, 6);
				list.add(mac);
			}
			at = findTag(pkt, pkt.length, TAG_MAC_ADDRESS, at);
		}
		if (list.isEmpty()) {
			byte[] mac = new byte[6];
			System.arraycopy(pkt, 6, mac, 0, 6);
			list.add(mac);
		}
		return list;
	}
}
