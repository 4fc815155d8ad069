package app.core;

import java.io.UnsupportedEncodingException;

public class StringDecoder {

	// XOR key applied after the shuffle (placeholder)
	byte[] secondKey = new byte[1024];

	// block permutation table (placeholder)
	int[] shuffleIndices = new int[1024];

	// not read by decode (placeholder)
	byte[] unusedBytes = new byte[24];

	// XOR key applied before the shuffle (placeholder)
	byte[] firstKey = new byte[1024];

	// Decodes in place: XOR, per-block unshuffle, XOR, then drops 24 padding bytes per 1024-byte block
	public String decode(byte[] input) {

		// The caller's array is overwritten; pass a copy to keep the input.
		byte[] bytes = input;
		int length = bytes.length;

		for (int i = length - 1; i >= 0; i--) {
			// The key is offset by one, so byte 1023 uses firstKey[0].
			int wrappedIndex = (i + 1) % 1024;
			bytes[i] ^= firstKey[wrappedIndex];
		}

		for (int offset = 0; offset < length; offset += 1024) {
			int blockSize = Math.min(length - offset, 1024);
			int[] filtered = new int[1024];
			int count = 0;

			for (int i = 0; i <= 1023; i++) {
				// For a short last block, this keeps only in-range indices in their table order.
				if (shuffleIndices[i] < blockSize) {
					filtered[count++] = shuffleIndices[i];
				}
			}

			// Swaps run from the end of the block backward; reversing this order changes the
			// result.
			for (int i = blockSize - 1; i >= 0; i--) {
				int idx = offset + i;
				byte temp = bytes[idx];
				bytes[idx] = bytes[offset + filtered[i]];
				bytes[offset + filtered[i]] = temp;
			}
		}

		for (int i = 1; i <= length; i++) {
			int wrappedIndex = i % 1024;
			bytes[i - 1] ^= secondKey[wrappedIndex];
		}

		// This drops 24 bytes per block, partial or not: 2048 bytes give 2000.
		byte[] cleaned = new byte[length
				- (int) (Math.floor((length - 1) / 1024) * 24 + 24)];

		for (int i = 0, j = 0; i < length; i++) {
			int pos = (int) Math.floor(i / 1024) * 1024;
			int blockLen = length - pos > 1024 ? 1024 : length - pos;

			// Only the last 24 bytes of each block are skipped.
			if (i < pos + blockLen - 24) {
				cleaned[j++] = bytes[i];
			}
		}

		String result = "error while decoding";

		try {
			result = new String(cleaned, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return result;
	}
}
