/*
 * Builds a printable A4 seat map for one bus as a right-to-left XHTML string and renders it to a
 * PDF on the user's desktop, or in the home folder if there is no desktop. exportToDesktop first
 * picks a file name that does not clash with an existing one. buildHtml then assembles the inline
 * CSS and markup: a header with the school and principal names read from the SQLite schools table,
 * a panel with the driver, phone and seat count, and a grid of four seats per row split by an
 * aisle, each seat written by appendSeat from the assignments map. Finally renderHtmlToPdf copies
 * the bundled Cairo fonts to temporary files and runs openhtmltopdf with ICU bidi support. All
 * methods are static and hold no state between calls.
 */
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

/**
 * Static-only utility; the private constructor below keeps it from being instantiated.
 */
public final class BusSeatMapPdf {

    /**
     * Classpath locations of the font files. renderHtmlToPdf registers both under the single
     * family name "Cairo", which is the name the CSS font-family asks for.
     */
    private static final String FONT_REGULAR = "/fonts/Cairo-Regular.ttf";
    private static final String FONT_BOLD = "/fonts/Cairo-Bold.ttf";

    /**
     * PNG images inlined as data URIs, so rendering needs no base URI or image files on disk. Each
     * one is written as the img src of one info-panel cell.
     */
    private static final String ICON_PHONE = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAACD0lEQVR4nO3czXKCMBRA4dDpwkf1JVz5Ej6qO7roMFOpPwjJPRdzvr2VySEhYmUYx7GI80UfQO8MADMAzAAwA8AMADMAzAAwA8AMADMAzAAwA8AMAPumD+Adh9Nl8b3z6/k4tDyWWobM3we8M+CvZA2SMkDNgZ/LFqJpgHeXjJYDf+/9ot7rmSYBIgdyKzpE97ugw+kykidM9QB7Ovv/oo57V9vQUpYtGWsH83C6jNFLUvoAawZk/prMszJtgJpn4vS3XoUgLsgpL8KtBuJ6Pg70rmcuZYDW7kWgwnQZoJTb2UDOim4DTOglqfsANAPADAAzAMwAMAPAqgbIfM8lq3QzgN6XR0sXoDfV7oZuXX56O/MnIbejex3cJVyCYAaAVQng9nO95jPA9f85lyCYAWAGgBkAZgCYAWAGgBkAZgBY8wDepniuSgBvN6znEgQzACwkgNeBx6p9JRn9O98aMjz6IO1PlFpac6JMr6kdIuwasLfZEaVqgD1sR7eeCLVPpNBdkLPgv+oBXs0CI9zycwCsSQBnwXLNZoARlkGXICM0DtDyySafAv/PuD18dmgpZAl6NMi9D34pgdeA+WA7+L9CL8IZHo6RTfguyMG/5SdhmAFg3QXYugTu9gsZ3Zfy4d1RMnwn3HWADFyCYAaAGQBmAJgBYAaAGQBmAJgBYAaAGQBmAJgBYAaAGQBmANgP7YO0LbSoEo4AAAAASUVORK5CYII=";
    private static final String ICON_DRIVER = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAACAUlEQVR4nO2bMW7DMBAET0GKPDWfSJVP+KnplIpAYNiBIfFu9sSd3gB5w10ZtLzt+x6G441ewOpYAIwFwFgAjAXAWACMBcBYAIwFwFgAzDu9gCN8fN2e3p/8fH9ulWs5y9blLui/oT+jg4wWFXRk+Gc+V4l0AmYOUDUNsgmYfXpV0yApIGtYihIkBayEnIDsU6qWAikBVcNRkiAlYEUsAEZGQHUtqNSQjIBVsQAYC4CxABgLgLEAGBkB1dfFKtfTMgJWxQJgpARU1YJK/USICYjIH47S8CMEBayGpICsU6p2+iNEBUTMH5bi8CPEX0sZnLk6Vh38QDYBfzk6RPXhRzRJwD1+N9RMo0UFXZn2AlR+2z1K2wp6NPhu/R/RUMArJ76TiDYCrvoHDXkBMzpeWYT0Q3jWA1b5QS2ZgMyBqaVBSkDlSVURISGArAhaBCpAqZspEYgApcHfUy1C+lvQCpQLUD79EfXrcwJgLADGAmBKBaj3/6BynU4AjAXAlAnoUj+DqvU6ATAWAFMioFv9DCrW7QTAWACMBcCkC+ja/4Ps9TsBMBYAkyqge/0MMvfhBMBYAEyagKvUzyBrP04AjAXAWABMioCr9f8gY19OAIwFwEwXcNX6GczenxMAI/EHjZVxAmAsAMYCYCwAxgJgLADGAmAsAMYCYCwAxgJgLADmF5YOxM/tinvwAAAAAElFTkSuQmCC";
    private static final String ICON_SEAT  = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAGAAAABgCAYAAADimHc4AAAB80lEQVR4nO2dwW3DMAwA5aKPjJol+soSHTU/59EaEAonsIuQR0F3C5jmiZSiKMqyrmsTjg86gNlRAIwCYBQAowAYBcAoAEYBMAqAUQCMAmAUAPNJB7Bx+fpO2RW8365LxnOOstC7oVmJ/0sVEWgLopJPP7sHE1AhARViQARUePENOhZXQTDpk/CrERc9MZLPfkaZCshIQJWVT08ZAbOiABgFwCgARgEwCoBRAIwCYBQAowAYBcAoAEYBMAqAUQCMAmAUAKMAGAXAKABGATAKgFEAjAJgFACjABgFwJQRkHFMnD6KvgfyE6VqiSAP7ZapgFlBBFQ6Jk7HglUA/eJVYkibA6r1/WdkS0mpgFGS31p+rKcr4EiA/SgaKfk9WZUQelXBqMlv7Sf2TcLZ9zgjz2UojAJgkNtSKiz/eshWaQXAnK6AaqN3dMpc2FSZyEFnC4JRAIwCYBQAowAYBcAoAAb5HDDyLum7sQJgFAATKmDkfaOs2K2AHe6365I1Tylgh8xFQuixlIoXpe5BxmkFwEx/NLG11/FEt6MwAX7YOoYt6JdpLu+u1n6OEFnNIQJGbT/E4LAFHSRqUKUKGLH9RPN2AaO2n43sJaktCCZtK2K09pMVe+g3Yv89X1+FjEGD/5Xh7DgHwCgARgEwCoBRAIwCYB4msavjSNHuwwAAAABJRU5ErkJggg==";

    private BusSeatMapPdf() {
    }

    /**
     * Overload for callers with no phone number. It passes a dash, so the phone cell shows the
     * same placeholder that valueOrDash would give for a blank value.
     */
    public static File exportToDesktop(String busNumber,
                                       String driverName,
                                       int seatsCount,
                                       Map<Integer, String> assignments) throws Exception {
        return exportToDesktop(busNumber, driverName, "—", seatsCount, assignments);
    }

    /**
     * Resolves the output file, builds the HTML, renders it and returns the file that was written.
     * Any failure in font extraction or rendering propagates to the caller. The bus number also
     * goes into the file name through safeFileName, so bus "12/A" gives a name ending in
     * "12-A.pdf", with " (1)" added if that file already exists.
     */
    public static File exportToDesktop(String busNumber,
                                       String driverName,
                                       String driverPhone,
                                       int seatsCount,
                                       Map<Integer, String> assignments) throws Exception {

        File outFile = desktopExportFile("مخطط مقاعد الباص " + safeFileName(busNumber), ".pdf");
        String html = buildHtml(busNumber, driverName, driverPhone, seatsCount, assignments);

        renderHtmlToPdf(outFile, html);
        return outFile;
    }

    /**
     * Seats are numbered 1 to seatsCount, and assignments maps a seat number to the name shown on
     * it. Row-dependent CSS sizes are chosen before any markup, because .seat, .seatName and
     * .aisle all depend on the row count.
     */
    private static String buildHtml(String busNumber,
                                    String driverName,
                                    String driverPhone,
                                    int seatsCount,
                                    Map<Integer, String> assignments) {

        int occupiedCount = 0;
        if (assignments != null) {
            for (Map.Entry<Integer, String> entry : assignments.entrySet()) {
                String value = entry.getValue();
                if (entry.getKey() != null && entry.getKey() >= 1 && entry.getKey() <= seatsCount
                        && value != null && !value.trim().isEmpty()) {
                    occupiedCount++;
                }
            }
        }

        // Row count rounds up: 30 seats give (30+3)/4 = 7 rows, and zero or negative counts still
        // give 1, so the height thresholds below always have a value.
        int totalSeats = seatsCount;
        // Four seats per row, two on each side of the aisle
        int rows = Math.max(1, (totalSeats + 3) / 4);

        // The initial capacity is only a sizing hint; the builder grows past it if needed.
        StringBuilder sb = new StringBuilder(22000);

        // The root carries the XHTML namespace and dir='rtl', so the base direction is
        // right-to-left. Tables that need a fixed left-to-right order override it with dir='ltr'
        // or direction:ltr.
        sb.append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>")
                .append("<head><meta charset='UTF-8'/><style>");

        // With 3.4mm margins, A4's 297mm height leaves about 290mm, which the 287mm min-height of
        // .page fits inside.
        sb.append("@page{size:A4 portrait;margin:3.4mm;}");
        sb.append("*{box-sizing:border-box;}");
        sb.append("html,body{margin:0;padding:0;background:#ffffff;color:#102a56;")
                .append("font-family:'Cairo',Arial,sans-serif;direction:rtl;}");
        sb.append("body{font-size:10px;}");

        sb.append(".page{position:relative;width:100%;min-height:287mm;padding:1.6mm 3.6mm 2mm;background:#fff;overflow:hidden;}");
        // The negative margins cancel the padding of .page, so the band spans the full padded
        // width and reaches the top edge.
        sb.append(".topBand{height:2.2mm;background:#0c3a68;margin:-1.6mm -3.6mm 0;}");
        sb.append(".topAccent{width:100%;height:1mm;background:#0788a2;margin-bottom:0.8mm;}");

        sb.append(".header{width:100%;border-collapse:collapse;table-layout:fixed;height:31mm;margin-bottom:2.2mm;}");
        sb.append(".header td{border:0;padding:0;vertical-align:middle;}");
        sb.append(".busNoCell{width:22%;text-align:center;}");
        sb.append(".busBadgeOuter{display:inline-block;width:22mm;height:22mm;border:0.8mm solid #0a315d;border-radius:4mm;padding:1.25mm;background:#fff;overflow:hidden;vertical-align:middle;}");
        sb.append(".busBadge{width:100%;height:100%;background:#0b3260;color:#fff;border:0.3mm solid #9ab3ca;border-radius:2.7mm;text-align:center;padding-top:2.0mm;overflow:hidden;}");
        sb.append(".busBadgeLabel{display:block;font-size:13px;font-weight:500;line-height:1.1;}");
        sb.append(".busBadgeNumber{display:block;font-size:31px;font-weight:500;line-height:1.0;margin-top:1.2mm;}");
        sb.append(".titleCell{width:78%;text-align:center;padding:0 3mm!important;}");
        sb.append(".title{font-size:16px;font-weight:500;line-height:1.25;color:#092c57;}");
        sb.append(".principal{font-size:11px;font-weight:500;line-height:1.2;color:#44566c;margin-top:1.4mm;}");

        sb.append(".infoPanel{width:100%;border:0.3mm solid #c8d0d8;border-radius:2.7mm;padding:2mm 1mm;margin-bottom:2.5mm;background:#fff;}");
        sb.append(".infoTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:rtl;}");
        sb.append(".infoTable td{border:0;vertical-align:middle;text-align:center;height:13mm;padding:0 2mm;}");
        // These right borders draw the two dividers. Seat, phone and driver cells are laid out
        // left to right, so the dividers fall between seat and phone and between phone and driver.
        sb.append(".seatInfo,.phoneInfo{border-right:0.45mm solid #07889f!important;}");
        // The three widths add up to 100%.
        sb.append(".driverInfo{width:41%;}.phoneInfo{width:29%;}.seatInfo{width:30%;}");
        sb.append(".infoContent{width:100%;border-collapse:collapse;table-layout:fixed;}");
        sb.append(".infoContent td{border:0!important;height:auto!important;padding:0!important;}");
        sb.append(".infoIconCell{width:17%;text-align:center!important;}");
        sb.append(".infoIcon{width:9mm;height:9mm;}");
        sb.append(".infoTextCell{text-align:center!important;}");
        sb.append(".infoLabel{display:block;font-size:12px;font-weight:500;color:#0e2e51;line-height:1.2;}");
        sb.append(".infoValue{display:block;font-size:12px;font-weight:500;color:#111;margin-top:.7mm;line-height:1.2;white-space:nowrap;overflow:hidden;}");

        sb.append(".busShell{width:96%;margin:0 auto;border:0.8mm solid #123f79;")
                .append("border-radius:12mm 12mm 8mm 8mm;overflow:hidden;background:#fff;}");

        // Forced LTR so the driver cell is on the left and the door cell on the right, matching
        // the seat grid below, whose seat 1 is leftmost.
        sb.append(".frontTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;}");
        sb.append(".frontTable td{height:16mm;text-align:center;vertical-align:middle;")
                .append("font-size:12px;font-weight:600;color:#123868;border-bottom:0.45mm solid #123f79;}");
        sb.append(".frontTable td+td{border-left:0.28mm solid #5378a7;}");
        sb.append(".frontCenter{background:#f1f7ff;font-size:13px!important;}");
        sb.append(".frontArrow{display:block;font-size:20px;line-height:5mm;margin-bottom:0.6mm;}");

        sb.append(".driverIcon{display:inline-block;width:5.8mm;height:5.8mm;border-radius:50%;")
                .append("background:#143f79;vertical-align:middle;margin-right:2mm;}");
        sb.append(".doorIcon{display:inline-block;width:5mm;height:7.5mm;border-radius:0.7mm;")
                .append("background:#143f79;vertical-align:middle;margin-left:2mm;position:relative;}");
        sb.append(".doorIcon:after{content:'';display:block;width:0.8mm;height:0.8mm;border-radius:50%;")
                .append("background:#fff;position:absolute;right:0.8mm;top:3.4mm;}");

        sb.append(".seatsWrap{padding:4mm 4.5mm 4.5mm 4.5mm;}");
        sb.append(".seatTable{width:100%;border-collapse:separate;border-spacing:2.3mm 2.0mm;")
                .append("table-layout:fixed;direction:ltr;}");
        sb.append(".seatTable td{vertical-align:middle;text-align:center;padding:0;}");
        // Four seat columns at 21.2% plus one aisle at 15.2% add up to exactly 100%.
        sb.append(".seatCol{width:21.2%;}");
        sb.append(".aisleCol{width:15.2%;}");
        // Seat height shrinks as rows grow so the grid stays on one page: 14.2mm up to 10 rows,
        // 11.5mm for 11–12 rows, 9.5mm beyond that. For example, 45 seats give 12 rows and 11.5mm
        // seats. The large top padding leaves room for the absolutely positioned number badge.
        sb.append(".seat{position:relative;width:100%;height:")
                .append(rows <= 10 ? "14.2mm" : rows <= 12 ? "11.5mm" : "9.5mm")
                .append(";border-radius:3.4mm;border:0.35mm solid #ccd5df;")
                .append("padding:4.3mm 1.3mm 1.2mm 1.3mm;direction:rtl;overflow:hidden;}");
        sb.append(".seat.occupied{background:#f0f8e9;border-color:#8fbd75;color:#111827;}");
        sb.append(".seat.emptySeat{background:#fff3f4;border-color:#f1a4ab;color:#111827;}");
        sb.append(".seatNo{position:absolute;top:1.0mm;left:1.1mm;width:5.8mm;height:5.8mm;")
                .append("line-height:5.8mm;text-align:center;border-radius:50%;background:#fff;")
                .append("border:0.25mm solid #dbe1e7;color:#17243a;font-size:9.5px;font-weight:600;}");
        // The name font drops to 7.8px once there are more than 10 rows, in step with the shorter
        // seats.
        sb.append(".seatName{width:100%;text-align:center;line-height:1.5;font-size:")
                .append(rows <= 10 ? "8.7px" : "7.8px")
                .append(";font-weight:600;overflow:hidden;white-space:nowrap;text-overflow:clip;}");
        sb.append(".emptySeat .seatName{font-size:9.5px;font-weight:600;color:#111827;}");

        // The aisle min-height repeats the .seat thresholds so the aisle cell matches the seat
        // height; change both together.
        sb.append(".aisle{height:100%;min-height:").append(rows <= 10 ? "14.2mm" : rows <= 12 ? "11.5mm" : "9.5mm")
                .append(";border-left:0.25mm dashed #cbd2db;border-right:0.25mm dashed #cbd2db;")
                .append("background:#f7f8fa;color:#173e75;text-align:center;vertical-align:middle;}");
        sb.append(".aisleText{font-size:10px;font-weight:600;white-space:nowrap;}");
        // A zero font size hides the non-breaking space that keeps the aisle div from collapsing
        // when it has no label.
        sb.append(".aisleBlank{font-size:0;}");

        sb.append("</style></head><body>");
        sb.append("<div class='page'>");
        sb.append("<div class='topBand'></div><div class='topAccent'></div>");

        // The LTR header puts the 78% title cell on the left and the bus badge on the right. Each
        // cell switches back to rtl for its own text.
        sb.append("<table class='header' dir='ltr'><tr>");
        // The school and principal names are queried fresh for every export, each through its own
        // connection, and escaped like all other dynamic text.
        sb.append("<td class='titleCell' dir='rtl'>")
                .append("<div class='title'>").append(escape(loadSchoolName())).append("</div>")
                .append("<div class='principal'>قائد/ة المدرسة: ")
                .append(escape(loadPrincipalName())).append("</div></td>");
        sb.append("<td class='busNoCell' dir='rtl'>")
                .append("<div class='busBadgeOuter'><div class='busBadge'>")
                .append("<span class='busBadgeLabel'>الباص</span>")
                .append("<span class='busBadgeNumber'>").append(escape(valueOrDash(busNumber))).append("</span>")
                .append("</div></div></td>");
        sb.append("</tr></table>");

        // The cells are emitted seat, phone, driver into an LTR row, so a right-to-left reader
        // meets the driver first.
        sb.append("<div class='infoPanel'><table class='infoTable' dir='ltr'><tr>");
        sb.append("<td class='seatInfo' dir='rtl'><table class='infoContent'><tr>")
                .append("<td class='infoTextCell'><span class='infoLabel'>عدد المقاعد</span><span class='infoValue'>")
                .append(totalSeats).append("</span></td>")
                .append("<td class='infoIconCell'><img class='infoIcon' src='")
                .append(ICON_SEAT).append("'/></td>")
                .append("</tr></table></td>");

        sb.append("<td class='phoneInfo' dir='rtl'><table class='infoContent'><tr>")
                .append("<td class='infoTextCell'><span class='infoLabel'>رقم الجوال</span><span class='infoValue'>")
                .append(escape(valueOrDash(driverPhone))).append("</span></td>")
                .append("<td class='infoIconCell'><img class='infoIcon' src='")
                .append(ICON_PHONE).append("'/></td>")
                .append("</tr></table></td>");

        sb.append("<td class='driverInfo' dir='rtl'><table class='infoContent'><tr>")
                .append("<td class='infoTextCell'><span class='infoLabel'>اسم السائق</span><span class='infoValue'>")
                .append(escape(valueOrDash(driverName))).append("</span></td>")
                .append("<td class='infoIconCell'><img class='infoIcon' src='")
                .append(ICON_DRIVER).append("'/></td>")
                .append("</tr></table></td>");
        sb.append("</tr></table></div>");

        sb.append("<div class='busShell'>");
        sb.append("<table class='frontTable'><tr>")
                .append("<td style='width:30%'><span class='driverIcon'></span> السائق</td>")
                .append("<td class='frontCenter' style='width:40%'>مقدمة الباص</td>")
                .append("<td style='width:30%'>الباب <span class='doorIcon'></span></td>")
                .append("</tr></table>");

        sb.append("<div class='seatsWrap'><table class='seatTable'>");

        // The zero-based row that gets the aisle label, so it sits roughly mid-bus. For example, 7
        // rows give index 3, the fourth row, and 1 row gives 0.
        int middleRow = Math.max(0, (rows - 1) / 2);
        int rowIndex = 0;

        // Each pass writes one row: seats first and first+1, the aisle, then first+2 and first+3.
        // With 30 seats the last pass starts at 29, so seats 31 and 32 become spacers. When
        // totalSeats is 0 or less the loop never runs and the table stays empty.
        for (int first = 1; first <= totalSeats; first += 4) {
            sb.append("<tr>");
            sb.append("<td class='seatCol'>"); appendSeat(sb, first,     totalSeats, assignments); sb.append("</td>");
            sb.append("<td class='seatCol'>"); appendSeat(sb, first + 1, totalSeats, assignments); sb.append("</td>");

            sb.append("<td class='aisleCol'><div class='aisle'>")
                    .append(rowIndex == middleRow
                            ? "<span class='aisleText'>الممر</span>"
                            : "<span class='aisleBlank'>&#160;</span>")
                    .append("</div></td>");

            sb.append("<td class='seatCol'>"); appendSeat(sb, first + 2, totalSeats, assignments); sb.append("</td>");
            sb.append("<td class='seatCol'>"); appendSeat(sb, first + 3, totalSeats, assignments); sb.append("</td>");
            sb.append("</tr>");
            rowIndex++;
        }

        sb.append("</table></div></div>");

        sb.append("</div></body></html>");

        return sb.toString();
    }

    /**
     * A seat number past the total gets an empty spacer div, always 14.2mm high whatever the row
     * count, so a short last row still fills its grid cells.
     */
    private static void appendSeat(StringBuilder sb, int seat, int totalSeats, Map<Integer, String> assignments) {
        if (seat > totalSeats) {
            sb.append("<div style='height:14.2mm'></div>");
            return;
        }

        // A missing, null or whitespace-only name counts as an empty seat and shows the
        // placeholder text with the emptySeat styling.
        String name = assignments == null ? null : assignments.get(seat);
        boolean occupied = name != null && !name.trim().isEmpty();

        sb.append("<div class='seat ").append(occupied ? "occupied" : "emptySeat").append("'>");
        sb.append("<span class='seatNo'>").append(seat).append("</span>");
        sb.append("<div class='seatName'>")
                .append(occupied ? escape(name.trim()).replace("\n", "<br/>") : "فارغ")
                .append("</div>");
        sb.append("</div>");
    }

    /**
     * Returns the trimmed principal_name from the row with the highest school_id. A dash is
     * returned when there is no connection, no row, a null or blank value, or a SQLException,
     * whose stack trace is printed. try-with-resources closes the statement, result set and
     * connection.
     */
    private static String loadPrincipalName() {
        String principalName = "";
        String sql = "SELECT principal_name\n"
                + "FROM schools\n"
                + "ORDER BY school_id DESC\n"
                + "LIMIT 1\n";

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

        return (principalName == null || principalName.trim().isEmpty()) ? "—" : principalName.trim();
    }

    /**
     * Same pattern as loadPrincipalName, but for school_name, with a fixed title text used for
     * every fallback case.
     */
    private static String loadSchoolName() {
        String schoolName = "";
        String sql = "SELECT school_name\n"
                + "FROM schools\n"
                + "ORDER BY school_id DESC\n"
                + "LIMIT 1\n";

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

        return (schoolName == null || schoolName.trim().isEmpty()) ? "اسم المدرسة" : schoolName.trim();
    }

    /**
     * The fonts are copied to temporary files on each call and passed to useFont as files. The
     * finally block deletes them whether rendering succeeds or throws, and deletion errors are
     * swallowed. If the bold copy fails, the regular temp file is left to its deleteOnExit.
     */
    private static void renderHtmlToPdf(File outFile, String html) throws Exception {
        File regular = extractResourceToTempFile(FONT_REGULAR, "cairo-regular", ".ttf");
        File bold = extractResourceToTempFile(FONT_BOLD, "cairo-bold", ".ttf");

        try (OutputStream os = new FileOutputStream(outFile)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // Selects openhtmltopdf's fast renderer.
            builder.useFastMode();
            builder.useFont(regular, "Cairo");
            builder.useFont(bold, "Cairo");
            // The ICU bidi splitter and reorderer order mixed runs of Arabic, Latin letters and
            // digits correctly in right-to-left text.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            // A null base URI is enough here because every image is a data URI and the fonts are
            // registered explicitly.
            builder.withHtmlContent(html, null);
            builder.toStream(os);
            builder.run();
        } finally {
            try { Files.deleteIfExists(regular.toPath()); } catch (Exception ignored) {}
            try { Files.deleteIfExists(bold.toPath()); } catch (Exception ignored) {}
        }
    }

    /**
     * Copies a classpath resource into a new temporary file and returns it. The file is created
     * before the resource is checked, so a missing resource throws IllegalStateException and
     * leaves an empty temp file that deleteOnExit removes when the JVM exits.
     */
    private static File extractResourceToTempFile(String resource, String prefix, String suffix) throws Exception {
        File temp = File.createTempFile(prefix, suffix);
        temp.deleteOnExit();

        try (InputStream in = BusSeatMapPdf.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Resource not found: " + resource);
            }
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        return temp;
    }

    /**
     * Uses the Desktop folder under user.home when it exists as a directory, otherwise user.home
     * itself. Name clashes are resolved by counting up: "name.pdf", then "name (1).pdf", "name
     * (2).pdf" and so on until a free name is found.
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
        // Replaces each character from the class \ / : * ? " < > | with a hyphen. For example,
        // "A/B:1" becomes "A-B-1", and a null or blank input becomes the dash from valueOrDash.
        String s = valueOrDash(value).replaceAll("[\\\\/:*?\"<>|]", "-").trim();
        return s.isEmpty() ? "غير محدد" : s;
    }

    /**
     * Trims its input; null, empty or whitespace-only input becomes an em dash.
     */
    private static String valueOrDash(String value) {
        return (value == null || value.trim().isEmpty()) ? "—" : value.trim();
    }

    /**
     * Null becomes an empty string. The ampersand is replaced first so the entities made by the
     * later replacements are not escaped again; for example, "<a&b>" becomes "&lt;a&amp;b&gt;".
     * Both quote kinds are escaped because the markup puts values inside single-quoted attributes.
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
