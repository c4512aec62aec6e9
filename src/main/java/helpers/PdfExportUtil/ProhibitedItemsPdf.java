/*
 * Turns school and student fields into an Arabic right-to-left A4 PDF form.
 * exportAttendanceParentInvitationPdf builds the XHTML markup through
 * buildAttendanceParentInvitationXhtml and hands it to exportHtmlPdf, which streams it to a file
 * through renderHtmlToStream. Each render copies the Cairo font from the classpath into a
 * temporary file, gives it to openhtmltopdf, and uses ICU bidi splitting and reordering so that
 * mixed Arabic and Latin runs come out in visual order. The logo is embedded in the markup as a
 * base64 data URI. Caller values pass through safe (null to empty, trimmed) and escHtml before
 * they reach the markup.
 */
package helpers.PdfExportUtil;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Objects;

/**
 * Exports the prohibited items confiscation form as an A4 Arabic RTL PDF.
 */
public final class ProhibitedItemsPdf {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private ProhibitedItemsPdf() {}

    /**
     * Both arguments must be non-null, or a NullPointerException with the given message is thrown
     * before outFile is opened. The file is created or overwritten, and xhtml must be well-formed
     * XML. Rendering exceptions propagate, and try-with-resources still closes the stream, so a
     * partly written file can be left behind.
     */
    public static void exportHtmlPdf(File outFile, String xhtml) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(xhtml, "xhtml is required");
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderHtmlToStream(os, xhtml);
            // Pushes the buffered tail of the PDF to the file inside the try block, so a write
            // failure surfaces here rather than only from close.
            os.flush();
        }
    }

    /**
     * Yields an empty string when the image resource is absent or cannot be read. The markup
     * builder treats empty as "no logo" and leaves out the img tag, so the form still renders.
     */
    public static String getMoeLogoDataUri() {
        try {
            return resourceToDataUri("/images/moe.png", "image/png");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The caller keeps ownership of os; run() writes the whole PDF into it but does not close it.
     */
    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        try {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // The family name "Cairo" must match the font-family in the CSS. If the two differ,
            // text falls back to the next family in that CSS list.
            builder.useFont(fontFile, "Cairo");
            // The splitter and reorderer let right-to-left Arabic runs be laid out in visual order
            // rather than stored order.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            // The null base URI leaves relative URLs with nothing to resolve against, which is why
            // the logo travels inline as a data URI.
            builder.withHtmlContent(xhtml, null);
            builder.toStream(os);
            builder.run();
        } finally {
            // Runs whether or not rendering throws, so each call removes its own font copy; the
            // boolean result is ignored.
            fontFile.delete();
        }
    }

    /**
     * outFile must be non-null. The text fields may be null and then render as empty or as dotted
     * placeholders.
     */
    public static void exportAttendanceParentInvitationPdf(
            File outFile,
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String hijriDate,
            String dayName,
            String degreeViolation,
            String repeatCount,
            String actionText,
            String printText,
            String principalName
    ) throws Exception {
        // Checked before the markup is built, so a missing target fails fast without any rendering
        // work.
        Objects.requireNonNull(outFile, "outFile is required");

        String xhtml = buildAttendanceParentInvitationXhtml(
                schoolName,
                studentName,
                saf,
                fasel,
                degreeViolation,
                principalName);
        exportHtmlPdf(outFile, xhtml);
    }

    private static String buildAttendanceParentInvitationXhtml(
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String degreeViolation,
            String principalName
    ) {
        // An empty result omits the whole img element below, leaving the centre header cell blank.
        final String logo = getMoeLogoDataUri();

        // Only schoolName is escaped; the fixed lines are literals joined with self-closed <br/>
        // so the XML stays valid.
        final String rightHeader =
                "المملكة العربية السعودية<br/>"
                + "وزارة التعليم<br/>"
                + escHtml(schoolName);

        // Dotted blanks are left for reference, date and attachments to be filled in by hand.
        final String leftHeader =
                "الرقم: ...........<br/>"
                + "التاريخ: ...........<br/>"
                + "المرفقات: ...........";

        String studentNameText = safe(studentName);
        String safText = safe(saf);
        String faselText = safe(fasel);
        // degreeViolation packs degree and text around " - ". For "3 - late" the degree is "3" and
        // the text is "late"; for "late" alone the degree is "late" and the text is empty.
        String violationDegreeText = extractViolationDegree(degreeViolation);
        String violationText = extractViolationText(degreeViolation);
        // The name is escaped here and appended later without escHtml, so it is never escaped
        // twice. A null or blank name shows the dotted line instead.
        String principalDisplay = safe(principalName).isEmpty()
                ? "........................................"
                : escHtml(safe(principalName));

        // Runs of &#160; reserve fixed-width gaps for the day, date, time and item details that
        // are written in by hand. The other field values are escaped at the point of appending.
        StringBuilder sb = new StringBuilder();
        // The markup is parsed as XML, so it must stay well-formed. That is why it uses
        // self-closed <br/> and numeric &#160; instead of the named &nbsp;, which XML does not
        // define.
        sb.append("<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'><head>")
                .append("<meta charset='UTF-8'/>")
                .append("<style>")
                .append(buildAttendanceParentInvitationCss())
                .append("</style>")
                .append("</head><body>")
                .append("<table class='headerTable'><tr>")
                .append("<td class='h-left'>").append(leftHeader).append("</td>")
                .append("<td class='h-center'>")
                .append(logo != null && !logo.isEmpty()
                        ? "<img class='logo' src='" + logo + "' alt='' />"
                        : "")
                .append("</td>")
                .append("<td class='h-right'>").append(rightHeader).append("</td>")
                .append("</tr></table>")
                .append("<div class='sep'></div>")
                .append("<div class='title'>مصادرة المواد الممنوعة</div>")
                .append("<div class='body'>")
                .append("<div class='salutation'>إنه في يوم: ")
                .append("&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;")
                .append(" وتاريخ: ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;")
                .append(" / ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;")
                .append(" / ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;")
                .append("14هـ، وفي الساعة: ")
                .append("&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;")
                .append("</div>")
                .append("<p>أتلفت المواد الممنوعة الآتية والتي ضبطت مع الطالب/ة:</p>")
                .append("<table class='studentCard'><tr>")
                .append("<td class='sectionCell'><span class='fieldValue'>").append(escHtml(faselText)).append("</span></td>")
                .append("<td class='classCell'><span class='fieldValue'>").append(escHtml(safText)).append("</span></td>")
                .append("<td class='studentNameCell'><span class='studentNameText'>").append(escHtml(studentNameText)).append("</span></td>")
                .append("</tr></table>")
                .append("<div class='letterBox'>")
                .append("<p>وهي مخالفة من الدرجة: ").append(escHtml(violationDegreeText)).append(" وهي: ").append(escHtml(violationText)).append(" وحسب التفصيل الآتي:</p>")
                .append("<p>")
                .append("وصف المادة الممنوعة: ")
                .append("&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;")
                .append("<br/>")
                .append("الكمية/العدد: ")
                .append("&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;")
                .append("<br/>")
                .append("النوع: ")
                .append("&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;")
                .append("<br/>")
                .append("ملاحظات: ")
                .append("&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;")
                .append("</p>")
                .append("<p>\u0648\u062a\u0645\u0634\u064a\u064b\u0627 مع الإجراءات المطلوبة في القواعد، صودرت المواد وأُتلفت من لجنة التوجيه والإرشاد بالمحضر رقم: ")
                .append("&#160;&#160;&#160;&#160;&#160;" + "&#160;&#160;&#160;&#160;&#160;")
                .append(" وتاريخ: ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;")
                .append(" / ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;")
                .append(" / ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;")
                .append("14هـ</p>")
                .append("</div>")
                .append("<table class='signT'><tr>")
                .append("<td class='stamp'>الختم</td>")
                .append("<td class='sig'>قائد/ة المدرسة: <br/>الإسم: ")
                .append(principalDisplay)
                .append("<br/>التوقيع: .....................................</td>")
                .append("</tr></table>")
                .append("<div class='note'>ملاحظة: يسلم الطالب/ة الأصل وتحتفظ المدرسة بصورة منه بعد التوقيع.</div>")
                .append("</div>")
                .append("</body></html>");

        return sb.toString();
    }

    private static String buildAttendanceParentInvitationCss() {
        return ""
                + "@page{size:A4 portrait;margin:10mm 16mm 16mm 16mm;}"
                + "*{box-sizing:border-box;}"
                + "html,body{margin:0;padding:0;}"
                + "body{margin:0;padding:0;background:#fff;color:#111;font-family:'Cairo',Arial,sans-serif;direction:rtl;}"
                + ".headerTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;}"
                + ".headerTable td{vertical-align:top;}"
                + ".h-left{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}"
                + ".h-center{text-align:center;width:34%;}"
                + ".h-right{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}"
                + ".logo{width:120px;height:auto;margin-top:2px;}"
                + ".sep{margin:8px 0 12px;border-top:2px solid #b9c3cf;}"
                + ".title{display:block;width:78%;margin:0 auto 0 auto;background:#1F4E79;color:#fff;text-align:center;font-size:16px;font-weight:800;padding:4mm 0;border-radius:8px;letter-spacing:.3px;}"
                + ".body{font-size:15px;line-height:1.9;text-align:right;margin-top:9mm;}"
                + ".salutation{font-size:15px;font-weight:400;color:#1f2937;margin-bottom:5mm;}"
                + ".studentNameCell{width:58%;}"
                + ".classCell{width:30%;border-right:1px solid #e5edf6;}"
                + ".sectionCell{width:12%;}"
                + ".studentCard{width:100%;border-collapse:separate;border-spacing:0;table-layout:fixed;margin:0 0 9mm 0;background:#ffffff;border:1px solid #d6e0ea;border-radius:10px;overflow:hidden;}"
                + ".studentCard td{vertical-align:middle;border-left:1px solid #e8eef5;padding:4mm 5mm;background:#fcfdff;}"
                + ".studentCard td:last-child{border-left:none;}"
                + ".greeting{font-size:15px;font-weight:400;color:#111827;margin-bottom:4mm;}"
                + ".letterBox{border-right:4px solid #1F4E79;background:#fbfdff;padding:4mm 6mm;margin-bottom:0;}"
                + ".letterBox p{margin:0 0 4mm 0;font-size:15px;line-height:2.05;color:#1f2937;text-align:justify;}"
                + ".letterBox p:last-child{margin-bottom:0;}"
                + ".note{margin-top:10mm;font-size:13.5px;font-weight:800;color:#374151;text-align:center;}"
                + ".signT{width:100%;margin-top:13mm;border-collapse:collapse;font-size:15px;direction:ltr;}"
                + ".signT td{width:50%;vertical-align:top;padding:0 6mm;line-height:1.9;}"
                + ".signT .sig{direction:rtl;text-align:right;}"
                + ".signT .stamp{direction:rtl;text-align:left;padding-left:16mm;}"
                + ".receive{margin-top:11mm;font-size:15px;line-height:1.8;border:1px solid #e5edf6;background:#fafafa;padding:4mm 5mm;}";
    }

    /**
     * For "2 - absence" the substring before index 1 is "2". Without the separator the whole
     * trimmed text is returned.
     */
    private static String extractViolationDegree(String degreeViolation) {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(0, idx)) : text;
    }

    /**
     * idx + 3 skips the three-character separator. For "2 - absence" the result is "absence", and
     * without the separator it is empty.
     */
    private static String extractViolationText(String degreeViolation) {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(idx + 3)) : "";
    }

    /**
     * Ampersand is replaced first so that entities produced by the later replacements are not
     * escaped again; "<" becomes "&lt;" and not "&amp;lt;". Quotes are escaped because values can
     * end up inside quoted attributes.
     */
    private static String escHtml(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Normalises optional input so that later isEmpty checks and string operations never see null,
     * and surrounding whitespace is dropped.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * A missing resource throws FileNotFoundException, so a missing font aborts the export,
     * whereas a missing logo only drops the image.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix)
            throws IOException {
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            File temp = Files.createTempFile(prefix, suffix).toFile();
            // Each render writes a new temp copy of the font, which renderHtmlToStream deletes once
            // the render ends; deleteOnExit covers one that could not be deleted then.
            temp.deleteOnExit();
            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // file; without it Files.copy throws FileAlreadyExistsException.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    /**
     * Returns an empty string rather than throwing when the resource is absent. Read errors still
     * propagate as IOException, and getMoeLogoDataUri turns those into an empty string as well.
     */
    private static String resourceToDataUri(String resourcePath, String mimeType) throws IOException {
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Copies up to 4096 bytes per read until read returns -1, so images of any size are
            // buffered whole in memory.
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] bytes = buffer.toByteArray();
            // Builds "data:image/png;base64,..." for the logo. The base64 text is about four
            // thirds the size of the raw bytes.
            return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
        }
    }
}
