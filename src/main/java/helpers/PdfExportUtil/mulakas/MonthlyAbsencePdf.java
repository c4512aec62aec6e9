/*
 * Builds a printable monthly absence register as a PDF: a landscape A4 sheet with a title row, a
 * row of class details and a grid of 20 empty mark cells for each student.
 * exportMonthlyAbsenceReport turns a MonthlyAbsenceExportData into one XHTML string through
 * buildXhtml. renderHtmlToStream then passes that string to the openhtmltopdf renderer, along with
 * Cairo fonts copied from the classpath into temporary files. Text values pass through esc before
 * they go into the markup, and the period and semester names are shortened first. Page margins,
 * the running header on later pages and the header rows repeated on each page all come from the
 * CSS returned by css().
 */
package helpers.PdfExportUtil.mulakas;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Static utility with no instances; all state lives in the data object passed to each export call.
 */
public final class MonthlyAbsencePdf {

    private MonthlyAbsencePdf() {
    }

    /**
     * Plain mutable holder filled by the caller before export. Every text field starts as an empty
     * string, and students starts as an empty list that the caller adds to. Each list entry
     * becomes one table row, numbered by its position.
     */
    public static final class MonthlyAbsenceExportData {
        public String schoolName;
        public String hijriYear;
        public String semesterName;
        public String periodName;
        public String safName;
        public String faselNumber;
        public final List<String> students = new ArrayList<>();

        public MonthlyAbsenceExportData() {
            this.schoolName = "";
            this.hijriYear = "";
            this.semesterName = "";
            this.periodName = "";
            this.safName = "";
            this.faselNumber = "";
        }
    }

    /**
     * Both arguments are checked up front and throw NullPointerException with the given message.
     * The XHTML is built before the output file is opened, so an error while building never
     * creates or truncates the file. Font extraction and rendering run after it is opened, so a
     * failure there can leave an empty or partial file behind.
     */
    public static void exportMonthlyAbsenceReport(File outFile, MonthlyAbsenceExportData data) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");

        String xhtml = buildXhtml(data);

        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderHtmlToStream(os, xhtml);
            os.flush();
        }
    }

    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        // A new pair of temp font files is written on every export and deleted once it is
        // rendered. Both are registered under the family name 'Cairo', which the CSS font-family
        // refers to.
        File regular = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "cairo-regular", ".ttf");
        File bold = extractResourceToTempFile("/fonts/Cairo-Bold.ttf", "cairo-bold", ".ttf");

        try {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.useFont(regular, "Cairo");
            builder.useFont(bold, "Cairo");
            // The ICU bidi splitter and reorderer let the renderer lay out right-to-left Arabic
            // text mixed with left-to-right runs such as digits.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            // No base URI is given, and the markup uses no external resources; the styles are
            // inlined and the fonts are registered above.
            builder.withHtmlContent(xhtml, null);
            builder.toStream(os);
            builder.run();
        } finally {
            regular.delete();
            bold.delete();
        }
    }

    private static String buildXhtml(MonthlyAbsenceExportData data) {
        StringBuilder sb = new StringBuilder(28000);
        // The body holds three parts in order: the running-header block, then the first-page title
        // and meta tables, then the attendance table. The running-header block must come first so
        // it is taken out of the flow and placed in the top margin of later pages.
        sb.append("<!DOCTYPE html>")
                .append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>")
                .append("<head><meta charset='UTF-8'/><style>")
                .append(css())
                .append("</style></head><body>");

        // عنوان يتكرر أعلى الصفحات التالية للأولى (Running Header)
        sb.append("<div class='pageRepeatHeader'>")
                .append("<table class='topHeader'><tr>")
                .append("<td class='blankBox'>&#160;</td>")
                .append("<td class='titleBox'>")
                .append("<div class='mainTitle'>سجل المتابعة الشهري للغياب</div>")
                .append("</td>")
                .append("<td class='schoolBox'>").append(esc(data.schoolName)).append("</td>")
                .append("</tr></table>")
                .append("<table class='meta'><tr>")
                .append("<td><b>التاريخ:</b> <span class='metaValue'>&#160;&#160;&#160;&#160;&#160; / &#160;&#160;&#160;&#160;&#160; / ")
                .append(esc(data.hijriYear)).append(" هـ</span></td>")
                .append("<td><b>الفصل:</b> <span class='metaValue'>").append(esc(data.faselNumber)).append("</span></td>")
                .append("<td><b>الصف:</b> <span class='metaValue'>").append(esc(data.safName)).append("</span></td>")
                .append("<td><b>الفترة:</b> <span class='metaValue'>").append(esc(shortPeriodName(data.periodName))).append("</span></td>")
                .append("<td><b>الفصل الدراسي:</b> <span class='metaValue'>").append(esc(shortSemesterName(data.semesterName))).append("</span></td>")
                .append("</tr></table>")
                .append("</div>");

        // عنوان الصفحة الأولى
        sb.append("<table class='topHeader'><tr>")
                .append("<td class='blankBox'>&#160;</td>")
                .append("<td class='titleBox'>")
                .append("<div class='mainTitle'>سجل المتابعة الشهري للغياب</div>")
                .append("</td>")
                .append("<td class='schoolBox'>").append(esc(data.schoolName)).append("</td>")
                .append("</tr></table>");

        // This meta row repeats the one inside the running header. Any change to the shown fields
        // has to be made in both places, or the first page and later pages will differ. The day
        // and month in the date cell are left as blank spaces for hand-writing, and only the year
        // is filled in.
        sb.append("<table class='meta'><tr>")
                .append("<td><b>التاريخ:</b> <span class='metaValue'>&#160;&#160;&#160;&#160;&#160; / &#160;&#160;&#160;&#160;&#160; / ")
                .append(esc(data.hijriYear)).append(" هـ</span></td>")
                .append("<td><b>الفصل:</b> <span class='metaValue'>").append(esc(data.faselNumber)).append("</span></td>")
                .append("<td><b>الصف:</b> <span class='metaValue'>").append(esc(data.safName)).append("</span></td>")
                .append("<td><b>الفترة:</b> <span class='metaValue'>").append(esc(shortPeriodName(data.periodName))).append("</span></td>")
                .append("<td><b>الفصل الدراسي:</b> <span class='metaValue'>").append(esc(shortSemesterName(data.semesterName))).append("</span></td>")
                .append("</tr></table>");

        // The table is laid out left-to-right in the CSS, so the name and number columns emitted
        // last appear at the right edge. That places them at the reading start of the Arabic
        // layout.
        sb.append("<table class='attendanceTable monthlyTable'>")
                .append("<thead>");

        // The weekdays are listed Thursday first so that, in the left-to-right table, Sunday sits
        // next to the name column and each week reads right to left from Sunday to Thursday.
        String[] days = {
                "الخميس",
                "الأربعاء",
                "الثلاثاء",
                "الاثنين",
                "الأحد"
        };

        // Four week cells with colspan 5 span 20 columns, and with the name and number cells the
        // row has 22 columns, matching every body row. The parentheses are left blank so a week
        // label can be written by hand.
        sb.append("<tr class='daysRow weeksRow'>");
        for (int week = 0; week < 4; week++) {
            sb.append("<th class='dayHead weekHead' colspan='5'>الأسبوع (&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;)</th>");
        }
        sb.append("<th class='nameCol nameHeadTop'>&#160;</th>")
                .append("<th class='numCol numHeadTop'>&#160;</th>")
                .append("</tr>");

        // Second header row: 4 weeks × 5 days = 20 day headers, one above each mark column. The
        // name and number headers here pair with the blank cells of the row above, whose bottom
        // borders the CSS removes.
        sb.append("<tr class='periodsRow monthlyDaysRow'>");
        for (int week = 0; week < 4; week++) {
            for (String day : days) {
                sb.append("<th class='periodHead monthlyDayHead'>").append(day).append("</th>");
            }
        }
        sb.append("<th class='nameCol nameHeadBottom'>اسم الطالب/ة</th>")
                .append("<th class='numCol numHeadBottom'>م</th>");
        sb.append("</tr>")
                .append("</thead><tbody>");

        // Numbering starts at 1 and follows list order. Duplicate or empty names still get their
        // own row and number.
        int index = 1;
        for (String student : data.students) {
            sb.append("<tr>");
            // 20 must stay equal to the 4 weeks times the 5 days in the header loops, and to the
            // four heavy-border positions in the CSS. Otherwise the columns shift out of line with
            // their headers.
            for (int i = 0; i < 20; i++) {
                sb.append("<td class='markCell monthlyMarkCell'>&#160;</td>");
            }
            sb.append("<td class='nameCol'>").append(esc(student)).append("</td>")
                    .append("<td class='numCol'>").append(index++).append("</td>");
            sb.append("</tr>");
        }

        sb.append("</tbody></table>")
                .append("</body></html>");

        return sb.toString();
    }

    /**
     * A value that contains both ordinals returns the first-listed one, because that test runs
     * first. A value matching neither is returned trimmed.
     */
    private static String shortSemesterName(String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim();
        if (v.contains("الأول")) {
            return "الأول";
        }
        if (v.contains("الثاني")) {
            return "الثاني";
        }
        return v;
    }

    /**
     * The digit tests run in order, so any value containing "1" returns "1" before "2" is checked.
     * For example "12" gives "1", and "Period 2" gives "2".
     */
    private static String shortPeriodName(String value) {
        if (value == null) {
            return "";
        }
        String v = value.trim();
        if (v.contains("1") || v.contains("الأولى")) {
            return "1";
        }
        if (v.contains("2") || v.contains("الثانية")) {
            return "2";
        }
        return v;
    }

    private static String css() {
        // Later pages get a 20 mm top margin that holds the running header through @top-center,
        // while the first page uses 7 mm and content:none because its own title tables are already
        // in the body flow.
        return "@page{size:A4 landscape;margin:20mm 7mm 7mm 7mm;"
                + "@top-center{content:element(pageRepeatHeader);}}"
                + "@page:first{margin:7mm 7mm 7mm 7mm;@top-center{content:none;}}"
                + "*{box-sizing:border-box;}html,body{margin:0;padding:0;}"
                + ".pageRepeatHeader{position:running(pageRepeatHeader);width:100%;}"
                + "body{font-family:'Cairo',Arial,sans-serif;color:#111;background:#fff;direction:rtl;font-size:7px;}"
                + ".topHeader{width:100%;border-collapse:collapse;table-layout:fixed;margin:0 0 1.8mm 0;direction:ltr;}"
                + ".topHeader td{border:0;vertical-align:middle;}"
                + ".schoolBox{width:30%;text-align:right;font-size:11px;font-weight:600;line-height:1.2;white-space:nowrap;direction:rtl;}"
                + ".titleBox{width:40%;text-align:center;vertical-align:middle;direction:rtl;}"
                + ".blankBox{width:30%;}"
                + ".mainTitle{font-size:11px;font-weight:600;white-space:nowrap;}"

                + ".meta{width:75%;border-collapse:collapse;table-layout:auto;margin:0 auto 2mm auto;direction:ltr;}"
                + ".meta td{border:0;text-align:center;font-size:11px;padding:0.7mm 0.4mm;white-space:nowrap;direction:rtl;}"
                + ".meta b{font-weight:600;}"
                + ".metaValue{font-size:11px;font-weight:600;}"

                + ".attendanceTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;"
                + "border:1px solid #333;-fs-table-paginate:paginate;}"
                + ".attendanceTable thead{display:table-header-group;}"
                + ".attendanceTable th,.attendanceTable td{border:0.55px solid #555;text-align:center;vertical-align:middle;padding:0;}"
                + ".attendanceTable tr > *:nth-child(5),"
                + ".attendanceTable tr > *:nth-child(10),"
                + ".attendanceTable tr > *:nth-child(15),"
                + ".attendanceTable tr > *:nth-child(20){border-right:1.2px solid #222!important;}"
                + ".attendanceTable th{font-weight:600;background:#f5f5f5;color:#111;}"
                + ".daysRow th{height:5.8mm;font-size:10px;direction:rtl;}"
                + ".periodsRow th{height:4.6mm;font-size:10px;direction:ltr;}"
                + ".attendanceTable tbody td{height:4mm;font-size:10px;line-height:1.1;}"
                + ".attendanceTable tr{page-break-inside:avoid;}"

                + ".numCol{width:4.2%;font-weight:600;direction:rtl;}"
                + ".nameCol{width:22.8%;text-align:right!important;padding-right:1.2mm!important;font-weight:600;white-space:nowrap;direction:rtl;}"
                + ".attendanceTable tbody .nameCol{font-weight:400;overflow:hidden;}"
                + ".attendanceTable tbody .numCol{font-weight:400;}"
                + ".markCell{width:3.65%;}"
                + ".periodHead{width:3.65%;font-weight:600;}"
                + ".dayHead{font-size:10px!important;}"
                + ".weekHead{font-size:10px!important;}"
                + ".monthlyDayHead{font-size:10px!important;direction:rtl!important;}"
                + ".nameHeadTop,.numHeadTop{border-bottom:0!important;}"
                + ".nameHeadBottom,.numHeadBottom{border-top:0!important;font-weight:600!important;vertical-align:middle!important;}"
                + ".nameHeadBottom{text-align:right!important;padding-right:1.2mm!important;font-size:10px!important;direction:rtl!important;}"
                + ".numHeadBottom{text-align:center!important;font-size:10px!important;direction:rtl!important;}";
    }

    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        // The leading slash resolves the path from the classpath root rather than relative to this
        // class's package. A missing resource is reported as FileNotFoundException instead of a
        // null stream.
        try (InputStream in = MonthlyAbsencePdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            // createTempFile already creates an empty file, so the copy needs REPLACE_EXISTING;
            // without it Files.copy would fail because the target exists. deleteOnExit is a
            // fallback if the caller's own delete does not run.
            File temp = Files.createTempFile(prefix, suffix).toFile();
            temp.deleteOnExit();
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    private static String esc(String value) {
        if (value == null) {
            return "";
        }
        // The ampersand must be replaced first. Otherwise the entities added by the later
        // replacements would be escaped again, so "<" would become "&amp;lt;". A null value
        // becomes an empty string.
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
