/*
 * Builds one Arabic, right-to-left Word (.docx) form with Apache POI and writes it to the given
 * file. The public export method wraps its text arguments in a StudentTableView, which trims them
 * and fills defaults. It then sizes the page, adds a borderless three-cell letterhead with a rule
 * beneath it, and adds the form body: title banner, date line, student card, boxed text, signature
 * and stamp cells, and a closing note. Every table and paragraph goes through the shared helpers
 * for right-to-left direction, alignment, fonts, widths, borders and padding.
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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

public final class ProhibitedItemsWord {

    private static final String FONT = "Cairo";
    private static final String LOGO = "/images/moe.png";

    private static final String BORDER = "CBD5E1";
    private static final String HEADER_LINE_COLOR = "9CA3AF";
    private static final String TEXT = "111827";
    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";
    private static final String STRIPE_BG = "F3F6FA";

    private static final int FONT_SIZE = 10;
    private static final int TABLE_FONT_SIZE = 10;
    private static final int CELL_PADDING = 70;
    private static final int HEADER_ROW_HEIGHT = 350;
    private static final int DATA_ROW_HEIGHT = 320;

    private ProhibitedItemsWord() {}

    /**
     * Only outFile, schoolName, studentName, safName, faselName, degreeViolation and principalName
     * feed the document. degreeViolation is split on its first " - " into a degree and a text. The
     * page setup, header and body are appended in that order, because each call adds to the end of
     * the document body. The file is written while the document is still open, and the
     * try-with-resources then closes both the stream and the document.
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
        Objects.requireNonNull(outFile, "outFile is required");

        StudentTableView view = new StudentTableView(
                schoolName, studentName, safName, faselName, degreeViolation, principalName
        );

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
     * Sets A4 portrait size (11906 x 16838 twips) and half-inch margins (720 twips, at 1440 twips
     * per inch) on the body's section properties. It reuses existing section, margin and size
     * elements and creates any that are absent.
     */
    private static void setupPage(XWPFDocument doc) {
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

        if (!sectPr.isSetPgSz()) {
            sectPr.addNewPgSz();
        }
        sectPr.getPgSz().setW(BigInteger.valueOf(11906));
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    /**
     * Letterhead is a one-row, three-column borderless table sized 35/30/35 percent of the page
     * width. Fixed layout keeps those widths from being recalculated from the cell contents.
     * bidiVisual is set once the cells are filled, so cell 0 (the school block) is shown on the
     * right and cell 2 (the number/date/attachments block) on the left. A paragraph with only a
     * bottom border follows the table and draws the separator line.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView view) {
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

        // A blank or missing school name falls back to the default label, the same default the
        // view's constructor applies.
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

        XWPFParagraph line = doc.createParagraph();
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);

        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr ppr =
                line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();

        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPBdr bdr =
                ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();

        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder bottom =
                bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();

        // Border size is in eighths of a point, so 6 gives a 0.75 pt line, with 2 pt of space
        // between the line and the text above it.
        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * Clears the cell first, because a new cell already holds one empty paragraph that would
     * otherwise leave a blank first line. Each string becomes its own paragraph with 6 points of
     * space after it, except the last, which gets 0. For example, three lines give spacing 6, 6,
     * 0.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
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

    private static void addHeaderLeftBlock(
            XWPFTableCell cell,
            String k1, String v1,
            String k2, String v2,
            String k3, String v3
    ) {
        clearCell(cell);
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Key and value go in two runs of the same paragraph with identical formatting, so they read
     * as one line, such as a label followed by dots.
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
     * Loads the PNG logo from the classpath and embeds it at 102 x 51 points, converted to EMU. If
     * the resource is missing or the load throws, a bold text line takes its place, so the header
     * cell is never left empty.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = ParentInvitationWord.class.getResourceAsStream(LOGO)) {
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
     * Lays out the body top to bottom, since every table and paragraph created on the document is
     * appended after the previous one. Body tables take 88 percent of the page width and are
     * centred. The title banner is narrower, at 78 percent. BODY_MARGIN is a left indent of 200
     * twips, set after the direction helper, because that helper resets the left indent to 0.
     */
    private static void addAttendanceParentInvitationBody(XWPFDocument doc, StudentTableView view) {
        final int BODY_MARGIN = 200;
        final int BODY_TABLE_WIDTH = 88;

        String studentNameText = safe(view == null ? "" : view.studentName);
        String safText = safe(view == null ? "" : view.safName);
        String faselText = safe(view == null ? "" : view.faselName);
        String violationDegreeText = safe(view == null ? "" : view.violationDegree);
        String violationText = safe(view == null ? "" : view.violationText);

        XWPFTable titleTable = doc.createTable(1, 1);
        setTableWidthPct(titleTable, 78);
        removeTableBorders(titleTable);
        try { titleTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}

        XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
        setCellShading(titleCell, TABLE_HEADER_BG);
        setCellPadding(titleCell, 180);
        // Title text is white on the dark header fill, with 180 twips of padding on every side of
        // the cell.
        setCellTextFlow(titleCell, "مصادرة المواد الممنوعة", true, 14, TABLE_HEADER_FG, FlowAlign.CENTER, 0);

        XWPFParagraph spacer1 = doc.createParagraph();
        tightenPara(spacer1);
        spacer1.setSpacingAfter(200);

        XWPFParagraph salutation = doc.createParagraph();
        // Indent 200 is passed as the right indent by the helper, and the left indent is set on
        // the next line, so this paragraph is inset on both sides.
        applyParagraphDirectionAndAlign(salutation, FlowAlign.END, 200);
        salutation.setIndentationLeft(BODY_MARGIN);
        salutation.setSpacingAfter(140);
        XWPFRun salutationRun = salutation.createRun();
        setRunFont(salutationRun, FONT, 13, false, TEXT);
        salutationRun.setText("إنه في يوم:                     وتاريخ:        /        /       14هـ، وفي الساعة:                    ");

        XWPFParagraph intro = doc.createParagraph();
        applyParagraphDirectionAndAlign(intro, FlowAlign.END, 200);
        intro.setIndentationLeft(BODY_MARGIN);
        intro.setSpacingAfter(140);
        XWPFRun introRun = intro.createRun();
        setRunFont(introRun, FONT, 13, false, TEXT);
        introRun.setText("أتلفت المواد الممنوعة الآتية والتي ضبطت مع الطالب/ة:");

        // Student card is one row of three bordered cells for the student, saf and fasel values.
        // It uses fixed widths of 58/30/12 percent. applyTableDirection makes cell 0 appear on the
        // right and centres every cell vertically.
        XWPFTable studentCard = doc.createTable(1, 3);
        setTableWidthPct(studentCard, BODY_TABLE_WIDTH);
        try { studentCard.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        setTableBorders(studentCard, "D6E0EA");
        setTableFixedLayout(studentCard);
        setColumnWidthPct(studentCard, 0, 58);
        setColumnWidthPct(studentCard, 1, 30);
        setColumnWidthPct(studentCard, 2, 12);

        XWPFTableRow studentRow = studentCard.getRow(0);
        // Row height is in twips: 520 twips is about 0.36 inch.
        studentRow.setHeight(520);
        for (XWPFTableCell cell : studentRow.getTableCells()) {
            setCellShading(cell, "FCFDFF");
            setCellPadding(cell, 220);
        }

        setCellTextFlow(studentRow.getCell(0), studentNameText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(1), safText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(2), faselText, false, 13, TEXT, FlowAlign.END, 0);
        applyTableDirection(studentCard);

        XWPFParagraph spacer2 = doc.createParagraph();
        tightenPara(spacer2);
        spacer2.setSpacingAfter(140);

        XWPFTable letterBox = doc.createTable(1, 1);
        setTableWidthPct(letterBox, BODY_TABLE_WIDTH);
        try { letterBox.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(letterBox);

        XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
        setCellShading(letterCell, "FBFDFF");
        setCellPadding(letterCell, 200);
        setCellLeftBorder(letterCell, TABLE_HEADER_BG, 24);
        // Clearing removes only paragraphs, so the shading, padding and left border already set in
        // the cell properties stay in place.
        clearCell(letterCell);

        // When degreeViolation had no " - ", the text part is empty. The sentence then still
        // prints, with nothing between the label and the trailing phrase.
        addBoxParagraph(letterCell,
                "وهي مخالفة من الدرجة: " + violationDegreeText + " وهي: " + violationText + " وحسب التفصيل الآتي:",
                13, false, 120);
        addBoxParagraph(letterCell, "وصف المادة الممنوعة:                    ", 13, false, 120);
        addBoxParagraph(letterCell, "الكمية/العدد:                    ", 13, false, 120);
        addBoxParagraph(letterCell, "النوع:                    ", 13, false, 120);
        addBoxParagraph(letterCell, "ملاحظات:                    ", 13, false, 120);
        addBoxParagraph(letterCell,
                "وتمشيًا مع الإجراءات المطلوبة في القواعد، صودرت المواد وأُتلفت من لجنة التوجيه والإرشاد بالمحضر رقم:            وتاريخ:        /        /       14هـ",
                13, false, 0);
        applyTableDirection(letterBox);

        // Signature table has two equal borderless cells. With bidiVisual, cell 0 (the signature)
        // is shown on the right and cell 1 (the stamp) on the left. Both cells start with an empty
        // paragraph that acts as a spacer above the text.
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

        XWPFParagraph sigSpacer = sigCell.addParagraph();
        sigSpacer.setSpacingAfter(0);

        XWPFParagraph sig = sigCell.addParagraph();
        applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);
        XWPFRun sigRun = sig.createRun();
        setRunFont(sigRun, FONT, 13, false, TEXT);
        sigRun.setText("قائد/ة المدرسة:");
        // addBreak inserts a line break inside the run, so the label and the name line share one
        // paragraph.
        sigRun.addBreak();

        XWPFRun sigRun2 = sig.createRun();
        setRunFont(sigRun2, FONT, 13, false, TEXT);
        // A blank principal name prints a dotted placeholder for a handwritten name; otherwise the
        // trimmed name follows the label.
        sigRun2.setText(safe(view == null ? "" : view.principalName).isEmpty()
                ? "الإسم: ........................................"
                : "الإسم: " + safe(view.principalName));
        sigRun2.addBreak();
        // A second setText on the same run appends a new text element after the break instead of
        // replacing the name line.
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

        XWPFParagraph note = doc.createParagraph();
        applyParagraphDirectionAndAlign(note, FlowAlign.CENTER, 200);
        note.setIndentationLeft(BODY_MARGIN);
        note.setSpacingBefore(0);
        XWPFRun noteRun = note.createRun();
        setRunFont(noteRun, FONT, 11, true, "374151");
        noteRun.setText("ملاحظة: يسلم الطالب/ة الأصل وتحتفظ المدرسة بصورة منه بعد التوقيع.");
    }

    /**
     * Adds one right-to-left paragraph to the cell. Spacing before and the indents are zeroed, and
     * spacingAfter is in twentieths of a point, so 120 gives 6 points.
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
     * Border size is in eighths of a point, so 24 gives a 3 pt bar. Only the cell's left edge is
     * set. Any failure is ignored, which leaves the cell without that bar.
     */
    private static void setCellLeftBorder(XWPFTableCell cell, String hexColor, int size) {
        try {
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr tcPr =
                    cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders borders =
                    tcPr.isSetTcBorders() ? tcPr.getTcBorders() : tcPr.addNewTcBorders();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder left =
                    borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft();
            left.setVal(STBorder.SINGLE);
            left.setSz(BigInteger.valueOf(size));
            left.setColor(hexColor);
        } catch (Throwable ignored) {}
    }

    /**
     * Reuses the cell's first paragraph rather than adding one, so the cell holds a single line
     * and no empty paragraph precedes it. tightenPara must run before the direction helper,
     * because it zeroes the indents that the helper then sets from indentStartTwips.
     */
    private static void setCellTextFlow(
            XWPFTableCell cell,
            String text,
            boolean bold,
            int size,
            String colorHex,
            FlowAlign align,
            int indentStartTwips
    ) {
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
     * Sets the font through POI's setters, then repeats it at the XML level. rFonts names the font
     * for all four script slots, and szCs/bCs apply size and bold to complex-script text such as
     * Arabic. Sizes are in half-points, so size 13 becomes 26. If the XML step throws, the
     * setters' values remain.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        if (color != null) r.setColor(color);

        try {
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr pr =
                    r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();

            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts fonts =
                    pr.sizeOfRFontsArray() > 0 ? pr.getRFontsArray(0) : pr.addNewRFonts();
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
     * Marks the paragraph bidi and maps FlowAlign to justification: CENTER gives center, END gives
     * left, and START gives right. indentStartTwips becomes the right indent, with negatives
     * clamped to 0, and the left indent is always reset to 0. Runs already in the paragraph are
     * flagged rtl, but runs added afterwards are not, which is why setRunFont flags each new run
     * itself.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;

        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr ppr =
                p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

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
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr rpr =
                    r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Zeroes spacing before and after, all three indents, and sets single line spacing. Any indent
     * wanted must therefore be set after this call.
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
        if (cell.getParagraphs() != null && !cell.getParagraphs().isEmpty()) {
            return cell.getParagraphs().get(0);
        }
        return cell.addParagraph();
    }

    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) {
            return;
        }

        // Removes runs from the last index down, so each removal leaves the lower indices still
        // valid.
        for (int i = p.getRuns().size() - 1; i >= 0; i--) {
            p.removeRun(i);
        }
    }

    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) {
            return;
        }

        // Iterates backwards for the same reason as clearRuns. Afterwards the cell has no
        // paragraphs, so callers must add one before writing text.
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) {
            cell.removeParagraph(i);
        }
    }

    /**
     * OOXML percentage widths are in fiftieths of a percent, so 100 becomes 5000 and 88 becomes
     * 4400.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr pr =
                table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth w =
                pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    private static void setTableFixedLayout(XWPFTable table) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr pr =
                table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType layout =
                pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * All six table borders (outer edges and inside lines) become single 1 pt lines in the given
     * color, because size 8 is in eighths of a point.
     */
    private static void setTableBorders(XWPFTable table, String hexColor) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr pr =
                table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders borders =
                pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        setBorder(borders.isSetTop() ? borders.getTop() : borders.addNewTop(), hexColor);
        setBorder(borders.isSetBottom() ? borders.getBottom() : borders.addNewBottom(), hexColor);
        setBorder(borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft(), hexColor);
        setBorder(borders.isSetRight() ? borders.getRight() : borders.addNewRight(), hexColor);
        setBorder(borders.isSetInsideH() ? borders.getInsideH() : borders.addNewInsideH(), hexColor);
        setBorder(borders.isSetInsideV() ? borders.getInsideV() : borders.addNewInsideV(), hexColor);
    }

    private static void setBorder(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets all six table borders to nil with size 0, so the table draws no lines. Cell-level
     * borders, such as the letter box's left bar, still render.
     */
    private static void removeTableBorders(XWPFTable table) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr pr =
                table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders borders =
                pr.isSetTblBorders() ? pr.getTblBorders() : pr.addNewTblBorders();

        setNilBorder(borders.isSetTop() ? borders.getTop() : borders.addNewTop());
        setNilBorder(borders.isSetBottom() ? borders.getBottom() : borders.addNewBottom());
        setNilBorder(borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft());
        setNilBorder(borders.isSetRight() ? borders.getRight() : borders.addNewRight());
        setNilBorder(borders.isSetInsideH() ? borders.getInsideH() : borders.addNewInsideH());
        setNilBorder(borders.isSetInsideV() ? borders.getInsideV() : borders.addNewInsideV());
    }

    private static void setNilBorder(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder b) {
        b.setVal(STBorder.NIL);
        b.setSz(BigInteger.ZERO);
    }

    /**
     * Writes a percentage width on the given column of every row and skips rows with too few
     * cells. For example, 58 percent becomes round(58 * 50) = 2900 fiftieths.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, double pct) {
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex) continue;
            XWPFTableCell cell = row.getCell(colIndex);
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr tcPr =
                    cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth w =
                    tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.PCT);
            w.setW(BigInteger.valueOf(Math.round(pct * 50.0)));
        }
    }

    /**
     * Applies the same margin, in twips (dxa), to all four sides inside the cell. Any failure is
     * swallowed, and the cell keeps its default margins.
     */
    private static void setCellPadding(XWPFTableCell cell, int padTwips) {
        try {
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr tcPr =
                    cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcMar mar =
                    tcPr.isSetTcMar() ? tcPr.getTcMar() : tcPr.addNewTcMar();

            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth top =
                    mar.isSetTop() ? mar.getTop() : mar.addNewTop();
            top.setW(BigInteger.valueOf(padTwips));
            top.setType(STTblWidth.DXA);

            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth bottom =
                    mar.isSetBottom() ? mar.getBottom() : mar.addNewBottom();
            bottom.setW(BigInteger.valueOf(padTwips));
            bottom.setType(STTblWidth.DXA);

            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth left =
                    mar.isSetLeft() ? mar.getLeft() : mar.addNewLeft();
            left.setW(BigInteger.valueOf(padTwips));
            left.setType(STTblWidth.DXA);

            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth right =
                    mar.isSetRight() ? mar.getRight() : mar.addNewRight();
            right.setW(BigInteger.valueOf(padTwips));
            right.setType(STTblWidth.DXA);
        } catch (Throwable ignored) {}
    }

    /**
     * CLEAR shading with a fill color gives a solid background with no pattern.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr tcPr =
                cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd shd =
                tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    private static void setCellVerticalCenter(XWPFTableCell cell) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr pr =
                cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();

        if (!pr.isSetVAlign()) {
            pr.addNewVAlign();
        }

        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    /**
     * bidiVisual reverses the visual order of the cells, so the first cell of each row is drawn at
     * the right edge.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;

        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr pr =
                t.getCTTbl().getTblPr();

        if (pr == null) {
            pr = t.getCTTbl().addNewTblPr();
        }

        if (!pr.isSetBidiVisual()) {
            pr.addNewBidiVisual();
        }

        pr.getBidiVisual().setVal("1");
    }

    /**
     * Besides the table direction, every cell is centred vertically twice: once through POI's
     * setter and once through vAlign on the cell properties.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;
        applyTableDirectionOnly(t);

        for (XWPFTableRow r : t.getRows()) {
            for (XWPFTableCell c : r.getTableCells()) {
                c.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                setCellVerticalCenter(c);
            }
        }
    }

    /**
     * Returns the part before the first " - ", or the whole trimmed input when there is none. For
     * example, "2 - late" gives "2".
     */
    private static String extractViolationDegree(String degreeViolation) {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(0, idx)) : text;
    }

    /**
     * Returns the part after the first " - ", skipping its three characters, or an empty string
     * when there is none. For example, "2 - late" gives "late".
     */
    private static String extractViolationText(String degreeViolation) {
        String text = safe(degreeViolation);
        int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(idx + 3)) : "";
    }

    /**
     * Maps null to an empty string and trims surrounding whitespace, so later emptiness checks
     * treat blank input as empty.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * Logical alignment in a right-to-left paragraph. The direction helper turns it into a
     * concrete justification.
     */
    private enum FlowAlign {
        START,
        CENTER,
        END
    }

    /**
     * Immutable holder of the trimmed form values. The school, saf and fasel fields fall back to
     * default labels when blank. The student name and the principal name may be empty.
     */
    private static final class StudentTableView {
        final String schoolName;
        final String studentName;
        final String safName;
        final String faselName;
        final String violationDegree;
        final String violationText;
        final String principalName;

        private StudentTableView(
                String schoolName,
                String studentName,
                String safName,
                String faselName,
                String degreeViolation,
                String principalName
        ) {
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.studentName = emptyTo(studentName, "");
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            this.violationDegree = extractViolationDegree(degreeViolation);
            this.violationText = extractViolationText(degreeViolation);
            this.principalName = safe(principalName);
        }
    }
}
