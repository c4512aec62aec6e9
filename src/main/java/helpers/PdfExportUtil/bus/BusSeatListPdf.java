package helpers.PdfExportUtil.bus;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import main.SqliteConnection;

public final class BusSeatListPdf {

    private static final String FONT_REGULAR = "/fonts/Cairo-Regular.ttf";
    private static final String FONT_BOLD = "/fonts/Cairo-Bold.ttf";

    private static final String ICON_BUS =
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAB8ElEQVR4nO2cyW3EMAwA5aKPjJol+soSHTU/59EaEAonsIuQR0F3C5jmiZSiKMqyrmsTjg86gNlRAIwCYBQAowAYBcAoAEYBMAqAUQCMAmAUAPNJB7Bx+fpO2RW8365LxnOOstC7oVmJ/0sVEWgLopJPP7sHE1AhARViQARUePENOhZXQTDpk/CrERc9MZLPfkaZCshIQJWVT08ZAbOiABgFwCgARgEwCoBRAIwCYBQAowAYBcAoAEYBMAqAUQCMAmAUAKMAGAXAKABGATAKgFEAjAJgFACjABgFwJQRkHFMnD6KvgfyE6VqiSAP7ZapgFlBBFQ6Jk7HglUA/eJVYkibA6r1/WdkS0mpgFGS31p+rKcr4EiA/SgaKfk9WZUQelXBqMlv7Sf2TcLZ9zgjz2UojAJgkNtSKiz/eshWaQXAnK6AaqN3dMpc2FSZyEFnC4JRAIwCYBQAowAYBcAoAAb5HDDyLum7sQJgFAATKmDkfaOs2K2AHe6365I1Tylgh8xFQuixlIoXpe5BxmkFwEx/NLG11/FEt6MwAX7YOoYt6JdpLu+u1n6OEFnNIQJGbT/E4LAFHSRqUKUKGLH9RPN2AaO2n43sJaktCCZtK2K09pMVe+g3Yv89X1+FjEGD/5Xh7DgHwCgARgEwCoBRAIwCYB4msavjSNHuwwAAAABJRU5ErkJggg==";

    private static final String ICON_PHONE =
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAACD0lEQVR4nO3czXKCMBRA4dDpwkf1JVz5Ej6qO7roMFOpPwjJPRdzvr2VySEhYmUYx7GI80UfQO8MADMAzAAwA8AMADMAzAAwA8AMADMAzAAwA8AMAPumD+Adh9Nl8b3z6/k4tDyWWobM3we8M+CvZA2SMkDNgZ/LFqJpgHeXjJYDf+/9ot7rmSYBIgdyKzpE97ugw+kykidM9QB7Ovv/oo57V9vQUpYtGWsH83C6jNFLUvoAawZk/prMszJtgJpn4vS3XoUgLsgpL8KtBuJ6Pg70rmcuZYDW7kWgwnQZoJTb2UDOim4DTOglqfsANAPADAAzAMwAMAPAqgbIfM8lq3QzgN6XR0sXoDfV7oZuXX56O/MnIbejex3cJVyCYAaAVQng9nO95jPA9f85lyCYAWAGgBkAZgCYAWAGgBkAZgBY8wDepniuSgBvN6znEgQzACwkgNeBx6p9JRn9O98aMjz6IO1PlFpac6JMr6kdIuwasLfZEaVqgD1sR7eeCLVPpNBdkLPgv+oBXs0CI9zycwCsSQBnwXLNZoARlkGXICM0DtDyySafAv/PuD18dmgpZAl6NMi9D34pgdeA+WA7+L9CL8IZHo6RTfguyMG/5SdhmAFg3QXYugTu9gsZ3Zfy4d1RMnwn3HWADFyCYAaAGQBmAJgBYAaAGQBmAJgBYAaAGQBmAJgBYAaAGQBmANgP7YO0LbSoEo4AAAAASUVORK5CYII=";

    private static final String ICON_DRIVER =
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAACAUlEQVR4nO2bMW7DMBAET0GKPDWfSJVP+KnplIpAYNiBIfFu9sSd3gB5w10ZtLzt+x6G441ewOpYAIwFwFgAjAXAWACMBcBYAIwFwFgAzDu9gCN8fN2e3p/8fH9ulWs5y9blLui/oT+jg4wWFXRk+Gc+V4l0AmYOUDUNsgmYfXpV0yApIGtYihIkBayEnIDsU6qWAikBVcNRkiAlYEUsAEZGQHUtqNSQjIBVsQAYC4CxABgLgLEAGBkB1dfFKtfTMgJWxQJgpARU1YJK/USICYjIH47S8CMEBayGpICsU6p2+iNEBUTMH5bi8CPEX0sZnLk6Vh38QDYBfzk6RPXhRzRJwD1+N9RMo0UFXZn2AlR+2z1K2wp6NPhu/R/RUMArJ76TiDYCrvoHDXkBMzpeWYT0Q3jWA1b5QS2ZgMyBqaVBSkDlSVURISGArAhaBCpAqZspEYgApcHfUy1C+lvQCpQLUD79EfXrcwJgLADGAmBKBaj3/6BynU4AjAXAlAnoUj+DqvU6ATAWAFMioFv9DCrW7QTAWACMBcCkC+ja/4Ps9TsBMBYAkyqge/0MMvfhBMBYAEyagKvUzyBrP04AjAXAWABMioCr9f8gY19OAIwFwEwXcNX6GczenxMAI/EHjZVxAmAsAMYCYCwAxgJgLADGAmAsAMYCYCwAxgJgLADmF5YOxM/tinvwAAAAAElFTkSuQmCC";

    private static final String ICON_SEAT =
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAB80lEQVR4nO2dwW3DMAwA5aKPjJol+soSHTU/59EaEAonsIuQR0F3C5jmiZSiKMqyrmsTjg86gNlRAIwCYBQAowAYBcAoAEYBMAqAUQCMAmAUAPNJB7Bx+fpO2RW8365LxnOOstC7oVmJ/0sVEWgLopJPP7sHE1AhARViQARUePENOhZXQTDpk/CrERc9MZLPfkaZCshIQJWVT08ZAbOiABgFwCgARgEwCoBRAIwCYBQAowAYBcAoAEYBMAqAUQCMAmAUAKMAGAXAKABGATAKgFEAjAJgFACjABgFwJQRkHFMnD6KvgfyE6VqiSAP7ZapgFlBBFQ6Jk7HglUA/eJVYkibA6r1/WdkS0mpgFGS31p+rKcr4EiA/SgaKfk9WZUQelXBqMlv7Sf2TcLZ9zgjz2UojAJgkNtSKiz/eshWaQXAnK6AaqN3dMpc2FSZyEFnC4JRAIwCYBQAowAYBcAoAAb5HDDyLum7sQJgFAATKmDkfaOs2K2AHe6365I1Tylgh8xFQuixlIoXpe5BxmkFwEx/NLG11/FEt6MwAX7YOoYt6JdpLu+u1n6OEFnNIQJGbT/E4LAFHSRqUKUKGLH9RPN2AaO2n43sJaktCCZtK2K09pMVe+g3Yv89X1+FjEGD/5Xh7DgHwCgARgEwCoBRAIwCYB4msavjSNHuwwAAAABJRU5ErkJggg==";

    private static final String ICON_PEOPLE =
            "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAACwklEQVR4nO2cS3KDMBBEJSpVyVF9iGTlQyRH9Y6s5CIEgz4z0zPQbxvHoH6MQLJQnuc5ERwT+gSuDgWAoQAwFACGAsBQABgKAEMBYN7QJ9DKx9fPy5Hj437LluciQY4yEt4Lfk0kESG6oJbwez6PxHUFSATpvRpCVMCZcStAqhvx3h25FCAdmmcJLgVcCXcCtK5Wr1XgTsDVoAAwIlMRZ5seWKPZviEBNf1q+UxEERbt6+6Czjw9kJJd+7oE9B4sigTL9jULGA3x6P+1uqra79Vu35omAWefHkC0z+VjqHQVeH4AqBZgPT8jFZpV19P7fS4r4Eq4/k24XL09V6fnbmdJiApoDTNK+Ck5r4AlNdUQKfhCGAGFiCHvEUpAzb0gmqCmVRGSj2oWj4etMhDtc1sBEmFEmIltXhekvVZHc5qiRoT1WqSuhVka3YLl/NBRQJbdXtc4oLekPYRfczzp9u3RPRCTGhyhZkalJfRKE1kb2js48jAtPXpfGL3Bwxbnegi/gHxKGhLQOzDyFH5htFJ7JTaPA0Z+rPb8PL7Gqp3VFeDxqpXmcb9l69FwlYArhK/FkYTDx1CGP8ZRfi8rgMHLs1UNmxXA8HXYyjXET5Jn5p8AXv26rPOd9v5IdFjmzC4IzFMAr35bSt6sADB5nmde/UBYAWAoAEx+//xm9wOEFQCGAsBQABgKAEMBYCgADAWAoQAwU6S1OmeEFQCGAsBMKcVaMngmHvdbZgWAeQpgFdhS8mYFgPkjgFVgwzLnfxVACbqs82UXBGZTAKtAh61cD1/Q0H5zHbkkZhkI6g39wy5IextJVLWtj4vaLrPqHqC9i6G1hFfHQ+zWaLpZh9VmGSPHlzgP9c06CprvzyL27hk5F+hWBZpY7lyCwL2AJZffsozIw5EwGAoAQwFgKAAMBYChADAUAIYCwFAAGAoA8wvOF6BWHCkoCAAAAABJRU5ErkJggg==";

    /**
     * Normalises the values once at construction. A null name becomes "", and a null or blank
     * class or section becomes "—".
     */
    public static final class SeatExportData {
        public final int studentId;
        public final String studentName;
        public final String safNumber;
        public final String faselNumber;

        public SeatExportData(int studentId, String studentName, String safNumber, String faselNumber) {
            this.studentId = studentId;
            this.studentName = studentName == null ? "" : studentName.trim();
            this.safNumber = (safNumber == null || safNumber.trim().isEmpty()) ? "—" : safNumber.trim();
            this.faselNumber = (faselNumber == null || faselNumber.trim().isEmpty()) ? "—" : faselNumber.trim();
        }
    }

    private BusSeatListPdf() {
    }

    /**
     * Builds the seat list and writes it as a PDF to the desktop, returning the new file.
     * assignments is keyed by seat number starting at 1. A null map, or a seat with no entry, is
     * shown as empty.
     */
    public static File exportToDesktop(
            String busNumber,
            String driverName,
            String driverPhone,
            int seatsCount,
            Map<Integer, SeatExportData> assignments
    ) throws Exception {
        File outFile = desktopExportFile(
                "قائمة مقاعد الباص " + safeFileName(busNumber),
                ".pdf"
        );

        String html = buildHtml(
                busNumber,
                driverName,
                driverPhone,
                seatsCount,
                assignments
        );

        renderHtmlToPdf(outFile, html);
        return outFile;
    }

    private static String buildHtml(
            String busNumber,
            String driverName,
            String driverPhone,
            int seatsCount,
            Map<Integer, SeatExportData> assignments
    ) {
        int occupiedCount = countOccupied(seatsCount, assignments);
        int emptyCount = Math.max(0, seatsCount - occupiedCount);

        /*
         * كل صف في الجدول يحوي مقعدين،
         * ولكل مقعد 4 خانات: فصل/صف/اسم/رقم المقعد
         *
         * لذلك عدد الصفوف الفعلي:
         * ceil(seatsCount / 2)
         *
         * 16 مقعد => 8 صفوف
         * وإذا أصبحت 20 مقعد => 10 صفوف
         */
        int tableRows = (seatsCount + 1) / 2;

        StringBuilder sb = new StringBuilder(32000);

        // The lang and dir attributes make right-to-left the default. Tables that need
        // left-to-right column order override it with dir='ltr'.
        sb.append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>")
                .append("<head>")
                .append("<meta charset='UTF-8'/>")
                .append("<style>");

        /*
         * وضع عمودي A4:
         * 210mm × 297mm
         */
        sb.append("@page{size:A4 portrait;margin:3.4mm;}");

        sb.append("*{box-sizing:border-box;}");
        sb.append("html,body{margin:0;padding:0;background:#fff;")
                .append("font-family:'Cairo',Arial,sans-serif;color:#0b2240;direction:rtl;}");

        sb.append(".page{")
                .append("position:relative;width:100%;min-height:287mm;")
                .append("padding:1.6mm 3.6mm 2mm;")
                .append("background:#fff;overflow:hidden;")
                .append("}");

        // The negative margins equal the .page padding (1.6mm top, 3.6mm each side), so the band
        // reaches the edges of the page content box. If that padding changes, these margins must
        // change with it.
        sb.append(".topBand{height:2.2mm;background:#0c3a68;margin:-1.6mm -3.6mm 0;}");
        sb.append(".topAccent{width:100%;height:1mm;background:#0788a2;margin-bottom:0.8mm;}");

        /* Header */
        sb.append(".header{width:100%;border-collapse:collapse;table-layout:fixed;")
                .append("height:31mm;margin-bottom:2.2mm;}");
        sb.append(".header td{border:0;padding:0;vertical-align:middle;}");
        sb.append(".busNoCell{width:22%;text-align:center;}");

        sb.append(".busBadgeOuter{")
                .append("display:inline-block;width:22mm;height:22mm;")
                .append("border:0.8mm solid #0a315d;border-radius:4mm;")
                .append("padding:1.25mm;background:#fff;overflow:hidden;vertical-align:middle;")
                .append("}");

        sb.append(".busBadge{")
                .append("width:100%;height:100%;background:#0b3260;color:#fff;")
                .append("border:0.3mm solid #9ab3ca;border-radius:2.7mm;")
                .append("text-align:center;padding-top:2.0mm;overflow:hidden;")
                .append("}");

        sb.append(".busBadgeLabel{display:block;font-size:13px;font-weight:500;line-height:1.1;}");
        sb.append(".busBadgeNumber{display:block;font-size:31px;font-weight:500;line-height:1.0;margin-top:1.2mm;}");

        sb.append(".titleCell{width:78%;text-align:center;padding:0 3mm!important;}");
        sb.append(".title{font-size:16px;font-weight:500;line-height:1.25;color:#092c57;}");
        sb.append(".principal{font-size:11px;font-weight:500;line-height:1.2;color:#44566c;margin-top:1.4mm;}");
        sb.append(".subtitle{font-size:10.2px;font-weight:400;line-height:1.2;color:#07839c;margin-top:2mm;}");

        /* Summary */
        sb.append(".infoPanel{")
                .append("width:100%;border:0.3mm solid #c8d0d8;border-radius:2.7mm;")
                .append("padding:2mm 1mm;margin-bottom:2.5mm;background:#fff;")
                .append("}");

        sb.append(".infoTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:rtl;}");
        sb.append(".infoTable td{border:0;vertical-align:middle;text-align:center;height:13mm;padding:0 2mm;}");
        // The !important is needed to win over "border:0" from ".infoTable td". Only the seat and
        // phone cells get this right border, which draws the two dividers between the three
        // summary cells.
        sb.append(".seatInfo,.phoneInfo{border-right:0.45mm solid #07889f!important;}");

        sb.append(".driverInfo{width:41%;}");
        sb.append(".phoneInfo{width:29%;}");
        sb.append(".seatInfo{width:30%;}");

        sb.append(".infoContent{width:100%;border-collapse:collapse;table-layout:fixed;}");
        // These nested cells also match ".infoTable td", so the 13mm height and 2mm padding meant
        // for the outer cells are cancelled here with !important.
        sb.append(".infoContent td{border:0!important;height:auto!important;padding:0!important;}");
        sb.append(".infoIconCell{width:17%;text-align:center!important;}");
        sb.append(".infoIcon{width:9mm;height:9mm;}");
        sb.append(".infoTextCell{text-align:center!important;}");

        sb.append(".infoLabel{display:block;font-size:12px;font-weight:500;color:#0e2e51;line-height:1.2;}");
        sb.append(".infoValue{display:block;font-size:12px;font-weight:500;color:#111;margin-top:.7mm;line-height:1.2;white-space:nowrap;overflow:hidden;}");

        /*
         * الجدول الرئيسي:
         * 8 أعمدة فقط:
         * فصل / صف / اسم / رقم
         * فصل / صف / اسم / رقم
         */
        sb.append(".seatTable{")
                .append("width:100%;border-collapse:separate;border-spacing:0;table-layout:fixed;")
                .append("border:0.3mm solid #cdd6de;border-radius:2.4mm;overflow:hidden;")
                .append("-fs-table-paginate:paginate;")
                .append("}");

        sb.append(".seatTable thead{display:table-header-group;}");
        sb.append(".seatTable tr{page-break-inside:avoid;}");

        sb.append(".seatTable th{")
                .append("height:9.5mm;background:#0c3767;color:#fff;")
                .append("border:0;border-left:0.45mm solid #6f8aa7;")
                .append("font-size:12px;font-weight:500;text-align:center;")
                .append("padding:.5mm 1mm;line-height:1.2;")
                .append("}");

        sb.append(".seatTable th:last-child{border-left:0.45mm solid #6f8aa7;}");

        sb.append(".seatTable td{")
                .append("height:7.45mm;")
                .append("border-top:0.22mm solid #d8dee4;")
                .append("border-left:0.32mm solid #c7d0d9;")
                .append("padding:0 1.9mm;vertical-align:middle;")
                .append("font-size:12px;line-height:1.1;background:#fff;")
                .append("}");

        sb.append(".seatTable tr.alt td{background:#fafbfc;}");

        sb.append(".seatTable td:last-child{border-left:0.32mm solid #c7d0d9;}");

        sb.append(".seatNoCell{")
                .append("width:8%;")
                .append("text-align:center!important;")
                .append("vertical-align:middle!important;")
                .append("padding:0!important;")
                .append("}");

        sb.append(".studentCell{")
                .append("width:27%;")
                .append("text-align:right;")
                .append("direction:rtl;")
                .append("color:#111;")
                .append("font-weight:400;")
                .append("white-space:nowrap;")
                .append("overflow:hidden;")
                .append("}");

        sb.append(".seatTable td.safCell,.seatTable td.faselCell{")
                .append("width:7%;")
                .append("text-align:center!important;")
                .append("vertical-align:middle!important;")
                .append("direction:rtl;")
                .append("color:#0a3768;")
                .append("font-weight:400;")
                .append("font-size:13px!important;")
                .append("line-height:1!important;")
                .append("padding:0!important;")
                .append("}");

        sb.append(".seatNoCell,.studentCell,.safCell,.faselCell{")
                .append("border-right:0.32mm solid #c7d0d9;")
                .append("}");

        sb.append(".empty{color:#7d848a;font-weight:400;}");

        sb.append(".seatPill{")
                .append("display:inline-block;")
                .append("min-width:9.2mm;")
                .append("height:5.8mm;")
                .append("border:0.28mm solid #78a1c1;")
                .append("border-radius:1.8mm;")
                .append("background:#fff;")
                .append("color:#0a3768;")
                .append("font-size:13px;")
                .append("font-weight:400;")
                .append("line-height:5.8mm;")
                .append("padding:0 1mm;")
                .append("text-align:center;")
                .append("vertical-align:middle;")
                .append("}");

        sb.append("</style></head><body>");

        sb.append("<div class='page'>");

        sb.append("<div class='topBand'></div>")
                .append("<div class='topAccent'></div>");

        /* Header */
        sb.append("<table class='header' dir='ltr'><tr>");

        sb.append("<td class='titleCell' dir='rtl'>")
                .append("<div class='title'>").append(escape(loadSchoolName())).append("</div>")
                .append("<div class='principal'>قائد/ة المدرسة: ").append(escape(loadPrincipalName())).append("</div>")
                .append("</td>");

        sb.append("<td class='busNoCell' dir='rtl'>")
                .append("<div class='busBadgeOuter'><div class='busBadge'>")
                .append("<span class='busBadgeLabel'>الباص</span>")
                .append("<span class='busBadgeNumber'>").append(escape(valueOrDash(busNumber))).append("</span>")
                .append("</div></div>")
                .append("</td>");

        sb.append("</tr></table>");

        /* Summary */
        sb.append("<div class='infoPanel'><table class='infoTable' dir='ltr'><tr>");

        // 1. عدد المقاعد
        sb.append("<td class='seatInfo' dir='rtl'>")
                .append("<table class='infoContent'><tr>")
                .append("<td class='infoTextCell'><span class='infoLabel'>عدد المقاعد</span><span class='infoValue'>")
                .append(seatsCount)
                .append("</span></td>")
                .append("<td class='infoIconCell'><img class='infoIcon' src='").append(ICON_SEAT).append("'/></td>")
                .append("</tr></table>")
                .append("</td>");

        // 2. رقم الجوال
        sb.append("<td class='phoneInfo' dir='rtl'>")
                .append("<table class='infoContent'><tr>")
                .append("<td class='infoTextCell'><span class='infoLabel'>رقم الجوال</span><span class='infoValue'>")
                .append(escape(valueOrDash(driverPhone)))
                .append("</span></td>")
                .append("<td class='infoIconCell'><img class='infoIcon' src='").append(ICON_PHONE).append("'/></td>")
                .append("</tr></table>")
                .append("</td>");

        // 3. اسم السائق
        sb.append("<td class='driverInfo' dir='rtl'>")
                .append("<table class='infoContent'><tr>")
                .append("<td class='infoTextCell'><span class='infoLabel'>اسم السائق</span><span class='infoValue'>")
                .append(escape(valueOrDash(driverName)))
                .append("</span></td>")
                .append("<td class='infoIconCell'><img class='infoIcon' src='").append(ICON_DRIVER).append("'/></td>")
                .append("</tr></table>")
                .append("</td>");

        sb.append("</tr></table></div>");

        /* Seats Table */
        sb.append("<table class='seatTable' dir='ltr'><thead><tr>")
                .append("<th style='width:7%' dir='rtl'>الفصل</th>")
                .append("<th style='width:7%' dir='rtl'>الصف</th>")
                .append("<th style='width:27%' dir='rtl'>اسم الطالب/ة</th>")
                .append("<th style='width:8%' dir='rtl'>رقم المقعد</th>")
                .append("<th style='width:7%' dir='rtl'>الفصل</th>")
                .append("<th style='width:7%' dir='rtl'>الصف</th>")
                .append("<th style='width:27%' dir='rtl'>اسم الطالب/ة</th>")
                .append("<th style='width:8%' dir='rtl'>رقم المقعد</th>")
                .append("</tr></thead><tbody>");

        for (int row = 0; row < tableRows; row++) {
            // Row r holds seats 2r+1 and 2r+2, numbered from 1. For example, row 3 shows seats 7
            // and 8.
            int oddSeat = row * 2 + 1;
            int evenSeat = row * 2 + 2;

            sb.append("<tr");
            // Odd row indexes get the shaded background, so the 2nd, 4th and later visible rows
            // are tinted.
            if (row % 2 == 1) sb.append(" class='alt'");
            // The table is laid out ltr, so the cells appended first appear on the left. Appending
            // the even seat first puts it in the left half and the odd seat in the right half. Row
            // 0 therefore reads seat 2 on the left and seat 1 on the right, so the seat number
            // opens the row for a right-to-left reader.
            sb.append(">")
                    .append(seatCellsDetailed(evenSeat, seatsCount, assignments))
                    .append(seatCellsDetailed(oddSeat, seatsCount, assignments))
                    .append("</tr>");
        }

        sb.append("</tbody></table>");

        sb.append("</div></body></html>");

        return sb.toString();
    }

    private static String seatCellsDetailed(int seatNumber, int seatsCount, Map<Integer, SeatExportData> assignments) {
        /*
         * أربع خانات لكل مقعد بالترتيب:
         * رقم الفصل، رقم الصف، اسم الطالب، رقم المقعد
         *
         * الجدول باتجاه ltr، فيظهر رقم الفصل في أقصى اليسار
         * ورقم المقعد في أقصى اليمين.
         */
        if (seatNumber > seatsCount) {
            return "<td class='faselCell'></td>"
                    + "<td class='safCell'></td>"
                    + "<td class='studentCell'></td>"
                    + "<td class='seatNoCell'></td>";
        }
    
        SeatExportData data = assignments == null ? null : assignments.get(seatNumber);
        // A seat counts as taken only when its student name is non-blank. An entry with a blank
        // name is shown as "فارغ", and its class and section values are ignored.
        boolean occupied = data != null
                && data.studentName != null
                && !data.studentName.trim().isEmpty();
    
        String displayName = occupied ? data.studentName.trim() : "فارغ";
        String safNumber = occupied ? valueOrDash(data.safNumber) : "—";
        String faselNumber = occupied ? valueOrDash(data.faselNumber) : "—";
    
        StringBuilder sb = new StringBuilder();
    
        // رقم الفصل في أقصى اليسار
        sb.append("<td class='faselCell");
        if (!occupied) sb.append(" empty");
        sb.append("' dir='rtl'>")
                .append(escape(faselNumber))
                .append("</td>");
    
        // رقم الصف أمام رقم الفصل
        sb.append("<td class='safCell");
        if (!occupied) sb.append(" empty");
        sb.append("' dir='rtl'>")
                .append(escape(safNumber))
                .append("</td>");
    
        // اسم الطالب/ة
        sb.append("<td class='studentCell");
        if (!occupied) sb.append(" empty");
        sb.append("' dir='rtl'>")
                .append(escape(displayName))
                .append("</td>");
    
        // رقم المقعد في أقصى اليمين
        sb.append("<td class='seatNoCell' dir='rtl'><span class='seatPill'>")
                .append(seatNumber)
                .append("</span></td>");
    
        return sb.toString();
    }

    /**
     * Counts only keys 1..seatsCount, so assignments keyed outside the bus capacity are ignored.
     * It uses the same non-blank-name rule as seatCellsDetailed.
     */
    private static int countOccupied(int seatsCount, Map<Integer, SeatExportData> assignments) {
        if (assignments == null || assignments.isEmpty()) return 0;
        int count = 0;
        for (int seat = 1; seat <= seatsCount; seat++) {
            SeatExportData data = assignments.get(seat);
            if (data != null && data.studentName != null && !data.studentName.trim().isEmpty()) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Reads the principal from the schools row with the highest school_id. With no connection, no
     * row, a null or blank value, or an SQLException (printed), it returns "—".
     */
    private static String loadPrincipalName() {
        String principalName = "";

        String sql =
                "SELECT principal_name\n" +
                        "FROM schools\n" +
                        "ORDER BY school_id DESC\n" +
                        "LIMIT 1\n";

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) return "—";

            try (PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {

                if (rs.next()) {
                    principalName = rs.getString("principal_name");
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (principalName == null || principalName.trim().isEmpty()) {
            return "—";
        }

        return principalName.trim();
    }

    /**
     * Same query pattern as loadPrincipalName, but the fallback is the placeholder "اسم المدرسة".
     */
    private static String loadSchoolName() {
        String schoolName = "";

        String sql =
                "SELECT school_name\n" +
                        "FROM schools\n" +
                        "ORDER BY school_id DESC\n" +
                        "LIMIT 1\n";

        try (Connection conn = SqliteConnection.connect()) {
            if (conn == null) return "اسم المدرسة";

            try (PreparedStatement stmt = conn.prepareStatement(sql);
                 ResultSet rs = stmt.executeQuery()) {

                if (rs.next()) {
                    schoolName = rs.getString("school_name");
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (schoolName == null || schoolName.trim().isEmpty()) {
            return "اسم المدرسة";
        }

        return schoolName.trim();
    }

    private static void renderHtmlToPdf(File outFile, String html) throws Exception {
        File regular = extractResourceToTempFile(FONT_REGULAR, "cairo-regular", ".ttf");
        File bold = extractResourceToTempFile(FONT_BOLD, "cairo-bold", ".ttf");

        try (OutputStream os = new FileOutputStream(outFile)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();

            builder.useFastMode();
            // Both faces are registered under the family name "Cairo", which is the first name in
            // the CSS font-family. If the two names differ, the text falls back to the other
            // fonts.
            builder.useFont(regular, "Cairo");
            builder.useFont(bold, "Cairo");

            // The ICU bidi splitter and reorderer lay out Arabic runs right to left, including
            // where they mix with digits and Latin text.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

            // Every image is an inline data URI, so no base URI is needed to resolve resources.
            builder.withHtmlContent(html, null);
            builder.toStream(os);
            builder.run();
        } finally {
            try {
                Files.deleteIfExists(regular.toPath());
            } catch (Exception ignored) {
            }

            try {
                Files.deleteIfExists(bold.toPath());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies a classpath resource to a temp file because useFont is given a File here. The leading
     * slash in the resource path makes it absolute on the classpath.
     */
    private static File extractResourceToTempFile(String resource, String prefix, String suffix) throws Exception {
        File temp = File.createTempFile(prefix, suffix);
        temp.deleteOnExit();

        try (InputStream in = BusSeatListPdf.class.getResourceAsStream(resource)) {
            if (in == null) {
                // A missing font aborts the whole export rather than producing a PDF in a fallback
                // font.
                throw new IllegalStateException("Resource not found: " + resource);
            }

            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // file. Without it, the copy would fail with FileAlreadyExistsException.
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        return temp;
    }

    /**
     * Uses ~/Desktop when it exists and is a directory, otherwise the home folder. An existing
     * name gets " (1)", " (2)" and so on before the extension, so an earlier export is never
     * overwritten.
     */
    private static File desktopExportFile(String baseName, String extension) {

        File desktop = new File(System.getProperty("user.home"), "Desktop");

        if (!desktop.exists() || !desktop.isDirectory()) {
            desktop = new File(System.getProperty("user.home"));
        }

        File file = new File(desktop, baseName + extension);

        int counter = 1;
        while (file.exists()) {
            file = new File(desktop, baseName + " (" + counter + ")" + extension);
            counter++;
        }

        return file;
    }

    private static String safeFileName(String value) {
        // Replaces characters that are not allowed in file names on Windows with '-'. For example,
        // bus "12/A" gives the file name "قائمة مقاعد الباص 12-A.pdf".
        String s = valueOrDash(value).replaceAll("[\\\\/:*?\"<>|]", "-").trim();
        return s.isEmpty() ? "غير محدد" : s;
    }

    private static String valueOrDash(String value) {
        return value == null || value.trim().isEmpty() ? "—" : value.trim();
    }

    /**
     * Text goes into markup that is kept well-formed (self-closed tags, quoted attributes). '&' is
     * replaced first so that the entities added by the later replaces are not escaped again. For
     * example, "A&B" becomes "A&amp;B".
     */
    private static String escape(String value) {
        if (value == null) return "";
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
