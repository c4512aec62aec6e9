/*
 * Builds a Word report from a live JavaFX absence-statistics page with Apache POI. ReportView.from
 * reads filter values from node properties or controls and splits the page's analytics container
 * into rows of nodes. exportAbsenceStatistics writes a header table and a title, then handles each
 * row: card rows become embedded snapshots, and a row holding a TableView starts a new page and is
 * copied as a right-to-left Word table. Snapshotting pins the width of the enclosing VBox and
 * re-lays the scene, so it needs the FX application thread. The desktop entry point queues the
 * export there behind a modal loading window.
 */
package helpers.WordExportUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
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
import javafx.geometry.Insets;
import javafx.geometry.Pos;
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
import javafx.scene.image.PixelReader;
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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * تصدير تقرير إحصاءات الغياب من JavaFX إلى Word باستخدام Apache POI.
 */
public final class AbsenceStatisticsWord {

    /**
     * Font family that setRunFont writes into every run, for the Latin, complex-script and East
     * Asian slots alike.
     */
    private static final String FONT = "Cairo";

    /**
     * Classpath resource read by addHeaderLogo. When it is missing or fails to load, a bold text
     * line takes its place in the header's middle cell.
     */
    private static final String LOGO = "/images/moe.png";

    // ====== Colors ======
    private static final String BORDER = "CBD5E1";
    /**
     * Colour of the rule drawn under the header table. Colours here are six-digit RGB hex with no
     * leading hash, the form the OOXML color attributes take.
     */
    private static final String HEADER_LINE_COLOR = "9CA3AF";
    /**
     * Default text colour for the header, the title, table body cells and the text fallback rows.
     */
    private static final String TEXT = "111827";

    /**
     * Fill of each exported table's header row; the header text there uses TABLE_HEADER_FG.
     */
    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";
    /**
     * Fill for data rows with an odd zero-based index (the 2nd, 4th, ... body rows); the other
     * data rows get white.
     */
    private static final String STRIPE_BG = "F3F6FA";

    // ====== Sizes ======
    private static final int FONT_SIZE = 10;

    /**
     * Point size for table cells. The two absence headings drop to one point less, and never below
     * 8.
     */
    private static final int TABLE_FONT_SIZE = 10;
    /**
     * Cell margin on all four sides, in twips (1/20 pt), so 70 gives 3.5 pt.
     */
    private static final int CELL_PADDING = 70;

    /**
     * Row heights in twips for the table header and data rows: 350 is 17.5 pt and 320 is 16 pt.
     */
    private static final int HEADER_ROW_HEIGHT = 350;
    private static final int DATA_ROW_HEIGHT   = 320;

    // دقة تصدير الرسوم عالية لكنها لا تؤثر على حجم الصورة داخل الصفحة
    private static final double SNAPSHOT_SCALE = 3.0;

    // عرض ثابت لمحتوى الرسوم أثناء التصدير
    private static final double EXPORT_CONTENT_WIDTH = 880.0;

    // حجم الرسوم داخل وورد
    private static final int CARD_IMAGE_WIDTH_PT = 260;
    /**
     * Used only as the fallback height when imageHeightByRatio cannot read the PNG. Otherwise the
     * height follows the snapshot's aspect ratio.
     */
    private static final int CARD_IMAGE_HEIGHT_PT = 260;

    /**
     * All members are static, so the class has no instances.
     */
    private AbsenceStatisticsWord() {}

    /* ===========================================================================================
       UI Helpers (Loading + Desktop save + Messages)
       =========================================================================================== */

    @FunctionalInterface
    public interface MessageHandler {
        /**
         * Callback the caller supplies to display a titled message. Either handler may be null;
         * showInfo and showWarning then drop the message silently.
         */
        void show(String title, String message);
    }

    /**
     * UI entry point. It checks that the page is attached to a scene, whose window owns the
     * loading dialog, and picks a free file name on the Desktop. It then runs the export on the FX
     * thread and reports success through infoMessage or any failure through warningMessage.
     */
    public static void exportAbsenceStatisticsToDesktop(Node exportPageRoot,
                                                        MessageHandler infoMessage,
                                                        MessageHandler warningMessage) {
        // Without a scene there is no window to own the loading stage and no laid-out nodes to
        // snapshot, so the export stops here with a warning.
        if (exportPageRoot == null || exportPageRoot.getScene() == null) {
            showWarning(warningMessage, "تنبيه", "تعذر الوصول إلى محتوى الصفحة للتصدير.");
            return;
        }

        // The file is resolved once, before the task is queued, and the task writes to exactly
        // this file.
        File outFile = desktopExportFile("تقرير إحصاءات الغياب", ".docx");
        runExportWithLoading(exportPageRoot, "جاري تصدير Word...", () -> {
            exportAbsenceStatistics(outFile, exportPageRoot);
            // Reached only if exportAbsenceStatistics returned normally. Any exception skips this
            // line and goes to the warning path in runExportWithLoading.
            showInfo(infoMessage,
                    "تصدير تقرير إحصاءات الغياب",
                    "تم تصدير تقرير إحصاءات الغياب على سطح المكتب بنجاح.");
        }, warningMessage);
    }

    /**
     * Falls back to the home directory when no Desktop folder exists. It then appends a counter
     * until the name is free: if "name.docx" exists it tries "name (1).docx", then "name
     * (2).docx", and so on.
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
     * Builds and shows a small window-modal stage with a spinner and the message over the owner
     * window. The caller must close it, because user close requests are consumed.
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
        if (owner != null) st.initOwner(owner);

        try {
            // Reuses the owner's icons for the dialog; a failure here only loses the icons.
            if (owner instanceof Stage) st.getIcons().addAll(((Stage) owner).getIcons());
        } catch (Exception ignored) {}

        st.initModality(Modality.WINDOW_MODAL);
        st.setResizable(false);
        st.setTitle("تصدير");

        // Inline styles take precedence over stylesheet rules for the style classes added above,
        // so these values apply whatever the stylesheet says.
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

    @FunctionalInterface
    private interface ExportTask {
        /**
         * Works like Runnable but may throw checked exceptions, which runExportWithLoading turns
         * into a warning message.
         */
        void run() throws Exception;
    }

    /**
     * Shows the loading stage first, then queues the action with Platform.runLater. The action
     * therefore runs on the FX application thread, which node snapshots and layout require.
     */
    private static void runExportWithLoading(Node exportPageRoot,
                                             String message,
                                             ExportTask action,
                                             MessageHandler warningMessage) {
        // Needs a non-null scene; the public caller checks this before getting here.
        Window owner = exportPageRoot.getScene().getWindow();
        Stage loading = showLoading(owner, message);

        Platform.runLater(() -> {
            try {
                action.run();
            } catch (Exception ex) {
                // The stack trace goes to stderr. The user sees the exception message, or a
                // generic text when the message is null.
                ex.printStackTrace();
                showWarning(warningMessage,
                        "تعذر إكمال التصدير",
                        ex.getMessage() == null ? "حدث خطأ أثناء التصدير." : ex.getMessage());
            } finally {
                // The finally block closes the dialog on both success and failure, so the consumed
                // close request never leaves it open.
                loading.close();
            }
        });
    }

    /**
     * A null handler means the message is dropped; showWarning follows the same rule.
     */
    private static void showInfo(MessageHandler handler, String title, String message) {
        if (handler != null) handler.show(title, message);
    }

    /**
     * Identical logic to showInfo; the two differ only in which handler the caller passes in.
     */
    private static void showWarning(MessageHandler handler, String title, String message) {
        if (handler != null) handler.show(title, message);
    }

    /* ===========================================================================================
       Entry
       =========================================================================================== */

    public static void exportAbsenceStatistics(File outFile, Node exportPageRoot) throws Exception {
        // Both arguments are mandatory. The page state is captured by ReportView.from before any
        // Word content is built.
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(exportPageRoot, "exportPageRoot is required");

        ReportView view = ReportView.from(exportPageRoot);

        // try-with-resources closes the POI document even if building or writing fails.
        try (XWPFDocument doc = new XWPFDocument()) {

            // Page size and margins go on the body-level section properties, which cover the whole
            // document.
            setupPage(doc);

            // رأس داخل أول صفحة
            addOfficialHeaderInBody(doc, view);

            // عنوان التقرير مباشرة تحت الهيدر
            addReportTitle(doc, view);

            // كل الجداول تبدأ بصفحة جديدة مع نفس الهيدر
            for (List<Node> row : view.rows) {
                // A row counts as a table row if any of its nodes contains a TableView anywhere
                // below it. Only the first one found depth-first is exported, and the row's other
                // nodes are not written.
                TableView<?> table = findTableInRow(row);

                if (table != null) {
                    // Each table gets its own page with the header and title repeated. Card rows
                    // that come after a table continue in the flow after it.
                    addPageBreak(doc);
                    addOfficialHeaderInBody(doc, view);
                    addReportTitle(doc, view);
                    // The section title is the first direct Label of the node that owns the table,
                    // after single-child wrappers are unwrapped. For example, a StackPane holding
                    // a VBox of [Label, TableView] yields that Label's text. No Label gives an
                    // empty title, and addTableSection then writes no heading.
                    addTableSection(doc, firstDirectLabelText(unwrapSingle(findTableOwner(row, table))), table);
                } else {
                    addVisualRow(doc, row);
                }
            }

            // The output stream is opened only now, so a failure while building content leaves no
            // file behind.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /* ===========================================================================================
       Page Setup
       =========================================================================================== */

    private static void setupPage(XWPFDocument doc) {
        // Reuses the section-properties element if the blank document already has one, otherwise
        // adds it. This isSet/addNew pattern recurs throughout the class.
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();

        // margins ~ 1.27cm
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));
        // Header and footer distances are 450 twips (22.5 pt) from the page edge.
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        // Page dimensions are in twips (1/1440 inch), in portrait orientation.
        if (!sectPr.isSetPgSz()) sectPr.addNewPgSz();
        sectPr.getPgSz().setW(BigInteger.valueOf(11906)); // A4
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    /* ===========================================================================================
       Header inside BODY
       =========================================================================================== */

    private static void addOfficialHeaderInBody(XWPFDocument doc, ReportView view) {
        // The header is a one-row, three-column borderless table at full width. Fixed layout makes
        // Word keep the 35/30/35 percentages instead of fitting the columns to their content.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        // RIGHT | MOE logo | LEFT
        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        XWPFTableRow row = t.getRow(0);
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

        // Falls back to a generic school label when ReportView found neither the schoolName
        // property nor a page-title Label.
        String school = emptyTo(view == null ? "" : view.schoolName, "المدرسة");

        addHeaderRightBlock(cRight,
                "المملكة العربية السعودية",
                "وزارة التعليم",
                school
        );

        addHeaderLogo(cLogo);

        // The values are dotted placeholders; nothing from the page fills them.
        addHeaderLeftBlock(cLeft,
                "الرقم:", "...........",
                "التاريخ:", "...........",
                "المرفقات:", "..........."
        );

        // bidiVisual makes cell 0 the rightmost, so the country/ministry/school block sits on the
        // right and the key/value block on the left. The cells keep the TOP alignment set above,
        // because applyTableDirection is not used for this table.
        applyTableDirectionOnly(t);

        // خط
        XWPFParagraph line = doc.createParagraph();
        // An empty paragraph whose bottom border draws a rule under the header table. Size 6 is in
        // eighths of a point (0.75 pt), and space 2 leaves 2 pt between the paragraph and the
        // rule.
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);
        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        // clearCell removes any paragraphs already in the cell, so the block starts with its first
        // line. Each line gets 6 twips of space after it, except the last.
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            setRunFont(r, FONT, FONT_SIZE, false, TEXT);
            r.setText(safe(lines[i]));
        }
    }

    private static void addHeaderLeftBlock(XWPFTableCell cell,
                                           String k1, String v1,
                                           String k2, String v2,
                                           String k3, String v3) {
        clearCell(cell);
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Key and value are two runs in one paragraph, and no separator is inserted between them.
     */
    private static void writeHeaderKV(XWPFTableCell cell, String key, String val) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);

        XWPFRun rk = p.createRun();
        setRunFont(rk, FONT, FONT_SIZE, false, TEXT);
        rk.setText(safe(key));

        XWPFRun rv = p.createRun();
        setRunFont(rv, FONT, FONT_SIZE, false, TEXT);
        rv.setText(safe(val));
    }

    /**
     * The logo is scaled to 102 × 51 pt whatever its pixel size. Units.toEMU converts points to
     * the EMUs that drawing extents use.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        // getResourceAsStream returns null for a missing resource, which takes the text branch. A
        // read or POI failure takes the catch branch, which writes the same text.
        try (InputStream is = AbsenceStatisticsWord.class.getResourceAsStream(LOGO)) {
            if (is != null) {
                XWPFRun r = p.createRun();
                r.addPicture(is,
                        Document.PICTURE_TYPE_PNG,
                        "moe.png",
                        Units.toEMU(102),
                        Units.toEMU(51)
                );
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

    /* ===========================================================================================
       Title under header
       =========================================================================================== */

    private static void addReportTitle(XWPFDocument doc, ReportView view) {
        // Builds one centred RTL paragraph with 140 twips (7 pt) of space above and below. It
        // holds a period line, a line break, then a grade/class line.
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);
        clearRuns(p);

        // A blank or missing grade or class prints as the same all-values word that ReportView
        // uses as its default.
        String grade = (view == null) ? "الكل" : emptyTo(view.grade, "الكل");
        String klass = (view == null) ? "الكل" : emptyTo(view.klass, "الكل");

        XWPFRun r1 = p.createRun();
        setRunFont(r1, FONT, FONT_SIZE, true, TEXT);

        // Only the exact mode termPeriod prints term and period. Every other value, including the
        // default "date", prints the from/to dates converted to Hijri, with dots standing in for a
        // missing one.
        if (view != null && "termPeriod".equals(view.searchMode)) {
            r1.setText("تقرير إحصاءات الغياب - الفصل الدراسي (" + emptyTo(view.term, "الكل") + ") - الفترة (" + emptyTo(view.period, "الكل") + ")");
        } else {
            String from = view == null ? "" : toHijriDate(view.fromDate);
            String to = view == null ? "" : toHijriDate(view.toDate);
            r1.setText("تقرير إحصاءات الغياب - من تاريخ (" + emptyTo(from, "...") + ") - إلى تاريخ (" + emptyTo(to, "...") + ")");
        }

        // Break line: title above, then grade/class next line centered.
        XWPFRun br = p.createRun();
        // A plain text-wrapping break inside the same paragraph, so both lines share its alignment
        // and spacing.
        br.addBreak();

        XWPFRun r2 = p.createRun();
        setRunFont(r2, FONT, FONT_SIZE, true, TEXT);
        r2.setText("الصف (" + grade + ") - الفصل (" + klass + ")");
    }

    /**
     * The page break sits in its own paragraph, created before the repeated header table.
     */
    private static void addPageBreak(XWPFDocument doc) {
        XWPFParagraph p = doc.createParagraph();
        XWPFRun r = p.createRun();
        r.addBreak(BreakType.PAGE);
    }

    /* ===========================================================================================
       Visual JavaFX card snapshots
       =========================================================================================== */

    private static void addVisualRow(XWPFDocument doc, List<Node> nodes) {
        // Null or empty rows add nothing. A single node gets a one-column table; two or more nodes
        // get two 50% columns.
        if (nodes == null || nodes.isEmpty()) return;

        XWPFTable t = doc.createTable(1, nodes.size() == 1 ? 1 : 2);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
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
                // عند تصدير صف بطاقتين، نعكس موضعهما داخل الخلايا.
                int nodeIndex = nodes.size() > 1 ? nodes.size() - 1 - i : i;
                // With two nodes the order is reversed: cell 0 takes node 1 and cell 1 takes node
                // 0. This table has no bidiVisual, so cell 0 is on the left, and the first node in
                // column order ends up on the right.
                addCardAsSnapshotOrText(cell, nodes.get(nodeIndex));
            }
        }
    }

    /**
     * Embeds a snapshot 260 pt wide whose height keeps the image's aspect ratio. If snapshotting
     * or embedding fails, the node's label/number rows are written as text instead.
     */
    private static void addCardAsSnapshotOrText(XWPFTableCell cell, Node node) {
        // إذا نجح التصوير فاستخدمه؛ وإلا نعود للقراءة النصية للعقدة.
        byte[] png = snapshotNode(node);
        if (png != null && png.length > 0) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
            tightenPara(p);

            XWPFRun r = p.createRun();

            try (ByteArrayInputStream bis = new ByteArrayInputStream(png)) {
                // The height comes from the PNG itself. For example, a 1200 × 900 px snapshot at
                // 260 pt wide gives round(260 × 900 / 1200) = 195 pt.
                int imageHeightPt = imageHeightByRatio(png, CARD_IMAGE_WIDTH_PT);

                r.addPicture(bis,
                        Document.PICTURE_TYPE_PNG,
                        "card.png",
                        Units.toEMU(CARD_IMAGE_WIDTH_PT),
                        Units.toEMU(imageHeightPt));

            } catch (Exception ex) {
                // The fallback paragraphs are added after the picture paragraph already created
                // above.
                addListLikeAsParagraphs(cell, node);
            }

        } else {
            addListLikeAsParagraphs(cell, node);
        }
    }

    /**
     * Renders the node to PNG bytes at 3× scale, mirrored left to right, or returns null on any
     * failure, including zero size. It finds the enclosing grid-row VBox and pins it to 880 px,
     * re-lays the scene, measures and snapshots the node, then converts the image. Finally it
     * restores the VBox widths and re-lays the scene again.
     */
    private static byte[] snapshotNode(Node node) {
        // Looked up before the null check. findSnapshotExportRoot returns null for a null node, so
        // that case still returns null below.
        Region exportRoot = findSnapshotExportRoot(node);
        RegionWidthState widthState = null;
        try {
            if (node == null) return null;

            // نثبّت عرض الحاوية الأصلية مؤقتاً أثناء التصوير ثم نعيده بعد الانتهاء.
            if (exportRoot != null) {
                // The original min/pref/max widths are saved before fixRegionWidth changes them,
                // and the finally block restores them only if this line was reached.
                widthState = new RegionWidthState(exportRoot);
                fixRegionWidth(exportRoot, EXPORT_CONTENT_WIDTH);
            }

            layoutFromRoot(node);

            // Local bounds include effects and strokes. If they are empty the layout bounds are
            // tried, and if both are empty no image is made.
            double width = node.getBoundsInLocal().getWidth();
            double height = node.getBoundsInLocal().getHeight();
            if (width <= 0 || height <= 0) {
                width = node.getLayoutBounds().getWidth();
                height = node.getLayoutBounds().getHeight();
            }
            if (width <= 0 || height <= 0) return null;

            SnapshotParameters params = new SnapshotParameters();
            params.setFill(Color.WHITE);
            // The scale transform renders at three times the pixel density, and the target image
            // is sized to match. For example, a 400 × 300 node becomes 1200 × 900 pixels.
            params.setTransform(Transform.scale(SNAPSHOT_SCALE, SNAPSHOT_SCALE));

            WritableImage image = new WritableImage(
                    (int) Math.ceil(width * SNAPSHOT_SCALE),
                    (int) Math.ceil(height * SNAPSHOT_SCALE)
            );

            WritableImage img = node.snapshot(params, image);
            if (img == null) return null;

            // عكس الصورة أفقياً قبل إدراجها في Word.
            BufferedImage bi = flipHorizontally(toBufferedImage(img));
            // Encoded as PNG so the bytes can go straight to addPicture and be read back by
            // imageHeightByRatio.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bi, "png", baos);
            return baos.toByteArray();

        } catch (Throwable ignored) {
            // Catching Throwable means that errors, not only exceptions, end in the text fallback
            // instead of stopping the whole export.
            return null;
        } finally {
            // Runs on every exit path once the width was pinned, including the early null returns,
            // so the live page goes back to its own sizing.
            if (widthState != null) {
                widthState.restore();
                // Re-layout applies the restored widths at once instead of waiting for the next
                // layout pulse.
                layoutFromRoot(node);
            }
        }
    }

    /**
     * Walks up from the node itself through its ancestors. It returns the first VBox with at least
     * two direct GridPane children, the same shape ReportView.findVBoxWithGridRows looks for, or
     * null if none.
     */
    private static Region findSnapshotExportRoot(Node node) {
        Node current = node;
        while (current != null) {
            if (current instanceof Region && current instanceof VBox && hasDirectGridRows((Parent) current)) {
                return (Region) current;
            }
            current = current.getParent();
        }
        return null;
    }

    /**
     * Counts every direct child, including hidden and unmanaged ones, unlike visibleChildren.
     */
    private static boolean hasDirectGridRows(Parent parent) {
        int count = 0;
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (child instanceof GridPane) count++;
        }
        return count >= 2;
    }

    /**
     * Records a Region's three width constraints when constructed, so restore can put them back
     * exactly, including USE_COMPUTED_SIZE sentinel values.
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
     * Setting min, pref and max to the same value stops the parent from stretching or shrinking
     * the region. resize applies the width at once and keeps the current height.
     */
    private static void fixRegionWidth(Region region, double width) {
        region.setMinWidth(width);
        region.setPrefWidth(width);
        region.setMaxWidth(width);
        region.resize(width, region.getHeight());
    }

    /**
     * CSS and layout are applied from the topmost ancestor so size changes propagate through every
     * container. If that top node is not a Parent, the node itself is used when it is one.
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
     * Copies the pixels one by one as ARGB. The dimensions are cast to int, and snapshotNode has
     * already sized the image with whole-pixel ceil values.
     */
    private static BufferedImage toBufferedImage(WritableImage image) {
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        PixelReader reader = image.getPixelReader();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out.setRGB(x, y, reader.getArgb(x, y));
            }
        }
        return out;
    }

    /**
     * Writes pixel (x, y) to (width − 1 − x, y); in a 1200-px-wide image, for example, column 0
     * goes to column 1199.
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
     * Decodes the PNG again to read its pixel size. An unreadable or zero-sized image, or any
     * exception, gives CARD_IMAGE_HEIGHT_PT, and the result is never below 1.
     */
    private static int imageHeightByRatio(byte[] png, int widthPt) {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(png)) {
            BufferedImage img = ImageIO.read(bis);
            if (img == null || img.getWidth() <= 0 || img.getHeight() <= 0) return CARD_IMAGE_HEIGHT_PT;
            return Math.max(1, (int) Math.round(widthPt * ((double) img.getHeight() / img.getWidth())));
        } catch (Exception ex) {
            return CARD_IMAGE_HEIGHT_PT;
        }
    }

    /**
     * Text fallback for a card. Each qualifying HBox becomes a line of its label text, four spaces
     * and its number. With no such rows, a grey centred empty-data notice is written.
     */
    private static void addListLikeAsParagraphs(XWPFTableCell cell, Node node) {
        List<RowInfo> rows = new ArrayList<>();
        collectListRows(node, rows);
        if (rows.isEmpty()) {
            addCellParagraph(cell, "لا يوجد بيانات", FONT_SIZE, false, "64748B", FlowAlign.CENTER);
            return;
        }
        for (RowInfo r : rows) {
            // START maps to right alignment in these RTL paragraphs.
            addCellParagraph(cell, r.label + "    " + r.value, FONT_SIZE, false, TEXT, FlowAlign.START);
        }
    }

    /* ===========================================================================================
       Tables from JavaFX TableView
       =========================================================================================== */

    private static void addTableSection(XWPFDocument doc, String title, TableView<?> table) {
        // A null or blank title writes no heading paragraph. Otherwise the trimmed title is
        // written bold and END-aligned, which in this class means left-justified.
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
     * Copies a TableView into a bordered, fixed-layout Word table. It writes one header row from
     * the visible leaf columns, then one row per item in getItems() order.
     */
    private static void addTableFromTableView(XWPFDocument doc, TableView<?> tv) {
        if (tv == null) return;

        // Nested columns are flattened to their visible leaves. With no visible leaf columns no
        // table is created, though the heading written by addTableSection stays.
        List<TableColumn<?, ?>> cols = getVisibleLeafColumns(tv.getColumns());
        if (cols.isEmpty()) return;

        List<?> items = tv.getItems();
        // One header row plus one row per item. The isEmpty check above already guarantees at
        // least one column.
        int rowCount = 1 + (items == null ? 0 : items.size());
        int colCount = Math.max(cols.size(), 1);

        XWPFTable t = doc.createTable(rowCount, colCount);
        setTableWidthPct(t, 100);
        setTableBorders(t, BORDER);
        setTableFixedLayout(t);

        // ✅ توسيط الجدول داخل الصفحة
        try {
            // Any failure here only loses the centring.
            t.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {}

        // Header
        XWPFTableRow header = t.getRow(0);
        header.setHeight(HEADER_ROW_HEIGHT);
        // Marks the header row to repeat at the top of each page the table runs onto.
        makeHeaderRepeat(header);

        for (int c = 0; c < cols.size(); c++) {
            String headerText = safe(cols.get(c).getText());
            XWPFTableCell cell = header.getCell(c);
            setCellShading(cell, TABLE_HEADER_BG);
            setCellPadding(cell, CELL_PADDING);

            // عناوين غياب بعذر / غياب بدون عذر تُكتب بخط أصغر قليلاً
            int headerFontSize = TABLE_FONT_SIZE;
            // These headings use size 9 (10 − 1, floored at 8).
            if (headerText.contains("غياب بعذر") || headerText.contains("غياب بدون عذر")) {
                headerFontSize = Math.max(TABLE_FONT_SIZE - 1, 8);
            }

            // normalizeHeader rewrites a number heading that differs only by the characters
            // isNumberHeader strips, or by whitespace, to its plain form.
            setCellTextFlow(cell, normalizeHeader(headerText), false, headerFontSize, TABLE_HEADER_FG, FlowAlign.CENTER, 0);
        }

        // Body
        if (items != null) {
            for (int r = 0; r < items.size(); r++) {
                Object item = items.get(r);
                XWPFTableRow row = t.getRow(r + 1);
                row.setHeight(DATA_ROW_HEIGHT);

                // r counts data rows from 0, so the 2nd, 4th, ... rows are shaded.
                boolean stripe = (r % 2 == 1);

                for (int c = 0; c < cols.size(); c++) {
                    XWPFTableCell cell = row.getCell(c);
                    setCellShading(cell, stripe ? STRIPE_BG : "FFFFFF");
                    setCellPadding(cell, CELL_PADDING);

                    String h = safe(cols.get(c).getText());

                    // محاذاة الخلية حسب عنوان العمود: أعمدة الأسماء بمحاذاة مختلفة، والبقية في الوسط.
                    FlowAlign align;
                    // Name columns align END, which is left in this RTL table; every other column
                    // ends up centred, whichever branch matches.
                    if (h.contains("اسم")) {
                        align = FlowAlign.END;
                    } else if (h.contains("غياب بعذر") || h.contains("غياب بدون عذر") || h.contains("الفصل") || h.contains("الرقم")) {
                        align = FlowAlign.CENTER;
                    } else {
                        align = FlowAlign.CENTER;
                    }

                    // cellValue reads the column's observable value for this item, and
                    // cleanCellText then unwraps property toString text.
                    String value = cleanCellText(cellValue(cols.get(c), item));
                    setCellTextFlow(cell, value, false, TABLE_FONT_SIZE, TEXT, align, 0);
                }
            }
        }

        // Widths and direction are applied after all cells are filled. applyTableDirection also
        // centres every cell vertically.
        applyStatisticsColumnWidths(t, cols);
        applyTableDirection(t);
    }

    /**
     * Gives each column a percentage from the first keyword its heading contains, checked in the
     * order below; unmatched headings get 15%. For example, headings with the number, name, grade,
     * class, excused and unexcused keywords get 6 + 39 + 20 + 9 + 12 + 14 = 100%.
     */
    private static void applyStatisticsColumnWidths(XWPFTable t, List<TableColumn<?, ?>> cols) {
        int n = cols == null ? 0 : cols.size();
        if (n <= 0) return;

        // نسب أعمدة جداول إحصاءات الغياب: الاسم يأخذ النصيب الأكبر.
        for (int i = 0; i < n; i++) {
            String h = safe(cols.get(i).getText());
            int pct;
            if (h.contains("الرقم")) {
                pct = 6;
            } else if (h.contains("اسم")) {
                pct = 39;
            } else if (h.contains("الصف")) {
                pct = 20;
            } else if (h.contains("الفصل")) {
                pct = 9;
            } else if (h.contains("غياب بدون عذر")) {
                pct = 14;
            } else if (h.contains("غياب بعذر")) {
                pct = 12;
            } else if (h.contains("الخروج المبكر")) {
                pct = 14;
            } else if (h.contains("التأخر")) {
                pct = 12;
            } else {
                pct = 15;
            }
            setColumnWidthPct(t, i, pct);
        }
    }

    /**
     * Flattens the columns depth-first, left to right. A hidden parent column hides all its
     * children, and a visible parent contributes only its visible leaf columns, never itself.
     */
    private static List<TableColumn<?, ?>> getVisibleLeafColumns(List<? extends TableColumn<?, ?>> cols) {
        List<TableColumn<?, ?>> out = new ArrayList<>();
        if (cols == null) return out;
        for (TableColumn<?, ?> c : cols) {
            if (c == null || !c.isVisible()) continue;
            if (c.getColumns() != null && !c.getColumns().isEmpty()) out.addAll(getVisibleLeafColumns(c.getColumns()));
            else out.add(c);
        }
        return out;
    }

    /**
     * Returns the first TableView found by a depth-first search of each node in list order, or
     * null when the row has none.
     */
    private static TableView<?> findTableInRow(List<Node> nodes) {
        if (nodes == null) return null;
        for (Node n : nodes) {
            Node x = findFirst(n, TableView.class);
            if (x instanceof TableView) return (TableView<?>) x;
        }
        return null;
    }

    /**
     * Returns the row node whose subtree holds this table, compared by identity. Returns the table
     * itself when no node does or when either input is null.
     */
    private static Node findTableOwner(List<Node> nodes, TableView<?> table) {
        if (nodes == null || table == null) return table;
        for (Node n : nodes) {
            if (findFirst(n, TableView.class) == table) return n;
        }
        return table;
    }

    /**
     * Parses an ISO yyyy-MM-dd string, converts it with java.time's Hijrah chronology and formats
     * it as dd-MM-yyyy plus a fixed suffix. Locale.US keeps the digits ASCII. Blank input gives
     * "". Unparseable or out-of-range input comes back trimmed but otherwise unchanged.
     */
    private static String toHijriDate(String gregorianDate) {
        String s = gregorianDate == null ? "" : gregorianDate.trim();
        if (s.isEmpty()) return "";
        try {
            LocalDate g = LocalDate.parse(s);
            HijrahDate h = HijrahDate.from(g);
            int day = h.get(ChronoField.DAY_OF_MONTH);
            int month = h.get(ChronoField.MONTH_OF_YEAR);
            int year = h.get(ChronoField.YEAR_OF_ERA);
            return String.format(Locale.US, "%02d-%02d-%04d\u0647\u0640", day, month, year);
        } catch (Exception ex) {
            return s;
        }
    }

    /* ===========================================================================================
       Data / Node scanning
       =========================================================================================== */

    private static final class ReportView {
        /**
         * Page state captured once per export: the texts used by the header and title, plus rows,
         * the ordered groups of nodes exported in turn. These defaults match the fallbacks that
         * from() passes to propertyText.
         */
        String schoolName = "";
        String stage = "";
        /**
         * Only the value termPeriod changes the title format in addReportTitle; anything else
         * prints dates.
         */
        String searchMode = "date";
        String term = "الكل";
        String period = "الكل";
        String fromDate = "";
        String toDate = "";
        String grade = "الكل";
        String klass = "الكل";

        /**
         * Each inner list is either one GridPane's visible children in column order, or a single
         * non-grid child of the analytics container.
         */
        List<List<Node>> rows = new ArrayList<>();

        /**
         * Node properties set on root take precedence. Labels with the page-title and stage-chip
         * style classes are the fallbacks for the school name and the stage.
         */
        static ReportView from(Node root) {
            ReportView v = new ReportView();

            Label title = findLabelByStyle(root, "page-title");
            Label stage = findLabelByStyle(root, "stage-chip");
            v.schoolName = propertyText(root, "absenceStatistics.schoolName", title == null ? "" : title.getText());
            v.stage = stage == null ? "" : stage.getText();

            v.searchMode = propertyText(root, "absenceStatistics.searchMode", "date");
            v.term = propertyText(root, "absenceStatistics.term", "الكل");
            v.period = propertyText(root, "absenceStatistics.period", "الكل");
            v.fromDate = propertyText(root, "absenceStatistics.fromDate", "");
            v.toDate = propertyText(root, "absenceStatistics.toDate", "");
            v.grade = propertyText(root, "absenceStatistics.grade", "الكل");
            v.klass = propertyText(root, "absenceStatistics.class", "الكل");

            // Filter-card values are used only when the matching date property is blank. The first
            // collected control value becomes fromDate and the second toDate, whatever kind of
            // control each came from.
            Node filter = findNodeByStyle(root, "filter-card");
            if (filter != null) {
                List<String> vals = new ArrayList<>();
                collectControlValues(filter, vals);
                if (v.fromDate.isEmpty() && vals.size() > 0) v.fromDate = vals.get(0);
                if (v.toDate.isEmpty() && vals.size() > 1) v.toDate = vals.get(1);
            }

            // Each visible child of the analytics container becomes one row. A GridPane is split
            // into its visible children sorted by column, and an empty GridPane adds no row.
            Node analytics = findAnalyticsRoot(root);
            if (analytics instanceof Parent) {
                for (Node child : visibleChildren((Parent) analytics)) {
                    if (child instanceof GridPane) {
                        List<Node> row = visibleChildren((Parent) child);
                        sortGridChildren(row);
                        if (!row.isEmpty()) v.rows.add(row);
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
         * Returns the trimmed property value. Returns the fallback, or "" for a null fallback,
         * when the root, the property or its trimmed text is missing or blank.
         */
        private static String propertyText(Node root, String key, String fallback) {
            if (root == null || root.getProperties() == null) return fallback == null ? "" : fallback;
            Object value = root.getProperties().get(key);
            if (value == null || String.valueOf(value).trim().isEmpty()) return fallback == null ? "" : fallback;
            return String.valueOf(value).trim();
        }

        /**
         * Orders the nodes by GridPane column index, treating an unset index as 0.
         * Collections.sort is stable, so nodes in the same column keep their child order.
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

        /**
         * Prefers the first visible child of the node with id absenceContentPane, found by lookup,
         * which can also match root itself. Otherwise it searches for a VBox with at least two
         * direct GridPane children.
         */
        private static Node findAnalyticsRoot(Node root) {
            Node byId = root.lookup("#absenceContentPane");
            if (byId instanceof Parent) {
                List<Node> ch = visibleChildren((Parent) byId);
                if (!ch.isEmpty()) return ch.get(0);
            }
            return findVBoxWithGridRows(root);
        }

        /**
         * Pre-order search: each node is checked before its children, so the outermost qualifying
         * VBox wins.
         */
        private static Node findVBoxWithGridRows(Node node) {
            if (node instanceof VBox) {
                int grids = 0;
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                    if (c instanceof GridPane) grids++;
                }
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
         * DatePicker is tested before ComboBoxBase because it is a subclass of it; its LocalDate
         * prints as yyyy-MM-dd, the form toHijriDate parses. A control ends the descent, so
         * nothing inside it is collected. Null or blank values are skipped.
         */
        private static void collectControlValues(Node node, List<String> out) {
            if (node instanceof DatePicker) {
                DatePicker dp = (DatePicker) node;
                if (dp.getValue() != null) out.add(dp.getValue().toString());
                return;
            }
            if (node instanceof ComboBoxBase) {
                Object v = ((ComboBoxBase<?>) node).getValue();
                if (v != null && !String.valueOf(v).trim().isEmpty()) out.add(String.valueOf(v).trim());
                return;
            }
            if (node instanceof Parent) {
                for (Node c : ((Parent) node).getChildrenUnmodifiable()) collectControlValues(c, out);
            }
        }

        private static Label findLabelByStyle(Node node, String style) {
            Node n = findNodeByStyle(node, style);
            return n instanceof Label ? (Label) n : null;
        }

        /**
         * Pre-order depth-first search for the first node carrying the style class, or null when
         * none does.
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

    /**
     * One line of the text fallback: the last label's text and the number parsed from the first
     * label.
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
     * Pre-order search returning the first node, root included, that is an instance of any of the
     * given types. Hidden nodes are searched too.
     */
    private static Node findFirst(Node root, Class<?>... types) {
        if (root == null) return null;
        for (Class<?> t : types) {
            if (t.isInstance(root)) return root;
        }
        if (root instanceof Parent) {
            for (Node c : ((Parent) root).getChildrenUnmodifiable()) {
                Node f = findFirst(c, types);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Descends through wrappers that have exactly one visible, non-button child. It stops at a
     * VBox even when that VBox has a single child, and at any node with zero or several such
     * children.
     */
    private static Node unwrapSingle(Node n) {
        Node current = n;
        while (current instanceof Parent) {
            List<Node> children = visibleChildren((Parent) current);
            if (children.size() != 1 || current instanceof VBox) break;
            current = children.get(0);
        }
        return current;
    }

    /**
     * Checks only the direct children, in order; a null label text becomes "".
     */
    private static String firstDirectLabelText(Node node) {
        if (node instanceof Parent) {
            for (Node c : ((Parent) node).getChildrenUnmodifiable()) {
                if (c instanceof Label) return ((Label) c).getText() == null ? "" : ((Label) c).getText();
            }
        }
        return "";
    }

    private static List<Label> labelsOf(Node node) {
        List<Label> labels = new ArrayList<>();
        collectLabels(node, labels);
        return labels;
    }

    /**
     * Collects the node itself, if it is a Label, and all descendant Labels in pre-order, hidden
     * ones included.
     */
    private static void collectLabels(Node node, List<Label> labels) {
        if (node instanceof Label) labels.add((Label) node);
        if (node instanceof Parent) {
            for (Node c : ((Parent) node).getChildrenUnmodifiable()) collectLabels(c, labels);
        }
    }

    /**
     * Scans every descendant. Each HBox with at least two Labels anywhere below it yields one row,
     * taking the number from the first label and the text from the last; rows with blank text are
     * dropped. The recursion also enters the HBox, so an HBox nested inside another is read as
     * well.
     */
    private static void collectListRows(Node node, List<RowInfo> out) {
        if (!(node instanceof Parent)) return;
        for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
            if (child instanceof HBox) {
                List<Label> labs = labelsOf(child);
                if (labs.size() >= 2) {
                    int value = parseInt(labs.get(0).getText());
                    String label = labs.get(labs.size() - 1).getText();
                    if (!label.trim().isEmpty()) out.add(new RowInfo(label, value));
                }
            }
            collectListRows(child, out);
        }
    }

    /**
     * Skips null, invisible and unmanaged nodes and every Button, so buttons never become export
     * rows, table owners' children or snapshot cells.
     */
    private static List<Node> visibleChildren(Parent p) {
        List<Node> list = new ArrayList<>();
        for (Node n : p.getChildrenUnmodifiable()) {
            if (n == null || !n.isVisible() || !n.isManaged()) continue;
            if (n instanceof Button) continue;
            list.add(n);
        }
        return list;
    }

    /**
     * Uses a raw type so getCellObservableValue can take an Object item. Any exception, such as a
     * null observable from a column with no value factory, yields "".
     */
    private static String cellValue(TableColumn<?, ?> col, Object item) {
        try {
            @SuppressWarnings({"rawtypes", "unchecked"})
            TableColumn raw = (TableColumn) col;
            Object v = raw.getCellObservableValue(item).getValue();
            return v == null ? "" : String.valueOf(v);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Keeps only ASCII digits, so "12 days" gives 12 and "-3" gives 3. No digits, or a number too
     * large for int, gives 0.
     */
    private static int parseInt(String s) {
        if (s == null) return 0;
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (Exception ex) {
            return 0;
        }
    }

    private static String normalizeHeader(String s) {
        String h = safe(s);
        if (isNumberHeader(h)) return "الرقم";
        return h;
    }

    /**
     * Compares after removing the five listed characters and all whitespace, so a heading that
     * differs from the number heading only by those counts as that heading.
     */
    private static boolean isNumberHeader(String s) {
        if (s == null) return false;
        String n = s.replace("\u200f", "")
                .replace("\u200e", "")
                .replace("\u202a", "")
                .replace("\u202b", "")
                .replace("\u202c", "")
                .replaceAll("\\s+", "");
        return "الرقم".equals(n);
    }

    /**
     * Turns a literal "null" into "" and unwraps property toString text, so "IntegerProperty
     * [value: 5]" gives "5". With no closing bracket the rest of the string is taken. An empty
     * inner value falls back to the whole trimmed text.
     */
    private static String cleanCellText(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.equalsIgnoreCase("null")) return "";

        int i = s.indexOf("value:");
        if (i >= 0) {
            int start = i + "value:".length();
            int end = s.indexOf(']', start);
            if (end < 0) end = s.length();
            String inner = s.substring(start, end).trim();
            if (!inner.isEmpty()) return inner;
        }

        return s;
    }

    /**
     * Returns the trimmed text, or the fallback when the text is null or blank; the fallback
     * itself is not trimmed.
     */
    private static String emptyTo(String s, String fallback) {
        return (s == null || s.trim().isEmpty()) ? fallback : s.trim();
    }

    /**
     * Null becomes "", and any text passed through here loses its leading and trailing spaces.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Appends a new paragraph, unlike setCellTextFlow, which rewrites the cell's first one.
     */
    private static void addCellParagraph(XWPFTableCell cell, String text, int size, boolean bold, String color, FlowAlign align) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, align, 0);
        tightenPara(p);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, color);
        r.setText(safe(text));
    }

    /* ===========================================================================================
       Word XML formatting
       =========================================================================================== */

    private enum FlowAlign { START, CENTER, END }

    /**
     * Replaces the cell's first paragraph with a single run of text and centres the cell
     * vertically. tightenPara runs before the alignment call because it zeroes the indentation
     * that applyParagraphDirectionAndAlign sets. FlowAlign values are logical: START is the right
     * side and END the left side of these RTL paragraphs.
     */
    private static void setCellTextFlow(XWPFTableCell cell, String text, boolean bold, int size, String colorHex,
                                        FlowAlign align, int indentStartTwips) {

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
     * Sets the font through POI, then again on the run XML so the same font covers ASCII,
     * high-ANSI, complex-script and East Asian text. szCs and bCs apply the size and bold to
     * complex-script text as well. XML sizes are in half-points, so 10 pt becomes 20. If the XML
     * part fails, the POI-level settings remain.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        if (color != null) r.setColor(color);

        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();

            CTFonts fonts = pr.sizeOfRFontsArray() > 0 ? pr.getRFontsArray(0) : pr.addNewRFonts();
            fonts.setAscii(font);
            fonts.setHAnsi(font);
            fonts.setCs(font);
            fonts.setEastAsia(font);

            (pr.sizeOfSzArray() > 0 ? pr.getSzArray(0) : pr.addNewSz()).setVal(BigInteger.valueOf(size * 2L));
            pr.addNewSzCs().setVal(BigInteger.valueOf(size * 2L));
            (pr.sizeOfBArray() > 0 ? pr.getBArray(0) : pr.addNewB()).setVal(bold ? "1" : "0");
            pr.addNewBCs().setVal(bold ? "1" : "0");
            pr.addNewRtl().setVal("1");
        } catch (Throwable ignored) {}
    }

    /**
     * Turns on paragraph bidi, puts the start indent on the right side and clears the left one,
     * clamping a negative indent to 0. It maps START/CENTER/END to right/centre/left justification
     * and marks the paragraph's existing runs RTL. Runs created later get RTL only through
     * setRunFont.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();
        if (!ppr.isSetBidi()) ppr.addNewBidi();
        ppr.getBidi().setVal("1");

        p.setIndentationRight(Math.max(0, indentStartTwips));
        p.setIndentationLeft(0);

        if (!ppr.isSetJc()) ppr.addNewJc();

        if (align == FlowAlign.CENTER) {
            ppr.getJc().setVal(STJc.CENTER);
            p.setAlignment(ParagraphAlignment.CENTER);
        } else if (align == FlowAlign.END) {
            ppr.getJc().setVal(STJc.LEFT);
            p.setAlignment(ParagraphAlignment.LEFT);
        } else {
            ppr.getJc().setVal(STJc.RIGHT);
            p.setAlignment(ParagraphAlignment.RIGHT);
        }

        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Zeroes spacing and all indents and sets single line spacing. When an indent is wanted, call
     * it before applyParagraphDirectionAndAlign.
     */
    private static void tightenPara(XWPFParagraph p) {
        if (p == null) return;
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);
        p.setIndentationLeft(0);
        p.setIndentationRight(0);
        p.setIndentationFirstLine(0);
    }

    /**
     * Reuses an existing first paragraph so the text does not land below an empty one, and adds a
     * paragraph only when the cell has none.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() != null && !cell.getParagraphs().isEmpty())
            return cell.getParagraphs().get(0);
        return cell.addParagraph();
    }

    /**
     * Removes runs from last to first so the indices stay valid while the list shrinks.
     */
    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) return;
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    /**
     * Removes paragraphs from last to first in the same way. The cell is left with none, so
     * callers add their own paragraphs right after.
     */
    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    /* ===========================================================================================
       Table XML
       =========================================================================================== */

    private static void setTableWidthPct(XWPFTable table, int pct) {
        // Table width type PCT is measured in fiftieths of a percent, so 100 becomes 5000.
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout makes Word use the given widths instead of resizing columns to fit their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Single 1 pt lines (size 8, in eighths of a point) on all outer edges and on the inner
     * gridlines.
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
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets NIL with size 0 on every outer edge and inner line; the header and card tables use
     * this.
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
        b.setSz(BigInteger.ZERO);
    }

    /**
     * Writes the percentage as the tcW of that column's cell in every row, skipping rows with
     * fewer cells; 39, for example, becomes 1950.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, int pct) {
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex) continue;
            XWPFTableCell cell = row.getCell(colIndex);
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.PCT);
            w.setW(BigInteger.valueOf(pct * 50L));
        }
    }

    /**
     * The catch means a failure here only costs the repeating header.
     */
    private static void makeHeaderRepeat(XWPFTableRow row) {
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            trPr.addNewTblHeader().setVal("1");
        } catch (Throwable ignored) {}
    }

    /**
     * Sets all four margins of one cell in DXA (twips). Errors are swallowed, which leaves the
     * table's default margins.
     */
    private static void setCellPadding(XWPFTableCell cell, int padTwips) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcMar mar = tcPr.isSetTcMar() ? tcPr.getTcMar() : tcPr.addNewTcMar();

            CTTblWidth top = mar.isSetTop() ? mar.getTop() : mar.addNewTop();
            top.setW(BigInteger.valueOf(padTwips));
            top.setType(STTblWidth.DXA);

            CTTblWidth bottom = mar.isSetBottom() ? mar.getBottom() : mar.addNewBottom();
            bottom.setW(BigInteger.valueOf(padTwips));
            bottom.setType(STTblWidth.DXA);

            CTTblWidth left = mar.isSetLeft() ? mar.getLeft() : mar.addNewLeft();
            left.setW(BigInteger.valueOf(padTwips));
            left.setType(STTblWidth.DXA);

            CTTblWidth right = mar.isSetRight() ? mar.getRight() : mar.addNewRight();
            right.setW(BigInteger.valueOf(padTwips));
            right.setType(STTblWidth.DXA);

        } catch (Throwable ignored) {}
    }

    /**
     * The CLEAR pattern draws no pattern, so the cell shows only the fill colour.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * Writes vAlign directly, whether or not the cell had one before.
     */
    private static void setCellVerticalCenter(XWPFTableCell cell) {
        CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        if (!pr.isSetVAlign()) pr.addNewVAlign();
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    /**
     * Sets only bidiVisual, which lays the cells out from right to left; cell alignment is left
     * untouched.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (!pr.isSetBidiVisual()) pr.addNewBidiVisual();
        pr.getBidiVisual().setVal("1");
    }

    // اتجاه الجدول من اليمين لليسار (BidiVisual) مع توسيط الخلايا عمودياً
    private static void applyTableDirection(XWPFTable t) {
        // Sets vertical centring both through POI and in the raw XML, for every cell of every row.
        if (t == null) return;
        applyTableDirectionOnly(t);
        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                setCellVerticalCenter(cell);
            }
        }
    }
}
