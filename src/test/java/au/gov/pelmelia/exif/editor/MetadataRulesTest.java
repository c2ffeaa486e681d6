/*
 * Loads a fresh JPEG into an ExifWrapper before each test and works on it directly, with no editor
 * window, through EAtlasField setters and getters and the wrapper's raw tag methods. Field calls
 * run on the FX thread through runFx and onFx, and the messages they raise are checked afterwards
 * with hasMessage. Windows are closed before and after each test, so messages from earlier tests
 * cannot be matched.
 */
package au.gov.pelmelia.exif.editor;

import static au.gov.pelmelia.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules under the editors' jobs: how each field is stored, validated and converted.
 */
class MetadataRulesTest {
	@TempDir
	File dir;

	private ExifWrapper wrapper;

	@BeforeEach
	void loadImage() throws Exception {
		startToolkit();
		closeAllWindows();
		File image = jpeg(new File(this.dir, "photo.jpg"));
		this.wrapper = onFx(() -> new ExifWrapper(image));
	}

	@AfterEach
	void closeWindows() throws Exception {
		closeAllWindows();
	}

	@Test
	void dateIsStoredInExifFormatAndReadBackForDisplay() throws Exception {
		runFx(() -> {
			// Day-first display text is stored in the EXIF form year:month:day, with the time
			// unchanged.
			EAtlasField.DATE.setValue(this.wrapper, "25/12/2020 10:30:00");
			assertEquals("2020:12:25 10:30:00", this.wrapper.getExifStringValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL));
			assertEquals("25/12/2020 10:30:00", EAtlasField.DATE.getValue(this.wrapper));

			// Four input forms are accepted, with or without seconds, and either day-first with
			// slashes or year-first with dashes; missing seconds read back as :00.
			EAtlasField.DATE.setValue(this.wrapper, "04/03/2021 05:06");
			assertEquals("04/03/2021 05:06:00", EAtlasField.DATE.getValue(this.wrapper));
			EAtlasField.DATE.setValue(this.wrapper, "2022-07-08 09:10:11");
			assertEquals("08/07/2022 09:10:11", EAtlasField.DATE.getValue(this.wrapper));
			EAtlasField.DATE.setValue(this.wrapper, "2023-01-02 03:04");
			assertEquals("02/01/2023 03:04:00", EAtlasField.DATE.getValue(this.wrapper));

			// Unparseable input is refused with a message, and the previous date is kept.
			EAtlasField.DATE.setValue(this.wrapper, "yesterday");
			assertEquals("02/01/2023 03:04:00", EAtlasField.DATE.getValue(this.wrapper));

			// A raw tag value that cannot be parsed is returned as it is, together with a message.
			this.wrapper.setExifValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "sometime");
			assertEquals("sometime", EAtlasField.DATE.getValue(this.wrapper));
		});
		assertTrue(hasMessage("Invalid date format: yesterday"));
		assertTrue(hasMessage("Could not parse the date found in on the photo: sometime"));
	}

	@Test
	void licenceAndKeywordsShareTheKeywordTag() throws Exception {
		runFx(() -> {
			// With no keyword tag set, the licence reads cc.
			assertEquals("cc", EAtlasField.LICENCE.getValue(this.wrapper));

			EAtlasField.LICENCE.setValue(this.wrapper, "copyright");
			EAtlasField.KEYWORDS.setValue(this.wrapper, "Coral; GALLERY=Coral");
			assertEquals("copyright", EAtlasField.LICENCE.getValue(this.wrapper));
			assertEquals("Coral;\nGALLERY=Coral;\n", EAtlasField.KEYWORDS.getValue(this.wrapper));

			// Switching the licence to cc puts cc first in the raw tag, ahead of the keywords, all
			// joined by ";".
			EAtlasField.LICENCE.setValue(this.wrapper, "cc");
			assertEquals("cc;Coral;GALLERY=Coral",
					this.wrapper.getExifStringValue(MicrosoftTagConstants.EXIF_TAG_XPKEYWORDS));

			// Of "Reef; C.C.", only Reef is kept as a keyword.
			EAtlasField.KEYWORDS.setValue(this.wrapper, "Reef; C.C.");
			assertEquals("Reef;\n", EAtlasField.KEYWORDS.getValue(this.wrapper));
		});
	}

	@Test
	void reasonForNotCcIsTheLicenceExtraLineOfTheComment() throws Exception {
		runFx(() -> {
			// The reason is read from a "LICENSE EXTRA:" line of the XP comment, even with CRLF
			// line breaks and an upper-case prefix.
			this.wrapper.setExifValue(MicrosoftTagConstants.EXIF_TAG_XPCOMMENT, "Shot from the boat\r\nLICENSE EXTRA: old reason");
			assertEquals("old reason", EAtlasField.REASON_NOT_CC.getValue(this.wrapper));

			// Setting a reason rewrites that line first, as "Licence extra:", and keeps the rest
			// of the comment after a newline.
			EAtlasField.REASON_NOT_CC.setValue(this.wrapper, "Stock image");
			assertEquals("Licence extra: Stock image\nShot from the boat",
					this.wrapper.getExifStringValue(MicrosoftTagConstants.EXIF_TAG_XPCOMMENT));

			// An empty reason removes the line altogether and reads back as null.
			EAtlasField.REASON_NOT_CC.setValue(this.wrapper, "");
			assertNull(EAtlasField.REASON_NOT_CC.getValue(this.wrapper));
			assertEquals("Shot from the boat", this.wrapper.getExifStringValue(MicrosoftTagConstants.EXIF_TAG_XPCOMMENT));
		});
	}

	@Test
	void radiusIsShownInKilometresAndStoredInMetres() throws Exception {
		runFx(() -> {
			// 2.5 km is stored as 2500.0 m in the horizontal positioning error tag.
			EAtlasField.RADIUS.setValue(this.wrapper, "2.5");
			assertEquals(2500.0, this.wrapper.getDoubleValue(StringUtils.GPS_TAG_GPS_H_POSITIONING_ERROR));
			assertEquals("2.5", EAtlasField.RADIUS.getValue(this.wrapper));

			// After coordinates are set, a save and a reload from the file, the radius still reads
			// 2.5.
			this.wrapper.setGPSValue(151.2, -33.8);
			assertTrue(this.wrapper.save());
			this.wrapper.reload();
			assertEquals("2.5", EAtlasField.RADIUS.getValue(this.wrapper));
		});
	}

	@Test
	void validateRefusesCopyrightWithoutReasonAndOversizedMetadata() throws Exception {
		// Validation passes without an attribution but shows a warning recommending one.
		assertTrue(onFx(() -> this.wrapper.validate(false)));
		assertTrue(hasMessage("strongly recommended to specified the attribution"));

		runFx(() -> EAtlasField.LICENCE.setValue(this.wrapper, "copyright"));
		// The refusal message starts with the image's file name.
		assertFalse(onFx(() -> this.wrapper.validate(true)));
		assertTrue(hasMessage("photo.jpg: You must specify a reason for not choosing Creative Commons licence."));

		runFx(() -> {
			EAtlasField.REASON_NOT_CC.setValue(this.wrapper, "Stock image");
			EAtlasField.ATTRIBUTION.setValue(this.wrapper, "Someone");
			assertTrue(this.wrapper.validate(false));

			// 70000 characters take the metadata past the 64 kB limit, so validation fails.
			EAtlasField.DESCRIPTION.setValue(this.wrapper, "x".repeat(70000));
			assertFalse(this.wrapper.validate(false));
		});
		assertTrue(hasMessage("exceed the the 64 kB storage limit"));
	}

	@Test
	void preValidateGpsRefusesTextAndALoneCoordinate() throws Exception {
		assertTrue(onFx(() -> ExifWrapper.preValidateGPS("151.2", "-33.8", "2")));
		// Blank or null values for all three are accepted as no GPS at all.
		assertTrue(onFx(() -> ExifWrapper.preValidateGPS(" ", null, "")));
		assertTrue(messages().isEmpty());

		// Each bad value gets its own message; a radius with a comma decimal is invalid, and with
		// both coordinates given there is no incomplete-GPS message.
		assertFalse(onFx(() -> ExifWrapper.preValidateGPS("abc", "-33.8", "1,5")));
		assertTrue(hasMessage("Invalid longitude"));
		assertTrue(hasMessage("Invalid radius"));
		assertFalse(hasMessage("Incomplete GPS"));

		// A longitude without a latitude is refused as incomplete.
		assertFalse(onFx(() -> ExifWrapper.preValidateGPS("151.2", "", "")));
		assertTrue(hasMessage("Incomplete GPS localisation"));
	}

	@Test
	void unicodeIsConvertedThroughItsMaps() {
		// Accented letters, symbols, subscripts and the ellipsis map to ASCII text, and an
		// unmapped character becomes "?".
		assertEquals("Cafe (C) CO2 ...", UnicodeUtils.toASCII("Caf\u00E9 \u00A9 CO\u2082 \u2026"));
		assertEquals("?", UnicodeUtils.toASCII("\u4E2D"));
		// ISO-8859-1 keeps the superscript two, maps the bullet to "*" and turns the euro sign and
		// alpha into "?"; empty input gives null.
		assertEquals("x\u00B2 * ? a", UnicodeUtils.toISO_8859_1("x\u00B2 \u2022 \u20AC \u03B1"));
		assertNull(UnicodeUtils.toISO_8859_1(""));
	}
}
