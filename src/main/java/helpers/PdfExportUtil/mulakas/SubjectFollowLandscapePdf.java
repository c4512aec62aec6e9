/*
 * Produces an A4 landscape follow-up sheet as a PDF file, with one row of blank mark boxes for
 * each student. exportSubjectFollowReport first calls buildXhtml, which builds the whole XHTML
 * page with inline CSS. It fills the page from a SubjectFollowExportData holder and from a
 * principal name read out of SQLite. renderHtmlToStream then passes that string to openhtmltopdf,
 * using Cairo fonts copied from the classpath into temporary files. All members are static and
 * hold no state between calls, and data values go through esc before they are placed in the
 * markup.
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
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import main.SqliteConnection;

public final class SubjectFollowLandscapePdf {

    private SubjectFollowLandscapePdf() {
    }

    /**
     * The markup is built in full before the output file is opened, so the file is only created or
     * truncated once the XHTML string exists.
     */
    public static void exportSubjectFollowReport(File outFile, SubjectFollowExportData data) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");

        String xhtml = buildXhtml(data);

        // Try-with-resources closes the stream even when rendering throws, and the exception then
        // reaches the caller.
        try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            renderHtmlToStream(os, xhtml);
            os.flush();
        }
    }

    private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
        // Both fonts are copied to new temp files on every export and deleted once rendering ends.
        File regular = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "cairo-regular", ".ttf");
        File bold = extractResourceToTempFile("/fonts/Cairo-Bold.ttf", "cairo-bold", ".ttf");

        try {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            builder.useFont(regular, "Cairo");
            builder.useFont(bold, "Cairo");
            // The ICU splitter and reorderer break mixed Arabic and Latin or digit text into
            // direction runs and put them in visual order, so right-to-left text is laid out as it
            // should read.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            // The base URI is null because nothing in the page is loaded by relative path: the CSS
            // is inline and the fonts are registered directly.
            builder.withHtmlContent(xhtml, null);
            builder.toStream(os);
            builder.run();
        } finally {
            regular.delete();
            bold.delete();
        }
    }

    private static String buildXhtml(SubjectFollowExportData data) {
        // 28000 is only an initial capacity to limit regrowth; longer class lists simply grow the
        // builder.
        StringBuilder sb = new StringBuilder(28000);

        // The database is queried on every build, and any failure yields an empty name rather than
        // an exception.
        String principalName = loadPrincipalName();

        // criteria and boxesPerCriterion are parallel arrays, giving 3+5+5+5+5 = 23 mark columns.
        // The header colspans and the cells in each body row both come from these arrays, so they
        // stay aligned; the nth-child border rules in css() assume these exact counts.
        String[] criteria = new String[] { "الاختبارات", "بحوث ومشروعات", "المهام الأدائية", "الواجبات", "المشاركة" };
        int[] boxesPerCriterion = new int[] { 3, 5, 5, 5, 5 };

        sb.append("<!DOCTYPE html>")
                .append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>")
                .append("<head><meta charset='UTF-8'/><style>")
                .append(css())
                .append("</style></head><body>");

        // CSS position:running moves this block into the @top-center box of every page.
        // @page:first sets that box to none, so page one shows the inline copy built below
        // instead. Both copies must be edited together.
        sb.append("<div class='pageRepeatHeader'>")
                .append("<table class='topHeader'><tr>")
                .append("<td class='blankBox'>قائد/ة المدرسة: ").append(esc(principalName)).append("</td>")
                .append("<td class='titleBox'>")
                .append("<div class='mainTitle'>كشف المتابعة لمادة: ................................</div>")
                .append("</td>")
                .append("<td class='schoolBox'>").append(esc(data.schoolName)).append("</td>")
                .append("</tr></table>")
                .append("<table class='meta'><tr>")
                .append("<td><b>العام:</b> <span class='metaValue'>").append(esc(data.hijriYear))
                .append(" هـ</span></td>")
                .append("<td><b>اسم المعلم/ة:</b> <span class='metaValue'>................................</span></td>")
                .append("<td><b>الفصل:</b> <span class='metaValue'>").append(esc(data.faselNumber))
                .append("</span></td>")
                .append("<td><b>الصف:</b> <span class='metaValue'>").append(esc(data.safName))
                .append("</span></td>")
                .append("<td><b>الفترة:</b> <span class='metaValue'>").append(esc(shortPeriodName(data.periodName)))
                .append("</span></td>")
                .append("<td><b>الفصل الدراسي:</b> <span class='metaValue'>")
                .append(esc(shortSemesterName(data.semesterName)))
                .append("</span></td>")
                .append("</tr></table>")
                .append("</div>");

        // This in-flow copy of the header appears only on the first page, whose top margin is 7mm
        // rather than the 20mm left for the running header.
        sb.append("<table class='topHeader'><tr>")
                .append("<td class='blankBox'>قائد/ة المدرسة: ").append(esc(principalName)).append("</td>")
                .append("<td class='titleBox'>")
                .append("<div class='mainTitle'>كشف المتابعة لمادة: ................................</div>")
                .append("</td>")
                .append("<td class='schoolBox'>").append(esc(data.schoolName)).append("</td>")
                .append("</tr></table>");

        sb.append("<table class='meta'><tr>")
                .append("<td><b>العام:</b> <span class='metaValue'>").append(esc(data.hijriYear))
                .append(" هـ</span></td>")
                .append("<td><b>اسم المعلم/ة:</b> <span class='metaValue'>................................</span></td>")
                .append("<td><b>الفصل:</b> <span class='metaValue'>").append(esc(data.faselNumber))
                .append("</span></td>")
                .append("<td><b>الصف:</b> <span class='metaValue'>").append(esc(data.safName))
                .append("</span></td>")
                .append("<td><b>الفترة:</b> <span class='metaValue'>").append(esc(shortPeriodName(data.periodName)))
                .append("</span></td>")
                .append("<td><b>الفصل الدراسي:</b> <span class='metaValue'>")
                .append(esc(shortSemesterName(data.semesterName)))
                .append("</span></td>")
                .append("</tr></table>");

        // thead uses display:table-header-group together with -fs-table-paginate, so the criteria
        // row repeats at the top of every page the table spans.
        sb.append("<table class='followTable'>")
                .append("<thead>");

        // The table's direction is ltr, so the first cell sits at the left edge. Emitting total,
        // the criteria groups, name and then the number puts the serial number at the far right,
        // where right-to-left reading begins.
        sb.append("<tr class='criteriaRow'>")
                .append("<th class='totalCol totalHead'>المجموع</th>");
        for (int i = 0; i < criteria.length; i++) {
            sb.append("<th class='groupHead' colspan='").append(boxesPerCriterion[i]).append("'>")
                    .append(criteria[i]).append("</th>");
        }
        sb.append("<th class='nameCol nameHead'>اسم الطالب/ة</th>")
                .append("<th class='numCol numHead'>م</th>")
                .append("</tr>");

        sb.append("</thead><tbody>");

        int index = 1;
        // Student order in the list becomes row order; an empty list produces only the header row.
        for (String student : data.students) {
            sb.append("<tr>");
            // The numeric &#160; is used because the document is parsed as XHTML, which predefines
            // no named entity such as &nbsp;.
            sb.append("<td class='totalCell'>&#160;</td>");
            // Each row gets exactly the sum of boxesPerCriterion cells, 23, matching the colspans
            // above.
            for (int c = 0; c < criteria.length; c++) {
                for (int i = 0; i < boxesPerCriterion[c]; i++) {
                    sb.append("<td class='markCell'>&#160;</td>");
                }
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
     * For example, "الفصل الدراسي الأول" becomes "الأول". The checks run in order, so text
     * containing both words returns "الأول". Any other text comes back trimmed, and null becomes
     * "".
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
     * "1" is tested first, so "الفترة الأولى" gives "1" and so does "12", because it contains "1";
     * only text lacking both "1" and "الأولى" can reach the "2" test.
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
        // Fixed table layout uses 7% for total, 23 × 2.68% = 61.64% for marks, 24% for name and
        // 4.5% for number, 97.14% in all. In a body row, children 1, 4, 9, 14, 19 and 24 are the
        // total cell and the last box of each criterion group. Their thicker right border
        // therefore draws the group dividers, given the ltr order and the 3/5/5/5/5 counts.
        return "@page{size:A4 landscape;margin:20mm 7mm 7mm 7mm;@top-center{content:element(pageRepeatHeader);}}"
                + "@page:first{margin:7mm 7mm 7mm 7mm;@top-center{content:none;}}"
                + "*{box-sizing:border-box;}html,body{margin:0;padding:0;}"
                + ".pageRepeatHeader{position:running(pageRepeatHeader);width:100%;}"
                + "body{font-family:'Cairo',Arial,sans-serif;color:#111;background:#fff;direction:rtl;font-size:7px;}"
                + ".topHeader{width:100%;border-collapse:collapse;table-layout:fixed;margin:0 0 1.8mm 0;direction:ltr;}"
                + ".topHeader td{border:0;vertical-align:middle;}"
                + ".schoolBox{width:30%;text-align:right;font-size:11px;font-weight:600;line-height:1.2;white-space:nowrap;direction:rtl;}"
                + ".titleBox{width:40%;text-align:center;vertical-align:middle;direction:rtl;}"
                + ".blankBox{width:30%;text-align:left;font-size:11px;font-weight:600;line-height:1.2;white-space:nowrap;direction:rtl;}"
                + ".mainTitle{font-size:11px;font-weight:600;white-space:nowrap;}"
                + ".meta{width:75%;border-collapse:collapse;table-layout:auto;margin:0 auto 2mm auto;direction:ltr;}"
                + ".meta td{border:0;text-align:center;font-size:11px;padding:0.7mm 0.4mm;white-space:nowrap;direction:rtl;}"
                + ".meta b{font-weight:800;}"
                + ".metaValue{font-size:11px;font-weight:600;}"
                + ".followTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;border:1px solid #333;-fs-table-paginate:paginate;}"
                + ".followTable thead{display:table-header-group;}"
                + ".followTable th,.followTable td{border:0.55px solid #555;text-align:center;vertical-align:middle;padding:0;}"
                + ".followTable tr{page-break-inside:avoid;}"
                + ".followTable th{font-weight:800;background:#f5f5f5;color:#111;}"
                + ".criteriaRow th{height:7mm;font-size:11px;direction:rtl;}"
                + ".followTable tbody td{height:6.0mm;font-size:12px;line-height:1.1;}"
                + ".numCol{width:4.5%;font-weight:600;direction:rtl;}"
                + ".nameCol{width:24%;text-align:right!important;padding-right:1.2mm!important;font-weight:600;white-space:nowrap;direction:rtl;}"
                + ".followTable tbody .nameCol{font-weight:400;overflow:hidden;}"
                + ".followTable tbody .numCol{font-weight:400;}"
                + ".totalCol,.totalCell{width:7%;}"
                + ".markCell{width:2.68%;}"
                + ".groupHead{font-size:11px!important;}"
                + ".nameHead,.numHead,.totalHead{font-size:11px!important;}"
                + ".nameHead{text-align:right!important;padding-right:1.2mm!important;}"
                + ".criteriaRow .totalHead,.criteriaRow .groupHead{border-right:1.2px solid #222!important;}"
                + ".followTable tbody tr > *:nth-child(1),.followTable tbody tr > *:nth-child(4),.followTable tbody tr > *:nth-child(9),.followTable tbody tr > *:nth-child(14),.followTable tbody tr > *:nth-child(19),.followTable tbody tr > *:nth-child(24){border-right:1.2px solid #222!important;}";
    }

    /**
     * A missing resource gives a null stream, which is reported as FileNotFoundException.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream in = SubjectFollowLandscapePdf.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }
            File temp = Files.createTempFile(prefix, suffix).toFile();
            temp.deleteOnExit();
            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // file, and Files.copy would otherwise throw FileAlreadyExistsException.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }

    /**
     * Takes the principal of the school with the lowest school_id. A null connection, no rows, a
     * null column or any exception all give "". Exceptions are only printed to standard output, so
     * the export goes on with a blank name.
     */
    private static String loadPrincipalName() {
        String sql = "SELECT principal_name FROM schools ORDER BY school_id LIMIT 1";
        try ( Connection conn = SqliteConnection.connect()) {
            if (conn == null) {
                return "";
            }
            try ( PreparedStatement pstmt = conn.prepareStatement(sql);  ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    String name = rs.getString("principal_name");
                    return name == null ? "" : name;
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return "";
    }

    /**
     * "&" is replaced first so that entities added by the later replacements are not escaped a
     * second time. For example, "A&B<" becomes "A&amp;B&lt;". Null becomes "".
     */
    private static String esc(String value) {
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
     * A mutable holder filled by the caller. Its string fields default to "", and students is a
     * final list to which the caller adds names in the row order it wants.
     */
    public static final class SubjectFollowExportData {

        public String schoolName = "";
        public String hijriYear = "";
        public String semesterName = "";
        public String periodName = "";
        public String safName = "";
        public String faselNumber = "";
        public final List<String> students = new ArrayList<>();
    }
}
