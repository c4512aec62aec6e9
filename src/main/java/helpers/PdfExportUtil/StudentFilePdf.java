/*
 * Builds one XHTML string for the student record and renders it to an A4 PDF with openhtmltopdf.
 * exportStudentFile drives every step: it escapes each data value through esc, inlines the logo
 * through resourceToDataUri, and copies both font files from the classpath into temporary files
 * for the renderer, deleting them once rendering ends. StudentFileExportData carries the header
 * fields and seven row lists, which are read by position in a fixed order that must match the
 * titles and headers arrays. Each StudentFileRow lists its values right to left, and the builder
 * writes columns in reverse because its tables are laid out left to right.
 */
package helpers.PdfExportUtil;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.outputdevice.helper.BaseRendererBuilder;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

/**
 * The student record "سجل الطالب الكامل" as an Arabic right-to-left A4 PDF, the twin of
 * StudentFileWord: official header, student row, seven counts and seven record sections.
 */
public final class StudentFilePdf {

    /**
     * Both fonts must exist on the classpath, or extractResourceToTempFile throws before outFile
     * is opened, so no partial output file is left behind.
     */
    private static final String FONT_REGULAR = "/fonts/Cairo-Regular.ttf";
    private static final String FONT_BOLD = "/fonts/Cairo-Bold.ttf";
    /**
     * Optional: when this resource is absent, the middle header cell shows text instead of the
     * image.
     */
    private static final String LOGO = "/images/moe.png";

    private StudentFilePdf() {
    }

    /** What both exports print; the seven lists are never null. */
    public static class StudentFileExportData {
        /**
         * A null in any of these four strings still prints, because esc turns null into an empty
         * cell.
         */
        public String schoolName = "";
        public String studentName = "";
        public String studentSaf = "";
        public String studentFasel = "";
        /**
         * The lists are final and created up front, so callers only add rows; each list's slot in
         * exportStudentFile's lists must match the same slot in titles and headers.
         */
        public final List<StudentFileRow> excusedAbsenceRows = new ArrayList<>();
        public final List<StudentFileRow> unexcusedAbsenceRows = new ArrayList<>();
        public final List<StudentFileRow> lateRows = new ArrayList<>();
        public final List<StudentFileRow> earlyExitRows = new ArrayList<>();
        public final List<StudentFileRow> attendanceActionRows = new ArrayList<>();
        public final List<StudentFileRow> behaviorRows = new ArrayList<>();
        public final List<StudentFileRow> behaviorActionRows = new ArrayList<>();
    }

    /** One table row; values[0] is the rightmost column. */
    public static class StudentFileRow {
        /**
         * This is a fixed-size list view over the constructor's array. A row shorter than its
         * section's header leaves the remaining cells blank, and values past the header's length
         * are not printed.
         */
        public final List<String> values;

        public StudentFileRow(String... values) {
            this.values = Arrays.asList(values);
        }
    }

    /**
     * Writes the whole record to outFile. It throws NullPointerException for a null file or data,
     * FileNotFoundException when a font resource is missing, and passes on any renderer or I/O
     * failure.
     */
    public static void exportStudentFile(File outFile, StudentFileExportData data) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");

        // This is only the initial capacity; the builder grows as rows are appended.
        StringBuilder sb = new StringBuilder(12000);
        // Data tables set direction:ltr so column order stays fixed, while each cell uses rtl
        // text. The paginate property and the table-header-group thead repeat column headers on
        // every page, and page-break-inside:avoid keeps each row whole.
        sb.append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'><head><meta charset='UTF-8'/><style>")
          .append("@page{size:A4 portrait;margin:10mm 16mm 16mm 16mm;}*{box-sizing:border-box;}")
          .append("body{margin:0;color:#111827;font-family:'Cairo',Arial,sans-serif;font-size:12px;direction:rtl;}")
          .append(".headerTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;}.headerTable td{vertical-align:top;}")
          .append(".h-side{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}.h-center{text-align:center;width:34%;}")
          .append(".logo{width:120px;height:auto;margin-top:2px;}.sep{margin:8px 0 12px;border-top:2px solid #b9c3cf;}")
          .append(".title{text-align:center;font-size:16px;font-weight:700;margin:0 0 10px;}")
          .append("table.t{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;margin-bottom:10px;-fs-table-paginate:paginate;}")
          .append(".t thead{display:table-header-group;}.t tr{page-break-inside:avoid;}")
          .append(".t td,.t th{border:1px solid #d0d7e2;padding:6px;text-align:center;direction:rtl;font-weight:400;}")
          .append(".t th,.t .label{background:#eef6ff;}.count{font-size:15pt;font-weight:700;color:#1f4e79;}.sumTitle{color:#334155;}")
          .append(".section{background:#1f4e79;color:#fff;font-size:12pt;text-align:center;padding:5px;margin-top:6px;}")
          .append(".empty{color:#64748b;}")
          .append("</style></head><body>");

        // The logo is inlined as a data URI, so the renderer, which gets a null base URI, needs no
        // external file to show it.
        String logo = resourceToDataUri(LOGO);
        // In the ltr header table, the blank reference, date and attachments lines land at the
        // left and the ministry block with the school name lands at the right.
        sb.append("<table class='headerTable'><tr>")
          .append("<td class='h-side'>الرقم: ...........<br/>التاريخ: ...........<br/>المرفقات: ...........</td>")
          .append("<td class='h-center'>")
          .append(logo.isEmpty() ? "وزارة التعليم" : "<img class='logo' src='" + logo + "' alt='' />")
          .append("</td>")
          .append("<td class='h-side'>المملكة العربية السعودية<br/>وزارة التعليم<br/>").append(esc(data.schoolName)).append("</td>")
          .append("</tr></table><div class='sep'></div>");
        sb.append("<div class='title'>سجل الطالب الكامل</div>");

        // Tables run left-to-right, so cells are written last-first to put the first at the right.
        sb.append("<table class='t'><tr>")
          .append("<td>").append(esc(data.studentFasel)).append("</td><td class='label'>الفصل</td>")
          .append("<td>").append(esc(data.studentSaf)).append("</td><td class='label'>الصف</td>")
          .append("<td>").append(esc(data.studentName)).append("</td><td class='label'>اسم الطالب/ة</td>")
          .append("</tr></table>");

        // The titles array, the lists and the headers array are indexed together: slot s gives a
        // section's title, its rows and its columns. A new section must be added to all three at
        // the same index.
        String[] titles = {"غياب بعذر", "غياب بدون عذر", "متأخر", "خروج مبكر", "إجراءات الغياب", "المخالفات", "إجراءات المخالفات"};
        List<List<StudentFileRow>> lists = List.of(data.excusedAbsenceRows, data.unexcusedAbsenceRows, data.lateRows,
                data.earlyExitRows, data.attendanceActionRows, data.behaviorRows, data.behaviorActionRows);
        // The four attendance sections share three columns, so values[0] of their rows is the
        // status, [1] the day and [2] the date.
        String[] dayHeaders = {"الحالة", "اليوم", "التاريخ"};
        String[][] headers = {dayHeaders, dayHeaders, dayHeaders, dayHeaders,
                {"نوع الغياب", "المدة", "الإجراء", "اليوم", "التاريخ"},
                {"الدرجة - نوع المخالفة", "التكرار", "اليوم", "التاريخ"},
                {"الدرجة - نوع المخالفة", "التكرار", "الإجراء", "اليوم", "التاريخ"}};

        // The summary row loops from the last index, which puts section 0's count at the right
        // edge. For example, with 2 excused absences and 5 behaviour rows, the rightmost cell
        // reads 2 and the seventh cell from the right reads 5.
        sb.append("<table class='t'><tr>");
        for (int i = titles.length - 1; i >= 0; i--) {
            sb.append("<td><div class='count'>").append(lists.get(i).size()).append("</div><div class='sumTitle'>")
              .append(titles[i]).append("</div></td>");
        }
        sb.append("</tr></table>");

        for (int s = 0; s < titles.length; s++) {
            String[] h = headers[s];
            sb.append("<div class='section'>").append(titles[s]).append("</div><table class='t'><thead><tr>");
            for (int c = h.length - 1; c >= 0; c--) {
                sb.append("<th>").append(h[c]).append("</th>");
            }
            sb.append("</tr></thead><tbody>");
            // An empty list still gets its titled table, with one cell spanning all h.length
            // columns.
            if (lists.get(s).isEmpty()) {
                sb.append("<tr><td class='empty' colspan='").append(h.length).append("'>لا توجد سجلات</td></tr>");
            }
            for (StudentFileRow row : lists.get(s)) {
                sb.append("<tr>");
                for (int c = h.length - 1; c >= 0; c--) {
                    // A null row prints as blank cells. In a 3-column section, the row ("a","b")
                    // prints '', b, a from left to right, so "a" sits in the rightmost column.
                    sb.append("<td>").append(row == null || c >= row.values.size() ? "" : esc(row.values.get(c))).append("</td>");
                }
                sb.append("</tr>");
            }
            sb.append("</tbody></table>");
        }
        sb.append("</body></html>");

        // Fonts are registered by file, so the classpath copies are written out first. Both are
        // deleted in finally, whether rendering succeeds or fails.
        File regular = extractResourceToTempFile(FONT_REGULAR);
        File bold = extractResourceToTempFile(FONT_BOLD);
        try (OutputStream os = new FileOutputStream(outFile)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            // Weights 400 and 700 under the family name Cairo match the CSS: ordinary cells use
            // 400, while .title and .count ask for 700. The final true asks the library to subset
            // the font.
            builder.useFont(regular, "Cairo", 400, BaseRendererBuilder.FontStyle.NORMAL, true);
            builder.useFont(bold, "Cairo", 700, BaseRendererBuilder.FontStyle.NORMAL, true);
            // The ICU splitter and reorderer order bidirectional runs, so Arabic text mixed with
            // digits or Latin letters is laid out right to left.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            // The base URI is null because nothing in the document refers to an outside file.
            builder.withHtmlContent(sb.toString(), null);
            builder.toStream(os);
            builder.run();
        } finally {
            // The results of delete are ignored; deleteOnExit, set when each file was created,
            // gives the files a second chance to be removed.
            regular.delete();
            bold.delete();
        }
    }

    /** "" when the image is missing, and the header then shows the ministry's name. */
    private static String resourceToDataUri(String path) {
        try (InputStream is = StudentFilePdf.class.getResourceAsStream(path)) {
            // A null stream means the resource is absent. That case and a read error both return
            // "".
            return is == null ? "" : "data:image/png;base64," + Base64.getEncoder().encodeToString(is.readAllBytes());
        } catch (IOException ex) {
            return "";
        }
    }

    /**
     * Copies a classpath resource into a new temporary .ttf file and returns it; the caller owns
     * the file and deletes it. It throws FileNotFoundException when the resource is absent.
     */
    private static File extractResourceToTempFile(String path) throws IOException {
        try (InputStream is = StudentFilePdf.class.getResourceAsStream(path)) {
            if (is == null) {
                throw new FileNotFoundException("Resource not found: " + path);
            }
            File temp = File.createTempFile("cairo", ".ttf");
            temp.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file.
            Files.copy(is, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    /**
     * Trims the value, maps null to "", and escapes the five XML-special characters. "&" is
     * replaced first so the entities added afterwards are not escaped twice; for example, " A<B "
     * becomes A&lt;B.
     */
    private static String esc(String s) {
        return (s == null ? "" : s.trim()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
