/*
 * Turns a live JavaFX statistics page into an A4 right-to-left PDF file. ReportView reads the
 * header values from node properties and filter controls, and groups the page's analytics area
 * into rows of card nodes. buildHtml then writes one XHTML string: chart cards become scaled PNG
 * snapshots (with HTML legends as a fallback), and tables become paginated HTML tables.
 * renderHtmlToPdf feeds that string to openhtmltopdf with the bundled Cairo fonts and ICU bidi
 * support. Snapshots lay out and capture the real scene graph, so they run on the FX application
 * thread, and the desktop entry point queues the whole export there behind a modal loading window.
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
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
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

public final class ViolationStatisticsPdf {

    /**
     * Callback that shows a titled message. Every call in this class goes through showInfo or
     * showWarning, which skip a null handler.
     */
    @FunctionalInterface
    public interface MessageHandler {
        void show(String title, String content);
    }

    /* =========================
       Fonts / Logo
       ========================= */
    private static final String FONT_REGULAR = "/fonts/Cairo-Regular.ttf";
    private static final String FONT_BOLD    = "/fonts/Cairo-Bold.ttf";

    /**
     * The logo is optional: if this resource is absent, the header leaves its centre cell empty.
     */
    private static final String LOGO = "/images/moe.png";

    /**
     * Pixel multiplier for snapshots. A node laid out at 400×250 becomes a 1200×750 PNG, which the
     * PDF then scales down to the card width, keeping chart text sharp.
     */
    private static final double SNAPSHOT_SCALE = 3.0;
    /**
     * Width in layout units forced on the export root VBox while a snapshot is taken, so cards
     * come out the same size whatever the window width. The earlier width constraints are restored
     * after each snapshot.
     */
    private static final double EXPORT_CONTENT_WIDTH = 880.0;

    private ViolationStatisticsPdf() {
    }

    /**
     * Desktop entry point. It picks an unused file name, opens the loading window and queues the
     * export. Both success and failure reach the user only through the given handlers.
     */
    public static void exportAbsenceStatisticsToDesktop(
            Node exportPageRoot,
            MessageHandler infoMessage,
            MessageHandler warningMessage) {

        // The scene supplies the owner window for the loading dialog and the root for CSS and
        // layout passes during snapshots, so a detached node is rejected before any file is
        // chosen.
        if (exportPageRoot == null || exportPageRoot.getScene() == null) {
            showWarning(warningMessage, "تنبيه", "تعذر الوصول إلى محتوى الصفحة للتصدير.");
            return;
        }

        final File outFile = desktopExportFile("تقرير إحصاءات المخالفات", ".pdf");

        runExportWithLoading(exportPageRoot, "جاري تصدير PDF...", new ExportTask() {
            @Override
            public void run() throws Exception {
                // This runs on the FX thread, queued by runExportWithLoading, so the snapshots
                // inside take the direct path in snapshotNodeToDataUri rather than the FutureTask
                // path.
                exportAbsenceStatistics(outFile, exportPageRoot);
                showInfo(infoMessage,
                        "تصدير تقرير إحصاءات المخالفات",
                        "تم تصدير تقرير إحصاءات المخالفات على سطح المكتب بنجاح.");
            }
        }, warningMessage);
    }

    /**
     * Like Runnable but allowed to throw, so runExportWithLoading can catch every failure in one
     * place.
     */
    @FunctionalInterface
    private interface ExportTask {
        void run() throws Exception;
    }

    /**
     * Prefers the Desktop folder under the user's home and falls back to the home folder itself.
     * If "X.pdf" and "X (1).pdf" already exist, the loop tries counter 1 and then 2, returning "X
     * (2).pdf".
     */
    private static File desktopExportFile(String baseName, String extension) {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        if (!desktop.exists() || !desktop.isDirectory()) {
            desktop = new File(System.getProperty("user.home"));
        }

        File file = new File(desktop, baseName + extension);
        int counter = 1;
        // Only names that exist at this moment are skipped; the chosen file is created later, when
        // renderHtmlToPdf opens its stream.
        while (file.exists()) {
            file = new File(desktop, baseName + " (" + counter + ")" + extension);
            counter++;
        }
        return file;
    }

    /**
     * Builds a small spinner window that is window-modal, so only its owner is blocked. The caller
     * must close the returned Stage, because user close requests are consumed.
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

        if (owner != null) {
            st.initOwner(owner);
        }

        // Copies the owner's icons when the owner is a Stage. Any failure leaves the default icon.
        try {
            if (owner instanceof Stage) {
                st.getIcons().addAll(((Stage) owner).getIcons());
            }
        } catch (Exception ignored) {
        }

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

        // Because close requests are consumed, only the finally block in runExportWithLoading
        // closes this window.
        st.setOnCloseRequest(event -> event.consume());
        st.show();
        return st;
    }

    /**
     * Shows the loading window first and then queues the action with runLater. The action
     * therefore runs in a later FX event, after this method has returned. The finally block closes
     * the window whether the action succeeds or throws. An exception's stack trace is printed, and
     * its message, or a generic text when the message is null, goes to the warning handler.
     */
    private static void runExportWithLoading(Node exportPageRoot, String message, ExportTask action, MessageHandler warningMessage) {
        Window owner = exportPageRoot.getScene().getWindow();
        Stage loading = showLoading(owner, message);
        Platform.runLater(() -> {
            try {
                action.run();
            } catch (Exception ex) {
                ex.printStackTrace();
                showWarning(
                        warningMessage,
                        "تعذر إكمال التصدير",
                        ex.getMessage() == null ? "حدث خطأ أثناء التصدير." : ex.getMessage()
                );
            } finally {
                loading.close();
            }
        });
    }

    /**
     * A null handler drops the message silently.
     */
    private static void showInfo(MessageHandler handler, String title, String message) {
        if (handler != null) {
            handler.show(title, message);
        }
    }

    /**
     * Same rule as showInfo: a null handler means the warning is not shown.
     */
    private static void showWarning(MessageHandler handler, String title, String message) {
        if (handler != null) {
            handler.show(title, message);
        }
    }

    /* =========================
       Public API
       ========================= */
    public static void exportAbsenceStatistics(File outFile, Node exportPageRoot) throws Exception {
        // Works in three steps: read the page into a ReportView, build the HTML, then render it to
        // outFile. A null argument fails at once with a NullPointerException that names the
        // argument.
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(exportPageRoot, "exportPageRoot is required");

        ReportView view = ReportView.from(exportPageRoot);
        String html = buildHtml(view);
        renderHtmlToPdf(outFile, html);
    }

    private static void renderHtmlToPdf(File outFile, String html) throws Exception {
        // The fonts are copied to temp files on every export and removed once the PDF is written.
        // A missing font resource throws here and ends the export.
        File regular = extractResourceToTempFile(FONT_REGULAR, "cairo-regular", ".ttf");
        File bold    = extractResourceToTempFile(FONT_BOLD,    "cairo-bold",    ".ttf");

        // The target file is created or truncated as soon as this stream opens, before rendering
        // starts.
        try (OutputStream os = new FileOutputStream(outFile)) {
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();

            // Both files are registered under the family name that the stylesheet's font-family
            // asks for first, so 'Cairo' resolves to the bundled fonts rather than Arial.
            builder.useFont(regular, "Cairo");
            builder.useFont(bold, "Cairo");

            // The ICU splitter and reorderer let the renderer order mixed Arabic and Latin runs
            // correctly inside the dir='rtl' document.
            builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
            builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

            // The base URI is null, so nothing relative can be resolved. The logo and all
            // snapshots reach the renderer as inline data URIs, which need no base.
            builder.withHtmlContent(html, null);
            builder.toStream(os);
            builder.run();
        } finally {
            regular.delete();
            bold.delete();
        }
    }

    /* =========================
       HTML Builder
       ========================= */
    private static String buildHtml(ReportView view) {
        // Assembles the whole XHTML page: an inline stylesheet, the official header and title,
        // then every ReportView row in order. When the logo resource is missing, logo is "" and
        // appendHeaderBlock omits the img tag.
        String logo = resourceToDataUriQuiet(LOGO, "image/png");

        // This is only an initial capacity; the builder grows as needed.
        StringBuilder sb = new StringBuilder(12000);
        sb.append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'><head><meta charset='UTF-8'/><style>");

        sb.append("@page{size:A4 portrait;margin:10mm 16mm 16mm 16mm;}");
        sb.append("*{box-sizing:border-box;}");
        sb.append("body{margin:0;padding:0;background:#fff;color:#111;font-family:'Cairo',Arial,sans-serif;font-size:12px;direction:rtl;}");

        // The header table is forced left-to-right so that h-left really sits on the left edge.
        // The outer cells then switch back to RTL, right-aligned text.
        sb.append(".headerTable{width:100%;border-collapse:collapse;table-layout:fixed;direction:ltr;}.headerTable td{vertical-align:top;}");
        sb.append(".h-left{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}");
        sb.append(".h-center{text-align:center;width:34%;}");
        sb.append(".h-right{direction:rtl;text-align:right;font-size:12px;line-height:1.5;width:33%;}");
        sb.append(".logo{width:120px;height:auto;margin-top:2px;}.sep{margin:8px 0 12px;border-top:2px solid #b9c3cf;}");
        sb.append(".title{text-align:center;font-size:12px;font-weight:700;margin:0 0 2px;}");
        sb.append(".subtitle{text-align:center;font-size:12px;font-weight:600;margin:0 0 14px;}");

        sb.append(".mainCard{border:none;border-radius:0;background:#fff;padding:0;margin-top:0;}");
        sb.append(".row{width:100%;display:table;table-layout:fixed;border-spacing:8px 0;margin-bottom:10px;}");
        sb.append(".cardCell{display:table-cell;width:50%;vertical-align:top;border:1px solid #d0d7e2;border-radius:8px;background:#fff;padding:10px;page-break-inside:avoid;}");
        sb.append(".card{border:1px solid #d0d7e2;border-radius:8px;background:#fff;padding:10px;page-break-inside:avoid;min-height:255px;}");
        sb.append(".tablePage{page-break-before:always;}.tableFull{width:100%;margin-bottom:10px;}");
        sb.append(".tableCard{border:none;border-radius:0;padding:0;height:auto;min-height:0;page-break-inside:auto;}");
        sb.append(".cardTitle{font-size:12px;font-weight:700;color:#111;margin:0 0 8px;text-align:right;}");
        sb.append(".empty{color:#64748b;text-align:center;padding:20px;font-size:12px;}");

        // table-header-group together with openhtmltopdf's -fs-table-paginate repeats the thead
        // row at the top of each page that a long table spills onto.
        sb.append(".dataTable{width:100%;margin:0 auto;border-collapse:collapse;table-layout:fixed;direction:ltr;-fs-table-paginate:paginate;}");
        sb.append(".dataTable thead{display:table-header-group;}");
        sb.append(".dataTable th{background:#1f4e79;color:#fff;font-weight:400;border:1px solid #d0d7e2;padding:7px 6px;font-size:12px;line-height:1.3;white-space:normal;text-align:center;}");
        sb.append(".dataTable td{border:1px solid #d0d7e2;padding:7px 6px;font-size:12px;font-weight:400;line-height:1.35;white-space:normal;text-align:center;color:#111;}");
        // Table rows are not split across pages. Name cells drop their padding because the inner
        // .vcell supplies it, along with single-line ellipsis clipping.
        sb.append(".dataTable tr{page-break-inside:avoid;}.dataTable .name{text-align:right;direction:rtl;padding:0!important;font-weight:400;}");
        sb.append(".vwrap{display:block;width:100%;height:100%;overflow:hidden;}.vcell{display:block;width:100%;padding:7px 6px;font-weight:400;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;}");
        sb.append(".dataTable tr:nth-child(even) td{background:#f3f6fb;}");

        sb.append(".legend{width:100%;border-collapse:collapse;font-size:12px;}");
        sb.append(".legend td{padding:5px;border-bottom:1px solid #edf2f7;}");
        sb.append(".valuePill{background:#eff6ff;color:#1d4ed8;border-radius:999px;padding:2px 8px;font-weight:800;display:inline-block;min-width:34px;text-align:center;}");
        sb.append(".redPill{background:#fee2e2;color:#b91c1c;}");
        sb.append(".barBox{height:9px;background:#e5e7eb;border-radius:999px;overflow:hidden;}");
        sb.append(".barFill{height:9px;background:#2563eb;border-radius:999px;}.barFill.red{background:#ef4444;}");

        sb.append(".cardImageCell{display:table-cell;width:50%;vertical-align:top;padding:0;page-break-inside:avoid;}");
        sb.append(".snapshotWrap{width:100%;page-break-inside:avoid;direction:ltr;unicode-bidi:embed;}.snapshotImg{width:100%;height:auto;display:block;direction:ltr;}");
        sb.append("</style></head><body>");

        appendOfficialHeader(sb, logo, view);
        appendReportTitle(sb, view);

        sb.append("<div class='mainCard'>");

        // Records whether the first table-bearing row has been emitted. Only that row gets the
        // page break and a repeated header and title.
        boolean tableHeaderAppended = false;

        // rows is empty when no analytics root was found or when it had no visible children.
        if (view.rows.isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
        } else {
            for (List<Node> row : view.rows) {
                boolean tableRow = rowContainsTable(row);

                // Example: for rows [charts, charts, table, table], the first two render on page
                // one. The third starts a new page headed by the official header and title, and
                // the fourth follows inline in the normal flow.
                if (tableRow && !tableHeaderAppended) {
                    sb.append("<div class='tablePage'>");
                    appendOfficialHeader(sb, logo, view);
                    appendReportTitle(sb, view);
                    appendRow(sb, row, true);
                    sb.append("</div>");
                    tableHeaderAppended = true;
                } else {
                    appendRow(sb, row, tableRow);
                }
            }
        }

        sb.append("</div></body></html>");
        return sb.toString();
    }

    /* =========================
       Header / Official Header
       ========================= */
    private static void appendOfficialHeader(StringBuilder sb, String logo, ReportView view) {
        // A blank school name gets a fixed fallback. Only the school name is escaped, because the
        // two column strings carry literal <br/> tags that must reach the HTML unchanged.
        String schoolName = view == null ? "" : emptyTo(view.schoolName, "المدرسة");

         String leftHeader =
                 "الرقم: ...........<br/>"
                        + "التاريخ: ...........<br/>"
                        + "المرفقات: ...........";

         String rightHeader =
                 "المملكة العربية السعودية<br/>"
                        + "وزارة التعليم<br/>"
                         + esc(schoolName);

         // The two strings are inserted raw by appendHeaderBlock, which is why the school name was
         // escaped above.
         appendHeaderBlock(sb, logo, leftHeader, rightHeader);
    }

    private static void appendReportTitle(StringBuilder sb, ReportView view) {
        // A missing grade or class prints the same fallback text that ReportView uses as its
        // default.
        String grade = view == null ? "الكل" : emptyTo(view.grade, "الكل");
        String klass = view == null ? "الكل" : emptyTo(view.klass, "الكل");

        // "termPeriod" mode titles the report with the term and period. Every other mode,
        // including the default "date", shows the date range converted to Hijri, with "..." for a
        // missing end.
        if (view != null && "termPeriod".equals(view.searchMode)) {
            sb.append("<div class='title'>")
                    .append("تقرير إحصاءات المخالفات")
                    .append(" - ")
                    .append("الفصل الدراسي (").append(esc(emptyTo(view.term, "الكل"))).append(")")
                    .append(" - ")
                    .append("الفترة (").append(esc(emptyTo(view.period, "الكل"))).append(")")
                    .append("</div>");
        } else {
            String from = view == null ? "" : toHijriDate(view.fromDate);
            String to = view == null ? "" : toHijriDate(view.toDate);

            sb.append("<div class='title'>")
                    .append("تقرير إحصاءات المخالفات")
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
     * Converts an ISO yyyy-MM-dd date to Hijri dd-MM-yyyy followed by a suffix. For example, Hijri
     * day 5, month 9, year 1445 formats as "05-09-1445" plus the suffix. A blank input gives "".
     * Input that fails to parse, or falls outside HijrahDate's supported range, is returned
     * trimmed and otherwise unchanged.
     */
    private static String toHijriDate(String gregorianDate) {
        String s = gregorianDate == null ? "" : gregorianDate.trim();
        if (s.isEmpty()) {
            return "";
        }

        try {
            LocalDate g = LocalDate.parse(s);
            HijrahDate h = HijrahDate.from(g);

            int day = h.get(ChronoField.DAY_OF_MONTH);
            int month = h.get(ChronoField.MONTH_OF_YEAR);
            int year = h.get(ChronoField.YEAR_OF_ERA);

            // Locale.US keeps the digits ASCII whatever the default locale is.
            return String.format(Locale.US, "%02d-%02d-%04dهـ", day, month, year);
        } catch (Exception ex) {
            return s;
        }
    }

    /**
     * Writes a three-cell header table followed by a separator line. The left and right strings
     * are appended unescaped, so callers must escape any data inside them. The img tag is left out
     * when logo is null or empty.
     */
    private static void appendHeaderBlock(StringBuilder sb, String logo, String leftHeader, String rightHeader) {
        sb.append("<table class='headerTable'><tr>");
        sb.append("<td class='h-left'>").append(leftHeader == null ? "" : leftHeader).append("</td>");
        sb.append("<td class='h-center'>");
        if (logo != null && !logo.isEmpty()) {
            sb.append("<img class='logo' src='").append(logo).append("' alt='' />");
        }
        sb.append("</td>");
        sb.append("<td class='h-right'>").append(rightHeader == null ? "" : rightHeader).append("</td>");
        sb.append("</tr></table><div class='sep'></div>");
    }

    /* =========================
       Rows / Columns
       ========================= */
    private static void appendRow(StringBuilder sb, List<Node> row, boolean tableRow) {
        // Emits one ReportView row and handles three cases. A lone table node becomes a full-width
        // block with no row wrapper, so the table can paginate freely. Any other lone node fills a
        // single full-width cell. Several nodes become side-by-side cells: cells containing a
        // table, or every cell in a table row, are rendered as HTML, and the rest become snapshot
        // cards.
        if (row == null || row.isEmpty()) {
            return;
        }

        if (tableRow && row.size() == 1) {
            sb.append("<div class='tableFull'>").append(renderCard(row.get(0))).append("</div>");
            return;
        }

        sb.append("<div class='row'>");

        // A single card spans the whole row through an inline 100% width, since the 50% cell
        // classes would leave half of the row empty.
        if (row.size() == 1) {
            sb.append("<div style='display:table-cell;width:100%;vertical-align:top'>")
                    .append(renderCard(row.get(0)))
                    .append("</div>");
        } else {
            for (Node n : row) {
                // In a row flagged as a table row, every cell uses HTML content without a
                // snapshot, including cells that hold only charts.
                if (tableRow || containsTable(n)) {
                    sb.append("<div class='cardCell'>").append(renderCardContent(n)).append("</div>");
                } else {
                    sb.append("<div class='cardImageCell'>").append(renderCard(n)).append("</div>");
                }
            }
        }

        sb.append("</div>");
    }

    /**
     * Non-table cards are snapshotted whole, using the original node rather than the unwrapped
     * content. HTML is built from the unwrapped content only when the card holds a table or the
     * snapshot comes back empty.
     */
    private static String renderCard(Node node) {
        if (node == null) {
            return "";
        }

        Node content = unwrapSingle(node);
        Node main = firstMeaningfulContent(content);
        // main is null when no chart or table is found. That still counts as a non-table card, so
        // a snapshot is tried first.
        boolean tableCard = (main instanceof TableView);

        if (!tableCard) {
            String image = snapshotNodeToDataUri(node);
            if (!image.isEmpty()) {
                return "<div class='snapshotWrap'><img class='snapshotImg' src='"
                        + image + "' alt='' /></div>";
            }
        }

        StringBuilder sb = new StringBuilder();
        // The tableCard class removes the border, padding and minimum height, and allows page
        // breaks inside, so long tables can run across pages.
        sb.append("<div class='").append(tableCard ? "card tableCard" : "card").append("'>");
        appendCardContent(sb, content, main);
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Follows the same HTML path as renderCard but never snapshots and adds no card wrapper. It is
     * used for cells in multi-node rows that involve tables.
     */
    private static String renderCardContent(Node node) {
        if (node == null) {
            return "";
        }

        Node content = unwrapSingle(node);
        StringBuilder sb = new StringBuilder();
        appendCardContent(sb, content, firstMeaningfulContent(content));
        return sb.toString();
    }

    /**
     * The title is the first direct Label child of content. A renderer is chosen by main's type.
     * When there is no chart or table, list-style rows are scraped from content instead. The bar
     * and line casts assume String categories and Number values without checking.
     */
    private static void appendCardContent(StringBuilder sb, Node content, Node main) {
        String title = firstDirectLabelText(content);
        if (!title.isEmpty()) {
            sb.append("<div class='cardTitle'>").append(esc(title)).append("</div>");
        }

        if (main instanceof PieChart) {
            renderPie(sb, (PieChart) main);
        } else if (main instanceof BarChart) {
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
     * Searches depth-first and includes the node itself.
     */
    private static boolean containsTable(Node node) {
        return findFirst(node, TableView.class) instanceof TableView;
    }

    /**
     * Snapshots must run on the FX application thread. On that thread the work runs directly. From
     * any other thread a FutureTask is queued with runLater, and the caller blocks in get until it
     * finishes. Any failure prints the stack trace and returns "", which makes renderCard fall
     * back to HTML.
     */
    private static String snapshotNodeToDataUri(Node node) {
        if (node == null) {
            return "";
        }

        try {
            if (Platform.isFxApplicationThread()) {
                return snapshotNodeToDataUriOnFxThread(node);
            }

            FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return snapshotNodeToDataUriOnFxThread(node);
                }
            });

            Platform.runLater(task);
            return task.get();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Temporarily pins the export root's width to EXPORT_CONTENT_WIDTH and re-runs CSS and layout.
     * It then captures the node at SNAPSHOT_SCALE and encodes the result as a PNG data URI. The
     * finally block restores the saved min, pref and max widths and lays out again, so the live
     * page returns to its earlier width even if the capture throws.
     */
    private static String snapshotNodeToDataUriOnFxThread(Node node) throws IOException {
        Region exportRoot = findSnapshotExportRoot(node);
        RegionWidthState widthState = null;

        try {
            if (exportRoot != null) {
                widthState = new RegionWidthState(exportRoot);
                fixRegionWidth(exportRoot, EXPORT_CONTENT_WIDTH);
            }

            layoutFromRoot(node);

            // Local bounds are tried first, then layout bounds. If both are zero, for example for
            // a node that was never laid out, the result is "".
            double width = node.getBoundsInLocal().getWidth();
            double height = node.getBoundsInLocal().getHeight();

            if (width <= 0 || height <= 0) {
                width = node.getLayoutBounds().getWidth();
                height = node.getLayoutBounds().getHeight();
            }

            if (width <= 0 || height <= 0) {
                return "";
            }

            SnapshotParameters params = new SnapshotParameters();
            params.setTransform(Transform.scale(SNAPSHOT_SCALE, SNAPSHOT_SCALE));

            // Image sizes round up: a width of 333.4 at scale 3 gives 1000.2, so the image is 1001
            // pixels wide.
            WritableImage image = new WritableImage(
                    (int) Math.ceil(width * SNAPSHOT_SCALE),
                    (int) Math.ceil(height * SNAPSHOT_SCALE)
            );

            WritableImage snapshot = node.snapshot(params, image);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Every pixel row is mirrored by flipHorizontally before the PNG is encoded.
            ImageIO.write(flipHorizontally(toBufferedImage(snapshot)), "png", out);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } finally {
            if (widthState != null) {
                widthState.restore();
                layoutFromRoot(node);
            }
        }
    }

    /**
     * Walks up from the node through its ancestors and returns the first VBox with at least two
     * direct GridPane children, the same test findVBoxWithGridRows applies. It returns null when
     * there is none, and then no width is pinned.
     */
    private static Region findSnapshotExportRoot(Node node) {
        for (Node current = node; current != null; current = current.getParent()) {
            if (current instanceof Region && current instanceof VBox && hasDirectGridRows((Parent) current)) {
                return (Region) current;
            }
        }
        return null;
    }

    /**
     * Counts direct children only, whether they are visible or not.
     */
    private static boolean hasDirectGridRows(Parent parent) {
        int count = 0;
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (child instanceof GridPane) {
                count++;
            }
        }
        return count >= 2;
    }

    /**
     * Setting min, pref and max to one value pins the width against the parent's layout. resize
     * applies it immediately at the current height, before the next layout pass.
     */
    private static void fixRegionWidth(Region region, double width) {
        region.setMinWidth(width);
        region.setPrefWidth(width);
        region.setMaxWidth(width);
        region.resize(width, region.getHeight());
    }

    /**
     * Climbs to the topmost ancestor and runs applyCss and layout from there, so parents of a
     * resized region are laid out again as well.
     */
    private static void layoutFromRoot(Node node) {
        Node root = node;
        while (root != null && root.getParent() != null) {
            root = root.getParent();
        }
        if (root instanceof Parent) {
            ((Parent) root).applyCss();
            ((Parent) root).layout();
        } else if (node instanceof Parent) {
            ((Parent) node).applyCss();
            ((Parent) node).layout();
        }
    }

    /**
     * Copies the image pixel by pixel via getArgb into a TYPE_INT_ARGB image that ImageIO can
     * write. Fractional dimensions are truncated to int.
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
     * Mirrors each row left to right: the pixel at x moves to width-1-x. In a 3-pixel row, x=0
     * goes to 2, x=2 goes to 0 and x=1 stays where it is.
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
     * Returns true when any node in the row has a TableView anywhere in its subtree. A null row
     * gives false.
     */
    private static boolean rowContainsTable(List<Node> row) {
        if (row == null) {
            return false;
        }
        for (Node n : row) {
            if (findFirst(n, TableView.class) instanceof TableView) {
                return true;
            }
        }
        return false;
    }

    /* =========================
       Charts / Table
       ========================= */
    private static void renderPie(StringBuilder sb, PieChart chart) {
        // Renders a two-column legend of slice name and value, in data order. Values pass through
        // formatNumber, and no percentages are shown.
        ObservableList<PieChart.Data> data = chart.getData();
        if (data == null || data.isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
            return;
        }

        sb.append("<table class='legend'>");
        for (PieChart.Data d : data) {
            sb.append("<tr><td style='text-align:right'>")
                    .append(esc(d.getName()))
                    .append("</td><td style='width:70px;text-align:center'><span class='valuePill'>")
                    .append(formatNumber(d.getPieValue()))
                    .append("</span></td></tr>");
        }
        sb.append("</table>");
    }

    /**
     * Flattens all series into one list and scales every bar against the largest integer Y value.
     * max starts at 1, so all-zero or negative data never divides by zero. Example: values 8 and 3
     * give bars of 100% and round(37.5)=38%. A value of 0 still draws 1% because of the
     * Math.max(1, …) floor.
     */
    private static void renderBar(StringBuilder sb, BarChart<String, Number> chart) {
        int max = 1;
        List<XYChart.Data<String, Number>> all = new ArrayList<XYChart.Data<String, Number>>();

        for (XYChart.Series<String, Number> s : chart.getData()) {
            for (XYChart.Data<String, Number> d : s.getData()) {
                all.add(d);
                if (d.getYValue() != null) {
                    // intValue truncates, so 2.7 counts as 2 for both the maximum and the printed
                    // value.
                    max = Math.max(max, d.getYValue().intValue());
                }
            }
        }

        // This list is empty only when there are no series or every series has no points.
        if (all.isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
            return;
        }

        sb.append("<table class='legend'>");
        for (XYChart.Data<String, Number> d : all) {
            int v = d.getYValue() == null ? 0 : d.getYValue().intValue();
            int pct = max <= 0 ? 0 : Math.max(1, Math.min(100, (int) Math.round((v * 100.0) / max)));

            sb.append("<tr><td style='width:34%;text-align:right'>").append(esc(d.getXValue())).append("</td>")
                    .append("<td><div class='barBox'><div class='barFill' style='width:").append(pct).append("%'></div></div></td>")
                    .append("<td style='width:52px;text-align:center'><span class='valuePill'>").append(v).append("</span></td></tr>");
        }
        sb.append("</table>");
    }

    /**
     * Line charts become a plain three-column table of series name, category and raw Y value, with
     * one row per point across all series.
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
                        .append(esc(d.getXValue())).append("</td><td>").append(d.getYValue())
                        .append("</td></tr>");
            }
        }
        sb.append("</tbody></table>");
    }

    /**
     * Columns are written in reverse order because .dataTable is left-to-right, so the first
     * JavaFX column ends up at the far right, matching the RTL page. Every current item is
     * exported, one row each.
     */
    private static void renderTable(StringBuilder sb, TableView<?> table) {
        if (table.getColumns().isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
            return;
        }

        sb.append("<table class='dataTable'>");

        List<TableColumn<?, ?>> columns = new ArrayList<TableColumn<?, ?>>();
        for (Object c : table.getColumns()) {
            columns.add((TableColumn<?, ?>) c);
        }

        appendTableColumnWidths(sb, columns);

        sb.append("<thead><tr>");
        // Must stay in the same reversed order as the body cells and the colgroup, or headers
        // would sit over the wrong values.
        for (int i = columns.size() - 1; i >= 0; i--) {
            sb.append("<th>").append(esc(columns.get(i).getText())).append("</th>");
        }
        sb.append("</tr></thead><tbody>");

        int limit = table.getItems().size();

        for (int r = 0; r < limit; r++) {
            Object item = table.getItems().get(r);

            sb.append("<tr>");

            for (int c = columns.size() - 1; c >= 0; c--) {
                TableColumn<?, ?> col = columns.get(c);
                String value = esc(cellValue(col, item));
                String header = col.getText() == null ? "" : col.getText();

                // Columns whose header contains this text get the name cell style: right-aligned,
                // a single line, clipped with an ellipsis.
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

        // With no items, a single row spanning every column shows the empty message under the
        // headers.
        if (limit == 0) {
            sb.append("<tr><td colspan='")
                    .append(columns.size())
                    .append("'>لا يوجد بيانات</td></tr>");
        }

        sb.append("</tbody></table>");
    }

    /**
     * Converts JavaFX pref widths into percentages. A pref width that is not positive counts as
     * 80, and each column gets a floor of 6%. Example: widths 200, 80 and 20 make a total of 300,
     * giving 66.67, 26.67 and 6.67. A width of 10 in the same total would be 3.33 and is raised to
     * 6. The cols are written in the reversed header order so each col matches its th.
     */
    private static void appendTableColumnWidths(StringBuilder sb, List<TableColumn<?, ?>> columns) {
        if (columns == null || columns.isEmpty()) {
            return;
        }

        double total = 0;
        double[] widths = new double[columns.size()];

        for (int i = 0; i < columns.size(); i++) {
            TableColumn<?, ?> col = columns.get(i);
            String header = col.getText() == null ? "" : col.getText();
            double width = col.getPrefWidth() > 0 ? col.getPrefWidth() : 80;

            widths[i] = width;
            total += width;
        }

        if (total <= 0) {
            return;
        }

        sb.append("<colgroup>");
        for (int i = columns.size() - 1; i >= 0; i--) {
            // Because of the 6% floor, the percentages can add up to more than 100 when several
            // columns are narrow.
            double pct = Math.max(6.0, (widths[i] * 100.0) / total);
            sb.append("<col style='width:")
                    .append(String.format(Locale.US, "%.2f", pct))
                    .append("%'/>");
        }
        sb.append("</colgroup>");
    }

    /**
     * Handles cards without a chart or table. It scrapes (number, label) pairs from HBoxes and
     * draws them as red bars scaled to the largest value, with max starting at 1. Example: values
     * 6 and 2 give bars of 100% and 33%.
     */
    private static void renderListLike(StringBuilder sb, Node node) {
        List<RowInfo> rows = new ArrayList<RowInfo>();
        collectListRows(node, rows);

        if (rows.isEmpty()) {
            sb.append("<div class='empty'>لا يوجد بيانات</div>");
            return;
        }

        int max = 1;
        for (RowInfo r : rows) {
            max = Math.max(max, r.value);
        }

        sb.append("<table class='legend'>");
        for (RowInfo r : rows) {
            int pct = max <= 0 ? 0 : Math.max(1, Math.min(100, (int) Math.round((r.value * 100.0) / max)));
            sb.append("<tr><td style='width:42px;text-align:center'><span class='valuePill redPill'>").append(r.value).append("</span></td>")
                    .append("<td><div class='barBox'><div class='barFill red' style='width:").append(pct).append("%'></div></div></td>")
                    .append("<td style='width:45%;text-align:right'>").append(esc(r.label)).append("</td></tr>");
        }
        sb.append("</table>");
    }

    /**
     * Searches depth-first through all descendants. For each HBox child that holds at least two
     * Labels anywhere inside it, the first label's digits become the value and the last label's
     * text becomes the name. Rows with a blank name are skipped. Recursion continues into the HBox
     * as well, so a nested HBox with its own labels adds a further row.
     */
    private static void collectListRows(Node node, List<RowInfo> out) {
        if (!(node instanceof Parent)) {
            return;
        }

        Parent p = (Parent) node;

        for (Node child : p.getChildrenUnmodifiable()) {
            if (child instanceof HBox) {
                List<Label> labs = labelsOf(child);

                if (labs.size() >= 2) {
                    int value = parseInt(labs.get(0).getText());
                    String label = labs.get(labs.size() - 1).getText();

                    if (!label.trim().isEmpty()) {
                        out.add(new RowInfo(label, value));
                    }
                }
            }

            collectListRows(child, out);
        }
    }

    /**
     * Reads the value through the column's cell value factory. A null value becomes "", and any
     * exception, including a null observable when the column has no factory, also yields "".
     */
    private static String cellValue(TableColumn<?, ?> col, Object item) {
        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object v = ((TableColumn<Object, ?>) col).getCellObservableValue(item).getValue();

            return v == null ? "" : String.valueOf(v);
        } catch (Exception ex) {
            return "";
        }
    }

    /* =========================
       Helpers
       ========================= */
    private static Node firstMeaningfulContent(Node content) {
        // Looks through the direct children, skipping direct Labels, and returns the first chart
        // or table found depth-first inside any of them. It returns null for a non-Parent or when
        // none exists.
        if (!(content instanceof Parent)) {
            return null;
        }

        for (Node c : ((Parent) content).getChildrenUnmodifiable()) {
            if (c instanceof Label) {
                continue;
            }

            Node x = findFirst(c, PieChart.class, BarChart.class, LineChart.class, TableView.class);
            if (x != null) {
                return x;
            }
        }

        return null;
    }

    /**
     * Pre-order depth-first search that tests the root itself first. The first match in tree order
     * wins, whatever the order in which the types are listed.
     */
    private static Node findFirst(Node root, Class<?>... types) {
        if (root == null) {
            return null;
        }

        for (Class<?> t : types) {
            if (t.isInstance(root)) {
                return root;
            }
        }

        if (root instanceof Parent) {
            for (Node c : ((Parent) root).getChildrenUnmodifiable()) {
                Node f = findFirst(c, types);
                if (f != null) {
                    return f;
                }
            }
        }

        return null;
    }

    /**
     * Descends through wrappers that have exactly one visible, managed, non-Button child. It stops
     * at any VBox, so a card's title Label stays a direct child of the result. It also stops at a
     * node with zero or several such children. Example: StackPane → HBox → VBox{Label, Chart}
     * returns the VBox.
     */
    private static Node unwrapSingle(Node n) {
        Node current = n;

        while (current instanceof Parent) {
            List<Node> children = visibleChildren((Parent) current);

            if (children.size() == 1 && !(current instanceof VBox)) {
                current = children.get(0);
            } else {
                break;
            }
        }

        return current;
    }

    /**
     * Collects labels in pre-order, including the node itself when it is a Label.
     */
    private static List<Label> labelsOf(Node node) {
        List<Label> labels = new ArrayList<Label>();
        collectLabels(node, labels);
        return labels;
    }

    private static void collectLabels(Node node, List<Label> labels) {
        if (node instanceof Label) {
            labels.add((Label) node);
        }

        if (node instanceof Parent) {
            for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                collectLabels(c, labels);
            }
        }
    }

    /**
     * Checks only direct children. A null text and the absence of any Label both give "".
     */
    private static String firstDirectLabelText(Node node) {
        if (node instanceof Parent) {
            for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                if (c instanceof Label) {
                    return ((Label) c).getText() == null ? "" : ((Label) c).getText();
                }
            }
        }

        return "";
    }

    /**
     * Drops null, invisible and unmanaged children and any Button. Action buttons therefore never
     * become cards and never count as the single child in unwrapSingle.
     */
    private static List<Node> visibleChildren(Parent p) {
        List<Node> list = new ArrayList<Node>();

        for (Node n : p.getChildrenUnmodifiable()) {
            if (n == null || !n.isVisible() || !n.isManaged() || n instanceof Button) {
                continue;
            }

            list.add(n);
        }

        return list;
    }

    /**
     * Whole numbers within 0.0001 print without decimals: 3.00001 gives "3", while 2.5 gives
     * "2.50".
     */
    private static String formatNumber(double d) {
        if (Math.abs(d - Math.round(d)) < 0.0001) {
            return String.valueOf((int) Math.round(d));
        }

        return String.format(Locale.US, "%.2f", d);
    }

    /**
     * Keeps only the ASCII digits 0-9 before parsing: "x12y" gives 12 and "-5" gives 5. Other
     * digit forms are removed as well. A string with no digits becomes "", which throws and
     * returns 0, and a digit run too long for an int also returns 0.
     */
    private static int parseInt(String s) {
        if (s == null) {
            return 0;
        }

        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Returns the trimmed string, or the fallback when the string is null or blank.
     */
    private static String emptyTo(String s, String fallback) {
        return s == null || s.trim().isEmpty() ? fallback : s.trim();
    }

    /**
     * & is replaced first so the entities added by the later replacements are not escaped a second
     * time.
     */
    private static String esc(String s) {
        return s == null ? "" : s
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * A DatePicker value prints through LocalDate.toString, i.e. ISO yyyy-MM-dd, the form
     * toHijriDate parses. DatePicker is checked before ComboBoxBase because it is one. Other combo
     * values go through String.valueOf, and anything that is not a control returns "".
     */
    private static String controlValue(Node n) {
        if (n instanceof DatePicker) {
            return ((DatePicker) n).getValue() == null ? "" : ((DatePicker) n).getValue().toString();
        }

        if (n instanceof ComboBoxBase) {
            Object v = ((ComboBoxBase<?>) n).getValue();
            return v == null ? "" : String.valueOf(v);
        }

        if (n instanceof TextInputControl) {
            return ((TextInputControl) n).getText();
        }

        return "";
    }

    /* =========================
       Resources
       ========================= */
    private static String resourceToDataUriQuiet(String resourcePath, String mime) {
        // Loads a classpath resource into a data URI. A missing resource or a read error returns
        // "" instead of throwing.
        try {
            try (InputStream is = AbsenceStatisticsPdf.class.getResourceAsStream(resourcePath)) {
                if (is == null) {
                    return "";
                }

                byte[] bytes = readAllBytesCompat(is);
                return "data:" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes);
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Copies the resource to a new temp file in 8 KB chunks. deleteOnExit backs up the explicit
     * delete in renderHtmlToPdf, removing the file at normal JVM exit if it still exists.
     */
    private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix) throws IOException {
        try (InputStream is = AbsenceStatisticsPdf.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new FileNotFoundException("Resource not found: " + resourcePath);
            }

            File temp = File.createTempFile(prefix, suffix);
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
     * Reads the stream to its end into memory in 8 KB chunks.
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

    /* =========================
       View Model
       ========================= */
    private static final class RowInfo {
        /**
         * One scraped list row: the text of the last label and the number parsed from the first.
         */
        final String label;
        final int value;

        RowInfo(String label, int value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Saves a Region's min, pref and max widths so fixRegionWidth can be undone. restore resets
     * only these constraints and leaves the re-layout to the caller.
     */
    private static final class RegionWidthState {
        private final Region region;
        private final double minWidth;
        private final double prefWidth;
        private final double maxWidth;

        RegionWidthState(Region region) {
            this.region = region;
            this.minWidth = region.getMinWidth();
            this.prefWidth = region.getPrefWidth();
            this.maxWidth = region.getMaxWidth();
        }

        void restore() {
            region.setMinWidth(minWidth);
            region.setPrefWidth(prefWidth);
            region.setMaxWidth(maxWidth);
        }
    }

    /**
     * Holds the values read from the page once per export. The defaults cover missing properties,
     * and searchMode "date" selects the date-range title. rows mirrors the page's card layout:
     * each inner list is one output row, in display order.
     */
    private static final class ReportView {
        String schoolName = "";
        String stage = "";
        String searchMode = "date";
        String term = "الكل";
        String period = "الكل";
        String fromDate = "";
        String toDate = "";
        String grade = "الكل";
        String klass = "الكل";

        List<String> filters = new ArrayList<String>();
        List<List<Node>> rows = new ArrayList<List<Node>>();

        /**
         * Reads in this order: node properties, with the page-title label text as the fallback for
         * the school name; then the filter-card controls, to fill dates that are still blank; then
         * the analytics area. Properties take priority, so a non-blank
         * violationStatistics.fromDate keeps the control value from being used.
         */
        static ReportView from(Node root) {
            ReportView v = new ReportView();

            Label title = findLabelByStyle(root, "page-title");
            Label stage = findLabelByStyle(root, "stage-chip");

            v.schoolName = propertyText(root, "violationStatistics.schoolName", title == null ? "" : title.getText());
            v.stage = stage == null ? "" : stage.getText();

            v.searchMode = propertyText(root, "violationStatistics.searchMode", "date");
            v.term = propertyText(root, "violationStatistics.term", "الكل");
            v.period = propertyText(root, "violationStatistics.period", "الكل");
            v.fromDate = propertyText(root, "violationStatistics.fromDate", "");
            v.toDate = propertyText(root, "violationStatistics.toDate", "");
            v.grade = propertyText(root, "violationStatistics.grade", "الكل");
            v.klass = propertyText(root, "violationStatistics.class", "الكل");

            Node filter = findNodeByStyle(root, "filter-card");

            if (filter != null) {
                List<String> vals = new ArrayList<String>();
                collectControlValues(filter, vals);

                // The first two non-blank picker or combo values, in tree order, are taken as the
                // from and to dates, whatever kind of control supplied them.
                if (v.fromDate.isEmpty() && vals.size() > 0) {
                    v.fromDate = vals.get(0);
                }

                if (v.toDate.isEmpty() && vals.size() > 1) {
                    v.toDate = vals.get(1);
                }
            }

            Node analytics = findAnalyticsRoot(root);

            if (analytics instanceof Parent) {
                // Each visible GridPane child becomes one row made of its visible children, and
                // any other visible child becomes a one-node row. Grids with no visible children
                // are dropped.
                for (Node child : ViolationStatisticsPdf.visibleChildren((Parent) analytics)) {
                    if (child instanceof GridPane) {
                        List<Node> row = ViolationStatisticsPdf.visibleChildren((Parent) child);
                        sortGridChildren(row);

                        if (!row.isEmpty()) {
                            v.rows.add(row);
                        }
                    } else {
                        List<Node> single = new ArrayList<Node>();
                        single.add(child);
                        v.rows.add(single);
                    }
                }
            }

            return v;
        }

        /**
         * A non-blank property value is converted with String.valueOf and trimmed. A null or blank
         * value returns the fallback, and a null fallback becomes "".
         */
        private static String propertyText(Node root, String key, String fallback) {
            if (root != null && root.getProperties() != null) {
                Object value = root.getProperties().get(key);

                if (value != null && !String.valueOf(value).trim().isEmpty()) {
                    return String.valueOf(value).trim();
                }
            }

            return fallback == null ? "" : fallback;
        }

        /**
         * Orders cells by descending column index, treating a null index as 0, so cells at columns
         * 0 and 1 come out as [1, 0]. Collections.sort is stable, so cells sharing a column keep
         * their child order.
         */
        private static void sortGridChildren(List<Node> nodes) {
            Collections.sort(nodes, new Comparator<Node>() {
                @Override
                public int compare(Node a, Node b) {
                    Integer ca = GridPane.getColumnIndex(a);
                    Integer cb = GridPane.getColumnIndex(b);

                    int ia = ca == null ? 0 : ca;
                    int ib = cb == null ? 0 : cb;

                    return Integer.compare(ib, ia);
                }
            });
        }

        /**
         * Prefers the first visible child of the node with id absenceContentPane. If that node is
         * missing, is not a Parent, or has no visible children, it falls back to the first VBox
         * with two or more GridPane children found depth-first.
         */
        private static Node findAnalyticsRoot(Node root) {
            Node byId = root.lookup("#absenceContentPane");

            if (byId instanceof Parent) {
                List<Node> ch = ViolationStatisticsPdf.visibleChildren((Parent) byId);

                if (!ch.isEmpty()) {
                    return ch.get(0);
                }
            }

            return findVBoxWithGridRows(root);
        }

        /**
         * Pre-order search returning the first VBox, the root included, with at least two direct
         * GridPane children, whether visible or not.
         */
        private static Node findVBoxWithGridRows(Node node) {
            if (node instanceof VBox) {
                int grids = 0;

                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    if (c instanceof GridPane) {
                        grids++;
                    }
                }

                if (grids >= 2) {
                    return node;
                }
            }

            if (node instanceof Parent) {
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    Node f = findVBoxWithGridRows(c);

                    if (f != null) {
                        return f;
                    }
                }
            }

            return null;
        }

        /**
         * Stops at DatePicker and ComboBoxBase nodes instead of descending into their internals,
         * and keeps only trimmed non-blank values, in tree order.
         */
        private static void collectControlValues(Node node, List<String> out) {
            if (node instanceof DatePicker || node instanceof ComboBoxBase) {
                String v = ViolationStatisticsPdf.controlValue(node);

                if (!v.trim().isEmpty()) {
                    out.add(v.trim());
                }

                return;
            }

            if (node instanceof Parent) {
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    collectControlValues(c, out);
                }
            }
        }

        /**
         * Returns null when the first node carrying that style class is not a Label; the search
         * does not go on to later matches.
         */
        private static Label findLabelByStyle(Node node, String style) {
            Node n = findNodeByStyle(node, style);
            return n instanceof Label ? (Label) n : null;
        }

        /**
         * Pre-order search returning the first node, the root included, whose style class list
         * contains the given class.
         */
        private static Node findNodeByStyle(Node node, String style) {
            if (node != null && node.getStyleClass().contains(style)) {
                return node;
            }

            if (node instanceof Parent) {
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    Node f = findNodeByStyle(c, style);

                    if (f != null) {
                        return f;
                    }
                }
            }

            return null;
        }
    }
}
