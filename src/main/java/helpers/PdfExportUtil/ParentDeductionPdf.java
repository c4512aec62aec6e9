/*
 * Builds an Arabic, right-to-left parent notice of a behaviour-mark deduction as XHTML and renders
 * it to a PDF file with openhtmltopdf. exportAttendanceParentInvitationPdf passes the inputs to
 * buildAttendanceParentInvitationXhtml, which trims them, escapes them and assembles the markup
 * with inline CSS and an embedded logo data URI. exportHtmlPdf then streams that markup through
 * renderHtmlToStream into the output file. Each render copies the bundled Cairo font to a
 * temporary file, registers it under the family name the CSS asks for, and deletes it afterwards.
 * Every member is static, no state is kept between calls, and the private constructor prevents
 * instantiation.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ParentDeductionPdf {

    private ParentDeductionPdf() {}

    /**
     * Null arguments fail with NullPointerException before the file is opened. FileOutputStream
     * creates or truncates outFile, and try-with-resources closes the buffered stream even when
     * rendering throws, leaving whatever bytes were written.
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
     * Returns the bundled logo as a base64 data URI so it can sit inline in the markup without any
     * base URL. A missing resource or any read failure yields "", and the builder then leaves out
     * the img tag.
     */
    public static String getMoeLogoDataUri() {
        try {
            return resourceToDataUri("/images/moe.png", "image/png");
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The font is registered as "Cairo", matching the first family in the CSS font-family list.
     * The ICU bidi splitter and reorderer handle mixed Arabic and Latin runs. The base URI is
     * null, so the markup can only use resources that need no resolution, such as the data URI
     * logo. The finally block deletes the temporary font whether or not run() succeeds.
     */
    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        try {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFont(fontFile, "Cairo");
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

            builder.withHtmlContent(xhtml, null);
            builder.toStream(os);
            builder.run();
        } finally {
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
            String degreeViolationText,
            String repeatCount,
            String actionText,
            String bodyText,
            String adminName,
            String academicYear,
            String deductedPoints,
            String principalName
    ) throws Exception {
        // outFile is checked here before the markup is built. The text arguments may be null,
        // because the builder maps null to an empty string and then, where one is defined, to a
        // dotted placeholder.
        Objects.requireNonNull(outFile, "outFile is required");
        String xhtml = buildAttendanceParentInvitationXhtml(
                schoolName, studentName, saf, fasel, degreeViolationText, actionText, bodyText, deductedPoints, principalName
        );
        exportHtmlPdf(outFile, xhtml);
    }

    private static String buildAttendanceParentInvitationXhtml(
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String degreeViolationText,
            String actionText,
            String bodyText,
            String deductedPoints,
            String principalName
    ) {
        String logo = getMoeLogoDataUri();
        // rightHeader and leftHeader carry literal <br/> markup and are appended unescaped later,
        // so only schoolName inside rightHeader is escaped.
        String rightHeader = "المملكة العربية السعودية<br/>وزارة التعليم<br/>" + escHtml(schoolName);
        String leftHeader = "الرقم: ...........<br/>التاريخ: ...........<br/>المرفقات: ...........";

        String studentNameText = safe(studentName);
        String safText = safe(saf);
        String faselText = safe(fasel);
        // splitDegreeViolation always returns two elements, so index 1 can be read even when no
        // separator was found.
        String[] violationParts = splitDegreeViolation(degreeViolationText);
        String degreeText = emptyTo(violationParts[0], "........................................");
        String violationText = emptyTo(violationParts[1], "............................................................................................................................");
        // Precedence is an explicit deductedPoints first, then a number found in actionText or
        // bodyText, then a dotted blank. For example, a null deductedPoints with actionText "حسم
        // (3) درجات" gives "3".
        String deductionText = emptyTo(deductedPoints, emptyTo(extractDeductionText(actionText, bodyText), ".............."));
        // The name is escaped here and appended directly later, so it must not be escaped a second
        // time. An empty name becomes a dotted line for a handwritten entry.
        String principalDisplay = safe(principalName).isEmpty() ? "........................................" : escHtml(safe(principalName));

        StringBuilder sb = new StringBuilder();
        // The markup is parsed as XML, so tags are self-closed and spaces use &#160; rather than
        // &nbsp;, which XML does not define.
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
                .append("<div class='title'>إشعار بحسم درجات</div>")
                .append("<div class='body'>")
                .append("<div class='salutation'>المكرم ولي أمر الطالب/ة حفظه الله..</div>")
                .append("<table class='studentCard'><tr>")
                .append("<td class='sectionCell'><span class='fieldValue'>").append(escHtml(faselText)).append("</span></td>")
                .append("<td class='classCell'><span class='fieldValue'>").append(escHtml(safText)).append("</span></td>")
                .append("<td class='studentNameCell'><span class='studentNameText'>").append(escHtml(studentNameText)).append("</span></td>")
                .append("</tr></table>")
                .append("<div class='greeting'>السلام عليكم ورحمة الله وبركاته</div>")
                .append("<div class='letterBox'>")
                .append("<p>نشعركم بأن ابنكم/ابنتكم ارتكب/ت مخالفة سلوكية من الدرجة: ")
                .append(escHtml(degreeText)).append("</p>")
                .append("<p>وهي: ").append(escHtml(violationText)).append("</p>")
                .append("<p>وبناءً على قرار لجنة التوجيه والإرشاد بالمدرسة رقم: ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160; ")
                .append("وتاريخ: ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;")
                .append(" / ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;")
                .append(" /")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;").append("14 هـ")
                .append("</p>")
                .append("<p>فقد صدر بحق ابنكم/ابنتكم الإجراء المنصوص عليه في قواعد السلوك والمواظبة، وهو حسم: (").append(escHtml(deductionText)).append(") درجة من درجات السلوك في الفصل الدراسي: ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160; ")
                .append("للعام الدراسي: ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;")
                .append("14هـ - ")
                .append("&#160;&#160;&#160;&#160;&#160;&#160;&#160;")
                .append("14هـ.")
                .append("</p>")
                .append("<p>وسوف يعطى الطالب/ة فرصة لاسترجاع بعض الدرجات المفقودة.</p>")
                .append("</div>")
                .append("</div>")
                .append("<div class='receive'>")
                .append("أقر أنا ولي امر الطالب/ة:  <span class='line value'>").append(escHtml(studentNameText)).append("</span><br/>")
                .append("باستلام أصل الخطاب.<br/>")
                .append("التوقيع:...........................")
                .append("</div>")
                .append("<table class='signT'><tr>")
                .append("<td class='stamp'>الختم</td>")
                .append("<td class='sig'>قائد/ة المدرسة: <br/>الإسم: ").append(principalDisplay).append("<br/>التوقيع: .....................................</td>")
                .append("</tr></table>")
                .append("<div class='note'>ملاحظة: يسلم الأصل لولي الأمر، ويحتفظ بصورة منه في المدرسة بعد التوقيع.</div>")
                .append("</body></html>");

        return sb.toString();
    }

    private static String buildAttendanceParentInvitationCss() {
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
     * Splits on the first " - " only, and idx + 3 skips that separator. "Second - Leaving early"
     * gives ["Second", "Leaving early"], and "A - B - C" gives ["A", "B - C"]. Text without the
     * separator becomes the degree with an empty violation, and blank input gives two empty
     * strings.
     */
    private static String[] splitDegreeViolation(String value) {
        String text = safe(value);
        if (text.isEmpty()) return new String[]{"", ""};
        int idx = text.indexOf(" - ");
        if (idx >= 0) {
            return new String[]{safe(text.substring(0, idx)), safe(text.substring(idx + 3))};
        }
        return new String[]{text, ""};
    }

    // Finds the deducted points: a number after "حسم", or else a number before "درجة"/"درجات" (Latin or Arabic digits).
    private static String extractDeductionText(String... values) {
        // Non-blank values are joined, each with a leading space, so the tail of one value cannot
        // run into the text of the next and form a false match.
        StringBuilder all = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (!safe(value).isEmpty()) all.append(' ').append(safe(value));
            }
        }
        String text = all.toString();
        // The first pattern allows an optional ASCII or full-width colon and an opening
        // parenthesis between the keyword and the digits, so "حسم: (5)" yields "5". Digits are
        // returned as written, and Arabic-Indic digits are not converted to Latin ones.
        Matcher m = Pattern.compile("حسم\\s*[:：]?\\s*\\(?\\s*([0-9٠-٩]+)").matcher(text);
        if (m.find()) return safe(m.group(1));
        // This pattern is tried only when the keyword pattern fails, and it takes the first number
        // directly followed by either word. If neither pattern matches, the caller gets "" and
        // falls back to its placeholder.
        m = Pattern.compile("([0-9٠-٩]+)\\s*(?:درجة|درجات)").matcher(text);
        if (m.find()) return safe(m.group(1));
        return "";
    }

    /**
     * Returns the trimmed value rather than the original, and whitespace-only input counts as
     * empty and gets the fallback.
     */
    private static String emptyTo(String value, String fallback) {
        String text = safe(value);
        return text.isEmpty() ? fallback : text;
    }

    /**
     * "&" is replaced first so the entities produced by the later replacements are not escaped
     * again. For example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are escaped too, so values can
     * also sit inside quoted attributes.
     */
    private static String escHtml(String value) {
        if (value == null) return "";
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Maps null to "" and trims, so callers can test emptiness with isEmpty() and treat
     * whitespace-only input as empty.
     */
    private static String safe(String s) {
        return (s == null) ? "" : s.trim();
    }

    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        // Paths beginning with "/" resolve from the classpath root. A missing resource throws
        // FileNotFoundException, which stops the render before the builder is created.
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            // A new temp copy is made on every render; renderHtmlToStream deletes it once the render
            // ends, and deleteOnExit covers one that could not be deleted then.
            File temp = Files.createTempFile(prefix, suffix).toFile();
            temp.deleteOnExit();
            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // target file, and a plain copy would fail on it.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    private static String resourceToDataUri(String resourcePath, String mimeType) throws IOException {
        // Reads the whole resource into memory in 4096-byte chunks and base64-encodes it with the
        // given MIME type. A missing resource returns "" instead of throwing.
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) return "";
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            byte[] bytes = buffer.toByteArray();
            return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
        }
    }
}
