/*
 * Turns what a JavaFX TableView currently shows into a Word (.docx) report built with Apache POI,
 * and wraps that in a desktop export. The wrapper picks a file name that does not overwrite an
 * existing file and opens a modal progress window over the table's window. It then queues the
 * export on the JavaFX thread, closes the window in a finally block, and reports success or
 * failure through caller-supplied MessageHandler callbacks. The export first copies the table's
 * visible leaf columns and items into a StudentTableView. It then builds the document in a fixed
 * order: page setup, a borderless three-cell header with a separator line, a centred title with a
 * Hijri date, and the student table, all marked right-to-left through shared run, paragraph and
 * cell helpers.
 */
package helpers.WordExportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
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

import org.apache.poi.util.Units;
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
 * Static-only utility; the private constructor keeps it from being instantiated.
 */
public final class RegistrationPageWord {

    private RegistrationPageWord() {
    }

    /**
     * يصدّر تقرير الغياب والمخالفات إلى ملف Word على سطح المكتب.
     * - يحفظ في مجلد Desktop تلقائياً.
     * - يمنع إعادة الكتابة عند تكرار الاسم عبر إضافة رقم (1) (2)...
     *
     * @param studentTable  جدول الطلاب (TableView) الذي يُطبع صفوفه
     * @param schoolName    اسم المدرسة
     * @param stageName     المرحلة (للعرض)
     * @param safName       الصف
     * @param faselName     الفصل
     * @param dateText      تاريخ الرصد (YYYY-MM-DD أو أي نص) - سيُحوّل هجرياً عند الطباعة
     * @param infoMessage   ناقل رسالة نجاح
     * @param warningMessage ناقل رسالة تحذير/خطأ
     */
@SuppressWarnings("rawtypes")
public static void exportRegistrationPageToDesktop(TableView<?> studentTable,
                                                   String schoolName,
                                                   String stageName,
                                                   String safName,
                                                   String faselName,
                                                   String dateText,
                                                   MessageHandler infoMessage,
                                                   MessageHandler warningMessage) {

    // The scene is required because runExportWithLoading reads the table's window from it to own
    // the progress window; with a null handler the warning is simply dropped.
    if (studentTable == null || studentTable.getScene() == null) {
        showWarning(warningMessage, "تنبيه", "تعذر الوصول إلى جدول الطلاب للتصدير.");
        return;
    }

    // The name is chosen on the calling thread before the progress window opens, and the queued
    // task below writes to that same File.
    File outFile = desktopExportFile("تقرير الغياب والمخالفات", ".docx");

    // The success message is shown only when exportRegistrationPage returns normally; any
    // exception skips it and goes to the warning handler through runExportWithLoading.
    runExportWithLoading(studentTable, "جاري تصدير Word...", () -> {

        exportRegistrationPage(outFile, studentTable, schoolName, stageName, safName, faselName, dateText);

        showInfo(infoMessage,
                "تصدير تقرير الغياب والمخالفات",
                "تم تصدير تقرير الغياب والمخالفات على سطح المكتب بنجاح.");

    }, warningMessage);
}



    // =========================================================
    // Desktop file naming
    // =========================================================

private static File desktopExportFile(String baseName, String ext) {

    // Both folders come from the user.home system property; the home folder itself is used when it
    // has no Desktop subfolder.
    File desktopDir = new File(System.getProperty("user.home"), "Desktop");

    // لو مافي Desktop.. نستخدم مجلد المستخدم
    if (!desktopDir.exists() || !desktopDir.isDirectory()) {
        desktopDir = new File(System.getProperty("user.home"));
    }

    File f = new File(desktopDir, baseName + ext);

    // منع إعادة الكتابة + إضافة رقم
    int i = 1;
    // Numbering starts at 1 and rises until a free name is found: with report.docx and report
    // (1).docx present, the result is report (2).docx.
    while (f.exists()) {
        f = new File(desktopDir, baseName + " (" + i + ")" + ext);
        i++;
    }

    return f;
}


// =========================================================
// Loading Modal
// =========================================================
private static final String FONT = "Cairo";
/**
 * Classpath resource for the header logo; if it cannot be found or read, addHeaderLogo writes bold
 * text instead.
 */
private static final String LOGO = "/images/moe.png";

// ألوان خفيفة
private static final String BORDER = "CBD5E1";
/**
 * Colours are six-digit hex without a leading #, the form that OOXML colour and fill attributes
 * take.
 */
private static final String HEADER_LINE_COLOR = "9CA3AF";
private static final String TEXT = "111827";

// جدول الطلاب: Header داكن + Zebra خفيف
private static final String TABLE_HEADER_BG = "1F4E79";
/**
 * Header row fill and text colour; data rows alternate between white and STRIPE_BG.
 */
private static final String TABLE_HEADER_FG = "FFFFFF";
private static final String STRIPE_BG       = "F3F6FA";

/**
 * Point size for header blocks and the title; setRunFont writes it to the XML in half-points, so
 * 10 becomes 20.
 */
private static final int FONT_SIZE = 10;

// الجدول عام (الطلاب)
private static final int TABLE_FONT_SIZE = 10;
/**
 * Twips are 1/20 of a point: 70 twips of padding is 3.5 pt on each side of a cell, and the two row
 * heights are 17.5 pt and 16 pt.
 */
private static final int CELL_PADDING = 70;    // Twips
private static final int HEADER_ROW_HEIGHT = 350; // Twips
private static final int DATA_ROW_HEIGHT = 320;   // Twips

/**
 * Like Runnable but allowed to throw checked exceptions, so the export's IO errors reach the catch
 * in runExportWithLoading.
 */
@FunctionalInterface
private interface ExportTask {
    void run() throws Exception;
}

/**
 * Modal loading يُستخدم مع أزرار التصدير لعمل Loading clean قبل ما يبدأ التصدير.
 */
private static Stage showLoading(Window owner, String message) {

    // Builds a small window with a spinner and the message; it is window-modal to the owner,
    // cannot be resized and ignores close requests, so only the caller's close() removes it.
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
        // Copies the owner's icons when the owner is a Stage; any failure is ignored and the
        // window opens without them.
        if (owner instanceof Stage s) st.getIcons().addAll(s.getIcons());
    } catch (Exception ignored) {}

    st.initModality(Modality.WINDOW_MODAL);
    st.setResizable(false);
    st.setTitle("تصدير");

    // ستايل مباشر على العناصر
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
    // Consuming the close request keeps the user from dismissing the window while the export is
    // pending; runExportWithLoading closes it in its finally block.
    st.setOnCloseRequest(ev -> ev.consume());
    // show() returns at once instead of waiting, so the caller can go on to queue the export.
    st.show();
    return st;
}

/**
 * يفتح Loading ثم ينفّذ مهمة التصدير بعد فتح الـLoading
 */
private static void runExportWithLoading(Node ownerNode, String message, ExportTask action, MessageHandler warningMessage) {
    // Assumes the node is in a scene, which the public entry point checks first; a null window
    // just gives an unowned progress window.
    Window owner = ownerNode.getScene().getWindow();
    Stage loading = showLoading(owner, message);

    // Platform.runLater queues the task on the JavaFX application thread to run after the current
    // call returns, so the progress window is shown before the export starts; the export then runs
    // on that same thread.
    Platform.runLater(() -> {
        try {
            action.run();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Uses the exception's message when it has one, otherwise a generic Arabic text, after
            // printing the stack trace to standard error.
            showWarning(warningMessage, "تعذر إكمال التصدير", ex.getMessage() == null ? "حدث خطأ أثناء التصدير." : ex.getMessage());
        } finally {
            // Closing in finally removes the non-closable window on both success and failure.
            loading.close();
        }
    });
}

// =========================================================
// Message helpers
// =========================================================

@FunctionalInterface
public interface MessageHandler {
    /**
     * Receives a title and a message; callers decide how to display them, and a null handler is
     * allowed and skipped.
     */
    void show(String title, String message);
}

/**
 * Both helpers forward unchanged; they differ only in which handler the caller passes.
 */
private static void showInfo(MessageHandler handler, String title, String msg) {
    if (handler != null) handler.show(title, msg);
}

private static void showWarning(MessageHandler handler, String title, String msg) {
    if (handler != null) handler.show(title, msg);
}


    /**
     * Can be called directly with any output file, which is overwritten if it exists. The table is
     * copied into a StudentTableView first, and the four build steps append to the body in the
     * order they appear on the page.
     */
    public static void exportRegistrationPage(File outFile,
                                              TableView<?> studentTable,
                                              String schoolName,
                                              String stageName,
                                              String safName,
                                              String faselName,
                                              String dateText) throws Exception {

        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(studentTable, "studentTable is required");

        StudentTableView view = StudentTableView.from(studentTable,schoolName,stageName,safName,faselName,dateText);

        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);
            addOfficialHeaderInBody(doc, view);
            addReportTitle(doc, view);
            addStudentTable(doc, view);
            // The output file is opened only after the whole document has been built, so a failure
            // while building creates no file; try-with-resources closes both the stream and the
            // document.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * Reuses the body's section properties when present, otherwise adds them, so the page settings
     * below land on the body's final section.
     */
    private static void setupPage(XWPFDocument doc) {
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        // هوامش الصفحة
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        if (!sectPr.isSetPgSz()) sectPr.addNewPgSz();
        // 11906 by 16838 twips is A4 (210 by 297 mm), set to portrait.
        sectPr.getPgSz().setW(BigInteger.valueOf(11906));
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    // =========================================================
    // HEADER TABLE (Right text | Center logo | Left numbers)
    // =========================================================
    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView view) {

        // A one-row, three-cell table lays out the header; full width and fixed layout make the
        // 35/30/35 percent widths below add up to 100 and be kept instead of fitted to content.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        // عروض ثابتة (يمين / وسط / يسار)
        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        XWPFTableRow row = t.getRow(0);
        // 420 twips is 21 pt.
        row.setHeight(420);

        // Once bidiVisual is applied at the end, cell 0 shows on the right and cell 2 on the left,
        // matching the variable names.
        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo  = row.getCell(1);
        XWPFTableCell cLeft  = row.getCell(2);

        // 30 twips (1.5 pt) of padding keeps the header compact compared with the 70 used in the
        // student table.
        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // ===== اليمين: اسم المملكة/الوزارة + المدرسة =====
        String school = emptyTo(view == null ? "" : view.schoolName, "المدرسة");

        // The right block gets three lines: the two fixed Arabic headings and the school name,
        // which falls back to a default Arabic label when blank.
        addHeaderRightBlock(
                cRight,
                "المملكة العربية السعودية",
                "وزارة التعليم",
                 school
        );

        // ===== الوسط: الشعار =====
        addHeaderLogo(cLogo);

        // ===== اليسار: الرقم/التاريخ/المرفقات =====
        addHeaderLeftBlock(cLeft, "الرقم:", "...........", "التاريخ:", "...........", "المرفقات:", "...........");

               // إبقاء RTL للجدول فقط (لا يؤثر على عناصر أسفل الجدول)
        applyTableDirectionOnly(t);

        // خط فاصل
        XWPFParagraph line = doc.createParagraph();
        // The separator is an empty paragraph whose only visible part is its bottom border, drawn
        // right under the header table with no spacing.
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);
        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        // Border size is in eighths of a point, so 6 is a 0.75 pt line; the space attribute, in
        // points, sets the gap between the text area and the line.
        bottom.setSz(java.math.BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(java.math.BigInteger.valueOf(2));
    }

    /**
     * Writes one right-to-left paragraph per line with END alignment; every line except the last
     * gets 6 twips after it, so no extra space follows the block.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        // Clearing first drops the cell's existing paragraphs, such as the empty one a new cell
        // can start with, so the text begins on the cell's first line.
        clearCell(cell);

        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            // tightenPara runs after alignment and resets spacing and indents to zero; the indent
            // set by the alignment helper is also zero here, so nothing is lost.
            tightenPara(p);
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            setRunFont(r, FONT, FONT_SIZE, false, TEXT);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * Each key and value share one paragraph as two runs, giving three lines of a label followed
     * by a dotted blank.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell, String k1, String v1, String k2, String v2, String k3, String v3) {
        clearCell(cell);

        // خلية يسار: كل سطر على حدة (مع ":" ثم القيمة) لنفس سلوك RTL
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Unlike the right block, no spacing is added between these lines, so the three pairs sit
     * tightly stacked.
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
     * The picture box is 102 by 51 points (2:1), converted to EMUs for POI; Units.toEMU uses
     * 12,700 EMUs per point, so the width is 1,295,400.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = RegistrationPageWord.class.getResourceAsStream(LOGO)) {
            // getResourceAsStream returns null when the image is not on the classpath; that case
            // and any read or insert failure both write a bold text label, so the centre cell
            // always receives content.
            if (is != null) {
                XWPFRun r = p.createRun();
                // حجم مناسب للشعار ضمن الهيدر الثلاثي
                r.addPicture(is, Document.PICTURE_TYPE_PNG, "moe.png",
                        Units.toEMU(102), Units.toEMU(51));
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

    // =========================================================
    // REPORT TITLE
    // =========================================================
    private static void addReportTitle(XWPFDocument doc, StudentTableView view) {
        // The title is one centred paragraph with two bold lines split by a break run, and 140
        // twips (7 pt) above and below.
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140); // ↑ فصل أوضح عن الهيدر
        p.setSpacingAfter(140);  // ↑ فصل أوضح عن الجدول
        clearRuns(p);

        // An ISO Gregorian date is converted to Hijri, other text is printed as given, and an
        // empty value shows as an ellipsis.
        String date = view == null ? "" : toHijriDate(view.dateText);
        String grade = view == null ? "" : view.safName;
        String klass = view == null ? "" : view.faselName;

        // تعبئة الأسطر بإزاحة تقريبية بالمسافات (بدون Text Blocks)
        XWPFRun r1 = p.createRun();
        setRunFont(r1, FONT, FONT_SIZE, true, TEXT);
        r1.setText("تقرير الغياب والمخالفات بتاريخ " + emptyTo(date, "..."));

        // A run holding only a break keeps both lines in the same paragraph, so they share its
        // centring and spacing.
        XWPFRun br = p.createRun();
        br.addBreak();

        XWPFRun r2 = p.createRun();
        setRunFont(r2, FONT, FONT_SIZE, true, TEXT);
        // Blank grade or class names print as the Arabic word for all; StudentTableView already
        // applies the same fallback, so this one repeats it.
        r2.setText("(الصف: " + emptyTo(grade, "الكل") + ")   (الفصل: " + emptyTo(klass, "الكل") + ")");
    }

    // =========================================================
    // STUDENTS TABLE (Excel-like)
    // =========================================================
private static void addStudentTable(XWPFDocument doc, StudentTableView view) {

    // Without columns no table is created, only a centred notice paragraph, so a zero-column table
    // is never built.
    if (view == null || view.columns.isEmpty()) {
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT, FONT_SIZE, true, TEXT);
        r.setText("لا توجد أعمدة لعرضها.");
        return;
    }

    // At least one data row is kept so an empty item list still has a row for the placeholder: 25
    // items and 5 columns give a 26 by 5 table, and 0 items give 2 by 5.
    int dataRows = Math.max(1, view.rows.size());

    // إنشاء الجدول
    XWPFTable t = doc.createTable(dataRows + 1, view.columns.size());

    setTableWidthPct(t, 100);

    // الحدود
    setTableBorders(t, BORDER);

    setTableFixedLayout(t);

    // ✅ محاولة توسيط الجدول نفسه
    try { t.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}

    // Header row (repeat on each page)
    XWPFTableRow header = t.getRow(0);
    // makeHeaderRepeat marks this row so Word repeats it at the top of each page the table spans.
    header.setHeight(HEADER_ROW_HEIGHT);
    makeHeaderRepeat(header);

    // Header cells get the dark fill and white, centred, non-bold text; a header that matches the
    // number column is replaced by one canonical label.
    for (int c = 0; c < view.columns.size(); c++) {
        XWPFTableCell cell = header.getCell(c);

        setCellShading(cell, TABLE_HEADER_BG);
        setCellPadding(cell, CELL_PADDING);

        // رأس الجدول في الوسط
        setCellTextFlow(
                cell,
                normalizeHeader(view.columns.get(c)),
                false,
                TABLE_FONT_SIZE,
                TABLE_HEADER_FG,
                FlowAlign.CENTER,
                0
        );
    }
    
    
// Data rows
if (view.rows.isEmpty()) {
    // Only the first cell holds the placeholder text; the others get empty text but the same white
    // fill, padding and centring, so the row looks uniform.
    XWPFTableRow row = t.getRow(1);
    row.setHeight(DATA_ROW_HEIGHT);

    for (int c = 0; c < view.columns.size(); c++) {
        XWPFTableCell cell = row.getCell(c);

        setCellShading(cell, "FFFFFF");
        setCellPadding(cell, CELL_PADDING);

        setCellTextFlow(
                cell,
                (c == 0) ? "لا توجد بيانات لعرضها" : "",
                false,
                TABLE_FONT_SIZE,
                TEXT,
                FlowAlign.CENTER,
                0
        );
    }
} else {

    // View row r goes to table row r + 1 because row 0 is the header; widths and direction are
    // applied after this loop, once every cell exists.
    for (int r = 0; r < view.rows.size(); r++) {

        XWPFTableRow row = t.getRow(r + 1);
        row.setHeight(DATA_ROW_HEIGHT);

        List<String> data = view.rows.get(r);
        // Odd indexes are striped, so the second, fourth and later even-numbered data rows get the
        // light fill while the first stays white.
        boolean stripe = (r % 2 == 1);

        // Name columns, recognised by header text, use END alignment; all other columns are
        // centred.
        for (int c = 0; c < view.columns.size(); c++) {

            XWPFTableCell cell = row.getCell(c);

            setCellShading(cell, stripe ? STRIPE_BG : "FFFFFF");
            setCellPadding(cell, CELL_PADDING);

            // عمود الاسم بمحاذاة END، والباقي في الوسط
            FlowAlign align = isNameColumn(view.columns.get(c))
                    ? FlowAlign.END
                    : FlowAlign.CENTER;

            // A row with fewer values than headers gets empty cells for the missing columns; each
            // value also passes through cleanCellText.
            setCellTextFlow(
                    cell,
                    cleanCellText(c < data.size() ? data.get(c) : ""),
                    false,
                    TABLE_FONT_SIZE,
                    TEXT,
                    align,
                    0
            );
        }
    }
}

    // عرض الأعمدة
    applyStudentColumnWidths(t, view.columns);

    // ✅ آخر شيء: RTL للجدول + محاذاة عمودية (بدون أي AutoFit)
    applyTableDirection(t);
}


    /**
     * Returns the trimmed header, except that any header reading as the number label once
     * direction marks and spaces are removed becomes that label exactly.
     */
    private static String normalizeHeader(String s) {
        String h = safe(s);
        // توحيد رأس عمود الرقم (قد يظهر بمسافات RTL)
        if (isNumberHeader(h)) return "الرقم";
        return h;
    }

    /**
     * Removes the Unicode marks RLM (U+200F), LRM (U+200E), LRE (U+202A), RLE (U+202B) and PDF
     * (U+202C) and all whitespace before comparing, so a header padded with such marks still
     * matches.
     */
    private static boolean isNumberHeader(String s) {
        if (s == null) return false;
        String n = s
                .replace("\u200F", "")
                .replace("\u200E", "")
                .replace("\u202A", "")
                .replace("\u202B", "")
                .replace("\u202C", "")
                .replaceAll("\\s+", "");
        return "الرقم".equals(n);
    }

    /**
     * Null or the text null, in any letter case, gives an empty cell.
     */
    private static String cleanCellText(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.equalsIgnoreCase("null")) return "";

        // يستخرج ما بعد "value:" حتى "]" إن وُجد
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
     * Alignment named by reading direction instead of by side; only
     * applyParagraphDirectionAndAlign turns it into a justification value.
     */
    private enum FlowAlign {START, CENTER, END}

    /**
     * Reuses the cell's first paragraph and clears its runs, so calling this again on the same
     * cell replaces the text instead of adding a line; the cell is then centred vertically.
     */
    private static void setCellTextFlow(XWPFTableCell cell,
                                       String text,
                                       boolean bold,
                                       int size,
                                       String colorHex,
                                       FlowAlign align,
                                       int indentStartTwips) {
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
     * Sets the font through POI's high-level setters and then again on the raw run properties, so
     * complex-script (Arabic) text gets the same font, size and weight as Latin text; a failure in
     * the raw part is swallowed and the high-level settings stay.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        if (color != null) r.setColor(color);

        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            // The four rFonts slots cover ASCII, high ANSI, complex script and East Asian text, so
            // mixed Arabic and Latin content uses one font.
            CTFonts fonts = pr.sizeOfRFontsArray() > 0 ? pr.getRFontsArray(0) : pr.addNewRFonts();
            fonts.setAscii(font);
            fonts.setHAnsi(font);
            fonts.setCs(font);
            fonts.setEastAsia(font);

            (pr.sizeOfSzArray() > 0 ? pr.getSzArray(0) : pr.addNewSz()).setVal(BigInteger.valueOf(size * 2L));
            pr.addNewSzCs().setVal(BigInteger.valueOf(size * 2L));

            (pr.sizeOfBArray() > 0 ? pr.getBArray(0) : pr.addNewB()).setVal(bold ? "1" : "0");
            pr.addNewBCs().setVal(bold ? "1" : "0");

            // Marks the run right-to-left so its characters are laid out in Arabic order.
            pr.addNewRtl().setVal("1");
        } catch (Throwable ignored) {
        }
    }

    // =========================================================
    // Paragraph helpers
    // =========================================================
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        // Every paragraph styled here is marked bidi, which makes it a right-to-left paragraph.
        if (p == null) return;

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        if (!ppr.isSetBidi()) ppr.addNewBidi();
        ppr.getBidi().setVal("1");

        // In a right-to-left paragraph the start side is the right, so the start indent goes to
        // the right indent; negatives are clamped to 0 and the left indent is cleared.
        p.setIndentationRight(Math.max(0, indentStartTwips));
        p.setIndentationLeft(0);

        // The raw jc element and POI's alignment setter are given matching values.
        if (!ppr.isSetJc()) ppr.addNewJc();

        // START = يمين, CENTER = وسط, END = يسار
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

        // Force RTL for existing runs (best-effort)
        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Zeroes spacing before and after, sets single line spacing and clears all indents; callers
     * that want spacing set it after this call.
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
     * Returns the existing first paragraph so the cell is not left with an extra empty paragraph
     * above the text; a new one is added only when the cell has none.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() != null && !cell.getParagraphs().isEmpty()) {
            return cell.getParagraphs().get(0);
        }
        return cell.addParagraph();
    }

    /**
     * Removes runs from the last index down so earlier indexes stay valid as the list shrinks.
     */
    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) return;
        for (int i = p.getRuns().size() - 1; i >= 0; i--) {
            p.removeRun(i);
        }
    }

    /**
     * Removes every paragraph, last first; callers add their own paragraph straight after.
     */
    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) {
            cell.removeParagraph(i);
        }
    }

    /**
     * Percentage widths are stored in fiftieths of a percent: 100 becomes 5000.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout makes Word use the set column widths instead of resizing columns to their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Sets all six table borders, outside and inside, to the same thin single line.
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

    /**
     * Size is in eighths of a point, so 8 is a 1 pt line.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8)); // thin
        b.setColor(hexColor);
    }

    /**
     * The header table gets the NIL style on all six borders, which removes them instead of
     * leaving them to a default.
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
     * Writes the width to the given column's cell in every row, skipping rows with fewer cells; 35
     * percent becomes 1750 and 6.0 becomes 300.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, double pct) {
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex) continue;
            XWPFTableCell cell = row.getCell(colIndex);
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.PCT);
            w.setW(BigInteger.valueOf(Math.round(pct * 50.0)));
        }
    }

    /**
     * tblHeader on a row tells Word to repeat it at the top of each page; a failure is ignored and
     * the row is then not repeated.
     */
    private static void makeHeaderRepeat(XWPFTableRow row) {
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            trPr.addNewTblHeader().setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets all four cell margins to the same value in twips (DXA); any failure leaves the cell
     * with its default margins.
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
        } catch (Throwable ignored) {
        }
    }

    /**
     * The CLEAR pattern with a fill colour gives a plain solid background.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * Sets the raw vAlign element directly; applyTableDirection also sets it through POI for every
     * cell.
     */
    private static void setCellVerticalCenter(XWPFTableCell cell) {
        CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        if (!pr.isSetVAlign()) pr.addNewVAlign();
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }


/**
 * Gives fixed percentages to recognised headers and splits what is left equally among the others.
 * Headers are compared with whitespace removed, and the checks run in order, so a header
 * containing the name word takes 30 percent even if it also mentions the ID.
 */
private static void applyStudentColumnWidths(XWPFTable table, List<String> columns) {

    if (table == null || columns == null || columns.isEmpty()) return;

    // توزيع أعرض للأعمدة الثابتة
    double[] widths = new double[columns.size()];

    double fixedTotal = 0.0;
    int flexibleCount = 0;

    for (int i = 0; i < columns.size(); i++) {

        String header = safe(columns.get(i))
                .replaceAll("\\s+", "");

        // الرقم (أصغر عمود)
        if (header.equals("الرقم")) {
            widths[i] = 6.0;      // 6%
            fixedTotal += 6.0;
        }

        // اسم الطالب (أوسع عمود)
        else if (header.contains("اسمالطالب")
                || header.contains("اسمالطالبة")
                || header.contains("اسم")) {

            widths[i] = 30.0;    // 30%
            fixedTotal += 30.0;
        }

        // رقم الهوية
        else if (header.contains("رقمالهوية")
                || header.contains("الهوية")) {

            widths[i] = 16.0;     // 16%
            fixedTotal += 16.0;
        }

        // الصف
        else if (header.equals("الصف")
                || header.contains("الصف")) {

            widths[i] = 16.0;     // 16%
            fixedTotal += 16.0;
        }

        // أي أعمدة إضافية تتمدد
        else {
            flexibleCount++;
        }
    }

    // Example: number, student name, ID and two other columns give 6 + 30 + 16 = 52 fixed, leaving
    // 48, so each other column gets 24; when fixed widths pass 100, remaining is clamped to 0 and
    // the other columns get 0.
    double remaining = Math.max(0.0, 100.0 - fixedTotal);
    double flexibleWidth = (flexibleCount > 0) ? (remaining / flexibleCount) : 0.0;

    for (int i = 0; i < columns.size(); i++) {

        // Fixed widths are never zero, so only the unmatched columns take the shared width.
        if (widths[i] == 0.0) {
            widths[i] = flexibleWidth;
        }

        setColumnWidthPct(table, i, widths[i]);
    }
}

    // =========================================================
    // Direction / Alignment for Table (RTL + Centered)
    // =========================================================
    private static void applyTableDirectionOnly(XWPFTable t) {
    // bidiVisual lays out the table's columns from right to left, so the first cell appears on the
    // right.
    if (t == null) return;

    CTTblPr pr = t.getCTTbl().getTblPr();
    if (pr == null) pr = t.getCTTbl().addNewTblPr();

    // RTL for table ONLY
    if (!pr.isSetBidiVisual()) pr.addNewBidiVisual();
    pr.getBidiVisual().setVal("1");
}
    /**
     * Runs after the cells are filled and widened; it sets right-to-left column order and centres
     * every cell vertically through both POI and the raw vAlign.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;

        applyTableDirectionOnly(t);

        // توسيط كل خلية عمودياً (لا نغيّر المحاذاة الأفقية هنا)
        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                setCellVerticalCenter(cell);
            }
        }
    }

    /**
     * Matches headers containing the Arabic word for name or for student.
     */
    private static boolean isNameColumn(String columnName) {
        String s = safe(columnName);
        return s.contains("اسم") || s.contains("الطالب");
    }

    // =========================================================
    // Basic helpers
    // =========================================================
    private static String toHijriDate(String gregorianDate) {
        // Expects an ISO date such as 2024-03-15; LocalDate.parse throws on anything else, and
        // then the trimmed input is returned unchanged.
        String s = gregorianDate == null ? "" : gregorianDate.trim();
        if (s.isEmpty()) return "";

        try {
            LocalDate g = LocalDate.parse(s);
            HijrahDate h = HijrahDate.from(g);

            int day = h.get(ChronoField.DAY_OF_MONTH);
            int month = h.get(ChronoField.MONTH_OF_YEAR);
            int year = h.get(ChronoField.YEAR_OF_ERA);

            // Locale.US keeps ASCII digits; day 5, month 9 and year 1445 give 05-09-1445 followed
            // by the Hijri suffix.
            return String.format(Locale.US, "%02d-%02d-%04dهـ", day, month, year);
        } catch (Exception ex) {
            return s;
        }
    }

    /**
     * Null becomes empty and other text is trimmed; most helpers pass text through this before
     * writing it.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Returns the fallback for null, empty or whitespace-only input; otherwise the trimmed value.
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * A snapshot with final fields of the header values plus the table's header and cell texts,
     * built once per export so document building reads only this and never the TableView.
     */
    private static final class StudentTableView {
        final String schoolName;
        final String stageName;
        final String safName;
        final String faselName;
        final String dateText;
        /**
         * Header texts of the visible leaf columns in display order; each list in rows holds one
         * string per header, at the same index.
         */
        final List<String> columns;
        final List<List<String>> rows;

        private StudentTableView(String schoolName,
                                 String stageName,
                                 String safName,
                                 String faselName,
                                 String dateText,
                                 List<String> columns,
                                 List<List<String>> rows) {
            // Blank school, grade and class names take default Arabic labels; stage and date
            // become empty strings.
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.stageName = emptyTo(stageName, "");
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            this.dateText = emptyTo(dateText, "");
            this.columns = columns;
            this.rows = rows;
        }

        static StudentTableView from(TableView<?> table,
                                     String schoolName,
                                     String stageName,
                                     String safName,
                                     String faselName,
                                     String dateText) {

            List<TableColumn<?, ?>> leafColumns = new ArrayList<>();
            // Only visible leaf columns are taken; grouped columns contribute their children
            // instead of themselves.
            collectVisibleLeafColumns(table.getColumns(), leafColumns);

            List<String> headers = new ArrayList<>();
            for (TableColumn<?, ?> c : leafColumns) {
                // A blank header becomes a single space; emptyTo returns that fallback as given,
                // so the column keeps a non-empty header.
                headers.add(emptyTo(c.getText(), " "));
            }

            List<List<String>> rows = new ArrayList<>();
            ObservableList<?> items = table.getItems();
            if (items != null) {
                // Each item becomes one row with one text per leaf column, in the same order as
                // the headers.
                for (Object item : items) {
                    List<String> row = new ArrayList<>();
                    for (TableColumn<?, ?> c : leafColumns) {
                        row.add(cellText(c, item));
                    }
                    rows.add(row);
                }
            }

            return new StudentTableView(schoolName, stageName, safName, faselName, dateText, headers, rows);
        }

        /**
         * Walks the column tree depth first; a hidden group column is skipped together with all
         * its children, and null entries are ignored.
         */
        @SuppressWarnings("unchecked")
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
         * getCellData reads the column's cell value for the item; a null value and any exception
         * both give an empty string, so one failing column does not stop the export.
         */
        @SuppressWarnings("unchecked")
        private static String cellText(TableColumn column, Object item) {
            try {
                Object value = column.getCellData(item);
                return value == null ? "" : String.valueOf(value);
            } catch (Exception ex) {
                return "";
            }
        }
    }
}
