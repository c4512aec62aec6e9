/*
 * Produces a landscape A4 PDF weekly absence sheet for one class: a header with the school name
 * and title, a row of class details, and a grid with seven blank period cells for each of five
 * days beside every student's name. exportWeeklyAbsenceReport is the entry point: buildXhtml
 * assembles the whole page as one XHTML string with inline CSS, and renderHtmlToStream lays it out
 * with openhtmltopdf. Bundled Cairo fonts are copied to temp files for each render and deleted
 * afterwards. Every value taken from the data object passes through esc, and the semester and
 * period names are shortened first.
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

public final class WeeklyAbsencePdf {

    private WeeklyAbsencePdf() {}

    /**
     * Both null checks run before the FileOutputStream is opened, so a null argument throws
     * without creating or truncating outFile; try-with-resources closes the stream even if
     * rendering throws.
     */
    public static void exportWeeklyAbsenceReport(File outFile, WeeklyAbsenceExportData data) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");

        String xhtml = buildXhtml(data);
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderHtmlToStream(os, xhtml);
            os.flush();
        }
    }

    /**
     * Both files are registered under the one family name "Cairo", which the body font-family in
     * css() lists first.
     */
    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        // Each export copies both fonts to new temp files. They are removed once rendering ends.
        File regular = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "cairo-regular", ".ttf");
        File bold = extractResourceToTempFile("/fonts/Cairo-Bold.ttf", "cairo-bold", ".ttf");

        try {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.useFont(regular, "Cairo");
            builder.useFont(bold, "Cairo");
            // The ICU bidi splitter and reorderer let Arabic right-to-left runs mixed with digits
            // and Latin text be laid out in the correct visual order.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

            // The base URI is null, so relative URLs cannot be resolved; the markup needs none,
            // since the CSS is inline and the fonts are registered directly.
            builder.withHtmlContent(xhtml, null);
            builder.toStream(os);
            builder.run();
        } finally {
            // Deletion runs in finally, so the temp fonts are removed whether rendering succeeds
            // or throws.
            Files.deleteIfExists(regular.toPath());
            Files.deleteIfExists(bold.toPath());
        }
    }

    private static String buildXhtml(WeeklyAbsenceExportData data) {
        StringBuilder sb = new StringBuilder(28000);
        // The pageRepeatHeader div is taken out of the flow by position:running and shown in
        // @top-center on every page except the first, where @page:first sets content:none. That is
        // why the header and details row are also written inline below for page one.
        sb.append("<!DOCTYPE html>")
          .append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>")
          .append("<head><meta charset='UTF-8'/><style>")
          .append(css())
          .append("</style></head><body>");

        // Running repeated header (prevents overlap by reserving top margin)
        sb.append("<div class='pageRepeatHeader'>")
          .append("<table class='topHeader'><tr>")
          .append("<td class='blankBox'>&#160;</td>")
          .append("<td class='titleBox'>")
          .append("<div class='mainTitle'>سجل المتابعة الأسبوعي للغياب</div>")
          .append("</td>")
          .append("<td class='schoolBox'>").append(esc(data.schoolName)).append("</td>")
          .append("</tr></table>")
          .append("<table class='meta'><tr>")
          .append("<td><b>التاريخ:</b> <span class='metaValue'>&#160;&#160;&#160;&#160;&#160; / &#160;&#160;&#160;&#160;&#160; / ").append(esc(data.hijriYear)).append(" هـ</span></td>")
          .append("<td><b>الفصل:</b> <span class='metaValue'>").append(esc(data.faselNumber)).append("</span></td>")
          .append("<td><b>الصف:</b> <span class='metaValue'>").append(esc(data.safName)).append("</span></td>")
          .append("<td><b>الفترة:</b> <span class='metaValue'>").append(esc(shortPeriodName(data.periodName))).append("</span></td>")
          .append("<td><b>الفصل الدراسي:</b> <span class='metaValue'>").append(esc(shortSemesterName(data.semesterName))).append("</span></td>")
          .append("</tr></table>")
          .append("</div>");

        // First page header
        sb.append("<table class='topHeader'><tr>")
          .append("<td class='blankBox'>&#160;</td>")
          .append("<td class='titleBox'>")
          .append("<div class='mainTitle'>سجل المتابعة الأسبوعي للغياب</div>")
          .append("</td>")
          .append("<td class='schoolBox'>").append(esc(data.schoolName)).append("</td>")
          .append("</tr></table>");

        // The date shows blank day and month slots to fill by hand; only the Hijri year comes from
        // the data.
        sb.append("<table class='meta'><tr>")
          .append("<td><b>التاريخ:</b> <span class='metaValue'>&#160;&#160;&#160;&#160;&#160; / &#160;&#160;&#160;&#160;&#160; / ").append(esc(data.hijriYear)).append(" هـ</span></td>")
          .append("<td><b>الفصل:</b> <span class='metaValue'>").append(esc(data.faselNumber)).append("</span></td>")
          .append("<td><b>الصف:</b> <span class='metaValue'>").append(esc(data.safName)).append("</span></td>")
          .append("<td><b>الفترة:</b> <span class='metaValue'>").append(esc(shortPeriodName(data.periodName))).append("</span></td>")
          .append("<td><b>الفصل الدراسي:</b> <span class='metaValue'>").append(esc(shortSemesterName(data.semesterName))).append("</span></td>")
          .append("</tr></table>");

        // The thead is repeated on each page through display:table-header-group and
        // -fs-table-paginate, and rows are kept whole by page-break-inside:avoid.
        sb.append("<table class='attendanceTable'>").append("<thead>");

        // The table itself is direction ltr, so the first cell is leftmost. Listing the days from
        // Thursday back to Sunday puts Sunday on the right, next to the name column, which is
        // written last.
        String[] days = {"الخميس", "الأربعاء", "الثلاثاء", "الاثنين", "الأحد"};

        sb.append("<tr class='daysRow'>");
        for (String day : days) {
            // colspan 7 keeps each day label over exactly its seven period columns.
            sb.append("<th class='dayHead' colspan='7'>").append(day).append("</th>");
        }
        // Instead of rowspan, the name and number headers are split over two rows: the top cell is
        // blank with no bottom border and the lower one carries the label with no top border, so
        // together they look like one cell.
        sb.append("<th class='nameCol nameHeadTop'>&#160;</th>")
          .append("<th class='numCol numHeadTop'>&#160;</th>")
          .append("</tr>");

        sb.append("<tr class='periodsRow'>");
        // Periods run from 7 down to 1 so that period 1 of each day sits at the right, which fits
        // right-to-left reading; the loops emit 5 × 7 = 35 header cells.
        for (int day = 0; day < 5; day++) {
            for (int period = 7; period >= 1; period--) {
                sb.append("<th class='periodHead'>").append(period).append("</th>");
            }
        }
        sb.append("<th class='nameCol nameHeadBottom'>اسم الطالب/ة</th>")
          .append("<th class='numCol numHeadBottom'>م</th>");
        sb.append("</tr></thead><tbody>");

        // Numbering starts at 1 and follows list order; an empty student list yields only the
        // header rows.
        int index = 1;
        for (String student : data.students) {
            sb.append("<tr>");
            // The 35 cells must match the 35 period headers so columns align and the thick
            // nth-child(7/14/21/28/35) borders fall on day boundaries.
            for (int i = 0; i < 35; i++) {
                sb.append("<td class='markCell'>&#160;</td>");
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
     * Returns just the ordinal when one is present, e.g. "الفصل الدراسي الأول" → "الأول"; null
     * gives "" and any other text comes back trimmed.
     */
    private static String shortSemesterName(String value) {
        if (value == null) return "";
        String v = value.trim();
        if (v.contains("الأول")) return "الأول";
        if (v.contains("الثاني")) return "الثاني";
        return v;
    }

    /**
     * The "1" test runs first, so any value containing the digit 1, such as "12", gives "1";
     * "الفترة الثانية" gives "2".
     */
    private static String shortPeriodName(String value) {
        if (value == null) return "";
        String v = value.trim();
        if (v.contains("1") || v.contains("الأولى")) return "1";
        if (v.contains("2") || v.contains("الثانية")) return "2";
        return v;
    }

    /**
     * Column widths add up to 35 × 2.085% + 22.8% + 4.2% = 99.975% of the fixed-layout table. The
     * nth-child rules thicken the right border of every seventh cell, which ends each day group,
     * the 35th also separating the grid from the name column.
     */
    private static String css() {
        return "@page{"
                + "size:A4 landscape;"
                // top margin leaves room for the running header on later pages
                + "margin:20mm 7mm 7mm 7mm;"
                + "@top-center{content:element(pageRepeatHeader);}"
                + "}"
                // no repeated header on the first page
                + "@page:first{margin:7mm 7mm 7mm 7mm;@top-center{content:none;}}"
                + "*{box-sizing:border-box;}"
                + "html,body{margin:0;padding:0;}"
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
                + ".attendanceTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;border:1px solid #333;-fs-table-paginate:paginate;}"
                + ".attendanceTable thead{display:table-header-group;}"
                + ".attendanceTable th,.attendanceTable td{border:0.55px solid #555;text-align:center;vertical-align:middle;padding:0;}"
                + ".attendanceTable tr > *:nth-child(7),.attendanceTable tr > *:nth-child(14),.attendanceTable tr > *:nth-child(21),"
                + ".attendanceTable tr > *:nth-child(28),.attendanceTable tr > *:nth-child(35){border-right:1.2px solid #222!important;}"
                + ".attendanceTable th{font-weight:600;background:#f5f5f5;color:#111;}"
                + ".daysRow th{height:5.8mm;font-size:10px;direction:rtl;}"
                + ".periodsRow th{height:4.6mm;font-size:10px;direction:ltr;}"
                + ".attendanceTable tbody td{height:4mm;font-size:10px;line-height:1.1;}"
                + ".attendanceTable tr{page-break-inside:avoid;}"
                + ".numCol{width:4.2%;font-weight:600;direction:rtl;}"
                + ".nameCol{width:22.8%;text-align:right!important;padding-right:1.2mm!important;font-weight:600;white-space:nowrap;direction:rtl;}"
                + ".attendanceTable tbody .nameCol{font-weight:400;overflow:hidden;}"
                + ".attendanceTable tbody .numCol{font-weight:400;}"
                + ".markCell{width:2.085%;}"
                + ".periodHead{width:2.085%;font-weight:600;}"
                + ".dayHead{font-size:10px!important;}"
                + ".nameHeadTop,.numHeadTop{border-bottom:0!important;}"
                + ".nameHeadBottom,.numHeadBottom{border-top:0!important;font-weight:600!important;vertical-align:middle!important;}"
                + ".nameHeadBottom{text-align:right!important;padding-right:1.2mm!important;font-size:10px!important;direction:rtl!important;}"
                + ".numHeadBottom{text-align:center!important;font-size:10px!important;direction:rtl!important;}";
    }

    /**
     * The leading slash resolves the path from the classpath root, and a missing resource throws
     * FileNotFoundException. deleteOnExit is a second cleanup behind the explicit delete.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream in = WeeklyAbsencePdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            File temp = Files.createTempFile(prefix, suffix).toFile();
            temp.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the file, and
            // Files.copy would otherwise throw FileAlreadyExistsException.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    /**
     * Null gives "". The ampersand is replaced first so that entities added by the later
     * replacements are not escaped again, e.g. "A&B<C" → "A&amp;B&lt;C".
     */
    private static String esc(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Mutable holder filled by the caller before export. The string fields default to "", so unset
     * ones print as blank; students is a final reference to a mutable list, and names are added in
     * the order they should appear.
     */
    public static final class WeeklyAbsenceExportData {
        public String schoolName = "";
        public String hijriYear = "";
        public String semesterName = "";
        public String periodName = "";
        public String safName = "";
        public String faselNumber = "";
        public final List<String> students = new ArrayList<>();
    }
}
