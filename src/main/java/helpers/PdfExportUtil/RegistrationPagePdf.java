/*
 * Exports the rows of a JavaFX student table as an A4, right-to-left PDF report with a header, a
 * logo, a title and a paginated data table. The desktop entry point checks the table, picks a free
 * file name, shows a modal "exporting" window and queues the export on the JavaFX application
 * thread, reporting success or failure through caller-supplied message handlers. The export copies
 * the visible leaf columns and cell values into a plain snapshot, builds well-formed XHTML from it
 * with a StringBuilder, and renders that HTML to the file with openhtmltopdf, using fonts copied
 * from the classpath into temporary files.
 */
package helpers.PdfExportUtil;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Static-only utility; every method reads only its arguments and the classpath resources named
 * below, so calls share no mutable state.
 */
public final class RegistrationPagePdf {

    /**
     * Classpath paths; the two fonts are required (a missing one makes the export throw), while a
     * missing logo only drops the image.
     */
    private static final String FONT_REGULAR = "/fonts/Cairo-Regular.ttf";
    private static final String FONT_BOLD = "/fonts/Cairo-Bold.ttf";
    private static final String LOGO = "/images/moe.png";

    /**
     * Private constructor, so the class is never instantiated.
     */
    private RegistrationPagePdf() {}

    /**
     * Returns as soon as the work is queued: the PDF is written later on the JavaFX application
     * thread, and both the success and the failure message come from that later run, not from this
     * call.
     */
    public static void exportRegistrationPageToDesktop(TableView<?> studentTable,
                                                       String schoolName,
                                                       String stageName,
                                                       String safName,
                                                       String faselName,
                                                       String dateText,
                                                       MessageHandler infoMessage,
                                                       MessageHandler warningMessage) {
        // The table's scene is needed because runExportWithLoading reads its window to own the
        // loading dialog; without it that call would throw a NullPointerException.
        if (studentTable == null || studentTable.getScene() == null) {
            showWarning(warningMessage, "تنبيه", "تعذر الوصول إلى جدول الطلاب للتصدير.");
            return;
        }

        // The name is chosen once, before the dialog opens, so a file created with that name in
        // the meantime is overwritten by the export.
        File outFile = desktopExportFile("تقرير الغياب والمخالفات", ".pdf");

        runExportWithLoading(
                studentTable,
                "جاري تصدير PDF...",
                () -> {
                    RegistrationPagePdf.exportRegistrationPage(
                            outFile,
                            studentTable,
                            schoolName,
                            stageName,
                            safName,
                            faselName,
                            dateText
                    );
                    // Runs only if exportRegistrationPage returned normally; any exception skips
                    // it and reaches the warning branch in runExportWithLoading.
                    showInfo(infoMessage,
                            "تصدير تقرير الغياب والمخالفات",
                            "تم تصدير تقرير الغياب والمخالفات على سطح المكتب بنجاح.");
                },
                warningMessage
        );
    }

    /**
     * Picks the first name not yet on disk by appending a counter, e.g. "report.pdf", then "report
     * (1).pdf", "report (2).pdf" and so on.
     */
    private static File desktopExportFile(String baseName, String extension) {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        // Falls back to the home folder itself when there is no Desktop directory.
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

    /**
     * Builds and shows an undecorated-looking progress window; the caller must keep the returned
     * Stage and close it, because user close requests are swallowed.
     */
    private static Stage showLoading(Window owner, String message) {
        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefSize(70, 70);

        Label msg = new Label(message);
        msg.getStyleClass().add("export-loading-message");

        VBox box = new VBox(14, pi, msg);
        box.setPadding(new Insets(18));
        box.setAlignment(Pos.CENTER);
        box.getStyleClass().add("export-loading-box");

        StackPane root = new StackPane(box);
        root.setPadding(new Insets(10));
        root.getStyleClass().add("export-loading-root");

        Stage st = new Stage();
        // Owner and icons are copied only when given; any failure while copying icons is ignored,
        // as icons are cosmetic.
        if (owner != null) st.initOwner(owner);
        try {
            if (owner instanceof Stage) {
                st.getIcons().addAll(((Stage) owner).getIcons());
            }
        } catch (Exception ignored) {}

        // Window-modal: blocks input to the owner window only, not to other windows of the
        // application.
        st.initModality(Modality.WINDOW_MODAL);
        st.setResizable(false);
        st.setTitle("تصدير");

        pi.setStyle("-fx-progress-color: #2563EB;");
        msg.setStyle("-fx-font-size: 15px;-fx-text-fill: #333;");
        box.setStyle("-fx-background-color: white;-fx-background-radius: 12;-fx-border-color: #D6DFEA;-fx-border-radius: 12;");
        root.setStyle("-fx-background-color: rgba(0,0,0,0.12);");

        Scene loadingScene = new Scene(root);
        st.setScene(loadingScene);

        st.setWidth(360);
        st.setHeight(220);
        // Consuming the close request keeps the dialog open until runExportWithLoading closes it
        // in its finally block.
        st.setOnCloseRequest(event -> event.consume());
        st.show();
        return st;
    }

    /**
     * Shows the dialog first, then queues the action with Platform.runLater, so the action runs on
     * the JavaFX application thread after this method returns; exceptions become a warning and the
     * dialog is always closed.
     */
    private static void runExportWithLoading(Node ownerNode,
                                             String message,
                                             ExportTask action,
                                             MessageHandler warningMessage) {
        Window owner = ownerNode.getScene().getWindow();
        Stage loading = showLoading(owner, message);

        Platform.runLater(() -> {
            try {
                action.run();
            } catch (Exception ex) {
                ex.printStackTrace();
                showWarning(warningMessage,
                        "تعذر إكمال التصدير",
                        ex.getMessage() == null
                                ? "حدث خطأ أثناء التصدير."
                                : ex.getMessage());
            } finally {
                loading.close();
            }
        });
    }

    /**
     * A null handler silently drops the message; showWarning below behaves the same way.
     */
    private static void showInfo(MessageHandler handler, String title, String message) {
        if (handler != null) {
            handler.show(title, message);
        }
    }

    private static void showWarning(MessageHandler handler, String title, String message) {
        if (handler != null) {
            handler.show(title, message);
        }
    }

    // =====================================================
    // Main Export
    // =====================================================

    public static void exportRegistrationPage(File outFile,
                                              TableView<?> studentTable,
                                              String schoolName,
                                              String stageName,
                                              String safName,
                                              String faselName,
                                              String dateText) throws Exception {

        // Only the file and the table are checked; the text arguments may be null and fall back to
        // defaults in StudentTableView.
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(studentTable, "studentTable is required");

        // The table is copied into plain lists first, so HTML building never touches JavaFX
        // objects.
        StudentTableView view = StudentTableView.from(
                studentTable,
                schoolName,
                stageName,
                safName,
                faselName,
                dateText
        );

        String html = buildHtml(view);
        renderHtmlToPdf(outFile, html);
    }

    // =====================================================
    // Render
    // =====================================================

    private static void renderHtmlToPdf(File outFile, String html) throws Exception {

        // The builder is given File objects here, so the bundled fonts are first copied out of the
        // classpath; a missing font throws FileNotFoundException before the output file is opened.
        File regular = extractResourceToTempFile(FONT_REGULAR, "cairo-regular", ".ttf");
        File bold = extractResourceToTempFile(FONT_BOLD, "cairo-bold", ".ttf");

        // Opening the stream creates or truncates outFile, so a rendering failure can leave a
        // partial or empty file behind.
        try (OutputStream os = new FileOutputStream(outFile)) {

            PdfRendererBuilder builder = new PdfRendererBuilder();

            builder.useFastMode();
            // Both files are registered under the single family name that the CSS font-family
            // lists first.
            builder.useFont(regular, "Cairo");
            builder.useFont(bold, "Cairo");

            // ICU splitting and reordering let Arabic and mixed-direction text come out in visual
            // order in the PDF.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

            // No base URI is given; this works because the only external resource, the logo, is
            // embedded as a data URI.
            builder.withHtmlContent(html, null);
            builder.toStream(os);
            builder.run();
        } finally {
            // Runs whether or not rendering succeeded, so temporary font copies do not pile up
            // between exports.
            regular.delete();
            bold.delete();
        }
    }

    // =====================================================
    // HTML
    // =====================================================

    private static String buildHtml(StudentTableView view) {

        // An empty string here means the logo could not be read, and appendHeaderBlock then leaves
        // the image out.
        String logo = resourceToDataUriQuiet(LOGO, "image/png");

        StringBuilder sb = new StringBuilder(12000);

        // The renderer parses this as XHTML, so the markup must be well-formed XML. That is why
        // tags are self-closed (<br/>, <img .../>, <meta .../>) and the non-breaking space is
        // written as &#160;, since &nbsp; is not a predefined XML entity.
        sb.append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>");
        sb.append("<head><meta charset='UTF-8'/>");

        sb.append("<style>");
        // Top margin is smaller than the others, giving the header more room on the first page.
        sb.append("@page{size:A4 portrait;margin:10mm 16mm 16mm 16mm;}");
        sb.append("*{box-sizing:border-box;}");
        sb.append("body{margin:0;padding:0;background:#fff;color:#111;font-family:'Cairo',Arial,sans-serif;font-size:12px;direction:rtl;}");
        // The header table is laid out left-to-right so its first cell really sits on the left,
        // while each cell's text stays right-to-left.
        sb.append(".headerTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;}"
                + ".headerTable td{vertical-align:top;}");
        sb.append(".h-left{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}");
        sb.append(".h-center{text-align:center;width:34%;}");
        sb.append(".h-right{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}");
        sb.append(".logo{width:120px;height:auto;margin-top:2px;}"
                + ".sep{margin:8px 0 12px;border-top:2px solid #b9c3cf;}");
        sb.append(".title{text-align:center;font-size:12px;font-weight:700;margin:0 0 2px;}");
        sb.append(".subtitle{text-align:center;font-size:12px;font-weight:600;margin:0 0 14px;}");
        sb.append(".mainCard{border:none;border-radius:0;background:#fff;padding:0;margin-top:0;}");
        sb.append(".card{border:1px solid #d0d7e2;border-radius:8px;background:#fff;padding:10px;page-break-inside:avoid;min-height:255px;}");
        sb.append(".tableFull{width:100%;margin-bottom:10px;}");
        sb.append(".tableCard{border:none;border-radius:0;padding:0;height:auto;min-height:0;page-break-inside:auto;}");
        sb.append(".empty{color:#64748b;text-align:center;padding:20px;font-size:12px;}");
        // The -fs-table-paginate extension together with the table-header-group rule below makes
        // the renderer repeat the column headers on every page the table spans.
        sb.append(".dataTable{width:100%;margin:0 auto;border-collapse:collapse;table-layout:fixed;direction:ltr;-fs-table-paginate:paginate;}");
        sb.append(".dataTable thead{display:table-header-group;}");
        sb.append(".dataTable th{background:#1f4e79;color:#fff;font-weight:400;border:1px solid #d0d7e2;padding:7px 6px;font-size:12px;line-height:1.3;white-space:normal;text-align:center;}");
        sb.append(".dataTable td{border:1px solid #d0d7e2;padding:7px 6px;font-size:12px;font-weight:400;line-height:1.35;white-space:normal;text-align:center;color:#111;}");
        // Name cells drop their own padding and use nested blocks that keep the name on one line,
        // cutting overflow with an ellipsis instead of wrapping.
        sb.append(".dataTable tr{page-break-inside:avoid;}"
                + ".dataTable .name{text-align:right;direction:rtl;padding:0!important;font-weight:400;}"
                + ".vwrap{display:block;width:100%;height:100%;overflow:hidden;}"
                + ".vcell{display:block;width:100%;padding:7px 6px;font-weight:400;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;}");
        sb.append("</style></head><body>");

        // Order matters: official header, then the title lines, then the table card.
        appendOfficialHeader(sb, logo, view);
        appendReportTitle(sb, view);

        sb.append("<div class='mainCard'>");

        sb.append("<div class='tableFull'>");
        sb.append("<div class='card tableCard'>");
        appendStudentTable(sb, view);
        sb.append("</div>"); // card
        sb.append("</div>"); // tableFull

        sb.append("</div>"); // mainCard

        sb.append("</body></html>");
        return sb.toString();
    }

    /**
     * Columns are written in reverse because the table is laid out left-to-right: for columns [A,
     * B, C] the cells come out C, B, A, so the first JavaFX column appears at the right edge, as a
     * right-to-left reader expects.
     */
    private static void appendStudentTable(StringBuilder sb, StudentTableView view) {
        if (view == null || view.columns.isEmpty()) {
            sb.append("<div class='empty'>لا توجد أعمدة لعرضها.</div>");
            return;
        }

        sb.append("<table class='dataTable'>");
        appendTableColumnWidths(sb, view.columnWidths);
        sb.append("<thead><tr>");
        for (int i = view.columns.size() - 1; i >= 0; i--) {
            sb.append("<th>").append(esc(view.columns.get(i))).append("</th>");
        }
        sb.append("</tr></thead><tbody>");

        if (view.rows.isEmpty()) {
            // A table with columns but no rows gets one placeholder cell spanning all of them, so
            // the header still renders.
            sb.append("<tr><td colspan='").append(view.columns.size()).append("'>لا توجد بيانات لعرضها</td></tr>");
        } else {
            for (List<String> row : view.rows) {
                sb.append("<tr>");
                for (int i = view.columns.size() - 1; i >= 0; i--) {
                    // A row shorter than the column list yields empty cells; rows built by
                    // StudentTableView.from always have one entry per column.
                    String value = i < row.size() ? row.get(i) : "";
                    String header = view.columns.get(i) == null ? "" : view.columns.get(i);
                    // Any header containing the substring "اسم" gets the single-line name layout;
                    // every other column is a plain centered cell.
                    if (header.contains("اسم")) {
                        sb.append("<td class='name'><div class='vwrap'><div class='vcell'>")
                                .append(esc(value)).append("</div></div></td>");
                    } else {
                        sb.append("<td class='c'>").append(esc(value)).append("</td>");
                    }
                }
                sb.append("</tr>");
            }
        }

        sb.append("</tbody></table>");
    }

    /**
     * Turns pixel widths into percentages in the same reversed order as the headers. Null or
     * non-positive widths count as 80. Example: [200, 100, 100] gives total 400 and cols 25.00%,
     * 25.00%, 50.00%. Each share is raised to at least 6%, so the sum can exceed 100.
     */
    private static void appendTableColumnWidths(StringBuilder sb, List<Double> widths) {
        if (widths == null || widths.isEmpty()) {
            return;
        }

        double total = 0.0;
        for (Double w : widths) {
            total += (w == null || w <= 0) ? 80.0 : w;
        }

        if (total <= 0.0) return;

        sb.append("<colgroup>");
        for (int i = widths.size() - 1; i >= 0; i--) {
            double w = widths.get(i) == null || widths.get(i) <= 0 ? 80.0 : widths.get(i);
            double pct = Math.max(6.0, (w * 100.0) / total);
            // Locale.US forces a dot as the decimal separator, which CSS requires even when the
            // default locale would use a comma.
            sb.append("<col style='width:").append(String.format(Locale.US, "%.2f", pct)).append("%'/>");
        }
        sb.append("</colgroup>");
    }

    // =====================================================
    // Header
    // =====================================================

    private static void appendOfficialHeader(StringBuilder sb, String logo, StudentTableView view) {

        // Only the school name comes from data, so only it is escaped; the rest is fixed markup
        // with line breaks.
        String schoolName = view == null ? "" : emptyTo(view.schoolName, "المدرسة");
        // Reference number, date and attachments are left as dotted blanks to be filled in by
        // hand.
        String leftHeader = "الرقم: ...........<br/>"
                + "التاريخ: ...........<br/>"
                + "المرفقات: ...........";
        String rightHeader = "المملكة العربية السعودية<br/>"
                + "وزارة التعليم<br/>"
                + esc(schoolName);
        appendHeaderBlock(sb, logo, leftHeader, rightHeader);
    }

    private static void appendReportTitle(StringBuilder sb, StudentTableView view) {
        // The constructor of StudentTableView already applied the same defaults; these calls only
        // matter if a view built another way reaches here.
        String date = view == null ? "" : safe(view.dateText);
        String grade = view == null ? "" : emptyTo(view.safName, "الكل");
        String klass = view == null ? "" : emptyTo(view.faselName, "الكل");
        sb.append("<div class='title'>")
          .append("تقرير الغياب والمخالفات بتاريخ ")
          .append(esc(emptyTo(date, "...")))
          .append("</div>");
        sb.append("<div class='subtitle'>")
          .append("(الصف: ").append(esc(grade)).append(") &#160;&#160; (الفصل: ").append(esc(klass)).append(")")
          .append("</div>");
    }

    /**
     * The left and right strings are inserted as raw markup, so callers must escape any data they
     * contain, as appendOfficialHeader does.
     */
    private static void appendHeaderBlock(StringBuilder sb,
                                          String logo,
                                          String leftHeader,
                                          String rightHeader) {

        sb.append("<table class='headerTable'><tr>");

        sb.append("<td class='h-left'>")
          .append(leftHeader == null ? "" : leftHeader)
          .append("</td>");

        sb.append("<td class='h-center'>");
        // The logo is skipped both for null and for an empty string, the value
        // resourceToDataUriQuiet returns on any failure.
        if (logo != null && !logo.isEmpty()) {
            sb.append("<img class='logo' src='").append(logo).append("' alt='' />");
        }
        sb.append("</td>");

        sb.append("<td class='h-right'>")
          .append(rightHeader == null ? "" : rightHeader)
          .append("</td>");

        sb.append("</tr></table>");
        // Draws the horizontal rule that separates the header from the report title.
        sb.append("<div class='sep'></div>");
    }

    // =====================================================
    // Helpers
    // =====================================================

    private static boolean isNameColumn(String columnName) {
        // Null or blank input gives "", which contains neither word, so the result is false.
        String s = safe(columnName);
        return s.contains("اسم") || s.contains("الطالب");
    }

    /**
     * Swallows every failure, including a missing resource and read errors, and returns "" so that
     * a broken logo never stops an export.
     */
    private static String resourceToDataUriQuiet(String resourcePath, String mime) {
        try (InputStream is = RegistrationPagePdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) return "";
            byte[] bytes = readAllBytesCompat(is);
            return "data:" + mime + ";base64," +
                    Base64.getEncoder().encodeToString(bytes);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Throws FileNotFoundException when the resource is absent; otherwise copies it to a new
     * temporary file in 8 KB chunks and returns that file.
     */
    private static File extractResourceToTempFile(String resourcePath,
                                                  String prefix,
                                                  String suffix) throws IOException {
        try (InputStream is = RegistrationPagePdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }

            File temp = File.createTempFile(prefix, suffix);
            // Every export writes two new copies; renderHtmlToPdf deletes them once the PDF is
            // written, and deleteOnExit covers any that could not be deleted then.
            temp.deleteOnExit();

            try (OutputStream os = new FileOutputStream(temp)) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = is.read(buf)) != -1) {
                    os.write(buf, 0, r);
                }
            }

            return temp;
        }
    }

    /**
     * Reads the stream to its end into memory, 8 KB at a time; the stream is left open for the
     * caller to close.
     */
    private static byte[] readAllBytesCompat(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = is.read(buf)) != -1) {
            bos.write(buf, 0, r);
        }
        return bos.toByteArray();
    }

    /**
     * Trims and then escapes; "&" must be replaced first, otherwise the "&lt;" produced for "<"
     * would be turned into "&amp;lt;". Example: " a<b " becomes "a&lt;b".
     */
    private static String esc(String s) {
        String v = safe(s);
        return v
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Null becomes "" and surrounding whitespace is removed, so later checks treat blank text as
     * empty.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Whitespace-only input counts as empty, e.g. "  " with fallback "الكل" returns "الكل".
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    // =====================================================
    // Model
    // =====================================================

    private static final class StudentTableView {
        /**
         * Header texts after defaulting; the constructor guarantees none of these strings is null.
         */
        final String schoolName;
        final String stageName;
        final String safName;
        final String faselName;
        final String dateText;
        /**
         * columns, columnWidths and every list in rows are index-aligned: entry i in each belongs
         * to the same leaf column, in on-screen left-to-right order.
         */
        final List<String> columns;
        final List<Double> columnWidths;
        final List<List<String>> rows;

        private StudentTableView(String schoolName,
                                 String stageName,
                                 String safName,
                                 String faselName,
                                 String dateText,
                                 List<String> columns,
                                 List<Double> columnWidths,
                                 List<List<String>> rows) {
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.stageName = emptyTo(stageName, "");
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            this.dateText = emptyTo(dateText, "");
            this.columns = columns;
            this.columnWidths = columnWidths;
            this.rows = rows;
        }

        /**
         * Takes a snapshot of the visible leaf columns and all items, including items scrolled out
         * of view; later changes to the table do not affect it.
         */
        static StudentTableView from(TableView<?> table,
                                     String schoolName,
                                     String stageName,
                                     String safName,
                                     String faselName,
                                     String dateText) {
            List<TableColumn<?, ?>> leafColumns = new ArrayList<>();
            collectVisibleLeafColumns(table.getColumns(), leafColumns);

            List<String> headers = new ArrayList<>();
            List<Double> widths = new ArrayList<>();
            for (TableColumn<?, ?> c : leafColumns) {
                // A column with no text gets a single space as its header.
                headers.add(emptyTo(c.getText(), " "));
                // Uses the preferred width, not the current on-screen width; a non-positive value
                // becomes 80, the same default the width conversion uses.
                widths.add(c.getPrefWidth() > 0 ? c.getPrefWidth() : 80.0);
            }

            List<List<String>> rows = new ArrayList<>();
            ObservableList<?> items = table.getItems();
            if (items != null) {
                for (Object item : items) {
                    List<String> row = new ArrayList<>();
                    for (TableColumn<?, ?> c : leafColumns) {
                        row.add(cellText(c, item));
                    }
                    rows.add(row);
                }
            }

            return new StudentTableView(schoolName, stageName, safName, faselName, dateText,
                headers, widths, rows);
        }

        /**
         * Depth-first walk that flattens nested columns into their leaves; a hidden parent hides
         * all of its children, and null entries are skipped.
         */
        private static void collectVisibleLeafColumns(ObservableList<? extends TableColumn<?, ?>> source,
                                                      List<TableColumn<?, ?>> out) {
            if (source == null) return;
            for (TableColumn<?, ?> c : source) {
                if (c == null || !c.isVisible()) continue;
                if (c.getColumns() != null && !c.getColumns().isEmpty()) {
                    collectVisibleLeafColumns(c.getColumns(), out);
                } else {
                    out.add(c);
                }
            }
        }

        /**
         * Reads each value through the column's cell value factory, so it matches the underlying
         * data rather than any custom cell rendering; null values and any exception give "".
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private static String cellText(TableColumn column, Object item) {
            try {
                Object value = column.getCellData(item);
                return value == null ? "" : String.valueOf(value);
            } catch (Exception ex) {
                return "";
            }
        }
    }

    /**
     * Callback for user-facing messages; both the info and the warning paths use this same type.
     */
    @FunctionalInterface
    public interface MessageHandler {
        void show(String title, String message);
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions, which runExportWithLoading catches
     * and reports.
     */
    @FunctionalInterface
    private interface ExportTask {
        void run() throws Exception;
    }
}
