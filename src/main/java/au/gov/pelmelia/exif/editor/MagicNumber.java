package au.gov.pelmelia.exif.editor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File types recognised by the first bytes of the file.
 */
public enum MagicNumber {
	JPG(0xFF, 0xD8, 0xFF);

	private final int[] signature;

	MagicNumber(int ... signature) {
		this.signature = signature;
	}

	/**
	 * Returns the type whose signature starts the file, or null for any other file, an empty one
	 * included.
	 */
	public static MagicNumber getMagicNumber(File file) throws IOException {
		byte[] header;
		try (InputStream inputStream = new FileInputStream(file)) {
			header = inputStream.readNBytes(3);
		}

		for (MagicNumber magicNumber : MagicNumber.values()) {
			if (magicNumber.matches(header)) {
				return magicNumber;
			}
		}
		return null;
	}

	private boolean matches(byte[] header) {
		if (header.length < this.signature.length) {
			return false;
		}
		for (int i=0; i<this.signature.length; i++) {
			if ((header[i] & 0xFF) != this.signature[i]) {
				return false;
			}
		}
		return true;
	}
}
