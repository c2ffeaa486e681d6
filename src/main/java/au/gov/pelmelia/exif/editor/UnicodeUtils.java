package au.gov.pelmelia.exif.editor;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts text to ISO-8859-1 or to ASCII through two lookup maps, each applied with a
 * one-character regex class built from its keys.
 */
public class UnicodeUtils {
	private static final Logger LOGGER = Logger.getLogger(UnicodeUtils.class.getName());

	/**
	 * Conversion map to convert Character to ISO-8859-1 valid Character.
	 * Note: 
	 * 	A conversion may be empty if:
	 *    - the Character is invisible (fix paragraphs, spaces, etc.)
	 *    - the Character is a stray combining accent
	 */
	private static final Map<Character, String> UNICODE_TO_ISO_8859_1_CONVERSION_MAP;
	static {
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP = new HashMap<Character, String>();

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u02B0', "^h");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2070', "^0");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2074', "^4");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2075', "^5");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2076', "^6");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2077', "^7");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2078', "^8");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2079', "^9");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2071', "^i");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u207F', "^n");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2080', "0");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2081', "1");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2082', "2");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2083', "3");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2084', "4");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2085', "5");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2086', "6");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2087', "7");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2088', "8");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2089', "9");

		// Remove invisible characters
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u00AD', ""); // soft-hyphen
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u035C', ""); // combining double breve below

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u200B', ""); // zero-width space
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u200C', ""); // zero-width non-joiner
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u200D', ""); // zero-width joiner
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u200E', ""); // left-to-right mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u200F', ""); // right-to-left mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2028', ""); // line separator
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2029', ""); // paragraph separator

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u202A', ""); // left-to-right embedding
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u202B', ""); // right-to-left embedding
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u202C', ""); // pop directional formatting
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u202D', ""); // left-to-right override
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u202E', ""); // right-to-left override

		// Normalize Unicode spaces (check whether extra spaces have a meaning)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2000', " "); // En Quad
		// One entry may expand to several characters, so the output can be longer than the input.
		// Em widths become two spaces, and the hair space becomes nothing.
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2001', "  "); // Em Quad
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2002', " "); // En Space
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2003', "  "); // Em Space
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2004', " "); // Three-Per-Em Space
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2005', " "); // Four-Per-Em Space
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2006', " "); // Six-Per-Em Space
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2007', " "); // Figure Space
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2008', " "); // Punctuation Space
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2009', " "); // Thin Space
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u200A', ""); // Hair Space
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u202F', " "); // Narrow No-Break Space

		// Normalize Unicode dashes (replace all variations of dashes with the ASCII dash)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u058A', "-"); // hyphen
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2010', "-"); // hyphen
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2011', "-"); // non-breaking hyphen
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2012', "-"); // figure dash
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2013', "-"); // en dash
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2014', "-"); // em dash
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2015', "-"); // horizontal bar
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2043', "-"); // hyphen bullet
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u207B', "-"); // superscript minus
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u208B', "-"); // subscript minus
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\uFE63', "-"); // small hyphen-minus
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\uFF0D', "-"); // full width hyphen-minus

		// Replace dash with equal
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u30A0', "="); // Katakana–Hiragana double hyphen

		// stray accent (&#769;)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u0301', "");
		// stray accent (&#791;)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u0317', "");

		// Normalize Unicode quotes (replace all variations of quotes with the ASCII quotes)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u02CB', "'"); // modifier letter grave accent
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u02CE', ","); // modifier letter low grave accent
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u02DF', "x"); // modifier letter cross accent
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u02FE', "'"); // modifier letter extra-high low tone bar
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u02F5', "\""); // modifier letter middle double grave accent

		// stray accent (&#768;)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u0300', "");
		// stray accent (&#783;)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u030F', "");
		// stray accent (&#790;)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u0316', "");
		// stray accent (&#832;)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u0340', "");

		// Normalize Unicode quotes (replace all variations of quotes with the ASCII quotes)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2018', "'"); // left single quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2019', "'"); // right single quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u201A', ","); // single low-9 quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u201B', "'"); // single high-reversed-9 quotation mark

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u201C', "\""); // left double quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u201D', "\""); // right double quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u201E', ",,"); // double low-9 quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u201F', "\""); // double high-reversed-9 quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u275B', "'"); // heavy single turned comma quotation mark ornament
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u275C', "'"); // heavy single comma quotation mark ornament
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u275D', "\""); // heavy double turned comma quotation mark ornament
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u275E', "\""); // heavy double comma quotation mark ornament
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u275F', ","); // heavy low single comma quotation mark ornament
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2760', ",,"); // heavy low double comma quotation mark ornament

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2039', "'"); // single left-pointing angle quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u203A', "'"); // single right-pointing angle quotation mark

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u00AB', "\""); // left-pointing double angle quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u00BB', "\""); // right-pointing double angle quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u276E', "\""); // heavy left-pointing angle quotation mark ornament
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u276F', "\""); // heavy right-pointing angle quotation mark ornament

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u301D', "\""); // reversed double prime quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u301E', "\""); // double prime quotation mark
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u301F', ",,"); // low double prime quotation mark

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\uFF02', "\""); // fullwidth quotation mark

		// Unicode ASCII bindings
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u0153', "oe"); // oe ligature
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u0152', "OE"); // OE ligature

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2103', "\u00B0C"); // &deg;C
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2109', "\u00B0F"); // &deg;F
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u212A', "K"); // K Kelvin sign

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u03B1', "a"); // &agr;
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u0251', "a"); // &alpha;
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u237A', "a"); // &alpha;

		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u03B2', "B"); // beta

		// Others change for visibility (this could be added to a custom ASCII conversion list)
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2022', "*"); // bullet
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2026', "..."); // horizontal ellipsis
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2768', "(");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u2769', ")");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u276A', "(");
		UNICODE_TO_ISO_8859_1_CONVERSION_MAP.put('\u276B', ")");
	}

	/**
	 * Conversion map to convert ISO-8859-1 allowed Character to ASCII readable Character.
	 */
	private static final Map<Character, String> ISO_8859_1_TO_ASCII_CONVERSION_MAP;
	static {
		ISO_8859_1_TO_ASCII_CONVERSION_MAP = new HashMap<Character, String>();

		// Replace accented characters with non accented
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00B9', "^1");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00B2', "^2");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00B3', "^3");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00A0', " "); // &nbsp;
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00B4', "'");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00E0', "a");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00C0', "A");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00E2', "a");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00C2', "A");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00E4', "a");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00C4', "A");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00E9', "e");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00C9', "E");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00E8', "e");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00C8', "E");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00EA', "e");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00CA', "E");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00EB', "e");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00CB', "E");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00EC', "i");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00CC', "I");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00EE', "i");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00CE', "I");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00EF', "i");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00CF', "I");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00F2', "o");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00D2', "O");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00F4', "o");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00D4', "O");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00F6', "o");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00D6', "O");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00F9', "u");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00D9', "U");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00FB', "u");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00DB', "U");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00FC', "u");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00DC', "U");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00E7', "c");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00C7', "C");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00F1', "n");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00D1', "N");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00E6', "ae");
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00C6', "AE");
		// These two keys are not Latin-1. Only toASCII reaches them, and toISO_8859_1 turns them
		// into '?'.
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u04D5', "ae"); // Cyrillic ae ligature
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u04D4', "AE"); // Cyrillic AE ligature

		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00A7', " section "); // &sect;
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00A9', "(C)"); // &copy;
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00AE', "(R)"); // &reg;
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00B0', " degree "); // &deg;

		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00B1', "+/-"); // &plusmn;
		ISO_8859_1_TO_ASCII_CONVERSION_MAP.put('\u00B5', "u"); // &micro;
	}

	/**
	 * The static initialisers run in textual order, so these fields must stay below both map
	 * blocks. Declared earlier, they would read null maps and fail class loading. Keys are pasted
	 * unescaped into a character class, so a key of ']', '\\', '^' or '-' would change what the
	 * class matches. An empty map would produce "[]", which does not compile.
	 */
	private static final Pattern UNICODE_TO_ISO_8859_1_CONVERSION_PATTERN = Pattern.compile("[" + UnicodeUtils.join(UNICODE_TO_ISO_8859_1_CONVERSION_MAP.keySet()) + "]");
	private static final Pattern ISO_8859_1_TO_ASCII_CONVERSION_PATTERN = Pattern.compile("[" + UnicodeUtils.join(ISO_8859_1_TO_ASCII_CONVERSION_MAP.keySet()) + "]");

	public static String toISO_8859_1(String unicodeStr) {
		if (StringUtils.isEmpty(unicodeStr)) {
			// Null or empty input gives null, not "".
			return null;
		}
		String isoStr = UnicodeUtils.convertString(unicodeStr, UNICODE_TO_ISO_8859_1_CONVERSION_PATTERN, UNICODE_TO_ISO_8859_1_CONVERSION_MAP);

		if (StringUtils.isEmpty(isoStr)) {
			return null;
		}

		try {
			// This will replace any Unicode characters that doesnt exist in ISO-8859-1 encoding
			// with the default replacement character '?'.
			return new String(isoStr.getBytes("ISO-8859-1"), "ISO-8859-1");
		} catch (UnsupportedEncodingException ex) {
			// Should never happen
			// ISO-8859-1 is supported by JRE
			LOGGER.log(Level.SEVERE, "Unsupported ISO-8859-1 encoding! Can not convert String.", ex);
			// This path is reached only if the JRE rejects the charset name. The second map is
			// then applied instead of the byte round trip.
			return UnicodeUtils.convertString(
					isoStr,
					ISO_8859_1_TO_ASCII_CONVERSION_PATTERN,
					ISO_8859_1_TO_ASCII_CONVERSION_MAP);
		}
	}

	/**
	 * Applies both maps, then replaces whatever is still non-ASCII.
	 */
	public static String toASCII(String unicodeStr) {
		if (StringUtils.isEmpty(unicodeStr)) {
			return null;
		}
		// The Unicode map must run first, because some of its values, such as the degree sign, are
		// keys of the second map.
		String isoStr = UnicodeUtils.convertString(unicodeStr, UNICODE_TO_ISO_8859_1_CONVERSION_PATTERN, UNICODE_TO_ISO_8859_1_CONVERSION_MAP);

		if (StringUtils.isEmpty(isoStr)) {
			return null;
		}

		// The final replace works on UTF-16 code units, so a character outside the BMP becomes
		// "??". The result never contains a character above \x7F.
		return UnicodeUtils.convertString(isoStr, ISO_8859_1_TO_ASCII_CONVERSION_PATTERN, ISO_8859_1_TO_ASCII_CONVERSION_MAP)
				.replaceAll("[^\\x00-\\x7F]", "?"); // Some chars are still not converted
	}

	/**
	 * Concatenates the characters with no separator. For an empty collection this gives "".
	 */
	public static String join(Collection<Character> characters) {
		return UnicodeUtils.join(characters, null);
	}

	public static String join(Collection<Character> characters, String glue) {
		StringBuilder sb = new StringBuilder();
		for (Character character : characters) {
			// The glue goes only between elements, never before the first one. A null glue means
			// no separator at all.
			if (glue != null && sb.length() > 0) {
				sb.append(glue);
			}
			sb.append(character);
		}
		return sb.toString();
	}

	private static String convertString(
			String str,
			Pattern charactersPattern,
			Map<Character, String> conversionMap
	) {
		// Null or empty input gives null, so both callers check for that before using the result.
		if (StringUtils.isEmpty(str)) {
			return null;
		}

		Matcher matcher = charactersPattern.matcher(str);

		// This is a StringBuffer because Matcher.appendReplacement accepted only StringBuffer
		// before Java 9.
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String found = matcher.group();
			// The pattern is a single-character class, so every match has length 1 and is a key of
			// the map. The get below therefore never returns null.
			if (found.length() == 1) {
				// appendReplacement treats '$' and '\\' in the replacement as group syntax. Map
				// values must not contain them unless passed through Matcher.quoteReplacement. An
				// empty value deletes the matched character.
				matcher.appendReplacement(sb, conversionMap.get(found.charAt(0)));
			}
		}
		// Copies the text after the last match. With no matches, the result equals the input.
		matcher.appendTail(sb);

		return sb.toString();
	}
}
