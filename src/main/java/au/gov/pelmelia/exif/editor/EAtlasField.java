/*
 * Maps each editable photo metadata field to an ordered list of EXIF, Windows XP and IPTC tags,
 * with form and CSV labels and help text. It also converts between stored tag text and the text
 * the user sees. getValue() reads through getRawValue(), which takes the first non-empty tag, and
 * setValue() writes through setRawValue(), which writes every writable tag; both apply per-field
 * rules first. LICENCE and KEYWORDS share the same keyword tags, and each reads and rewrites only
 * its own part of the ';' list. REASON_NOT_CC keeps its text on a prefixed line of the comment
 * tag.
 */
package au.gov.pelmelia.exif.editor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.imaging.formats.jpeg.iptc.IptcType;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoRational;

public enum EAtlasField {
	/**
	 * The IPTC city tag is read-only: it is read as a fallback when both title tags are empty, but
	 * setValue() never writes it.
	 */
	TITLE(
			"Title:",
			"Image title",
			"Title",
			"Image title. Should be descriptive and a bit catching using words people would used to search for this image.",
			MicrosoftTagConstants.EXIF_TAG_XPTITLE,
			TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION,
			new Tag(IptcTypes.CITY, true)),
	DESCRIPTION(
			"Description:",
			"Image description",
			"Description",
			"Image description. Be as descriptive as possible, provide context for the photo, what is in the photo, what does it highlight and where was it taken. Each image becomes its own web page and Google will only find it based on the description provided here.",
			MicrosoftTagConstants.EXIF_TAG_XPSUBJECT,
			IptcTypes.CAPTION_ABSTRACT),
	DATE(
			"Date:",
			"Date when the photo was taken",
			"Date",
			"Date when the photo was taken",
			ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL),
	PHOTOGRAPHERS(
			"Photographers:",
			"The people who took the photo or made the file, separated by semi-columns.",
			"Photographers",
			"The people who took the photo or made the file, separated by semi-columns.",
			MicrosoftTagConstants.EXIF_TAG_XPAUTHOR,
			IptcTypes.BYLINE),
	ATTRIBUTION(
			"Attribution:",
			"Who owns the licence to the image. Can be the same as the photographers.",
			"Attribution",
			"Who owns the licence to the image. Can be the same as the photographers.\nNote that the photographers will be used if no attribution is not specified.",
			IptcTypes.COPYRIGHT_NOTICE),
	/**
	 * Has no form or CSV description of its own: getDescription() returns null and
	 * getCsvDescription() builds its text from LICENCES.
	 */
	LICENCE(
			"Licence:",
			null,
			"Licence",
			null,
			MicrosoftTagConstants.EXIF_TAG_XPKEYWORDS,
			IptcTypes.KEYWORDS),
	REASON_NOT_CC(
			"Reason for not CC:",
			"Reason for not licensing the photo under Creative Commons.",
			"Reason for not CC",
			"Reason for not licensing the photo under Creative Commons. If the photo is copyright you must provide permission for the image to be displayed on the e-Atlas.",
			MicrosoftTagConstants.EXIF_TAG_XPCOMMENT),
	KEYWORDS(
			"Keywords:",
			"List of keywords, separated by semi-columns. For e-Atlas galleries: \"GALLERY=Coral\".",
			"Keywords",
			"List of keywords, separated by semi-columns. All keywords which starts with \"GALLERY=\" are use by the eAtlas website to add the image into an existing image gallery.",
			MicrosoftTagConstants.EXIF_TAG_XPKEYWORDS,
			IptcTypes.KEYWORDS),
	LOCATION_NAME(
			"Location name:",
			"Name of the location where the photo was taken (if GPS is unknown).",
			"Location name",
			"Name of the location where the photo was taken. Use this field if you don't have GPS locations or don't wish to look up a map. We will convert the location names to Latitudes and Longitudes so be specific.",
			IptcTypes.SUBLOCATION),
	LONGITUDE(
			"Lon:",
			"Longitude (decimal)",
			"Longitude",
			"Longitude in decimal value",
			GpsTagConstants.GPS_TAG_GPS_LONGITUDE),
	LATITUDE(
			"Lat:",
			"Latitude (decimal)",
			"Latitude",
			"Latitude in decimal value",
			GpsTagConstants.GPS_TAG_GPS_LATITUDE),
	/**
	 * Stored in metres but shown and entered in kilometres.
	 */
	RADIUS(
			"Location accuracy:",
			"Accuracy or radius (km)",
			"Location accuracy",
			"Accuracy of the Latitude and Longitude fields in km. Even if the location is only approximate, say to the precision of a reef or a city then put the location and estimate the radius of the location.",
			StringUtils.GPS_TAG_GPS_H_POSITIONING_ERROR);

	public static final String COPYRIGHT_KEY = "copyright";
	public static final String DEFAULT_LICENCE_KEY = "cc";
	/**
	 * Order matters: it is the key order in the CSV help text, and getLicenceKey() returns the
	 * first key that matches.
	 */
	public static final Map<String, String> LICENCES;
	static {
		LICENCES = new LinkedHashMap<String, String>();
		LICENCES.put(DEFAULT_LICENCE_KEY, "Creative Commons Attribution 3.0 Australian Licence");
		LICENCES.put(COPYRIGHT_KEY, "Copyright - All rights reserved");
	}

	private static final String KEYWORDS_SEPARATOR = ";";
	/**
	 * Either prefix marks the reason line when reading; setValue() always writes the first.
	 */
	private static final String[] REASON_NOT_CC_PREFIXES = new String[] {
		"Licence extra: ", "License extra: "
	};

	private String label;
	private String description;
	private String csvLabel;
	private String csvDescription;
	private List<Tag> tags;

	/**
	 * Arguments other than Tag, TagInfo or IptcType are ignored, and bare tags become writable
	 * Tags. Their order is the read priority used by getRawValue(). This runs while the constants
	 * are built, before the static fields below are set, so it must not use them.
	 */
	EAtlasField(String label, String description, String csvLabel, String csvDescription, Object ... rawTags) {
		this.label = label;
		this.description = description;
		this.csvLabel = csvLabel;
		this.csvDescription = csvDescription;

		List<Tag> tags = new ArrayList<Tag>(rawTags.length);
		for (Object rawTag : rawTags) {
			if (rawTag instanceof Tag) {
				tags.add((Tag)rawTag);
			} else if (rawTag instanceof TagInfo || rawTag instanceof IptcType) {
				tags.add(new Tag(rawTag));
			}
		}
		this.tags = tags;
	}

	private static String getLicencesCsvDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append("The licence can be either ");

		int i = 0;
		int len = LICENCES.size();
		for (String licenceKey : LICENCES.keySet()) {
			if (i > 0 && i < len) {
				sb.append(i < len-1 ? ", " : " or ");
			}
			sb.append('"').append(licenceKey).append('"');
			i++;
		}
		sb.append(":\n");

		for (Map.Entry<String, String> licenceEntry : LICENCES.entrySet()) {
			sb.append("* ").append(licenceEntry.getKey()).append(" (").append(licenceEntry.getValue()).append(")\n");
		}

		sb.append("If \"").append(COPYRIGHT_KEY).append("\" is chosen, the field \"").append(REASON_NOT_CC.getCsvLabel()).append("\" has to be filled.");
		return sb.toString();
	}

	public String getLabel() {
		return this.label;
	}

	public String getDescription() {
		return this.description;
	}

	public String getCsvLabel() {
		return this.csvLabel;
	}

	public String getCsvDescription() {
		if (this.equals(LICENCE)) {
			return getLicencesCsvDescription();
		}

		return this.csvDescription;
	}

	public String getValue(ExifWrapper exifWrapper) {
		// EXIF text such as '2015:03:07 14:05:00' becomes '07/03/2015 14:05:00'. Text that does
		// not parse is returned as is after a warning, so the user can correct it.
		if (this.equals(DATE)) {
			String exifDateStr = this.getRawValue(exifWrapper);
			if (exifDateStr != null) {
				try {
					Date exifDate = EXIF_DATE_FORMAT.parse(exifDateStr);
					return DISPLAY_DATE_FORMAT.format(exifDate);
				} catch(ParseException e) {
					FXUtils.getNotificationWindow().showWarning("Could not parse the date found in on the photo: " + exifDateStr + ". The date will need to be adjusted.");
					return exifDateStr;
				}
			}
			return null;

		} else if (this.equals(LICENCE)) {
			String keywordsStr = this.getRawValue(exifWrapper);
			if (keywordsStr != null) {
				String[] keywords = keywordsStr.split(KEYWORDS_SEPARATOR);
				for (String keyword : keywords) {
					keyword = keyword.trim();
					String licenceKey = getLicenceKey(keyword);
					if (licenceKey != null) {
						return licenceKey;
					}
				}
			}

			return DEFAULT_LICENCE_KEY;

		} else if (this.equals(KEYWORDS)) {
			StringBuilder sb = new StringBuilder();
			String keywordsStr = this.getRawValue(exifWrapper);
			if (keywordsStr != null) {
				String[] keywords = keywordsStr.split(KEYWORDS_SEPARATOR);
				for (String keyword : keywords) {
					keyword = keyword.trim();
					String licenceKey = getLicenceKey(keyword);
					if (licenceKey == null) {
						sb.append(keyword).append(KEYWORDS_SEPARATOR).append("\n");
					}
				}
			}
			return sb.toString();

		} else if (this.equals(REASON_NOT_CC)) {
			String commentStr = this.getRawValue(exifWrapper);
			if (commentStr != null) {
				// Normalise line endings before splitting the comment into lines
				commentStr = commentStr.replace("\r\n", "\n").replace('\r', '\n');
				String[] commentLines = commentStr.split("\\n");
				for (String commentLine : commentLines) {
					commentLine = commentLine.trim();
					String reason = getReasonForNotCC(commentLine);
					if (reason != null) {
						return reason;
					}
				}
			}
			return null;

		} else if (this.equals(RADIUS)) {
			// A stored 1500.0 m shows as '1.5'. Non-numeric text makes Double.valueOf() throw
			// NumberFormatException.
			String radiusStr = this.getRawValue(exifWrapper);

			if (!StringUtils.isEmpty(radiusStr)) {
				Double doubleValue = Double.valueOf(radiusStr);
				if (doubleValue != null) {
					// Convert it to km (from m)
					radiusStr = Double.toString(doubleValue.doubleValue() / 1000.0);
				}
			}

			return radiusStr;

		} else {
			return this.getRawValue(exifWrapper);
		}
	}

	/**
	 * Tries the tags in declared order and returns the first non-empty trimmed value, or null if
	 * every tag is empty. TagInfoRational must be tested before TagInfo, which it extends, so
	 * rational tags are read as numbers.
	 */
	private String getRawValue(ExifWrapper exifWrapper) {
		for (Tag tag : this.tags) {
			String value = null;
			if (tag.tag instanceof TagInfoRational) {
				Double doubleValue = exifWrapper.getDoubleValue((TagInfoRational)tag.tag);
				if (doubleValue != null) {
					value = doubleValue.toString();
				}
			} else if (tag.tag instanceof TagInfo) {
				value = StringUtils.trim(exifWrapper.getExifStringValue((TagInfo)tag.tag));
			} else if (tag.tag instanceof IptcType) {
				value = StringUtils.trim(exifWrapper.getIptcValue((IptcType)tag.tag));
			}

			if (!StringUtils.isEmpty(value)) {
				return value;
			}
		}
		return null;
	}

	public void setValue(ExifWrapper exifWrapper, String value) {
		if (this.equals(DATE)) {
			// An empty value leaves the date untouched. The display form is tried first, then the
			// spreadsheet forms in order: '2015-03-07 14:05' fails all but the last and is written
			// as '2015:03:07 14:05:00'. If none parse, a warning is shown and nothing is written.
			if (!StringUtils.isEmpty(value)) {
				Date exifDate;
				try {
					exifDate = DISPLAY_DATE_FORMAT.parse(value);
				} catch(ParseException e) {
					exifDate = null;
				}

				if (exifDate == null) {
					for (SimpleDateFormat dateFormat : SPREADSHEET_DATE_FORMATS) {
						try {
							exifDate = dateFormat.parse(value);
						} catch(ParseException e) {
							exifDate = null;
						}
						if (exifDate != null) {
							break;
						}
					}
				}

				if (exifDate != null) {
					this.setRawValue(exifWrapper, EXIF_DATE_FORMAT.format(exifDate));
				} else {
					FXUtils.getNotificationWindow().showWarning("Invalid date format: " + value);
				}
			}

		} else if (this.equals(LICENCE)) {
			StringBuilder sb = new StringBuilder();
			if (!StringUtils.isEmpty(value)) {
				sb.append(value);
			}
			String keywordsStr = this.getRawValue(exifWrapper);
			if (keywordsStr != null) {
				String[] keywords = keywordsStr.split(KEYWORDS_SEPARATOR);
				for (String keyword : keywords) {
					keyword = keyword.trim();
					if (getLicenceKey(keyword) == null) {
						if (sb.length() > 0) {
							sb.append(KEYWORDS_SEPARATOR);
						}
						sb.append(keyword);
					}
				}
			}
			this.setRawValue(exifWrapper, sb.toString());

		} else if (this.equals(KEYWORDS)) {
			// Replaces the non-licence keywords with the given list, trimmed and joined with ';',
			// then re-appends the licence keywords already stored. For example, 'Coral ; Reef'
			// over 'cc;Old' writes 'Coral;Reef;cc'.
			StringBuilder sb = new StringBuilder();

			if (!StringUtils.isEmpty(value)) {
				String[] keywords = value.split(KEYWORDS_SEPARATOR);
				for (String keyword : keywords) {
					keyword = keyword.trim();
					if (sb.length() > 0) {
						sb.append(KEYWORDS_SEPARATOR);
					}
					sb.append(keyword.trim());
				}
			}

			String keywordsStr = this.getRawValue(exifWrapper);
			if (keywordsStr != null) {
				String[] keywords = keywordsStr.split(KEYWORDS_SEPARATOR);
				for (String keyword : keywords) {
					keyword = keyword.trim();
					if (getLicenceKey(keyword) != null) {
						if (sb.length() > 0) {
							sb.append(KEYWORDS_SEPARATOR);
						}
						sb.append(keyword);
					}
				}
			}
			this.setRawValue(exifWrapper, sb.toString());

		} else if (this.equals(REASON_NOT_CC)) {
			// Writes the reason on a first 'Licence extra: ' line and keeps the other comment
			// lines in order, dropping any older reason line. An empty value only removes the old
			// reason.
			StringBuilder sb = new StringBuilder();

			if (!StringUtils.isEmpty(value)) {
				sb.append(REASON_NOT_CC_PREFIXES[0]).append(value);
			}

			String commentStr = this.getRawValue(exifWrapper);
			if (commentStr != null) {
				// Normalise line endings before splitting the comment into lines
				commentStr = commentStr.replace("\r\n", "\n").replace('\r', '\n');
				String[] commentLines = commentStr.split("\\n");
				for (String commentLine : commentLines) {
					commentLine = commentLine.trim();
					if (getReasonForNotCC(commentLine) == null) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(commentLine);
					}
				}
			}

			this.setRawValue(exifWrapper, sb.toString());

		} else if (this.equals(RADIUS)) {
			// Inverse of the RADIUS branch of getValue(): '2' km is written as 2000.0 m. Empty
			// input passes through so setRawValue() can clear the tag.
			String radiusStr = value;

			if (!StringUtils.isEmpty(radiusStr)) {
				Double doubleValue = Double.valueOf(radiusStr);
				if (doubleValue != null) {
					// Convert it to m (from km)
					radiusStr = Double.toString(doubleValue.doubleValue() * 1000.0);
				}
			}

			this.setRawValue(exifWrapper, radiusStr);

		} else {
			this.setRawValue(exifWrapper, value);
		}
	}

	/**
	 * Writes the same text to every writable tag, so a field's tags stay in step. An empty value
	 * clears a rational tag by writing null.
	 */
	private void setRawValue(ExifWrapper exifWrapper, String value) {
		for (Tag tag : this.tags) {
			if (!tag.readonly) {
				if (tag.tag instanceof TagInfoRational) {
					exifWrapper.setDoubleValue((TagInfoRational)tag.tag, StringUtils.isEmpty(value) ? null : Double.valueOf(value));
				} else if (tag.tag instanceof TagInfo) {
					exifWrapper.setExifValue((TagInfo)tag.tag, value);
				} else if (tag.tag instanceof IptcType) {
					exifWrapper.setIptcValue((IptcType)tag.tag, value);
				}
			}
		}
	}

	private static String getLicenceKey(String keyword) {
		if (keyword == null) {
			return null;
		}

		String cleanKeyword = keyword.replaceAll("[^a-zA-Z0-9\\-_]", "");
		for (String licenceKey : LICENCES.keySet()) {
			if (licenceKey != null) {
				String cleanLicenceKey = licenceKey.replaceAll("[^a-zA-Z0-9\\-_]", "");
				if (cleanLicenceKey.equalsIgnoreCase(cleanKeyword)) {
					return licenceKey;
				}
			}
		}

		return null;
	}

	/**
	 * Prefixes are trimmed before matching, so 'licence extra:reason' with no space also matches.
	 * The text after the prefix is trimmed and may be empty. Empty lines and lines without a
	 * prefix give null.
	 */
	private String getReasonForNotCC(String line) {
		if (StringUtils.isEmpty(line)) {
			return null;
		}

		for (String reasonPrefix : REASON_NOT_CC_PREFIXES) {
			line = line.trim();
			reasonPrefix = reasonPrefix.trim();
			if (line.toLowerCase().startsWith(reasonPrefix.toLowerCase())) {
				return line.substring(reasonPrefix.length()).trim();
			}
		}
		return null;
	}

	/**
	 * Pairs a TagInfo or IptcType with whether setRawValue() may write it.
	 */
	private static class Tag {
		public Object tag;
		// Read only tags: use the value of those tags to fill-in other tags, but do not ever update those tags.
		public boolean readonly;

		public Tag(Object tag) {
			this(tag, false);
		}

		public Tag(Object tag, boolean readonly) {
			this.tag = tag;
			this.readonly = readonly;
		}
	}

	/**
	 * EXIF_DATE_FORMAT is the stored form and DISPLAY_DATE_FORMAT the shown form, tried first on
	 * input. setValue() tries SPREADSHEET_DATE_FORMATS as fallbacks, in order.
	 */
	private static final SimpleDateFormat EXIF_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
	private static final SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static final SimpleDateFormat[] SPREADSHEET_DATE_FORMATS = new SimpleDateFormat[] {
		new SimpleDateFormat("dd/MM/yyyy HH:mm"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
		new SimpleDateFormat("yyyy-MM-dd HH:mm")
	};
}
