/*
 * Builds an Arabic, right-to-left referral letter about a student's absences as an XHTML string
 * and renders it to a PDF file with openhtmltopdf. The export overloads call
 * buildAttendanceReferralXhtml, which assembles a header table, a student card, an optional block
 * of absence dates laid out by buildAbsenceDatesHtml, and a signature cell; caller text passes
 * through safe and then escHtml. exportHtmlPdf opens the output file, and renderHtmlToStream
 * copies a bundled Cairo font to a temporary file, registers it with ICU bidi support, renders,
 * and deletes the copy. The logo is embedded as a base64 data URI read from the classpath. No
 * state is kept between calls, so each export reads its resources again.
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
 * Holds only static helpers; the private constructor stops instances from being made.
 */
public final class GuidanceReferralPdf {

    private GuidanceReferralPdf() {
    }

    /**
     * Render a ready XHTML string to the destination PDF.
     */
    public static void exportHtmlPdf(File outFile, String xhtml) throws Exception {
        // Both checks run before the FileOutputStream is opened, so a null argument fails without
        // creating or truncating the destination file.
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(xhtml, "xhtml is required");

        // try-with-resources closes the file stream even when rendering throws.
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderHtmlToStream(os, xhtml);
            os.flush();
        }
    }

    /**
     * Any failure, including a missing image resource, gives an empty string; the XHTML builder
     * then leaves out the img tag instead of failing the export.
     */
    public static String getMoeLogoDataUri() {
        try {
            return resourceToDataUri("/images/moe.png", "image/png");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        // A missing font makes this throw FileNotFoundException before any builder exists, so
        // nothing is written to the stream.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");
        try {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // The family name registered here must match the font-family 'Cairo' used in the
            // stylesheet, or the renderer falls back to the other listed fonts.
            builder.useFont(fontFile, "Cairo");
            // The ICU splitter and reorderer let runs of Arabic mixed with digits or Latin text be
            // split and ordered by bidi rules.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            // The base URI is null; the only external resource in the markup is the logo, which is
            // a data URI and needs no base to resolve.
            builder.withHtmlContent(xhtml, null);
            builder.toStream(os);
            // run() performs the layout and writes the PDF to os, so every builder setting must
            // come before it.
            builder.run();
        } finally {
            // Runs in finally, after run() has finished with the font, so the copy is removed on
            // success or failure; its boolean result is ignored because deleteOnExit was also set.
            fontFile.delete();
        }
    }

    /**
     * Passes an empty vice-principal name, which makes the signature block print a dotted blank
     * line for the name.
     */
    public static void exportAttendanceGuidanceCommitteeReferralPdf(
            File outFile,
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String attendanceType,
            String thresholdText,
            String actionDate,
            List<String> absenceDateLines
    ) throws Exception {
        exportAttendanceGuidanceCommitteeReferralPdf(outFile, schoolName, studentName,
                saf, fasel, attendanceType, thresholdText, actionDate, absenceDateLines, "");
    }

    public static void exportAttendanceGuidanceCommitteeReferralPdf(
            File outFile,
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String attendanceType,
            String thresholdText,
            String actionDate,
            List<String> absenceDateLines,
            String vicePrincipalName
    ) throws Exception {
        // Only the file is checked here; every text argument may be null, since safe and escHtml
        // turn null into an empty string.
        Objects.requireNonNull(outFile, "outFile is required");
        String xhtml = buildAttendanceReferralXhtml(
                schoolName,
                studentName,
                saf,
                fasel,
                attendanceType,
                thresholdText,
                actionDate,
                absenceDateLines,
                vicePrincipalName
        );
        exportHtmlPdf(outFile, xhtml);
    }

    private static String buildAttendanceReferralXhtml(
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String attendanceType,
            String thresholdText,
            String actionDate,
            List<String> absenceDateLines,
            String vicePrincipalName
    ) {
        // The logo resource is read and encoded again on every export.
        String logo = getMoeLogoDataUri();
        // The fixed header lines are raw markup with br tags; only the school name comes from the
        // caller and is escaped.
        String rightHeader = "المملكة العربية السعودية<br/>"
                + "وزارة التعليم<br/>"
                + escHtml(schoolName);
        // The dotted placeholders leave number, date and attachments to be filled in by hand.
        String leftHeader = "الرقم: ...........<br/>"
                + "التاريخ: ...........<br/>"
                + "المرفقات: ...........";

        String studentNameText = safe(studentName);
        String safText = safe(saf);
        String faselText = safe(fasel);
        String attendanceTypeText = safe(attendanceType);
        String thresholdTextValue = safe(thresholdText);
        // Returns an empty string when no non-blank date is given, which drops the whole
        // absenceDates wrapper below.
        String absenceLinesHtml = buildAbsenceDatesHtml(absenceDateLines);

        StringBuilder sb = new StringBuilder();
        // The markup is treated as XHTML. Tags are self-closed and spaces use &#160;, since XML
        // does not define &nbsp;.
        sb.append("<!DOCTYPE html>")
          .append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'><head>")
          .append("<meta charset='UTF-8'/>")
          .append("<style>")
          .append(buildAttendanceParentInvitationCss())
          .append("</style>")
          .append("</head><body>")
          .append("<table class='headerTable'><tr>")
          .append("<td class='h-left'>").append(leftHeader).append("</td>")
          .append("<td class='h-center'>")
          .append((logo == null || logo.isEmpty()) ? "" : "<img class='logo' src='" + logo + "' alt='' />")
          .append("</td>")
          .append("<td class='h-right'>").append(rightHeader).append("</td>")
          .append("</tr></table>")
          .append("<div class='sep'></div>")
          .append("<div class='title'>إحالة طالب/ة إلى لجنة التوجيه والإرشاد</div>")
          .append("<div class='body'>")
          .append("<div class='salutation'>المكرمون أعضاء لجنة التوجيه والإرشاد..</div>")
          .append("<div class='greeting'>السلام عليكم ورحمة الله وبركاته</div>")
          .append("<div class='letterBox'>")
          .append("<p>نحيل إليكم الطالب/ة:</p>")
          .append("<table class='studentCard'><tr>")
          .append("<td class='sectionCell'><span class='fieldValue'>").append(escHtml(faselText)).append("</span></td>")
          .append("<td class='classCell'><span class='fieldValue'>").append(escHtml(safText)).append("</span></td>")
          .append("<td class='studentNameCell'><span class='studentNameText'>").append(escHtml(studentNameText)).append("</span></td>")
          .append("</tr></table>")
          .append("<p>وذلك بسبب &#160;&#160; <strong>").append(escHtml(attendanceTypeText)).append("</strong>")
          .append(" &#160;&#160; لمدة &#160;&#160; <strong>").append(escHtml(thresholdTextValue)).append("</strong>:</p>")
          .append(absenceLinesHtml.isEmpty() ? "" : "<div class='absenceDates'>" + absenceLinesHtml + "</div>")
          .append("<p>يرجى منكم دراسة حالة الطالب/ة واتخاذ ما ترونه مناسبًا من الحلول ")
          .append("التربوية والعلاجية وفق الأنظمة والتعليمات.</p>")
          .append("</div>")
          .append("</div>")
          .append("<table class='signT'><tr>")
          .append("<td class='stamp'>الختم</td>")
          .append("<td class='sig'>").append(signatureHtml("وكيل/ة المدرسة:", vicePrincipalName)).append("</td>")
          .append("</tr></table>")
          .append("</body></html>");

        return sb.toString();
    }

    private static String buildAbsenceDatesHtml(List<String> absenceDateLines) {
        // Null entries and entries that are blank after trimming are dropped, so they never become
        // empty rows.
        ArrayList<String> cleanLines = new ArrayList<String>();
        if (absenceDateLines != null) {
            for (String line : absenceDateLines) {
                String text = safe(line);
                if (!text.isEmpty()) {
                    cleanLines.add(text);
                }
            }
        }
        if (cleanLines.isEmpty()) {
            return "";
        }

        StringBuilder html = new StringBuilder();
        // Up to five dates are shown as plain stacked lines with no table.
        if (cleanLines.size() <= 5) {
            for (String line : cleanLines) {
                html.append("<div>").append(escHtml(line)).append("</div>");
            }
            return html.toString();
        }

        // More than five dates are split into groups of 15, each rendered as its own table of five
        // rows and at most three columns; for example, 17 dates give one table of 15 and a second
        // table holding 2.
        for (int groupStart = 0; groupStart < cleanLines.size(); groupStart += 15) {
            int groupCount = Math.min(15, cleanLines.size() - groupStart);
            // This is the ceiling of groupCount/5, capped at 3: 7 dates give (7+4)/5 = 2 columns,
            // and 15 give 3.
            int columnCount = Math.min(3, (groupCount + 4) / 5);

            html.append("<table class='absenceDatesTable cols").append(columnCount).append("'><tbody>");
            // Every table always has 5 rows. Slots past the group's last date are padded with
            // &#160; to keep row heights even.
            for (int row = 0; row < 5; row++) {
                html.append("<tr>");
                // Columns are emitted from the highest index down to zero in each row.
                for (int col = columnCount - 1; col >= 0; col--) {
                    // Dates fill the table column by column: slot (row, col) holds the date at
                    // col*5+row within the group. With 7 dates, row 1 of column 1 holds index 6
                    // and row 2 of column 1 is index 7, which is past the end and is padded.
                    int index = groupStart + (col * 5) + row;
                    html.append("<td>");
                    // The bound is the end of the current group, so a slot never reaches into the
                    // next group's dates.
                    if (index < groupStart + groupCount) {
                        html.append(escHtml(cleanLines.get(index)));
                    } else {
                        html.append("&#160;");
                    }
                    html.append("</td>");
                }
                html.append("</tr>");
            }
            html.append("</tbody></table>");
        }

        return html.toString();
    }

    private static String signatureHtml(String title, String name) {
        String cleanName = safe(name);
        // A null or blank name leaves a dotted line so the name can be written in by hand.
        String nameLine = cleanName.isEmpty()
                ? "الإسم: ........................................"
                : "الإسم: " + escHtml(cleanName);
        return escHtml(title)
                + "<br/>"
                + nameLine
                + "<br/>التوقيع: .....................................";
    }

    private static String buildAttendanceParentInvitationCss() {
        // The header and signature tables are set to ltr so their cells sit in source order from
        // left to right, while each cell sets rtl for its own Arabic text; @page fixes A4 portrait
        // with the given margins.
        return
            "@page{size:A4 portrait;margin:10mm 16mm 16mm 16mm;}"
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
            + ".salutation{font-size:15px;font-weight:400;color:#1f2937;margin-bottom:4mm;}"
            + ".studentNameCell{width:58%;}"
            + ".classCell{width:30%;border-right:1px solid #e5edf6;}"
            + ".sectionCell{width:12%;}"
            + ".studentCard{width:100%;border-collapse:separate;border-spacing:0;table-layout:fixed;margin:0 0 6mm 0;background:#ffffff;border:1px solid #d6e0ea;border-radius:10px;overflow:hidden;}"
            + ".studentCard td{vertical-align:middle;border-left:1px solid #e8eef5;padding:4mm 5mm;background:#fcfdff;}"
            + ".studentCard td:last-child{border-left:none;}"
            + ".greeting{font-size:15px;font-weight:400;color:#111827;margin-bottom:4mm;}"
            + ".letterBox{border-right:4px solid #1F4E79;background:#fbfdff;padding:4mm 6mm;margin-bottom:0;}"
            + ".letterBox p{margin:0 0 4mm 0;font-size:15px;line-height:2.0;color:#1f2937;text-align:justify;}"
            + ".letterBox p:last-child{margin-bottom:0;}"
            + ".note{margin-top:10mm;font-size:13.5px;font-weight:800;color:#374151;text-align:center;}"

            + ".signT{width:100%;margin-top:13mm;border-collapse:collapse;font-size:15px;direction:ltr;}"
            + ".signT td{width:50%;vertical-align:top;padding:0 6mm;line-height:1.9;}"
            + ".signT .sig{direction:rtl;text-align:right;}"
            + ".signT .stamp{direction:rtl;text-align:left;padding-left:16mm;}"

            + ".receive{margin-top:11mm;font-size:15px;line-height:1.8;border:1px solid #e5edf6;background:#fafafa;padding:4mm 5mm;}"
            + ".absenceDates{font-size:15px;font-weight:800;line-height:1.9;margin:-2mm 0 4mm 0;color:#1f2937;text-align:right;direction:rtl;}"
            + ".absenceDates div{margin:0 0 1mm 0;}"
            + ".absenceDatesTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:rtl;margin:0 0 2mm 0;}"
            + ".absenceDatesTable td{vertical-align:top;text-align:right;line-height:1.9;padding:0 0 1mm 4mm;}";
    }

    private static String escHtml(String value) {
        if (value == null) {
            return "";
        }
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped a second time; escaping both quote kinds also makes the result safe to place
        // inside the single-quoted attributes used here.
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String safe(String s) {
        // Trimming here means text made only of whitespace counts as empty in the callers' isEmpty
        // checks.
        return (s == null) ? "" : s.trim();
    }

    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix)
            throws IOException {
        try (InputStream in = GuidanceReferralPdf.class.getResourceAsStream(resourcePath)) {
            // Unlike resourceToDataUri, a missing resource is an error here, because rendering
            // cannot go ahead without the font.
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            File temp = Files.createTempFile(prefix, suffix).toFile();
            // renderHtmlToStream deletes the copy once the render ends; deleteOnExit covers one
            // that could not be deleted then.
            temp.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the empty file
            // at this path.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    private static String resourceToDataUri(String resourcePath, String mimeType) throws IOException {
        try (InputStream in = GuidanceReferralPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // The whole stream is read in 4 KB chunks into memory before encoding.
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] bytes = buffer.toByteArray();
            // Produces a string of the form data:image/png;base64, followed by the encoded bytes,
            // which the renderer reads directly from the img src.
            return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
        }
    }
}
