/*
 * Builds a one-page A4 Word letter inviting a student's guardian to the school and writes it to
 * the given file with Apache POI. The public entry creates a document and runs three steps in
 * order: page setup, a borderless three-column header table with a divider rule, and the letter
 * body built from a series of tables and paragraphs. Every block goes through shared helpers that
 * turn on right-to-left direction, apply one font across all script slots, and set widths,
 * borders, padding and shading on the underlying XML. Caller strings are normalized once into a
 * small view object before any content is written.
 */
package helpers.WordExportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Objects;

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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/** Word exporter for the parent invitation letter using the official template layout. */
public final class ParentInvitationWord {

    /**
     * Applied to every run through setRunFont, which writes it into all four font slots so that
     * Arabic (complex-script) text also uses it.
     */
    private static final String FONT = "Cairo";
    /**
     * Classpath resource path; when it cannot be loaded, addHeaderLogo writes a bold text label
     * instead of the picture.
     */
    private static final String LOGO = "/images/moe.png";

    /**
     * Colors are six-digit hex RRGGBB strings without a leading '#', which is the form the Word
     * color and fill attributes take.
     */
    private static final String HEADER_LINE_COLOR = "9CA3AF";
    private static final String TEXT = "111827";

    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";

    /**
     * Size in points; setRunFont stores it as half-points, so 10 becomes 20.
     */
    private static final int FONT_SIZE = 10;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ParentInvitationWord() {}

    /**
     * Passes an empty principal name, so the signature block shows the dotted name placeholder
     * from signatureNameLine.
     */
    public static void exportAttendanceParentInvitationWord(File outFile,
                                                            String schoolName,
                                                            String studentName,
                                                            String safName,
                                                            String faselName) throws Exception {
        exportAttendanceParentInvitationWord(outFile, schoolName, studentName, safName, faselName, "");
    }

    /**
     * The order is fixed: page setup, then header, then body, because each step appends to the end
     * of the document body.
     */
    public static void exportAttendanceParentInvitationWord(File outFile,
                                                            String schoolName,
                                                            String studentName,
                                                            String safName,
                                                            String faselName,
                                                            String principalName) throws Exception {
        // Only the file is checked here; null or blank text arguments are replaced with defaults
        // by StudentTableView.
        Objects.requireNonNull(outFile, "outFile is required");
        StudentTableView view = new StudentTableView(schoolName, studentName, safName, faselName, principalName);

        // The inner stream is closed before the document; an exception from any step propagates to
        // the caller.
        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);
            addOfficialHeaderInBody(doc, view);
            addAttendanceParentInvitationBody(doc, view);
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * Reuses the section properties and page margins when they already exist and creates them
     * otherwise, so repeated calls do not add duplicate elements.
     */
    private static void setupPage(XWPFDocument doc) {
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();

        // Values are in twips (1/1440 inch): 720 is a half-inch margin on each side, and 450
        // places the header and footer about 0.31 inch from the edge.
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        // 11906 by 16838 twips is A4 (210 by 297 mm) in portrait.
        if (!sectPr.isSetPgSz()) sectPr.addNewPgSz();
        sectPr.getPgSz().setW(BigInteger.valueOf(11906));
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    /**
     * Lays out a header row with text blocks on both sides and the logo in the middle, then adds
     * an empty paragraph whose bottom border draws the divider line under it.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView view) {
        // Once applyTableDirectionOnly marks the table as right-to-left, cell 0 is drawn at the
        // right edge, which is why it receives the right-hand block.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        // The three widths add to 100 percent of the table, and fixed layout stops Word from
        // resizing the columns to fit their content.
        setColumnWidthPct(t, 0, 35.0);
        setColumnWidthPct(t, 1, 30.0);
        setColumnWidthPct(t, 2, 35.0);

        XWPFTableRow row = t.getRow(0);
        // Row height is given in twips, so 420 is about 0.29 inch.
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

        // Falls back to a fixed label when the view is null or its school name is blank.
        String school = emptyTo(view == null ? "" : view.schoolName, "المدرسة");

        addHeaderRightBlock(cRight,
                "المملكة العربية السعودية",
                "وزارة التعليم",
                school);

        addHeaderLogo(cLogo);

        addHeaderLeftBlock(cLeft,
                "الرقم:", "...........",
                "التاريخ:", "...........",
                "المرفقات:", "...........");

        applyTableDirectionOnly(t);

        // This paragraph has no text; only its bottom border shows, and its zero spacing keeps the
        // line close to the header.
        XWPFParagraph line = doc.createParagraph();
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);

        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        // Border size is in eighths of a point, so 6 gives a 0.75 pt line; the space value is in
        // points between the paragraph and the border.
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * clearCell first removes the cell's default empty paragraph, so the block starts on the first
     * line. Each line gets 6 twips of space after it except the last; with three lines the values
     * are 6, 6, 0.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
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

    /**
     * Writes three label/value pairs, each in its own paragraph, after clearing the cell's default
     * paragraph.
     */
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
     * The label and the value are separate runs in one paragraph with no separator added, so any
     * spacing between them must be part of the strings.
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
     * Places the logo image centered in the cell, or a bold text label when the resource is
     * missing.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = ParentInvitationWord.class.getResourceAsStream(LOGO)) {
            if (is != null) {
                XWPFRun r = p.createRun();
                // Width and height are given in points and converted to EMUs (12,700 per point),
                // so 102 by 51 points becomes 1,295,400 by 647,700 EMUs.
                r.addPicture(is, Document.PICTURE_TYPE_PNG, "moe.png",
                        Units.toEMU(102.0), Units.toEMU(51.0));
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

    /**
     * Builds the body from top to bottom: title band, salutation, student details card, greeting,
     * letter box, student acknowledgment box, signature and stamp row, and a closing note.
     */
    private static void addAttendanceParentInvitationBody(XWPFDocument doc, StudentTableView view) {
        // BODY_MARGIN is in twips and is used both as the gap after spacer paragraphs and as the
        // side indent of free paragraphs; BODY_TABLE_WIDTH is a percentage of the text width.
        final int BODY_MARGIN = 200;
        final int BODY_TABLE_WIDTH = 88;
        // The studentName value fills both the first card column and the acknowledgment line at 323.
        String studentNameText = safe(view == null ? "" : view.studentName);
        String safText = safe(view == null ? "" : view.safName);
        String faselText = safe(view == null ? "" : view.faselName);
        // Both are empty here, so emptyTo puts the run of spaces into the invitation sentence,
        // leaving blank gaps where the day and date go.
        String letterDate = "";
        String letterDay = "";

        XWPFTable titleTable = doc.createTable(1, 1);
        // 78 percent is stored as 3900 fiftieths of a percent by setTableWidthPct.
        setTableWidthPct(titleTable, 78);
        removeTableBorders(titleTable);
        // Any error from setting the alignment is swallowed, and the table keeps its default
        // alignment.
        try { titleTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}

        XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
        setCellShading(titleCell, TABLE_HEADER_BG);
        setCellPadding(titleCell, 180);
        // setCellTextFlow reuses the cell's default paragraph, so the title does not get an empty
        // line above it.
        setCellTextFlow(titleCell, "دعوة ولي الأمر لحضور المدرسة", true, 14, TABLE_HEADER_FG, FlowAlign.CENTER, 0);

        XWPFParagraph spacer1 = doc.createParagraph();
        tightenPara(spacer1);
        spacer1.setSpacingAfter(BODY_MARGIN);

        XWPFParagraph salutation = doc.createParagraph();
        // The start indent becomes the right indent, and the helper resets the left indent to
        // zero, so the left indent must be set afterwards to give equal margins on both sides.
        applyParagraphDirectionAndAlign(salutation, FlowAlign.END, BODY_MARGIN);
        salutation.setIndentationLeft(BODY_MARGIN);
        salutation.setSpacingAfter(140);
        XWPFRun salutationRun = salutation.createRun();
        setRunFont(salutationRun, FONT, 13, false, TEXT);
        salutationRun.setText("المكرم ولي أمر الطالب/ة:");

        // The column widths 58, 30 and 12 add to 100; after applyTableDirection, cell 0 (the
        // student name) is drawn rightmost.
        XWPFTable studentCard = doc.createTable(1, 3);
        setTableWidthPct(studentCard, BODY_TABLE_WIDTH);
        try { studentCard.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        setTableBorders(studentCard, "D6E0EA");
        setTableFixedLayout(studentCard);
        setColumnWidthPct(studentCard, 0, 58.0);
        setColumnWidthPct(studentCard, 1, 30.0);
        setColumnWidthPct(studentCard, 2, 12.0);

        XWPFTableRow studentRow = studentCard.getRow(0);
        studentRow.setHeight(520);
        // Each of the three cells gets the same fill and 200-twip padding before its text is
        // written.
        for (XWPFTableCell cell : studentRow.getTableCells()) {
            setCellShading(cell, "FCFDFF");
            setCellPadding(cell, 200);
        }
        setCellTextFlow(studentRow.getCell(0), studentNameText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(1), safText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(2), faselText, false, 13, TEXT, FlowAlign.END, 0);
        applyTableDirection(studentCard);

        XWPFParagraph spacer2 = doc.createParagraph();
        tightenPara(spacer2);
        spacer2.setSpacingAfter(BODY_MARGIN);

        XWPFParagraph greeting = doc.createParagraph();
        applyParagraphDirectionAndAlign(greeting, FlowAlign.END, BODY_MARGIN);
        greeting.setIndentationLeft(BODY_MARGIN);
        greeting.setSpacingAfter(140);
        XWPFRun greetingRun = greeting.createRun();
        setRunFont(greetingRun, FONT, 13, false, TEXT);
        greetingRun.setText("السلام عليكم ورحمة الله وبركاته");

        // A single shaded cell with a thick side accent holds the three letter paragraphs.
        XWPFTable letterBox = doc.createTable(1, 1);
        setTableWidthPct(letterBox, BODY_TABLE_WIDTH);
        try { letterBox.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(letterBox);
        XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
        setCellShading(letterCell, "FBFDFF");
        setCellPadding(letterCell, 200);
        // A size of 24 eighths of a point gives a 3 pt accent line.
        setCellLeftBorder(letterCell, TABLE_HEADER_BG, 24);
        // addBoxParagraph appends paragraphs, so the default empty paragraph is removed first to
        // avoid a blank first line in the box.
        clearCell(letterCell);
        addBoxParagraph(letterCell,
                "نأمل منكم التكرم بالحضور إلى المدرسة يوم " + emptyTo(letterDay, "                          ") + " الموافق " + emptyTo(letterDate, "                          "),
                13, false, 120);
        addBoxParagraph(letterCell,
                "وذلك لمقابلة قائد/ة المدرسة لأمر مهم يتصل بابنكم/ابنتكم.",
                13, false, 120);
        addBoxParagraph(letterCell,
                "شاكرين لكم حسن تعاونكم وتجاوبكم، سائلين الله أن يوفق أبناءنا وبناتنا لكل خير.",
                13, false, 0);
        applyTableDirection(letterBox);

        // Separates the letter box from the acknowledgment box with 140 twips of space.
        XWPFParagraph receiveSpacer = doc.createParagraph();
        tightenPara(receiveSpacer);
        receiveSpacer.setSpacingAfter(140);

        XWPFTable receiveTable = doc.createTable(1, 1);
        setTableWidthPct(receiveTable, BODY_TABLE_WIDTH);
        try { receiveTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        setTableBorders(receiveTable, "E5EDF6");
        XWPFTableCell receiveCell = receiveTable.getRow(0).getCell(0);
        setCellShading(receiveCell, "FAFAFA");
        setCellPadding(receiveCell, 50);
        clearCell(receiveCell);

        // The acknowledgment lines are written straight into the cell without tightenPara, so they
        // keep the paragraph's default line spacing and have only their space-after set to zero.
        XWPFParagraph receive1 = receiveCell.addParagraph();
        applyParagraphDirectionAndAlign(receive1, FlowAlign.END, 0);
        receive1.setSpacingAfter(0);
        XWPFRun receiveRun1 = receive1.createRun();
        setRunFont(receiveRun1, FONT, 12, false, TEXT);
        receiveRun1.setText("أقر أنا الطالب/ة: " + studentNameText);

        XWPFParagraph receive2 = receiveCell.addParagraph();
        applyParagraphDirectionAndAlign(receive2, FlowAlign.END, 0);
        receive2.setSpacingAfter(0);
        XWPFRun receiveRun2 = receive2.createRun();
        setRunFont(receiveRun2, FONT, 12, false, TEXT);
        receiveRun2.setText("باستلام أصل الخطاب لتسليمه لولي أمري.");

        XWPFParagraph receive3 = receiveCell.addParagraph();
        applyParagraphDirectionAndAlign(receive3, FlowAlign.END, 0);
        receive3.setSpacingAfter(0);
        XWPFRun receiveRun3 = receive3.createRun();
        setRunFont(receiveRun3, FONT, 12, false, TEXT);
        receiveRun3.setText("التوقيع: ........................................");

        // With applyTableDirectionOnly applied at the end, cell 0 (principal signature) is drawn
        // on the right and cell 1 (stamp) on the left; that call does not vertically center the
        // cells.
        XWPFTable signTable = doc.createTable(1, 2);
        setTableWidthPct(signTable, BODY_TABLE_WIDTH);
        try { signTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(signTable);
        setColumnWidthPct(signTable, 0, 50.0);
        setColumnWidthPct(signTable, 1, 50.0);

        XWPFTableRow signRow = signTable.getRow(0);
        signRow.setHeight(760);

        XWPFTableCell sigCell = signRow.getCell(0);
        XWPFTableCell stampCell = signRow.getCell(1);

        setCellPadding(sigCell, 260);
        setCellPadding(stampCell, 260);
        clearCell(sigCell);
        clearCell(stampCell);

        // An empty paragraph at the top of each cell pushes the text down inside the 760-twip row.
        XWPFParagraph sigSpacer = sigCell.addParagraph();
        sigSpacer.setSpacingAfter(0);

        XWPFParagraph sig = sigCell.addParagraph();
        applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);
        XWPFRun sigRun = sig.createRun();
        setRunFont(sigRun, FONT, 13, false, TEXT);
        sigRun.setText("قائد/ة المدرسة:");
        // addBreak inserts a line break within the same paragraph. Each setText on sigRun2 appends
        // a new text segment after the break, so the name line and the signature line appear on
        // separate lines.
        sigRun.addBreak();
        XWPFRun sigRun2 = sig.createRun();
        setRunFont(sigRun2, FONT, 13, false, TEXT);
        sigRun2.setText(signatureNameLine(view.signatureName));
        sigRun2.addBreak();
        sigRun2.setText("التوقيع: .....................................");

        XWPFParagraph stampSpacer = stampCell.addParagraph();
        stampSpacer.setSpacingAfter(0);

        XWPFParagraph stamp = stampCell.addParagraph();
        // START maps to right justification; the 300-twip right indent moves the stamp label in
        // from the cell's right edge.
        applyParagraphDirectionAndAlign(stamp, FlowAlign.START, 0);
        stamp.setIndentationRight(300);
        XWPFRun stampRun = stamp.createRun();
        setRunFont(stampRun, FONT, 13, false, TEXT);
        stampRun.setText("الختم");
        applyTableDirectionOnly(signTable);

        // The closing note is centered, bold, in a grey tone, and indented by BODY_MARGIN on both
        // sides.
        XWPFParagraph note = doc.createParagraph();
        applyParagraphDirectionAndAlign(note, FlowAlign.CENTER, BODY_MARGIN);
        note.setIndentationLeft(BODY_MARGIN);
        note.setSpacingBefore(0);
        XWPFRun noteRun = note.createRun();
        setRunFont(noteRun, FONT, 11, true, "374151");
        noteRun.setText("ملاحظة: يسلم الطالب/ة الأصل وتحتفظ المدرسة بصورة منه بعد التوقيع.");
    }

    /**
     * Appends a right-to-left paragraph to the cell. spacingAfter is set after tightenPara because
     * tightenPara would reset it to zero.
     */
    private static void addBoxParagraph(XWPFTableCell cell, String text, int size, boolean bold, int spacingAfter) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);
        p.setSpacingAfter(spacingAfter);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, TEXT);
        // The text is not trimmed here, so the leading and trailing spaces of the blank day/date
        // fill are kept.
        r.setText(text == null ? "" : text);
    }

    /**
     * Sets only the cell's left border, creating the cell properties and border elements when they
     * are absent; any error is ignored and leaves the cell unchanged.
     */
    private static void setCellLeftBorder(XWPFTableCell cell, String hexColor, int size) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcBorders borders = tcPr.isSetTcBorders() ? tcPr.getTcBorders() : tcPr.addNewTcBorders();
            CTBorder left = borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft();
            left.setVal(STBorder.SINGLE);
            left.setSz(BigInteger.valueOf(size));
            left.setColor(hexColor);
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces the runs of the cell's first paragraph with one formatted run and centers the cell
     * vertically. tightenPara runs before the direction call so that indentStartTwips is not reset
     * to zero afterwards.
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
     * Sets the font through the high-level API and again on the raw run properties, so
     * complex-script text gets the same family, size and bold. The run is also marked
     * right-to-left. Errors in the raw part are swallowed, which leaves only the high-level
     * settings.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        if (color != null) r.setColor(color);

        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            // Reuses the first existing fonts element when there is one, so the high-level call
            // and this block edit the same element.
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
     * Marks the paragraph as bidirectional, puts the start indent on the right side, and sets an
     * explicit justification.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;
        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();
        if (!ppr.isSetBidi()) ppr.addNewBidi();
        ppr.getBidi().setVal("1");
        // Negative indents are clamped to zero.
        p.setIndentationRight(Math.max(0, indentStartTwips));
        p.setIndentationLeft(0);

        if (!ppr.isSetJc()) ppr.addNewJc();
        // CENTER centers the paragraph, END justifies it left, and anything else (START) justifies
        // it right, which is the start side of a right-to-left paragraph.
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

        // Only runs that exist at this point get the right-to-left flag; runs created later get it
        // from setRunFont.
        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Resets spacing to zero, line spacing to single, and all indents to zero, undoing any earlier
     * indent set on the paragraph.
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
     * Returns the existing first paragraph so that new cells, which already hold one, do not get
     * an extra line; a new paragraph is added only when none exists.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) return cell.addParagraph();
        return cell.getParagraphs().get(0);
    }

    /**
     * Removes runs from last to first so that the remaining indices stay valid during removal.
     */
    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) return;
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    /**
     * Removes all paragraphs from last to first; callers must add at least one paragraph
     * afterwards for the cell to hold content.
     */
    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    /**
     * Width type PCT is measured in fiftieths of a percent, so 100 becomes 5000 and 88 becomes
     * 4400.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout makes Word use the set column widths instead of sizing columns to their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Writes the same single line on all four outer edges and both inside grid lines.
     */
    private static void setTableBorders(XWPFTable table, String hexColor) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();
        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();
        setBorder(borders.isSetTop() ? borders.getTop() : borders.addNewTop(), hexColor);
        setBorder(borders.isSetBottom() ? borders.getBottom() : borders.addNewBottom(), hexColor);
        setBorder(borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft(), hexColor);
        setBorder(borders.isSetRight() ? borders.getRight() : borders.addNewRight(), hexColor);
        setBorder(borders.isSetInsideH() ? borders.getInsideH() : borders.addNewInsideH(), hexColor);
        setBorder(borders.isSetInsideV() ? borders.getInsideV() : borders.addNewInsideV(), hexColor);
    }

    /**
     * A size of 8 eighths of a point gives a 1 pt line.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets every outer and inside border to NIL with size zero, so no table lines are drawn.
     */
    private static void removeTableBorders(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();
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
     * Writes the width into the given column of every row, skipping rows with too few cells. The
     * percent is rounded to fiftieths: 35.0 becomes 1750 and 12.0 becomes 600.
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
     * Sets the same margin on all four sides of one cell, in twips (DXA); any error is ignored and
     * leaves the cell's existing padding.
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
     * The CLEAR pattern with a fill color paints a solid background in that color.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * Writes vertical centering directly on the cell properties, creating the element when it is
     * absent.
     */
    private static void setCellVerticalCenter(XWPFTableCell cell) {
        CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        if (!pr.isSetVAlign()) pr.addNewVAlign();
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    /**
     * bidiVisual makes Word lay out the columns right to left, so cell 0 appears at the right
     * edge.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (!pr.isSetBidiVisual()) pr.addNewBidiVisual();
        pr.getBidiVisual().setVal("1");
    }

    /**
     * Adds right-to-left column order and vertically centers every cell; the center setting is
     * written through both the high-level API and the raw properties.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;
        applyTableDirectionOnly(t);

        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                setCellVerticalCenter(cell);
            }
        }
    }

    /**
     * Maps null to empty and trims surrounding whitespace.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Because the value is trimmed first, a whitespace-only string also yields the fallback; for
     * example, "  " with fallback "x" returns "x".
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * Builds the principal's name line; falls back to a dotted placeholder when the name is blank.
     */
    private static String signatureNameLine(String name) {
        String cleanName = safe(name);
        return cleanName.isEmpty()
                ? "الإسم: ........................................"
                : "الإسم: " + cleanName;
    }

    /**
     * Logical alignment in a right-to-left paragraph: START justifies right, END justifies left,
     * CENTER centers.
     */
    private enum FlowAlign { START, CENTER, END }

    /**
     * Holds the normalized inputs once, so later code can read the fields without null checks.
     */
    private static final class StudentTableView {
        final String schoolName;
        final String studentName;
        final String safName;
        final String faselName;
        final String signatureName;

        private StudentTableView(String schoolName,
                                 String studentName,
                                 String safName,
                                 String faselName,
                                 String signatureName) {
            // School, class and section names fall back to fixed labels when blank; the student
            // name falls back to empty; the signature name is only trimmed, so signatureNameLine
            // can choose between the placeholder and the name.
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.studentName = emptyTo(studentName, "");
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            this.signatureName = safe(signatureName);
        }
    }
}
