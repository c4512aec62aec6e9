/*
 * Builds an Arabic, right-to-left letter telling a parent that their student is moving to another
 * class, as XHTML, and renders it to a PDF file with openhtmltopdf.
 * exportAttendanceParentInvitationPdf passes the raw fields through trimming and splitting helpers
 * into the XHTML builder. The builder adds the inline CSS and the logo as a base64 data URI, then
 * hands the markup to exportHtmlPdf. renderHtmlToStream copies the bundled Cairo font to a
 * temporary file, registers it with bidi support and renders into the open file stream. The class
 * keeps no state, so its calls need no particular order.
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

/**
 * Parent class-transfer invitation PDF generation.
 */
public final class ClassTransferPdf {

    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private ClassTransferPdf() {
    }

    /**
     * Opening the FileOutputStream creates or truncates outFile before rendering starts, so a
     * failed render still leaves that file behind; try-with-resources closes the stream in every
     * case.
     */
    public static void exportHtmlPdf(File outFile, String xhtml) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(xhtml, "xhtml is required");

        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderHtmlToStream(os, xhtml);
            os.flush();
        }
    }

    /**
     * Any failure, whether a missing image or a read error, becomes an empty string, which the
     * letter builder treats as "no logo" and so leaves out the img element.
     */
    public static String getMoeLogoDataUri() {
        try {
            return resourceToDataUri("/images/moe.png", "image/png");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        // The font is copied out of the classpath because useFont is given a File here; a missing
        // font resource throws FileNotFoundException before any PDF bytes are written.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        try {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFont(fontFile, "Cairo");
            // The ICU bidi splitter and reorderer let the renderer lay out mixed Arabic text,
            // Latin digits and dotted blanks in the correct visual right-to-left order.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            // With a null base URI there is nothing to resolve relative links against; the logo
            // still appears because it is embedded inline as a data URI.
            builder.withHtmlContent(xhtml, null);
            builder.toStream(os);
            builder.run();
        } finally {
            // Deleting in finally removes the temporary font whether or not rendering throws;
            // deleteOnExit remains as a fallback if this delete does not succeed.
            fontFile.delete();
        }
    }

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
            String principalName) throws Exception {

        // Only outFile is checked; null text fields are turned into empty strings or dotted
        // placeholders by the builder.
        Objects.requireNonNull(outFile, "outFile is required");

        String xhtml = buildAttendanceParentInvitationXhtml(
            schoolName,
            studentName,
            saf,
            fasel,
            degreeViolation,
            actionText,
            printText,
            principalName
        );

        exportHtmlPdf(outFile, xhtml);
    }

    private static String buildAttendanceParentInvitationXhtml(
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String degreeViolation,
            String actionText,
            String printText,
            String principalName) {

        String logo = getMoeLogoDataUri();
        // Only the school name is escaped, because the fixed br tags in this string must stay raw
        // markup.
        String rightHeader = "المملكة العربية السعودية<br/>وزارة التعليم<br/>" + escHtml(schoolName);
        // The number, date and attachments fields are left as dotted blanks to be filled in by
        // hand.
        String leftHeader = "الرقم: ...........<br/>التاريخ: ...........<br/>المرفقات: ...........";

        String studentNameText = safe(studentName);
        String safText = safe(saf);
        String faselText = safe(fasel);
        // degreeViolation carries both the degree and the violation text in one string, which the
        // next two helpers split apart.
        String violationDegreeText = extractViolationDegree(degreeViolation);
        String violationText = extractViolationText(degreeViolation);
        String proceduresText = extractProceduresText(printText, actionText);
        // An empty or whitespace-only principal name becomes a dotted line, so the name can be
        // written in by hand.
        String principalDisplay = safe(principalName).isEmpty() ? "........................................" : escHtml(safe(principalName));

        StringBuilder sb = new StringBuilder();
        // Every caller-supplied value goes through escHtml before concatenation, so a name
        // containing < or & cannot break the markup. The procedures text is escaped first and only
        // afterwards are its newlines turned into br tags, so those tags survive. The page runs:
        // the header table (reference fields, centred logo, ministry and school lines), title,
        // student card (section, class, name), letter body, student receipt, signature table and
        // closing note.
        sb.append("<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'><head>")
                .append("<meta charset='UTF-8'/>")
                .append("<style>").append(buildAttendanceParentInvitationCss()).append("</style>")
                .append("</head><body>")
                .append("<table class='headerTable'><tr>")
                .append("<td class='h-left'>").append(leftHeader).append("</td>")
                .append("<td class='h-center'>")
                .append(logo != null && !logo.isEmpty() ? "<img class='logo' src='" + logo + "' alt='' />" : "")
                .append("</td>")
                .append("<td class='h-right'>").append(rightHeader).append("</td>")
                .append("</tr></table>")
                .append("<div class='sep'></div>")
                .append("<div class='title'>نقل الطالب/ة الى فصل آخر</div>")
                .append("<div class='body'>")
                .append("<div class='salutation'>المكرم ولي أمر الطالب/ة حفظه الله..</div>")
                .append("<table class='studentCard'><tr>")
                .append("<td class='sectionCell'><span class='fieldValue'>").append(escHtml(faselText)).append("</span></td>")
                .append("<td class='classCell'><span class='fieldValue'>").append(escHtml(safText)).append("</span></td>")
                .append("<td class='studentNameCell'><span class='studentNameText'>").append(escHtml(studentNameText)).append("</span></td>")
                .append("</tr></table>")
                .append("<div class='greeting'>السلام عليكم ورحمة الله وبركاته</div>")
                .append("<div class='letterBox'>")
                .append("<p>نشعركم بأن ابنكم/ابنتكم ارتكب/ت مخالفة سلوكية من الدرجة: ").append(escHtml(violationDegreeText)).append("</p>")
                .append("<p>وهي: ").append(escHtml(violationText)).append("</p>")
                .append("<p>وقد تقررت الإجراءات التالية حياله/ها وفق ما ورد في قواعد السلوك والمواظبة:</p>")
                .append("<p>").append(escHtml(proceduresText).replace("\n", "<br/>")).append("</p>")
                .append("<p>لذا يرجى منكم المتابعة والتعاون مع المدرسة بما يسهم في انضباط السلوك.</p>")
                .append("</div>")
                .append("</div>")
                .append("<div class='receive'>")
                .append("أقر أنا الطالب/ة:  <span class='line value'>").append(escHtml(studentNameText)).append("</span><br/>")
                .append("باستلام أصل الخطاب لتسليمه لولي أمري.<br/>")
                .append("التوقيع: ........................................")
                .append("</div>")
                .append("<table class='signT'><tr>")
                .append("<td class='stamp'>الختم</td>")
                .append("<td class='sig'>قائد/ة المدرسة: <br/>الإسم: ").append(principalDisplay)
                .append("<br/>التوقيع: .....................................</td>")
                .append("</tr></table>")
                .append("<div class='note'>ملاحظة: يسلم الطالب/ة الأصل وتحتفظ المدرسة بصورة منه بعد التوقيع.</div>")
                .append("</body></html>");

        return sb.toString();
    }

    private static String buildAttendanceParentInvitationCss() {
        // The page is A4 portrait with a 10mm top margin and 16mm on the other sides. The header
        // and signature tables are forced to ltr so their cells run left to right in source order,
        // and each cell switches back to rtl for its Arabic text. The family name 'Cairo' has to
        // match the name passed to useFont, or text falls back to Arial.
        return "@page{size:A4 portrait;margin:10mm 16mm 16mm 16mm;}"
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
     * Splits on the first " - ": for "2 - Late arrival" this returns "2", and with no separator
     * the whole trimmed string is taken as the degree.
     */
    private static String extractViolationDegree(String degreeViolation) {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(0, idx)) : text;
    }

    /**
     * The separator is three characters long, so idx + 3 starts just after it: "2 - Late arrival"
     * gives "Late arrival". With no separator it returns "", so the violation line stays blank
     * rather than repeating the degree.
     */
    private static String extractViolationText(String degreeViolation) {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(idx + 3)) : "";
    }

    /**
     * Keeps only lines that look like procedures, dropping blank lines, lines starting with the
     * Arabic date or repetition labels, and any line containing " - " (the degree/violation form).
     * For example, lines "التاريخ: …", "2 - Late arrival", "Written warning", "" and "Call parent"
     * give "Written warning\nCall parent". If printText is empty, or every line is dropped, the
     * trimmed actionText is used instead.
     */
    private static String extractProceduresText(String printText, String actionText) {
        String text = safe(printText);
        String action = safe(actionText);
        if (text.isEmpty()) {
            return action;
        }

        // \R matches any line break, including \r\n, so text with Windows line endings splits
        // without leftover carriage returns.
        String[] lines = text.split("\\R");
        List<String> values = new ArrayList<>();
        for (String line : lines) {
            String v = safe(line);
            if (v.isEmpty()) {
                continue;
            }
            if (v.startsWith("التاريخ:") || v.startsWith("التكرار:") || v.contains(" - ")) {
                continue;
            }
            values.add(v);
        }
        return values.isEmpty() ? action : String.join("\n", values);
    }

    /**
     * "&" must be replaced first; otherwise the "&" inside the entities added for the later
     * characters would be escaped a second time, e.g. "<" would become "&amp;lt;".
     */
    private static String escHtml(String value) {
        if (value == null) {
            return "";
        }
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Turns null into "" and trims, so the helpers can call isEmpty, indexOf and startsWith
     * without null checks.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Files.createTempFile already creates an empty file, so the copy needs REPLACE_EXISTING or it
     * would fail with FileAlreadyExistsException. deleteOnExit removes it only when the JVM exits,
     * so the caller deletes the copy once rendering is done.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        // The leading "/" makes the path absolute from the classpath root; the stream is obtained
        // through ParentInvitationPdf's class.
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            File temp = Files.createTempFile(prefix, suffix).toFile();
            temp.deleteOnExit();
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    private static String resourceToDataUri(String resourcePath, String mimeType) throws IOException {
        // A missing resource returns "" instead of throwing, while read errors propagate to
        // getMoeLogoDataUri, which also turns them into "".
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The resource is read in 4096-byte chunks until read returns -1, since a single read
            // may return fewer bytes than the resource holds.
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] bytes = buffer.toByteArray();
            // The result has the form "data:image/png;base64,…" and can be used directly as an img
            // src.
            return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
        }
    }
}
