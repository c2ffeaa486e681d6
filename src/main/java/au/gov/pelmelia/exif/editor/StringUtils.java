package au.gov.pelmelia.exif.editor;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Pattern;

import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoRational;

public class StringUtils {
	/**
	 * GPS tag 0x001F, the horizontal positioning error in metres. Commons Imaging has no constant
	 * for it. EAtlasField.RADIUS keeps the location accuracy in it.
	 */
	public static final TagInfoRational GPS_TAG_GPS_H_POSITIONING_ERROR = new TagInfoRational(
			"GPSHPositioningError", 0x001F, TiffDirectoryType.EXIF_DIRECTORY_GPS);

	// A decimal number with an optional sign, such as "-23.44", "2" or "0.5".
	private static final Pattern NUMERIC_PATTERN = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)");

	public static String trim(String str) {
		return str == null ? null : str.trim();
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}

	public static boolean isNumeric(String str) {
		return str != null && NUMERIC_PATTERN.matcher(str).matches();
	}

	/**
	 * Plain decimal notation, never an exponent, so the text passes isNumeric: 0.0001 gives
	 * "0.0001", not "1.0E-4".
	 */
	public static String doubleToString(Double value) {
		if (value == null) {
			return null;
		}
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	/**
	 * Path of the file relative to the folder, with "/" separators and "../" for a file outside
	 * the folder.
	 */
	public static String getFileRelativePath(File folder, File file) {
		Path filePath = file.toPath().toAbsolutePath().normalize();
		Path folderPath = folder.toPath().toAbsolutePath().normalize();
		return folderPath.relativize(filePath).toString().replace(File.separatorChar, '/');
	}

	/**
	 * The file that a path, relative to the folder, points to. An absolute path is taken as it is.
	 */
	public static File getFileFromRelativePath(File folder, String path) {
		File file = new File(path);
		if (file.isAbsolute()) {
			return file;
		}
		return folder.toPath().resolve(path).normalize().toFile();
	}

	/**
	 * Compares runs of digits by their value, so "img2.jpg" comes before "img10.jpg".
	 */
	public static class NaturalOrderComparator implements Comparator<String> {
		@Override
		public int compare(String s1, String s2) {
			int i1 = 0, i2 = 0;
			while (i1 < s1.length() && i2 < s2.length()) {
				char c1 = s1.charAt(i1);
				char c2 = s2.charAt(i2);
				if (Character.isDigit(c1) && Character.isDigit(c2)) {
					int end1 = NaturalOrderComparator.digitsEnd(s1, i1);
					int end2 = NaturalOrderComparator.digitsEnd(s2, i2);
					BigDecimal number1 = new BigDecimal(s1.substring(i1, end1));
					BigDecimal number2 = new BigDecimal(s2.substring(i2, end2));
					int cmp = number1.compareTo(number2);
					if (cmp != 0) {
						return cmp;
					}
					i1 = end1;
					i2 = end2;
				} else {
					if (c1 != c2) {
						return c1 - c2;
					}
					i1++;
					i2++;
				}
			}
			if (i1 < s1.length() || i2 < s2.length()) {
				return (s1.length() - i1) - (s2.length() - i2);
			}
			// Same values written differently, such as "img02" and "img2"
			return s1.compareTo(s2);
		}

		private static int digitsEnd(String str, int start) {
			int end = start;
			while (end < str.length() && Character.isDigit(str.charAt(end))) {
				end++;
			}
			return end;
		}
	}
}
