/*
 * Builds a right-to-left Arabic pledge document as XHTML from student, violation and principal
 * fields and renders it to a PDF file with openhtmltopdf. The public attendance export assembles
 * the markup with inline CSS and an embedded logo data URI, HTML-escaping the caller's values,
 * then passes it to the generic HTML export. The render step copies the bundled Cairo font to a
 * temporary file, registers it with ICU bidirectional support, and writes the PDF to the output
 * stream. The class has only static members and keeps no shared state, so calls need no set order.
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
 * Holds only static helpers; each call builds its own markup and renderer.
 */
public final class StudentPledgePdf {

    /**
     * Private so the class cannot be instantiated.
     */
    private StudentPledgePdf() {}

    /**
     * Creates or truncates outFile before rendering, so a render that throws can leave an empty or
     * partial file behind; the try-with-resources still closes the stream in that case.
     */
    public static void exportHtmlPdf(File outFile, String xhtml) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(xhtml, "xhtml is required");

        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderHtmlToStream(os, xhtml);
            os.flush();
        }
    }

    public static String getMoeLogoDataUri() {
        try {
            // The leading slash makes the path absolute from the classpath root.
            return resourceToDataUri("/images/moe.png", "image/png");
        } catch (Exception e) {
            // Any failure falls back to an empty string, which the markup builder treats as having
            // no logo, so the img tag is left out.
            return "";
        }
    }

    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        // Every render copies the font to a new temp file. The file is deleted once the render
        // finishes.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");
        try {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // The family name registered here must match the 'Cairo' font-family in the
            // stylesheet, or the text falls back to Arial or sans-serif.
            builder.useFont(fontFile, "Cairo");
            // ICU splitting and reordering let Arabic text mixed with Latin letters or digits lay
            // out in the correct visual order.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            // With a null base URI, relative links cannot be resolved; the logo works because it
            // is passed inline as a data URI.
            builder.withHtmlContent(xhtml, null);
            builder.toStream(os);
            builder.run();
        } finally {
            // The boolean result of delete is ignored; if deletion fails, the deleteOnExit set
            // during extraction still removes the file when the JVM exits.
            fontFile.delete();
        }
    }

    public static void exportAttendanceParentInvitationPdf(File outFile,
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

        // Only outFile is checked up front; null text fields are turned into empty strings later
        // by safe.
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

    private static String buildAttendanceParentInvitationXhtml(String schoolName,
                                                               String studentName,
                                                               String saf,
                                                               String fasel,
                                                               String degreeViolation,
                                                               String actionText,
                                                               String printText,
                                                               String principalName) {

        // The logo resource is read and Base64-encoded again on every call.
        String logo = getMoeLogoDataUri();

        // The school name is escaped, but the fixed header text is not, so its <br/> line breaks
        // stay as markup.
        String rightHeader =
                "المملكة العربية السعودية<br/>وزارة التعليم<br/>" + escHtml(schoolName);

        // Dotted placeholders leave the number, date and attachments blank to be filled in by hand
        // on the printed page.
        String leftHeader =
                "الرقم: ...........<br/>" +
                "التاريخ: ...........<br/>" +
                "المرفقات: ...........";

        String studentNameText = safe(studentName);
        String safText = safe(saf);
        String faselText = safe(fasel);
        // A value such as "2 - Late arrival" splits into degree "2" and text "Late arrival"; "2"
        // alone gives degree "2" and empty text.
        String violationDegreeText = extractViolationDegree(degreeViolation);
        String violationText = extractViolationText(degreeViolation);
        // A blank name prints a dotted line for handwriting. Otherwise the name is escaped here,
        // because principalDisplay is appended later without escaping.
        String principalDisplay = safe(principalName).isEmpty()
                ? "........................................"
                : escHtml(safe(principalName));

        StringBuilder sb = new StringBuilder();
        // Self-closing tags such as <meta/> and <br/> keep the markup well-formed XHTML for the
        // renderer's XML parser.
        sb.append("<!DOCTYPE html>")
          .append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>")
          .append("<head>")
          .append("<meta charset='UTF-8'/>")
          .append("<style>")
          .append(buildAttendanceParentInvitationCss())
          .append("</style>")
          .append("</head><body>")

          .append("<table class='headerTable'><tr>")
          .append("<td class='h-left'>").append(leftHeader).append("</td>")
          .append("<td class='h-center'>")
          .append(logo != null && !logo.isEmpty() ? "<img class='logo' src='" + logo + "' alt='' />" : "")
          .append("</td>")
          .append("<td class='h-right'>").append(rightHeader).append("</td>")
          .append("</tr></table>")

          .append("<div class='sep'></div>")

          .append("<div class='title'>تعهد بالانضباط السلوكي وعدم تكرار المخالفة</div>")

          .append("<div class='body'>")
          .append("<p>أقرّ أنا الطالب/ة:</p>")

          .append("<table class='studentCard'><tr>")
          .append("<td class='sectionCell'><span class='fieldValue'>").append(escHtml(faselText)).append("</span></td>")
          .append("<td class='classCell'><span class='fieldValue'>").append(escHtml(safText)).append("</span></td>")
          .append("<td class='studentNameCell'><span class='studentNameText'>").append(escHtml(studentNameText)).append("</span></td>")
          .append("</tr></table>")

          .append("<div class='letterBox'>")
          .append("<p>بأنني قمت بالمخالفة من الدرجة ").append(escHtml(violationDegreeText)).append(" وهي :</p>")
          .append("<p>").append(escHtml(violationText)).append("</p>")
          .append("<p>وأتعهد بالانضباط السلوكي، والالتزام بأنظمة المدرسة وتعليماتها، وعدم تكرار هذه المخالفة أو أي مخالفة سلوكية أخرى. كما أتحمل ما يترتب على تكرار المخالفة من إجراءات نظامية وفق قواعد السلوك والمواظبة. وعليه جرى التوقيع.</p>")
          .append("<p>توقيع الطالب: ................................</p>")
          .append("</div>")
          .append("</div>")

          .append("<div class='parentBox'>")
          .append("<p>أتعهد أنا ولي أمر الطالب:</p>")
          .append("<p>أنني أبلغت بمخالفة ابني/ابنتي، وسأقوم بالتعاون مع المدرسة في تعديل سلوكه/ها بما يحقق المصلحة العامة. وعلى ذلك جرى التوقيع.</p>")
          .append("<p>توقيع ولي الأمر:.............................</p>")
          .append("</div>")

          .append("<table class='signT'><tr>")
          .append("<td class='stamp'>الختم</td>")
          .append("<td class='sig'>قائد/ة المدرسة: <br/>الإسم: ").append(principalDisplay).append("<br/>التوقيع: .....................................</td>")
          .append("</tr></table>")

          .append("<div class='note'>ملاحظة: يسلم الطالب/ة الأصل وتحتفظ المدرسة بصورة منه بعد التوقيع.</div>")

          .append("</body></html>");

        return sb.toString();
    }

    /**
     * The font-family 'Cairo' refers to the font registered in renderHtmlToStream. The header and
     * signature tables are forced to ltr so their left and right cells keep their physical sides
     * on an rtl page. The student card inherits rtl, so its first cell, the section, sits at the
     * right edge, and td:last-child, the name cell, is the leftmost cell.
     */
    private static String buildAttendanceParentInvitationCss() {
        return
            "@page{size:A4 portrait;margin:10mm 16mm 16mm 16mm;}" +
            "*{box-sizing:border-box;}" +
            "html,body{margin:0;padding:0;}" +
            "body{margin:0;padding:0;background:#fff;color:#111;font-family:'Cairo',Arial,sans-serif;direction:rtl;}" +

            ".headerTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;}" +
            ".headerTable td{vertical-align:top;}" +
            ".h-left{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}" +
            ".h-center{text-align:center;width:34%;}" +
            ".h-right{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}" +
            ".logo{width:120px;height:auto;margin-top:2px;}" +

            ".sep{margin:8px 0 12px;border-top:2px solid #b9c3cf;}" +

            ".title{display:block;width:78%;margin:0 auto 0 auto;background:#1F4E79;color:#fff;text-align:center;font-size:16px;font-weight:800;padding:4mm 0;border-radius:8px;letter-spacing:.3px;}" +
            ".body{font-size:15px;line-height:1.9;text-align:right;margin-top:9mm;}" +
            ".salutation{font-size:15px;font-weight:400;color:#1f2937;margin-bottom:5mm;}" +

            ".studentNameCell{width:58%;}" +
            ".classCell{width:30%;border-right:1px solid #e5edf6;}" +
            ".sectionCell{width:12%;}" +
            ".studentCard{width:100%;border-collapse:separate;border-spacing:0;table-layout:fixed;margin:0 0 9mm 0;background:#ffffff;border:1px solid #d6e0ea;border-radius:10px;overflow:hidden;}" +
            ".studentCard td{vertical-align:middle;border-left:1px solid #e8eef5;padding:4mm 5mm;background:#fcfdff;}" +
            ".studentCard td:last-child{border-left:none;}" +

            ".parentBox{width:100%;border:1px solid #e5edf6;background:#fcfdff;padding:4mm 5mm;margin:7mm 0 0 0;border-radius:0;}" +
            ".parentBox p{margin:0 0 2mm 0;font-size:15px;line-height:1.7;color:#1f2937;text-align:right;}" +
            ".parentBox p:last-child{margin-bottom:0;}" +
            ".greeting{font-size:15px;font-weight:400;color:#111827;margin-bottom:4mm;}" +
            ".letterBox{border-right:4px solid #1F4E79;background:#fbfdff;padding:4mm 6mm;margin-bottom:0;}" +
            ".letterBox p{margin:0 0 4mm 0;font-size:15px;line-height:2.05;color:#1f2937;text-align:justify;}" +
            ".letterBox p:last-child{margin-bottom:0;}" +

            ".note{margin-top:10mm;font-size:13.5px;font-weight:800;color:#374151;text-align:center;}" +

            ".signT{width:100%;margin-top:13mm;border-collapse:collapse;font-size:15px;direction:ltr;}" +
            ".signT td{width:50%;vertical-align:top;padding:0 6mm;line-height:1.9;}" +
            ".signT .sig{direction:rtl;text-align:right;}" +
            ".signT .stamp{direction:rtl;text-align:left;padding-left:16mm;}" +

            ".receive{margin-top:11mm;font-size:15px;line-height:1.8;border:1px solid #e5edf6;background:#fafafa;padding:4mm 5mm;}";
    }

    /**
     * Only the first " - " counts, so "1 - A - B" gives degree "1"; with no separator the whole
     * trimmed text is returned.
     */
    private static String extractViolationDegree(String degreeViolation) {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(0, idx)) : text;
    }

    /**
     * The offset idx + 3 skips the three-character separator, so "1 - A - B" gives "A - B"; with
     * no separator the result is empty.
     */
    private static String extractViolationText(String degreeViolation) {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(idx + 3)) : "";
    }

    private static String extractProceduresText(String printText, String actionText) {
        String text = safe(printText);
        String action = safe(actionText);
        if (text.isEmpty()) {
            return action;
        }

        String[] lines = text.split("\\R");
        List<String> values = new ArrayList<>();
        for (String line : lines) {
            String v = safe(line);
            if (v.isEmpty()) continue;
            if (v.startsWith("التاريخ:")) continue;
            if (v.startsWith("التكرار:")) continue;
            if (v.contains(" - ")) continue;
            values.add(v);
        }

        return values.isEmpty() ? action : String.join("\n", values);
    }

    /**
     * "&" must be replaced first, as the existing comment explains. Both quote characters are
     * escaped so a value cannot close a single- or double-quoted attribute.
     */
    private static String escHtml(String value) {
        if (value == null) {
            return "";
        }
        // "&" must be replaced first. Otherwise the "&" inside each new entity would be escaped
        // again, and "<" would come out as "&amp;lt;" instead of "&lt;".
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Maps null to "" and trims the value; applying it twice changes nothing, so nested calls such
     * as escHtml(safe(x)) are harmless.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * A missing resource throws FileNotFoundException before any temp file exists, so
     * renderHtmlToStream never reaches its finally block with nothing to delete.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            // createTempFile picks a unique name, so concurrent renders do not share one font
            // file.
            File temp = Files.createTempFile(prefix, suffix).toFile();
            temp.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file, and without it the copy would fail with FileAlreadyExistsException.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    /**
     * A missing resource yields "" rather than an exception, unlike the font extraction, so a
     * missing logo only leaves the header without an image.
     */
    private static String resourceToDataUri(String resourcePath, String mimeType) throws IOException {
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Reads in 4096-byte chunks until read returns -1. A final partial chunk is written
            // using its actual length, so no stale bytes from the previous chunk are added.
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] bytes = buffer.toByteArray();
            // Produces a string of the form "data:image/png;base64,..." that the img src uses
            // directly, so no file or base URI is needed.
            return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
        }
    }
}
