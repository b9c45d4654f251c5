/*
 * Checks that the two kinds of coder read each other's frames. frame() puts the uncompressed tag
 * in front of the data. roundTrip codes that frame with one Contractor, checks the tag byte that
 * leads the result, copies the coded bytes out and decodes them with another Contractor. innerTag
 * instead inflates the coded frame with java.util.zip to read the tag that the deflator chose
 * beneath its zlib step.
 */
package evtavia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

import lib.ArrayResult;
import lib.RCodes;

/**
 * The coders of both kinds read each other's frames, as the tunnel server's coders read the
 * client's.
 */
class CodecTest {
	/**
	 * The result is one byte longer than the data, with the tag at index 0; for example, "+OK\r\n"
	 * (5 bytes) becomes a 6-byte frame.
	 */
	static byte[] frame(byte[] data) {
		byte[] frame = new byte[data.length + 1];
		frame[0] = RCodes.uncompressed;
		System.arraycopy(data, 0, frame, 1, data.length);
		return frame;
	}

	static byte[] roundTrip(Contractor deflator, Contractor inflator, byte[] data, byte expectedTag) {
		byte[] frame = frame(data);
		return roundTrip(deflator, inflator, frame, frame.length, expectedTag);
	}

	/** The first length bytes of frame, coded and decoded. */
	static byte[] roundTrip(Contractor deflator, Contractor inflator, byte[] frame, int length, byte expectedTag) {
		ArrayResult coded = deflator.process(new PoolableArray(frame, length), 64 * 1024);
		// A tag of 0 means the coder's choice is not asserted; the 5-byte frame uses this.
		if (expectedTag != 0) {
			assertEquals(expectedTag, coded.data[coded.offset]);
		}
		// The coded bytes are copied into an array of exactly coded.length bytes starting at 0, so
		// the inflator sees only what would travel, not the coder's buffer and offset.
		byte[] wire = new byte[coded.length];
		System.arraycopy(coded.data, coded.offset, wire, 0, coded.length);
		ArrayResult decoded = inflator.process(new PoolableArray(wire, wire.length), 64 * 1024);
		byte[] out = new byte[decoded.length];
		System.arraycopy(decoded.data, decoded.offset, out, 0, decoded.length);
		return out;
	}

	@Test
	void eachKindDecodesTheOthersTextBinaryAndShortFrames() {
		// new char[200] holds 200 NUL characters, and each is replaced by the request, giving 200
		// copies of the text.
		byte[] http = new String(new char[200]).replace("\0", "GET /index.html HTTP/1.1\r\nHost: www.example.com\r\nAccept: text/html\r\n\r\n").getBytes();
		byte[] mail = new String(new char[200]).replace("\0", "MAIL FROM:<a@example.com>\r\nRCPT TO:<b@example.com>\r\nDATA\r\n").getBytes();
		// Seeded random bytes don't shrink, so they are expected back under the uncompressed tag.
		byte[] binary = new byte[30000];
		new Random(3).nextBytes(binary);
		byte[] shortOne = "+OK\r\n".getBytes();
		// The pairs cover each kind decoding the other kind's output, plus one pair of the same
		// kind.
		Contractor[][] pairs = { { new TDeflator(), new AsyncInflator() }, { new AsyncDeflator(), new TInflator() },
			{ new TDeflator(), new TInflator() } };
		for (Contractor[] pair : pairs) {
			// The preference is set before each text, so both dictionaries are exercised. The
			// binary and short frames keep the mail preference.
			pair[0].setPreferedMethod(RCodes.useHTTPContractor);
			assertArrayEquals(http, roundTrip(pair[0], pair[1], http, RCodes.useJZLIB));
			pair[0].setPreferedMethod(RCodes.useSMTPPOP3Contractor);
			assertArrayEquals(mail, roundTrip(pair[0], pair[1], mail, RCodes.useJZLIB));
			assertArrayEquals(binary, roundTrip(pair[0], pair[1], binary, RCodes.uncompressed));
			assertArrayEquals(shortOne, roundTrip(pair[0], pair[1], shortOne, (byte) 0));
		}
	}

	@Test
	void aWordIsNotMatchedPastTheFramesLength() {
		byte[] frame = frame(new String(new char[100]).replace("\0", "GET /index.html HTTP/1.1\r\nHost: a\r\n").concat("Host: ").getBytes());
		// the frame ends in "Ho"; "st: " is left in the buffer from a longer read
		int length = frame.length - 4;
		for (Contractor deflator : new Contractor[] { new TDeflator(), new AsyncDeflator() }) {
			deflator.setPreferedMethod(RCodes.useHTTPContractor);
			// The expected bytes run from index 1, after the tag, up to the cut.
			assertArrayEquals(Arrays.copyOfRange(frame, 1, length), roundTrip(deflator, new AsyncInflator(), frame, length, RCodes.useJZLIB));
		}
	}

	@Test
	void unknownTagOrBrokenStreamDecodesToNull() {
		for (Contractor inflator : new Contractor[] { new AsyncInflator(), new TInflator() }) {
			// 'Z' is not a known tag. The second frame carries the zlib tag but no valid zlib
			// stream after it, and both frames must give null.
			assertNull(inflator.process(new PoolableArray(new byte[] { 'Z', 1, 2 }, 3), 1024));
			assertNull(inflator.process(new PoolableArray(new byte[] { RCodes.useJZLIB, 1, 2, 3 }, 4), 1024));
		}
	}

	/** The dictionary tag under the zlib step of a coded frame. */
	static byte innerTag(Contractor deflator, byte[] data) throws Exception {
		byte[] frame = frame(data);
		ArrayResult coded = deflator.process(new PoolableArray(frame, frame.length), 64 * 1024);
		assertEquals(RCodes.useJZLIB, coded.data[coded.offset]);
		Inflater zlib = new Inflater();
		// Skips the one tag byte in front of the zlib data.
		zlib.setInput(coded.data, coded.offset + 1, coded.length - 1);
		byte[] inner = new byte[64 * 1024];
		zlib.inflate(inner);
		return inner[0];
	}

	@Test
	void withoutAPreferenceTheShorterDictionaryWinsAndStays() throws Exception {
		byte[] mail = new String(new char[100]).replace("\0", "MAIL FROM:<a@example.com>\r\nRCPT TO:<b@example.com>\r\n").getBytes();
		byte[] http = new String(new char[100]).replace("\0", "GET /index.html HTTP/1.1\r\nAccept: text/html\r\n").getBytes();
		// Each deflator is new, so its choice for the HTTP text can only come from the mail frame
		// it has just coded.
		for (Contractor deflator : new Contractor[] { new TDeflator(), new AsyncDeflator() }) {
			assertEquals(RCodes.useSMTPPOP3Contractor, innerTag(deflator, mail));
			// the HTTP dictionary would shorten it, but the mail one stays preferred
			assertEquals(RCodes.uncompressed, innerTag(deflator, http));
		}
		// A new TDeflator that has seen no mail frame picks the HTTP dictionary for the same text.
		assertEquals(RCodes.useHTTPContractor, innerTag(new TDeflator(), http));
	}
}
