/*
 * Turns an on-screen JavaFX absence-statistics page into an A4 right-to-left PDF. ReportView.from
 * reads the page's filter values and splits its analytics area into rows of cards. buildHtml turns
 * each card into either a PNG snapshot embedded as a data URI or HTML rebuilt from the card's
 * chart, table or label rows. renderHtmlToPdf then hands that XHTML to openhtmltopdf together with
 * temporary copies of the bundled fonts. The desktop entry point shows a modal loading window,
 * runs the export later on the FX thread, and reports success or failure through caller-supplied
 * message handlers.
 */
package helpers.PdfExportUtil;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Transform;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

/**
 * PDF export for absence analytics.
 *
 * Public API:
 * AbsenceStatisticsPdf.exportAbsenceStatistics(
 *     outFile,
 *     exportPageRoot
 * );
 */
public final class AbsenceStatisticsPdf {

    /**
     * Classpath font resources. They are copied to temp files on each export because the PDF
     * builder is given font files, and they are registered under the family name that the
     * stylesheet's font-family asks for.
     */
    private static final String FONT_REGULAR = "/fonts/Cairo-Regular.ttf";
    private static final String FONT_BOLD = "/fonts/Cairo-Bold.ttf";
    /**
     * Classpath logo image. If it is missing, the header is rendered without an image instead of
     * failing the export.
     */
    private static final String LOGO = "/images/moe.png";
    /**
     * Each snapshot is taken at three times the node's size, so a card 200 by 100 layout units
     * wide yields a 600 by 300 pixel PNG and stays sharp when scaled to the page width.
     */
    private static final double SNAPSHOT_SCALE = 3.0;
    /**
     * Width forced onto the analytics container while snapshots are taken, so card images share
     * one layout width however the window is currently sized.
     */
    private static final double EXPORT_CONTENT_WIDTH = 880.0;

    private AbsenceStatisticsPdf() {}

    /**
     * Desktop entry point: checks that the page is attached to a scene, picks a free file name,
     * and runs the export behind a loading window. Success and failure messages go through the
     * given handlers, and either handler may be null.
     */
    public static void exportAbsenceStatisticsToDesktop(Node exportPageRoot,
                                                        MessageHandler infoMessage,
                                                        MessageHandler warningMessage) {
        // The owner window of the loading dialog comes from the node's scene, so a detached node
        // is rejected before any window or file is created.
        if (exportPageRoot == null || exportPageRoot.getScene() == null) {
            showWarning(warningMessage, "تنبيه", "تعذر الوصول إلى محتوى الصفحة للتصدير.");
            return;
        }
        // The file name is fixed before the task starts. A name that was free here could still be
        // taken by the time the task writes the file.
        final File outFile = desktopExportFile("تقرير إحصاءات الغياب", ".pdf");

        // The anonymous task reports success only after exportAbsenceStatistics returns. Any
        // exception it throws skips the success message and is handled by runExportWithLoading.
        runExportWithLoading(exportPageRoot, "جاري تصدير PDF...", new ExportTask() {
            @Override
            public void run() throws Exception {
                AbsenceStatisticsPdf.exportAbsenceStatistics(outFile, exportPageRoot);
                showInfo(infoMessage, "تصدير تقرير إحصاءات الغياب",
                        "تم تصدير تقرير إحصاءات الغياب على سطح المكتب بنجاح.");
            }
        }, warningMessage);
    }

    /**
     * Picks the Desktop folder under the user's home directory, or the home directory itself when
     * Desktop is absent, then appends a counter until the name is unused. For example, with
     * report.pdf and report (1).pdf already present, it returns report (2).pdf.
     */
    private static File desktopExportFile(String baseName, String extension) {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        // Both the missing-folder case and a plain file named Desktop fall back to the home
        // directory.
        if (!desktop.exists() || !desktop.isDirectory()) desktop = new File(System.getProperty("user.home"));
        File f = new File(desktop, baseName + extension);
        int i = 1;
        // Probes names in order until one does not exist. The counter starts at 1, so the first
        // clash yields the " (1)" suffix.
        while (f.exists()) {
            f = new File(desktop, baseName + " (" + i + ")" + extension);
            i++;
        }
        return f;
    }

    /**
     * Builds and shows a small window-modal progress dialog tied to the owner window. The caller
     * must close it, and runExportWithLoading does so in a finally block.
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
        // Without an owner, the WINDOW_MODAL setting below blocks no other window.
        if (owner != null) st.initOwner(owner);
        try {
            // Copy the owner's icons to the loading window
            if (owner instanceof Stage) st.getIcons().addAll(((Stage) owner).getIcons());
        } catch (Exception ignored) {
            // ignore icon copy failures (not critical)
        }
        // Modality has to be set before show(), which is why it is set here and not after the
        // scene is attached.
        st.initModality(Modality.WINDOW_MODAL);
        st.setResizable(false);
        st.setTitle("تصدير");
        pi.setStyle("-fx-progress-color: #2563EB;");
        msg.setStyle("-fx-font-size: 15px;" +
                "-fx-text-fill: #333;");
        box.setStyle("-fx-background-color: white;" +
                "-fx-background-radius: 12;" +
                "-fx-border-color: #D6DFEA;" +
                "-fx-border-radius: 12;");
        root.setStyle("-fx-background-color: rgba(0,0,0,0.12);");
        Scene loadingScene = new Scene(root);
        st.setScene(loadingScene);
        st.setWidth(360);
        st.setHeight(220);
        // The loading window cannot be closed by the user
        st.setOnCloseRequest(event -> event.consume());
        // show() is non-blocking, so the caller continues and schedules the export while the
        // dialog is up.
        st.show();
        return st;
    }

    /**
     * Shows the loading dialog, then queues the action with Platform.runLater so the dialog is
     * displayed before the work begins. Because of this, the action and the snapshot code it
     * reaches run on the FX application thread.
     */
    private static void runExportWithLoading(Node exportPageRoot,
                                             String message,
                                             ExportTask action,
                                             MessageHandler warningMessage) {
        Window owner = exportPageRoot.getScene().getWindow();
        Stage loading = showLoading(owner, message);
        // Work queued here runs on the FX thread, so snapshotNodeToDataUri takes its direct path
        // instead of its FutureTask path.
        Platform.runLater(() -> {
            try {
                action.run();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Exceptions without a message, such as many NullPointerExceptions, fall back to a
                // generic text so the warning is never blank.
                showWarning(warningMessage, "تعذر إكمال التصدير", ex.getMessage() == null ? "حدث خطأ أثناء التصدير." : ex.getMessage());
            } finally {
                // The dialog is closed in finally, whether the export succeeds or fails. Its
                // close-request handler blocks the user from closing it, so this call is the only
                // way it closes.
                loading.close();
            }
        });
    }

    /**
     * Null-tolerant wrapper, so callers may pass no handler and simply get no message.
     */
    private static void showInfo(MessageHandler handler, String title, String message) {
        if (handler != null) handler.show(title, message);
    }

    private static void showWarning(MessageHandler handler, String title, String message) {
        if (handler != null) handler.show(title, message);
    }

    /**
     * Synchronous export. It extracts the model from the live node tree, builds the XHTML and
     * writes the PDF to outFile, overwriting it if it exists. Snapshots touch the scene graph, so
     * calling from a background thread relies on the FutureTask hand-off in snapshotNodeToDataUri.
     */
    public static void exportAbsenceStatistics(File outFile, Node exportPageRoot) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(exportPageRoot, "exportPageRoot is required");

        // Reading the node tree has to finish before rendering, because buildHtml works only from
        // the ReportView and the nodes it holds.
        ReportView view = ReportView.from(exportPageRoot);
        String html = buildHtml(view);
        renderHtmlToPdf(outFile, html);
    }

    /**
     * Configures openhtmltopdf for right-to-left Arabic text and streams the result straight to
     * the output file.
     */
    private static void renderHtmlToPdf(File outFile, String html) throws Exception {
        // Both fonts are extracted before the output file is opened, so a missing font resource
        // throws without creating the PDF. Each call writes new temp files, and these are deleted
        // once the PDF is written.
        File regular = extractResourceToTempFile(FONT_REGULAR, "cairo-regular", ".ttf");
        File bold = extractResourceToTempFile(FONT_BOLD, "cairo-bold", ".ttf");

        // FileOutputStream creates or truncates outFile here. A failure inside run() can therefore
        // leave a partial or empty file.
        try (OutputStream os = new FileOutputStream(outFile)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            // Fast mode selects openhtmltopdf's faster layout path. It does not change which CSS
            // the stylesheet relies on.
            builder.useFastMode();
            builder.useFont(regular, "Cairo");
            builder.useFont(bold, "Cairo");
            // The ICU bidi splitter and reorderer let mixed Arabic and Latin runs, such as the
            // date ranges in the title, be ordered right-to-left.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());
            // The base URI is null because every image in the document is an inline data URI, so
            // no relative paths need resolving.
            builder.withHtmlContent(html, null);
            builder.toStream(os);
            builder.run();
        } finally {
            // The font files are deleted in finally whether rendering succeeded or not.
            // deleteOnExit remains as a second cleanup for any file this fails to remove.
            regular.delete();
            bold.delete();
        }
    }

    /**
     * Assembles a single XHTML string: a stylesheet, the header and title block, then one block
     * per analytics row. Rows containing a table start a new page that repeats the header and
     * title.
     */
    private static String buildHtml(ReportView view) {
        // A missing logo gives an empty string, which appendHeaderBlock treats as "no image".
        String logo = resourceToDataUriQuiet(LOGO, "image/png");
        StringBuilder sb = new StringBuilder(12000);
        sb.append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'><head><meta charset='UTF-8'/><style>");
        // A4 portrait
        sb.append("@page{size:A4 portrait;margin:10mm 16mm 16mm 16mm;}");
        // Border-box sizing keeps padded cards inside their 50% cells instead of overflowing the
        // row.
        sb.append("*{box-sizing:border-box;}");
        sb.append("body{margin:0;padding:0;background:#fff;color:#111;font-family:'Cairo',Arial,sans-serif;font-size:12px;direction:rtl;}");
        sb.append(".headerTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;}");
        sb.append(".headerTable td{vertical-align:top;}");
        sb.append(".h-left{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}");
        sb.append(".h-center{text-align:center;width:34%;}");
        sb.append(".h-right{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}");
        sb.append(".logo{width:120px;height:auto;margin-top:2px;}");
        sb.append(".sep{margin:8px 0 12px;border-top:2px solid #b9c3cf;}");
        sb.append(".title{text-align:center;font-size:12px;font-weight:600;margin:0 0 2px;}");
        sb.append(".subtitle{text-align:center;font-size:12px;font-weight:600;margin:0 0 14px;}");
        sb.append(".mainCard{border:none;border-radius:0;background:#fff;padding:0;margin-top:0;}");
        // The rows are CSS tables with fixed layout, so two cards always split the width evenly
        // regardless of their content.
        sb.append(".row{width:100%;display:table;table-layout:fixed;border-spacing:8px 0;margin-bottom:10px;}");
        sb.append(".cardCell{display:table-cell;width:50%;vertical-align:top;border:1px solid #d0d7e2;border-radius:8px;background:#fff;padding:10px;page-break-inside:avoid;}");
        sb.append(".card{border:1px solid #d0d7e2;border-radius:8px;background:#fff;padding:10px;page-break-inside:avoid;min-height:255px;}");
        // Applied to the wrapper of every table row, forcing each table onto a fresh page that
        // begins with its own repeated header.
        sb.append(".tablePage{page-break-before:always;}");
        sb.append(".tableFull{width:100%;margin-bottom:10px;}");
        sb.append(".tableCard{border:none;border-radius:0;padding:0;height:auto;min-height:0;page-break-inside:auto;}");
        sb.append(".cardTitle{font-size:12px;font-weight:700;color:#111;margin:0 0 8px;text-align:right;}");
        sb.append(".empty{color:#64748b;text-align:center;padding:20px;font-size:12px;}");
        // DataTable styles
        sb.append(".dataTable{width:100%;margin:0 auto;border-collapse:collapse;table-layout:fixed;direction:ltr;-fs-table-paginate:paginate;}");
        // Together with the paginate property set on .dataTable, this makes the table header
        // repeat at the top of every page a long table spans.
        sb.append(".dataTable thead{display:table-header-group;}");
        sb.append(".dataTable th{background:#1f4e79;color:#fff;font-weight:400;border:1px solid #d0d7e2;padding:7px 6px;font-size:12px;line-height:1.3;white-space:normal;text-align:center;}");
        sb.append(".dataTable td{border:1px solid #d0d7e2;padding:7px 6px;font-size:12px;font-weight:400;line-height:1.35;white-space:normal;text-align:center;color:#111;}");
        // Rows are kept whole, so a page break falls between rows and never cuts through a row.
        sb.append(".dataTable tr{page-break-inside:avoid;}");
        sb.append(".dataTable .name{text-align:right;direction:rtl;padding:0!important;font-weight:400;}");
        sb.append(".vwrap{display:block;width:100%;height:100%;overflow:hidden;}");
        // Name cells stay on one line and are cut with an ellipsis, so long names cannot stretch a
        // row's height.
        sb.append(".vcell{display:block;width:100%;padding:7px 6px;font-weight:400;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;}");
        sb.append(".dataTable tr:nth-child(even) td{background:#f3f6fb;}");
        // Other styles
        sb.append(".legend{width:100%;border-collapse:collapse;font-size:12px;}");
        sb.append(".legend td{padding:5px;border-bottom:1px solid #edf2f7;}");
        sb.append(".valuePill{background:#eff6ff;color:#1d4ed8;border-radius:999px;padding:2px 8px;font-weight:800;display:inline-block;min-width:34px;text-align:center;}");
        sb.append(".redPill{background:#fee2e2;color:#b91c1c;}");
        sb.append(".barBox{height:9px;background:#e5e7eb;border-radius:999px;overflow:hidden;}");
        sb.append(".barFill{height:9px;background:#2563eb;border-radius:999px;}");
        sb.append(".barFill.red{background:#ef4444;}");
        sb.append(".cardImageCell{display:table-cell;width:50%;vertical-align:top;padding:0;page-break-inside:avoid;}");
        // Left-to-right direction on snapshot wrappers keeps the right-to-left body from changing
        // how the image is positioned.
        sb.append(".snapshotWrap{width:100%;page-break-inside:avoid;direction:ltr;unicode-bidi:embed;}");
        sb.append(".snapshotImg{width:100%;height:auto;display:block;direction:ltr;}");
        sb.append("</style></head><body>");
        appendOfficialHeader(sb, logo, view);
        appendReportTitle(sb, view);
        sb.append("<div class='mainCard'>");
        // With no rows found, the body is a single placeholder message below the header.
        if (view.rows.isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
        } else {
            // Rows are emitted in the order ReportView collected them, which follows the analytics
            // container's child order.
            for (List<Node> row : view.rows) {
                // A row counts as a table row if any of its nodes contains a TableView anywhere in
                // its subtree.
                boolean tableRow = rowContainsTable(row);
                if (tableRow) {
                    // The header and title are repeated inside the page-break wrapper, so each
                    // table page reads as a self-contained report page.
                    sb.append("<div class='tablePage'>");
                    appendOfficialHeader(sb, logo, view);
                    appendReportTitle(sb, view);
                    appendRow(sb, row, true);
                    sb.append("</div>");
                } else {
                    appendRow(sb, row, false);
                }
            }
        }
        sb.append("</div></body></html>");
        return sb.toString();
    }

    /**
     * Left block: blank reference fields. Right block: fixed authority lines plus the school name.
     * The school name defaults to a placeholder when empty and to an empty string when the view is
     * null.
     */
    private static void appendOfficialHeader(StringBuilder sb, String logo, ReportView view) {
        String schoolName = view == null ? "" : emptyTo(view.schoolName, "المدرسة");
        String leftHeader = "الرقم: ...........<br/>التاريخ: ...........<br/>المرفقات: ...........";
        // Only the school name is escaped. The <br/> tags in both header strings are intentional
        // markup that appendHeaderBlock inserts without escaping.
        String rightHeader = "المملكة العربية السعودية<br/>وزارة التعليم<br/>" + esc(schoolName);
        appendHeaderBlock(sb, logo, leftHeader, rightHeader);
    }

    /**
     * Writes the main title and the grade/class subtitle. The title describes a term and period
     * when searchMode is exactly "termPeriod", and a date range in any other mode.
     */
    private static void appendReportTitle(StringBuilder sb, ReportView view) {
        String grade = view == null ? "الكل" : emptyTo(view.grade, "الكل");
        String klass = view == null ? "الكل" : emptyTo(view.klass, "الكل");
        // The comparison is exact and case-sensitive. Any other value, including the default
        // "date", selects the date-range title.
        if (view != null && "termPeriod".equals(view.searchMode)) {
            sb.append("<div class='title'>")
                    .append("تقرير إحصاءات الغياب")
                    .append(" - ")
                    .append("الفصل الدراسي (").append(esc(emptyTo(view.term, "الكل"))).append(")")
                    .append(" - ")
                    .append("الفترة (").append(esc(emptyTo(view.period, "الكل"))).append(")")
                    .append("</div>");
        } else {
            // تحويل التواريخ إلى هجري إذا كانت ميلادية
            String from = view == null ? "" : toHijriDate(view.fromDate);
            // Each date goes through toHijriDate. An unparseable value is shown as typed, and an
            // empty one is replaced by an ellipsis.
            String to = view == null ? "" : toHijriDate(view.toDate);
            sb.append("<div class='title'>")
                    .append("تقرير إحصاءات الغياب")
                    .append(" - ")
                    .append("من تاريخ (").append(esc(emptyTo(from, "..."))).append(")")
                    .append(" - ")
                    .append(" إلى تاريخ (").append(esc(emptyTo(to, "..."))).append(")")
                    .append("</div>");
        }
        sb.append("<div class='subtitle'>")
                .append("الصف (").append(esc(grade)).append(")")
                .append(" - ")
                .append("الفصل (").append(esc(klass)).append(")")
                .append("</div>");
    }

    /**
     * يحوّل تاريخ ميلادي (YYYY-MM-DD) إلى هجري (DD-MM-YYYYهـ)
     */
    private static String toHijriDate(String gregorianDate) {
        // Null and blank inputs both yield an empty string, which the title then replaces with its
        // ellipsis placeholder.
        String s = gregorianDate == null ? "" : gregorianDate.trim();
        if (s.isEmpty()) return "";
        try {
            // LocalDate.parse accepts only the ISO form, as produced by DatePicker values via
            // controlValue. Anything else throws and lands in the catch below.
            java.time.LocalDate g = java.time.LocalDate.parse(s);
            java.time.chrono.HijrahDate h = java.time.chrono.HijrahDate.from(g);
            int day = h.get(java.time.temporal.ChronoField.DAY_OF_MONTH);
            int month = h.get(java.time.temporal.ChronoField.MONTH_OF_YEAR);
            int year = h.get(java.time.temporal.ChronoField.YEAR_OF_ERA);
            // Pads day and month to two digits and the year to four. The US locale keeps the
            // digits ASCII whatever the default locale is.
            return String.format(Locale.US, "%02d-%02d-%04dهـ", day, month, year);
        } catch (Exception ex) {
            // An input that fails to parse or convert is returned trimmed, so the title still
            // shows what the page had.
            return s;
        }
    }

    /**
     * Lays out a three-cell header table. The table is left-to-right so the left and right cells
     * stay in place, while each text cell sets its own right-to-left direction. A separator line
     * follows.
     */
    private static void appendHeaderBlock(StringBuilder sb, String logo, String leftHeader, String rightHeader) {
        sb.append("<table class='headerTable'><tr>");
        // The header strings are inserted as raw HTML, so callers must escape any user text inside
        // them, as appendOfficialHeader does for the school name.
        sb.append("<td class='h-left'>").append(leftHeader == null ? "" : leftHeader).append("</td>");
        sb.append("<td class='h-center'>");
        // The image tag is emitted only for a non-empty data URI. Otherwise the centre cell stays
        // empty but keeps its 34% width.
        if (logo != null && !logo.isEmpty()) sb.append("<img class='logo' src='").append(logo).append("' alt='' />");
        sb.append("</td>");
        sb.append("<td class='h-right'>").append(rightHeader == null ? "" : rightHeader).append("</td>");
        sb.append("</tr></table><div class='sep'></div>");
    }

    /**
     * Chooses the HTML container for a row. A lone table gets a full-width block. A lone card gets
     * one full-width cell. Several cards get half-width cells: snapshots for plain cards, HTML
     * content for table cards or for any card in a table row.
     */
    private static void appendRow(StringBuilder sb, List<Node> row, boolean tableRow) {
        if (row == null || row.isEmpty()) return;
        // Only table rows with a single node skip the .row wrapper, so the table is not squeezed
        // into a table-cell.
        if (tableRow && row.size() == 1) {
            sb.append("<div class='tableFull'>").append(renderCard(row.get(0))).append("</div>");
            return;
        }
        sb.append("<div class='row'>");
        // A lone card spans the whole row, since the .cardImageCell and .cardCell classes would
        // limit it to half the width.
        if (row.size() == 1) {
            sb.append("<div style='display:table-cell;width:100%;vertical-align:top'>")
                    .append(renderCard(row.get(0)))
                    .append("</div>");
        } else {
            for (Node n : row) {
                // In a row with a table, every card is rebuilt as HTML, including the ones without
                // tables, so the row keeps a single style.
                if (!tableRow && !containsTable(n)) {
                    sb.append("<div class='cardImageCell'>").append(renderCard(n)).append("</div>");
                } else {
                    // Cards with tables are rendered as HTML content instead of snapshots
                    sb.append("<div class='cardCell'>").append(renderCardContent(n)).append("</div>");
                }
            }
        }
        sb.append("</div>");
    }

    /**
     * Renders one card. Cards whose main content is a TableView are rebuilt as HTML. Any other
     * card is snapshotted, and it falls back to HTML when the snapshot comes back empty.
     */
    private static String renderCard(Node node) {
        if (node == null) return "";
        // Peels off single-child wrappers, so the title label and chart can be found as direct
        // children of the content.
        Node content = unwrapSingle(node);
        Node main = firstMeaningfulContent(content);
        boolean tableCard = (main instanceof TableView);
        if (!tableCard) {
            // The snapshot is taken of the original node, not of the unwrapped content, so the
            // card's own border and padding appear in the image.
            String image = snapshotNodeToDataUri(node);
            // An empty result means the snapshot failed or the node had no size. The HTML card
            // below is then used instead.
            if (!image.isEmpty()) {
                return "<div class='snapshotWrap'><img class='snapshotImg' src='" + image + "' alt='' /></div>";
            }
        }

        // The tableCard class removes the card's border, padding and minimum height, so a long
        // table can flow across pages.
        StringBuilder sb = new StringBuilder();
        sb.append("<div class='").append(tableCard ? "card tableCard" : "card").append("'>");
        appendCardContent(sb, content, main);
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Like renderCard's HTML path but without the .card wrapper, because the enclosing .cardCell
     * already draws the border.
     */
    private static String renderCardContent(Node node) {
        if (node == null) return "";
        Node content = unwrapSingle(node);
        StringBuilder sb = new StringBuilder();
        appendCardContent(sb, content, firstMeaningfulContent(content));
        return sb.toString();
    }

    /**
     * Writes the card title, taken from the first direct Label child, then dispatches on the type
     * of the main node. Any content without a chart or table is read as label rows by
     * renderListLike.
     */
    private static void appendCardContent(StringBuilder sb, Node content, Node main) {
        String title = firstDirectLabelText(content);
        if (!title.isEmpty()) sb.append("<div class='cardTitle'>").append(esc(title)).append("</div>");
        // Instance checks against the first match from firstMeaningfulContent, so a card holding
        // both a chart and a table renders only whichever is found first.
        if (main instanceof PieChart) {
            renderPie(sb, (PieChart) main);
        } else if (main instanceof BarChart) {
            // The casts assume String categories and Number values. Other axis types would fail
            // when the values are read.
            renderBar(sb, (BarChart<String, Number>) main);
        } else if (main instanceof LineChart) {
            renderLine(sb, (LineChart<String, Number>) main);
        } else if (main instanceof TableView) {
            renderTable(sb, (TableView<?>) main);
        } else {
            renderListLike(sb, content);
        }
    }

    /**
     * True when a TableView appears anywhere in the node's subtree, the node itself included.
     */
    private static boolean containsTable(Node node) {
        return findFirst(node, TableView.class) instanceof TableView;
    }

    /**
     * Returns a PNG data URI of the node, or an empty string on any failure. Snapshots must run on
     * the FX thread, so off-thread callers hand the work over and wait for it.
     */
    private static String snapshotNodeToDataUri(Node node) {
        if (node == null) return "";
        try {
            // Calling from the FX thread goes straight through. Waiting on a FutureTask here would
            // deadlock, because the queued task could never run.
            if (Platform.isFxApplicationThread()) {
                return snapshotNodeToDataUriOnFxThread(node);
            }

            // FutureTask carries both the return value and any exception back to the waiting
            // caller.
            FutureTask<String> task = new FutureTask<>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return snapshotNodeToDataUriOnFxThread(node);
                }
            });
            Platform.runLater(task);
            // get() blocks until the FX thread runs the task. Exceptions arrive wrapped and are
            // caught below, giving an empty URI.
            return task.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Temporarily pins the analytics container to EXPORT_CONTENT_WIDTH, lays out the scene,
     * snapshots the node at SNAPSHOT_SCALE, mirrors the pixels horizontally and encodes them as
     * PNG. The original width constraints are restored afterward.
     */
    private static String snapshotNodeToDataUriOnFxThread(Node node) throws IOException {
        Region exportRoot = findSnapshotExportRoot(node);
        RegionWidthState widthState = null;
        try {
            // If no qualifying ancestor exists, the node is snapshotted at its current on-screen
            // width.
            if (exportRoot != null) {
                widthState = new RegionWidthState(exportRoot);
                fixRegionWidth(exportRoot, EXPORT_CONTENT_WIDTH);
            }

            // CSS and layout run from the scene root so the new container width reaches this
            // node's bounds before they are measured.
            layoutFromRoot(node);

            // Local bounds include effects and strokes. Layout bounds are the fallback for a node
            // whose local bounds are still empty.
            double width = node.getBoundsInLocal().getWidth();
            double height = node.getBoundsInLocal().getHeight();
            if (width <= 0 || height <= 0) {
                width = node.getLayoutBounds().getWidth();
                height = node.getLayoutBounds().getHeight();
            }
            // A node with zero or negative size yields an empty string, which makes renderCard
            // fall back to HTML.
            if (width <= 0 || height <= 0) return "";

            SnapshotParameters params = new SnapshotParameters();
            // Scaling by the snapshot transform, with an image buffer ceiled to the scaled size,
            // keeps fractional widths from clipping the last pixel column.
            params.setTransform(Transform.scale(SNAPSHOT_SCALE, SNAPSHOT_SCALE));
            WritableImage image = new WritableImage(
                    (int) Math.ceil(width * SNAPSHOT_SCALE),
                    (int) Math.ceil(height * SNAPSHOT_SCALE)
            );
            WritableImage snapshot = node.snapshot(params, image);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Flipping maps pixel x to width - 1 - x. In a 600-pixel-wide image, column 0 becomes
            // column 599.
            ImageIO.write(flipHorizontally(toBufferedImage(snapshot)), "png", out);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } finally {
            // Restore and relayout run in finally so the live page returns to its own width even
            // when the snapshot or encoding throws.
            if (widthState != null) {
                widthState.restore();
                layoutFromRoot(node);
            }
        }
    }

    /**
     * Walks up from the node to the first VBox ancestor, or the node itself, that has at least two
     * direct GridPane children. This matches how ReportView.findVBoxWithGridRows locates the
     * analytics container.
     */
    private static Region findSnapshotExportRoot(Node node) {
        for (Node current = node; current != null; current = current.getParent()) {
            // Every VBox is already a Region and a Parent, so the casts below cannot fail once
            // this test passes.
            if (current instanceof Region && current instanceof VBox && hasDirectGridRows((Parent) current)) {
                return (Region) current;
            }
        }
        return null;
    }

    /**
     * Counts only direct GridPane children. A VBox with one grid, or with grids only nested
     * deeper, does not qualify.
     */
    private static boolean hasDirectGridRows(Parent parent) {
        int count = 0;
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (child instanceof GridPane) count++;
        }
        return count >= 2;
    }

    /**
     * Setting min, pref and max to the same width fixes it during layout. The resize call applies
     * the width at once, ahead of the next layout pass.
     */
    private static void fixRegionWidth(Region region, double width) {
        region.setMinWidth(width);
        region.setPrefWidth(width);
        region.setMaxWidth(width);
        // Height is kept as it was. The following layout pass recomputes it for the new width.
        region.resize(width, region.getHeight());
    }

    /**
     * Climbs to the topmost parent and runs applyCss and layout there, so constraint changes
     * propagate through the whole tree. The node alone is laid out only when the root is not a
     * Parent.
     */
    private static void layoutFromRoot(Node node) {
        Node root = node;
        while (root != null && root.getParent() != null) root = root.getParent();
        if (root instanceof Parent) {
            ((Parent) root).applyCss();
            ((Parent) root).layout();
        } else if (node instanceof Parent) {
            ((Parent) node).applyCss();
            ((Parent) node).layout();
        }
    }

    /**
     * Copies pixels one at a time as ARGB. The result is the same size as the snapshot, cast down
     * to whole pixels.
     */
    private static BufferedImage toBufferedImage(WritableImage image) {
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        PixelReader reader = image.getPixelReader();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bufferedImage.setRGB(x, y, reader.getArgb(x, y));
            }
        }
        return bufferedImage;
    }

    /**
     * Mirrors the image left to right into a new ARGB image. The row order is unchanged.
     */
    private static BufferedImage flipHorizontally(BufferedImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        BufferedImage flipped = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                flipped.setRGB(width - 1 - x, y, source.getRGB(x, y));
            }
        }
        return flipped;
    }

    /**
     * Null rows count as table-free. Otherwise this is true if any node's subtree contains a
     * TableView.
     */
    private static boolean rowContainsTable(List<Node> row) {
        if (row == null) return false;
        for (Node n : row) {
            if (findFirst(n, TableView.class) instanceof TableView) return true;
        }
        return false;
    }

    /**
     * Renders a pie chart as a legend table of slice names with formatted values. An empty or null
     * data list gives the no-data placeholder.
     */
    private static void renderPie(StringBuilder sb, PieChart chart) {
        ObservableList<PieChart.Data> data = chart.getData();
        if (data == null || data.isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
            return;
        }
        sb.append("<table class='legend'>");
        for (PieChart.Data d : data) {
            sb.append("<tr><td style='text-align:right'>")
                    .append(esc(d.getName()))
                    .append("</td><td style='width:70px;text-align:center'>")
                    .append("<span class='valuePill'>")
                    .append(formatNumber(d.getPieValue())).append("</span></td></tr>");
        }
        sb.append("</table>");
    }

    /**
     * Draws bar data as proportional bars. All series are flattened into one list, and each bar is
     * scaled against the largest integer value.
     */
    private static void renderBar(StringBuilder sb, BarChart<String, Number> chart) {
        // max starts at 1, so all-zero or negative data never divides by zero, and negative values
        // do not lower the scale.
        int max = 1;
        List<XYChart.Data<String, Number>> all = new ArrayList<>();
        for (XYChart.Series<String, Number> s : chart.getData()) {
            for (XYChart.Data<String, Number> d : s.getData()) {
                all.add(d);
                if (d.getYValue() != null) max = Math.max(max, d.getYValue().intValue());
            }
        }
        if (all.isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
            return;
        }
        sb.append("<table class='legend'>");
        for (XYChart.Data<String, Number> d : all) {
            int v = d.getYValue() == null ? 0 : d.getYValue().intValue();
            // For example, with max 20 a value of 5 gives 25%. A zero or negative value is still
            // raised to 1%, and values are capped at 100%.
            int pct = max <= 0 ? 0 : Math.max(1, Math.min(100, (int) Math.round(v * 100.0 / max)));
            sb.append("<tr><td style='width:34%;text-align:right'>")
                    .append(esc(d.getXValue()))
                    .append("</td><td><div class='barBox'><div class='barFill' style='width:")
                    .append(pct).append("%'></div></div></td>")
                    .append("<td style='width:52px;text-align:center'><span class='valuePill'>")
                    .append(v).append("</span></td></tr>");
        }
        sb.append("</table>");
    }

    /**
     * Renders a line chart as a three-column table with series name, category and value. There is
     * one row per data point across all series.
     */
    private static void renderLine(StringBuilder sb, LineChart<String, Number> chart) {
        if (chart.getData() == null || chart.getData().isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
            return;
        }
        sb.append("<table class='dataTable'><thead><tr><th>السلسلة</th><th>الفترة</th><th>القيمة</th></tr></thead><tbody>");
        for (XYChart.Series<String, Number> s : chart.getData()) {
            for (XYChart.Data<String, Number> d : s.getData()) {
                sb.append("<tr><td>").append(esc(s.getName())).append("</td><td>")
                        .append(esc(d.getXValue())).append("</td><td>")
                        .append(d.getYValue()).append("</td></tr>");
            }
        }
        sb.append("</tbody></table>");
    }

    /**
     * Rebuilds a TableView as an HTML table with every item and visible text column values. Column
     * order is reversed so the first model column lands at the right edge of the left-to-right
     * table.
     */
    private static void renderTable(StringBuilder sb, TableView<?> table) {
        if (table.getColumns().isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
            return;
        }
        sb.append("<table class='dataTable'>");
        // Arabic RTL: أول عمود في المصفوفة هو الأقصى يميناً — نعكس الأعمدة
        List<TableColumn<?, ?>> columns = new ArrayList<>();
        // Only top-level columns are read. Nested child columns are not expanded.
        for (Object c : table.getColumns()) columns.add((TableColumn) c);
        appendTableColumnWidths(sb, columns);
        sb.append("<thead><tr>");
        // Headers iterate from the last column to the first, matching the reversed colgroup and
        // the reversed cell loop below.
        for (int i = columns.size() - 1; i >= 0; i--)
            sb.append("<th>").append(esc(columns.get(i).getText())).append("</th>");
        sb.append("</tr></thead><tbody>");

        // Every item is exported, with no row cap. Long tables rely on CSS pagination to span
        // pages.
        int limit = table.getItems().size(); // نطبع كل العناصر

        for (int r = 0; r < limit; r++) {
            Object item = table.getItems().get(r);
            sb.append("<tr>");
            for (int c = columns.size() - 1; c >= 0; c--) {
                TableColumn<?, ?> col = columns.get(c);
                String value = esc(cellValue(col, item));
                String header = col.getText() == null ? "" : col.getText();

                // Columns whose header contains the fixed name marker get the right-aligned,
                // single-line, ellipsis layout. All other columns are centred.
                if (header.contains("اسم")) {
                    sb.append("<td class='name'><div class='vwrap'><div class='vcell'>")
                            .append(value)
                            .append("</div></div></td>");
                } else {
                    sb.append("<td class='c'>").append(value).append("</td>");
                }
            }
            sb.append("</tr>");
        }

        // An empty item list gets one placeholder row spanning all columns, so the header is still
        // printed.
        if (limit == 0) sb.append("<tr><td colspan='").append(columns.size()).append("'>لا يوجد بيانات</td></tr>");
        sb.append("</tbody></table>");
    }

    /**
     * Converts each column's preferred width into a percentage of the total, with a minimum of 6%,
     * and writes them in reverse order to match the reversed headers. For example, widths 200 and
     * 0 count as 200 and 80, giving 71.43% and 28.57%.
     */
    private static void appendTableColumnWidths(StringBuilder sb, List<TableColumn<?, ?>> columns) {
        if (columns == null || columns.isEmpty()) return;
        double total = 0;
        double[] widths = new double[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            TableColumn<?, ?> col = columns.get(i);
            String header = col.getText() == null ? "" : col.getText();
            // Columns with no positive preferred width are counted as 80 units, so they still get
            // a share.
            double width = col.getPrefWidth() > 0 ? col.getPrefWidth() : 80.0;
            widths[i] = width;
            total += width;
        }
        if (total <= 0) return;
        sb.append("<colgroup>");
        // Arabic RTL: أول عمود في المصفوفة هو الأقصى يميناً، لذلك في HTML يطبع أخيراً.
        for (int i = columns.size() - 1; i >= 0; i--) {
            // The minimum keeps a very narrow column readable. For example, 10 units out of 400
            // would be 2.5% but is raised to 6%.
            double pct = Math.max(6.0, (widths[i] * 100.0) / total);
            sb.append("<col style='width:").append(String.format(Locale.US, "%.2f", pct)).append("%'/>");
        }
        sb.append("</colgroup>");
    }

    /**
     * Renders label rows found in the card as red bars scaled to the largest value. This is the
     * fallback for content without a chart or table.
     */
    private static void renderListLike(StringBuilder sb, Node node) {
        List<RowInfo> rows = new ArrayList<>();
        collectListRows(node, rows);
        if (rows.isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
            return;
        }
        // Starting at 1 keeps the divisor positive. parseInt never returns a negative value, so
        // the scale is at least 1.
        int max = 1;
        for (RowInfo r : rows) max = Math.max(max, r.value);
        sb.append("<table class='legend'>");
        for (RowInfo r : rows) {
            int pct = max <= 0 ? 0 : Math.max(1, Math.min(100, (int) Math.round(r.value * 100.0 / max)));
            sb.append("<tr><td style='width:42px;text-align:center'><span class='valuePill redPill'>").append(r.value).append("</span></td>")
                    .append("<td><div class='barBox'><div class='barFill red' style='width:").append(pct).append("%'></div></div></td>")
                    .append("<td style='width:45%;text-align:right'>").append(esc(r.label)).append("</td></tr>");
        }
        sb.append("</table>");
    }

    /**
     * Depth-first walk that turns every HBox with two or more labels in its subtree into a row.
     * The first label is parsed as the number, and the last label's text becomes the caption.
     */
    private static void collectListRows(Node node, List<RowInfo> out) {
        if (!(node instanceof Parent)) return;
        for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
            // Only HBox children are read as rows. Other containers are walked through without
            // producing a row themselves.
            if (child instanceof HBox) {
                List<Label> labs = labelsOf(child);
                // Labels are gathered from the whole HBox subtree, so nested labels count toward
                // the two-label minimum.
                if (labs.size() >= 2) {
                    int value = parseInt(labs.get(0).getText());
                    String label = labs.get(labs.size() - 1).getText();
                    if (!label.trim().isEmpty()) out.add(new RowInfo(label, value));
                }
            }
            // Recursion also enters HBoxes that were already turned into rows, so an HBox nested
            // inside another can add a row of its own.
            collectListRows(child, out);
        }
    }

    /**
     * Reads a cell through the column's cell value factory. A missing factory, a null observable
     * or a thrown exception all give an empty string.
     */
    private static String cellValue(TableColumn<?, ?> col, Object item) {
        try {
            // The raw-type cast lets getCellObservableValue take an item of unknown type.
            Object v = ((TableColumn) col).getCellObservableValue(item).getValue();
            return v == null ? "" : String.valueOf(v);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the first chart or table found by searching each non-Label direct child depth-first,
     * in child order. It returns null when there is none.
     */
    private static Node firstMeaningfulContent(Node content) {
        if (!(content instanceof Parent)) return null;
        for (Node c : ((Parent) content).getChildrenUnmodifiable()) {
            // Direct Labels are skipped because they hold the card title, which appendCardContent
            // reads separately.
            if (c instanceof Label) continue;
            Node x = findFirst(c, PieChart.class, BarChart.class, LineChart.class, TableView.class);
            if (x != null) return x;
        }
        return null;
    }

    /**
     * Pre-order depth-first search returning the first node, the root included, that is an
     * instance of any given type.
     */
    private static Node findFirst(Node root, Class<?>... types) {
        if (root == null) return null;
        for (Class<?> t : types) if (t.isInstance(root)) return root;
        if (root instanceof Parent) {
            for (Node c : ((Parent) root).getChildrenUnmodifiable()) {
                Node f = findFirst(c, types);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Descends through Parents that have exactly one visible, managed, non-Button child. It stops
     * at any VBox, so a VBox holding a title and a chart stays intact.
     */
    private static Node unwrapSingle(Node n) {
        Node current = n;
        while (current instanceof Parent) {
            List<Node> children = visibleChildren((Parent) current);
            // A VBox is never unwrapped, even with one child. That keeps its title label a direct
            // child for firstDirectLabelText.
            if (children.size() == 1 && !(current instanceof VBox)) current = children.get(0);
            else break;
        }
        return current;
    }

    /**
     * Collects every Label in the subtree in pre-order, the node itself included.
     */
    private static List<Label> labelsOf(Node node) {
        List<Label> labels = new ArrayList<>();
        collectLabels(node, labels);
        return labels;
    }

    private static void collectLabels(Node node, List<Label> labels) {
        if (node instanceof Label) labels.add((Label) node);
        if (node instanceof Parent) {
            for (Node c : ((Parent) node).getChildrenUnmodifiable()) collectLabels(c, labels);
        }
    }

    /**
     * Returns the text of the first Label that is a direct child. Nested labels are not searched,
     * and a missing or null text gives "".
     */
    private static String firstDirectLabelText(Node node) {
        if (node instanceof Parent) {
            for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                if (c instanceof Label) return ((Label) c).getText() == null ? "" : ((Label) c).getText();
            }
        }
        return "";
    }

    /**
     * Filters out invisible and unmanaged nodes and Buttons. This lets unwrapSingle see past
     * action buttons, and keeps hidden cards out of report rows.
     */
    private static List<Node> visibleChildren(Parent p) {
        List<Node> list = new ArrayList<>();
        for (Node n : p.getChildrenUnmodifiable()) {
            if (n != null && n.isVisible() && n.isManaged() && !(n instanceof Button)) list.add(n);
        }
        return list;
    }

    /**
     * Values within 0.0001 of an integer are printed without decimals, so 12.0 becomes "12" and
     * 2.5 becomes "2.50".
     */
    private static String formatNumber(double d) {
        if (Math.abs(d - Math.round(d)) < 0.0001) return String.valueOf((int) Math.round(d));
        return String.format(Locale.US, "%.2f", d);
    }

    /**
     * Keeps only the digits of the text, so "12 days" gives 12 and a minus sign is dropped.
     */
    private static int parseInt(String s) {
        if (s == null) return 0;
        // Text without digits, or with more digits than fit in an int, makes parseInt throw and
        // gives 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (Exception ex) { return 0; }
    }

    /**
     * Blank or null strings become the fallback. Other strings are returned trimmed.
     */
    private static String emptyTo(String s, String fallback) {
        return s == null || s.trim().isEmpty() ? fallback : s.trim();
    }

    /**
     * Ampersand is replaced first so the entities added by the later replacements are not escaped
     * a second time.
     */
    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads the displayed value of a filter control. A DatePicker gives an ISO date string, a
     * ComboBox-style control gives String.valueOf of its value, and a text control gives its text.
     * Anything else gives "".
     */
    private static String controlValue(Node n) {
        // The ISO form from LocalDate.toString is what toHijriDate can parse.
        if (n instanceof DatePicker) return ((DatePicker) n).getValue() == null ? "" : ((DatePicker) n).getValue().toString();
        if (n instanceof ComboBoxBase) {
            Object v = ((ComboBoxBase<?>) n).getValue();
            return v == null ? "" : String.valueOf(v);
        }
        if (n instanceof TextInputControl) return ((TextInputControl) n).getText();
        return "";
    }

    /**
     * Loads a classpath resource as a base64 data URI. A missing resource or any read error gives
     * "", with no exception.
     */
    private static String resourceToDataUriQuiet(String resourcePath, String mime) {
        try (InputStream is = AbsenceStatisticsPdf.class.getResourceAsStream(resourcePath)) {
            // getResourceAsStream returns null for a missing resource. That case returns early,
            // and the closing of the try-with-resources is skipped because its resource is null.
            if (is == null) return "";
            byte[] bytes = readAllBytesCompat(is);
            return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes);
        } catch (Exception ex) { return ""; }
    }

    /**
     * Copies a classpath resource into a new temp file and returns it. A missing resource throws
     * FileNotFoundException before any file is created.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream is = AbsenceStatisticsPdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) throw new FileNotFoundException("Resource not found: " + resourcePath);
            File temp = File.createTempFile(prefix, suffix);
            // deleteOnExit is a second cleanup. renderHtmlToPdf deletes the file explicitly once
            // rendering ends.
            temp.deleteOnExit();
            try (OutputStream os = new FileOutputStream(temp)) {
                byte[] buf = new byte[8192];
                int r;
                while ((r = is.read(buf)) != -1) os.write(buf, 0, r);
            }
            return temp;
        }
    }

    /**
     * Reads the stream to the end in 8 KB chunks and returns all the bytes. The caller closes the
     * stream.
     */
    private static byte[] readAllBytesCompat(InputStream is) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int r;
        while ((r = is.read(buf)) != -1) bos.write(buf, 0, r);
        return bos.toByteArray();
    }

    /**
     * Callback for user-facing messages, taking a title and a text. The export passes its messages
     * through it and never shows dialogs itself.
     */
    @FunctionalInterface
    public interface MessageHandler {
        void show(String title, String message);
    }

    /**
     * Task body allowed to throw checked exceptions, which runExportWithLoading catches and turns
     * into a warning.
     */
    @FunctionalInterface
    private interface ExportTask {
        void run() throws Exception;
    }

    /**
     * Saves a region's min, pref and max widths so a temporary fixed width can be undone after a
     * snapshot.
     */
    private static final class RegionWidthState {
        private final Region region;
        private final double minWidth;
        private final double prefWidth;
        private final double maxWidth;

        /**
         * Must be built before fixRegionWidth changes the widths, or it would save the forced
         * values.
         */
        RegionWidthState(Region region) {
            this.region = region;
            this.minWidth = region.getMinWidth();
            this.prefWidth = region.getPrefWidth();
            this.maxWidth = region.getMaxWidth();
        }

        /**
         * Restores only the constraints. The caller's relayout then resizes the region to match.
         */
        void restore() {
            region.setMinWidth(minWidth);
            region.setPrefWidth(prefWidth);
            region.setMaxWidth(maxWidth);
        }
    }

    /**
     * One bar row from renderListLike: a caption and its parsed, non-negative count.
     */
    private static final class RowInfo {
        final String label;
        final int value;
        RowInfo(String label, int value) { this.label = label; this.value = value; }
    }

    /**
     * Report model read from the live page. It holds filter texts for the title and the analytics
     * rows as lists of live nodes, which are rendered later.
     */
    private static final class ReportView {
        String schoolName = "";
        String stage = "";
        /**
         * Only the exact value "termPeriod" changes the title. Every other mode, this default
         * included, uses the date range.
         */
        String searchMode = "date";
        String term = "الكل";
        String period = "الكل";
        String fromDate = "";
        String toDate = "";
        String grade = "الكل";
        String klass = "الكل";
        List<String> filters = new ArrayList<>();
        /**
         * Each inner list is one printed row, already sorted from right to left, holding live
         * scene nodes.
         */
        List<List<Node>> rows = new ArrayList<>();

        /**
         * Fills the model from the root's properties map, which takes precedence, then from styled
         * labels and filter controls. After that it splits the analytics container into rows: one
         * per GridPane, and a single-node row for each other visible child.
         */
        static ReportView from(Node root) {
            ReportView v = new ReportView();
            Label title = findLabelByStyle(root, "page-title");
            Label stage = findLabelByStyle(root, "stage-chip");
            // The school name falls back to the page-title label's text when the property is
            // absent or blank.
            v.schoolName = propertyText(root, "absenceStatistics.schoolName", title == null ? "" : title.getText());
            v.stage = stage == null ? "" : stage.getText();
            v.searchMode = propertyText(root, "absenceStatistics.searchMode", "date");
            v.term = propertyText(root, "absenceStatistics.term", "الكل");
            v.period = propertyText(root, "absenceStatistics.period", "الكل");
            v.fromDate = propertyText(root, "absenceStatistics.fromDate", "");
            v.toDate = propertyText(root, "absenceStatistics.toDate", "");
            v.grade = propertyText(root, "absenceStatistics.grade", "الكل");
            v.klass = propertyText(root, "absenceStatistics.class", "الكل");

            // Filter controls fill in dates only when the properties did not supply them. The
            // first non-empty control value becomes fromDate and the second becomes toDate, in
            // tree order.
            Node filter = findNodeByStyle(root, "filter-card");
            if (filter != null) {
                List<String> vals = new ArrayList<>();
                collectControlValues(filter, vals);
                // Any control counts here, so if a combo box comes first in the filter card, its
                // value is used as fromDate.
                if (v.fromDate.isEmpty() && vals.size() > 0) v.fromDate = vals.get(0);
                if (v.toDate.isEmpty() && vals.size() > 1) v.toDate = vals.get(1);
            }

            // The analytics container is the first visible child of the node with id
            // absenceContentPane, or else the first VBox with two or more GridPane children.
            Node analytics = findAnalyticsRoot(root);
            if (analytics instanceof Parent) {
                // Only visible, managed, non-Button children become rows, so hidden sections are
                // left out of the PDF.
                for (Node child : visibleChildren((Parent) analytics)) {
                    if (child instanceof GridPane) {
                        List<Node> row = visibleChildren((Parent) child);
                        // The sort puts higher column indexes first. For example, a grid with
                        // cards in columns 0 and 1 is printed as [column 1, column 0].
                        sortGridChildren(row);
                        if (!row.isEmpty()) v.rows.add(row);
                    } else {
                        // A non-grid child becomes a row of its own, which appendRow renders at
                        // full width.
                        List<Node> single = new ArrayList<>();
                        single.add(child);
                        v.rows.add(single);
                    }
                }
            }
            return v;
        }

        /**
         * Reads a key from the node's properties map and returns the trimmed string form. A null
         * root, a missing value or a blank value gives the fallback, or "" when the fallback is
         * null.
         */
        private static String propertyText(Node root, String key, String fallback) {
            if (root == null || root.getProperties() == null) return fallback == null ? "" : fallback;
            Object value = root.getProperties().get(key);
            if (value == null || String.valueOf(value).trim().isEmpty()) return fallback == null ? "" : fallback;
            return String.valueOf(value).trim();
        }

        /**
         * Sorts grid children by descending column index, so the rightmost card in the
         * right-to-left layout is emitted first. Children without an index count as column 0, and
         * ties keep their order because the sort is stable.
         */
        private static void sortGridChildren(List<Node> nodes) {
            Collections.sort(nodes, new Comparator<Node>() {
                @Override
                public int compare(Node a, Node b) {
                    // GridPane.getColumnIndex returns null when no index was set, which is why
                    // both values are null-checked.
                    Integer ca = GridPane.getColumnIndex(a);
                    Integer cb = GridPane.getColumnIndex(b);
                    int ia = ca == null ? 0 : ca;
                    int ib = cb == null ? 0 : cb;
                    // في واجهة RTL: فهرس العمود الأكبر = اليمين
                    // نريده في أول القائمة حتى يُطبع أولاً (يمين) في الـ HTML
                    return Integer.compare(ib, ia);
                }
            });
        }

        /**
         * lookup searches the root and its subtree for the id. A match with no visible children
         * falls through to the structural search.
         */
        private static Node findAnalyticsRoot(Node root) {
            // The first visible child of this pane is taken as the analytics root, whatever its
            // type.
            Node byId = root.lookup("#absenceContentPane");
            if (byId instanceof Parent) {
                List<Node> ch = visibleChildren((Parent) byId);
                if (!ch.isEmpty()) return ch.get(0);
            }
            // Structural fallback that uses the same two-GridPane test as findSnapshotExportRoot.
            return findVBoxWithGridRows(root);
        }

        /**
         * Pre-order search for the first VBox with at least two direct GridPane children. It
         * returns null when there is none.
         */
        private static Node findVBoxWithGridRows(Node node) {
            if (node instanceof VBox) {
                int grids = 0;
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) if (c instanceof GridPane) grids++;
                if (grids >= 2) return node;
            }
            if (node instanceof Parent) {
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    Node f = findVBoxWithGridRows(c);
                    if (f != null) return f;
                }
            }
            return null;
        }

        /**
         * Collects trimmed, non-empty values of DatePicker and ComboBox-style controls in tree
         * order. It does not descend into those controls.
         */
        private static void collectControlValues(Node node, List<String> out) {
            if (node instanceof DatePicker || node instanceof ComboBoxBase) {
                String v = AbsenceStatisticsPdf.controlValue(node);
                if (!v.trim().isEmpty()) out.add(v.trim());
                // Returning here keeps the search out of the control's own skin children, such as
                // its editor text field.
                return;
            }
            if (node instanceof Parent) {
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) collectControlValues(c, out);
            }
        }

        /**
         * Only the first node with the style class is checked. If that node is not a Label, the
         * result is null even when a later Label has the same class.
         */
        private static Label findLabelByStyle(Node node, String style) {
            Node n = findNodeByStyle(node, style);
            return n instanceof Label ? (Label) n : null;
        }

        /**
         * Pre-order search for the first node whose style class list contains the given class. A
         * null node gives null.
         */
        private static Node findNodeByStyle(Node node, String style) {
            if (node != null && node.getStyleClass().contains(style)) return node;
            if (node instanceof Parent) {
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    Node f = findNodeByStyle(c, style);
                    if (f != null) return f;
                }
            }
            return null;
        }
    }
}
