/*
 * Loads the EXIF and IPTC metadata of one JPEG file, lets callers read and stage edits to
 * individual tags and GPS coordinates, and writes those edits back. Reads go through the staged
 * edit maps first and fall back to the metadata parsed at load time, which is never mutated.
 * reload() must run before any getter; the constructor calls it, and calling it again discards
 * every staged edit. Saving runs a two-stage pipeline: EXIF is rewritten into a temporary file,
 * IPTC is rewritten from that file into a second one, and only then is the destination replaced.
 * Size estimates feed both validation and the error message shown when saving fails.
 */
package au.gov.pelmelia.exif.editor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcBlock;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcRecord;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcType;
import org.apache.commons.imaging.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.commons.imaging.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.commons.imaging.formats.tiff.TiffContents;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffHeader;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoRational;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoXpString;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

public class ExifWrapper {
    private static final Logger LOGGER = Logger.getLogger(ExifWrapper.class.getName());

    // Size limit (64k) used for the APPn metadata segments
    public static final int APPN_BYTE_SIZE_LIMIT = 64 * 1024;

    // Byte Padding for Exif and IPTC fields
    public static final int BYTE_PADDING_BETWEEN_FIELDS = 100;
    /**
     * Half of the 64k segment limit, 32768 bytes. saveAs uses it when a write has failed, to
     * decide whether to blame metadata size or rethrow the exception.
     */
    public static final int WARNING_LIMIT_BYTE_SIZE = APPN_BYTE_SIZE_LIMIT / 2;

    // Coordinate array index
    public static final int LONGITUDE_IND = 0;
    public static final int LATITUDE_IND = 1;

    /**
     * File whose metadata is read by reload() and used as the source of every save, including
     * saveAs to a different destination.
     */
    private File imageFile;
    /**
     * Metadata parsed at load time, kept unchanged as the reference for unmodified values. It is
     * null when the file is missing, unreadable or not recognised as a JPEG, which is what
     * isEmpty() reports.
     */
    private JpegImageMetadata jpegMetadata;

    /**
     * Staged EXIF edits keyed by tag, stored as raw strings and converted to the tag's type only
     * when saving. A key mapped to null or an empty string means the tag is deleted on save.
     */
    private Map<TagInfo, String> modifiedExif;
    /**
     * Staged IPTC edits keyed by type. A key with an empty value drops every record of that type
     * on save, because saveIPTC skips all old records of a modified type and adds back only
     * non-empty values.
     */
    private Map<IptcType, String> modifiedIptc;

    // Coordinates
    private Double[] gps;

    /**
     * The metadata is loaded immediately, so a missing or unreadable file yields an empty wrapper
     * and a notification rather than an exception.
     */
    public ExifWrapper(File imageFile) {
        this.imageFile = imageFile;
        this.reload();
    }

    public File getImageFile() {
        return this.imageFile;
    }

    /**
     * Only files whose magic number matches the JPEG value are accepted. Any exception while
     * reading the magic number is logged and treated as unsupported, so this never throws.
     */
    public static boolean isSupportedImage(File file) {
        if (file != null && file.exists() && file.canRead()) {
            try {
                MagicNumber magicNumber = MagicNumber.getMagicNumber(file);
                return MagicNumber.JPG.equals(magicNumber);
            } catch(Exception ex) {
                LOGGER.log(Level.WARNING, "Can not read file magic number: " + file.getAbsolutePath());
            }
        }
        return false;
    }

    /**
     * True after reload() could neither parse metadata nor build empty metadata for a JPEG, which
     * means every getter returns null and staged EXIF edits are not visible through getExifValue.
     */
    public boolean isEmpty() {
        return this.jpegMetadata == null;
    }

    /**
     * Estimates the EXIF payload in bytes. Original fields are counted only when no edit replaces
     * them, so a modified tag is not counted twice. Each counted field adds
     * BYTE_PADDING_BETWEEN_FIELDS. For example, an original 20-byte field adds 120. An XP string
     * edit of "abc" encoded with the UNICODE charset (UTF-16 with a 2-byte byte-order mark) adds 8
     * + 100 = 108. The UnsupportedEncodingException comes from getBytes(String).
     */
    public long getExifSize() throws UnsupportedEncodingException {
        long size = 0;

        if (this.jpegMetadata != null) {
            TiffImageMetadata exif = this.jpegMetadata.getExif();
            if (exif != null) {
                List<TiffField> fields = exif.getAllFields();
                if (fields != null && !fields.isEmpty()) {
                    for(TiffField field : fields) {
                        // The metadata contains the field, check if it was updated
                        if (this.modifiedExif != null && !this.modifiedExif.containsKey(field.getTagInfo())) {
                            // Original fields are measured by their raw byte array. Empty fields
                            // add nothing, not even the padding.
                            byte[] value = field.getByteArrayValue();
                            if (value != null && value.length > 0) {
                                size += value.length + ExifWrapper.BYTE_PADDING_BETWEEN_FIELDS;
                            }
                        }
                    }
                }
            }
        }

        if (this.modifiedExif != null) {
            for(Map.Entry<TagInfo, String> mapEntry : this.modifiedExif.entrySet()) {
                if (mapEntry != null) {
                    TagInfo tag = mapEntry.getKey();
                    String val = mapEntry.getValue();

                    // Edits with an empty value stand for deletions, so they add no bytes and no
                    // padding.
                    if (tag != null && !StringUtils.isEmpty(val)) {
                        if (tag instanceof TagInfoXpString) {
                            size += val.getBytes("UNICODE").length;
                        } else {
                            // Non-XP tags are measured as the character length of the string
                            // UnicodeUtils.toASCII returns, matching the conversion saveEXIF
                            // applies to ASCII tags.
                            size += UnicodeUtils.toASCII(val).length();
                        }

                        size += ExifWrapper.BYTE_PADDING_BETWEEN_FIELDS;
                    }
                }
            }
        }

        return size;
    }

    /**
     * Estimates the IPTC payload in bytes. Unlike the EXIF estimate, no per-field padding is
     * added. Original records are measured in UTF-8 bytes and edits in characters. For example, an
     * untouched caption "café" counts 5, and an edited one of the same text counts 4.
     */
    public long getIptcSize() {
        long size = 0;

        if (this.jpegMetadata != null) {
            JpegPhotoshopMetadata photoshop = this.jpegMetadata.getPhotoshop();
            if (photoshop != null && photoshop.photoshopApp13Data != null) {
                List<IptcRecord> records = photoshop.photoshopApp13Data.getRecords();
                if (records != null && !records.isEmpty()) {
                    for (IptcRecord field : records) {
                        // The metadata contains the field, check if it was updated
                        if (this.modifiedIptc != null && !this.modifiedIptc.containsKey(field.iptcType)) {
                            String value = field.getValue();
                            byte[] rawValue = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
                            if (rawValue != null && rawValue.length > 0) {
                                size += rawValue.length;
                            }
                        }
                    }
                }
            }
        }
        if (this.modifiedIptc != null) {
            for(Map.Entry<IptcType, String> mapEntry : this.modifiedIptc.entrySet()) {
                if (mapEntry != null) {
                    String val = mapEntry.getValue();

                    if (!StringUtils.isEmpty(val)) {
                        // Note: modified IPTC values are converted to ISO-8859-1 (one byte per char)
                        size += val.length();
                    }
                }
            }
        }

        return size;
    }

    /**
     * Reloading clears the staged EXIF, IPTC and GPS edits, so anything not saved is lost. It runs
     * from the constructor and can be called after a save to re-read the written file.
     */
    public void reload() {
        // Metadata modification (we keep the original values for reference)
        this.modifiedExif = new HashMap<TagInfo, String>();
        this.modifiedIptc = new HashMap<IptcType, String>();
        this.gps = null;

        // Read the metadata from the file
        this.jpegMetadata = null;
        // The three checks below only notify and log. Reading is still attempted afterwards, so a
        // read-only file loads normally and the other two cases fall through to the parse attempt.
        if (this.imageFile != null) {
            if (!this.imageFile.exists()) {
                FXUtils.getNotificationWindow().showError("The file [" + this.imageFile.getAbsolutePath() + "] do not exists.");
                LOGGER.log(Level.SEVERE, "The file [" + this.imageFile.getAbsolutePath() + "] do not exists.");
            } else if (!this.imageFile.canRead()) {
                FXUtils.getNotificationWindow().showError("The file [" + this.imageFile.getAbsolutePath() + "] is not readable.");
                LOGGER.log(Level.SEVERE, "The file [" + this.imageFile.getAbsolutePath() + "] is not readable.");
            } else if (!this.imageFile.canWrite()) {
                FXUtils.getNotificationWindow().showWarning("The file [" + this.imageFile.getAbsolutePath() + "] is readonly.");
                LOGGER.log(Level.SEVERE, "The file [" + this.imageFile.getAbsolutePath() + "] is readonly.");
            }

            // Any parse failure, and any metadata that is not JPEG metadata, leaves jpegMetadata
            // null for the fallback below. The failure is logged only at FINEST level.
            try {
                ImageMetadata rawMetadata = Imaging.getMetadata(this.imageFile);
                if (rawMetadata instanceof JpegImageMetadata) {
                    this.jpegMetadata = (JpegImageMetadata)rawMetadata;
                }

            } catch (Exception ex) {
                this.jpegMetadata = null;
                LOGGER.log(Level.FINEST, "Can not load the file [" + this.imageFile.getAbsolutePath() + "]", ex);
            }

            // A JPEG with no metadata segments still gets an empty metadata object, so edits can
            // be staged and saved into it. Files of other types stay empty.
            if (this.jpegMetadata == null && this.imageFile != null && this.imageFile.exists() && this.imageFile.canRead()) {
                // The file is empty / does not have metadata
                // Try to create metadata object
                try {
                    MagicNumber magicNumber = MagicNumber.getMagicNumber(this.imageFile);
                    if (MagicNumber.JPG.equals(magicNumber)) {
                        this.jpegMetadata = ExifWrapper.createJPEGMetadata();
                    } else {
                        LOGGER.log(Level.INFO, "Unsupported file magic number {0}", imageFile.getAbsolutePath());
                    }
                } catch(Exception ex) {
                    LOGGER.log(Level.WARNING, "Can not extract the magic number of the file " + imageFile.getAbsolutePath(), ex);
                }
            }
        }
    }

    /**
     * Builds empty JPEG metadata holding no IPTC records, no non-IPTC blocks, and the empty EXIF
     * from createEXIFMetadata.
     */
    private static JpegImageMetadata createJPEGMetadata() {
        return new JpegImageMetadata(
                new JpegPhotoshopMetadata(
                        new PhotoshopApp13Data(
                                new ArrayList<IptcRecord>(),
                                new ArrayList<IptcBlock>()
                        )
                ),
                ExifWrapper.createEXIFMetadata()
        );
    }

    private static TiffImageMetadata createEXIFMetadata() {
        // 42 is the TIFF header magic number. The header is big-endian, has offset 0 and has no
        // directories, so getOutputSet starts with nothing and directories are created on demand
        // when saving.
        return new TiffImageMetadata(new TiffContents(new TiffHeader(ByteOrder.BIG_ENDIAN, 42, 0), new ArrayList<TiffDirectory>()));
    }

    /**
     * Reports every problem through the notification window rather than stopping at the first one,
     * and returns false on any error. The attribution check only warns and never changes the
     * result. When prefixFilename is set, each message is prefixed with the file name, for use
     * when many files are validated together.
     */
    public boolean validate(boolean prefixFilename) {
        boolean valid = true;

        String prefix = "";
        if (prefixFilename && this.imageFile != null) {
            prefix = this.imageFile.getName() + ": ";
        }

        String licence = EAtlasField.LICENCE.getValue(this);
        String reason = EAtlasField.REASON_NOT_CC.getValue(this);
        String attribution = EAtlasField.ATTRIBUTION.getValue(this);
        String photographers = EAtlasField.PHOTOGRAPHERS.getValue(this);

        if ((StringUtils.isEmpty(licence) || licence.equals(EAtlasField.COPYRIGHT_KEY)) && StringUtils.isEmpty(reason)) {
            FXUtils.getNotificationWindow().showError(prefix + "You must specify a reason for not choosing Creative Commons licence.");
            valid = false;
        }

        if (StringUtils.isEmpty(StringUtils.trim(attribution)) && StringUtils.isEmpty(StringUtils.trim(photographers))) {
            FXUtils.getNotificationWindow().showWarning(prefix + "Note that it is strongly recommended to specified the attribution for the photo, or at lease the photographer.");
        }

        try {
            // Each estimate is compared on its own against 65536 bytes, since EXIF and IPTC are
            // stored in separate segments.
            if (this.getExifSize() > ExifWrapper.APPN_BYTE_SIZE_LIMIT ||
                    this.getIptcSize() > ExifWrapper.APPN_BYTE_SIZE_LIMIT) {
                FXUtils.getNotificationWindow().showError(prefix + "The amount of information exceed the the 64 kB storage limit of the image metadata. Try reducing the length of the description.");
                valid = false;
            }
        } catch (UnsupportedEncodingException ex) {
            FXUtils.getNotificationWindow().showError(prefix + "Exception occurred while analysing the metadata size. The file metadata may not have been saved properly.");
            LOGGER.log(Level.SEVERE, "Exception occurred while analysing the metadata size.", ex);
        }

        return valid;
    }

    /**
     * Checks only the raw text fields and stores nothing. Each value is trimmed, and if it is
     * non-empty it must pass StringUtils.isNumeric. Empty values are allowed, so all three empty
     * returns true. The range limits given in the messages are not tested here.
     */
    public static boolean preValidateGPS(String gpsLon, String gpsLat, String gpsRadius) {
        boolean valid = true;
        gpsLon = StringUtils.trim(gpsLon);
        gpsLat = StringUtils.trim(gpsLat);
        gpsRadius = StringUtils.trim(gpsRadius);

        if (!StringUtils.isEmpty(gpsLon) && !StringUtils.isNumeric(gpsLon)) {
            FXUtils.getNotificationWindow().showError("Invalid longitude. You must specified a decimal value between -180 and 180.");
            valid = false;
        }

        if (!StringUtils.isEmpty(gpsLat) && !StringUtils.isNumeric(gpsLat)) {
            FXUtils.getNotificationWindow().showError("Invalid latitude. You must specified a decimal value between -90 and 90.");
            valid = false;
        }

        if (!StringUtils.isEmpty(gpsRadius) && !StringUtils.isNumeric(gpsRadius)) {
            FXUtils.getNotificationWindow().showError("Invalid radius. You must specified a decimal value between in km.");
            valid = false;
        }

        // The pairing check runs only when every value passed the format checks, so the user sees
        // format errors first. For example, longitude "153.2" with an empty latitude gives the
        // incomplete-localisation error. The radius is not part of the pairing.
        if (valid && ((!StringUtils.isEmpty(gpsLon) && StringUtils.isEmpty(gpsLat)) || (StringUtils.isEmpty(gpsLon) && !StringUtils.isEmpty(gpsLat)))) {
            FXUtils.getNotificationWindow().showError("Incomplete GPS localisation. You can not specify only the longitude or latitude.");
            valid = false;
        }

        return valid;
    }

    /**
     * Refuses up front when the file is not writable, notifying and throwing instead of returning
     * false. Otherwise it writes over the source through saveAs.
     */
    public boolean save() throws Exception {
        if (!this.imageFile.canWrite()) {
            FXUtils.getNotificationWindow().showError("The file [" + this.imageFile.getAbsolutePath() + "] is readonly.");
            LOGGER.log(Level.WARNING, "The file [" + this.imageFile.getAbsolutePath() + "] is readonly.");
            throw new IOException("The image file is not writable.");
        }

        return this.saveAs(this.imageFile);
    }

    /**
     * Reads from imageFile and writes to destinationFile, so the destination may be the source
     * itself. Returns false only when a failed write is blamed on metadata size. Other failures
     * are rethrown, and errors from the final copy or from creating the temp files propagate
     * directly. Staged edits and loaded metadata are left as they are after saving.
     */
    public boolean saveAs(File destinationFile) throws Exception {
        boolean succeed = true;

        if (destinationFile == null) {
            FXUtils.getNotificationWindow().showError("The file [" + this.imageFile.getAbsolutePath() + "] can not be saved to an unspecified location.");
            LOGGER.log(Level.WARNING, "The file [" + this.imageFile.getAbsolutePath() + "] can not be saved to an unspecified location.");
            throw new IOException("The destination file is null.");
        }

        // Write temporary files, to make sure we do not change the main file without success
        File tmpExifFile = null;
        // The temp files are created in the default temporary directory and deleted in the finally
        // block whether or not the save succeeded.
        File tmpIptcFile = null;
        Exception exception = null;
        try {
            tmpExifFile = File.createTempFile("EXIF_", ".jpg");
            tmpIptcFile = File.createTempFile("IPTC_", ".jpg");

            try {
                // Stage one writes the source image with the edited EXIF into the first temp file.
                ExifWrapper.saveEXIF(this.imageFile, tmpExifFile, this.jpegMetadata, this.modifiedExif, this.gps);
            } catch (Exception ex) {
                exception = ex;
                succeed = false;
            }

            if (succeed) {
                try {
                    // Stage two reads the EXIF temp file, not the source, so the EXIF edits carry
                    // into the IPTC output. It is skipped if stage one failed.
                    ExifWrapper.saveIPTC(tmpExifFile, tmpIptcFile, this.jpegMetadata, this.modifiedIptc);
                } catch (Exception ex) {
                    exception = ex;
                    succeed = false;
                }
            }

            // No errors (EXIF + IPTC) => OK to overwrite main file
            if (succeed) {
                // The destination is touched only after both stages succeeded, which keeps a
                // failed save from corrupting the file being edited.
                Files.copy(tmpIptcFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            if (tmpExifFile != null && tmpExifFile.exists()) {
                tmpExifFile.delete();
            }
            if (tmpIptcFile != null && tmpIptcFile.exists()) {
                tmpIptcFile.delete();
            }
        }

        if (exception != null) {
            // When either size estimate exceeds 32768 bytes, the write failure is assumed to be
            // caused by metadata size: the exception is swallowed and the method returns false.
            // Otherwise the original exception is rethrown to the caller.
            if (this.getExifSize() > ExifWrapper.WARNING_LIMIT_BYTE_SIZE ||
                    this.getIptcSize() > ExifWrapper.WARNING_LIMIT_BYTE_SIZE) {

                FXUtils.getNotificationWindow().showError("Could not save the metadata for the file [" + this.imageFile.getAbsolutePath() + "]. The amount of information may have exceeded the 64 kB storage limit of the image metadata. Try reducing the length of the description.");
                succeed = false;
            } else {
                throw exception;
            }
        }

        return succeed;
    }

    /**
     * Static, so it works only on its arguments. Missing metadata or a missing EXIF part is
     * replaced by empty metadata, so a file without EXIF can gain it. If the output set is null,
     * nothing is written to destinationFile.
     */
    private static void saveEXIF(File sourceFile, File destinationFile, JpegImageMetadata jpegMetadata, Map<TagInfo, String> modifiedExif, Double[] gps) throws ImageWriteException, IOException, ImageReadException {
        if (jpegMetadata == null) {
            jpegMetadata = ExifWrapper.createJPEGMetadata();
        }

        TiffImageMetadata exif = jpegMetadata.getExif();
        if (exif == null) {
            exif = ExifWrapper.createEXIFMetadata();
        }

        // TiffOutputSet contains EXIF values to write to an output file.
        TiffOutputSet outputSet = exif.getOutputSet();
        if (outputSet != null) {
            // Remove modified fields
            // TiffOutputDirectory do not support updating existing fields, we delete then add them.
            // When removing a field, we need to use exactly the same field type / description as the
            // one used in the original EXIF.
            if (modifiedExif != null && !modifiedExif.isEmpty()) {
                // Each staged tag is applied by deleting it from its directory and then adding it
                // back when the value is non-empty, because the output directory cannot update a
                // field in place.
                for(Map.Entry<TagInfo, String> modifiedEntry : modifiedExif.entrySet()) {
                    TagInfo tag = modifiedEntry.getKey();
                    String value = modifiedEntry.getValue();

                    TiffOutputDirectory directory = null;

                    // The tag's own directory type decides where it lives: IFD0, EXIF IFD or GPS.
                    // Each is created if absent. Tags of any other directory type are skipped with
                    // a warning.
                    switch(tag.directoryType) {
                        case TIFF_DIRECTORY_IFD0:
                            directory = outputSet.getOrCreateRootDirectory();
                            break;
                        case EXIF_DIRECTORY_EXIF_IFD:
                            directory = outputSet.getOrCreateExifDirectory();
                            break;
                        case EXIF_DIRECTORY_GPS:
                            directory = outputSet.getOrCreateGPSDirectory();
                            break;
                        default:
                            FXUtils.getNotificationWindow().showWarning("The file [" + sourceFile.getAbsolutePath() + "] contains an unsupported tag directory type: " + tag.directoryType.name());
                            LOGGER.log(Level.WARNING, "The file [" + sourceFile.getAbsolutePath() + "] contains an unsupported tag directory type: " + tag.directoryType.name());
                    }

                    if (directory != null) {
                        // Remove the tag
                        // This will work as long as we use the right type for the tag.
                        directory.removeField(tag);

                        if (tag instanceof TagInfoAscii) {
                            // Add the tag with the new value
                            String asciiValue = null;
                            // ASCII tags are converted through UnicodeUtils.toASCII. If the result
                            // is empty, the tag is left deleted.
                            if (!StringUtils.isEmpty(value)) {
                                asciiValue = UnicodeUtils.toASCII(value);
                            }

                            if (!StringUtils.isEmpty(asciiValue)) {
                                directory.add((TagInfoAscii)tag, asciiValue);
                            } else {
                                // The user wants to remove the tag
                                // NOTE: We already called removeField() above
                                directory.removeField(tag);
                            }
                        } else if (tag instanceof TagInfoRational) {
                            RationalNumber number = null;
                            if (!StringUtils.isEmpty(value)) {
                                // Rational edits are stored as decimal strings, for example "2.5"
                                // from setDoubleValue. They are parsed back here and turned into a
                                // RationalNumber approximation.
                                Double doubleValue = Double.valueOf(value);
                                if (doubleValue != null) {
                                    // Convert the value from a String to a RationalNumber
                                    number = RationalNumber.valueOf(doubleValue);
                                } else {
                                    FXUtils.getNotificationWindow().showWarning("The file [" + sourceFile.getAbsolutePath() + "] has an invalid GPS radius value of: " + value);
                                }
                            }

                            if (number != null) {
                                // Add the tag with the new value
                                directory.add((TagInfoRational)tag, number);
                            } else {
                                // The user wants to remove the tag
                                // NOTE: We already called removeField() above
                                directory.removeField(tag);
                            }
                        } else if (tag instanceof TagInfoXpString) {
                            // XP string tags take the edited value without any ASCII conversion,
                            // matching the UNICODE-encoded size estimate in getExifSize.
                            if (!StringUtils.isEmpty(value)) {
                                // Add the tag with the new value
                                directory.add((TagInfoXpString)tag, value);
                            } else {
                                // The user wants to remove the tag
                                // NOTE: We already called removeField() above
                                directory.removeField(tag);
                            }
                        } else {
                            // Tags of any other TagInfo subtype are still removed by the
                            // removeField call above but are not written back, so such an edit
                            // deletes the tag.
                            FXUtils.getNotificationWindow().showWarning("The file [" + sourceFile.getAbsolutePath() + "] contains an unsupported tag type: " + tag.getClass().getSimpleName());
                            LOGGER.log(Level.WARNING, "The file [" + sourceFile.getAbsolutePath() + "] contains an unsupported tag type: " + tag.getClass().getSimpleName());
                        }
                    }
                }
            }

            // EXIF/GPS Coordinates
            if (gps != null && gps[ExifWrapper.LONGITUDE_IND] != null && gps[ExifWrapper.LATITUDE_IND] != null) {
                // Write the new GPS coordinate
                outputSet.setGPSInDegrees(gps[ExifWrapper.LONGITUDE_IND], gps[ExifWrapper.LATITUDE_IND]);
            } else {
                // With no complete pending coordinate pair, including when setGPSValue was never
                // called since the last reload, the latitude and longitude fields and their refs
                // are removed from an existing GPS directory. Any other GPS fields are kept.
                TiffOutputDirectory gpsDirectory = outputSet.getGPSDirectory();
                if (gpsDirectory != null) {
                    // Remove the existing coordinate
                    gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE);
                    gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
                    gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE);
                    gpsDirectory.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF);
                }
            }

            InputStream is = null;
            OutputStream os = null;
            try {
                is = new FileInputStream(sourceFile);
                os = new BufferedOutputStream(new FileOutputStream(destinationFile));
                // Streams the source image to the destination with the EXIF segment replaced by
                // the output set.
                new ExifRewriter().updateExifMetadataLossy(is, os, outputSet);

            } finally {

                // Flush and close failures only notify and log, so an exception thrown by the
                // rewriter above still reaches saveAs unchanged.
                if (os != null) {
                    try {
                        os.flush();
                    } catch (Exception ex) {
                        FXUtils.getNotificationWindow().showWarning("Can not flush the image OutputStream [" + destinationFile.getAbsolutePath() + "]");
                        LOGGER.log(Level.WARNING, "Can not flush the image OutputStream [" + destinationFile.getAbsolutePath() + "]", ex);
                    }
                    try {
                        os.close();
                    } catch (Exception ex) {
                        FXUtils.getNotificationWindow().showWarning("Can not close the image OutputStream [" + destinationFile.getAbsolutePath() + "]");
                        LOGGER.log(Level.WARNING, "Can not close the image OutputStream [" + destinationFile.getAbsolutePath() + "]", ex);
                    }
                }

                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                        FXUtils.getNotificationWindow().showWarning("Can not close the image InputStream [" + sourceFile.getAbsolutePath() + "]");
                        LOGGER.log(Level.WARNING, "Can not close the image InputStream [" + sourceFile.getAbsolutePath() + "]", ex);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the Photoshop APP13 data: non-IPTC blocks are kept, unmodified IPTC records are
     * kept in their original order, and staged edits are appended. For example, records keyword
     * "a", keyword "b" and caption "x" with the caption edited to "y" become keyword "a", keyword
     * "b", caption "y". jpegMetadata is dereferenced directly, so it must not be null.
     */
    private static void saveIPTC(File sourceFile, File destinationFile, JpegImageMetadata jpegMetadata, Map<IptcType, String> modifiedIptc) throws IOException, ImageWriteException, ImageReadException {
        PhotoshopApp13Data photoshopApp13Data = null;
        JpegPhotoshopMetadata photoshop = jpegMetadata.getPhotoshop();
        if (photoshop != null && photoshop.photoshopApp13Data != null) {
            photoshopApp13Data = photoshop.photoshopApp13Data;
        }

        // Without existing APP13 data, both lists start empty, and the file receives only the
        // edited records.
        List<IptcBlock> newBlocks = photoshopApp13Data == null ? new ArrayList<IptcBlock>() : photoshopApp13Data.getNonIptcBlocks();

        List<IptcRecord> oldRecords = photoshopApp13Data == null ? new ArrayList<IptcRecord>() : photoshopApp13Data.getRecords();
        List<IptcRecord> newRecords = new ArrayList<IptcRecord>();

        for(IptcRecord record : oldRecords) {
            boolean modified = false;

            // Test if current record has been modified
            if (modifiedIptc != null && !modifiedIptc.isEmpty()) {
                // A record counts as modified when its type equals any staged key. This removes
                // every record of that type, including repeated ones such as several keywords.
                for (IptcType modifiedType : modifiedIptc.keySet()) {
                    if (record.iptcType.equals(modifiedType)) {
                        modified = true;
                        break;
                    }
                }
            }

            // If the record was not modified, keep it
            if (!modified) {
                newRecords.add(record);
            }
        }

        // Add all modified records
        if (modifiedIptc != null && !modifiedIptc.isEmpty()) {
            for (IptcType modifiedType : modifiedIptc.keySet()) {
                // Edited values are trimmed here. Those left empty add no record, so the type
                // disappears from the file.
                String value = StringUtils.trim(modifiedIptc.get(modifiedType));
                if (!StringUtils.isEmpty(value)) {
                    newRecords.add(new IptcRecord(modifiedType, value));
                }
            }
        }

        PhotoshopApp13Data newPhotoshopApp13Data = new PhotoshopApp13Data(newRecords, newBlocks);

        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(sourceFile);
            os = new BufferedOutputStream(new FileOutputStream(destinationFile));
            // Streams the image to the destination with the IPTC data replaced by the rebuilt
            // APP13 data.
            new JpegIptcRewriter().writeIPTC(is, os, newPhotoshopApp13Data);
        } finally {
            if (os != null) {
                try {
                    os.flush();
                } catch (Exception ex) {
                    FXUtils.getNotificationWindow().showWarning("Can not flush the image OutputStream [" + destinationFile.getAbsolutePath() + "]");
                    LOGGER.log(Level.WARNING, "Can not flush the image OutputStream [" + destinationFile.getAbsolutePath() + "]", ex);
                }
                try {
                    os.close();
                } catch (Exception ex) {
                    FXUtils.getNotificationWindow().showWarning("Can not close the image OutputStream [" + destinationFile.getAbsolutePath() + "]");
                    LOGGER.log(Level.WARNING, "Can not close the image OutputStream [" + destinationFile.getAbsolutePath() + "]", ex);
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    FXUtils.getNotificationWindow().showWarning("Can not close the image InputStream [" + sourceFile.getAbsolutePath() + "]");
                    LOGGER.log(Level.WARNING, "Can not close the image InputStream [" + sourceFile.getAbsolutePath() + "]", ex);
                }
            }
        }
    }

    /**
     * Returns the trimmed toString() of the staged string or of the library's field value, so
     * array values come back in their toString() form.
     */
    public String getExifStringValue(TagInfo tag) {
        Object value = this.getExifValue(tag);
        if (value == null) {
            return null;
        }
        // NOTE: We do not want to mess with the null character here,
        // the user may want to put one intentionally on the file.
        return StringUtils.trim(value.toString());
    }

    /**
     * Rational values read from the file come back as RationalNumber, while staged edits come back
     * as the strings setDoubleValue stored. Both forms are converted here. Any other value type
     * yields null.
     */
    public Double getDoubleValue(TagInfoRational tag) {
        if (tag == null) {
            return null;
        }

        Object value = this.getExifValue(tag);
        if (value == null) {
            return null;
        }

        if (value instanceof RationalNumber) {
            // The RationalNumber object has a double value method
            return ((RationalNumber)value).doubleValue();
        } else if (value instanceof String) {
            // Attempt to convert the String into a double
            return Double.valueOf((String)value);
        } else {
            return null;
        }
    }

    /**
     * Stores the decimal string form, for example 2.5 becomes "2.5". A null value stores null,
     * which deletes the tag on save.
     */
    public void setDoubleValue(TagInfoRational tag, Double value) {
        if (tag != null) {
            this.modifiedExif.put(tag, value == null ? null : value.toString());
        }
    }

    /**
     * A pending coordinate pair set through setGPSValue takes priority and is returned as the same
     * array, not a copy. Otherwise a new longitude/latitude array is built from the loaded
     * metadata each time. When the library's GPS reader returns nothing or throws, the raw
     * directory parse in getBrokenGPSValue is tried, and a warning is shown whenever its result is
     * used.
     */
    public Double[] getGPSValue() {
        if (this.gps != null) {
            return this.gps;
        }

        if (this.jpegMetadata != null) {
            TiffImageMetadata exif = this.jpegMetadata.getExif();
            if (exif != null) {
                try {
                    TiffImageMetadata.GPSInfo gpsInfo = exif.getGPS();
                    if (gpsInfo != null) {
                        // Index 0 is east longitude and index 1 is north latitude, both in signed
                        // decimal degrees.
                        Double[] gpsArr = new Double[2];
                        gpsArr[ExifWrapper.LONGITUDE_IND] = gpsInfo.getLongitudeAsDegreesEast();
                        gpsArr[ExifWrapper.LATITUDE_IND] = gpsInfo.getLatitudeAsDegreesNorth();

                        return gpsArr;
                    } else {
                        Double[] gpsArr = this.getBrokenGPSValue();
                        if (gpsArr == null) {
                            return null;
                        } else {
                            FXUtils.getNotificationWindow().showWarning("Error getting GPS value for file [" + this.imageFile.getAbsolutePath() + "]. The value found are not reliable.");
                            LOGGER.log(Level.FINEST, "Error getting GPS value for file [" + this.imageFile.getAbsolutePath() + "]. The returned GPS values was NULL.");

                            return gpsArr;
                        }
                    }
                } catch (ImageReadException ex) {
                    FXUtils.getNotificationWindow().showWarning("Error getting GPS value for file [" + this.imageFile.getAbsolutePath() + "]. The value found are not reliable.");
                    LOGGER.log(Level.FINEST, "Error getting GPS value for file [" + this.imageFile.getAbsolutePath() + "]", ex);

                    try {
                        return this.getBrokenGPSValue();
                    } catch (Exception ex2) {
                        LOGGER.log(Level.FINEST, "Error getting RAW GPS value for file [" + this.imageFile.getAbsolutePath() + "]", ex2);
                    }

                }
            }
        }
        return null;
    }
    /*
     * This is a replacement for TiffImageMetadata.getGPS()
     * TiffImageMetadata.getGPS can fail for malformed arrays, for example.
     * This function parses the whole GPS Tag Directory.
     */
    private Double[] getBrokenGPSValue() throws ImageReadException {
        TiffImageMetadata exif = this.jpegMetadata.getExif();
        if (exif == null) {
            return null;
        }
        // Works from the GPS directory of the loaded metadata and returns null when it is absent.
        TiffDirectory gpsDirectory = exif.findDirectory(TiffDirectoryConstants.DIRECTORY_TYPE_GPS);
        if (null == gpsDirectory) {
            return null;
        }

        TiffField latitudeRefField = gpsDirectory.findField(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF);
        TiffField latitudeField = gpsDirectory.findField(GpsTagConstants.GPS_TAG_GPS_LATITUDE);
        TiffField longitudeRefField = gpsDirectory.findField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
        TiffField longitudeField = gpsDirectory.findField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE);

        String latitudeRef = latitudeRefField == null ? null : latitudeRefField.getStringValue();
        RationalNumber[] latitude = latitudeField == null ? null : (RationalNumber[])latitudeField.getValue();

        String longitudeRef = longitudeRefField == null ? null : longitudeRefField.getStringValue();
        RationalNumber[] longitude = longitudeField == null ? null : (RationalNumber[])longitudeField.getValue();

        // Degrees, minutes and seconds are taken only as far as each array reaches, so a
        // one-element array gives degrees alone.
        RationalNumber latitudeDegrees  = (latitude  != null && latitude.length  >= 1 ? latitude [0] : null);
        RationalNumber latitudeMinutes  = (latitude  != null && latitude.length  >= 2 ? latitude [1] : null);
        RationalNumber latitudeSeconds  = (latitude  != null && latitude.length  >= 3 ? latitude [2] : null);
        RationalNumber longitudeDegrees = (longitude != null && longitude.length >= 1 ? longitude[0] : null);
        RationalNumber longitudeMinutes = (longitude != null && longitude.length >= 2 ? longitude[1] : null);
        RationalNumber longitudeSeconds = (longitude != null && longitude.length >= 3 ? longitude[2] : null);

        Double[] gpsArr = new Double[2];
        // Each axis is converted to decimal degrees as degrees + minutes / 60 + seconds / 3600,
        // and a ref of "w" or "s" in any case makes it negative. For example, longitude 153, 30,
        // 36 with ref "E" gives 153.51, and latitude 19, 15, 0 with ref "S" gives -19.25.
        if (longitudeDegrees != null || longitudeMinutes != null || longitudeSeconds != null) {
            gpsArr[ExifWrapper.LONGITUDE_IND] = 0d;
            if (longitudeDegrees != null) {
                gpsArr[ExifWrapper.LONGITUDE_IND] += longitudeDegrees.doubleValue();
            }
            if (longitudeMinutes != null) {
                gpsArr[ExifWrapper.LONGITUDE_IND] += (longitudeMinutes.doubleValue() / 60.0);
            }
            if (longitudeSeconds != null) {
                gpsArr[ExifWrapper.LONGITUDE_IND] += (longitudeSeconds.doubleValue() / 3600.0);
            }
            if (longitudeRef != null && (longitudeRef.equalsIgnoreCase("w") || longitudeRef.equalsIgnoreCase("s"))) {
                gpsArr[ExifWrapper.LONGITUDE_IND] = - gpsArr[ExifWrapper.LONGITUDE_IND];
            }
        }
        if (latitudeDegrees != null || latitudeMinutes != null || latitudeSeconds != null) {
            gpsArr[ExifWrapper.LATITUDE_IND] = 0d;
            if (latitudeDegrees != null) {
                gpsArr[ExifWrapper.LATITUDE_IND] += latitudeDegrees.doubleValue();
            }
            if (latitudeMinutes != null) {
                gpsArr[ExifWrapper.LATITUDE_IND] += (latitudeMinutes.doubleValue() / 60.0);
            }
            if (latitudeSeconds != null) {
                gpsArr[ExifWrapper.LATITUDE_IND] += (latitudeSeconds.doubleValue() / 3600.0);
            }
            if (latitudeRef != null && (latitudeRef.equalsIgnoreCase("w") || latitudeRef.equalsIgnoreCase("s"))) {
                gpsArr[ExifWrapper.LATITUDE_IND] = - gpsArr[ExifWrapper.LATITUDE_IND];
            }
        }

        // An axis with no components stays null. The array is returned when at least one axis was
        // found, so callers can receive a pair with one null entry.
        if (gpsArr[ExifWrapper.LONGITUDE_IND] == null && gpsArr[ExifWrapper.LATITUDE_IND] == null) {
            return null;
        }
        return gpsArr;
    }

    /**
     * Arguments are in longitude, latitude order, matching LONGITUDE_IND and LATITUDE_IND.
     */
    public void setGPSValue(Double lon, Double lat) {
        this.setGPSValue(new Double[] {lon, lat});
    }

    /**
     * The array is kept by reference and applied only by saveEXIF. A null array, or one with a
     * null entry, removes the coordinates on save.
     */
    public void setGPSValue(Double[] gps) {
        // The GPS will be updated on save.
        this.gps = gps;
    }

    /**
     * Without loaded metadata this returns null even when an edit was staged. With metadata, the
     * staged edit map is checked with containsKey, so an edit staged as null returns null instead
     * of falling back to the original value.
     */
    public Object getExifValue(TagInfo tag) {
        if (tag == null || this.jpegMetadata == null) {
            return null;
        }

        // Check if tag was modified
        if (this.modifiedExif.containsKey(tag)) {
            return this.modifiedExif.get(tag);
        }

        // The tag was not modified, extract it from the original metadata
        TiffImageMetadata exif = this.jpegMetadata.getExif();

        if (exif != null) {
            try {
                // Return the original value
                return exif.getFieldValue(tag);
            } catch (ImageReadException ex) {
                FXUtils.getNotificationWindow().showWarning("Error getting EXIF value for file [" + this.imageFile.getAbsolutePath() + "]");
                LOGGER.log(Level.FINEST, "Error getting EXIF value for file [" + this.imageFile.getAbsolutePath() + "]", ex);
            }
        }

        // Can not find the tag
        return null;
    }

    /**
     * The value is stored as given. Conversion to the tag's type, ASCII, rational or XP string,
     * happens only in saveEXIF.
     */
    public void setExifValue(TagInfo tag, String value) {
        if (tag != null) {
            // Do not change the original value, only keep a copy of the updated values
            this.modifiedExif.put(tag, value);
        }
    }

    /**
     * Staged edits are returned exactly as stored after the ISO-8859-1 conversion. Original values
     * come from the first record of the matching type, trimmed, so later repeated records such as
     * extra keywords are not returned.
     */
    public String getIptcValue(IptcType type) {
        if (type == null || this.jpegMetadata == null) {
            return null;
        }

        // Check if tag was modified
        if (this.modifiedIptc.containsKey(type)) {
            return this.modifiedIptc.get(type);
        }

        // The tag was not modified, extract it from the original metadata
        JpegPhotoshopMetadata photoshop = this.jpegMetadata.getPhotoshop();
        if (photoshop != null && photoshop.photoshopApp13Data != null) {
            for(IptcRecord rec : photoshop.photoshopApp13Data.getRecords()) {
                if (rec.iptcType.equals(type)) {
                    return StringUtils.trim(rec.getValue());
                }
            }
        }

        // Can not find the tag
        return null;
    }

    /**
     * The conversion happens when the edit is staged, so getIptcValue and getIptcSize both see the
     * converted text.
     */
    public void setIptcValue(IptcType type, String value) {
        if (type != null) {
            // Do not change the original value, only keep a copy of the updated values
            this.modifiedIptc.put(type, UnicodeUtils.toISO_8859_1(value));
        }
    }

    /**
     * Orders wrappers by the absolute path of their image file using
     * StringUtils.NaturalOrderComparator. Null wrappers sort before non-null ones, and wrappers
     * without a file sort before those with one.
     */
    public static class ExifWrapperComparator implements Comparator<ExifWrapper> {
        private static final StringUtils.NaturalOrderComparator NATURAL_ORDER_COMPARATOR =
                new StringUtils.NaturalOrderComparator();


        @Override
        public int compare(ExifWrapper o1, ExifWrapper o2) {
            // Identity is tested first, so two null wrappers compare as equal before the null
            // checks below run.
            if (o1 == o2) { return 0; }
            if (o1 == null) { return -1; }
            if (o2 == null) { return 1; }

            File f1 = o1.getImageFile();
            File f2 = o2.getImageFile();

            if (f1 == null) { return f2 == null ? 0 : -1; }
            if (f2 == null) { return 1; }

            return NATURAL_ORDER_COMPARATOR.compare(f1.getAbsolutePath(), f2.getAbsolutePath());
        }
    }
}
