/*
 * Builds a right-to-left Word (.docx) student record from a StudentFileExportData object and
 * writes it to a file. exportStudentFile drives the whole build: page setup, a borderless
 * three-cell heading table, a title, a one-row student info table, a one-row table of counts, then
 * seven sections that each pair a colored title bar with a bordered data table. Helpers edit each
 * element's OOXML properties directly, reusing a property element when it is already set and
 * creating it otherwise. Cells are filled first, and direction and vertical centering are applied
 * to the whole table afterwards.
 */
package helpers.WordExportUtil;

import helpers.PdfExportUtil.StudentFilePdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Static-only builder: every member is static and no state is kept between calls, so concurrent
 * exports share only the constants below.
 */
public final class StudentFileWord {

    /**
     * Blocks instantiation because every member is static.
     */
    private StudentFileWord() {
    }

    /**
     * Passed to setRunFont for every run, which writes it into the Latin, complex-script and East
     * Asian font slots alike.
     */
    private static final String FONT = "Cairo";
    /**
     * The leading slash makes getResourceAsStream resolve this from the classpath root rather than
     * from this class's package.
     */
    private static final String LOGO = "/images/moe.png";

    /**
     * Colors are six-digit hex RGB strings without '#', the form Word's color attributes take.
     */
    private static final String TEXT = "111827";
    private static final String BORDER = "D0D7E2";
    private static final String HEADER_LINE_COLOR = "B9C3CF";
    private static final String SECTION_BG = "1F4E79";
    private static final String SECTION_FG = "FFFFFF";
    private static final String TABLE_HEADER_BG = "EEF6FF";
    private static final String SUMMARY_COUNT = "1F4E79";
    private static final String SUMMARY_TEXT = "334155";
    private static final String EMPTY_TEXT = "64748B";

    /**
     * Sizes are in points; setRunFont doubles them into half-points for the raw XML, so 10 becomes
     * 20.
     */
    private static final int FONT_SIZE = 10;
    private static final int HEADER_FONT_SIZE = 10;
    private static final int TITLE_SIZE = 12;
    private static final int SECTION_TITLE_SIZE = 12;
    /**
     * Cell margin in twips (twentieths of a point): 70 twips is 3.5 points on each of the four
     * sides.
     */
    private static final int CELL_PADDING = 70;
    /**
     * Row heights in twips passed to XWPFTableRow.setHeight.
     */
    private static final int HEADER_ROW_HEIGHT = 350;
    private static final int DATA_ROW_HEIGHT = 320;
    private static final int SECTION_TITLE_ROW_HEIGHT = 360;

    /**
     * Emits the parts in the order called here, since each helper appends to the end of the body.
     * The seven row lists must be non-null because addSummaryTable calls size() on each of them,
     * even though addSection accepts null. Any exception while building propagates, and
     * try-with-resources still closes the document.
     */
    public static void exportStudentFile(File outFile, StudentFilePdf.StudentFileExportData data) throws Exception {
        Objects.requireNonNull(outFile, "outFile is required");
        Objects.requireNonNull(data, "data is required");

        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);

            addOfficialHeaderInBody(doc, data);
            addTitle(doc, "سجل الطالب الكامل");
            addStudentInfoTable(doc, data);
            addSummaryTable(doc, data);

            // The header arrays set the column count, and column c shows values.get(c) of each
            // row, so each header order must match the order of values in that section's rows.
            addSection(doc, "غياب بعذر",
                    new String[]{"الحالة", "اليوم", "التاريخ"},
                    data.excusedAbsenceRows);

            addSection(doc, "غياب بدون عذر",
                    new String[]{"الحالة", "اليوم", "التاريخ"},
                    data.unexcusedAbsenceRows);

            addSection(doc, "متأخر",
                    new String[]{"الحالة", "اليوم", "التاريخ"},
                    data.lateRows);

            addSection(doc, "خروج مبكر",
                    new String[]{"الحالة", "اليوم", "التاريخ"},
                    data.earlyExitRows);

            addSection(doc, "إجراءات الغياب",
                    new String[]{"نوع الغياب", "المدة", "الإجراء", "اليوم", "التاريخ"},
                    data.attendanceActionRows);

            addSection(doc, "المخالفات",
                    new String[]{"الدرجة - نوع المخالفة", "التكرار", "اليوم", "التاريخ"},
                    data.behaviorRows);

            addSection(doc, "إجراءات المخالفات",
                    new String[]{"الدرجة - نوع المخالفة", "التكرار", "الإجراء", "اليوم", "التاريخ"},
                    data.behaviorActionRows);

            // The output stream is opened only after the whole document is built, so a failure
            // while building leaves an existing outFile untouched; a successful run overwrites it.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * Reuses the body's final section properties if present. 720 twips is half an inch for each
     * margin, header and footer sit 450 twips from the page edge, and the gutter is zero.
     */
    private static void setupPage(XWPFDocument doc) {
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        mar.setTop(java.math.BigInteger.valueOf(720));
        mar.setRight(java.math.BigInteger.valueOf(720));
        mar.setBottom(java.math.BigInteger.valueOf(720));
        mar.setLeft(java.math.BigInteger.valueOf(720));
        mar.setHeader(java.math.BigInteger.valueOf(450));
        mar.setFooter(java.math.BigInteger.valueOf(450));
        mar.setGutter(java.math.BigInteger.ZERO);

        // A4 portrait, in twips
        if (!sectPr.isSetPgSz()) {
            sectPr.addNewPgSz();
        }
        // Width, height and orientation are written unconditionally, replacing any size already
        // present.
        sectPr.getPgSz().setW(java.math.BigInteger.valueOf(11906));
        sectPr.getPgSz().setH(java.math.BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    /**
     * The heading is a table in the document body, not a page header, so it appears once at the
     * top of the first page rather than on every page.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentFilePdf.StudentFileExportData data) {
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        // 35 + 30 + 35 = 100 percent, stored as 1750, 1500 and 1750 fiftieths; the fixed layout
        // set above makes Word keep these widths instead of fitting them to content.
        setColumnWidthPct(t, 0, 35.0);
        setColumnWidthPct(t, 1, 30.0);
        setColumnWidthPct(t, 2, 35.0);

        XWPFTableRow row = t.getRow(0);
        // 420 twips is 21 points, the row height passed to setHeight.
        row.setHeight(420);

        // Once bidiVisual is set at the end, cell 0 is drawn at the right edge and cell 2 at the
        // left, which is what the variable names follow.
        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo = row.getCell(1);
        XWPFTableCell cLeft = row.getCell(2);

        // 30 twips is tighter than CELL_PADDING so the three stacked lines fit the short row.
        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        addHeaderRightBlock(cRight,
                "المملكة العربية السعودية",
                "وزارة التعليم",
                safe(data.schoolName));

        addHeaderLogo(cLogo);

        addHeaderLeftBlock(cLeft,
                "الرقم:", "...........",
                "التاريخ:", "...........",
                "المرفقات:", "...........");

        // Only the direction is applied here; applyTableDirection would also center every cell
        // vertically and undo the TOP alignment set above.
        applyTableDirectionOnly(t);

        // Thin separator line below the header
        XWPFParagraph line = doc.createParagraph();
        // Called before the spacing setters and the border, since tightenPara resets spacing and
        // indents.
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);

        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = (ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr());
        CTBorder bottom = (bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom());
        bottom.setVal(STBorder.SINGLE);
        // Border size is in eighths of a point, so 6 draws a 0.75-point line; space is the gap in
        // points between the paragraph and the line.
        bottom.setSz(java.math.BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(java.math.BigInteger.valueOf(2));
    }

    /**
     * clearCell removes the empty paragraph a new cell holds, so the first line starts at the top
     * of the cell. Each string becomes its own paragraph; FlowAlign.END aligns to the left in this
     * right-to-left text.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            // Set after tightenPara, which would otherwise reset it: 6 twips after every line
            // except the last, which gets 0 so no gap is left at the cell bottom.
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);
            XWPFRun r = p.createRun();
            setRunFont(r, FONT, HEADER_FONT_SIZE, false, TEXT);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * Writes three key/value pairs, one paragraph each, in the order given, after clearing the
     * cell's default paragraph.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell, String k1, String v1, String k2, String v2, String k3, String v3) {
        clearCell(cell);
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Key and value are separate runs in one paragraph with the same styling, and nothing is
     * inserted between them. The runs are created after the direction call, so their rtl flag
     * comes from setRunFont.
     */
    private static void writeHeaderKV(XWPFTableCell cell, String key, String val) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);

        XWPFRun rk = p.createRun();
        setRunFont(rk, FONT, HEADER_FONT_SIZE, false, TEXT);
        rk.setText(safe(key));

        XWPFRun rv = p.createRun();
        setRunFont(rv, FONT, HEADER_FONT_SIZE, false, TEXT);
        rv.setText(safe(val));
    }

    /**
     * The picture is 102 by 51 points, converted to EMUs by Units.toEMU, and embedded as PNG. The
     * catch sends any failure while reading or embedding to the same bold text as a missing
     * resource.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        // Falls back to the ministry name as text when the logo is unavailable
        try (InputStream is = StudentFileWord.class.getResourceAsStream(LOGO)) {
            if (is != null) {
                XWPFRun r = p.createRun();
                r.addPicture(is, Document.PICTURE_TYPE_PNG, "moe.png", Units.toEMU(102), Units.toEMU(51));
            } else {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT, HEADER_FONT_SIZE, true, TEXT);
                r.setText("وزارة التعليم");
            }
        } catch (Exception ex) {
            XWPFRun r = p.createRun();
            setRunFont(r, FONT, HEADER_FONT_SIZE, true, TEXT);
            r.setText("وزارة التعليم");
        }
    }

    /**
     * 140 twips is 7 points above and below the title. The title run is bold at TITLE_SIZE.
     */
    private static void addTitle(XWPFDocument doc, String title) {
        XWPFParagraph p = doc.createParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        p.setSpacingBefore(140);
        p.setSpacingAfter(140);

        clearRuns(p);
        XWPFRun r = p.createRun();
        setRunFont(r, FONT, TITLE_SIZE, true, TEXT);
        r.setText(safe(title));
    }

    /**
     * Six cells in one row, laid out as label/value pairs. After bidiVisual, the pair in cells 0
     * and 1 shows at the right. Labels are bold on TABLE_HEADER_BG and values are plain on white.
     */
    private static void addStudentInfoTable(XWPFDocument doc, StudentFilePdf.StudentFileExportData data) {
        XWPFTable table = doc.createTable(1, 6);
        setupFullTable(table);

        XWPFTableRow row = table.getRow(0);
        row.setHeight(DATA_ROW_HEIGHT);

        setCell(row.getCell(0), "اسم الطالب/ة", true, TABLE_HEADER_BG, TEXT, FONT_SIZE);
        setCell(row.getCell(1), safe(data.studentName), false, "FFFFFF", TEXT, FONT_SIZE);

        setCell(row.getCell(2), "الصف", true, TABLE_HEADER_BG, TEXT, FONT_SIZE);
        setCell(row.getCell(3), safe(data.studentSaf), false, "FFFFFF", TEXT, FONT_SIZE);

        setCell(row.getCell(4), "الفصل", true, TABLE_HEADER_BG, TEXT, FONT_SIZE);
        setCell(row.getCell(5), safe(data.studentFasel), false, "FFFFFF", TEXT, FONT_SIZE);

        applyTableDirection(table);
        // 4 points (80 twips) after an empty paragraph that separates this table from the next
        // one.
        addSpacing(doc, 4);
    }

    /**
     * titles and counts are parallel arrays: index i in both refers to the same section, in the
     * same order as the sections in exportStudentFile. Each count is the size of a list, so 3 late
     * rows put "3" above the third label.
     */
    private static void addSummaryTable(XWPFDocument doc, StudentFilePdf.StudentFileExportData data) {
        String[] titles = new String[]{
                "غياب بعذر",
                "غياب بدون عذر",
                "متأخر",
                "خروج مبكر",
                "إجراءات الغياب",
                "المخالفات",
                "إجراءات المخالفات"
        };
        int[] counts = new int[]{
                data.excusedAbsenceRows.size(),
                data.unexcusedAbsenceRows.size(),
                data.lateRows.size(),
                data.earlyExitRows.size(),
                data.attendanceActionRows.size(),
                data.behaviorRows.size(),
                data.behaviorActionRows.size()
        };

        XWPFTable table = doc.createTable(1, titles.length);
        setupFullTable(table);

        XWPFTableRow row = table.getRow(0);
        // 650 twips is tall enough for two stacked paragraphs: the size-15 count above the label.
        row.setHeight(650);

        for (int i = 0; i < titles.length; i++) {
            XWPFTableCell cell = row.getCell(i);
            cell.setColor("FFFFFF");
            setCellPadding(cell, CELL_PADDING);
            setCellVerticalCenter(cell);
            // setCell is not used here because it writes a single paragraph; this cell needs two,
            // so it is emptied and built by hand.
            clearCell(cell);

            XWPFParagraph p1 = cell.addParagraph();
            applyParagraphDirectionAndAlign(p1, FlowAlign.CENTER, 0);
            tightenPara(p1);
            // 40 twips (2 points) separates the count from its label.
            p1.setSpacingAfter(40);
            XWPFRun r1 = p1.createRun();
            setRunFont(r1, FONT, 15, true, SUMMARY_COUNT);
            r1.setText(String.valueOf(counts[i]));

            XWPFParagraph p2 = cell.addParagraph();
            applyParagraphDirectionAndAlign(p2, FlowAlign.CENTER, 0);
            tightenPara(p2);
            XWPFRun r2 = p2.createRun();
            setRunFont(r2, FONT, FONT_SIZE, true, SUMMARY_TEXT);
            r2.setText(titles[i]);
        }

        applyTableDirection(table);
        addSpacing(doc, 6);
    }

    /**
     * Emits a one-cell title table colored SECTION_BG/SECTION_FG, then a data table with a header
     * row that repeats on each page. A null or empty list gives a two-row table with a placeholder
     * row instead of data.
     */
    private static void addSection(XWPFDocument doc, String title, String[] headers, List<StudentFilePdf.StudentFileRow> rows) {
        XWPFTable titleTable = doc.createTable(1, 1);
        setupFullTable(titleTable);

        titleTable.getRow(0).setHeight(SECTION_TITLE_ROW_HEIGHT);
        setCell(titleTable.getRow(0).getCell(0), title, true, SECTION_BG, SECTION_FG, SECTION_TITLE_SIZE);
        applyTableDirection(titleTable);

        if (rows == null || rows.isEmpty()) {
            XWPFTable table = doc.createTable(2, headers.length);
            setupFullTable(table);

            XWPFTableRow headerRow = table.getRow(0);
            headerRow.setHeight(HEADER_ROW_HEIGHT);
            makeHeaderRepeat(headerRow);

            for (int i = 0; i < headers.length; i++) {
                setCell(headerRow.getCell(i), headers[i], true, TABLE_HEADER_BG, TEXT, FONT_SIZE);
            }

            XWPFTableRow emptyRow = table.getRow(1);
            emptyRow.setHeight(DATA_ROW_HEIGHT);
            for (int c = 0; c < headers.length; c++) {
                // The message goes in column 0, which shows at the right after bidiVisual. The
                // other cells get empty text, so every cell still has the shading and padding.
                setCell(emptyRow.getCell(c), c == 0 ? "لا توجد سجلات" : "", true, "FFFFFF", EMPTY_TEXT, FONT_SIZE);
            }

            applyTableDirection(table);
            addSpacing(doc, 5);
            return;
        }

        // Rows are created up front as rows.size() + 1, with the header as row 0, so getRow(r + 1)
        // below always exists.
        XWPFTable table = doc.createTable(rows.size() + 1, headers.length);
        setupFullTable(table);

        XWPFTableRow headerRow = table.getRow(0);
        headerRow.setHeight(HEADER_ROW_HEIGHT);
        makeHeaderRepeat(headerRow);

        for (int i = 0; i < headers.length; i++) {
            setCell(headerRow.getCell(i), headers[i], true, TABLE_HEADER_BG, TEXT, FONT_SIZE);
        }

        for (int r = 0; r < rows.size(); r++) {
            StudentFilePdf.StudentFileRow sourceRow = rows.get(r);
            XWPFTableRow tableRow = table.getRow(r + 1);
            tableRow.setHeight(DATA_ROW_HEIGHT);

            for (int c = 0; c < headers.length; c++) {
                // A null row, or a values list shorter than the headers, leaves the missing cells
                // empty; values past headers.length are ignored. For example, two values under
                // three headers leave the third cell blank.
                String value = sourceRow != null && sourceRow.values.size() > c ? sourceRow.values.get(c) : "";

                // The date reformat is chosen by exact header text, so only columns whose header
                // equals this string are reordered.
                if ("التاريخ".equals(headers[c])) {
                    value = fixWordHijriDate(value);
                }

                setCell(tableRow.getCell(c), value, false, "FFFFFF", TEXT, FONT_SIZE);
            }
        }

        applyTableDirection(table);
        addSpacing(doc, 5);
    }

    // Reorders a yyyy/m/d date into d/m/yyyy; other text is only trimmed
    private static String fixWordHijriDate(String value) {
        if (value == null) {
            return "";
        }

        String text = value.trim();
        if (!text.matches("\\d{4}/\\d{1,2}/\\d{1,2}")) {
            return text;
        }

        String[] parts = text.split("/");
        return parts[2] + "/" + parts[1] + "/" + parts[0];
    }

    /**
     * Shared setup for every bordered table: full width, single borders in the BORDER color, fixed
     * layout, centered. Any error from setTableAlignment is ignored and the table keeps its
     * default alignment.
     */
    private static void setupFullTable(XWPFTable table) {
        setTableWidthPct(table, 100);
        setTableBorders(table, BORDER);
        setTableFixedLayout(table);
        try {
            table.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reuses the cell's first paragraph and clears its runs, so calling it again replaces the text
     * instead of adding to it. Other paragraphs in the cell are left alone. The text goes through
     * safe, so null shows as empty.
     */
    private static void setCell(XWPFTableCell cell, String text, boolean bold, String bg, String color, int fontSize) {
        cell.setColor(bg);
        setCellPadding(cell, CELL_PADDING);
        setCellVerticalCenter(cell);

        XWPFParagraph p = firstParagraph(cell);
        clearRuns(p);
        tightenPara(p);
        p.setWordWrapped(true);
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);

        XWPFRun run = p.createRun();
        setRunFont(run, FONT, fontSize, bold, color);
        run.setText(safe(text));
    }

    /**
     * The POI setters set the basic font, size, bold and color. The raw block adds the
     * complex-script versions, with sizes in half-points (10 becomes 20). Each call appends new
     * szCs, bCs and rtl elements, and every call in this class is on a newly created run.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        if (color != null) {
            r.setColor(color);
        }

        // Also set complex-script font, size and bold so Arabic text picks them up
        try {
            // Any failure in the raw edits is ignored, leaving what the POI setters wrote above.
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
            // Marks the run itself as right-to-left, in addition to the paragraph's bidi flag.
            pr.addNewRtl().setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Alignment relative to reading direction; applyParagraphDirectionAndAlign maps it to a
     * physical side for right-to-left paragraphs.
     */
    private enum FlowAlign {
        START, CENTER, END
    }

    /**
     * Sets the paragraph's bidi flag, puts the indent on the right (the start side for
     * right-to-left text) and writes the alignment both as raw jc and through setAlignment. It
     * also marks existing runs rtl. Runs added later do not get that flag from here.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) {
            return;
        }

        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();

        if (!ppr.isSetBidi()) {
            ppr.addNewBidi();
        }
        ppr.getBidi().setVal("1");

        // Negative indents are clamped, so -100 becomes 0; every call in this class passes 0.
        p.setIndentationRight(Math.max(0, indentStartTwips));
        p.setIndentationLeft(0);

        if (!ppr.isSetJc()) {
            ppr.addNewJc();
        }

        // Right-to-left paragraph: the end of the line is on the left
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

        // Affects only runs already in the paragraph. Callers here usually create runs afterwards,
        // and setRunFont marks those.
        for (XWPFRun r : p.getRuns()) {
            if (r == null) {
                continue;
            }
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Zeros spacing before and after, sets single line spacing and removes all indents. Callers
     * that need spacing set it after this call, because this call overwrites it.
     */
    private static void tightenPara(XWPFParagraph p) {
        if (p == null) {
            return;
        }
        p.setSpacingBefore(0);
        p.setSpacingAfter(0);
        p.setSpacingBetween(1.0);
        p.setIndentationLeft(0);
        p.setIndentationRight(0);
        p.setIndentationFirstLine(0);
    }

    /**
     * New cells normally hold one paragraph; one is added if there are none, so callers always get
     * a paragraph to write into.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) {
            return cell.addParagraph();
        }
        return cell.getParagraphs().get(0);
    }

    /**
     * Removes runs from the last index down so each removal does not shift the runs still to be
     * visited.
     */
    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) {
            return;
        }
        for (int i = p.getRuns().size() - 1; i >= 0; i--) {
            p.removeRun(i);
        }
    }

    /**
     * Removes paragraphs from the end for the same index reason. The cell is left with no
     * paragraphs, and every caller adds at least one afterwards, as a Word cell must contain one.
     */
    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) {
            return;
        }
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) {
            cell.removeParagraph(i);
        }
    }

    /**
     * Example: 100 percent is stored as 5000.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();

        // PCT widths are in fiftieths of a percent
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(java.math.BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout makes Word use the given widths rather than resizing columns to their contents.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null
                ? table.getCTTbl().getTblPr()
                : table.getCTTbl().addNewTblPr();

        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Sets all six edges (outer four plus inside horizontal and vertical) to the same single line,
     * so every cell is ruled.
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
     * Size 4 eighths of a point is a 0.5-point line.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(java.math.BigInteger.valueOf(4));
        b.setColor(hexColor);
    }

    /**
     * Sets all six edges to NIL with zero size, so the heading table draws no lines at all.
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
        b.setSz(java.math.BigInteger.ZERO);
    }

    /**
     * Writes the width on that column's cell in every row, skipping rows with too few cells. The
     * percent is converted to fiftieths with rounding: 33.33 gives 1666.5, stored as 1667.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, double pct) {
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex) {
                continue;
            }

            XWPFTableCell cell = row.getCell(colIndex);
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.PCT);
            w.setW(java.math.BigInteger.valueOf(Math.round(pct * 50.0)));
        }
    }

    /**
     * The tblHeader flag makes Word repeat this row at the top of each page the table spans; it is
     * only applied to row 0 here. Errors are ignored, leaving a header that does not repeat.
     */
    private static void makeHeaderRepeat(XWPFTableRow row) {
        try {
            CTTrPr trPr = row.getCtRow().isSetTrPr() ? row.getCtRow().getTrPr() : row.getCtRow().addNewTrPr();
            trPr.addNewTblHeader().setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * DXA widths are twips; the same margin goes on all four sides. If setting it fails, the cell
     * keeps the table's default margins.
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
     * Sets vertical centering both through POI and on the raw vAlign element, overwriting any
     * earlier alignment such as the heading's TOP.
     */
    private static void setCellVerticalCenter(XWPFTableCell cell) {
        cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        if (!pr.isSetVAlign()) {
            pr.addNewVAlign();
        }
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    /**
     * bidiVisual lays columns out right to left, so cell 0 is drawn rightmost. Any cell properties
     * are left as they are.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) {
            return;
        }
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) {
            pr = t.getCTTbl().addNewTblPr();
        }
        if (!pr.isSetBidiVisual()) {
            pr.addNewBidiVisual();
        }
        pr.getBidiVisual().setVal("1");
    }

    /**
     * Must run after the cells are filled: it also centers every existing cell vertically, which
     * is why the heading table uses the direction-only variant.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) {
            return;
        }
        applyTableDirectionOnly(t);

        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                setCellVerticalCenter(cell);
            }
        }
    }

    /**
     * after is in points and is stored as twips, so 5 becomes 100. The empty paragraph also
     * separates the table before it from the next element.
     */
    private static void addSpacing(XWPFDocument doc, int after) {
        XWPFParagraph p = doc.createParagraph();
        tightenPara(p);
        p.setSpacingAfter(after * 20);
    }

    /**
     * Null becomes an empty string and other text is trimmed, so stray whitespace in the data
     * never reaches the document.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
