/*
 * Builds a one-page A4 parent invitation letter as an XHTML string and renders it to a PDF file
 * with openhtmltopdf. The public export methods all lead to exportHtmlPdf, which opens the output
 * file and passes the markup to renderHtmlToStream. That method registers a font copied from the
 * classpath into a temp file and turns on ICU bidi splitting and reordering before running the
 * renderer. The XHTML builder escapes each caller-supplied value, inlines the logo as a base64
 * data URI and embeds the stylesheet string. Every call works only on local values; the class
 * keeps no state between calls.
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

public final class ParentInvitationPdf {

    /**
     * Private so the class is used only through its static methods.
     */
    private ParentInvitationPdf() {}

    /**
     * يحوّل HTML (XHTML) إلى PDF ويكتبه إلى ملف.
     */
    public static void exportHtmlPdf(File outFile, String xhtml) throws Exception {
        // Both checks run before the FileOutputStream is opened, so a null argument fails without
        // creating or truncating the output file.
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(xhtml, "xhtml is required");

        // Opening the stream creates or truncates outFile before rendering starts; if rendering
        // throws, try-with-resources still closes the stream and the exception reaches the caller.
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderHtmlToStream(os, xhtml);
            os.flush();
        }
    }

    /** يعيد data-uri للوجو الثابت (لتضمينه داخل الـ HTML مباشرة)، أو نصًا فارغًا عند الفشل. */
    public static String getMoeLogoDataUri() {
        // Any exception from reading or encoding becomes "", as does a missing image inside
        // resourceToDataUri, and the builder then leaves the centre header cell empty instead of
        // failing the export.
        try {
            return resourceToDataUri("/images/moe.png", "image/png");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes into the caller's stream without closing it; exportHtmlPdf owns and closes the file
     * stream.
     */
    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        // Each render copies the font to a new temp file and deletes it once the render ends.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        // The try starts only after the temp font exists, so the finally block removes it whether
        // rendering succeeds or throws; if extraction itself fails, nothing is rendered.
        try {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // The family name registered here must match the 'Cairo' entry that the CSS lists
            // first in font-family, otherwise text falls back to Arial or sans-serif.
            builder.useFont(fontFile, "Cairo");

            // Bidi support for Arabic text
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            // The splitter breaks text into direction runs and the reorderer puts the
            // right-to-left runs into visual order; both are set before run().
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

            // The base URI is null, so relative URLs in the markup have nothing to resolve
            // against; the logo is therefore embedded as a data URI.
            builder.withHtmlContent(xhtml, null);
            builder.toStream(os);
            // Lays out the document and writes the PDF bytes to os in one call.
            builder.run();
        } finally {
            // The boolean result is ignored; the deleteOnExit registration made during extraction
            // covers a failed delete.
            fontFile.delete();
        }
    }

    /**
     * نسخة بدون اسم قائد المدرسة (يُترك الاسم فارغًا).
     */
    public static void exportAttendanceParentInvitationPdf(File outFile,
                                                           String schoolName,
                                                           String studentName,
                                                           String saf,
                                                           String fasel) throws Exception {
        // An empty principal name makes signatureHtml print a dotted placeholder line instead of a
        // name.
        exportAttendanceParentInvitationPdf(outFile, schoolName, studentName, saf, fasel, "");
    }

    /**
     * نسخة مع اسم قائد المدرسة.
     */
    public static void exportAttendanceParentInvitationPdf(File outFile,
                                                           String schoolName,
                                                           String studentName,
                                                           String saf,
                                                           String fasel,
                                                           String principalName) throws Exception {
        // Only outFile is checked here; null text arguments become "" through safe or escHtml in
        // the builder.
        Objects.requireNonNull(outFile, "outFile is required");
        String xhtml = buildAttendanceParentInvitationXhtml(schoolName, studentName, saf, fasel, principalName);
        exportHtmlPdf(outFile, xhtml);
    }

    // ================= HTML Builder =================

    private static String buildAttendanceParentInvitationXhtml(String schoolName,
                                                               String studentName,
                                                               String saf,
                                                               String fasel,
                                                               String principalName) {
        // The logo is read from the classpath again on every build; an empty result omits the img
        // tag.
        String logo = getMoeLogoDataUri();

        // يمين: المملكة + الوزارة + المدرسة
        String rightHeader = "المملكة العربية السعودية<br/>وزارة التعليم<br/>" + escHtml(schoolName);

        // يسار: حقول ثابتة بنقاط فارغة
        String leftHeader = "الرقم: ...........<br/>التاريخ: ...........<br/>المرفقات: ...........";

        // Values are trimmed here and escaped only where they are inserted; studentNameText
        // appears twice, in the student card and in the receipt line.
        String studentNameText = safe(studentName);
        String safText = safe(saf);
        String faselText = safe(fasel);

        // Append order is document order: header table, separator, title, salutation and student
        // card, letter text, student receipt, stamp and signature table, then the closing note.
        StringBuilder sb = new StringBuilder();
        // The markup is kept XHTML-shaped, with self-closed br, meta and img tags and numeric
        // &#160; instead of &nbsp;. The header and signature tables are forced to ltr so their
        // first cell sits on the physical left, while the rtl student card places its first cell,
        // the section, on the right.
        sb.append("<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'><head>")
        .append("<meta charset='UTF-8'/>")
        .append("<style>").append(buildAttendanceParentInvitationCss()).append("</style>")
        .append("</head><body>")

        // Header
        .append("<table class='headerTable'><tr>")
        .append("<td class='h-left'>").append(leftHeader).append("</td>")
        .append("<td class='h-center'>")
        .append(logo != null && !logo.isEmpty() ? "<img class='logo' src='" + logo + "' alt='' />" : "")
        .append("</td>")
        .append("<td class='h-right'>").append(rightHeader).append("</td>")
        .append("</tr></table>")

        .append("<div class='sep'></div>")

        .append("<div class='title'>دعوة ولي الأمر لحضور المدرسة</div>")

        .append("<div class='body'>")
        .append("<div class='salutation'>المكرم ولي أمر الطالب/ة:</div>")

        .append("<table class='studentCard'><tr>")
        .append("<td class='sectionCell'><span class='fieldValue'>").append(escHtml(faselText)).append("</span></td>")
        .append("<td class='classCell'><span class='fieldValue'>").append(escHtml(safText)).append("</span></td>")
        .append("<td class='studentNameCell'><span class='studentNameText'>").append(escHtml(studentNameText)).append("</span></td>")
        .append("</tr></table>")

        .append("<div class='greeting'>السلام عليكم ورحمة الله وبركاته</div>")

        .append("<div class='letterBox'>")
        .append("<p>نأمل منكم التكرم بالحضور إلى المدرسة يوم &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160; الموافق </p>")
        .append("<p>وذلك لمقابلة قائد/ة المدرسة لأمر مهم يتصل بابنكم/ابنتكم.</p>")
        .append("<p>شاكرين لكم حسن تعاونكم وتجاوبكم، سائلين الله أن يوفق أبناءنا وبناتنا لكل خير.</p>")
        .append("</div>")

        .append("</div>") // body

        .append("<div class='receive'>")
        .append("أقر أنا الطالب/ة:  <span class='line value'>")
        .append(escHtml(studentNameText)).append("</span><br/>")
        .append("باستلام أصل الخطاب لتسليمه لولي أمري.<br/>")
        .append("التوقيع: ........................................")
        .append("</div>")

        .append("<table class='signT'><tr>")
        .append("<td class='stamp'>الختم</td>")
        .append("<td class='sig'>").append(signatureHtml("قائد/ة المدرسة:", principalName)).append("</td>")
        .append("</tr></table>")

        .append("<div class='note'>ملاحظة: يسلم الطالب/ة الأصل وتحتفظ المدرسة بصورة منه بعد التوقيع.</div>")

        .append("</body></html>");

        return sb.toString();
    }

    /**
     * Returns markup that the caller inserts unescaped into the signature cell. Example: name "  X
     * " trims to "X" and gives the title, a br, "الإسم: X", then a dotted signature line; null or
     * whitespace gives a dotted name line instead.
     */
    private static String signatureHtml(String title, String name) {
        // إذا الاسم موجود يطبع بدل نقط
        String cleanName = safe(name);
        // The test runs after trimming, so a whitespace-only name counts as missing.
        String nameLine = cleanName.isEmpty()
                ? "الإسم: ........................................"
                : ("الإسم: " + escHtml(cleanName));

        return escHtml(title)
                + " <br/>"
                + nameLine
                + "<br/>التوقيع: .....................................";
    }

    /**
     * The page is A4 portrait with a 10mm top margin and 16mm on the other sides. With
     * table-layout fixed the header columns 33%+34%+33% and the student card columns 58%+30%+12%
     * each add up to the full width. In the rtl student card the last cell sits at the physical
     * left, so removing its border-left stops it from doubling the card's own outer border.
     */
    private static String buildAttendanceParentInvitationCss() {
        // CSS for the invitation layout
        return "@page{"
                + "size:A4 portrait;"
                + "margin:10mm 16mm 16mm 16mm;"
                + "}"
                + "*{box-sizing:border-box;}"
                + "html,body{margin:0;padding:0;}"
                + "body{"
                + "margin:0;padding:0;background:#fff;color:#111;"
                + "font-family:'Cairo',Arial,sans-serif;"
                + "direction:rtl;"
                + "}"

                + ".headerTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;}"
                + ".headerTable td{vertical-align:top;}"
                + ".h-left{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}"
                + ".h-center{text-align:center;width:34%;}"
                + ".h-right{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}"
                + ".logo{width:120px;height:auto;margin-top:2px;}"

                + ".sep{margin:8px 0 12px;border-top:2px solid #b9c3cf;}"

                + ".title{display:block;width:78%;margin:0 auto 0 auto;background:#1F4E79;color:#fff;"
                + "text-align:center;font-size:16px;font-weight:800;padding:4mm 0;border-radius:8px;letter-spacing:.3px;}"

                + ".body{font-size:15px;line-height:1.9;text-align:right;margin-top:9mm;}"
                + ".salutation{font-size:15px;font-weight:400;color:#1f2937;margin-bottom:5mm;}"

                + ".studentNameCell{width:58%;}"
                + ".classCell{width:30%;border-right:1px solid #e5edf6;}"
                + ".sectionCell{width:12%;}"

                + ".studentCard{"
                + "width:100%;border-collapse:separate;border-spacing:0;table-layout:fixed;"
                + "margin:0 0 9mm 0;background:#ffffff;border:1px solid #d6e0ea;border-radius:10px;overflow:hidden;"
                + "}"
                + ".studentCard td{vertical-align:middle;border-left:1px solid #e8eef5;padding:4mm 5mm;background:#fcfdff;}"
                + ".studentCard td:last-child{border-left:none;}"

                + ".greeting{font-size:15px;font-weight:400;color:#111827;margin-bottom:4mm;}"

                + ".letterBox{"
                + "border-right:4px solid #1F4E79;background:#fbfdff;padding:4mm 6mm;margin-bottom:0;"
                + "}"
                + ".letterBox p{margin:0 0 4mm 0;font-size:15px;line-height:2.0;color:#1f2937;text-align:justify;}"
                + ".letterBox p:last-child{margin-bottom:0;}"

                + ".note{margin-top:10mm;font-size:13.5px;font-weight:800;color:#374151;text-align:center;}"

                + ".signT{width:100%;margin-top:13mm;border-collapse:collapse;font-size:15px;direction:ltr;}"
                + ".signT td{width:50%;vertical-align:top;padding:0 6mm;line-height:1.9;}"
                + ".signT .sig{direction:rtl;text-align:right;}"
                + ".signT .stamp{direction:rtl;text-align:left;padding-left:16mm;}"

                + ".receive{"
                + "margin-top:11mm;font-size:15px;line-height:1.8;"
                + "border:1px solid #e5edf6;background:#fafafa;padding:4mm 5mm;"
                + "}";
    }

    // ================= Utils =================

    private static String escHtml(String value) {
        // Returning "" for null lets callers pass raw arguments, such as schoolName, without a
        // separate null check.
        if (value == null) return "";
        // The ampersand must be replaced first. Otherwise the entities added by the later replaces
        // would be escaped again, turning "<" into "&amp;lt;".
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String safe(String s) {
        // Trims but does not escape; each caller escapes the result where it goes into markup.
        return (s == null) ? "" : s.trim();
    }

    /** Copies a classpath resource to a temp file (used for font registration). */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        // The leading slash makes the path resolve from the classpath root, not from this class's
        // package.
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath)) {
            // A missing font is fatal: the exception travels through renderHtmlToStream to the
            // export caller, unlike a missing logo, which is ignored.
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            // The file is created in the default temp directory with a unique name built from the
            // prefix and suffix, so concurrent renders do not share a file.
            File temp = Files.createTempFile(prefix, suffix).toFile();
            temp.deleteOnExit();
            // createTempFile has already created the empty file, so without REPLACE_EXISTING
            // Files.copy would throw FileAlreadyExistsException.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    /** Loads a resource as data URI (base64) for embedding directly into HTML. */
    private static String resourceToDataUri(String resourcePath, String mimeType) throws IOException {
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                // A missing image gives "" instead of an exception; read errors still throw and
                // are caught by getMoeLogoDataUri.
                return "";
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Reads in 4096-byte chunks until read returns -1 at end of stream, writing only the
            // bytes actually read each time.
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] bytes = buffer.toByteArray();
            // Base64 turns every 3 input bytes into 4 characters, so a 3000-byte PNG becomes 4000
            // characters after the "data:image/png;base64," prefix.
            return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
        }
    }
}
