/*
 * Builds a right-to-left A4 Word letter with Apache POI that tells a parent conduct marks were
 * deducted, and writes it to a given file. The public export method packs its inputs into a
 * StudentTableView, which trims and defaults them. It then sets the page geometry, appends a
 * three-column letterhead table with a rule under it, and appends the body: title band, student
 * card, letter box, acknowledgement box, signature and stamp table, and a closing note. Each
 * builder appends to the end of the document, so the order of the calls is the top-to-bottom
 * layout. Low-level helpers edit the underlying OOXML beans for widths, borders, padding, shading,
 * bidi direction and fonts, and create a property element only when it is absent.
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
 * Generates parent-side deduction invitation Word documents.
 */
public final class ParentDeductionWord {

    /**
     * setRunFont writes this family into all four script slots of a run, so Arabic
     * (complex-script) text uses it as well as Latin text.
     */
    private static final String FONT = "Cairo";
    /**
     * An absolute classpath path, resolved from the classpath root. When it cannot be loaded, the
     * letterhead shows a text label instead of the image.
     */
    private static final String LOGO = "/images/moe.png";

    /**
     * Hex RGB colors without a leading '#', the form that OOXML color and fill attributes take.
     */
    private static final String BORDER = "CBD5E1";
    private static final String HEADER_LINE_COLOR = "9CA3AF";
    private static final String TEXT = "111827";
    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";
    private static final String STRIPE_BG = "F3F6FA";

    /**
     * Sizes in points. setRunFont doubles them into the half-point units of w:sz, so 10 becomes
     * 20.
     */
    private static final int FONT_SIZE = 10;
    private static final int TABLE_FONT_SIZE = 10;
    private static final int CELL_PADDING = 70;
    private static final int HEADER_ROW_HEIGHT = 350;
    private static final int DATA_ROW_HEIGHT = 320;

    private ParentDeductionWord() {}

    public static void exportAttendanceParentInvitationWord(File outFile,
                                                            String schoolName,
                                                            String studentName,
                                                            String safName,
                                                            String faselName,
                                                            String hijriDate,
                                                            String dayName,
                                                            String degreeViolationText,
                                                            String repeatCount,
                                                            String actionText,
                                                            String bodyText,
                                                            String adminName,
                                                            String academicYear,
                                                            String deductedPoints,
                                                            String principalName) throws Exception {

        // Only the output file is checked here. Null text arguments become empty or default
        // strings inside StudentTableView.
        Objects.requireNonNull(outFile, "outFile is required");

        // Normalization happens once, here, so every builder below reads trimmed and defaulted
        // fields.
        StudentTableView view = new StudentTableView(
                schoolName,
                studentName,
                safName,
                faselName,
                degreeViolationText,
                actionText,
                bodyText,
                academicYear,
                deductedPoints,
                principalName
        );

        // The page is set up first, then the header, then the body, because each builder appends
        // to the body and the call order fixes the layout. Try-with-resources closes the output
        // stream before the document.
        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);

            addOfficialHeaderInBody(doc, view);
            addAttendanceParentInvitationBody(doc, view);

            // FileOutputStream creates or truncates outFile. An I/O failure propagates as the
            // declared Exception, and no partial-file cleanup is done here.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * Reuses existing section, margin and page-size elements where present, so it never adds a
     * duplicate.
     */
    private static void setupPage(XWPFDocument doc) {
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        // Margins are in twips: 720 is half an inch on each side, the header and footer sit 450
        // from the edge, and there is no gutter.
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        if (!sectPr.isSetPgSz()) {
            sectPr.addNewPgSz();
        }

        // 11906 x 16838 twips is the A4 sheet size in portrait.
        sectPr.getPgSz().setW(BigInteger.valueOf(11906));
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView view) {
        // A borderless table with a fixed layout, so the 35/30/35 percent column split holds
        // regardless of how long the content is.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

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

        // StudentTableView already defaults the school name, so this fallback only takes effect
        // when view is null.
        final String school = emptyTo(view == null ? "" : view.schoolName, "المدرسة");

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

        // bidiVisual lays the columns out right to left, which puts column 0 (cRight) on the right
        // edge and column 2 on the left.
        applyTableDirectionOnly(t);

        // An empty zero-spacing paragraph that carries a bottom border serves as the horizontal
        // rule between the letterhead and the body.
        XWPFParagraph line = doc.createParagraph();
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);

        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        // Border size is in eighths of a point, so 6 gives a 0.75 pt line, with 2 pt of space
        // between the line and the text.
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * The cell is cleared first, so no empty paragraph comes before the first line. Every line
     * gets 6 spacing after except the last, which gets 0 so the block ends flush; three lines get
     * 6, 6, 0.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            // tightenPara zeroes the spacing, so the spacing after must be set once it has run.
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
     * Key and value are separate runs in one paragraph, so they share a line and the same styling.
     * No space is inserted between them.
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
     * Embeds the PNG at 102 x 51 points, converted to EMU. A null stream (resource absent) and any
     * exception while reading or embedding both fall back to a bold text label, so the export
     * still completes.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);

        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = ParentInvitationWord.class.getResourceAsStream(LOGO)) {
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

    /**
     * Derives the display strings first, then appends the body blocks in page order. Empty degree,
     * violation and deduction values are replaced by dotted blanks so the printed form can be
     * filled in by hand.
     */
    private static void addAttendanceParentInvitationBody(XWPFDocument doc, StudentTableView view) {

        // BODY_MARGIN is an indent in twips used on both sides of free-standing paragraphs.
        // BODY_TABLE_WIDTH is the percentage width shared by the body tables so their edges line
        // up.
        final int BODY_MARGIN = 200;
        final int BODY_TABLE_WIDTH = 88;

        // The student's name is printed both in the card and in the acknowledgement line.
        String studentNameText = safe(view == null ? "" : view.studentName);
        String safText = safe(view == null ? "" : view.safName);
        String faselText = safe(view == null ? "" : view.faselName);

        // "X - Y" gives degree X and violation Y. With no " - ", the whole value becomes the
        // degree and the violation falls back to dots.
        String[] violationParts = splitDegreeViolation(view == null ? "" : view.degreeViolationText);
        String degreeText = emptyTo(violationParts[0], "........................................");
        String violationText = emptyTo(violationParts[1], "............................................................................................................................");

        // The order of preference is the explicit deductedPoints, then a number found in
        // actionText and bodyText, then a dotted blank. For example, an empty deductedPoints and
        // an actionText containing "حسم (3)" give "3".
        String deductionText = emptyTo(
                view == null ? "" : view.deductedPoints,
                emptyTo(extractDeductionText(
                        view == null ? "" : view.actionText,
                        view == null ? "" : view.bodyText
                ), "..............")
        );

        // العنوان الداخلي
        XWPFTable titleTable = doc.createTable(1, 1);
        // At 78 percent the title band is narrower than the 88-percent body tables. A Throwable
        // from the centering call is ignored, which leaves the default alignment.
        setTableWidthPct(titleTable, 78);
        removeTableBorders(titleTable);
        try { titleTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}

        XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
        setCellShading(titleCell, TABLE_HEADER_BG);
        setCellPadding(titleCell, 180);

        // setCellTextFlow reuses the cell's first paragraph instead of clearing the cell as the
        // letter and sign cells do.
        setCellTextFlow(titleCell, "إشعار بحسم درجات", true, 14, TABLE_HEADER_FG, FlowAlign.CENTER, 0);

        // Spacer paragraphs give vertical gaps and keep consecutive tables from being joined into
        // one table in Word.
        XWPFParagraph spacer1 = doc.createParagraph();
        tightenPara(spacer1);
        spacer1.setSpacingAfter(200);

        XWPFParagraph salutation = doc.createParagraph();
        // applyParagraphDirectionAndAlign sets the right indent and resets the left indent to 0,
        // so the left indent must be set after it, as here, or it would be lost.
        applyParagraphDirectionAndAlign(salutation, FlowAlign.END, BODY_MARGIN);
        salutation.setIndentationLeft(BODY_MARGIN);
        salutation.setSpacingAfter(140);
        XWPFRun salutationRun = salutation.createRun();
        setRunFont(salutationRun, FONT, 13, false, TEXT);
        salutationRun.setText("المكرم ولي أمر الطالب/ة حفظه الله..");

        // A one-row card holding the name, saf and fasel cells at 58/30/12 percent. The fixed
        // layout keeps those widths.
        XWPFTable studentCard = doc.createTable(1, 3);
        setTableWidthPct(studentCard, BODY_TABLE_WIDTH);
        try { studentCard.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        setTableBorders(studentCard, "D6E0EA");
        setTableFixedLayout(studentCard);
        setColumnWidthPct(studentCard, 0, 58);
        setColumnWidthPct(studentCard, 1, 30);
        setColumnWidthPct(studentCard, 2, 12);

        XWPFTableRow studentRow = studentCard.getRow(0);
        studentRow.setHeight(520);
        // Every cell gets the same pale fill and 200-twip padding before any text is written.
        for (XWPFTableCell cell : studentRow.getTableCells()) {
            setCellShading(cell, "FCFDFF");
            setCellPadding(cell, 200);
        }

        setCellTextFlow(studentRow.getCell(0), studentNameText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(1), safText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(2), faselText, false, 13, TEXT, FlowAlign.END, 0);
        // Sets bidiVisual so cell 0 (the name) appears on the right, and centers every cell
        // vertically again.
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

        // A single borderless cell whose left edge carries an accent border in the title color, 24
        // eighths of a point (3 pt) wide.
        XWPFTable letterBox = doc.createTable(1, 1);
        setTableWidthPct(letterBox, BODY_TABLE_WIDTH);
        try { letterBox.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(letterBox);

        XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
        setCellShading(letterCell, "FBFDFF");
        setCellPadding(letterCell, 200);
        setCellLeftBorder(letterCell, TABLE_HEADER_BG, 24);
        // Shading, padding and border are cell properties and survive this. Clearing drops the
        // cell's existing paragraphs, so the first sentence is the first line.
        clearCell(letterCell);

        // Each sentence is its own paragraph with 120 twips after it. The last has 0, so the cell
        // padding alone sets the bottom gap.
        addBoxParagraph(letterCell,
                "نشعركم بأن ابنكم/ابنتكم ارتكب/ت مخالفة سلوكية من الدرجة: " + degreeText,
                13, false, 120);

        addBoxParagraph(letterCell,
                "وهي: " + violationText,
                13, false, 120);

        // The runs of spaces after the number and date labels are blanks left to be filled in by
        // hand.
        addBoxParagraph(letterCell,
                "وبناءً على قرار لجنة التوجيه والإرشاد بالمدرسة رقم:                   وتاريخ:         /        /       14 هـ",
                13, false, 120);

        addBoxParagraph(letterCell,
                "فقد صدر بحق ابنكم/ابنتكم الإجراء المنصوص عليه في قواعد السلوك والمواظبة، وهو حسم: (" + deductionText + ") درجة من درجات السلوك في الفصل الدراسي:                  ",
                13, false, 120);

        addBoxParagraph(letterCell,
                "وسوف يعطى الطالب/ة فرصة لاسترجاع بعض الدرجات المفقودة.",
                13, false, 0);

        applyTableDirection(letterBox);

        XWPFParagraph receiveSpacer = doc.createParagraph();
        tightenPara(receiveSpacer);
        receiveSpacer.setSpacingAfter(140);

        // A bordered acknowledgement box. Its first line repeats the student name shown in the
        // card.
        XWPFTable receiveTable = doc.createTable(1, 1);
        setTableWidthPct(receiveTable, BODY_TABLE_WIDTH);
        try { receiveTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        setTableBorders(receiveTable, "E5EDF6");

        XWPFTableCell receiveCell = receiveTable.getRow(0).getCell(0);
        setCellShading(receiveCell, "FAFAFA");
        setCellPadding(receiveCell, 50);
        clearCell(receiveCell);

        XWPFParagraph receive1 = receiveCell.addParagraph();
        applyParagraphDirectionAndAlign(receive1, FlowAlign.END, 0);
        receive1.setSpacingAfter(0);
        XWPFRun receiveRun1 = receive1.createRun();
        setRunFont(receiveRun1, FONT, 12, false, TEXT);
        receiveRun1.setText("أقر أنا ولي امر الطالب/ة: " + studentNameText);

        XWPFParagraph receive2 = receiveCell.addParagraph();
        applyParagraphDirectionAndAlign(receive2, FlowAlign.END, 0);
        receive2.setSpacingAfter(0);
        XWPFRun receiveRun2 = receive2.createRun();
        setRunFont(receiveRun2, FONT, 12, false, TEXT);
        receiveRun2.setText("باستلام أصل الخطاب.");

        XWPFParagraph receive3 = receiveCell.addParagraph();
        applyParagraphDirectionAndAlign(receive3, FlowAlign.END, 0);
        receive3.setSpacingAfter(0);
        XWPFRun receiveRun3 = receive3.createRun();
        setRunFont(receiveRun3, FONT, 12, false, TEXT);
        receiveRun3.setText("التوقيع:...........................");

        // التوقيع والختم
        XWPFTable signTable = doc.createTable(1, 2);
        setTableWidthPct(signTable, BODY_TABLE_WIDTH);
        try { signTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(signTable);

        // Two equal halves: the signature block goes in cell 0 and the stamp label in cell 1.
        // bidiVisual, applied at the end, places cell 0 on the right.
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

        // An empty first paragraph in each cell pushes its content down one line. The stamp cell
        // does the same, so both texts start at the same height.
        XWPFParagraph sigSpacer = sigCell.addParagraph();
        sigSpacer.setSpacingAfter(0);

        XWPFParagraph sig = sigCell.addParagraph();
        applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);
        XWPFRun sigRun = sig.createRun();
        setRunFont(sigRun, FONT, 13, false, TEXT);
        sigRun.setText("قائد/ة المدرسة:");
        sigRun.addBreak();
        XWPFRun sigRun2 = sig.createRun();
        setRunFont(sigRun2, FONT, 13, false, TEXT);
        // The view null check protects the later view.principalName read: when view is null, safe
        // yields "", and the dotted placeholder branch is taken.
        sigRun2.setText(safe(view == null ? "" : view.principalName).isEmpty()
                ? "الإسم: ........................................"
                : "الإسم: " + safe(view.principalName));
        // A second setText on the same run adds text after the break, so the name line and the
        // signature line share sigRun2.
        sigRun2.addBreak();
        sigRun2.setText("التوقيع: .....................................");

        // كلمة "الختم" مستقلة في سطر
        XWPFParagraph stampSpacer = stampCell.addParagraph();
        stampSpacer.setSpacingAfter(0);

        XWPFParagraph stamp = stampCell.addParagraph();
        // START is written as right justification. The 300-twip right indent is set after the
        // call, because the call would otherwise reset it.
        applyParagraphDirectionAndAlign(stamp, FlowAlign.START, 0);
        stamp.setIndentationRight(300);
        XWPFRun stampRun = stamp.createRun();
        setRunFont(stampRun, FONT, 13, false, TEXT);
        stampRun.setText("الختم");
        applyTableDirectionOnly(signTable);

        // A centered closing note in gray bold 11 pt, with the body margin as its indent on both
        // sides.
        XWPFParagraph note = doc.createParagraph();
        applyParagraphDirectionAndAlign(note, FlowAlign.CENTER, BODY_MARGIN);
        note.setIndentationLeft(BODY_MARGIN);
        note.setSpacingBefore(0);
        XWPFRun noteRun = note.createRun();
        setRunFont(noteRun, FONT, 11, true, "374151");
        noteRun.setText("ملاحظة: يسلم الأصل لولي الأمر، ويحتفظ بصورة منه في المدرسة بعد التوقيع.");
    }

    /**
     * tightenPara runs after applyParagraphDirectionAndAlign and zeroes the indents, which is
     * harmless here because the indent passed is 0. The spacing after is set last so the
     * tightening does not erase it.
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
     * Any Throwable is ignored, so a failure leaves the cell without the accent border instead of
     * stopping the export.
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
     * Returns two trimmed elements in every case. Only the first " - " splits the value, so "A - B
     * - C" gives "A" and "B - C".
     */
    private static String[] splitDegreeViolation(String value) {
        String text = safe(value);
        if (text.isEmpty()) return new String[]{"", ""};
        int idx = text.indexOf(" - ");
        if (idx >= 0) {
            return new String[]{safe(text.substring(0, idx)), safe(text.substring(idx + 3))};
        }
        return new String[]{text, ""};
    }

    /**
     * Joins the non-empty values with leading spaces, then tries two patterns in order. The first
     * matches the keyword حسم, an optional ASCII or full-width colon, an optional parenthesis,
     * then digits, either ASCII or Arabic-Indic. The second takes the first number followed by
     * درجة or درجات. Returns the first captured digits as written, without converting Arabic-Indic
     * digits, or "" when neither pattern matches.
     */
    private static String extractDeductionText(String... values) {
        StringBuilder all = new StringBuilder();
        if (values != null) {
            for (String value : values) {
                if (!safe(value).isEmpty()) all.append(' ').append(safe(value));
            }
        }
        String text = all.toString();
        Matcher m = Pattern.compile("حسم\\s*[:：]?\\s*\\(?\\s*([0-9٠-٩]+)").matcher(text);
        if (m.find()) return safe(m.group(1));
        m = Pattern.compile("([0-9٠-٩]+)\\s*(?:درجة|درجات)").matcher(text);
        if (m.find()) return safe(m.group(1));
        return "";
    }

    /**
     * Rewrites the first paragraph (created if the cell has none) as one styled run and leaves any
     * other paragraphs in the cell untouched. Tightening comes before applying the direction so
     * the start indent survives, and the cell is then centered vertically.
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
     * Alignment relative to the right-to-left flow. applyParagraphDirectionAndAlign maps START to
     * right justification, END to left, and CENTER to center.
     */
    private enum FlowAlign { START, CENTER, END }

    /**
     * The high-level setters run first, then the raw run properties. Size and bold are mirrored
     * into their complex-script twins because Arabic text reads those, and rtl marks the run. A
     * null color leaves the color unset. Any Throwable in the raw part is ignored, which keeps the
     * high-level settings.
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
        } catch (Throwable ignored) { }
    }

    /**
     * A null paragraph is a no-op. A negative indent is clamped to 0 and written as the right
     * indent, and the left indent is reset. Justification is written both in the raw jc and
     * through setAlignment. rtl is added only to runs that exist now; runs created later get it
     * from setRunFont.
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
     * Zero spacing, single line spacing and zero indents. Callers set any nonzero spacing or
     * indent after this, or it would be overwritten.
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

    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) return cell.addParagraph();
        return cell.getParagraphs().get(0);
    }

    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) return;
        // Removes from the last index down, so each removal leaves the indexes still to be visited
        // unchanged.
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    /**
     * OOXML percentage widths are in fiftieths of a percent, so 100 becomes 5000 and 88 becomes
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
     * With a fixed layout, Word takes the column widths from the stored widths instead of fitting
     * them to the cell content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();

        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * All six borders, including the inside horizontal and vertical lines, become single 1 pt
     * lines (8 eighths) in one color.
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

    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets all six borders to NIL with size 0, so no outer or inner lines are drawn.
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
     * Sets the width of column colIndex on every row and skips rows too short to have that column.
     * Widths are in fiftieths of a percent: 35 gives 1750 and 12 gives 600.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, double pct) {
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex) continue;

            XWPFTableCell cell = row.getCell(colIndex);
            CTTcPr tcPr = cell.getCTTc().isSetTcPr()
                    ? cell.getCTTc().getTcPr()
                    : cell.getCTTc().addNewTcPr();

            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.PCT);
            w.setW(BigInteger.valueOf(Math.round(pct * 50.0)));
        }
    }

    /**
     * Applies the same padding in twips (DXA) to all four sides. Any Throwable is ignored, which
     * leaves the default padding.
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

    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr()
                ? cell.getCTTc().getTcPr()
                : cell.getCTTc().addNewTcPr();

        // The CLEAR pattern with a fill color produces a solid background in that color.
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    private static void setCellVerticalCenter(XWPFTableCell cell) {
        CTTcPr pr = cell.getCTTc().isSetTcPr()
                ? cell.getCTTc().getTcPr()
                : cell.getCTTc().addNewTcPr();

        if (!pr.isSetVAlign()) pr.addNewVAlign();
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    /**
     * A null table is a no-op. This sets only table-level visual bidi and leaves the cell
     * alignment as it is.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (!pr.isSetBidiVisual()) pr.addNewBidiVisual();
        pr.getBidiVisual().setVal("1");
    }

    /**
     * Adds vertical centering to every cell, both through the high-level setter and in the raw
     * vAlign.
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
     * Every string that reaches a run passes through this: null becomes "" and surrounding
     * whitespace is trimmed.
     */
    private static String safe(String s) { return s == null ? "" : s.trim(); }

    /**
     * A whitespace-only input counts as empty. The fallback is returned as given, without
     * trimming.
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * An immutable holder for normalized inputs, built only by the export method.
     */
    private static final class StudentTableView {
        final String schoolName;
        final String studentName;
        final String safName;
        final String faselName;
        final String degreeViolationText;
        final String actionText;
        final String bodyText;
        final String academicYear;
        final String deductedPoints;
        final String principalName;

        private StudentTableView(String schoolName, String studentName, String safName, String faselName,
                                 String degreeViolationText, String actionText, String bodyText, String academicYear,
                                 String deductedPoints, String principalName) {
            // School, saf and fasel get default labels when blank. The other fields are only
            // trimmed, with null becoming "".
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.studentName = emptyTo(studentName, "");
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            this.degreeViolationText = safe(degreeViolationText);
            this.actionText = safe(actionText);
            this.bodyText = safe(bodyText);
            this.academicYear = safe(academicYear);
            this.deductedPoints = safe(deductedPoints);
            this.principalName = safe(principalName);
        }
    }
}
