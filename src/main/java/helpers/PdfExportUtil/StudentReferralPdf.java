/*
 * Builds a right-to-left Arabic referral letter as XHTML and renders it into a PDF file with
 * openhtmltopdf. The two public referral overloads pass their text fields to
 * buildAttendanceReferralXhtml, which adds the logo as a base64 data URI, the absence-date block,
 * the signature block and inline CSS, then hand the markup to exportHtmlPdf. renderHtmlToStream
 * copies a bundled font to a temporary file for each render and removes it afterwards. All members
 * are static and share no mutable state; only outFile and, in exportHtmlPdf, the markup must be
 * non-null.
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

public final class StudentReferralPdf {

    /**
     * The private constructor stops instances; every member is static.
     */
    private StudentReferralPdf() {
    }

    /**
     * FileOutputStream creates outFile or truncates an existing one before rendering starts. If
     * rendering throws, try-with-resources still closes the stream and the exception propagates,
     * so the file may already exist holding whatever was written.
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
     * Returns a data URI for the bundled image, or "" when the resource is missing or reading
     * fails. It never throws; the letter builder checks for the empty result and leaves out the
     * img tag.
     */
    public static String getMoeLogoDataUri() {
        try {
            return resourceToDataUri("/images/moe.png", "image/png");
        } catch (Exception ignored) {
            return "";
        }
    }

    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        // Each render copies the font to a new temp file and deletes it once the render ends.
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        // The font file is deleted in finally, so the temporary copy goes away even when the
        // builder throws.
        try {
            PdfRendererBuilder b = new PdfRendererBuilder();
            // The family name "Cairo" must match the font-family in the CSS; without that match
            // the Arabic text falls back to the other listed fonts.
            b.useFont(fontFile, "Cairo");

            // The ICU splitter and reorderer break mixed Arabic and Latin text into directional
            // runs and put them in visual order, so right-to-left words are not drawn reversed.
            b.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            b.useUnicodeBidiReorderer(new ICUBidiReorderer());

            // The base URI is null, so the markup has no base for relative links; the logo is
            // inlined as a data URI and needs none.
            b.withHtmlContent(xhtml, null);
            b.toStream(os);
            // run lays out the document and writes the whole PDF to os; any failure surfaces as an
            // exception to the caller.
            b.run();
        } finally {
            fontFile.delete();
        }
    }

    /**
     * Delegates with an empty vice-principal name, so the signature block shows the dotted name
     * placeholder.
     */
    public static void exportAttendanceStudentCounselorReferralPdf(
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
        exportAttendanceStudentCounselorReferralPdf(
                outFile,
                schoolName,
                studentName,
                saf,
                fasel,
                attendanceType,
                thresholdText,
                actionDate,
                absenceDateLines,
                ""
        );
    }

    public static void exportAttendanceStudentCounselorReferralPdf(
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
        // Only outFile is checked here, so a missing file fails before any markup is built; every
        // text field may be null, because safe and escHtml turn null into "".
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
        String logo = getMoeLogoDataUri();

        // The fixed lines carry <br/> markup and are not escaped; only the school name comes from
        // input and goes through escHtml.
        String rightHeader =
                "المملكة العربية السعودية<br/>" +
                "وزارة التعليم<br/>" +
                escHtml(schoolName);

        String leftHeader =
                "الرقم: ...........<br/>" +
                "التاريخ: ...........<br/>" +
                "المرفقات: ...........";
        // safe trims each field, and the trimmed values are escaped later where they are written
        // into the markup.
        String studentNameText = safe(studentName);
        String safText = safe(saf);
        String faselText = safe(fasel);
        String attendanceTypeText = safe(attendanceType);
        String thresholdTextValue = safe(thresholdText);

        // Returns "" when no non-blank dates remain, and the wrapping absenceDates div is then
        // left out.
        String absenceLinesHtml = buildAbsenceDatesHtml(absenceDateLines);

        StringBuilder sb = new StringBuilder();
        // Every caller-supplied value is escaped before it is appended, while leftHeader,
        // rightHeader and the signature HTML are appended raw because they already contain markup.
        // The header and signature tables use direction ltr in the CSS, so their cells follow
        // source order.
        sb.append("<!DOCTYPE html><html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'><head>")
                .append("<meta charset='UTF-8'/>")
                .append("<style>")
                .append(buildAttendanceParentInvitationCss())
                .append("</style>")
                .append("</head><body>")

                .append("<table class='headerTable'><tr>")
                .append("<td class='h-left'>").append(leftHeader).append("</td>")
                .append("<td class='h-center'>")
                .append((logo != null && !logo.isEmpty()) ? ("<img class='logo' src='" + logo + "' alt='' />") : "")
                .append("</td>")
                .append("<td class='h-right'>").append(rightHeader).append("</td>")
                .append("</tr></table>")
                .append("<div class='sep'></div>")

                .append("<div class='title'>إحالة طالب/ة الى الموجه الطلابي /الموجهة الطلابية</div>")

                .append("<div class='body'>")
                .append("<div class='salutation'>المكرم الموجه الطلابي / الموجهة الطلابية..</div>")
                .append("<div class='greeting'>السلام عليكم ورحمة الله وبركاته</div>")
                .append("<div class='letterBox'>")
                .append("<p>نحيل إليكم الطالب/ة:</p>")
                .append("<table class='studentCard'><tr>")
                .append("<td class='sectionCell'><span class='fieldValue'>").append(escHtml(faselText)).append("</span></td>")
                .append("<td class='classCell'><span class='fieldValue'>").append(escHtml(safText)).append("</span></td>")
                .append("<td class='studentNameCell'><span class='studentNameText'>").append(escHtml(studentNameText)).append("</span></td>")
                .append("</tr></table>")
                .append("<p>وذلك بسبب &#160;&#160; <strong>").append(escHtml(attendanceTypeText)).append("</strong> &#160;&#160; لمدة &#160;&#160; <strong>").append(escHtml(thresholdTextValue)).append("</strong>:</p>")
                .append(absenceLinesHtml.length() == 0 ? "" : ("<div class='absenceDates'>" + absenceLinesHtml + "</div>"))
                .append("<p>يرجى منكم متابعة الطالب/ة ودراسة حالته/حالتها، ووضع الحلول التربوية والعلاجية المناسبة.</p>")
                .append("</div>")
                .append("</div>")

                .append("<table class='signT'><tr>")
                .append("<td class='stamp'>الختم</td>")
                .append("<td class='sig'>")
                .append(signatureHtml("وكيل/ة المدرسة:", vicePrincipalName))
                .append("</td>")
                .append("</tr></table>")

                .append("</body></html>");

        return sb.toString();
    }

    /**
     * Null lists and entries that are blank after trimming are dropped before layout. Up to five
     * dates become one div each; more are split into tables of at most 15 dates, with five rows
     * and up to three columns.
     */
    private static String buildAbsenceDatesHtml(List<String> absenceDateLines) {
        ArrayList<String> cleanLines = new ArrayList<>();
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
        // Exactly five dates still use the plain div list; six is the first count that switches to
        // tables.
        if (cleanLines.size() <= 5) {
            for (String line : cleanLines) {
                html.append("<div>").append(escHtml(line)).append("</div>");
            }
            return html.toString();
        }

        // Example: 17 dates give a first group of 15 with three columns, then a group of 2 with
        // one column whose rows 2 to 4 hold only non-breaking spaces.
        for (int groupStart = 0; groupStart < cleanLines.size(); groupStart += 15) {
            int groupCount = Math.min(15, cleanLines.size() - groupStart);
            // (groupCount + 4) / 5 is ceiling division by five: 7 dates give 11 / 5 = 2 columns.
            // The cap of 3 matches the 15-date group size.
            int columnCount = Math.min(3, (groupCount + 4) / 5);
            html.append("<table class='absenceDatesTable cols").append(columnCount).append("'><tbody>");
            for (int row = 0; row < 5; row++) {
                html.append("<tr>");
                // Columns are written last-first; each column holds five consecutive dates.
                for (int col = columnCount - 1; col >= 0; col--) {
                    // Trace for 7 dates with two columns: row 0 writes index 5, then 0; row 1
                    // writes 6, then 1; rows 2 to 4 write indexes 7, 8 and 9, which are not below
                    // 7 and become padding cells.
                    int index = groupStart + (col * 5) + row;
                    html.append("<td>");
                    // The bound is the end of this group, not of the whole list, so a short last
                    // group never reads past its own dates.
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

    /**
     * The title is escaped, and so is a non-blank name; the result contains <br/> tags and is
     * appended without escaping. A null or blank name yields the dotted placeholder.
     */
    private static String signatureHtml(String title, String name) {
        String cleanName = safe(name);
        String nameLine = cleanName.isEmpty()
                ? ("الإسم: ........................................")
                : ("الإسم: " + escHtml(cleanName));
        return escHtml(title) + "<br/>"
                + nameLine
                + "<br/>التوقيع: .....................................";
    }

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
                ".salutation{font-size:15px;font-weight:400;color:#1f2937;margin-bottom:4mm;}" +
                ".studentNameCell{width:58%;}" +
                ".classCell{width:30%;border-right:1px solid #e5edf6;}" +
                ".sectionCell{width:12%;}" +
                ".studentCard{width:100%;border-collapse:separate;border-spacing:0;table-layout:fixed;margin:0 0 6mm 0;background:#ffffff;border:1px solid #d6e0ea;border-radius:10px;overflow:hidden;}" +
                ".studentCard td{vertical-align:middle;border-left:1px solid #e8eef5;padding:4mm 5mm;background:#fcfdff;}" +
                ".studentCard td:last-child{border-left:none;}" +
                ".greeting{font-size:15px;font-weight:400;color:#111827;margin-bottom:4mm;}" +
                ".letterBox{border-right:4px solid #1F4E79;background:#fbfdff;padding:4mm 6mm;margin-bottom:0;}" +
                ".letterBox p{margin:0 0 4mm 0;font-size:15px;line-height:2.0;color:#1f2937;text-align:justify;}" +
                ".letterBox p:last-child{margin-bottom:0;}" +
                ".absenceDates{font-size:15px;line-height:1.9;margin:-2mm 0 4mm 0;font-weight:700;color:#1f2937;direction:rtl;text-align:right;}" +
                ".absenceDates div{margin:0 0 1mm 0;}" +
                ".absenceDatesTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:rtl;margin:0 0 2mm 0;}" +
                ".absenceDatesTable td{vertical-align:top;text-align:right;line-height:1.9;padding:0 0 1mm 4mm;}" +
                ".note{margin-top:10mm;font-size:13.5px;font-weight:800;color:#374151;text-align:center;}" +

                ".signT{width:100%;margin-top:13mm;border-collapse:collapse;font-size:15px;direction:ltr;}" +
                ".signT td{width:50%;vertical-align:top;padding:0 6mm;line-height:1.9;}" +
                ".signT .sig{direction:rtl;text-align:right;}" +
                ".signT .stamp{direction:rtl;text-align:left;padding-left:16mm;}" +

                ".receive{margin-top:11mm;font-size:15px;line-height:1.8;border:1px solid #e5edf6;background:#fafafa;padding:4mm 5mm;}";
    }

    /**
     * The ampersand is replaced first; otherwise the entities produced by the later replacements
     * would be escaped a second time. For example "a<b" becomes "a&lt;b", not "a&amp;lt;b". Null
     * returns "".
     */
    private static String escHtml(String v) {
        if (v == null) return "";
        return v.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * String.trim removes leading and trailing characters up to U+0020, so a value of only spaces
     * becomes "" and is treated as empty by the callers.
     */
    private static String safe(String s) {
        return (s == null) ? "" : s.trim();
    }

    /**
     * The path starts with "/", so it is resolved from the classpath root. A missing resource
     * throws FileNotFoundException, which makes the whole render fail, unlike the logo, which is
     * simply dropped.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream in = StudentReferralPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) throw new FileNotFoundException("Resource not found: " + resourcePath);

            File temp = Files.createTempFile(prefix, suffix).toFile();
            // deleteOnExit is a fallback for when the explicit delete after rendering does not run
            // or fails.
            temp.deleteOnExit();

            // createTempFile has already created an empty file, so without REPLACE_EXISTING
            // Files.copy would throw FileAlreadyExistsException.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    /**
     * A missing resource returns "" instead of throwing. A read error propagates as IOException,
     * which getMoeLogoDataUri also turns into "".
     */
    private static String resourceToDataUri(String resourcePath, String mimeType) throws IOException {
        try (InputStream in = StudentReferralPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) return "";

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // Reads 4096-byte chunks until read returns -1 at end of stream, writing only the
            // bytes actually read.
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] bytes = buffer.toByteArray();
            return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
        }
    }
}
