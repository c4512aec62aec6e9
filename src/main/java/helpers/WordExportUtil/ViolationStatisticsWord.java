/*
 * Builds a Word (.docx) report from a live JavaFX statistics page. ReportView.from first reads the
 * header values from the root node's properties, labels and filter controls, and splits the page's
 * analytics container into rows of nodes. exportAbsenceStatistics then writes a letterhead table
 * and a title, and renders each row without a table as side-by-side PNG snapshots of its cards,
 * falling back to label/value text. Each row holding a TableView becomes a bordered Word table,
 * after a single page break that repeats the letterhead and title.
 * exportAbsenceStatisticsToDesktop wraps this with a modal progress dialog, runs the work on the
 * FX thread through Platform.runLater, and reports through caller-supplied message handlers.
 */
package helpers.WordExportUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTrPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Static-only utility with a private constructor; all state travels through method arguments, and
 * the only fields are constants.
 */
public final class ViolationStatisticsWord {

    /**
     * Font family written into the ascii, hAnsi, complex-script and East Asian slots of every run,
     * so Arabic and Latin text share one face.
     */
    private static final String FONT = "Cairo";

    /**
     * Classpath path of the PNG placed in the middle letterhead cell; if it cannot be opened, the
     * cell shows bold text instead.
     */
    private static final String LOGO = "/images/moe.png";
    /**
     * Colors are hex RGB without '#', the form that Word border, shading and run color attributes
     * take.
     */
    private static final String BORDER = "CBD5E1";              // جدول
    private static final String HEADER_LINE_COLOR = "9CA3AF";   // خط أسفل الهيدر

    /**
     * Default run color for letterhead lines, titles and data cells.
     */
    private static final String TEXT = "111827";

    /**
     * Fill and text color of table header cells; the foreground is applied as the run color on the
     * shaded cell.
     */
    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";
    /**
     * Fill for odd-indexed data rows (the second, fourth, and so on), alternating with white.
     */
    private static final String STRIPE_BG = "F3F6FA";

    /**
     * Point sizes; setRunFont also writes them as half-points, so 10 becomes 20.
     */
    private static final int FONT_SIZE = 10;
    private static final int TABLE_FONT_SIZE = 10;

    /**
     * Cell margin in twips on all four sides of table cells: 70 twips is 3.5 pt.
     */
    private static final int CELL_PADDING = 70;

    /**
     * Row heights in twips passed to XWPFTableRow.setHeight: 350 is 17.5 pt and 320 is 16 pt.
     */
    private static final int HEADER_ROW_HEIGHT = 350;
    private static final int DATA_ROW_HEIGHT = 320;

    /**
     * Snapshots render at three times layout size, so a 200×120 card becomes a 600×360 pixel PNG
     * and stays sharp when scaled into a 260 pt picture.
     */
    private static final double SNAPSHOT_SCALE = 3.0;
    /**
     * Width in layout pixels forced on the enclosing card container during snapshots, so cards lay
     * out the same whatever the window size.
     */
    private static final double EXPORT_CONTENT_WIDTH = 880.0;

    /**
     * Every card picture is 260 pt wide, so two side by side take 520 pt, within the A4 text width
     * set by setupPage (11906 − 2×720 twips ≈ 523 pt). The height constant is only a fallback for
     * when the PNG can't be read back.
     */
    private static final int CARD_IMAGE_WIDTH_PT = 260;
    private static final int CARD_IMAGE_HEIGHT_PT = 260;

    private ViolationStatisticsWord() {
    }

    /**
     * Callback for user-facing messages; both info and warning calls are silently dropped when the
     * handler is null.
     */
    @FunctionalInterface
    public interface MessageHandler {
        void show(String title, String message);
    }

    /**
     * The root must be attached to a scene, because the loading dialog is owned by that scene's
     * window. The file name is chosen up front, and the export and success message are deferred to
     * runExportWithLoading. The success message runs inside the same task after the export, so it
     * appears only if exportAbsenceStatistics returned without throwing.
     */
    public static void exportAbsenceStatisticsToDesktop(
            Node exportPageRoot,
            MessageHandler infoMessage,
            MessageHandler warningMessage) {
        if (exportPageRoot == null || exportPageRoot.getScene() == null) {
            showWarning(warningMessage, "تنبيه", "تعذر الوصول إلى محتوى الصفحة للتصدير.");
            return;
        }

        // Only the name is reserved here; nothing is created on disk until the finished document
        // is written.
        File outFile = desktopExportFile("تقرير إحصاءات المخالفات", ".docx");
        runExportWithLoading(exportPageRoot, "جاري تصدير Word...", () -> {
            exportAbsenceStatistics(outFile, exportPageRoot);
            showInfo(infoMessage, "تصدير تقرير إحصاءات المخالفات",
                    "تم تصدير تقرير إحصاءات المخالفات على سطح المكتب بنجاح.");
        }, warningMessage);
    }

    /**
     * Prefers ~/Desktop and falls back to the home directory when that folder is missing or isn't
     * a directory. It appends " (n)", counting from 1, until no file of that name exists: if
     * "Report.docx" and "Report (1).docx" exist, the result is "Report (2).docx".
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

    /**
     * Builds and shows a small window-modal dialog with a spinner and the message, owned by the
     * given window so input to it is blocked while the export runs. Returns the stage so the
     * caller can close it.
     */
    private static Stage showLoading(Window owner, String message) {

        ProgressIndicator pi = new ProgressIndicator();
        pi.setPrefSize(70, 70);

        Label msg = new Label(message);
        msg.getStyleClass().add("export-loading-message");

        VBox box = new VBox(14, pi, msg);
        box.setPadding(new javafx.geometry.Insets(18));
        box.setAlignment(javafx.geometry.Pos.CENTER);
        box.getStyleClass().add("export-loading-box");

        StackPane root = new StackPane(box);
        root.setPadding(new javafx.geometry.Insets(10));
        root.getStyleClass().add("export-loading-root");

        Stage st = new Stage();

        // With no owner, JavaFX treats WINDOW_MODAL as non-modal, so nothing is blocked.
        if (owner != null) {
            st.initOwner(owner);
        }
        // Copies the owner's window icons when the owner is a Stage; any failure here is ignored
        // and the dialog still shows.
        try {
            if (owner instanceof Stage) {
                st.getIcons().addAll(((Stage) owner).getIcons());
            }
        } catch (Exception ignored) {
        }
        st.initModality(Modality.WINDOW_MODAL);
        st.setResizable(false);
        st.setTitle("تصدير");

        // Inline styles take precedence over stylesheet rules for these properties, so these
        // colors and sizes apply whatever the added style classes define.
        pi.setStyle("-fx-progress-color: #2563EB;");
        msg.setStyle("-fx-font-size: 15px;-fx-text-fill: #333;");

        box.setStyle("-fx-background-color: white;"
                + "-fx-background-radius: 12;"
                + "-fx-border-color: #D6DFEA;"
                + "-fx-border-radius: 12;");

        root.setStyle("-fx-background-color: rgba(0,0,0,0.12);");

        Scene loadingScene = new Scene(root);

        st.setScene(loadingScene);

        st.setWidth(360);
        st.setHeight(220);

        // Consuming the close request stops the user from closing the dialog with the window
        // button; only the export task's finally block closes it.
        st.setOnCloseRequest(ev -> ev.consume());

        st.show();
        return st;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so I/O errors from the export reach
     * the single catch in runExportWithLoading.
     */
    @FunctionalInterface
    private interface ExportTask {
        void run() throws Exception;
    }

    /**
     * Shows the loading dialog, then queues the action with Platform.runLater, so the current
     * event finishes and the dialog can appear before the work begins. The action runs on the FX
     * application thread, which JavaFX requires for layout and Node.snapshot, so the UI stays busy
     * until it ends. Failures are printed and shown as a warning with the exception message, or a
     * generic text when that is null. The dialog is closed in finally, whether or not the action
     * succeeded.
     */
    private static void runExportWithLoading(
            Node exportPageRoot,
            String message,
            ExportTask action,
            MessageHandler warningMessage) {
        // Precondition: the node must have a scene, or getScene() returns null and this line
        // throws; exportAbsenceStatisticsToDesktop checks this before calling.
        Window owner = exportPageRoot.getScene().getWindow();
        Stage loading = showLoading(owner, message);

        Platform.runLater(() -> {
            try {
                action.run();
            } catch (Exception ex) {
                ex.printStackTrace();
                showWarning(warningMessage, "تعذر إكمال التصدير",
                        ex.getMessage() == null ? "حدث خطأ أثناء التصدير." : ex.getMessage());
            } finally {
                loading.close();
            }
        });
    }

    /**
     * Forwards to the handler only when one was given; showWarning behaves the same way.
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
    // =========================
    // Entry
    // =========================

    public static void exportAbsenceStatistics(File outFile, Node exportPageRoot) throws Exception {
        // Both arguments are required; a null fails fast with the given message before any
        // document is created.
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(exportPageRoot, "exportPageRoot is required");

        // All letterhead values and the row structure are read from the live scene graph before
        // writing; card images are taken later, one card at a time.
        ReportView view = ReportView.from(exportPageRoot);

        // The output stream is opened only after the whole document is built, so a failure while
        // building leaves no file behind; try-with-resources closes the document afterwards.
        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);

            addOfficialHeaderInBody(doc, view);
            addReportTitle(doc, view);

            // The first page gets the letterhead, title and visual rows. At the first row
            // containing a TableView, a page break plus a repeated letterhead and title start the
            // table part, and this flag keeps later tables from adding more breaks. Rows keep page
            // order, so a visual row that follows a table is rendered among the tables.
            boolean tablePageStarted = false;

            for (List<Node> row : view.rows) {
                TableView<?> table = findTableInRow(row);
                if (table != null) {
                    if (!tablePageStarted) {
                        addPageBreak(doc);
                        addOfficialHeaderInBody(doc, view);
                        addReportTitle(doc, view);
                        tablePageStarted = true;
                    }
                    // The section title is the first direct Label of the row node that holds the
                    // table, after single-child wrappers are unwrapped; an empty result writes the
                    // table without a title.
                    addTableSection(doc, firstDirectLabelText(unwrapSingle(findTableOwner(row, table))), table);
                } else {
                    addVisualRow(doc, row);
                }
            }

            // FileOutputStream creates outFile or truncates an existing one; the stream is closed
            // before the document itself.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }
    // =========================
// Page + Official Header (body table)
// =========================

    private static void setupPage(XWPFDocument doc) {

        // Reuses the body's section properties if present and creates them otherwise, so the
        // settings apply to the document's only section.
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();

        // Margins are in twips (1/1440 inch): 720 is half an inch on each side, the header and
        // footer sit 450 twips from the edge, and there is no gutter.
        mar.setTop(java.math.BigInteger.valueOf(720L));
        mar.setRight(java.math.BigInteger.valueOf(720L));
        mar.setBottom(java.math.BigInteger.valueOf(720L));
        mar.setLeft(java.math.BigInteger.valueOf(720L));

        mar.setHeader(java.math.BigInteger.valueOf(450L));
        mar.setFooter(java.math.BigInteger.valueOf(450L));
        mar.setGutter(java.math.BigInteger.ZERO);

        if (!sectPr.isSetPgSz())
            sectPr.addNewPgSz();
        // 11906 × 16838 twips is A4 portrait (210 × 297 mm).
        sectPr.getPgSz().setW(java.math.BigInteger.valueOf(11906L));
        sectPr.getPgSz().setH(java.math.BigInteger.valueOf(16838L));
        sectPr.getPgSz().setOrient(org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation.PORTRAIT);
    }

    /**
     * Writes the letterhead as a borderless, full-width table of one row and three cells, followed
     * by an empty paragraph whose bottom border draws a line under it. With bidiVisual set on the
     * table, cell 0 appears at the right edge: the three fixed-text lines sit on the right and the
     * reference fields on the left. It is called for the first page and again before the tables,
     * so both parts open with the same letterhead.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, ReportView view) {

        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        // 35/30/35 percent of the table width; setColumnWidthPct stores these as fiftieths of a
        // percent (35 → 1750).
        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        XWPFTableRow row = t.getRow(0);
        // Row height of 420 twips (21 pt); POI sets no height rule here, so Word's default "at
        // least" lets taller content grow the row.
        row.setHeight(420);

        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo = row.getCell(1);
        XWPFTableCell cLeft = row.getCell(2);

        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // The school name comes from the view and falls back to a fixed placeholder when it is
        // empty or no view was given.
        String school = emptyTo(view == null ? "" : view.schoolName, "المدرسة");

        // يمين ↔ يسار : كل سطر لازقه جهة اليمين
        addHeaderRightBlock(cRight,
                "المملكة العربية السعودية",
                "وزارة التعليم",
                school);

        addHeaderLogo(cLogo);

        // يسار: لازقين جهة اليسار (محاذاة داخل الخلية)
        addHeaderLeftBlock(cLeft,
                "الرقم:", "...........",
                "التاريخ:", "...........",
                "المرفقات:", "...........");

        // Only the table is marked right-to-left; horizontal alignment inside the cells stays as
        // each paragraph set it.
        applyTableDirectionOnly(t);

        // خط أسفل الهيدر
        XWPFParagraph line = doc.createParagraph();
        // This paragraph holds no text, only a bottom border, so it forms a rule across the text
        // width directly under the letterhead; zero spacing keeps it against the table.
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);

        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(java.math.BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(java.math.BigInteger.valueOf(2));
    }

    // ✅ يمين: جهة اليمين
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        // Clearing removes the cell's default empty paragraph, so the first line has no blank line
        // above it. Each line gets its own paragraph, with 6 twips of spacing after every line
        // except the last: three lines give 6, 6, 0.
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            // END is written by applyParagraphDirectionAndAlign as STJc.LEFT on a bidi paragraph.
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            setRunFont(r, FONT, FONT_SIZE, false, TEXT);
            r.setText(safe(lines[i]));
        }
    }

    // ✅ يسار: "لازقين جهة اليسار" = نحط المفتاح + القيمة بنفس السطر بدون فراغات
    private static void addHeaderLeftBlock(XWPFTableCell cell,
            String k1, String v1,
            String k2, String v2,
            String k3, String v3) {
        // Each key/value pair becomes one paragraph of two adjacent runs, with no spacing after,
        // so the dotted placeholder follows the key directly.
        clearCell(cell);

        // كل زوج في سطر واحد، المفتاح والقيمة ملاصقين
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    private static void writeHeaderKV(XWPFTableCell cell, String key, String val) {
        XWPFParagraph p = cell.addParagraph();

        // نخليه يسار داخل الخلية LEFT (يلزق مع بعض)
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);

        XWPFRun rk = p.createRun();
        setRunFont(rk, FONT, FONT_SIZE, false, TEXT);
        rk.setText(safe(key));

        // بدون أي مسافة
        XWPFRun rv = p.createRun();
        setRunFont(rv, FONT, FONT_SIZE, false, TEXT);
        rv.setText(safe(val));
    }

    /**
     * The picture is scaled to 102 × 51 pt (converted to EMUs), a fixed 2:1 box whatever the PNG's
     * own size. When the resource stream is null, or adding the picture or closing the stream
     * throws, the cell shows bold fallback text instead.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        // The leading slash makes the resource path absolute from the classpath root.
        try (InputStream is = AbsenceStatisticsWord.class.getResourceAsStream(LOGO)) {
            if (is != null) {
                XWPFRun r = p.createRun();
                r.addPicture(is, Document.PICTURE_TYPE_PNG, "moe.png", Units.toEMU(102), Units.toEMU(51));
            } else {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT, FONT_SIZE, true, TEXT);
                r.setText("وزارة التعليم");
            }
        } catch (Exception ex) {
            XWPFRun r = p.createRun();
            setRunFont(r, FONT, FONT_SIZE, true, TEXT);
            r.setText("وزارة التعليم");
        }
    }

    // =========================
    // Title under header
    // =========================

    private static void addReportTitle(XWPFDocument doc, ReportView view) {
        // Builds a centered two-line title in one paragraph: the first run depends on searchMode,
        // and a break run separates it from the grade/class line. "termPeriod" shows the term and
        // period. Any other mode, including the default "date", shows the from/to dates converted
        // to Hijri, with "..." for a missing one.
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        // 140 twips is 7 pt above and below the title.
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);

        clearRuns(p);

        String grade = view == null ? "الكل" : emptyTo(view.grade, "الكل");
        String klass = view == null ? "الكل" : emptyTo(view.klass, "الكل");

        XWPFRun r1 = p.createRun();
        setRunFont(r1, FONT, FONT_SIZE, true, TEXT);

        if (view != null && "termPeriod".equals(view.searchMode)) {
            r1.setText("تقرير إحصاءات المخالفات - الفصل الدراسي ("
                    + emptyTo(view.term, "الكل") + ") - الفترة ("
                    + emptyTo(view.period, "الكل") + ")");
        } else {
            String from = view == null ? "" : toHijriDate(view.fromDate);
            String to = view == null ? "" : toHijriDate(view.toDate);
            r1.setText("تقرير إحصاءات المخالفات - من تاريخ ("
                    + emptyTo(from, "...") + ") - إلى تاريخ ("
                    + emptyTo(to, "...") + ")");
        }

        XWPFRun br = p.createRun();
        br.addBreak();

        XWPFRun r2 = p.createRun();
        setRunFont(r2, FONT, FONT_SIZE, true, TEXT);
        r2.setText("الصف (" + grade + ") - الفصل (" + klass + ")");
    }

    /**
     * A hard page break in its own paragraph, so the next letterhead table starts on a new page.
     */
    private static void addPageBreak(XWPFDocument doc) {
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.addBreak(BreakType.PAGE);
    }

    // =========================
    // Visual rows
    // =========================

    private static void addVisualRow(XWPFDocument doc, List<Node> nodes) {
        // A null or empty row adds nothing. Otherwise the row becomes a borderless full-width
        // table with one cell for a single node, or two 50% cells when there are more; zero cell
        // padding lets two 260 pt pictures fit across the text width.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        XWPFTable t = doc.createTable(1, nodes.size() == 1 ? 1 : 2);
        setTableWidthPct(t, 100);
        removeTableBorders(t); // أثناء التصدير فقط
        setTableFixedLayout(t);

        if (nodes.size() > 1) {
            setColumnWidthPct(t, 0, 50);
            setColumnWidthPct(t, 1, 50);
        }

        XWPFTableRow row = t.getRow(0);

        for (int i = 0; i < row.getTableCells().size(); i++) {
            XWPFTableCell cell = row.getCell(i);
            clearCell(cell);
            setCellPadding(cell, 0);
            if (i < nodes.size()) {
                // With two or more nodes, cells are filled from the end of the list: for nodes [A,
                // B], cell 0 gets B and cell 1 gets A. This table has no bidiVisual, so cell 0 is
                // at the left and A appears on the right.
                int nodeIndex = nodes.size() > 1 ? nodes.size() - 1 - i : i;
                addCardAsSnapshotOrText(cell, nodes.get(nodeIndex));
            }
        }
    }

    /**
     * Prefers an image of the card. If the snapshot is null or empty, or inserting the picture
     * throws, the card's label/value pairs are written as text instead. The picture is 260 pt
     * wide, with its height taken from the PNG's aspect ratio.
     */
    private static void addCardAsSnapshotOrText(XWPFTableCell cell, Node node) {
        byte[] png = snapshotNode(node);

        if (png != null && png.length > 0) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
            tightenPara(p);

            XWPFRun r = p.createRun();
            // The height is computed from a separate decode of the same bytes, before this stream
            // is consumed by addPicture.
            try (ByteArrayInputStream bis = new ByteArrayInputStream(png)) {
                int imageHeightPt = imageHeightByRatio(png, CARD_IMAGE_WIDTH_PT);
                r.addPicture(bis, Document.PICTURE_TYPE_PNG, "card.png",
                        Units.toEMU(CARD_IMAGE_WIDTH_PT), Units.toEMU(imageHeightPt));
            } catch (Exception ex) {
                addListLikeAsParagraphs(cell, node);
            }
        } else {
            addListLikeAsParagraphs(cell, node);
        }
    }

    /**
     * Renders one node to PNG bytes at SNAPSHOT_SCALE, or returns null when the node is null, has
     * no area, or anything throws (Throwable is caught, Errors included). While rendering, the
     * nearest enclosing VBox with two or more GridPane children is pinned to EXPORT_CONTENT_WIDTH.
     * In finally, that container gets back its original min/pref/max widths and the scene is laid
     * out again.
     */
    private static byte[] snapshotNode(Node node) {
        // The search runs before the null check; with a null node the loop body never executes,
        // and this returns null.
        Region exportRoot = findSnapshotExportRoot(node);
        RegionWidthState widthState = null;

        try {
            if (node == null) {
                return null;
            }

            if (exportRoot != null) {
                widthState = new RegionWidthState(exportRoot);
                fixRegionWidth(exportRoot, EXPORT_CONTENT_WIDTH);
            }

            // Applying CSS and layout from the scene root makes the bounds read below reflect the
            // pinned width.
            layoutFromRoot(node);

            double width = node.getBoundsInLocal().getWidth();
            double height = node.getBoundsInLocal().getHeight();

            // Bounds can be zero for a node that hasn't been laid out. Layout bounds are tried
            // next, and a node that still has no area yields null, so the caller falls back to
            // text.
            if (width <= 0 || height <= 0) {
                width = node.getLayoutBounds().getWidth();
                height = node.getLayoutBounds().getHeight();
            }

            if (width <= 0 || height <= 0) {
                return null;
            }

            SnapshotParameters params = new SnapshotParameters();
            params.setFill(Color.WHITE);
            params.setTransform(Transform.scale(SNAPSHOT_SCALE, SNAPSHOT_SCALE));

            // Pixel size is the layout size times the scale, rounded up: 250.4 × 3 = 751.2 → 752.
            // The scale transform makes the render fill this buffer.
            WritableImage image = new WritableImage(
                    (int) Math.ceil(width * SNAPSHOT_SCALE),
                    (int) Math.ceil(height * SNAPSHOT_SCALE));

            javafx.scene.image.WritableImage img = node.snapshot(params, image);
            if (img == null) {
                return null;
            }

            // Pixels are mirrored left to right before encoding: column x of the snapshot becomes
            // column width−1−x in the PNG.
            BufferedImage bi = flipHorizontally(toBufferedImage(img));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", baos);
            return baos.toByteArray();
        } catch (Throwable ex) {
            return null;
        } finally {
            // Restores only when a width was pinned. Resetting min/pref/max does not resize the
            // region by itself, so a layout pass runs again to bring it back to its normal size.
            if (widthState != null) {
                widthState.restore();
                layoutFromRoot(node);
            }
        }
    }

    /**
     * Walks from the node up through its ancestors and returns the first VBox with at least two
     * direct GridPane children, the same shape findVBoxWithGridRows searches for downward. Returns
     * null when no ancestor qualifies, and then no width is pinned.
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
     * Counts direct children only; GridPanes nested deeper don't count.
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
     * Setting min, pref and max to the same value stops the parent layout from stretching or
     * shrinking the region; resize applies the width at once and keeps the current height.
     */
    private static void fixRegionWidth(Region region, double width) {
        region.setMinWidth(width);
        region.setPrefWidth(width);
        region.setMaxWidth(width);
        region.resize(width, region.getHeight());
    }

    /**
     * Climbs to the topmost parent (the scene root when attached) and runs applyCss and then
     * layout there, so the parent's constraints on the pinned region take effect. If the node has
     * no parent and is itself a Parent, it lays out itself.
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
     * Copies the image pixel by pixel into an ARGB BufferedImage for ImageIO; the sizes are
     * truncated to int, matching the integral size the WritableImage was created with.
     */
    private static BufferedImage toBufferedImage(WritableImage image) {
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        javafx.scene.image.PixelReader reader = image.getPixelReader();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.setRGB(x, y, reader.getArgb(x, y));
            }
        }
        return out;
    }

    /**
     * Writes into a new image of the same size; the source is not modified.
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
     * Returns the height in points that keeps the PNG's proportions at the given width: a 780 ×
     * 1170 pixel image at 260 pt has ratio 1.5 and gives 390 pt. The result is at least 1; an
     * unreadable or zero-size image gives CARD_IMAGE_HEIGHT_PT.
     */
    private static int imageHeightByRatio(byte[] png, int widthPt) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(png)) {
            BufferedImage img = ImageIO.read(bis);
            if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) {
                return CARD_IMAGE_HEIGHT_PT;
            }
            double ratio = img.getHeight() / (double) img.getWidth();
            return Math.max(1, (int) Math.round(widthPt * ratio));
        } catch (Exception ex) {
            return CARD_IMAGE_HEIGHT_PT;
        }
    }

    /**
     * Text fallback for a card: each pair found under the node becomes one START-aligned
     * paragraph, "label    value", joined with four spaces. When none are found, a single centered
     * gray placeholder line is written so the cell is not empty.
     */
    private static void addListLikeAsParagraphs(XWPFTableCell cell, Node node) {
        List<RowInfo> rows = new ArrayList<>();
        collectListRows(node, rows);

        if (rows.isEmpty()) {
            addCellParagraph(cell, "لا يوجد بيانات", FONT_SIZE, false, "64748B", FlowAlign.CENTER);
            return;
        }

        for (RowInfo r : rows) {
            addCellParagraph(cell, r.label + "    " + r.value, FONT_SIZE, false, TEXT, FlowAlign.START);
        }
    }

    // =========================
    // Tables (TableView)
    // =========================

    private static void addTableSection(XWPFDocument doc, String title, TableView<?> table) {
        // A null or blank title is skipped and the table follows the previous content directly;
        // otherwise a bold title paragraph gets 80 twips (4 pt) of spacing above and below.
        if (title != null && !title.trim().isEmpty()) {
            XWPFParagraph p = doc.createParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            p.setSpacingBefore(80);
            p.setSpacingAfter(80);

            XWPFRun r = p.createRun();
            setRunFont(r, FONT, FONT_SIZE, true, TEXT);
            r.setText(title.trim());
        }

        addTableFromTableView(doc, table);
    }

    /**
     * Converts a TableView into a Word table with one header row plus one row per item, using the
     * visible leaf columns in the order of the column list. Header cells get the dark fill, a
     * repeat-on-each-page flag and the normalized column text. Data rows alternate white and
     * stripe fill and hold each column's cell value as text. A null table, or one with no visible
     * columns, adds nothing.
     */
    private static void addTableFromTableView(XWPFDocument doc, TableView<?> tv) {
        if (tv == null) {
            return;
        }

        List<TableColumn<?, ?>> cols = getVisibleLeafColumns(tv.getColumns());
        if (cols.isEmpty()) {
            return;
        }

        List<?> items = tv.getItems();
        // +1 for the header row, so a table with no items still gets its header.
        int rowCount = (items == null ? 0 : items.size()) + 1;
        int colCount = Math.max(cols.size(), 1);

        XWPFTable t = doc.createTable(rowCount, colCount);
        setTableWidthPct(t, 100);
        setTableBorders(t, BORDER);
        setTableFixedLayout(t);
        // Errors while centering are ignored and the table is still written, uncentered.
        try {
            t.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }

        XWPFTableRow header = t.getRow(0);
        header.setHeight(HEADER_ROW_HEIGHT);
        makeHeaderRepeat(header);

        for (int c = 0; c < cols.size(); c++) {
            XWPFTableCell cell = header.getCell(c);
            setCellShading(cell, TABLE_HEADER_BG);
            setCellPadding(cell, CELL_PADDING);
            setCellTextFlow(cell, normalizeHeader(cols.get(c).getText()),
                    false, TABLE_FONT_SIZE, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        }

        if (items != null) {
            for (int r = 0; r < items.size(); r++) {
                Object item = items.get(r);
                XWPFTableRow row = t.getRow(r + 1);
                row.setHeight(DATA_ROW_HEIGHT);

                // r is zero-based over items, so the second, fourth, and later even-numbered data
                // rows get the stripe.
                boolean stripe = (r % 2 == 1);

                for (int c = 0; c < cols.size(); c++) {
                    XWPFTableCell cell = row.getCell(c);
                    setCellShading(cell, stripe ? STRIPE_BG : "FFFFFF");
                    setCellPadding(cell, CELL_PADDING);

                    String h = safe(cols.get(c).getText());

                    // Columns whose header contains "اسم" use END alignment; all others are
                    // centered.
                    FlowAlign align = h.contains("اسم") ? FlowAlign.END : FlowAlign.CENTER;

                    // Cell text comes from the column's cell value factory and is stripped of
                    // property toString wrapping, e.g. "IntegerProperty [value: 5]" → "5".
                    setCellTextFlow(cell, cleanCellText(cellValue(cols.get(c), item)),
                            false, TABLE_FONT_SIZE, TEXT, align, 0);
                }
            }
        }

        // Widths are assigned after all rows exist because setColumnWidthPct only touches rows
        // already in the table; they are chosen from the header text, not the data.
        applyStatisticsColumnWidths(t, cols);

        // اتجاه الجدول ومحاذاة الخلايا عمودياً
        applyTableDirection(t);
    }

    /**
     * Gives each column a percentage by the first keyword its header contains, tested in a fixed
     * order, so a header matching several keywords takes the earliest branch. Headers that match
     * nothing get 11%. The raw header text is tested, not the normalized one shown in the header
     * cell.
     */
    private static void applyStatisticsColumnWidths(XWPFTable t, List<TableColumn<?, ?>> cols) {
        int n = cols == null ? 0 : cols.size();
        if (n <= 0) {
            return;
        }

        for (int i = 0; i < n; i++) {
            String h = safe(cols.get(i).getText());
            int pct;

            if (h.contains("اسم")) {
                pct = 24;
            } else if (h.contains("الرقم")) {
                pct = 6;
            } else if (h.contains("الصف")) {
                pct = 18;
            } else if (h.contains("الفصل")) {
                pct = 8;
            } else if (h.contains("المخالفات")) {
                pct = 11;
            } else if (h.contains("أعلى")) {
                pct = 11;
            } else if (h.contains("الحسم")) {
                pct = 11;
            } else {
                pct = 11;
            }

            setColumnWidthPct(t, i, pct);
        }
    }

    /**
     * Flattens nested column groups depth-first and keeps only leaf columns, since those hold the
     * cell values. A hidden group hides all of its children, and null entries are skipped. Returns
     * a new list, which is empty for null input.
     */
    private static List<TableColumn<?, ?>> getVisibleLeafColumns(List<? extends TableColumn<?, ?>> cols) {
        List<TableColumn<?, ?>> out = new ArrayList<>();
        if (cols == null) {
            return out;
        }

        for (TableColumn<?, ?> c : cols) {
            if (c == null || !c.isVisible()) {
                continue;
            }

            if (c.getColumns() != null && !c.getColumns().isEmpty()) {
                out.addAll(getVisibleLeafColumns(c.getColumns()));
            } else {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Returns the first TableView found depth-first across the row's nodes, or null; a row with
     * several tables yields only the first.
     */
    private static TableView<?> findTableInRow(List<Node> nodes) {
        if (nodes == null)
            return null;
        for (Node n : nodes) {
            Node x = findFirst(n, TableView.class);
            if (x instanceof TableView)
                return (TableView<?>) x;
        }
        return null;
    }

    /**
     * Returns the top-level node of the row that contains this exact table (compared by identity),
     * so its label can title the section. With null inputs, or when no node matches, the table
     * itself is returned.
     */
    private static Node findTableOwner(List<Node> nodes, TableView<?> table) {
        if (nodes == null || table == null)
            return table;
        for (Node n : nodes) {
            if (findFirst(n, TableView.class) == table) {
                return n;
            }
        }
        return table;
    }

    // =========================
    // Hijri date
    // =========================

    private static String toHijriDate(String gregorianDate) {
        // Converts an ISO yyyy-MM-dd string, the form LocalDate.toString gives, to a Hijri date:
        // two-digit day and month, four-digit year, dash separated, with a Hijri suffix. Locale.US
        // keeps ASCII digits. Blank input returns "". Text that doesn't parse, or a date outside
        // HijrahDate's supported range, is returned trimmed as it was.
        String s = gregorianDate == null ? "" : gregorianDate.trim();
        if (s.isEmpty())
            return "";

        try {
            LocalDate g = LocalDate.parse(s);
            HijrahDate h = HijrahDate.from(g);

            int day = h.get(ChronoField.DAY_OF_MONTH);
            int month = h.get(ChronoField.MONTH_OF_YEAR);
            int year = h.get(ChronoField.YEAR_OF_ERA);

            return String.format(Locale.US, "%02d-%02d-%04dهـ", day, month, year);
        } catch (Exception ex) {
            return s;
        }
    }

    // =========================
    // Parsing helpers
    // =========================

    private static void collectListRows(Node node, List<RowInfo> out) {
        // Walks the whole subtree depth-first. Each HBox containing two or more Labels at any
        // depth yields a row: its last Label's text is the label and its first Label's digits are
        // the value. Recursion continues into the HBox too, so a nested HBox with its own labels
        // adds another row. Rows with a blank label are skipped, and a non-numeric value becomes
        // 0.
        if (!(node instanceof Parent))
            return;

        for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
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
     * Depth-first pre-order search: returns the root when it matches any given type, otherwise the
     * first match among its descendants in child order. A null root, or no types given, yields
     * null.
     */
    private static Node findFirst(Node root, Class<?>... types) {
        if (root == null)
            return null;

        for (Class<?> t : types) {
            if (t.isInstance(root)) {
                return root;
            }
        }

        if (root instanceof Parent) {
            for (Node c : ((Parent) root).getChildrenUnmodifiable()) {
                Node f = findFirst(c, types);
                if (f != null)
                    return f;
            }
        }

        return null;
    }

    /**
     * Descends through containers that have exactly one visible, managed, non-Button child. It
     * stops at a VBox, at a container with zero or several such children, or at a non-Parent.
     * Example: StackPane → VBox(Label, TableView) stops at the VBox, so its Label can be read as
     * the title.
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
     * Looks only at direct children and ignores deeper labels; a null text or no Label gives "".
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
     * Collects every Label in the subtree, the node itself included, in depth-first pre-order;
     * collectListRows relies on this order for "first" and "last".
     */
    private static List<Label> labelsOf(Node node) {
        List<Label> labels = new ArrayList<>();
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
     * Keeps children that are non-null, visible and managed, and drops Buttons so action buttons
     * never become cards or rows.
     */
    private static List<Node> visibleChildren(Parent p) {
        List<Node> list = new ArrayList<>();
        for (Node n : p.getChildrenUnmodifiable()) {
            if (n == null)
                continue;
            if (!n.isVisible() || !n.isManaged())
                continue;
            if (n instanceof Button)
                continue;
            list.add(n);
        }
        return list;
    }

    /**
     * Calls the column's cell value factory through a raw cast, since the column and item types
     * are unknown here. With no factory, getCellObservableValue returns null and the resulting
     * exception is caught; that or any other exception gives "".
     */
    private static String cellValue(TableColumn<?, ?> col, Object item) {
        try {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            Object v = ((TableColumn) col).getCellObservableValue(item).getValue();
            return v == null ? "" : String.valueOf(v);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Keeps only the ASCII digits 0–9, then parses: "12 طالب" gives 12 and "-3" gives 3. An empty
     * result, or more digits than an int holds, gives 0, so the result is never negative. Digits
     * in other scripts are dropped too.
     */
    private static int parseInt(String s) {
        if (s == null)
            return 0;
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Header text shown in the Word table: trimmed, and any spelling of "الرقم" padded with
     * direction marks or spaces becomes the plain word.
     */
    private static String normalizeHeader(String s) {
        String h = safe(s);
        if (isNumberHeader(h)) {
            return "الرقم";
        }
        return h;
    }

    /**
     * Removes the Unicode RLM, LRM, LRE, RLE and PDF direction controls and all whitespace, then
     * compares exactly.
     */
    private static boolean isNumberHeader(String s) {
        if (s == null) {
            return false;
        }
        String n = s.replace("\u200F", "")
                .replace("\u200E", "")
                .replace("\u202A", "")
                .replace("\u202B", "")
                .replace("\u202C", "")
                .replaceAll("\\s+", "");
        return "الرقم".equals(n);
    }

    /**
     * Turns raw cell values into display text. It trims, maps the literal "null" (any case) to "",
     * and unwraps a toString of the form "... [value: X]" to X. When "value:" has no closing
     * bracket, the rest of the string is taken; an empty inner value keeps the whole trimmed
     * string.
     */
    private static String cleanCellText(String s) {
        if (s == null)
            return "";
        s = s.trim();

        if (s.equalsIgnoreCase("null"))
            return "";

        int i = s.indexOf("value:");
        if (i >= 0) {
            int start = i + "value:".length();
            int end = s.indexOf(']', start);
            if (end < 0)
                end = s.length();
            String inner = s.substring(start, end).trim();
            if (!inner.isEmpty())
                return inner;
        }
        return s;
    }

    /**
     * Returns the trimmed string, or the fallback unchanged when the string is null or blank.
     */
    private static String emptyTo(String s, String fallback) {
        return (s == null || s.trim().isEmpty()) ? fallback : s.trim();
    }

    /**
     * Null-safe trim applied to every text written into a run.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    // =========================
    // Paragraph helpers
    // =========================

    private static void addCellParagraph(XWPFTableCell cell, String text, int size, boolean bold, String color,
            FlowAlign align) {
        // Appends a new paragraph rather than reusing one, so repeated calls stack lines in the
        // same cell, as the text fallback needs.
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, align, 0);
        tightenPara(p);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, color);
        r.setText(safe(text));
    }

    private static void setCellTextFlow(
            XWPFTableCell cell,
            String text,
            boolean bold,
            int size,
            String colorHex,
            FlowAlign align,
            int indentStartTwips) {

        // Reuses the cell's first paragraph, which a new POI cell already holds, so table cells
        // gain no empty leading line. tightenPara runs before applyParagraphDirectionAndAlign so
        // that the requested start indent isn't reset to 0 afterwards.
        XWPFParagraph p = firstParagraph(cell);
        clearRuns(p);
        tightenPara(p);

        applyParagraphDirectionAndAlign(p, align, indentStartTwips);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, colorHex);
        r.setText(safe(text));

        setCellVerticalCenter(cell);
    }

    /**
     * Sets the font through the high-level run API and again in the raw run properties. It fills
     * rFonts for all four script slots, sz/szCs in half-points and b/bCs, so complex-script
     * (Arabic) text gets the same size and weight, plus an rtl flag. Each call adds new szCs, bCs
     * and rtl elements; every caller here passes a freshly created run. Failures in the raw part
     * are ignored, and the high-level settings remain.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        if (color != null)
            r.setColor(color);

        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();

            CTFonts fonts = pr.sizeOfRFontsArray() > 0 ? pr.getRFontsArray(0) : pr.addNewRFonts();
            fonts.setAscii(font);
            fonts.setHAnsi(font);
            fonts.setCs(font);
            fonts.setEastAsia(font);

            (pr.sizeOfSzArray() > 0 ? pr.getSzArray(0) : pr.addNewSz()).setVal(java.math.BigInteger.valueOf(size * 2L));
            // Half-points: size 10 becomes 20.
            pr.addNewSzCs().setVal(java.math.BigInteger.valueOf(size * 2L));

            (pr.sizeOfBArray() > 0 ? pr.getBArray(0) : pr.addNewB()).setVal(bold ? "1" : "0");
            pr.addNewBCs().setVal(bold ? "1" : "0");

            // RTL run
            pr.addNewRtl().setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Marks the paragraph right-to-left (bidi) and sets its justification: CENTER → center, END →
     * left, START → right. The start indent goes into the right indentation, with negatives
     * clamped to 0, and the left indentation is zeroed. Runs already in the paragraph get an rtl
     * flag; runs created later rely on setRunFont for theirs.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null)
            return;

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        // Word RTL paragraph
        if (!ppr.isSetBidi())
            ppr.addNewBidi();
        ppr.getBidi().setVal("1");

        p.setIndentationRight(Math.max(0, indentStartTwips));
        p.setIndentationLeft(0);

        // alignment
        if (!ppr.isSetJc())
            ppr.addNewJc();

        if (align == FlowAlign.CENTER) {
            ppr.getJc().setVal(STJc.CENTER);
            p.setAlignment(ParagraphAlignment.CENTER);
        } else if (align == FlowAlign.END) {
            // ✅ يخلي النص يلزق بجهة (شمال) داخل العربي
            ppr.getJc().setVal(STJc.LEFT);
            p.setAlignment(ParagraphAlignment.LEFT);
        } else {
            ppr.getJc().setVal(STJc.RIGHT);
            p.setAlignment(ParagraphAlignment.RIGHT);
        }

        // ✅ كل run RTL
        for (XWPFRun r : p.getRuns()) {
            if (r == null)
                continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Resets spacing and indentation: single line spacing, 0 before and after, no left, right or
     * first-line indent. Any indent or spacing a caller wants must be applied after this.
     */
    private static void tightenPara(XWPFParagraph p) {
        if (p == null)
            return;
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);
        p.setIndentationLeft(0);
        p.setIndentationRight(0);
        p.setIndentationFirstLine(0);
    }

    /**
     * Creates a paragraph only when the cell has none.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) {
            return cell.addParagraph();
        }
        return cell.getParagraphs().get(0);
    }

    /**
     * Removes from the end so the indices of runs not yet removed don't shift during the loop.
     */
    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null)
            return;
        for (int i = p.getRuns().size() - 1; i >= 0; i--) {
            p.removeRun(i);
        }
    }

    /**
     * Backward removal of every paragraph, leaving the cell empty. Every caller here adds at least
     * one paragraph afterwards, as Word expects each cell to contain one.
     */
    private static void clearCell(XWPFTableCell cell) {
        if (cell == null)
            return;
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) {
            cell.removeParagraph(i);
        }
    }

    // =========================
    // Table styling
    // =========================

    private static void setTableWidthPct(XWPFTable table, int pct) {
        // Creates the table properties element when missing, then writes a width of percentage
        // type.
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(java.math.BigInteger.valueOf(pct * 50L)); // 100% = 5000
    }

    /**
     * Fixed layout makes Word use the given column widths instead of sizing columns to their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Single 1 pt lines (size 8, in eighths of a point) in the given color on every outer edge and
     * between rows and columns.
     */
    private static void setTableBorders(XWPFTable table, String hexColor) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        setBorder(borders.isSetTop() ? borders.getTop() : borders.addNewTop(), hexColor);
        setBorder(borders.isSetBottom() ? borders.getBottom() : borders.addNewBottom(), hexColor);
        setBorder(borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft(), hexColor);
        setBorder(borders.isSetRight() ? borders.getRight() : borders.addNewRight(), hexColor);
        setBorder(borders.isSetInsideH() ? borders.getInsideH() : borders.addNewInsideH(), hexColor);
        setBorder(borders.isSetInsideV() ? borders.getInsideV() : borders.addNewInsideV(), hexColor);
    }

    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(java.math.BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * NIL borders of size 0 on every edge and inside line, so layout tables such as the letterhead
     * and card rows show no grid.
     */
    private static void removeTableBorders(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        setNilBorder(borders.isSetTop() ? borders.getTop() : borders.addNewTop());
        setNilBorder(borders.isSetBottom() ? borders.getBottom() : borders.addNewBottom());
        setNilBorder(borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft());
        setNilBorder(borders.isSetRight() ? borders.getRight() : borders.addNewRight());
        setNilBorder(borders.isSetInsideH() ? borders.getInsideH() : borders.addNewInsideH());
        setNilBorder(borders.isSetInsideV() ? borders.getInsideV() : borders.addNewInsideV());
    }

    private static void setNilBorder(CTBorder b) {
        b.setVal(STBorder.NIL);
        b.setSz(java.math.BigInteger.ZERO);
    }

    /**
     * Writes the width into the cell at colIndex of every existing row and skips rows with fewer
     * cells. Rows added later get no width, so call this after all rows exist.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, int pct) {
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex)
                continue;
            XWPFTableCell cell = row.getCell(colIndex);

            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.PCT);
            w.setW(java.math.BigInteger.valueOf(pct * 50L));
        }
    }

    /**
     * tblHeader on this row makes Word repeat it at the top of each page when the table breaks
     * across pages; errors are ignored.
     */
    private static void makeHeaderRepeat(XWPFTableRow row) {
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            trPr.addNewTblHeader().setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the same margin in twips (DXA) on all four sides of one cell, overriding the table's
     * default cell margins; 0 lets a picture fill the cell. Errors are ignored.
     */
    private static void setCellPadding(XWPFTableCell cell, int padTwips) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcMar mar = tcPr.isSetTcMar() ? tcPr.getTcMar() : tcPr.addNewTcMar();

            CTTblWidth top = mar.isSetTop() ? mar.getTop() : mar.addNewTop();
            top.setW(java.math.BigInteger.valueOf(padTwips));
            top.setType(STTblWidth.DXA);

            CTTblWidth bottom = mar.isSetBottom() ? mar.getBottom() : mar.addNewBottom();
            bottom.setW(java.math.BigInteger.valueOf(padTwips));
            bottom.setType(STTblWidth.DXA);

            CTTblWidth left = mar.isSetLeft() ? mar.getLeft() : mar.addNewLeft();
            left.setW(java.math.BigInteger.valueOf(padTwips));
            left.setType(STTblWidth.DXA);

            CTTblWidth right = mar.isSetRight() ? mar.getRight() : mar.addNewRight();
            right.setW(java.math.BigInteger.valueOf(padTwips));
            right.setType(STTblWidth.DXA);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A CLEAR pattern with only a fill color gives a solid background.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    private static void setCellVerticalCenter(XWPFTableCell cell) {
        CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        if (!pr.isSetVAlign())
            pr.addNewVAlign();
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    /**
     * bidiVisual makes Word lay out the table's columns right to left, so cell 0 appears at the
     * right edge.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null)
            return;

        // اتجاه الجدول فقط
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null)
            pr = t.getCTTbl().addNewTblPr();

        if (!pr.isSetBidiVisual())
            pr.addNewBidiVisual();
        pr.getBidiVisual().setVal("1");
    }

    /**
     * Sets the table direction, then centers every cell vertically, both through the XWPF API and
     * through the raw vAlign element.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null)
            return;

        applyTableDirectionOnly(t);

        // نخليها وسط عمودياً كافي (أفقياً نستخدم FlowAlign)
        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                setCellVerticalCenter(cell);
            }
        }
    }

    // =========================
    // Model
    // =========================

    private enum FlowAlign {
        START, CENTER, END
    }

    /**
     * Remembers a region's min, pref and max widths at construction so snapshotNode can undo
     * fixRegionWidth. The actual width is not stored; the layout pass after restore recomputes it.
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
     * One line of the text fallback: the label from the row's last Label, the value parsed from
     * its first.
     */
    private static final class RowInfo {
        final String label;
        final int value;

        RowInfo(String label, int value) {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Holds the values shown in the letterhead and title, plus rows: each inner list is one output
     * row, either a GridPane's visible children or a single other node. The field defaults match
     * the fallbacks the title uses.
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

        List<List<Node>> rows = new ArrayList<>();

        /**
         * Builds the view in three steps: property values, then date fallbacks from the filter
         * controls, then the row split of the analytics container.
         */
        static ReportView from(Node root) {
            ReportView v = new ReportView();

            // القيم تُقرأ من خصائص عقدة الجذر أولاً، ثم من عناوين الصفحة كاحتياط.
            Label title = findLabelByStyle(root, "page-title");
            Label stage = findLabelByStyle(root, "stage-chip");

            // Each value comes from the root node's properties under a "violationStatistics.*"
            // key. The school name falls back to the page-title label's text, and the other keys
            // fall back to fixed defaults.
            v.schoolName = propertyText(root, "violationStatistics.schoolName", title == null ? "" : title.getText());
            v.stage = stage == null ? "" : stage.getText();
            v.searchMode = propertyText(root, "violationStatistics.searchMode", "date");
            v.term = propertyText(root, "violationStatistics.term", "الكل");
            v.period = propertyText(root, "violationStatistics.period", "الكل");
            v.fromDate = propertyText(root, "violationStatistics.fromDate", "");
            v.toDate = propertyText(root, "violationStatistics.toDate", "");
            v.grade = propertyText(root, "violationStatistics.grade", "الكل");
            v.klass = propertyText(root, "violationStatistics.class", "الكل");

            // احتياط للتواريخ من عناصر الفلتر بالترتيب: من تاريخ ثم إلى تاريخ.
            Node filter = findNodeByStyle(root, "filter-card");
            // When the date properties are unset, the first two values found under the filter
            // card, in tree order, fill from and to. DatePicker values are ISO strings that
            // toHijriDate can convert; a ComboBox value taken here is printed as it is.
            if (filter != null) {
                List<String> vals = new ArrayList<>();
                collectControlValues(filter, vals);
                if (v.fromDate.isEmpty() && vals.size() > 0)
                    v.fromDate = vals.get(0);
                if (v.toDate.isEmpty() && vals.size() > 1)
                    v.toDate = vals.get(1);
            }

            // كل GridPane يصبح صفاً من البطاقات، وأي عنصر آخر يصبح صفاً مستقلاً.
            Node analytics = findAnalyticsRoot(root);
            // The container's visible children become rows in order. A GridPane's visible
            // children, sorted by column index, form one row, and an empty GridPane is dropped.
            // Any other child is a row by itself. If no container is found there are no rows, and
            // the document gets only the letterhead and title.
            if (analytics instanceof Parent) {
                for (Node child : visibleChildren((Parent) analytics)) {
                    if (child instanceof GridPane) {
                        List<Node> row = visibleChildren((Parent) child);
                        sortGridChildren(row);
                        if (!row.isEmpty())
                            v.rows.add(row);
                    } else {
                        List<Node> single = new ArrayList<>();
                        single.add(child);
                        v.rows.add(single);
                    }
                }
            }
            return v;
        }

        /**
         * Returns the trimmed property value when it is present and not blank, otherwise the
         * fallback, with null turned into "".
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
         * Sorts by GridPane column index ascending, counting an unset index as 0. Collections.sort
         * is stable, so cards in the same column keep their child order. Row indices are ignored,
         * so a grid with several rows is flattened into one list.
         */
        private static void sortGridChildren(List<Node> nodes) {
            Collections.sort(nodes, new Comparator<Node>() {
                @Override
                public int compare(Node a, Node b) {
                    Integer ca = GridPane.getColumnIndex(a);
                    Integer cb = GridPane.getColumnIndex(b);
                    int ia = ca == null ? 0 : ca;
                    int ib = cb == null ? 0 : cb;
                    return Integer.compare(ia, ib);
                }
            });
        }

        private static Node findAnalyticsRoot(Node root) {
            // نستخدم id الحاوية أولاً، ثم نبحث عن VBox تحتوي صفوف GridPane.
            Node byId = root.lookup("#absenceContentPane");
            // The first visible child of the node with id absenceContentPane, searched within the
            // root's subtree, is used as the container. If there is no such node, or it has no
            // visible children, the VBox search is used instead.
            if (byId instanceof Parent) {
                List<Node> ch = visibleChildren((Parent) byId);
                if (!ch.isEmpty())
                    return ch.get(0);
            }

            return findVBoxWithGridRows(root);
        }

        /**
         * Depth-first search for the first VBox with at least two direct GridPane children; an
         * outer match wins over nested ones.
         */
        private static Node findVBoxWithGridRows(Node node) {
            if (node instanceof VBox) {
                int grids = 0;
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    if (c instanceof GridPane)
                        grids++;
                }
                if (grids >= 2)
                    return node;
            }

            if (node instanceof Parent) {
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    Node f = findVBoxWithGridRows(c);
                    if (f != null)
                        return f;
                }
            }
            return null;
        }

        /**
         * Collects values depth-first and stops at each DatePicker or ComboBoxBase without looking
         * inside it; empty ones add nothing. DatePicker is tested first, and its value is added
         * untrimmed, in ISO form.
         */
        private static void collectControlValues(Node node, List<String> out) {
            if (node instanceof DatePicker dp) {
                if (dp.getValue() != null)
                    out.add(dp.getValue().toString());
                return;
            }
            if (node instanceof ComboBoxBase) {
                Object v = ((ComboBoxBase<?>) node).getValue();
                if (v != null && !String.valueOf(v).trim().isEmpty())
                    out.add(String.valueOf(v).trim());
                return;
            }
            if (node instanceof Parent) {
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    collectControlValues(c, out);
                }
            }
        }

        /**
         * Returns null when the first node carrying the class isn't a Label, even if a Label with
         * that class appears later.
         */
        private static Label findLabelByStyle(Node node, String style) {
            Node n = findNodeByStyle(node, style);
            return n instanceof Label ? (Label) n : null;
        }

        /**
         * Depth-first pre-order, first match wins; a null node returns null.
         */
        private static Node findNodeByStyle(Node node, String style) {
            if (node != null && node.getStyleClass().contains(style)) {
                return node;
            }
            if (node instanceof Parent) {
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    Node f = findNodeByStyle(c, style);
                    if (f != null)
                        return f;
                }
            }
            return null;
        }
    }
}
