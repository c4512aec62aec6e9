/*
 * Builds a one-page, right-to-left A4 Word letter with Apache POI and writes it to the given file.
 * The public export method first normalizes the civil ID and the violation text, then packs the
 * values into an immutable StudentTableView. It then appends, in order, a borderless three-column
 * header, a separator line, a title banner, a student card, a bordered letter box, a
 * signature/stamp table and a closing note. Content appears in exactly the order these builders
 * are called, because each one appends to the end of the body. The low-level helpers edit the
 * OOXML property elements directly, reusing an element when it is already set and creating it
 * otherwise.
 */
package helpers.WordExportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHMerge;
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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Has only static members and a private constructor, so it is never instantiated.
 */
public final class GuidanceReportWord {

    /**
     * Applied to all four font slots (ascii, hAnsi, cs, eastAsia) in setRunFont, so Arabic
     * complex-script text uses it as well.
     */
    private static final String FONT = "Cairo";

    private static final String BORDER = "CBD5E1";
    // Header separator color
    private static final String HEADER_LINE_COLOR = "9CA3AF";
    /**
     * Default text color for the header blocks and the letter-box paragraphs.
     */
    private static final String TEXT = "111827";

    // Table header colors
    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";
    private static final String STRIPE_BG = "F3F6FA";

    private static final int FONT_SIZE = 10;
    private static final int TABLE_FONT_SIZE = 10;

    private static final int CELL_PADDING = 70;
    private static final int HEADER_ROW_HEIGHT = 350;
    private static final int DATA_ROW_HEIGHT = 320;

    // Logo path
    private static final String LOGO = "/images/moe.png";

    private GuidanceReportWord() {}

    /**
     * Immutable holder of the values the builders read; every field is trimmed and non-null after
     * construction.
     */
    private static final class StudentTableView {
        final String schoolName;
        final String studentName;
        final String safName;
        final String faselName;
        final String civilId;
        final String degreeViolationText;
        final String principalName;

        private StudentTableView(String schoolName, String studentName, String safName,
                                 String faselName, String civilId, String degreeViolationText,
                                 String principalName) {
            // Blank or null school, grade and class names fall back to fixed Arabic placeholders;
            // a blank student name stays empty.
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.studentName = emptyTo(studentName, "");
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            // These three are only trimmed, with null becoming an empty string; the body
            // substitutes its own dotted placeholders when they are empty.
            this.civilId = safe(civilId);
            this.degreeViolationText = safe(degreeViolationText);
            this.principalName = safe(principalName);
        }
    }

    /**
     * خطاب لجنة التوجيه الطلابي — كل الوثيقة داخل Body
     */
    public static void exportAttendanceParentInvitationWord(
            File outFile,
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String civilId,
            String hijriDate,
            String dayName,
            String degreeViolation,
            String repeatCount,
            String actionText,
            String printText,
            String adminName,
            String academicYear,
            String deductedPoints,
            String principalName
    ) throws Exception {
        // Fails before any document is built if there is nowhere to write.
        Objects.requireNonNull(outFile, "outFile is required");

        // The dayName argument is passed as the candidate violation text: a civil ID that looks
        // like a Hijri date is blanked only when dayName looks like a degree/violation string.
        String civilIdForView = normalizeCivilIdForView(civilId, dayName);
        // Falls back from degreeViolation to dayName and then to hijriDate, taking the first value
        // that looks like a degree/violation string.
        String degreeViolationForView = normalizeDegreeViolationForView(degreeViolation, dayName, hijriDate);

        StudentTableView view = new StudentTableView(
                schoolName,
                studentName,
                saf,
                fasel,
                civilIdForView,
                degreeViolationForView,
                principalName
        );

        // The document is written only after every builder has run; try-with-resources closes the
        // stream and then the document, even if writing throws.
        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);

            addOfficialHeaderInBody(doc, view);
            addAttendanceParentInvitationBody(doc, view);

            // Creates or overwrites outFile; any I/O failure propagates to the caller as an
            // exception.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    // Short overload: the remaining fields are left empty
    public static void exportAttendanceParentInvitationWord(
            File outFile,
            String schoolName,
            String studentName,
            String safName,
            String faselName
    ) throws Exception {
        // Passes "" for the eleven remaining fields, so the letter shows its dotted placeholders
        // for the civil ID, degree, violation and principal name.
        exportAttendanceParentInvitationWord(
                outFile, schoolName, studentName, safName, faselName,
                "", "", "", "", "", "", "", "", "", "", ""
        );
    }

    /* =========================
       Page setup: A4 + margins
       ========================= */
    private static void setupPage(XWPFDocument doc) {
        // Reuses the body's section properties when present, otherwise creates them; all values
        // below are in twips (1440 per inch).
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        // 720 twips is half an inch (about 12.7 mm) on every side; header and footer sit 450 twips
        // from the page edge.
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        if (!sectPr.isSetPgSz()) sectPr.addNewPgSz();
        // 11906 x 16838 twips equals 210 x 297 mm.
        sectPr.getPgSz().setW(BigInteger.valueOf(11906)); // A4 width
        sectPr.getPgSz().setH(BigInteger.valueOf(16838)); // A4 height
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    /* =========================
       Official header (in Body)
       ========================= */
    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView v) {
        // A borderless 1x3 table at full width; fixed layout keeps the 35/30/35 percent split from
        // resizing to fit the content.
        XWPFTable t = doc.createTable(1, 3);

        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        XWPFTableRow row = t.getRow(0);
        // Minimum row height of 420 twips; taller content still grows the row.
        row.setHeight(420);

        // Cell 0 is named right because applyTableDirectionOnly marks the table as visually
        // bidirectional, which places column 0 at the right edge.
        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo  = row.getCell(1);
        XWPFTableCell cLeft  = row.getCell(2);

        setCellPadding(cRight, 30);
        setCellPadding(cLogo,  30);
        setCellPadding(cLeft,  30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // Null-guards the view and re-applies the school placeholder.
        String school = emptyTo(v == null ? "" : v.schoolName, "المدرسة");

        addHeaderRightBlock(cRight,
                "المملكة العربية السعودية",
                "وزارة التعليم",
                school
        );

        addHeaderLogo(cLogo);

        addHeaderLeftBlock(cLeft,
                "الرقم:", "...........",
                "التاريخ:", "...........",
                "المرفقات:", "..........."
        );

        // Sets direction only, so the TOP vertical alignment chosen above is not replaced by
        // centering.
        applyTableDirectionOnly(t);

        // An empty paragraph whose bottom border draws the line under the header.
        XWPFParagraph line = doc.createParagraph();
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);

        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        // Border size is in eighths of a point and space in points, so the line sits 2 pt below
        // the empty paragraph.
        bottom.setSz(BigInteger.valueOf(6)); // ~0.75pt
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * Each string becomes its own paragraph, with 6 twips after every line except the last; for
     * three lines that gives 6, 6, 0.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        // Removes the cell's default empty paragraph so the first line starts at the top of the
        // cell.
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            setRunFont(r, FONT, 10, false, TEXT);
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
     * Key and value are separate runs in one paragraph with no separator between them, so the
     * dotted value follows the label directly.
     */
    private static void writeHeaderKV(XWPFTableCell cell, String key, String val) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);

        XWPFRun rk = p.createRun();
        setRunFont(rk, FONT, 10, false, TEXT);
        rk.setText(safe(key));

        XWPFRun rv = p.createRun();
        setRunFont(rv, FONT, 10, false, TEXT);
        rv.setText(safe(val));
    }

    /**
     * Loads the logo PNG from the classpath at 102 x 51 points, with Units.toEMU converting points
     * to EMUs at 12700 per point.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = GuidanceReportWord.class.getResourceAsStream(LOGO)) {
            if (is != null) {
                XWPFRun r = p.createRun();
                r.addPicture(is, Document.PICTURE_TYPE_PNG, "moe.png",
                        Units.toEMU(102), Units.toEMU(51));
            } else {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT, 10, true, TEXT);
                r.setText("وزارة التعليم");
            }
        } catch (Exception ex) {
            XWPFRun r = p.createRun();
            setRunFont(r, FONT, 10, true, TEXT);
            r.setText("وزارة التعليم");
        }
    }


    /**
     * جسم الخطاب بالشكل الرسمي المطلوب.
     */
    private static void addAttendanceParentInvitationBody(XWPFDocument doc, StudentTableView v) {
        // ===== Shared look & feel for the letter body =====
        final int BODY_MARGIN = 200;
        // Shared width, in percent of the text area, for the student card, letter box and
        // signature table.
        final int BODY_TABLE_WIDTH = 88;
        final String BODY_INFO_BOX_BORDER = "D6E0EA";
        final String BODY_INFO_BOX_FILL = "FCFDFF";
        final String BODY_ACCENT = "1F4E79";
        final String BODY_LABEL_COLOR = "1F2937";
        final String BODY_TEXT_COLOR = "111827";
        final int BODY_TITLE_SIZE = 14;
        final int BODY_LABEL_SIZE = 13;
        final int BODY_NOTE_SIZE = 11;

        // Every view field is read through a null guard, so a null view yields placeholders
        // throughout.
        String studentNameText = safe(v == null ? "" : v.studentName);
        String safText = safe(v == null ? "" : v.safName);
        String faselText = safe(v == null ? "" : v.faselName);
        String civilIdText = safe(v == null ? "" : v.civilId);
        // Splits "degree - violation" at the first " - "; if either part is empty, a dotted line
        // takes its place.
        String[] violationParts = splitDegreeViolation(v == null ? "" : v.degreeViolationText);
        String degreeText = emptyTo(violationParts[0], "........................................");
        String violationText = emptyTo(violationParts[1], "............................................................................................................................");

        // Title banner: a single borderless cell 78 percent wide, filled with TABLE_HEADER_BG,
        // holding bold white 14 pt centered text.
        XWPFTable titleTable = doc.createTable(1, 1);
        setTableWidthPct(titleTable, 78);
        removeTableBorders(titleTable);
        // Any Throwable from table alignment is ignored, leaving the table at its default
        // alignment.
        try { titleTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
        setCellShading(titleCell, TABLE_HEADER_BG);
        setCellPadding(titleCell, 180);
        setCellTextFlow(titleCell, "خطاب لجنة التوجيه الطلابي إلى إدارة التعليم", true, BODY_TITLE_SIZE, "FFFFFF", FlowAlign.CENTER, 0);

        // Empty paragraph that gives 200 twips of space below the banner.
        XWPFParagraph spacer1 = doc.createParagraph();
        tightenPara(spacer1);
        spacer1.setSpacingAfter(200);

        XWPFParagraph salutation = doc.createParagraph();
        // The helper zeroes the left indent, so the 200-twip left indent is set after it;
        // reversing the order would lose it.
        applyParagraphDirectionAndAlign(salutation, FlowAlign.END, 200);
        salutation.setIndentationLeft(200);
        salutation.setSpacingAfter(140);
        XWPFRun salutationRun = salutation.createRun();
        setRunFont(salutationRun, FONT, BODY_LABEL_SIZE, false, BODY_LABEL_COLOR);
        // The run of spaces inside the literal reserves blank room on the printed line between the
        // label and the closing phrase.
        salutationRun.setText("سعادة مدير التعليم بمحافظة:                                          وفقه الله..");

        XWPFParagraph greeting = doc.createParagraph();
        applyParagraphDirectionAndAlign(greeting, FlowAlign.END, 200);
        greeting.setIndentationLeft(200);
        greeting.setSpacingAfter(140);
        XWPFRun greetingRun = greeting.createRun();
        setRunFont(greetingRun, FONT, BODY_LABEL_SIZE, false, BODY_TEXT_COLOR);
        greetingRun.setText("السلام عليكم ورحمة الله وبركاته");
        // The break and the following setText stay in the same run, putting two lines in one
        // paragraph.
        greetingRun.addBreak();
        greetingRun.setText("نفيد سعادتكم بأن الطالب/ة:");

        // Student card: a 2x3 bordered table with fixed 58/30/12 percent columns; row 0 holds
        // name, grade and class, and row 1 holds the ID and a merged nationality cell.
        XWPFTable studentCard = doc.createTable(2, 3);
        setTableWidthPct(studentCard, BODY_TABLE_WIDTH);
        try { studentCard.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        setTableBorders(studentCard, BODY_INFO_BOX_BORDER);
        setTableFixedLayout(studentCard);
        setColumnWidthPct(studentCard, 0, 58);
        setColumnWidthPct(studentCard, 1, 30);
        setColumnWidthPct(studentCard, 2, 12);

        XWPFTableRow studentRow = studentCard.getRow(0);
        studentRow.setHeight(520);
        for (XWPFTableCell cell : studentRow.getTableCells()) {
            setCellShading(cell, BODY_INFO_BOX_FILL);
            setCellPadding(cell, 200);
        }
        setCellTextFlow(studentRow.getCell(0), studentNameText, false, BODY_LABEL_SIZE, BODY_TEXT_COLOR, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(1), safText, false, BODY_LABEL_SIZE, BODY_TEXT_COLOR, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(2), faselText, false, BODY_LABEL_SIZE, BODY_TEXT_COLOR, FlowAlign.END, 0);

        XWPFTableRow infoRow = studentCard.getRow(1);
        infoRow.setHeight(520);
        // The merge only marks cells 1 and 2 with hMerge; both cells remain in the row, so the
        // shading loop below still styles all three cells.
        mergeCellsHorizontally(studentCard, 1, 1, 2);
        for (XWPFTableCell cell : infoRow.getTableCells()) {
            setCellShading(cell, BODY_INFO_BOX_FILL);
            setCellPadding(cell, 200);
        }
        // The ID follows the label after three spaces; an empty ID leaves just the label.
        setCellTextFlow(infoRow.getCell(0), "الهوية/الإقامة:   " + civilIdText, false, BODY_LABEL_SIZE, BODY_LABEL_COLOR, FlowAlign.END, 0);
        setCellTextFlow(infoRow.getCell(1), "الجنسية:", false, BODY_LABEL_SIZE, BODY_LABEL_COLOR, FlowAlign.END, 0);

        // Besides setting direction, this centers every cell vertically, overriding the alignment
        // applied by setCellTextFlow.
        applyTableDirection(studentCard);
        XWPFParagraph spacer2 = doc.createParagraph();
        tightenPara(spacer2);
        spacer2.setSpacingAfter(140);

        // Letter box: one borderless cell with a pale fill and a 3 pt accent border on its left
        // edge only.
        XWPFTable letterBox = doc.createTable(1, 1);
        setTableWidthPct(letterBox, BODY_TABLE_WIDTH);
        try { letterBox.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(letterBox);
        XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
        setCellShading(letterCell, "FBFDFF");
        setCellPadding(letterCell, 200);
        // The cell-level border takes precedence over the table-level nil borders set just above.
        setCellLeftBorder(letterCell, BODY_ACCENT, 24);
        // Drops the default empty paragraph so the box starts with the first text line.
        clearCell(letterCell);
        addBoxParagraph(letterCell, "قد ارتكب/ت مخالفة سلوكية من الدرجة " + degreeText, BODY_LABEL_SIZE, false, 120);
        addBoxParagraph(letterCell, "وهي: " + violationText, BODY_LABEL_SIZE, false, 120);
        addBoxParagraph(letterCell, "وبناءً عليه اجتمعت لجنة التوجيه والإرشاد في المدرسة عقب وقوع المخالفة مباشرة، ودرست القضية وملابساتها وفق ما نصت عليه قواعد السلوك والمواظبة،", BODY_LABEL_SIZE, false, 0);
        addBoxParagraph(letterCell, "وخرجت بمحضر اجتماع رقم:                 وتاريخ:       /       /       14هـ.", BODY_LABEL_SIZE, false, 120);
        addBoxParagraph(letterCell, "نرفع لسعادتكم المحضر أعلاه، ونأمل التكرم باتخاذ ما ترونه مناسبًا حيال ذلك.", BODY_LABEL_SIZE, false, 0);
        applyTableDirection(letterBox);

        // Signature row: two borderless 50 percent cells at a minimum height of 760 twips.
        XWPFTable signTable = doc.createTable(1, 2);
        setTableWidthPct(signTable, BODY_TABLE_WIDTH);
        try { signTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(signTable);
        setColumnWidthPct(signTable, 0, 50);
        setColumnWidthPct(signTable, 1, 50);
        XWPFTableRow signRow = signTable.getRow(0);
        signRow.setHeight(760);
        XWPFTableCell sigCell = signRow.getCell(0);
        XWPFTableCell stampCell = signRow.getCell(1);
        setCellPadding(sigCell, 260);
        setCellPadding(stampCell, 260);
        clearCell(sigCell);
        clearCell(stampCell);

        // An empty leading paragraph pushes the signature text down inside the cell.
        XWPFParagraph sigSpacer = sigCell.addParagraph();
        sigSpacer.setSpacingAfter(0);
        XWPFParagraph sig = sigCell.addParagraph();
        applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);
        XWPFRun sigRun = sig.createRun();
        setRunFont(sigRun, FONT, BODY_LABEL_SIZE, false, BODY_TEXT_COLOR);
        sigRun.setText("قائد/ة المدرسة:");
        sigRun.addBreak();
        XWPFRun sigRun2 = sig.createRun();
        setRunFont(sigRun2, FONT, BODY_LABEL_SIZE, false, BODY_TEXT_COLOR);
        // When v is null the condition is already true, so v.principalName in the other branch is
        // never dereferenced.
        sigRun2.setText(safe(v == null ? "" : v.principalName).isEmpty()
                ? "الإسم: ........................................"
                : "الإسم: " + safe(v.principalName));
        sigRun2.addBreak();
        sigRun2.setText("التوقيع: .....................................");

        XWPFParagraph stampSpacer = stampCell.addParagraph();
        stampSpacer.setSpacingAfter(0);
        XWPFParagraph stamp = stampCell.addParagraph();
        applyParagraphDirectionAndAlign(stamp, FlowAlign.START, 0);
        // Set after the helper, which would otherwise reset the right indent to 0.
        stamp.setIndentationRight(300);
        XWPFRun stampRun = stamp.createRun();
        setRunFont(stampRun, FONT, BODY_LABEL_SIZE, false, BODY_TEXT_COLOR);
        stampRun.setText("الختم");
        // Direction only, so the signature cells keep their default vertical alignment.
        applyTableDirectionOnly(signTable);

        // Closing note: centered, bold 11 pt, grey.
        XWPFParagraph note = doc.createParagraph();
        applyParagraphDirectionAndAlign(note, FlowAlign.CENTER, 200);
        note.setIndentationLeft(200);
        note.setSpacingBefore(0);
        XWPFRun noteRun = note.createRun();
        setRunFont(noteRun, FONT, BODY_NOTE_SIZE, true, "374151");
        noteRun.setText("ملاحظة: يرفق محضر لجنة التوجيه والإرشاد مع الخطاب.");
    }

    /**
     * Every box paragraph is END-aligned with single spacing and TEXT color; spacingAfter is in
     * twips and separates paragraph groups (120 or 0 here).
     */
    private static void addBoxParagraph(XWPFTableCell cell, String text, int size, boolean bold, int spacingAfter) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);
        p.setSpacingAfter(spacingAfter);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, TEXT);
        r.setText(safe(text));
    }

    /**
     * Adds a single left border to the cell, with size in eighths of a point (24 is 3 pt); any
     * Throwable is swallowed and leaves the cell without the accent.
     */
    private static void setCellLeftBorder(XWPFTableCell cell, String hexColor, int size) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr()
                    ? cell.getCTTc().getTcPr()
                    : cell.getCTTc().addNewTcPr();
            CTTcBorders borders = tcPr.isSetTcBorders() ? tcPr.getTcBorders() : tcPr.addNewTcBorders();
            CTBorder left = borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft();
            left.setVal(STBorder.SINGLE);
            left.setSz(BigInteger.valueOf(size));
            left.setColor(hexColor);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns a two-element array {degree, violation} that is never null. "A - B - C" gives {"A",
     * "B - C"}, because only the first separator splits; text without a separator gives {text,
     * ""}; null or blank gives {"", ""}.
     */
    private static String[] splitDegreeViolation(String value) {
        String text = safe(value);
        if (text.isEmpty()) return new String[]{"", ""};
        int idx = text.indexOf(" - ");
        if (idx >= 0) {
            return new String[]{
                    safe(text.substring(0, idx)),
                    safe(text.substring(idx + 3))
            };
        }
        return new String[]{text, ""};
    }

    /**
     * Returns the trimmed civil ID, or "" when it looks like a Hijri date while the second
     * argument looks like a degree/violation string; when either check fails, the value is kept.
     */
    private static String normalizeCivilIdForView(String civilId, String possibleShiftedDegreeViolation) {
        String value = safe(civilId);
        if (looksLikeHijriDate(value) && looksLikeDegreeViolation(possibleShiftedDegreeViolation)) {
            return "";
        }
        return value;
    }

    /**
     * Tries the three arguments in order and returns the first that looks like a degree/violation
     * string; if none does, returns the trimmed first argument, which may be empty.
     */
    private static String normalizeDegreeViolationForView(String degreeViolation, String possibleShiftedDegreeViolation, String possibleShiftedDayName) {
        String value = safe(degreeViolation);
        if (looksLikeDegreeViolation(value)) return value;

        String shifted = safe(possibleShiftedDegreeViolation);
        if (looksLikeDegreeViolation(shifted)) return shifted;

        shifted = safe(possibleShiftedDayName);
        if (looksLikeDegreeViolation(shifted)) return shifted;

        return value;
    }

    /**
     * True when the trimmed text contains " - " or any of three fixed Arabic keywords; null or
     * blank is false.
     */
    private static boolean looksLikeDegreeViolation(String value) {
        String text = safe(value);
        if (text.isEmpty()) return false;
        return text.contains(" - ")
                || text.contains("الدرجة")
                || text.contains("مخالفة")
                || text.contains("سلوكية");
    }

    /**
     * True for text containing the Hijri marker, or containing two groups of one or two digits
     * followed by a group of two to four digits, separated by "-" or "/" (separators may be
     * mixed); a second pattern accepts the same shape in Arabic-Indic digits.
     */
    private static boolean looksLikeHijriDate(String value) {
        String text = safe(value);
        if (text.isEmpty()) return false;
        return text.contains("هـ")
                || text.matches(".*\\d{1,2}[-/]\\d{1,2}[-/]\\d{2,4}.*")
                || text.matches(".*[٠-٩]{1,2}[-/][٠-٩]{1,2}[-/][٠-٩]{2,4}.*");
    }

    /**
     * Joins the non-blank trimmed inputs with spaces, then searches first for the fixed keyword
     * followed by optional spaces, an optional ASCII or full-width colon, an optional "(" and
     * digits, and otherwise for digits followed by either of two fixed words. It returns the first
     * digit group found, with Arabic-Indic digits left as is, or "" when nothing matches.
     */
    private static String extractDeductionText(String... values) {
        StringBuilder all = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (!safe(value).isEmpty()) {
                    all.append(' ').append(safe(value));
                }
            }
        }
        String text = all.toString();
        Matcher m = Pattern
                .compile("حسم\\s*[:：]?\\s*\\(?\\s*([0-9٠-٩]+)")
                .matcher(text);
        if (m.find()) return safe(m.group(1));

        m = Pattern
                .compile("([0-9٠-٩]+)\\s*(?:درجة|درجات)")
                .matcher(text);
        if (m.find()) return safe(m.group(1));

        return "";
    }

    /**
     * Marks the first cell RESTART and each following cell up to toCell CONTINUE; on any Throwable
     * the loop stops, and cells already marked keep their marks.
     */
    private static void mergeCellsHorizontally(XWPFTable table, int row, int fromCell, int toCell) {
        try {
            for (int cellIndex = fromCell; cellIndex <= toCell; cellIndex++) {
                XWPFTableCell cell = table.getRow(row).getCell(cellIndex);
                CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
                CTHMerge hMerge =
                        tcPr.isSetHMerge() ? tcPr.getHMerge() : tcPr.addNewHMerge();
                if (cellIndex == fromCell) {
                    hMerge.setVal(STMerge.RESTART);
                } else {
                    hMerge.setVal(STMerge.CONTINUE);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reuses the cell's first paragraph, removing its runs, and leaves any other paragraphs in the
     * cell untouched.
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
        // Tightening runs before alignment because it zeroes the indents that
        // applyParagraphDirectionAndAlign then sets.
        tightenPara(p);
        applyParagraphDirectionAndAlign(p, align, indentStartTwips);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, colorHex);
        r.setText(safe(text));
        setCellVerticalCenter(cell);
    }

    /**
     * Sets font, size, bold and color through POI, then writes them again directly on the run
     * properties so the complex-script slots match.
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

            // Marks the run right-to-left, which applyParagraphDirectionAndAlign cannot do for
            // runs created after it has been called.
            pr.addNewRtl().setVal("1");
        } catch (Throwable ignored) {}
    }

    /* =========================
       Paragraph direction helpers (logical right/left, safe)
       ========================= */
    private enum FlowAlign { START, CENTER, END }

    /**
     * Sets the bidi flag, puts the start indent on the right (negative values clamp to 0) and
     * zeroes the left indent. END writes jc LEFT, START writes RIGHT and CENTER writes CENTER,
     * both on the CT element and through setAlignment.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        if (!ppr.isSetBidi()) ppr.addNewBidi();
        ppr.getBidi().setVal("1");

        // logical: start=right, end=left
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

        // Only runs that already exist get the rtl flag; later runs rely on setRunFont to add it.
        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    // يقلل المسافات الداخلية بحيث يستهلك نفس المكان تقريباً
    private static void tightenPara(XWPFParagraph p) {
        // Resets spacing to 0 with single line spacing and zeroes all indents, so callers must set
        // any spacing or indent after calling this.
        if (p == null) return;
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);
        p.setIndentationLeft(0);
        p.setIndentationRight(0);
        p.setIndentationFirstLine(0);
    }

    /* =========================
       Table helpers
       ========================= */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        // Adds a paragraph when the cell has none, so the caller always gets one to write into.
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) {
            return cell.addParagraph();
        }
        return cell.getParagraphs().get(0);
    }

    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) return;
        // Removes from the end so the remaining indices stay valid while runs are deleted.
        for (int i = p.getRuns().size() - 1; i >= 0; i--) {
            p.removeRun(i);
        }
    }

    /**
     * Leaves the cell with no paragraphs; every caller in this class adds at least one afterward.
     */
    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) {
            cell.removeParagraph(i);
        }
    }

    /**
     * Percentage widths are stored in fiftieths of a percent: 88 becomes 4400 and 100 becomes
     * 5000.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout makes Word use the stated widths instead of auto-fitting the columns to their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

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
     * Size 8 eighths is a 1 pt single line.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets all six table border edges, outside and inside, to nil with zero size.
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
     * Applies only to rows that exist at call time and skips rows too short to have the column;
     * for example, 35 percent becomes Math.round(35 * 50) = 1750.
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
     * Sets the same padding, in twips (DXA), on all four sides of the cell; any Throwable is
     * swallowed and the cell keeps its default margins.
     */
    private static void setCellPadding(XWPFTableCell cell, int padTwips) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr()
                    ? cell.getCTTc().getTcPr()
                    : cell.getCTTc().addNewTcPr();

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
     * A CLEAR pattern with a fill color gives a solid background in that color.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    private static void setCellVerticalCenter(XWPFTableCell cell) {
        CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        if (!pr.isSetVAlign()) pr.addNewVAlign();
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    // Safe for header 1x3 => applies only tblBidiVisual (logical right/left)
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        if (!pr.isSetBidiVisual()) pr.addNewBidiVisual();
        pr.getBidiVisual().setVal("1");
    }

    // Sets table direction and also centers every cell vertically; not used for the 1x3 header.
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;

        applyTableDirectionOnly(t);

        // Centers each cell both through POI's enum and through the vAlign element.
        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                setCellVerticalCenter(cell);
            }
        }
    }

    /**
     * Maps null to "" and trims, so callers never deal with null or padded text.
     */
    private static String safe(String s) { return s == null ? "" : s.trim(); }

    /**
     * Whitespace-only input counts as empty and returns the fallback.
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }
}
