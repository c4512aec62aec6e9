/*
 * Builds a one-page, right-to-left Word letter in Arabic and writes it to a file. The letter has a
 * letterhead, a title band, a student card, a violation and procedures box, a student receipt box,
 * a signature and stamp row, and a closing note. The public export method first normalises and
 * splits the raw strings into a StudentTableView. It then creates the document, sets the page, and
 * appends the header and then the body. Every element is appended in the order it is created, so
 * the call order sets the page layout. The private helpers edit the underlying OOXML beans with a
 * get-or-create pattern, so calling one twice on the same element updates it instead of failing.
 */
package helpers.WordExportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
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

/**
 * Holds only static members, and the private constructor blocks instantiation. Colours are
 * six-digit hex RGB strings without a leading '#', which is the form the OOXML colour and fill
 * attributes take.
 */
public final class ClassTransferWord {
    private ClassTransferWord() {}

    /**
     * setRunFont writes this name into all four rFonts slots, so Latin runs and Arabic
     * (complex-script) runs both use it.
     */
    private static final String FONT = "Cairo";
    /**
     * The leading slash makes Class.getResourceAsStream resolve the path from the classpath root
     * instead of from the class's package.
     */
    private static final String LOGO = "/images/moe.png";

    private static final String BORDER = "CBD5E1";
    private static final String HEADER_LINE_COLOR = "9CA3AF";
    private static final String TEXT = "111827";

    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";
    private static final String STRIPE_BG = "F3F6FA";

    /**
     * Sizes are in points; setRunFont doubles them into the half-point units that OOXML stores.
     */
    private static final int FONT_SIZE = 10;
    private static final int TABLE_FONT_SIZE = 10;
    private static final int CELL_PADDING = 70;
    private static final int HEADER_ROW_HEIGHT = 350;
    private static final int DATA_ROW_HEIGHT = 320;

    /**
     * outFile must not be null; every text argument may be null or blank, because StudentTableView
     * trims it and supplies a fallback. Exceptions from building or writing the document propagate
     * to the caller.
     */
    public static void exportAttendanceParentInvitationWord(
            File outFile,
            String schoolName,
            String studentName,
            String safName,
            String faselName,
            String hijriDate,
            String dayName,
            String degreeViolation,
            String repeatCount,
            String actionText,
            String printText,
            String principalName
    ) throws Exception {

        // Fails fast with a NullPointerException before any document work, so no file is opened
        // when the target is missing.
        Objects.requireNonNull(outFile, "outFile is required");

        // All trimming, fallback and splitting of the input text happens once here; the layout
        // code afterwards reads only the view's fields.
        StudentTableView view = new StudentTableView(
                schoolName,
                studentName,
                safName,
                faselName,
                degreeViolation,
                actionText,
                printText,
                principalName
        );

        // try-with-resources closes the document even if writing fails. The header is added before
        // the body because both append to the end of the document.
        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);
            addOfficialHeaderInBody(doc, view);

            addAttendanceParentInvitationBody(doc, view);

            // The stream is opened only after the whole document has been built, so a failure
            // while building leaves any existing file at that path untouched. Opening it truncates
            // any existing file.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    // A4 portrait with 0.5 inch margins (values in twips)
    private static void setupPage(XWPFDocument doc) {
        // Reuses the body's section properties when present and creates them otherwise, so the
        // margins and size below always have an element to land on.
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));
        // Header and footer distances are measured in twips from the page edge: 450 twips is
        // 0.3125 inch.
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        if (!sectPr.isSetPgSz()) sectPr.addNewPgSz();
        // Width is set before height; with these values the short side is the width, which matches
        // the PORTRAIT flag.
        sectPr.getPgSz().setW(BigInteger.valueOf(11906));
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    // Three-column letterhead table followed by a thin separator line
    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView view) {
        // One row with three cells. bidiVisual, set at the end of this method, lays the columns
        // out right to left, so cell 0 renders at the right edge; that is why it holds the
        // right-hand block.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        // Fixed layout makes Word keep the 35/30/35 split instead of resizing columns to fit their
        // contents. For example, 35.0 percent becomes 1750 fiftieths.
        setTableFixedLayout(t);

        setColumnWidthPct(t, 0, 35.0);
        setColumnWidthPct(t, 1, 30.0);
        setColumnWidthPct(t, 2, 35.0);

        XWPFTableRow row = t.getRow(0);
        // Row height is given in twips: 420 twips is about 0.29 inch.
        row.setHeight(420);

        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo  = row.getCell(1);
        XWPFTableCell cLeft  = row.getCell(2);

        // 30 twips of padding on every side keeps the three-line blocks compact inside the
        // 420-twip row.
        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // Guards against a null view; when the view exists its schoolName has already received the
        // same fallback.
        String school = emptyTo(view == null ? "" : view.schoolName, "المدرسة");

        addHeaderRightBlock(
                cRight,
                "المملكة العربية السعودية",
                "وزارة التعليم",
                school
        );

        // The centre cell holds either the picture or a bold text fallback.
        addHeaderLogo(cLogo);

        addHeaderLeftBlock(
                cLeft,
                "الرقم:", "...........",
                "التاريخ:", "...........",
                "المرفقات:", "..........."
        );

        // Sets only the column direction, so the TOP vertical alignment set above is kept;
        // applyTableDirection would force every cell to CENTER.
        applyTableDirectionOnly(t);

        // An empty paragraph whose bottom border draws a horizontal rule across the text width
        // under the letterhead table.
        XWPFParagraph line = doc.createParagraph();
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);

        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        // Border size is in eighths of a point: 6 gives 0.75 pt. The space value leaves a 2-point
        // gap between the paragraph and the line.
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        // Removes the empty paragraph that a new cell already holds, so the first line starts at
        // the top of the cell instead of below a blank line.
        clearCell(cell);

        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            // Every line except the last gets 6 twips after it; with three lines the spacings are
            // 6, 6 and 0, so no extra gap is left at the bottom of the cell.
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            setRunFont(r, FONT, FONT_SIZE, false, TEXT);
            r.setText(safe(lines[i]));
        }
    }

    private static void addHeaderLeftBlock(
            XWPFTableCell cell,
            String k1, String v1,
            String k2, String v2,
            String k3, String v3
    ) {
        clearCell(cell);

        // Each key and value pair becomes its own paragraph with two runs, so the label and the
        // dotted value can be styled separately.
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    private static void writeHeaderKV(XWPFTableCell cell, String key, String val) {
        // Does not clear the cell, so the caller must clear it once before the first pair or the
        // pairs would follow a blank paragraph.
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

    // Falls back to the ministry name as text when the logo image cannot be loaded
    private static void addHeaderLogo(XWPFTableCell cell) {
        // Clears the cell first so that the logo paragraph is the only content of the cell.
        clearCell(cell);

        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        // The stream is null when the resource is not on the classpath; try-with-resources closes
        // it once the picture has been embedded.
        try (InputStream is = ParentInvitationWord.class.getResourceAsStream(LOGO)) {
            if (is != null) {
                XWPFRun r = p.createRun();
                // 102 by 51 points, a 2:1 box, converted to EMUs at 12700 per point; 102 pt
                // becomes 1295400 EMU.
                r.addPicture(
                        is,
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

/**
 * Appends the letter body under the header in this order: title band, spacer, salutation, student
 * card, spacer, greeting, letter box, spacer, receipt box, signature row and note. Moving a block
 * of statements moves that element on the page.
 */
private static void addAttendanceParentInvitationBody(XWPFDocument doc, StudentTableView view) {

    // Local palette. RIGHT_ACC is both the title band fill and the accent border of the letter
    // box.
    final String CARD_LEFT  = "D6E0EA";
    final String RIGHT_ACC  = "1F4E79";
    final String CARD_FILL  = "FCFDFF";
    final String LETTER_FILL= "FBFDFF";
    final String RECEIVE_FILL = "FAFAFA";
    final String TABLE_BORDER = "E5EDF6";

    // Free paragraphs get BODY_MARGIN twips on both sides. The start side is set through
    // applyParagraphDirectionAndAlign and the left side by a later call, because that helper
    // resets the left indent to 0.
    final int BODY_MARGIN = 200;
    // A percentage of the text width: 88 becomes 4400 fiftieths in setTableWidthPct.
    final int BODY_TABLE_WIDTH = 88;

    // The view fields are already trimmed; safe here only covers a null view by yielding empty
    // strings.
    String studentNameText = safe(view == null ? "" : view.studentName);
    String safText = safe(view == null ? "" : view.safName);
    String faselText = safe(view == null ? "" : view.faselName);

    String violationDegreeText = safe(view == null ? "" : view.violationDegree);
    String violationText = safe(view == null ? "" : view.violationText);
    String proceduresText = safe(view == null ? "" : view.proceduresText);

    XWPFTable titleTable = doc.createTable(1, 1);
    setTableWidthPct(titleTable, 78);
    removeTableBorders(titleTable);
    // Any failure to centre the table is swallowed, and the table keeps its default alignment.
    try { titleTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}

    XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
    setCellShading(titleCell, RIGHT_ACC);
    // 180 twips of padding on all four sides gives the title band its height.
    setCellPadding(titleCell, 180);

    // setCellTextFlow reuses the cell's existing first paragraph, so no clearCell is needed before
    // it.
    setCellTextFlow(
            titleCell,
            "نقل الطالب/ة الى فصل آخر",
            true,
            14,
            "FFFFFF",
            FlowAlign.CENTER,
            0
    );

    // A spacer paragraph whose 200 twips of space after separates the title band from the
    // salutation.
    XWPFParagraph spacer1 = doc.createParagraph();
    tightenPara(spacer1);
    spacer1.setSpacingAfter(200);

    XWPFParagraph salutation = doc.createParagraph();
    applyParagraphDirectionAndAlign(salutation, FlowAlign.END, BODY_MARGIN);
    // Must come after applyParagraphDirectionAndAlign, which sets the left indent to 0.
    salutation.setIndentationLeft(BODY_MARGIN);
    salutation.setSpacingAfter(140);

    XWPFRun salutationRun = salutation.createRun();
    setRunFont(salutationRun, FONT, 13, false, TEXT);
    salutationRun.setText("المكرم ولي أمر الطالب/ة حفظه الله..");

    // Three cells. After applyTableDirection, cell 0 (the student name) appears at the right edge,
    // followed by the saf and fasel cells.
    XWPFTable studentCard = doc.createTable(1, 3);
    setTableWidthPct(studentCard, BODY_TABLE_WIDTH);
    try { studentCard.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
    setTableBorders(studentCard, CARD_LEFT);
    setTableFixedLayout(studentCard);

    // 58 + 30 + 12 = 100 percent, stored as 2900, 1500 and 600 fiftieths; fixed layout keeps these
    // widths.
    setColumnWidthPct(studentCard, 0, 58.0);
    setColumnWidthPct(studentCard, 1, 30.0);
    setColumnWidthPct(studentCard, 2, 12.0);

    XWPFTableRow studentRow = studentCard.getRow(0);
    // 520 twips of row height, with 220 twips of padding applied to each cell below.
    studentRow.setHeight(520);

    // Shading and padding go on every cell before any text is written.
    for (XWPFTableCell cell : studentRow.getTableCells()) {
        setCellShading(cell, CARD_FILL);
        setCellPadding(cell, 220);
    }

    // An empty student name gives an empty run. The saf and fasel values fall back to a default
    // word in StudentTableView, so they are never empty.
    setCellTextFlow(studentRow.getCell(0), studentNameText, false, 13, TEXT, FlowAlign.END, 0);
    setCellTextFlow(studentRow.getCell(1), safText, false, 13, TEXT, FlowAlign.END, 0);
    setCellTextFlow(studentRow.getCell(2), faselText, false, 13, TEXT, FlowAlign.END, 0);

    // Besides setting right-to-left columns, this centres each cell vertically; these cells were
    // already centred by setCellTextFlow.
    applyTableDirection(studentCard);

    XWPFParagraph spacer2 = doc.createParagraph();
    tightenPara(spacer2);
    spacer2.setSpacingAfter(140);

    XWPFParagraph greeting = doc.createParagraph();
    applyParagraphDirectionAndAlign(greeting, FlowAlign.END, BODY_MARGIN);
    greeting.setIndentationLeft(BODY_MARGIN);
    greeting.setSpacingAfter(140);

    XWPFRun greetingRun = greeting.createRun();
    setRunFont(greetingRun, FONT, 13, false, TEXT);
    greetingRun.setText("السلام عليكم ورحمة الله وبركاته");

    XWPFTable letterBox = doc.createTable(1, 1);
    setTableWidthPct(letterBox, BODY_TABLE_WIDTH);
    try { letterBox.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
    removeTableBorders(letterBox);

    XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
    setCellShading(letterCell, LETTER_FILL);
    setCellPadding(letterCell, 220);

    // A 3-point accent line (24 eighths of a point) on the cell's left edge. It lives in the cell
    // properties, so the clearCell that follows, which removes only paragraphs, keeps it.
    setCellLeftBorder(letterCell, RIGHT_ACC, 24);
    clearCell(letterCell);

    addBoxParagraph(
            letterCell,
            "نشعركم بأن ابنكم/ابنتكم ارتكب/ت مخالفة سلوكية من الدرجة: " + violationDegreeText,
            13, false, 120
    );

    addBoxParagraph(
            letterCell,
            "وهي: " + violationText,
            13, false, 120
    );

    addBoxParagraph(
            letterCell,
            "وقد تقررت الإجراءات التالية حياله/ها وفق ما ورد في قواعد السلوك والمواظبة:",
            13, false, 120
    );

    // \R matches any line-break sequence, including \r\n. An empty procedures string still yields
    // one empty element, so at least one paragraph is written.
    String[] procedureLines = proceduresText.split("\\R");
    for (int i = 0; i < procedureLines.length; i++) {
        // Only the last procedure line gets 120 twips after it; three lines get 0, 0 and 120, so
        // the list reads as one block before the closing sentence.
        addBoxParagraph(
                letterCell,
                safe(procedureLines[i]),
                13,
                false,
                i == procedureLines.length - 1 ? 120 : 0
        );
    }

    addBoxParagraph(
            letterCell,
            "لذا يرجى منكم المتابعة والتعاون مع المدرسة بما يسهم في انضباط السلوك.",
            13,
            false,
            0
    );

    // Sets right-to-left direction and centres the single cell vertically.
    applyTableDirection(letterBox);

    // An empty paragraph with no spacing sits between the letter box and the receipt box, so the
    // two tables stay apart in the document.
    XWPFParagraph receiveSpacerBefore = doc.createParagraph();
    tightenPara(receiveSpacerBefore);
    receiveSpacerBefore.setSpacingAfter(0);

    // A bordered, lightly filled box for the student's acknowledgement of receipt.
    XWPFTable receiveTable = doc.createTable(1, 1);
    setTableWidthPct(receiveTable, BODY_TABLE_WIDTH);
    try { receiveTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
    setTableBorders(receiveTable, TABLE_BORDER);

    XWPFTableCell receiveCell = receiveTable.getRow(0).getCell(0);
    setCellShading(receiveCell, RECEIVE_FILL);
    setCellPadding(receiveCell, 220);
    clearCell(receiveCell);

    // The three receipt paragraphs skip tightenPara, so any line spacing and spacing before come
    // from the document defaults.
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

    // Two equal columns of 2500 fiftieths each. After bidiVisual, cell 0 (the signature) renders
    // on the right and the stamp cell on the left.
    XWPFTable signTable = doc.createTable(1, 2);
    setTableWidthPct(signTable, BODY_TABLE_WIDTH);
    try { signTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
    removeTableBorders(signTable);
    setColumnWidthPct(signTable, 0, 50.0);
    setColumnWidthPct(signTable, 1, 50.0);

    XWPFTableRow signRow = signTable.getRow(0);
    // 760 twips of row height leaves room for a handwritten signature and a stamp.
    signRow.setHeight(760);

    XWPFTableCell sigCell = signRow.getCell(0);
    XWPFTableCell stampCell = signRow.getCell(1);

    setCellPadding(sigCell, 260);
    setCellPadding(stampCell, 260);

    // Both cells are cleared so that the spacer paragraphs added next are the first content in
    // each cell.
    clearCell(sigCell);
    clearCell(stampCell);

    // An empty leading paragraph in each cell pushes the text down one line and keeps the
    // signature and stamp text level.
    XWPFParagraph sigSpacer = sigCell.addParagraph();
    sigSpacer.setSpacingAfter(0);

    XWPFParagraph sig = sigCell.addParagraph();
    applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);

    XWPFRun sigRun = sig.createRun();
    setRunFont(sigRun, FONT, 13, false, TEXT);
    sigRun.setText("قائد/ة المدرسة:");
    // The break keeps the title, the name and the signature line in one paragraph, each on its own
    // line.
    sigRun.addBreak();

    XWPFRun sigRun2 = sig.createRun();
    setRunFont(sigRun2, FONT, 13, false, TEXT);
    // An empty or missing principal name gives a dotted placeholder; otherwise the label is
    // followed by the name. When view is null the condition is true, so view.principalName is
    // never read.
    sigRun2.setText(
            safe(view == null ? "" : view.principalName).isEmpty()
                    ? "الإسم: ........................................"
                    : "الإسم: " + safe(view.principalName)
    );
    sigRun2.addBreak();

    // setText appends another text element after the break in the same run, so this becomes the
    // third line.
    sigRun2.setText("التوقيع: .....................................");

    XWPFParagraph stampSpacer = stampCell.addParagraph();
    stampSpacer.setSpacingAfter(0);

    XWPFParagraph stamp = stampCell.addParagraph();
    // START maps to jc=right in applyParagraphDirectionAndAlign. The right indent of 300 twips,
    // set after that call, moves the word inward from that edge.
    applyParagraphDirectionAndAlign(stamp, FlowAlign.START, 0);
    stamp.setIndentationRight(300);
    XWPFRun stampRun = stamp.createRun();
    setRunFont(stampRun, FONT, 13, false, TEXT);
    stampRun.setText("الختم");

    // Sets only the column direction, so the cells keep their default vertical alignment instead
    // of being centred.
    applyTableDirectionOnly(signTable);

    XWPFParagraph note = doc.createParagraph();
    // With equal BODY_MARGIN indents on both sides, the centred note stays centred within the
    // narrowed text width.
    applyParagraphDirectionAndAlign(note, FlowAlign.CENTER, BODY_MARGIN);
    note.setIndentationLeft(BODY_MARGIN);
    note.setSpacingBefore(0);

    XWPFRun noteRun = note.createRun();
    // Bold 11 pt in a darker grey than TEXT sets the note apart from the letter text.
    setRunFont(noteRun, FONT, 11, true, "374151");
    noteRun.setText("ملاحظة: يسلم الطالب/ة الأصل وتحتفظ المدرسة بصورة منه بعد التوقيع.");
}

    /**
     * Writes one line of the letter box. The caller chooses the spacing after, which is how the
     * list and its surrounding sentences are grouped.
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
     * size is in eighths of a point. Any failure is ignored, which leaves the cell without the
     * accent border.
     */
    private static void setCellLeftBorder(XWPFTableCell cell, String hexColor, int size) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcBorders borders = tcPr.isSetTcBorders() ? tcPr.getTcBorders() : tcPr.addNewTcBorders();
            CTBorder left = borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft();
            left.setVal(STBorder.SINGLE);
            left.setSz(BigInteger.valueOf(size));
            left.setColor(hexColor);
        } catch (Throwable ignored) { }
    }

    // Replaces the cell's first paragraph content with a single styled run
    private static void setCellTextFlow(
            XWPFTableCell cell,
            String text,
            boolean bold,
            int size,
            String colorHex,
            FlowAlign align,
            int indentStartTwips
    ) {
        // Reuses the cell's first paragraph and removes its runs, so calling this again replaces
        // the text instead of adding to it.
        XWPFParagraph p = firstParagraph(cell);
        clearRuns(p);
        // tightenPara runs first because applyParagraphDirectionAndAlign then sets the start
        // indent; the other order would reset that indent to 0.
        tightenPara(p);
        applyParagraphDirectionAndAlign(p, align, indentStartTwips);

        // A single run carries the whole text, so the entire cell uses one font, size and colour.
        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, colorHex);
        r.setText(safe(text));

        setCellVerticalCenter(cell);
    }

    /**
     * The high-level setters cover Latin text. The raw properties below add the complex-script
     * size and bold, plus the RTL flag, that Arabic text uses.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        // A null colour leaves the run's colour unset, so it inherits from the style.
        if (color != null) r.setColor(color);

        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();

            // Reuses the first rFonts element when there is one; setting all four slots applies
            // the font to ASCII, high ANSI, complex-script and East Asian text.
            CTFonts fonts = pr.sizeOfRFontsArray() > 0 ? pr.getRFontsArray(0) : pr.addNewRFonts();
            fonts.setAscii(font);
            fonts.setHAnsi(font);
            fonts.setCs(font);
            fonts.setEastAsia(font);

            (pr.sizeOfSzArray() > 0 ? pr.getSzArray(0) : pr.addNewSz()).setVal(BigInteger.valueOf(size * 2L));
            // Complex-script size in half-points: 13 pt becomes 26.
            pr.addNewSzCs().setVal(BigInteger.valueOf(size * 2L));

            (pr.sizeOfBArray() > 0 ? pr.getBArray(0) : pr.addNewB()).setVal(bold ? "1" : "0");
            // Complex-script bold, written as "1" or "0" to match the bold flag.
            pr.addNewBCs().setVal(bold ? "1" : "0");

            // Marks the run as right-to-left. Any failure in this block is ignored, and the
            // high-level settings above stay in place.
            pr.addNewRtl().setVal("1");
        } catch (Throwable ignored) {}
    }

    // Marks the paragraph as right-to-left; in a bidi paragraph END is written as jc=left, START as jc=right
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        // A null paragraph is ignored.
        if (p == null) return;

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        // Sets bidi to "1" whether or not the element already existed, so the paragraph always
        // ends up right-to-left.
        if (!ppr.isSetBidi()) ppr.addNewBidi();
        ppr.getBidi().setVal("1");

        // In a right-to-left paragraph the start side is the right, so the start indent goes to
        // the right indent; negative values are clamped to 0. The left indent is zeroed, so
        // callers that want a left margin set it afterwards.
        p.setIndentationRight(Math.max(0, indentStartTwips));
        p.setIndentationLeft(0);

        // Writes the raw jc value and also calls setAlignment, so both paths agree on the final
        // alignment.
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

        // Marks the runs that already exist as RTL; runs created later get the flag from
        // setRunFont.
        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Zeroes spacing before and after, uses single line spacing and clears all indents; callers
     * then set any spacing or indent they want after this call.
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
     * Returns the cell's first paragraph, or adds one when the cell has none.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() != null && !cell.getParagraphs().isEmpty())
            return cell.getParagraphs().get(0);
        return cell.addParagraph();
    }

    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) return;
        // Removes from the last index down so that removing a run does not shift the indices still
        // to be visited.
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        // Removes from the end for the same reason. The cell is left with no paragraphs, so the
        // caller must add at least one.
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--)
            cell.removeParagraph(i);
    }

    // Width in fiftieths of a percent, as OOXML expects for PCT
    private static void setTableWidthPct(XWPFTable table, int pct) {
        // Gets or creates the table properties; the same pattern appears in each table helper.
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();

        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        // For example, 78 percent is stored as 3900.
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();

        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        // Fixed layout keeps the column widths from setColumnWidthPct instead of fitting columns
        // to their contents.
        layout.setType(STTblLayoutType.FIXED);
    }

    private static void setTableBorders(XWPFTable table, String hexColor) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();

        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        // All six edges are set, including the inside lines between rows and between columns.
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

    private static void removeTableBorders(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();

        CTTblBorders borders = pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        // NIL on all six edges hides every table border, inside lines included.
        setNilBorder(borders.isSetTop() ? borders.getTop() : borders.addNewTop());
        setNilBorder(borders.isSetBottom() ? borders.getBottom() : borders.addNewBottom());
        setNilBorder(borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft());
        setNilBorder(borders.isSetRight() ? borders.getRight() : borders.addNewRight());
        setNilBorder(borders.isSetInsideH() ? borders.getInsideH() : borders.addNewInsideH());
        setNilBorder(borders.isSetInsideV() ? borders.getInsideV() : borders.addNewInsideV());
    }

    private static void setNilBorder(CTBorder b) {
        b.setVal(STBorder.NIL);
        // NIL with a size of zero means no border is drawn.
        b.setSz(BigInteger.ZERO);
    }

    private static void setColumnWidthPct(XWPFTable table, int colIndex, double pct) {
        for (XWPFTableRow row : table.getRows()) {
            // Rows with fewer cells than colIndex + 1 are skipped instead of failing.
            if (row.getTableCells().size() <= colIndex) continue;

            XWPFTableCell cell = row.getCell(colIndex);
            CTTcPr tcPr = cell.getCTTc().isSetTcPr()
                    ? cell.getCTTc().getTcPr()
                    : cell.getCTTc().addNewTcPr();

            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.PCT);
            // Rounds to whole fiftieths: 35.0 becomes 1750 and 12.5 becomes 625.
            w.setW(BigInteger.valueOf(Math.round(pct * 50.0)));
        }
    }

    /**
     * Sets the same margin in twips (DXA) on all four sides of the cell. Any failure is ignored,
     * and the cell keeps its default padding.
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

    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr()
                ? cell.getCTTc().getTcPr()
                : cell.getCTTc().addNewTcPr();

        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        // The CLEAR pattern means no pattern is drawn over the fill, so the fill shows as a solid
        // background.
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    private static void setCellVerticalCenter(XWPFTableCell cell) {
        CTTcPr pr = cell.getCTTc().isSetTcPr()
                ? cell.getCTTc().getTcPr()
                : cell.getCTTc().addNewTcPr();

        if (!pr.isSetVAlign()) pr.addNewVAlign();
        // Written to the raw properties, so it works whether or not the high-level vertical
        // alignment was set earlier.
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    // Lays out the table columns right-to-left
    private static void applyTableDirectionOnly(XWPFTable t) {
        // A null table is ignored.
        if (t == null) return;

        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        // bidiVisual reverses the visual column order, so cell 0 renders at the right edge.
        if (!pr.isSetBidiVisual()) pr.addNewBidiVisual();
        pr.getBidiVisual().setVal("1");
    }

    /**
     * Adds vertical centring of every cell, through both the high-level API and the raw vAlign, on
     * top of the right-to-left direction.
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

    // Input is expected as "degree - text"
    private static String extractViolationDegree(String degreeViolation) {
        // Returns the trimmed part before the first " - ": "2 - absent" gives "2". Without a
        // separator the whole trimmed text is returned.
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(0, idx)) : text;
    }

    private static String extractViolationText(String degreeViolation) {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        // idx + 3 skips the three-character separator, so "2 - absent" gives "absent"; without a
        // separator the result is empty.
        return idx >= 0 ? safe(text.substring(idx + 3)) : "";
    }

    // Keeps only the procedure lines of the print text, dropping date, repeat and "degree - text" lines
    private static String extractProceduresText(String printText, String actionText) {
        String text = safe(printText);
        String action = safe(actionText);

        // Empty print text falls back to the trimmed action text.
        if (text.isEmpty()) return action;

        String[] lines = text.split("\\R");
        List<String> values = new ArrayList<>();
        for (String line : lines) {
            String v = safe(line);
            // Drops blank lines, lines that start with the date or repeat labels, and any line
            // containing " - ".
            if (v.isEmpty()) continue;
            if (v.startsWith("التاريخ:")) continue;
            if (v.startsWith("التكرار:")) continue;
            if (v.contains(" - ")) continue;
            values.add(v);
        }

        // If every line was dropped, the action text is used. Otherwise the kept lines are joined
        // with "\n", which the body splits again with \R.
        return values.isEmpty() ? action : String.join("\n", values);
    }

    private static String safe(String s) {
        // Turns null into an empty string and trims whitespace from both ends.
        return s == null ? "" : s.trim();
    }

    /**
     * A value that is blank after trimming becomes the fallback: "  " with a fallback of "X" gives
     * "X".
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * An immutable snapshot of the letter's text, normalised once in its constructor and then only
     * read by the layout methods.
     */
    private static final class StudentTableView {
        final String schoolName;
        final String studentName;
        final String safName;
        final String faselName;
        final String violationDegree;
        final String violationText;
        final String proceduresText;
        final String principalName;

        private StudentTableView(
                String schoolName,
                String studentName,
                String safName,
                String faselName,
                String degreeViolation,
                String actionText,
                String printText,
                String principalName
        ) {
            // School, saf and fasel names get default words when blank; the student and principal
            // names stay empty when blank.
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.studentName = emptyTo(studentName, "");
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            // The degree and the violation text both come from the same "degree - text" argument,
            // split at the first " - ".
            this.violationDegree = extractViolationDegree(degreeViolation);
            this.violationText = extractViolationText(degreeViolation);
            this.proceduresText = extractProceduresText(printText, actionText);
            this.principalName = safe(principalName);
        }
    }
    /**
     * Alignment relative to the text direction; applyParagraphDirectionAndAlign maps START to
     * right, END to left and CENTER to centre.
     */
    private enum FlowAlign {
        START,
        CENTER,
        END
    }
}
