/*
 * Builds a right-to-left Word referral letter for a student's absences with Apache POI and writes
 * it to the given file. The public entry point packs its arguments into a StudentTableView, sets
 * page size and margins, then adds body content in a fixed order: a borderless three-column header
 * table with a rule under it, a shaded title, greeting lines, a shaded letter box holding a
 * bordered student card, the absence reason and the absence dates, and a two-cell signature and
 * stamp table. Every paragraph and run goes through shared helpers that set bidi direction,
 * alignment and the font for all script slots. Table and cell helpers edit the underlying OOXML
 * properties directly, creating each element only when it is not already set.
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
import org.apache.xmlbeans.XmlCursor;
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

public final class GuidanceReferralWord {

    /**
     * Font name written to the ASCII, high-ANSI, complex-script and East Asian slots of every run
     * by setRunFont.
     */
    private static final String FONT = "Cairo";
    /**
     * Classpath resource path for the header logo; addHeaderLogo falls back to text when it cannot
     * be opened.
     */
    private static final String LOGO = "/images/moe.png";

    /**
     * Colours are six-digit RRGGBB hex with no '#', the form OOXML color and fill attributes take.
     */
    private static final String HEADER_LINE_COLOR = "9CA3AF";
    private static final String TEXT = "111827";

    /**
     * Fill and text colour of the title cell; the header fill colour is also used for the letter
     * box's side border.
     */
    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";
    private static final int FONT_SIZE = 10;

    /**
     * Private constructor; every member is static, so the class is only used through its export
     * methods.
     */
    private GuidanceReferralWord() {
    }

    // =========================================================================
    // ✅ Attendance guidance committee referral -> Word
    // =========================================================================
    
    public static void exportAttendanceGuidanceCommitteeReferralWord(
            File outFile,
            String schoolName,
            String studentName,
            String safName,
            String faselName,
            String attendanceType,
            String thresholdText,
            String actionDate,
            List<String> absenceDateLines
    ) throws Exception {
        // Shorter overload that passes an empty vice-principal name, so the signature cell shows
        // the dotted name placeholder from signatureNameLine.
        exportAttendanceGuidanceCommitteeReferralWord(
                outFile,
                schoolName,
                studentName,
                safName,
                faselName,
                attendanceType,
                thresholdText,
                actionDate,
                absenceDateLines,
                ""
        );
    }

    /**
     * Every argument except outFile may be null or blank, because StudentTableView trims each
     * value and replaces blanks with defaults. The file is written only after the whole document
     * has been built in memory, and any failure is thrown to the caller.
     */
    public static void exportAttendanceGuidanceCommitteeReferralWord(
            File outFile,
            String schoolName,
            String studentName,
            String safName,
            String faselName,
            String attendanceType,
            String thresholdText,
            String actionDate,
            List<String> absenceDateLines,
            String vicePrincipalName
    ) throws Exception {
        // Fails fast with a NullPointerException before any document work is done.
        Objects.requireNonNull(outFile, "outFile is required");

        // Normalises all inputs once, so the builders below read trimmed, defaulted values and
        // their own copy of the date list.
        StudentTableView view = new StudentTableView(
                schoolName,
                studentName,
                safName,
                faselName,
                attendanceType,
                thresholdText,
                actionDate,
                absenceDateLines,
                vicePrincipalName
        );

        // try-with-resources closes the document even when building or writing throws.
        try (XWPFDocument doc = new XWPFDocument()) {
            // Page setup comes first; the header table is then created before the body, which
            // makes it the first block on page one.
            setupPage(doc);

            // ✅ جدول الهيدر داخل الجسم (كمحتوى أول صفحة)
            addOfficialHeaderInBody(doc, view);

            addAttendanceReferralBody(doc, view);

            // FileOutputStream creates the file or truncates an existing one before the document
            // bytes are written.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

  
    // =========================================================================
    // Page setup
    // =========================================================================
    private static void setupPage(XWPFDocument doc) {
        // Reuses the body's section properties when present, so page settings are edited in place
        // rather than duplicated.
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();

        // Margins are in twips (1440 per inch), so 720 gives half an inch on every side.
        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();

        // ✅ تضييق الهوامش 
        mar.setTop(BigInteger.valueOf(720L));
        mar.setRight(BigInteger.valueOf(720L));
        mar.setBottom(BigInteger.valueOf(720L));
        mar.setLeft(BigInteger.valueOf(720L));

        // Header and footer distances of 450 twips; the gutter is zeroed so no extra binding space
        // is added.
        mar.setHeader(BigInteger.valueOf(450L));
        mar.setFooter(BigInteger.valueOf(450L));
        mar.setGutter(BigInteger.ZERO);

        if (!sectPr.isSetPgSz()) sectPr.addNewPgSz();
        // Page size in twips: 11906 by 16838 is about 210 by 297 mm, and the orientation is set to
        // portrait to match.
        sectPr.getPgSz().setW(BigInteger.valueOf(11906));
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    // =========================================================================
    // Official Header (inside body table)
    // =========================================================================
    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView view) {
        // One row and three cells; applyTableDirectionOnly below sets bidiVisual, so cell 0 is
        // shown on the right and cell 2 on the left.
        XWPFTable t = doc.createTable(1, 3);

        // 100 percent is stored as 5000 because OOXML percentage widths are in fiftieths of a
        // percent.
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        setTableFixedLayout(t);

        // With the fixed layout these widths are kept as set: 35.0 becomes 1750, 30.0 becomes
        // 1500, and their sum is the full 5000.
        setColumnWidthPct(t, 0, 35.0);
        setColumnWidthPct(t, 1, 30.0);
        setColumnWidthPct(t, 2, 35.0);

        XWPFTableRow row = t.getRow(0);
        // Row height in twips, 420 being 21 points.
        row.setHeight(420);

        // Cell variables are named by where they appear once the table is shown right to left.
        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo = row.getCell(1);
        XWPFTableCell cLeft = row.getCell(2);

        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // view is null-checked here, and emptyTo supplies the fallback school label when the name
        // is blank.
        String school = emptyTo(view == null ? "" : view.schoolName, "المدرسة");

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

        // Only the table's visual direction is set; cell vertical alignment was already fixed to
        // top above.
        applyTableDirectionOnly(t);

        // An empty paragraph whose bottom border draws the rule under the header.
        XWPFParagraph line = doc.createParagraph();
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);

        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();

        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        bottom.setVal(STBorder.SINGLE);
        // Border size is in eighths of a point, so 6 is a 0.75 pt line, drawn 2 points below the
        // paragraph text.
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * Clears the cell first so it holds no empty default paragraph, then adds one paragraph per
     * line, in order.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            // 6 twips of space after each line except the last, so the block ends with no trailing
            // gap.
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            setRunFont(r, FONT, 10, false, TEXT);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * The left block is three key/value lines; each pair shares a paragraph, with key and value in
     * separate runs.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell, String k1, String v1, String k2, String v2, String k3, String v3) {
        clearCell(cell);
        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Key and value are separate runs in one paragraph with no space added between them, so any
     * gap must be in the strings.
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
     * The picture size is given in points and converted to EMUs (12700 per point), so 102 by 51
     * points becomes 1295400 by 647700 EMUs.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        // getResourceAsStream returns null for a missing resource; that case and any exception
        // both put bold fallback text in place of the picture.
        try (InputStream is = GuidanceReferralWord.class.getResourceAsStream(LOGO)) {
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
            // If addPicture threw, the run created for it stays empty and this text goes into a
            // second run in the same paragraph.
            XWPFRun r = p.createRun();
            setRunFont(r, FONT, 10, true, TEXT);
            r.setText("وزارة التعليم");
        }
    }

    // =========================================================================
    // Attendance Referral Body
    // =========================================================================

    private static void addAttendanceReferralBody(XWPFDocument doc, StudentTableView view) {
        // Twips used as the start (right) indent of the greeting paragraphs; 200 twips is 10 pt.
        final int BODY_MARGIN = 200;     // 10pt-ish
        final int BODY_TABLE_WIDTH = 88;

        // The widest card cell shows studentName. safName and faselName fill the other two and
        // default to "الكل" when blank.
        String studentNameText = safe(view == null ? "" : view.studentName);
        String safText         = safe(view == null ? "" : view.safName);
        String faselText       = safe(view == null ? "" : view.faselName);

        String attendanceTypeText = safe(view == null ? "" : view.attendanceType);
        String thresholdText      = safe(view == null ? "" : view.thresholdText);

        // ===== Title (subject) =====
        XWPFTable titleTable = doc.createTable(1, 1);
        // 78 percent is stored as 3900 fiftieths; the title table is narrower than the 88 percent
        // letter and signature tables.
        setTableWidthPct(titleTable, 78);
        removeTableBorders(titleTable);
        // Alignment failures are ignored and leave the table at its default alignment.
        try { titleTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}

        XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
        // Fill and 180-twip padding make the title a coloured band; setCellTextFlow reuses the
        // cell's first paragraph instead of adding one.
        setCellShading(titleCell, TABLE_HEADER_BG);
        setCellPadding(titleCell, 180);

        setCellTextFlow(
                titleCell,
                "إحالة طالب/ة إلى لجنة التوجيه والإرشاد",
                true,
                14,
                TABLE_HEADER_FG,
                FlowAlign.CENTER,
                0
        );

        // Spacing is reset first, then 200 twips after are set, giving one fixed gap above the
        // greeting.
        XWPFParagraph spacer1 = doc.createParagraph();
        tightenPara(spacer1);
        spacer1.setSpacingAfter(200);

        // ===== Greeting =====
        XWPFParagraph salutation = doc.createParagraph();
        // applyParagraphDirectionAndAlign zeroes the left indent, so the left indent must be set
        // after it, as the next line does.
        applyParagraphDirectionAndAlign(salutation, FlowAlign.END, BODY_MARGIN);
        salutation.setIndentationLeft(BODY_MARGIN);
        salutation.setSpacingAfter(140);

        XWPFRun r = salutation.createRun();
        setRunFont(r, FONT, 13, false, TEXT);
        r.setText("المكرمون أعضاء لجنة التوجيه والإرشاد..");

        XWPFParagraph greeting = doc.createParagraph();
        applyParagraphDirectionAndAlign(greeting, FlowAlign.END, BODY_MARGIN);
        greeting.setIndentationLeft(BODY_MARGIN);
        greeting.setSpacingAfter(140);

        r = greeting.createRun();
        setRunFont(r, FONT, 13, false, TEXT);
        r.setText("السلام عليكم ورحمة الله وبركاته");

        // ===== Letter box =====
        XWPFTable letterBox = doc.createTable(1, 1);
        // The letter box is a one-cell table so the whole letter can share one fill, padding and
        // side border.
        setTableWidthPct(letterBox, 88);
        try { letterBox.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(letterBox);
        
        XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
        // The cell fill is applied before clearCell, since fill lives in cell properties that
        // removing paragraphs leaves alone.
        setCellShading(letterCell, "FBFDFF");
        setCellPadding(letterCell, 200);

        // خط جانبي على خلية الرسالة
        setCellLeftBorder(letterCell, TABLE_HEADER_BG, 24);
        // Removes the default empty paragraph so the intro line is the first content in the box.
        clearCell(letterCell);

        addBoxParagraph(letterCell,
                "نحيل إليكم الطالب/ة:",
                13,
                false,
                120);

        // بيانات الطالب داخل جدول معدل أفقياً
        addStudentCardToCell(letterCell, studentNameText, safText, faselText);

        // An empty paragraph with 80 twips after, leaving a gap after the card.
        addBoxParagraph(letterCell, "", 13, false, 80);

        // Builds one paragraph from fixed text and the bold type and threshold values; blank
        // values leave only the fixed text.
        addAbsenceReasonParagraph(
                letterCell,
                attendanceTypeText,
                thresholdText,
                80
        );

        // Empty or missing dates add nothing, so the closing request line then directly follows
        // the reason paragraph.
        addAbsenceDatesToCell(letterCell, view.absenceDateLines);

        addBoxParagraph(letterCell,
                "يرجى منكم دراسة حالة الطالب/ة واتخاذ ما ترونه مناسبًا من الحلول التربوية والعلاجية وفق الأنظمة والتعليمات.",
                13,
                false,
                0);

        // Sets right-to-left order and centres every cell vertically; the letter box has a single
        // cell.
        applyTableDirection(letterBox);

        // ===== Signature table =====
        XWPFTable signTable = doc.createTable(1, 2);
        setTableWidthPct(signTable, 88);
        try { signTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(signTable);
        
        
        // Two equal halves: 50.0 becomes 2500 fiftieths per cell.
        setColumnWidthPct(signTable, 0, 50.0);
        setColumnWidthPct(signTable, 1, 50.0);

        XWPFTableRow signRow = signTable.getRow(0);
        // 760 twips (38 pt) minimum row height leaves room for a handwritten signature and stamp.
        signRow.setHeight(760);

        XWPFTableCell sigCell = signRow.getCell(0);
        XWPFTableCell stampCell = signRow.getCell(1);

        setCellPadding(sigCell, 260);
        setCellPadding(stampCell, 260);

        // Both cells are emptied so the spacer paragraphs added next are the first content in
        // each.
        clearCell(sigCell);
        clearCell(stampCell);

        // ✅ خلية الاسم/التوقيع
        XWPFParagraph sigSpacer = sigCell.addParagraph();
        // An empty paragraph first, so the signature text starts one line below the cell top.
        sigSpacer.setSpacingAfter(0);

        XWPFParagraph sig = sigCell.addParagraph();
        applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);

        XWPFRun sigRun = sig.createRun();
        setRunFont(sigRun, FONT, 13, false, TEXT);
        sigRun.setText("وكيل/ة المدرسة:");
        sigRun.addBreak();

        XWPFRun sigRun2 = sig.createRun();
        setRunFont(sigRun2, FONT, 13, false, TEXT);
        // Shows the cleaned vice-principal name, or a dotted placeholder when it is blank.
        sigRun2.setText(signatureNameLine(view.signatureName));
        sigRun2.addBreak();

        // setText on a run that already has text appends another text element, so this line
        // follows the break inside the same run.
        sigRun2.setText("التوقيع: .....................................");

        XWPFParagraph stampSpacer = stampCell.addParagraph();
        stampSpacer.setSpacingAfter(0);

        XWPFParagraph stamp = stampCell.addParagraph();
        // START maps to right alignment; the 300-twip right indent is set after the call because
        // the call resets it to zero.
        applyParagraphDirectionAndAlign(stamp, FlowAlign.START, 0);
        stamp.setIndentationRight(300); // ✅ مسافة بسيطة من مركز الجدول

        XWPFRun stampRun = stamp.createRun();
        setRunFont(stampRun, FONT, 13, false, TEXT);
        stampRun.setText("الختم");

        // bidiVisual puts column 0 (the signature) on the right and the stamp on the left.
        applyTableDirectionOnly(signTable);
    }
    /**
     * Returns the trimmed text wrapped in U+200E left-to-right marks so digits and slashes keep
     * their order inside right-to-left paragraphs; null or blank input gives an empty string.
     */
    private static String formatDateDayMonthYear(String dateText) {
        if (dateText == null || dateText.trim().isEmpty()) {
            return "";
        }

        String value = dateText.trim();

        try {
            // Dashes are treated as slashes only for splitting and reassembly; when the value is
            // not reassembled, the original with its dashes is returned.
            String normalized = value.replace("-", "/");
            String[] parts = normalized.split("/");

            // Only three parts are reformatted; a value that does not split into exactly three
            // parts is returned as typed.
            if (parts.length == 3) {
                String first = parts[0].trim();
                String second = parts[1].trim();
                String third = parts[2].trim();

                // Single-character second and third parts gain a leading zero, so parts 3 and 7
                // become 03 and 07.
                if (second.length() == 1) second = "0" + second;
                if (third.length() == 1) third = "0" + third;

                // توحيد الصيغة فقط إذا كانت الصيغة الأصلية yyyy/mm/dd
                if (first.length() == 4) {
                    // The rebuilt value is used only when the first part has four characters;
                    // otherwise the padding is discarded and the original text is returned.
                    return "\u200E" + first + "/" + second + "/" + third + "\u200E";
                }
            }
        } catch (Exception ignored) {}

        // Fallback for any value not rebuilt above, still wrapped in direction marks.
        return "\u200E" + value + "\u200E";
    }
    /**
     * Lays out the absence lines inside the letter cell: up to five go one per paragraph, and more
     * are arranged in columns built from plain text.
     */
    private static void addAbsenceDatesToCell(XWPFTableCell cell, List<String> absenceDateLines) {
        List<String> cleanLines = new ArrayList<>();

        if (absenceDateLines != null) {
            for (String line : absenceDateLines) {
                // Each line is trimmed and reformatted; lines that end up empty are dropped, so
                // the counts below apply only to real entries.
                String text = formatAbsenceDateLineForWord(line);
                if (!text.isEmpty()) {
                    cleanLines.add(text);
                }
            }
        }

        // With no usable dates the method adds no paragraphs at all.
        if (cleanLines.isEmpty()) {
            return;
        }

        // 1 - 5 تواريخ: عمود واحد
        if (cleanLines.size() <= 5) {
            // Each date is its own bold 13 pt paragraph with 40 twips after.
            for (String line : cleanLines) {
                addBoxParagraph(cell, line, 13, true, 40);
            }
            return;
        }

        // أكثر من 5 تواريخ: مجموعات من 15 تاريخاً، حتى 3 أعمدة × 5 صفوف لكل مجموعة
        for (int groupStart = 0; groupStart < cleanLines.size(); groupStart += 15) {
            // Each group holds up to 15 entries in as many as 3 columns of 5. For 17 entries:
            // group 0 has 15 entries and 3 columns; group 15 has 2 entries and min(3, 6/5) = 1
            // column.
            int groupCount = Math.min(15, cleanLines.size() - groupStart);
            // (groupCount + 4) / 5 is the number of columns rounded up, so 12 entries need 3
            // columns and 6 need 2.
            int columnCount = Math.min(3, (groupCount + 4) / 5);

            for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
                StringBuilder lineBuilder = new StringBuilder();

                for (int col = 0; col < columnCount; col++) {
                    // Entries run down each column: with 12 entries, row 0 holds indexes 0, 5 and
                    // 10, and row 2 holds 2 and 7 because 12 is out of range.
                    int index = groupStart + (col * 5) + rowIndex;

                    // Skips slots past this group's last entry, so a short last column leaves its
                    // lower rows with fewer entries.
                    if (index < groupStart + groupCount) {
                        if (lineBuilder.length() > 0) {
                         // مسافة كبيرة مناسبة لعمودين/ثلاثة في الصفحة
                         lineBuilder.append("\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003");
                        }
                        lineBuilder.append(cleanLines.get(index));
                    }
                }

                // Rows with no entries, such as rows 2 to 4 of a two-entry group, produce no
                // paragraph.
                String rowText = lineBuilder.toString().trim();
                if (!rowText.isEmpty()) {
                    addBoxParagraph(cell, rowText, 13, true, 40);
                }
            }

            // فاصل بين مجموعات التواريخ في وورد
            if (groupStart + groupCount < cleanLines.size()) {
                // Groups are separated by an empty 1 pt paragraph with 90 twips after; none is
                // added after the final group.
                addBoxParagraph(cell, "", 1, false, 90);
            }
        }
    }
    /**
     * Inserts a nested one-row, three-cell table into the letter cell at a cursor moved to the
     * cell's end token; the cursor is disposed once the table exists.
     */
    private static void addStudentCardToCell(XWPFTableCell cell, String studentNameText, String safText, String faselText) {
        XmlCursor cursor = cell.getCTTc().newCursor();
        cursor.toEndToken();

        // The row and cell checks below cope with the table that insertNewTbl returns having fewer
        // than one row or three cells.
        XWPFTable studentCard = cell.insertNewTbl(cursor);
        cursor.dispose();

        setTableWidthPct(studentCard, 100);
        try { studentCard.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        setTableBorders(studentCard, "D6E0EA");
        setTableFixedLayout(studentCard);

        XWPFTableRow studentRow = studentCard.getRow(0);
        // Creates the row when the inserted table has none.
        if (studentRow == null) {
            studentRow = studentCard.createRow();
        }

        // Adds cells until the row has at least three, since the code below reads indexes 0 to 2.
        while (studentRow.getTableCells().size() < 3) {
            studentRow.addNewTableCell();
        }

        List<XWPFTableCell> cells = studentRow.getTableCells();

        // اسم الطالب أعرض من الصف والفصل
        setCellWidthPct(cells.get(0), 58.0);
        // Cell widths of 58, 30 and 12 percent become 2900, 1500 and 600 fiftieths, adding up to
        // the full table width.
        setCellWidthPct(cells.get(1), 30.0);
        setCellWidthPct(cells.get(2), 12.0);

        studentRow.setHeight(520);

        // Every card cell gets the same light fill and 200-twip padding on all four sides.
        for (int i = 0; i < cells.size(); i++) {
            XWPFTableCell studentCell = cells.get(i);
            setCellShading(studentCell, "FCFDFF");
            setCellPadding(studentCell, 200);
        }

        // RTL داخل الخلايا
        setCellTextFlow(cells.get(0), studentNameText, false, 13, TEXT, FlowAlign.END, 0);
        // safText and faselText are "الكل" when their inputs were blank, because StudentTableView
        // defaulted them.
        setCellTextFlow(cells.get(1), safText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(cells.get(2), faselText, false, 13, TEXT, FlowAlign.END, 0);

        // bidiVisual places cell 0, the student name, at the right edge.
        applyTableDirectionOnly(studentCard);
    }

    /**
     * Sets one cell's width in fiftieths of a percent, with the value rounded: 58.0 becomes 2900.
     */
    private static void setCellWidthPct(XWPFTableCell cell, double pct) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(Math.round(pct * 50.0)));
    }
    /**
     * Appends a new paragraph to the cell, aligned END with spacing reset, and writes the trimmed
     * text in one run; an empty text still adds a paragraph, which callers use as a spacer.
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
     * Builds one paragraph of five runs: fixed text, bold type, fixed text, bold threshold, then a
     * colon. Spacing is kept inside the fixed strings, since safe trims the two values.
     */
    private static void addAbsenceReasonParagraph(XWPFTableCell cell, String attendanceTypeText, String thresholdText, int spacingAfter) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);
        p.setSpacingAfter(spacingAfter);

        XWPFRun r1 = p.createRun();
        setRunFont(r1, FONT, 13, false, TEXT);
        r1.setText("وذلك بسبب  ");

        XWPFRun r2 = p.createRun();
        setRunFont(r2, FONT, 13, true, TEXT);
        r2.setText(safe(attendanceTypeText));

        XWPFRun r3 = p.createRun();
        setRunFont(r3, FONT, 13, false, TEXT);
        r3.setText("  لمدة  ");

        XWPFRun r4 = p.createRun();
        setRunFont(r4, FONT, 13, true, TEXT);
        r4.setText(safe(thresholdText));

        XWPFRun r5 = p.createRun();
        setRunFont(r5, FONT, 13, false, TEXT);
        r5.setText(":");
    }
    /**
     * Splits a line at the first " - " into a leading label and a date part, formats only the date
     * part, and rejoins them with the same separator.
     */
    private static String formatAbsenceDateLineForWord(String line) {
        String value = safe(line).trim();

        if (value.isEmpty()) {
            return "";
        }

        // Without this exact spaced separator, the whole line is treated as a date.
        String separator = " - ";
        int dashIndex = value.indexOf(separator);

        if (dashIndex < 0) {
            return formatDateDayMonthYear(value);
        }

        // Text after the first separator, including any further dashes, goes to
        // formatDateDayMonthYear as one date.
        String dayName = value.substring(0, dashIndex).trim();
        String dateText = value.substring(dashIndex + separator.length()).trim();

        return dayName + separator + formatDateDayMonthYear(dateText);
    }

    /**
     * Size is in eighths of a point, so the 24 passed for the letter box gives a 3 pt line; any
     * failure leaves the cell without this border.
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
     * Replaces the text of the cell's first paragraph instead of adding a paragraph, then centres
     * the cell vertically.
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
        // Reuses an existing paragraph, creating one only when the cell has none.
        XWPFParagraph p = firstParagraph(cell);
        clearRuns(p);

        // Tightening comes before direction and alignment because tightenPara zeroes indentation
        // and would wipe indentStartTwips if called after.
        tightenPara(p);
        applyParagraphDirectionAndAlign(p, align, indentStartTwips);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, colorHex);
        r.setText(safe(text));

        // Vertical centring is written to the cell properties, so it applies to the whole cell.
        setCellVerticalCenter(cell);
    }

    // =========================================================================
    // Styling helpers
    // =========================================================================
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        // The high-level setters come first; the block below then writes the same settings into
        // the run properties for every script slot.
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        if (color != null) r.setColor(color);

        try {
            // Reuses the first rFonts element, so the four font slots are overwritten rather than
            // added again.
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            CTFonts fonts = pr.sizeOfRFontsArray() > 0 ? pr.getRFontsArray(0) : pr.addNewRFonts();
            fonts.setAscii(font);
            fonts.setHAnsi(font);
            fonts.setCs(font);
            fonts.setEastAsia(font);

            (pr.sizeOfSzArray() > 0 ? pr.getSzArray(0) : pr.addNewSz()).setVal(BigInteger.valueOf(size * 2L));
            // Sizes are in half-points, so 13 pt becomes 26. The complex-script size, which Arabic
            // text uses, is set to the same value.
            pr.addNewSzCs().setVal(BigInteger.valueOf(size * 2L));

            (pr.sizeOfBArray() > 0 ? pr.getBArray(0) : pr.addNewB()).setVal(bold ? "1" : "0");
            // Complex-script bold mirrors the normal bold value, so Arabic runs get the same
            // weight.
            pr.addNewBCs().setVal(bold ? "1" : "0");

            // Marks the run's text as right to left.
            pr.addNewRtl().setVal("1");
        } catch (Throwable ignored) {}
    }

    /**
     * Turns on bidi for the paragraph, puts the start indent on the right, and maps FlowAlign to
     * justification: CENTER to center, END to left, START to right. It also marks every run
     * already in the paragraph as right to left.
     */
    private static void applyParagraphDirectionAndAlign(XWPFParagraph p, FlowAlign align, int indentStartTwips) {
        if (p == null) return;

        // Paragraph properties are created on demand, since a new paragraph may have none.
        CTPPr ppr = p.getCTP().isSetPPr() ? p.getCTP().getPPr() : p.getCTP().addNewPPr();
        if (!ppr.isSetBidi()) ppr.addNewBidi();
        ppr.getBidi().setVal("1");

        // Negative indents are clamped to zero, and the left indent is always reset, so callers
        // needing one set it afterward.
        p.setIndentationRight(Math.max(0, indentStartTwips));
        p.setIndentationLeft(0);

        if (!ppr.isSetJc()) ppr.addNewJc();

        // jc is written to the properties directly and again through setAlignment; both set the
        // same value.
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

        // Only runs that exist at call time are marked; runs created later rely on setRunFont for
        // their rtl flag.
        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Resets spacing to zero, line spacing to single, and all indents to zero; callers set any
     * spacing or indent they need after this call.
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
     * Returns the first paragraph, or adds one when the cell has none.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) return cell.addParagraph();
        return cell.getParagraphs().get(0);
    }

    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) return;
        // Runs are removed from the last to the first so the indexes still to be removed stay
        // valid.
        for (int i = p.getRuns().size() - 1; i >= 0; i--) p.removeRun(i);
    }

    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        // Removes paragraphs in reverse order so indexes stay valid; the cell is left with no
        // paragraphs until the caller adds one.
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    // =========================================================================
    // Table helpers
    // =========================================================================
    private static void setTableWidthPct(XWPFTable table, int pct) {
        // The int percentage is stored in fiftieths: 88 becomes 4400.
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * A fixed layout keeps the set column widths instead of resizing columns to fit their content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Gives all six table borders (outer edges and inside lines) the same single line style and
     * colour.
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
     * Size 8 eighths is a 1 pt single line.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets all six table borders to nil with zero size, so no lines are drawn, including between
     * cells.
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
     * Writes the width to the cell at colIndex in every row; rows too short for that index are
     * skipped, and a failure in one row does not stop the others.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, double pct) {
        if (table == null) return;
        for (XWPFTableRow row : table.getRows()) {
            try {
                if (row == null) continue;
                List<XWPFTableCell> cells = row.getTableCells();
                // Rows with no cell at colIndex are skipped instead of throwing.
                if (cells == null || cells.size() <= colIndex) continue;

                XWPFTableCell cell = cells.get(colIndex);
                if (cell == null) continue;

                CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
                CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
                w.setType(STTblWidth.PCT);
                w.setW(BigInteger.valueOf(Math.round(pct * 50.0)));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Sets the same inner margin on all four sides in DXA units (twips), so 30 is 1.5 pt; any
     * failure leaves the cell's margins unchanged.
     */
    private static void setCellPadding(XWPFTableCell cell, int padTwips) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcMar mar = tcPr.isSetTcMar() ? tcPr.getTcMar() : tcPr.addNewTcMar();

            // Each margin side is created only when missing and then overwritten.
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
     * Shading with the CLEAR pattern shows the fill colour as a solid background.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        // The pattern is set before the fill on one reused shading element, so repeated calls only
        // change the colour.
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * Writes vAlign = center to the cell properties directly, creating the element when missing.
     */
    private static void setCellVerticalCenter(XWPFTableCell cell) {
        CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        if (!pr.isSetVAlign()) pr.addNewVAlign();
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    /**
     * Sets bidiVisual on the table so its cells are shown right to left; cell properties are left
     * alone.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;

        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();

        // Created if missing, then set to "1", so repeated calls leave one element turned on.
        if (!pr.isSetBidiVisual()) pr.addNewBidiVisual();
        pr.getBidiVisual().setVal("1");
    }

    /**
     * Direction plus vertical centring of every cell, applied through both the POI setter and the
     * raw property.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) return;

        applyTableDirectionOnly(t);

        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                // Overrides any vertical alignment set earlier, so content is centred in every
                // cell of this table.
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                setCellVerticalCenter(cell);
            }
        }
    }

    // =========================================================================
    // Utils
    // =========================================================================
    private static String safe(String s) {
        // Null becomes empty and other values are trimmed; every text written to a run passes
        // through here.
        return s == null ? "" : s.trim();
    }

    /**
     * Applies safe first, so whitespace-only input also takes the fallback.
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * A blank name gives the label followed by a dotted line to fill in by hand; otherwise the
     * label is followed by the name.
     */
    private static String signatureNameLine(String name) {
        String cleanName = safe(name);

        if (cleanName.isEmpty()) {
            return "الإسم: ........................................";
        }

        return "الإسم: " + cleanName;
    }

    /**
     * Logical text positions for a right-to-left paragraph; applyParagraphDirectionAndAlign turns
     * them into jc values.
     */
    private enum FlowAlign {START, CENTER, END}

    /**
     * Immutable holder of the normalised inputs, built once per export and read by the header and
     * body builders.
     */
    private static final class StudentTableView {
        final String schoolName;
        final String studentName;
        final String safName;
        final String faselName;
        final String attendanceType;
        final String thresholdText;
        final String actionDate;
        final List<String> absenceDateLines;
        final String signatureName;

        private StudentTableView(
                String schoolName,
                String studentName,
                String safName,
                String faselName,
                String attendanceType,
                String thresholdText,
                String actionDate,
                List<String> absenceDateLines,
                String signatureName
        ) {
            // Blank school names take the fallback label, the same one addOfficialHeaderInBody
            // uses.
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.studentName = emptyTo(studentName, "");
            // Blank safName and faselName both become "الكل" and appear as such in the student
            // card.
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            this.attendanceType = emptyTo(attendanceType, "");
            this.thresholdText = emptyTo(thresholdText, "");
            this.actionDate = emptyTo(actionDate, "");
            // Null becomes an empty list; otherwise the entries are copied into a new list, so
            // later changes to the caller's list do not affect the document.
            this.absenceDateLines = absenceDateLines == null ? new ArrayList<>() : new ArrayList<>(absenceDateLines);
            // Kept trimmed but possibly empty, so signatureNameLine can choose between the name
            // and the placeholder.
            this.signatureName = safe(signatureName);
        }
    }
}
