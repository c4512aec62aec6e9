/*
 * Checks that a chosen file is a readable, non-empty video, PDF or Word attachment within a size
 * cap, and describes it with its absolute path, size, modification time, MIME type and detected
 * format. validate rejects a missing, unreadable or empty file and a null type, then hands off to
 * one per-type checker. Each checker tests the filename extension and the size limit, then
 * inspects the file's bytes through readPrefix, RandomAccessFile, ZipFile or Apache POI. Each
 * rejection is a ValidationException with a short title and a user-facing message, and IO failures
 * during inspection become such exceptions. ValidationResult keeps the size and modification time
 * so matches can later tell whether the file has changed.
 */
package helpers.whatsapp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Validates attachment files for WhatsApp.
 *
 * <p>The validator checks real file-format signatures instead of trusting only the
 * filename extension.</p>
 */
public final class WhatsAppAttachmentValidator {

    /**
     * Limits are in binary megabytes: 16 MiB is 16,777,216 bytes and 50 MiB is 52,428,800 bytes.
     */
    public static final long MAX_IMAGE_BYTES = 16L * 1024L * 1024L;
    public static final long MAX_VIDEO_BYTES = 50L * 1024L * 1024L;
    public static final long MAX_DOCUMENT_BYTES = 50L * 1024L * 1024L;

    /**
     * Compared against the lower-cased result of extension(). detectVideoFormat returns these same
     * strings, which lets validateVideo compare the two directly.
     */
    private static final Set<String> VIDEO_EXTENSIONS = Set.of(
            "3gp", "avi", "flv", "mkv", "mov", "mp4"
    );

    private WhatsAppAttachmentValidator() {
    }

    /**
     * Selects the checker that validate runs. The switch expression there has no default, so a new
     * constant needs a matching case before the code compiles.
     */
    public enum AttachmentType {
        VIDEO,
        PDF,
        WORD
    }

    /**
     * Validates an attachment and returns its detected MIME type and format.
     */
    public static ValidationResult validate(File file, AttachmentType type) throws ValidationException {
        // File checks run before the type check, so a bad file with a null type reports the file
        // error.
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new ValidationException("الملف غير صالح",
                    "تعذر العثور على الملف المحدد أو قراءته. اختر الملف مرة أخرى.");
        }

        long size = file.length();
        if (size <= 0L) {
            throw new ValidationException("الملف فارغ",
                    "لا يمكن اختيار ملف حجمه 0 بايت. اختر ملفًا صالحًا.");
        }

        if (type == null) {
            throw new ValidationException("نوع الملف غير صالح", "نوع المرفق غير معروف.");
        }

        return switch (type) {
            case VIDEO -> validateVideo(file, size);
            case PDF -> validatePdf(file, size);
            case WORD -> validateWord(file, size);
        };
    }

    /**
     * Runs the extension check, then the size check, then the content check. The extension must
     * also equal the format detected from the bytes. For example, clip.mp4 whose bytes start with
     * a RIFF/AVI header fails, and the message names AVI.
     */
    private static ValidationResult validateVideo(File file, long size) throws ValidationException {
        String extension = extension(file.getName());
        if (!VIDEO_EXTENSIONS.contains(extension)) {
            throw new ValidationException("نوع الفيديو غير مدعوم",
                    "الأنواع المسموح بها هي 3GP و AVI و FLV و MKV و MOV و MP4.");
        }
        if (size > MAX_VIDEO_BYTES) {
            throw new ValidationException("حجم الفيديو كبير",
                    "الحد الأقصى للفيديو هو 50 MB. حجم الملف المحدد: " + formatSize(size));
        }

        String actualFormat;
        // IO errors during the byte scan are reported as an unreadable video and are not
        // propagated.
        try {
            actualFormat = detectVideoFormat(file, extension);
        } catch (IOException ex) {
            throw new ValidationException("تعذر قراءة الفيديو",
                    "تعذر فحص ملف الفيديو. اختر ملفًا آخر صالحًا.");
        }

        if (actualFormat == null) {
            throw new ValidationException("ملف الفيديو غير صالح",
                    "محتوى الملف لا يطابق فيديو 3GP أو AVI أو FLV أو MKV أو MOV أو MP4 صالحًا.");
        }
        if (!extension.equals(actualFormat)) {
            throw new ValidationException("امتداد الفيديو غير صحيح",
                    "امتداد الملف لا يطابق نوع الفيديو الحقيقي (" + actualFormat.toUpperCase(Locale.ROOT)
                            + "). استخدم الملف الأصلي دون تغيير امتداده.");
        }

        return result(file, mimeForVideo(actualFormat), actualFormat);
    }

    /**
     * Accepts only the .pdf extension and at most MAX_DOCUMENT_BYTES. The ValidationException
     * thrown inside the try is not an IOException, so it passes through the catch unchanged.
     */
    private static ValidationResult validatePdf(File file, long size) throws ValidationException {
        String extension = extension(file.getName());
        if (!"pdf".equals(extension)) {
            throw new ValidationException("نوع الملف غير مدعوم", "اختر ملف PDF بامتداد .pdf.");
        }
        if (size > MAX_DOCUMENT_BYTES) {
            throw new ValidationException("حجم الملف كبير",
                    "الحد الأقصى للمستند هو 50 MB. حجم الملف المحدد: " + formatSize(size));
        }

        try {
            if (!isValidPdf(file)) {
                throw new ValidationException("ملف PDF غير صالح",
                        "الملف المحدد ليس PDF صالحًا أو أن بياناته غير مكتملة.");
            }
        } catch (IOException ex) {
            throw new ValidationException("تعذر قراءة PDF",
                    "تعذر فحص ملف PDF. اختر ملفًا آخر صالحًا.");
        }

        return result(file, "application/pdf", "pdf");
    }

    /**
     * The extension picks the check: docx uses the ZIP-based isValidDocx and doc uses the
     * compound-file isValidDoc. RuntimeException is caught too, so parser failures on a corrupt
     * file become a ValidationException. The ValidationException for an invalid result is a
     * checked exception, so this catch does not swallow it.
     */
    private static ValidationResult validateWord(File file, long size) throws ValidationException {
        String extension = extension(file.getName());
        if (!extension.equals("doc") && !extension.equals("docx")) {
            throw new ValidationException("نوع ملف Word غير مدعوم",
                    "الامتدادات المسموح بها لملفات Word هي DOC و DOCX.");
        }
        if (size > MAX_DOCUMENT_BYTES) {
            throw new ValidationException("حجم الملف كبير",
                    "الحد الأقصى للمستند هو 50 MB. حجم الملف المحدد: " + formatSize(size));
        }

        try {
            boolean valid = extension.equals("docx") ? isValidDocx(file) : isValidDoc(file);
            if (!valid) {
                throw new ValidationException("ملف Word غير صالح",
                        "محتوى الملف لا يطابق ملف " + extension.toUpperCase(Locale.ROOT)
                                + " صالحًا أو أن الملف تالف.");
            }
        } catch (IOException | RuntimeException ex) {
            throw new ValidationException("ملف Word غير صالح",
                    "تعذر فحص ملف Word أو أن الملف تالف. اختر ملفًا آخر صالحًا.");
        }

        // By this point the extension can only be doc or docx, so the choice between the two MIME
        // types is complete.
        String mime = extension.equals("docx")
                ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                : "application/msword";
        return result(file, mime, extension);
    }

    /**
     * Length and modification time are read again here, after the content checks.
     * ValidationResult.matches compares against these values.
     */
    private static ValidationResult result(File file, String mime, String detectedType) {
        return new ValidationResult(file.getAbsoluteFile(), file.length(), file.lastModified(), mime, detectedType);
    }

    /**
     * Tries the checks in a fixed order: AVI, FLV and Matroska on the first 64 KiB, then an ISO
     * BMFF atom walk, then bare QuickTime atoms. Returns a format string or null. The expected
     * extension only enables the last, weaker QuickTime check, so a file named .mp4 never reaches
     * it.
     */
    private static String detectVideoFormat(File file, String expectedExtension) throws IOException {
        byte[] header = readPrefix(file, 64 * 1024);
        // Fewer than 4 bytes cannot hold any of the signatures below.
        if (header.length < 4) {
            return null;
        }

        // AVI: RIFF container with AVI form type.
        if (header.length >= 12 && asciiEquals(header, 0, "RIFF") && asciiEquals(header, 8, "AVI ")) {
            return "avi";
        }

        // FLV: FLV signature, version 1, reserved bits zero, and data offset of at least 9.
        if (header.length >= 13 && header[0] == 'F' && header[1] == 'L' && header[2] == 'V'
                && (header[3] & 0xFF) == 0x01) {
            // Masking with ~0x05 leaves any flag bit other than 0x01 and 0x04, so only those two
            // may be set. The big-endian header offset at bytes 5 to 8 must be at least 9 and no
            // larger than the file.
            int flags = header[4] & 0xFF;
            int dataOffset = readIntBigEndian(header, 5);
            if ((flags & ~0x05) == 0 && dataOffset >= 9 && dataOffset <= file.length()) {
                return "flv";
            }
        }

        // MKV / Matroska uses EBML.
        if (header.length >= 4 && (header[0] & 0xFF) == 0x1A && (header[1] & 0xFF) == 0x45
                && (header[2] & 0xFF) == 0xDF && (header[3] & 0xFF) == 0xA3) {
            // ISO-8859-1 maps each byte to one char, so the text search sees the bytes unchanged.
            // An EBML file without "matroska" in the prefix returns null at once and skips the ISO
            // and QuickTime checks.
            String prefixText = new String(header, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
            return prefixText.contains("matroska") ? "mkv" : null;
        }

        // ISO Base Media containers are MOV/MP4/3GP.
        String isoType = detectIsoBmffType(file);
        if (isoType != null) {
            return isoType;
        }

        // QuickTime files without ftyp may begin directly with a known top-level atom.
        if ("mov".equals(expectedExtension) && header.length >= 8
                && (asciiEquals(header, 4, "moov") || asciiEquals(header, 4, "mdat")
                || asciiEquals(header, 4, "wide") || asciiEquals(header, 4, "free"))) {
            return "mov";
        }

        return null;
    }

    /**
     * Walks top-level atoms, each a 4-byte big-endian size plus a 4-byte type, within the first 1
     * MiB to find ftyp. Any size that is too small or runs past the end of the file gives null.
     * For example, a 24-byte atom at offset 0 moves the next read to offset 24.
     */
    private static String detectIsoBmffType(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long fileLength = raf.length();
            long scanLimit = Math.min(fileLength, 1024L * 1024L);
            long offset = 0L;

            // Each pass needs a full 8-byte header inside the scan limit, so an atom that starts
            // beyond 1 MiB is never read.
            while (offset + 8L <= scanLimit) {
                raf.seek(offset);
                long atomSize = Integer.toUnsignedLong(raf.readInt());
                byte[] typeBytes = new byte[4];
                raf.readFully(typeBytes);
                String atomType = new String(typeBytes, StandardCharsets.ISO_8859_1);
                long headerSize = 8L;

                // Size 1 means a 64-bit size follows the type, giving a 16-byte header. Size 0
                // means the atom runs to the end of the file, so the walk ends after it unless it
                // is ftyp.
                if (atomSize == 1L) {
                    if (offset + 16L > fileLength) return null;
                    atomSize = raf.readLong();
                    headerSize = 16L;
                } else if (atomSize == 0L) {
                    atomSize = fileLength - offset;
                }

                // Rejecting atomSize below headerSize keeps offset strictly increasing, so the
                // loop cannot spin. A 64-bit size that reads as a negative long fails the same
                // test.
                if (atomSize < headerSize || offset + atomSize > fileLength) {
                    return null;
                }

                if ("ftyp".equals(atomType)) {
                    // ftyp needs 8 bytes after its header for the major brand and minor version.
                    // The rest is a list of 4-byte compatible brands. For example, a 32-byte ftyp
                    // with an 8-byte header leaves 16 bytes, which is four brands.
                    if (atomSize < headerSize + 8L) return null;
                    byte[] majorBrandBytes = new byte[4];
                    raf.readFully(majorBrandBytes);
                    String majorBrand = new String(majorBrandBytes, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
                    raf.skipBytes(4); // minor version
                    boolean has3gpBrand = is3gpBrand(majorBrand);
                    long remainingBrands = atomSize - headerSize - 8L;
                    while (remainingBrands >= 4L) {
                        byte[] compatible = new byte[4];
                        raf.readFully(compatible);
                        String brand = new String(compatible, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
                        if (is3gpBrand(brand)) has3gpBrand = true;
                        remainingBrands -= 4L;
                    }
                    // A 3GP brand, major or compatible, takes priority. Otherwise a major brand
                    // starting with "qt" means MOV, and anything else counts as MP4.
                    if (has3gpBrand) return "3gp";
                    if (majorBrand.startsWith("qt")) return "mov";
                    return "mp4";
                }

                offset += atomSize;
            }
        }
        return null;
    }

    /**
     * Matches brands such as "3gp4" or "3g2a". The trim drops padding spaces.
     */
    private static boolean is3gpBrand(String brand) {
        if (brand == null) return false;
        String normalized = brand.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("3gp") || normalized.startsWith("3g2");
    }

    /**
     * Requires "%PDF-" within the first 1 KiB, then both "startxref" and "%%EOF" within the last
     * 64 KiB. For a file shorter than 64 KiB, the tail is the whole file read from offset 0.
     */
    private static boolean isValidPdf(File file) throws IOException {
        byte[] prefix = readPrefix(file, 1024);
        if (indexOf(prefix, "%PDF-".getBytes(StandardCharsets.ISO_8859_1)) < 0) {
            return false;
        }

        // The cast to int is within range because the value is capped at 65,536.
        int tailLength = (int) Math.min(file.length(), 64 * 1024L);
        byte[] tail = new byte[tailLength];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(file.length() - tailLength);
            raf.readFully(tail);
        }

        return indexOf(tail, "startxref".getBytes(StandardCharsets.ISO_8859_1)) >= 0
                && lastIndexOf(tail, "%%EOF".getBytes(StandardCharsets.ISO_8859_1)) >= 0;
    }

    /**
     * Requires the three package parts as usable entries, then reads up to 16 KiB of
     * word/document.xml as lower-cased text. That text must contain "document" plus either
     * "wordprocessingml" or "w:document". ZipFile throws on a file that is not a ZIP, and
     * validateWord reports that as invalid.
     */
    private static boolean isValidDocx(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            // Rejects an archive with no entries or more than 100,000 before any entry is read.
            if (zip.size() <= 0 || zip.size() > 100_000) return false;

            ZipEntry contentTypes = zip.getEntry("[Content_Types].xml");
            ZipEntry rels = zip.getEntry("_rels/.rels");
            ZipEntry document = zip.getEntry("word/document.xml");

            if (!usableEntry(contentTypes) || !usableEntry(rels) || !usableEntry(document)) {
                return false;
            }

            // Read the start of the main document part and check that it looks like WordprocessingML.
            try (InputStream in = new BufferedInputStream(zip.getInputStream(document))) {
                byte[] sample = in.readNBytes(16 * 1024);
                String xml = new String(sample, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                return xml.contains("document")
                        && (xml.contains("wordprocessingml") || xml.contains("w:document"));
            }
        }
    }

    /**
     * ZipEntry reports -1 for an unknown size, which passes the != 0 test. Only an entry recorded
     * as 0 bytes is rejected.
     */
    private static boolean usableEntry(ZipEntry entry) {
        return entry != null && !entry.isDirectory() && entry.getSize() != 0L && entry.getCompressedSize() != 0L;
    }

    /**
     * Compares the first eight bytes with oleSignature. It then opens the file read-only with POI
     * and requires a root entry named WordDocument.
     */
    private static boolean isValidDoc(File file) throws IOException {
        byte[] header = readPrefix(file, 8);
        byte[] oleSignature = {
                (byte) 0xD0, (byte) 0xCF, (byte) 0x11, (byte) 0xE0,
                (byte) 0xA1, (byte) 0xB1, (byte) 0x1A, (byte) 0xE1
        };
        if (header.length < oleSignature.length) return false;
        for (int i = 0; i < oleSignature.length; i++) {
            if (header[i] != oleSignature[i]) return false;
        }

        // Confirm the legacy OLE compound file is also a Word document.
        try (POIFSFileSystem fs = new POIFSFileSystem(file, true)) {
            DirectoryNode root = fs.getRoot();
            return root != null && root.hasEntry("WordDocument");
        }
    }

    /**
     * The input comes from detectVideoFormat, so the default branch is reached only for a value
     * outside its six results.
     */
    private static String mimeForVideo(String format) {
        return switch (format) {
            case "3gp" -> "video/3gpp";
            case "avi" -> "video/x-msvideo";
            case "flv" -> "video/x-flv";
            case "mkv" -> "video/x-matroska";
            case "mov" -> "video/quicktime";
            case "mp4" -> "video/mp4";
            default -> "application/octet-stream";
        };
    }

    /**
     * Returns at most maxBytes from the start of the file, fewer if the file is shorter or the
     * stream ends early. The loop is needed because one read may fill only part of the array. For
     * example, a 5-byte file with maxBytes 8 yields 5 bytes.
     */
    private static byte[] readPrefix(File file, int maxBytes) throws IOException {
        int length = (int) Math.min(file.length(), maxBytes);
        byte[] data = new byte[length];
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            int offset = 0;
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) break;
                offset += read;
            }
            if (offset == data.length) return data;
            byte[] shorter = new byte[offset];
            System.arraycopy(data, 0, shorter, 0, offset);
            return shorter;
        }
    }

    /**
     * Compares each unsigned byte with the char at the same position, so only single-byte
     * characters can match. An out-of-range offset returns false and does not throw.
     */
    private static boolean asciiEquals(byte[] bytes, int offset, String value) {
        if (offset < 0 || value == null || offset + value.length() > bytes.length) return false;
        for (int i = 0; i < value.length(); i++) {
            if ((bytes[offset + i] & 0xFF) != value.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Returns -1 when fewer than 4 bytes remain, and the FLV check's dataOffset >= 9 rejects that.
     * For example, bytes 00 00 00 09 give 9.
     */
    private static int readIntBigEndian(byte[] bytes, int offset) {
        if (offset < 0 || offset + 4 > bytes.length) return -1;
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    /**
     * Returns the first match position or -1. The labelled continue drops a start position at its
     * first mismatched byte.
     */
    private static int indexOf(byte[] haystack, byte[] needle) {
        if (haystack == null || needle == null || needle.length == 0 || needle.length > haystack.length) return -1;
        search:
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue search;
            }
            return i;
        }
        return -1;
    }

    /**
     * Scans start positions from the end, so it returns the last match.
     */
    private static int lastIndexOf(byte[] haystack, byte[] needle) {
        if (haystack == null || needle == null || needle.length == 0 || needle.length > haystack.length) return -1;
        search:
        for (int i = haystack.length - needle.length; i >= 0; i--) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue search;
            }
            return i;
        }
        return -1;
    }

    /**
     * Returns the lower-cased text after the last dot, or an empty string when there is no dot or
     * the name ends in one. "Clip.MP4" gives "mp4" and "a.tar.gz" gives "gz". An empty result
     * matches no allowed extension.
     */
    private static String extension(String fileName) {
        if (fileName == null) return "";
        int index = fileName.lastIndexOf('.');
        if (index < 0 || index >= fileName.length() - 1) return "";
        return fileName.substring(index + 1).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Uses binary units: 52,428,801 bytes prints as "50.00 MB", and from 1024 MB upward the output
     * switches to GB. Locale.US keeps a dot as the decimal separator.
     */
    private static String formatSize(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 1024) {
            return String.format(Locale.US, "%.2f GB", mb / 1024.0);
        }
        return String.format(Locale.US, "%.2f MB", mb);
    }

    /**
     * Created only by result(), and its fields cannot be changed after construction.
     */
    public static final class ValidationResult {
        private final File file;
        private final long size;
        private final long lastModified;
        private final String mimeType;
        private final String detectedType;

        private ValidationResult(File file, long size, long lastModified, String mimeType, String detectedType) {
            this.file = file;
            this.size = size;
            this.lastModified = lastModified;
            this.mimeType = mimeType;
            this.detectedType = detectedType;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getDetectedType() {
            return detectedType;
        }

        public long getSize() {
            return size;
        }

        /**
         * True only when the candidate resolves to the same absolute path and still has the
         * recorded size and modification time. File.equals compares abstract pathnames, not
         * canonical ones.
         */
        public boolean matches(File candidate) {
            if (candidate == null || !candidate.isFile()) return false;
            File absolute = candidate.getAbsoluteFile();
            return file.equals(absolute)
                    && size == absolute.length()
                    && lastModified == absolute.lastModified();
        }
    }

    /**
     * Carries a short title alongside the exception message. A null or blank title falls back to a
     * generic default.
     */
    public static final class ValidationException extends Exception {
        private final String title;

        public ValidationException(String title, String message) {
            super(message);
            this.title = title == null || title.isBlank() ? "الملف غير صالح" : title;
        }

        public String getTitle() {
            return title;
        }
    }
}
