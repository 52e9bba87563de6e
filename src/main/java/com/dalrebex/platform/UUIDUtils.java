package com.dalrebex.platform;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDUtils {

	/** The 16 bytes of the id: most significant half first. */
	public static byte[] asBytes(UUID uuid) {
		// ByteBuffer writes big-endian, so the bytes follow the order of the id's hex text.
		ByteBuffer bb = ByteBuffer.allocate(16);
		bb.putLong(uuid.getMostSignificantBits());
		bb.putLong(uuid.getLeastSignificantBits());
		return bb.array();
	}
}
