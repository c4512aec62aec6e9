/*
 * Builds a one-page A4 portrait Word notice, right-to-left and in Arabic, from plain strings and
 * writes it to a file. The public export method first packs its inputs into a StudentTableView,
 * which trims them, fills defaults and splits the combined violation string and the procedures
 * text. It then sets up the page, appends the header table and rule, and appends the body parts.
 * Elements are appended to the document in call order, so the header must be built before the
 * body. The helpers write OOXML properties directly next to the POI setters, so fonts, sizes, bold
 * and direction also apply to complex-script text.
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
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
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
 * إشعار ولي أمر / خطاب استدعاء ولي الأمر (Word - ملف واحد)
 *
 * يبني:
 *  - هيدر رسمي (في الـ Body) مع جدول 3 خلايا + خط سفلي لإعطاء طابع رسمي
 *  - جدول لبيانات الطالب ثم بوكس نص الخطاب وجدول الاستلام والتوقيع
 */
public final class ParentNoticeWord {

    private ParentNoticeWord() {}

    private static final String FONT      = "Cairo";
    /**
     * Absolute classpath path (leading slash) to the logo; if it cannot be read, a bold text label
     * is shown in its place.
     */
    private static final String LOGO      = "/images/moe.png";

    private static final String BORDER    = "CBD5E1";
    private static final String HEADER_LINE_COLOR = "9CA3AF";
    private static final String TEXT      = "111827";
    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";
    private static final String STRIPE_BG = "F3F6FA";

    /**
     * Point sizes; setRunFont doubles them into the half-point units Word stores, so 10 becomes
     * 20.
     */
    private static final int FONT_SIZE = 10;
    private static final int TABLE_FONT_SIZE = 10;
    private static final int CELL_PADDING = 70;
    private static final int HEADER_ROW_HEIGHT = 350;
    private static final int DATA_ROW_HEIGHT = 320;

    /**
     * Some parameters are accepted but never read here; the ones that are used pass through
     * StudentTableView, so nulls and blanks become defaults and are not failures. Only a null
     * outFile fails.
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
        // Checked before any document work, so a null target fails at once instead of after the
        // whole layout is built.
        Objects.requireNonNull(outFile, "outFile is required");

        // From here on, every text value comes from this normalized view, already trimmed and with
        // defaults in place.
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

        // try-with-resources closes the in-memory document even when building or writing throws;
        // the exception still reaches the caller.
        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);

            // الهيدر داخل Body
            addOfficialHeaderInBody(doc, view);

            // جسم الإشعار (خطاب)
            addAttendanceParentInvitationBody(doc, view);

            // The file is opened only after the whole layout exists, so a failure while building
            // leaves no half-written output from this call.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    // =========================================================
    // Page Setup (A4 عمودي + الهوامش)
    // =========================================================
    private static void setupPage(XWPFDocument doc) {
        // Reuses the body's section properties if they exist, otherwise creates them, so calling
        // this twice gives the same result. Margins are in twips (1440 per inch): 720 is half an
        // inch on every side.
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));

        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        // 11906 x 16838 twips is the A4 sheet (210 x 297 mm); orientation is set explicitly rather
        // than left to the default.
        if (!sectPr.isSetPgSz()) sectPr.addNewPgSz();
        sectPr.getPgSz().setW(BigInteger.valueOf(11906));
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    // =========================================================
    // Header
    // =========================================================
    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView view) {
        // Three-cell, borderless, fixed-layout row: 35 / 30 / 35 percent, with the logo in the
        // middle. Fixed layout keeps these widths instead of letting cell content resize the
        // columns.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        setColumnWidthPct(t, 0, 35);
        setColumnWidthPct(t, 1, 30);
        setColumnWidthPct(t, 2, 35);

        XWPFTableRow row = t.getRow(0);
        row.setHeight(420);

        // Cell 0 is called right and cell 2 left because applyTableDirectionOnly later sets
        // bidiVisual, which lays the columns out from right to left.
        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo  = row.getCell(1);
        XWPFTableCell cLeft  = row.getCell(2);

        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);
        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // A blank school name falls back to the word for school, so the third line of the
        // right-hand block is never empty.
        String school = emptyTo(view == null ? "" : view.schoolName, "المدرسة");

        addHeaderRightBlock(
                cRight,
                "المملكة العربية السعودية",
                "وزارة التعليم",
                school
        );

        addHeaderLogo(cLogo);

        addHeaderLeftBlock(
                cLeft,
                "الرقم:", "...........",
                "التاريخ:", "...........",
                "المرفقات:", "..........."
        );

        applyTableDirectionOnly(t);

        // Empty paragraph whose bottom border draws the rule under the header. Border size is in
        // eighths of a point, so 6 gives a 0.75 pt line, sitting 2 points below the text. It also
        // keeps the header table apart from the title table that follows.
        XWPFParagraph line = doc.createParagraph();
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);

        CTP ctp = line.getCTP();
        CTPPr ppr = ctp.isSetPPr() ? ctp.getPPr() : ctp.addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * Writes each string as its own paragraph. Every line except the last gets 6 points of space
     * after it, so the block ends flush with the cell bottom.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        clearCell(cell);

        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            // With three lines, indices 0 and 1 get 6 and index 2 gets 0.
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            setRunFont(r, FONT, FONT_SIZE, false, TEXT);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * Three key/value lines; the values here are dotted blanks meant to be filled in by hand.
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
     * Key and value are separate runs with the same style in one paragraph, so the value follows
     * straight after the key on the same line.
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
     * Reads the logo through the class loader and embeds it at 102 x 51 points, which Units
     * converts to EMU. When the resource is missing or reading it throws, the same bold ministry
     * label is written instead, so the cell is never left empty.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);

        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = ParentInvitationWord.class.getResourceAsStream(LOGO)) {
            if (is != null) {
                XWPFRun r = p.createRun();
                r.addPicture(is, Document.PICTURE_TYPE_PNG, "moe.png", Units.toEMU(102.0), Units.toEMU(51.0));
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
    // Main body
    // =========================================================
    private static void addAttendanceParentInvitationBody(XWPFDocument doc, StudentTableView view) {
        // Appends the body in page order: title bar, salutation, student card, greeting, letter
        // box, receipt box, signature/stamp row, and a closing note. Spacer paragraphs between the
        // tables keep them from running into one table.
        final int BODY_MARGIN = 200;
        final int BODY_TABLE_WIDTH = 88;

        final String studentNameText = safe(view == null ? "" : view.studentName);
        final String safText = safe(view == null ? "" : view.safName);
        final String faselText = safe(view == null ? "" : view.faselName);
        final String violationDegreeText = safe(view == null ? "" : view.violationDegree);
        final String violationText = safe(view == null ? "" : view.violationText);
        final String proceduresText = safe(view == null ? "" : view.proceduresText);

        // The title is a one-cell table, 78 percent wide, because cell shading and padding give a
        // filled bar that a plain paragraph cannot.
        XWPFTable titleTable = doc.createTable(1, 1);
        setTableWidthPct(titleTable, 78);
        removeTableBorders(titleTable);
        // Any failure while centring is swallowed, and the table keeps its default alignment.
        try { titleTable.setTableAlignment(org.apache.poi.xwpf.usermodel.TableRowAlign.CENTER); } catch (Throwable ex) {}

        XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
        setCellShading(titleCell, "1F4E79");
        setCellPadding(titleCell, 180);
        setCellTextFlow(titleCell, "إشعار ولي أمر الطالب/ة", true, 14, "FFFFFF", FlowAlign.CENTER, 0);

        XWPFParagraph spacer1 = doc.createParagraph();
        tightenPara(spacer1);
        spacer1.setSpacingAfter(200);

        XWPFParagraph salutation = doc.createParagraph();
        // The indent is applied to both sides: on the start side by the helper, which sets the
        // right indent to 200 twips, and then on the left here, because the helper resets the left
        // indent to 0.
        applyParagraphDirectionAndAlign(salutation, FlowAlign.END, BODY_MARGIN);
        salutation.setIndentationLeft(BODY_MARGIN);
        salutation.setSpacingAfter(140);
        XWPFRun salutationRun = salutation.createRun();
        setRunFont(salutationRun, FONT, 13, false, TEXT);
        salutationRun.setText("المكرم ولي أمر الطالب/ة:");

        // Name, class and section in one row: 58 / 30 / 12 percent of an 88 percent wide table.
        // Blank class or section values show the default word for "all" set in StudentTableView.
        XWPFTable studentCard = doc.createTable(1, 3);
        setTableWidthPct(studentCard, BODY_TABLE_WIDTH);
        try { studentCard.setTableAlignment(org.apache.poi.xwpf.usermodel.TableRowAlign.CENTER); } catch (Throwable ex) {}
        setTableBorders(studentCard, "D6E0EA");
        setTableFixedLayout(studentCard);
        setColumnWidthPct(studentCard, 0, 58);
        setColumnWidthPct(studentCard, 1, 30);
        setColumnWidthPct(studentCard, 2, 12);

        XWPFTableRow studentRow = studentCard.getRow(0);
        studentRow.setHeight(520);

        // Every cell gets the same near-white fill and 200-twip padding before the text is set.
        for (XWPFTableCell cell : studentRow.getTableCells()) {
            setCellShading(cell, "FCFDFF");
            setCellPadding(cell, 200);
        }

        setCellTextFlow(studentRow.getCell(0), studentNameText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(1), safText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(2), faselText, false, 13, TEXT, FlowAlign.END, 0);
        // Called after the text is set: it adds bidiVisual and also centres every cell vertically.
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
        try { letterBox.setTableAlignment(org.apache.poi.xwpf.usermodel.TableRowAlign.CENTER); } catch (Throwable ex) {}
        removeTableBorders(letterBox);

        XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
        setCellShading(letterCell, "FBFDFF");
        setCellPadding(letterCell, 200);
        // Thick accent bar on one edge of the box: size 24 in eighths of a point is 3 pt. The
        // table's own borders are removed just above, so this is the only visible edge.
        setCellLeftBorder(letterCell, "1F4E79", 24);
        // Removes the cell's existing paragraphs, so the first added line is not preceded by an
        // empty one.
        clearCell(letterCell);

        addBoxParagraph(letterCell, "نشعركم بأن ابنكم/ابنتكم ارتكب/ت مخالفة سلوكية من الدرجة: " + violationDegreeText, 13, false, 120);
        addBoxParagraph(letterCell, "وهي: " + violationText, 13, false, 120);
        addBoxParagraph(letterCell, "وقد تقررت الإجراءات التالية حياله/ها وفق ما ورد في قواعد السلوك والمواظبة:", 13, false, 120);

        // One paragraph per line of the procedures text; only the last gets 120 twips after it.
        // Example: "A\nB" gives two paragraphs spaced 0 and then 120. An empty text splits into a
        // single empty string, so one empty paragraph is still written.
        String[] procedureLines = proceduresText.split("\\R");
        for (int i = 0; i < procedureLines.length; i++) {
            addBoxParagraph(letterCell, safe(procedureLines[i]), 13, false, i == procedureLines.length - 1 ? 120 : 0);
        }

        addBoxParagraph(letterCell, "لذا يرجى منكم المتابعة والتعاون مع المدرسة بما يسهم في انضباط السلوك.", 13, false, 0);
        applyTableDirection(letterBox);

        XWPFParagraph receiveSpacer = doc.createParagraph();
        tightenPara(receiveSpacer);
        receiveSpacer.setSpacingAfter(140);

        // Receipt acknowledgement box: three stacked lines with no spacing, with the student's
        // name in the first.
        XWPFTable receiveTable = doc.createTable(1, 1);
        setTableWidthPct(receiveTable, BODY_TABLE_WIDTH);
        try { receiveTable.setTableAlignment(org.apache.poi.xwpf.usermodel.TableRowAlign.CENTER); } catch (Throwable ex) {}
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

        // Two equal halves. In the first cell the principal's name and signature line are aligned
        // with FlowAlign.END. In the second cell the stamp label is aligned with FlowAlign.START
        // and pulled in 300 twips on the right.
        XWPFTable signTable = doc.createTable(1, 2);
        setTableWidthPct(signTable, BODY_TABLE_WIDTH);
        try { signTable.setTableAlignment(org.apache.poi.xwpf.usermodel.TableRowAlign.CENTER); } catch (Throwable ex) {}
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

        // Empty first paragraph in each cell pushes the text down by one line, under the row's
        // 760-twip height.
        XWPFParagraph sigSpacer = sigCell.addParagraph();
        sigSpacer.setSpacingAfter(0);

        XWPFParagraph sig = sigCell.addParagraph();
        applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);
        XWPFRun sigRun = sig.createRun();
        setRunFont(sigRun, FONT, 13, false, TEXT);
        sigRun.setText("قائد/ة المدرسة:");
        // addBreak followed by another setText on the same run puts the next text on a new line
        // inside one paragraph.
        sigRun.addBreak();

        XWPFRun sigRun2 = sig.createRun();
        setRunFont(sigRun2, FONT, 13, false, TEXT);
        // With no principal name, a dotted blank is printed for it; otherwise the trimmed name
        // follows the label.
        sigRun2.setText(safe(view == null ? "" : view.principalName).isEmpty()
                ? "الإسم: ........................................"
                : "الإسم: " + safe(view.principalName));
        sigRun2.addBreak();
        sigRun2.setText("التوقيع: .....................................");

        XWPFParagraph stampSpacer = stampCell.addParagraph();
        stampSpacer.setSpacingAfter(0);

        XWPFParagraph stamp = stampCell.addParagraph();
        applyParagraphDirectionAndAlign(stamp, FlowAlign.START, 0);
        stamp.setIndentationRight(300);

        XWPFRun stampRun = stamp.createRun();
        setRunFont(stampRun, FONT, 13, false, TEXT);
        stampRun.setText("الختم");
        applyTableDirectionOnly(signTable);

        // Bold grey note centred under the signatures; it uses the same 200-twip indent on both
        // sides as the other body paragraphs.
        XWPFParagraph note = doc.createParagraph();
        applyParagraphDirectionAndAlign(note, FlowAlign.CENTER, BODY_MARGIN);
        note.setIndentationLeft(BODY_MARGIN);
        note.setSpacingBefore(0);

        XWPFRun noteRun = note.createRun();
        setRunFont(noteRun, FONT, 11, true, "374151");
        noteRun.setText("ملاحظة: يسلم الطالب/ة الأصل وتحتفظ المدرسة بصورة منه بعد التوقيع.");
    }

    /**
     * Applies direction and alignment first and then calls tightenPara, which zeroes the indents.
     * This is harmless only because the indent passed here is 0. spacingAfter is set last so it
     * overrides the zero from tightenPara.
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
     * Creates each missing level (tcPr, tcBorders, left) on demand; any failure is swallowed, and
     * the cell is left without the bar.
     */
    private static void setCellLeftBorder(XWPFTableCell cell, String hexColor, int size) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcBorders borders = tcPr.isSetTcBorders() ? tcPr.getTcBorders() : tcPr.addNewTcBorders();
            CTBorder left = borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft();
            left.setVal(STBorder.SINGLE);
            left.setSz(BigInteger.valueOf(size));
            left.setColor(hexColor);
        } catch (Throwable ignore) {}
    }

    // =========================================================
    // Cell flow helper (jc + bidi)
    // =========================================================
    private static void setCellTextFlow(
            XWPFTableCell cell,
            String txt,
            boolean bold,
            int size,
            String color,
            FlowAlign align,
            int rightIndentTwips
    ) {
        // Reuses the cell's first paragraph and drops its runs, rather than adding a paragraph, so
        // the cell ends up with a single styled run. tightenPara runs before the direction call
        // because it zeroes the indents; in the reverse order, rightIndentTwips would be wiped
        // out.
        XWPFParagraph p = firstParagraph(cell);
        clearRuns(p);
        tightenPara(p);
        applyParagraphDirectionAndAlign(p, align, rightIndentTwips);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, color);
        r.setText(safe(txt));
        setCellVerticalCenter(cell);
    }

    // =========================================================
    // Font + direction forcing (XML-level)
    // =========================================================
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        // The POI setters are followed by XML edits because they do not cover everything here.
        // rFonts is set for all four script slots, so Arabic (complex script) text also uses the
        // font. The complex-script size and bold copies (szCs, bCs) are added, and the run is
        // marked rtl. Any failure in the XML part is swallowed, and only the POI setters take
        // effect.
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

            (pr.sizeOfSzArray() > 0 ? pr.getSzArray(0) : pr.addNewSz()).setVal(BigInteger.valueOf((long) size * 2));
            pr.addNewSzCs().setVal(BigInteger.valueOf((long) size * 2));

            (pr.sizeOfBArray() > 0 ? pr.getBArray(0) : pr.addNewB()).setVal(bold ? "1" : "0");
            pr.addNewBCs().setVal(bold ? "1" : "0");

            pr.addNewRtl().setVal("1");
        } catch (Throwable ignore) {}
    }

    /**
     * Sets paragraph bidi, then the indent on the right side only, then justification. END maps to
     * LEFT and START to RIGHT in both the XML jc and the POI setter, and CENTER to CENTER. Runs
     * that exist at this point are marked rtl; runs added later get rtl from setRunFont. A
     * negative indent is clamped to 0.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;

        CTP ctp = p.getCTP();
        CTPPr ppr = ctp.isSetPPr() ? ctp.getPPr() : ctp.addNewPPr();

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
     * Zeroes spacing and all indents and sets single line spacing. Anything set earlier is lost,
     * so callers set their own spacing or indent after this call.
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
     * Returns the existing first paragraph, or adds one when the cell has none, so the caller
     * always gets a paragraph.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) {
            return cell.addParagraph();
        }
        return cell.getParagraphs().get(0);
    }

    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) return;
        // Removes from the end so the indices still to be removed do not shift.
        for (int i = p.getRuns().size() - 1; i >= 0; i--) {
            p.removeRun(i);
        }
    }

    /**
     * Removes every paragraph, going backwards for the same index reason. The cell is left empty
     * until the caller adds paragraphs.
     */
    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) {
            cell.removeParagraph(i);
        }
    }

    // =========================================================
    // XML table helpers
    // =========================================================
    private static void setTableWidthPct(XWPFTable table, int pct) {
        // OOXML percentage widths are in fiftieths of a percent, so 88 is written as 4400 and 100
        // as 5000.
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf((long) pct * 50));
    }

    /**
     * Fixed layout makes Word use the set column widths instead of sizing the columns to their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Sets all six table borders (outer edges plus inside horizontal and vertical lines) to one
     * colour, through setBorder.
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
     * Single line, size 8 in eighths of a point, which is 1 pt.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets every border to NIL rather than deleting it, so no border from a table style or default
     * shows through.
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
     * Writes the width on the given cell of every row. Rows with too few cells are skipped instead
     * of failing. 35 percent becomes 1750; fractional percents are rounded.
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
     * The same padding, in DXA (twips), on all four sides. Any failure is swallowed, and the cell
     * keeps its default margins.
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
        } catch (Throwable ignore) {}
    }

    /**
     * A CLEAR pattern leaves just the fill colour, with no pattern drawn over it.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * Writes vAlign in the XML directly; applyTableDirection also calls the POI setter for the
     * same cells.
     */
    private static void setCellVerticalCenter(XWPFTableCell cell) {
        CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        if (!pr.isSetVAlign()) pr.addNewVAlign();
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    // =========================================================
    // Table direction helpers (Bidi + vertical centering)
    // =========================================================
    private static void applyTableDirectionOnly(XWPFTable t) {
        // Only sets bidiVisual on the table, which makes the columns run right to left. The cells'
        // vertical alignment is left unchanged, unlike applyTableDirection.
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (!pr.isSetBidiVisual()) pr.addNewBidiVisual();
        pr.getBidiVisual().setVal("1");
    }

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

    // =========================================================
    // Helpers / ViewModel
    // =========================================================
    private static String extractViolationDegree(String degreeViolation) {
        // Takes the part before the first " - ". Example: "2 - Late" gives "2"; without the
        // separator the whole trimmed string is returned.
        String s = safe(degreeViolation);
        int idx = s.indexOf(" - ");
        return idx >= 0 ? safe(s.substring(0, idx)) : s;
    }

    /**
     * Takes the part after the first " - ", skipping its 3 characters. "2 - Late" gives "Late";
     * without the separator it returns an empty string.
     */
    private static String extractViolationText(String degreeViolation) {
        String s = safe(degreeViolation);
        int idx = s.indexOf(" - ");
        return idx >= 0 ? safe(s.substring(idx + 3)) : "";
    }

    /**
     * Keeps the non-blank lines of printText that are not date or repeat-count labels and do not
     * contain " - ", joined with newlines. Example: the lines date label, "Warn", "2 - Late" leave
     * just "Warn". If printText is blank, or every line is filtered out, the trimmed actionText is
     * used.
     */
    private static String extractProceduresText(String printText, String actionText) {
        String s = safe(printText);
        String a = safe(actionText);
        if (s.isEmpty()) return a;

        String[] lines = s.split("\\R");
        List<String> values = new ArrayList<>();
        for (String line : lines) {
            String v = safe(line);
            if (v.isEmpty()) continue;
            if (v.startsWith("التاريخ:")) continue;
            if (v.startsWith("التكرار:")) continue;
            if (v.contains(" - ")) continue;
            values.add(v);
        }

        return values.isEmpty() ? a : String.join("\n", values);
    }

    /**
     * Turns null into an empty string and trims, so callers can use isEmpty and concatenation
     * without null checks.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * The fallback is returned as given, without trimming.
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * Logical positions passed to applyParagraphDirectionAndAlign, which maps them to the actual
     * jc values.
     */
    private enum FlowAlign { START, CENTER, END }

    /**
     * Immutable, normalized inputs for one export; each field is trimmed and never null.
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

        /**
         * The single raw degreeViolation string is split into the degree and violation fields, and
         * printText and actionText are combined into proceduresText.
         */
        private StudentTableView(String schoolName, String studentName, String safName, String faselName, String degreeViolation,
                                 String actionText, String printText, String principalName) {
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.studentName = emptyTo(studentName, "");
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            this.violationDegree = extractViolationDegree(degreeViolation);
            this.violationText = extractViolationText(degreeViolation);
            this.proceduresText = extractProceduresText(printText, actionText);
            this.principalName = safe(principalName);
        }
    }
}
