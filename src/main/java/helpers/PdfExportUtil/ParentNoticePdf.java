/*
 * Builds an Arabic, right-to-left notice to a student's guardian about a behaviour violation as an
 * XHTML string and renders it into a PDF file with openhtmltopdf. Control runs from
 * exportAttendanceParentInvitationPdf, which assembles the markup (escaped fields, split violation
 * text, filtered procedure lines, embedded logo and inline CSS), to exportHtmlPdf, which opens the
 * output file, and on to renderHtmlToStream, which registers a font extracted to a temp file,
 * enables ICU bidi handling and runs the renderer. Every member is static and no state is shared
 * between calls.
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
 * Static-only utility class; it is final and its constructor is private, so it can be neither
 * subclassed nor instantiated.
 */
public final class ParentNoticePdf
{
    private ParentNoticePdf()
    {
    }

    /**
     * Both arguments must be non-null. The file is created or truncated before rendering starts,
     * and try-with-resources closes it whether rendering succeeds or throws.
     */
    public static void exportHtmlPdf(File outFile, String xhtml) throws Exception
    {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(xhtml, "xhtml is required");

        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile)))
        {
            renderHtmlToStream(os, xhtml);
            os.flush();
        }
    }

    /**
     * Any failure while reading or encoding the logo yields "" instead of an exception, and the
     * page builder then leaves out the img element entirely.
     */
    public static String getMoeLogoDataUri()
    {
        try
        {
            return resourceToDataUri("/images/moe.png", "image/png");
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    /**
     * The font is needed as a real file because useFont is given a File, so each call extracts the
     * bundled font first and removes it in the finally block.
     */
    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception
    {
        File fontFile = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "arabic-font", ".ttf");

        try
        {
            PdfRendererBuilder builder = new PdfRendererBuilder();

            // The family name "Cairo" must match the font-family in the CSS, or Arabic text would
            // fall back to fonts that may lack the glyphs.
            builder.useFont(fontFile, "Cairo");
            // The ICU splitter and reorderer split mixed Arabic and Latin runs and put them into
            // visual order; without them right-to-left text would be laid out in logical order.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            // The logo is embedded as a data URI, so the document needs no base URI to resolve it.
            builder.withHtmlContent(xhtml, null);

            builder.toStream(os);
            builder.run();
        }
        finally
        {
            // Runs after a successful render and after a failed one, so each temp font copy is
            // removed when the render ends.
            fontFile.delete();
        }
    }

    /**
     * The output file is required; the other values may be null or blank, because the builder
     * trims them and turns null into "".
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
    ) throws Exception
    {
        Objects.requireNonNull(outFile, "outFile is required");

        // Only the school, student, class, section, violation, action, print text and principal
        // values feed the markup.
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
            String principalName
    )
    {
        // An empty result means no logo, and the header's centre cell is then left empty.
        String logo = getMoeLogoDataUri();

        // The school name is escaped, while the br tags stay markup.
        String rightHeader =
                "المملكة العربية السعودية<br/>" +
                "وزارة التعليم<br/>" +
                escHtml(schoolName);

        // Fixed markup with dotted blanks for filling in by hand, so it is inserted without
        // escaping.
        String leftHeader =
                "الرقم: ...........<br/>" +
                "التاريخ: ...........<br/>" +
                "المرفقات: ...........";

        // Trimmed here and escaped only at append time, so each value is escaped exactly once.
        String studentNameText = safe(studentName);
        String safText = safe(saf);
        String faselText = safe(fasel);

        String violationDegreeText = extractViolationDegree(degreeViolation);
        String violationText = extractViolationText(degreeViolation);

        // Procedure lines are joined with "\n". After escaping, each "\n" becomes a br tag, so one
        // printed line per procedure survives without letting markup through.
        String proceduresText = extractProceduresText(printText, actionText);

        // A blank or null principal name leaves a dotted line for a handwritten name; otherwise
        // the trimmed name is escaped.
        String principalDisplay = safe(principalName).isEmpty()
                ? "........................................"
                : escHtml(safe(principalName));

        StringBuilder sb = new StringBuilder();

        // The markup stays well-formed XML (XHTML namespace, self-closed meta, img and br) so the
        // renderer's XHTML parser accepts it.
        sb.append("<!DOCTYPE html>")
          .append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>")
          .append("<head>")
          .append("<meta charset='UTF-8'/>")
          .append("<style>")
          .append(buildAttendanceParentInvitationCss())
          .append("</style>")
          .append("</head>")
          .append("<body>")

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

          .append("<div class='title'>إشعار ولي أمر الطالب/ة</div>")

          .append("<div class='body'>")
          .append("<div class='salutation'>المكرم ولي أمر الطالب/ة:</div>")

          .append("<table class='studentCard'><tr>")
          .append("<td class='sectionCell'><span class='fieldValue'>")
          .append(escHtml(faselText))
          .append("</span></td>")
          .append("<td class='classCell'><span class='fieldValue'>")
          .append(escHtml(safText))
          .append("</span></td>")
          .append("<td class='studentNameCell'><span class='studentNameText'>")
          .append(escHtml(studentNameText))
          .append("</span></td>")
          .append("</tr></table>")

          .append("<div class='greeting'>السلام عليكم ورحمة الله وبركاته</div>")

          .append("<div class='letterBox'>")

          .append("<p>نشعركم بأن ابنكم/ابنتكم ارتكب/ت مخالفة سلوكية من الدرجة: ")
          .append(escHtml(violationDegreeText))
          .append("</p>")

          .append("<p>وهي: ")
          .append(escHtml(violationText))
          .append("</p>")

          .append("<p>وقد تقررت الإجراءات التالية حياله/ها وفق ما ورد في قواعد السلوك والمواظبة:</p>")

          .append("<p>")
          .append(escHtml(proceduresText).replace("\n", "<br/>"))
          .append("</p>")

          .append("<p>لذا يرجى منكم المتابعة والتعاون مع المدرسة بما يسهم في انضباط السلوك.</p>")

          .append("</div>")
          .append("</div>")

          .append("<div class='receive'>")
          .append("أقر أنا الطالب/ة:  <span class='line value'>")
          .append(escHtml(studentNameText))
          .append("</span><br/>")
          .append("باستلام أصل الخطاب لتسليمه لولي أمري.<br/>")
          .append("التوقيع: ........................................")
          .append("</div>")

          .append("<table class='signT'><tr>")
          .append("<td class='stamp'>الختم</td>")
          .append("<td class='sig'>قائد/ة المدرسة: <br/>الإسم: ")
          .append(principalDisplay)
          .append("<br/>التوقيع: .....................................</td>")
          .append("</tr></table>")

          .append("<div class='note'>ملاحظة: يسلم الطالب/ة الأصل وتحتفظ المدرسة بصورة منه بعد التوقيع.</div>")

          .append("</body></html>");

        return sb.toString();
    }

    private static String buildAttendanceParentInvitationCss()
    {
        return
                "@page{" +
                        "size:A4 portrait;" +
                        "margin:10mm 16mm 16mm 16mm;" +
                        "}" +
                        "*{box-sizing:border-box;}" +
                        "html,body{margin:0;padding:0;}" +
                        "body{" +
                        "margin:0;padding:0;background:#fff;color:#111;" +
                        "font-family:'Cairo',Arial,sans-serif;" +
                        "direction:rtl;" +
                        "}" +
                        ".headerTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;}" +
                        ".headerTable td{vertical-align:top;}" +
                        ".h-left{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}" +
                        ".h-center{text-align:center;width:34%;}" +
                        ".h-right{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}" +
                        ".logo{width:120px;height:auto;margin-top:2px;}" +
                        ".sep{margin:8px 0 12px;border-top:2px solid #b9c3cf;}" +

                        ".title{" +
                        "display:block;width:78%;margin:0 auto 0 auto;" +
                        "background:#1F4E79;color:#fff;text-align:center;" +
                        "font-size:16px;font-weight:800;padding:4mm 0;border-radius:8px;" +
                        "letter-spacing:.3px;" +
                        "}" +

                        ".body{font-size:15px;line-height:1.9;text-align:right;margin-top:9mm;}" +
                        ".salutation{font-size:15px;font-weight:400;color:#1f2937;margin-bottom:5mm;}" +

                        ".studentNameCell{width:58%;}" +
                        ".classCell{width:30%;border-right:1px solid #e5edf6;}" +
                        ".sectionCell{width:12%;}" +
                        ".studentCard{width:100%;border-collapse:separate;border-spacing:0;table-layout:fixed;margin:0 0 9mm 0;background:#ffffff;border:1px solid #d6e0ea;border-radius:10px;overflow:hidden;}" +
                        ".studentCard td{vertical-align:middle;border-left:1px solid #e8eef5;padding:4mm 5mm;background:#fcfdff;}.studentCard td:last-child{border-left:none;}" +
                        ".greeting{font-size:15px;font-weight:400;color:#111827;margin-bottom:4mm;}" +

                        ".letterBox{border-right:4px solid #1F4E79;background:#fbfdff;padding:4mm 6mm;margin-bottom:0;}" +
                        ".letterBox p{margin:0 0 4mm 0;font-size:15px;line-height:2.05;color:#1f2937;text-align:justify;}" +
                        ".letterBox p:last-child{margin-bottom:0;}" +

                        ".note{margin-top:10mm;font-size:13.5px;font-weight:800;color:#374151;text-align:center;}" +

                        ".signT{" +
                        "width:100%;margin-top:13mm;border-collapse:collapse;font-size:15px;direction:ltr;" +
                        "}" +
                        ".signT td{width:50%;vertical-align:top;padding:0 6mm;line-height:1.9;}" +
                        ".signT .sig{direction:rtl;text-align:right;}" +
                        ".signT .stamp{direction:rtl;text-align:left;padding-left:16mm;}" +

                        ".receive{margin-top:11mm;font-size:15px;line-height:1.8;border:1px solid #e5edf6;background:#fafafa;padding:4mm 5mm;}";
    }

    /**
     * Returns the text before the first " - ", trimmed. "2 - Late arrival" gives "2"; without a
     * separator the whole trimmed input comes back.
     */
    private static String extractViolationDegree(String degreeViolation)
    {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(0, idx)) : text;
    }

    /**
     * Returns the text after the first " - ", skipping the three separator characters. "2 - Late
     * arrival" gives "Late arrival"; without a separator it gives "".
     */
    private static String extractViolationText(String degreeViolation)
    {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(idx + 3)) : "";
    }

    /**
     * Blank or null print text falls back to the action text.
     */
    private static String extractProceduresText(String printText, String actionText)
    {
        String text = safe(printText);
        String action = safe(actionText);

        if (text.isEmpty())
        {
            return action;
        }

        // "\R" matches any line break, including "\n", "\r\n" and "\r", so text from different
        // platforms splits alike.
        String[] lines = text.split("\\R");
        List<String> values = new ArrayList<>();

        // Keep only the procedure lines: skip date, repeat count and "degree - violation" lines
        for (String line : lines)
        {
            String v = safe(line);
            if (v.isEmpty()) continue;
            if (v.startsWith("التاريخ:")) continue;
            if (v.startsWith("التكرار:")) continue;
            // Any line containing " - " is dropped, including a procedure line that happens to
            // contain that separator.
            if (v.contains(" - ")) continue;

            values.add(v);
        }

        // If every line was filtered out, the action text is used instead. For example, "التاريخ:
        // x\nتنبيه\n2 - y" leaves only "تنبيه".
        return values.isEmpty() ? action : String.join("\n", values);
    }

    /**
     * & must be replaced first; otherwise the & of entities added later would be escaped again, so
     * "<" would become "&amp;lt;". Null gives "".
     */
    private static String escHtml(String value)
    {
        if (value == null) return "";
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Turns null into "" and trims surrounding whitespace, so callers can use isEmpty for both
     * blank and missing input.
     */
    private static String safe(String s)
    {
        return s == null ? "" : s.trim();
    }

    /**
     * Throws FileNotFoundException when the resource is absent. The leading "/" makes the path
     * absolute from the classpath root.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix)
            throws IOException
    {
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath))
        {
            if (in == null)
            {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }

            File temp = Files.createTempFile(prefix, suffix).toFile();
            // Each render extracts a new temp font file; the renderer deletes it once the render
            // ends, and deleteOnExit covers any that could not be deleted then.
            temp.deleteOnExit();

            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // file; without it the copy would fail with FileAlreadyExistsException.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);

            return temp;
        }
    }

    /**
     * Reads the whole resource into memory and returns it as "data:<mime>;base64,<payload>", for
     * example "data:image/png;base64,...", so the image travels inside the HTML.
     */
    private static String resourceToDataUri(String resourcePath, String mimeType) throws IOException
    {
        try (InputStream in = ParentInvitationPdf.class.getResourceAsStream(resourcePath))
        {
            // A missing resource gives "" rather than an exception, which callers treat as having
            // no image.
            if (in == null) return "";

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;

            // read returns -1 only at end of stream, and each pass writes just the bytes actually
            // read, since the last chunk may be shorter than 4096.
            while ((read = in.read(chunk)) != -1)
            {
                buffer.write(chunk, 0, read);
            }

            byte[] bytes = buffer.toByteArray();
            return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(bytes);
        }
    }
}
