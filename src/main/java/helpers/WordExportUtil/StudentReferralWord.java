/*
 * Builds a right-to-left Word letter that refers a student to the counselor and writes it to a
 * file, using Apache POI. The public entry point first normalizes its inputs into a
 * StudentTableView. It then sets up an A4 page and appends the blocks in document order: a
 * borderless three-cell header, a title band, the greeting lines, a shaded letter box, and a
 * signature and stamp table. Every run and paragraph goes through setRunFont and
 * applyParagraphDirectionAndAlign, so fonts, sizes and RTL flags are written both through the POI
 * API and directly into the underlying XML.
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

/**
 * Arabic (RTL, Cairo) Word export of a student referral letter to the student counselor.
 * Laid out for an A4 page in portrait orientation.
 */
public final class StudentReferralWord {

    /**
     * Font family written by setRunFont into every font slot (ascii, hAnsi, complex script, east
     * Asian), so Arabic and Latin text use the same face.
     */
    private static final String FONT = "Cairo";
    /**
     * Classpath path read by addHeaderLogo; if the resource cannot be opened, the header shows
     * fallback text instead.
     */
    private static final String LOGO = "/images/moe.png";

    /**
     * Colors are six-digit hex RGB strings without a leading '#', as Word expects in w:color and
     * w:fill.
     */
    private static final String HEADER_LINE_COLOR = "9CA3AF";
    private static final String TEXT = "111827";

    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";

    /**
     * Point size for header text; setRunFont doubles it into half-points for the XML size
     * elements.
     */
    private static final int FONT_SIZE = 10;

    private StudentReferralWord() {
    }

    /**
     * Convenience overload that passes an empty vice principal name, so signatureNameLine prints
     * the label followed by a dotted blank.
     */
    public static void exportAttendanceStudentCounselorReferralWord(File outFile,
                                                                    String schoolName,
                                                                    String studentName,
                                                                    String safName,
                                                                    String faselName,
                                                                    String attendanceType,
                                                                    String thresholdText,
                                                                    String actionDate,
                                                                    List<String> absenceDateLines) throws Exception {
        exportAttendanceStudentCounselorReferralWord(outFile, schoolName, studentName, safName, faselName,
                attendanceType, thresholdText, actionDate, absenceDateLines, "");
    }

    public static void exportAttendanceStudentCounselorReferralWord(File outFile,
                                                                    String schoolName,
                                                                    String studentName,
                                                                    String safName,
                                                                    String faselName,
                                                                    String attendanceType,
                                                                    String thresholdText,
                                                                    String actionDate,
                                                                    List<String> absenceDateLines,
                                                                    String vicePrincipalName) throws Exception {
        // Only the output file is checked; every other argument may be null and is replaced by a
        // default in StudentTableView.
        Objects.requireNonNull(outFile, "outFile is required");
        StudentTableView view = new StudentTableView(schoolName, studentName, safName, faselName,
                attendanceType, thresholdText, actionDate, absenceDateLines, vicePrincipalName);

        // The document is built fully in memory and only written at the end; try-with-resources
        // closes it even when writing fails, and any exception reaches the caller.
        try (XWPFDocument doc = new XWPFDocument()) {
            // Order matters because createTable and createParagraph append at the end of the body,
            // so call order is visual order.
            setupPage(doc);
            addOfficialHeaderInBody(doc, view);
            addAttendanceReferralBody(doc, view);

            // FileOutputStream replaces any existing file content.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    private static void setupPage(XWPFDocument doc) {
        // Reuses the body's section properties if present, otherwise creates them, so the margins
        // and size below apply to the single section.
        CTSectPr sectPr = doc.getDocument().getBody().isSetSectPr()
                ? doc.getDocument().getBody().getSectPr()
                : doc.getDocument().getBody().addNewSectPr();
        CTPageMar mar = sectPr.isSetPgMar() ? sectPr.getPgMar() : sectPr.addNewPgMar();
        // Margins are in twips (1440 per inch): 720 gives half an inch on every side; header and
        // footer distances are 450 twips.
        mar.setTop(BigInteger.valueOf(720));
        mar.setRight(BigInteger.valueOf(720));
        mar.setBottom(BigInteger.valueOf(720));
        mar.setLeft(BigInteger.valueOf(720));
        mar.setHeader(BigInteger.valueOf(450));
        mar.setFooter(BigInteger.valueOf(450));
        mar.setGutter(BigInteger.ZERO);

        if (!sectPr.isSetPgSz()) sectPr.addNewPgSz();
        // 11906 by 16838 twips is the A4 size (210 by 297 mm).
        sectPr.getPgSz().setW(BigInteger.valueOf(11906));
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView view) {
        // Three cells laid out by bidiVisual (set at the end of this method), so cell 0 appears on
        // the right: the ministry lines go right, the logo in the middle, the reference fields on
        // the left.
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);
        // Fixed layout makes Word honor the 35/30/35 column widths instead of resizing to fit the
        // content.
        setTableFixedLayout(t);

        // Widths are percentages converted to fiftieths of a percent: 35.0 becomes 1750 and 30.0
        // becomes 1500, summing to 5000, which is 100 percent.
        setColumnWidthPct(t, 0, 35.0);
        setColumnWidthPct(t, 1, 30.0);
        setColumnWidthPct(t, 2, 35.0);

        XWPFTableRow row = t.getRow(0);
        // Row height is in twips (420 is about 0.29 inch).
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

        // The view already defaults the school name, but this fallback also covers a null view.
        String school = emptyTo(view == null ? "" : view.schoolName, "المدرسة");

        addHeaderRightBlock(cRight, "المملكة العربية السعودية", "وزارة التعليم", school);
        addHeaderLogo(cLogo);
        addHeaderLeftBlock(cLeft, "الرقم:", "...........", "التاريخ:", "...........", "المرفقات:", "...........");

        // Must run after the cells are filled; it only sets table-level bidiVisual and does not
        // touch the cells.
        applyTableDirectionOnly(t);

        // An empty paragraph whose bottom border draws the divider rule under the header table:
        // size 6 eighths of a point (0.75 pt), 2 points from the text.
        XWPFParagraph line = doc.createParagraph();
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

    /**
     * Writes each argument as its own end-aligned paragraph with 6 points after every line except
     * the last, so the block ends flush with the cell padding.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        // POI creates cells with one empty paragraph; clearing first avoids a blank line above the
        // text.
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
     * Writes three key/value pairs, one paragraph each, with the key and value as separate runs so
     * they can be styled independently.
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
     * Puts a centered PNG in the middle header cell at 102 by 51 points, which Units.toEMU
     * converts to EMU (12700 per point).
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        // try-with-resources closes the classpath stream; a null stream means the resource is
        // missing.
        try (InputStream is = StudentReferralWord.class.getResourceAsStream(LOGO)) {
            if (is != null) {
                XWPFRun r = p.createRun();
                r.addPicture(is,
                        Document.PICTURE_TYPE_PNG,
                        "moe.png",
                        Units.toEMU(102),
                        Units.toEMU(51));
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

    private static void addAttendanceReferralBody(XWPFDocument doc, StudentTableView view) {
        int BODY_MARGIN = 200;
        int BODY_TABLE_WIDTH = 88;

        // Each value is trimmed and null becomes empty, so the card and reason paragraph never
        // receive null.
        String studentNameText = safe(view == null ? "" : view.studentName);
        String safText = safe(view == null ? "" : view.safName);
        String faselText = safe(view == null ? "" : view.faselName);
        String attendanceTypeText = safe(view == null ? "" : view.attendanceType);
        String thresholdText = safe(view == null ? "" : view.thresholdText);

        XWPFTable titleTable = doc.createTable(1, 1);
        // The title band spans 78 percent of the text width (3900 in fiftieths of a percent) and
        // has no borders; its color comes only from the cell shading.
        setTableWidthPct(titleTable, 78);
        removeTableBorders(titleTable);
        // Any error from setting the alignment, including a linkage error, is swallowed, so the
        // table keeps its default alignment rather than aborting the export.
        try { titleTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}

        XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
        setCellShading(titleCell, "1F4E79");
        setCellPadding(titleCell, 180);
        // Writes into the cell's existing paragraph in bold 14 pt white, centered, on the dark
        // fill set just above.
        setCellTextFlow(titleCell, "إحالة طالب/ة الى الموجه الطلابي /الموجهة الطلابية",
                true, 14, "FFFFFF", FlowAlign.CENTER, 0);

        // An empty paragraph also keeps the title table and the next paragraph from being
        // adjacent; its 200 twips after make the gap below the title.
        XWPFParagraph spacer1 = doc.createParagraph();
        tightenPara(spacer1);
        spacer1.setSpacingAfter(200);

        XWPFParagraph salutation = doc.createParagraph();
        // The 200 passed here becomes the right indent, and the next line adds the same amount on
        // the left, because applyParagraphDirectionAndAlign always zeroes the left indent.
        applyParagraphDirectionAndAlign(salutation, FlowAlign.END, 200);
        salutation.setIndentationLeft(200);
        salutation.setSpacingAfter(140);
        XWPFRun salutationRun = salutation.createRun();
        setRunFont(salutationRun, FONT, 13, false, TEXT);
        salutationRun.setText("المكرم الموجه الطلابي / الموجهة الطلابية..");

        XWPFParagraph greeting = doc.createParagraph();
        applyParagraphDirectionAndAlign(greeting, FlowAlign.END, 200);
        greeting.setIndentationLeft(200);
        greeting.setSpacingAfter(140);
        XWPFRun greetingRun = greeting.createRun();
        setRunFont(greetingRun, FONT, 13, false, TEXT);
        greetingRun.setText("السلام عليكم ورحمة الله وبركاته");

        // The letter box is a one-cell table at 88 percent width, with a light fill, 200-twip
        // padding and a thick colored border on the left edge only.
        XWPFTable letterBox = doc.createTable(1, 1);
        setTableWidthPct(letterBox, 88);
        try { letterBox.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(letterBox);
        XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
        setCellShading(letterCell, "FBFDFF");
        setCellPadding(letterCell, 200);
        // Border size is in eighths of a point, so 24 draws a 3 pt bar.
        setCellLeftBorder(letterCell, "1F4E79", 24);
        // Clearing removes only paragraphs; the shading, padding and border already written to the
        // cell properties stay.
        clearCell(letterCell);

        // The box contents are appended in reading order: intro line, student card, blank spacer,
        // reason, absence dates, closing request.
        addBoxParagraph(letterCell, "نحيل إليكم الطالب/ة:", 13, false, 120);
        addStudentCardToCell(letterCell, studentNameText, safText, faselText);
        // An empty text paragraph serves as an 80-twip spacer after the nested card table.
        addBoxParagraph(letterCell, "", 13, false, 80);
        addAbsenceReasonParagraph(letterCell, attendanceTypeText, thresholdText, 80);
        // Dates are formatted, blank lines are dropped, and more than five dates are arranged in
        // columns; nothing is added when no usable dates remain.
        addAbsenceDatesToCell(letterCell, view.absenceDateLines);
        addBoxParagraph(letterCell,
                "يرجى منكم متابعة الطالب/ة ودراسة حالته/حالتها، ووضع الحلول التربوية والعلاجية المناسبة.",
                13, false, 0);
        // Besides bidiVisual, this vertically centers the box's single cell.
        applyTableDirection(letterBox);

        // Two equal columns; with bidiVisual, cell 0 (signature) shows on the right and cell 1
        // (stamp) on the left.
        XWPFTable signTable = doc.createTable(1, 2);
        setTableWidthPct(signTable, 88);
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

        // A leading empty paragraph pushes the signature text down from the top padding.
        XWPFParagraph sigSpacer = sigCell.addParagraph();
        sigSpacer.setSpacingAfter(0);
        XWPFParagraph sig = sigCell.addParagraph();
        applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);
        XWPFRun sigRun = sig.createRun();
        setRunFont(sigRun, FONT, 13, false, TEXT);
        sigRun.setText("وكيل/ة المدرسة:");
        // Label, name line and signature line share one paragraph, separated by line breaks
        // instead of separate paragraphs.
        sigRun.addBreak();
        XWPFRun sigRun2 = sig.createRun();
        setRunFont(sigRun2, FONT, 13, false, TEXT);
        // signatureNameLine prints the name after its label, or a dotted blank when no name was
        // given.
        sigRun2.setText(signatureNameLine(view.signatureName));
        sigRun2.addBreak();
        // setText on a run that already has text appends, so after the break this adds the fixed
        // escaped label with a dotted blank on its own line.
        sigRun2.setText("\u0627\u0644\u062a\u0648\u0642\u064a\u0639: .....................................");

        XWPFParagraph stampSpacer = stampCell.addParagraph();
        stampSpacer.setSpacingAfter(0);
        XWPFParagraph stamp = stampCell.addParagraph();
        // START maps to right justification; the 300-twip right indent is set afterwards because
        // the call zeroes it.
        applyParagraphDirectionAndAlign(stamp, FlowAlign.START, 0);
        stamp.setIndentationRight(300);
        XWPFRun stampRun = stamp.createRun();
        setRunFont(stampRun, FONT, 13, false, TEXT);
        stampRun.setText("الختم");
        applyTableDirectionOnly(signTable);
    }

    /**
     * Builds one sentence from five runs: fixed text in regular weight around the attendance type
     * and threshold in bold, ending with a colon that introduces the date list.
     */
    private static void addAbsenceReasonParagraph(XWPFTableCell cell,
                                                  String attendanceTypeText,
                                                  String thresholdText,
                                                  int spacingAfter) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);
        p.setSpacingAfter(spacingAfter);

        XWPFRun r1 = p.createRun();
        setRunFont(r1, FONT, 13, false, TEXT);
        // The values are trimmed by safe, so the extra spaces inside these fixed runs provide the
        // gaps around the bold values.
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
     * Accepts either a bare date or "day - date", split on the first space-padded " - " only.
     * Because the date part uses unspaced dashes, "Name - YYYY-M-D" splits into "Name" and
     * "YYYY-M-D", and only the date part is reformatted.
     */
    private static String formatAbsenceDateLineForWord(String line) {
        String value = safe(line).trim();
        // Blank or null lines return "", which addAbsenceDatesToCell treats as a line to drop.
        if (value.isEmpty()) return "";

        String separator = " - ";
        int dashIndex = value.indexOf(separator);
        if (dashIndex < 0) {
            return formatDateDayMonthYear(value);
        }

        String dayName = value.substring(0, dashIndex).trim();
        String dateText = value.substring(dashIndex + separator.length()).trim();
        return dayName + separator + formatDateDayMonthYear(dateText);
    }

    /**
     * Normalizes dashes to slashes and, only when there are exactly three parts and the first has
     * four characters, rebuilds the value as year/month/day with one-digit parts zero-padded:
     * parts of lengths 4, 1, 2 come out as 4, 2, 2.
     */
    private static String formatDateDayMonthYear(String dateText) {
        if (dateText == null || dateText.trim().isEmpty()) return "";
        String value = dateText.trim();

        try {
            String normalized = value.replace("-", "/");
            String[] parts = normalized.split("/");

            if (parts.length == 3) {
                String first = parts[0].trim();
                String second = parts[1].trim();
                String third = parts[2].trim();

                // Only the second and third parts are padded; a four-character first part is left
                // as is.
                if (second.length() == 1) second = "0" + second;
                if (third.length() == 1) third = "0" + third;

                if (first.length() == 4) {
                    return "\u200E" + first + "/" + second + "/" + third + "\u200E";
                }
            }
        } catch (Exception ignored) {
        }

        return "\u200E" + value + "\u200E";
    }

    /**
     * Up to five dates get one bold paragraph each; more are packed several per paragraph so the
     * letter stays short.
     */
    private static void addAbsenceDatesToCell(XWPFTableCell cell, List<String> absenceDateLines) {
        List<String> cleanLines = new ArrayList<>();
        if (absenceDateLines != null) {
            for (String line : absenceDateLines) {
                String text = formatAbsenceDateLineForWord(line);
                if (!text.isEmpty()) cleanLines.add(text);
            }
        }

        if (cleanLines.isEmpty()) return;

        if (cleanLines.size() <= 5) {
            for (String line : cleanLines) {
                addBoxParagraph(cell, line, 13, true, 40);
            }
            return;
        }

        // More than five dates: lay them out in groups of up to 15, as up to 3 columns of 5 rows
        for (int groupStart = 0; groupStart < cleanLines.size(); groupStart += 15) {
            // Example with 17 dates: the first group takes 15, and (15+4)/5 gives 3 columns; the
            // second group takes 2 and gets 1 column. With 7 dates, one group of 7 gets 2 columns.
            int groupCount = Math.min(15, cleanLines.size() - groupStart);
            int columnCount = Math.min(3, (groupCount + 4) / 5);

            for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
                StringBuilder lineBuilder = new StringBuilder();

                for (int col = 0; col < columnCount; col++) {
                    // Entries fill column by column: row r holds entries r, r+5 and r+10 of the
                    // group, so the seven-date example gives rows "0,5", "1,6", "2", "3", "4".
                    int index = groupStart + (col * 5) + rowIndex;
                    if (index < groupStart + groupCount) {
                        if (lineBuilder.length() > 0) {
                            lineBuilder.append("\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003");
                        }
                        lineBuilder.append(cleanLines.get(index));
                    }
                }

                String rowText = lineBuilder.toString().trim();
                // Rows with no entries are skipped, e.g. rows 2 to 4 of a two-date group.
                if (!rowText.isEmpty()) {
                    addBoxParagraph(cell, rowText, 13, true, 40);
                }
            }

            // Between groups (never after the last one), a 1-point empty paragraph with 90 twips
            // after separates the blocks.
            if (groupStart + groupCount < cleanLines.size()) {
                addBoxParagraph(cell, "", 1, false, 90);
            }
        }
    }

    /**
     * Nests a one-row, three-cell bordered table inside the letter cell showing the student name
     * (58 percent), the safName value (30) and the faselName value (12), all end-aligned.
     */
    private static void addStudentCardToCell(XWPFTableCell cell,
                                             String studentNameText,
                                             String safText,
                                             String faselText) {
        // The cursor is moved to the cell's end token so the table is inserted after the content
        // already in the cell; it is disposed right after to release it.
        XmlCursor cursor = cell.getCTTc().newCursor();
        cursor.toEndToken();
        XWPFTable studentCard = cell.insertNewTbl(cursor);
        cursor.dispose();

        setTableWidthPct(studentCard, 100);
        try { studentCard.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        setTableBorders(studentCard, "D6E0EA");
        setTableFixedLayout(studentCard);

        XWPFTableRow studentRow = studentCard.getRow(0);
        // Covers an inserted table that comes back without a row or with fewer than three cells,
        // so the fixed indexes 0 to 2 below exist.
        if (studentRow == null) studentRow = studentCard.createRow();
        while (studentRow.getTableCells().size() < 3) studentRow.addNewTableCell();

        List<XWPFTableCell> cells = studentRow.getTableCells();
        setCellWidthPct(cells.get(0), 58.0);
        setCellWidthPct(cells.get(1), 30.0);
        setCellWidthPct(cells.get(2), 12.0);

        studentRow.setHeight(520);
        for (XWPFTableCell studentCell : cells) {
            setCellShading(studentCell, "FCFDFF");
            setCellPadding(studentCell, 200);
        }

        setCellTextFlow(cells.get(0), studentNameText, false, 13, "111827", FlowAlign.END, 0);
        setCellTextFlow(cells.get(1), safText, false, 13, "111827", FlowAlign.END, 0);
        setCellTextFlow(cells.get(2), faselText, false, 13, "111827", FlowAlign.END, 0);
        applyTableDirectionOnly(studentCard);
    }

    /**
     * Per-cell width in fiftieths of a percent: 58.0 becomes 2900, rounded to the nearest whole
     * unit.
     */
    private static void setCellWidthPct(XWPFTableCell cell, double pct) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
        w.setType(STTblWidth.PCT);
        w.setW(java.math.BigInteger.valueOf(Math.round(pct * 50.0)));
    }

    /**
     * Appends one end-aligned paragraph with one run; empty text yields a blank line of the given
     * size, which callers use as a spacer.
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
     * Sets only the left edge of the cell border; errors are swallowed so decoration never aborts
     * the export.
     */
    private static void setCellLeftBorder(XWPFTableCell cell, String hexColor, int size) {
        try {
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTcBorders borders = tcPr.isSetTcBorders() ? tcPr.getTcBorders() : tcPr.addNewTcBorders();
            CTBorder left = borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft();
            left.setVal(STBorder.SINGLE);
            left.setSz(BigInteger.valueOf(size));
            left.setColor(hexColor);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reuses the cell's first paragraph instead of adding one, so the cell gets no extra empty
     * line, then replaces its runs and centers the cell vertically.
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
        // tightenPara runs before the direction call because it zeroes indents; the reverse order
        // would erase indentStartTwips.
        tightenPara(p);
        applyParagraphDirectionAndAlign(p, align, indentStartTwips);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, colorHex);
        r.setText(safe(text));
        setCellVerticalCenter(cell);
    }

    /**
     * Sets the font through the POI API, then again in the raw run properties so complex-script
     * text (Arabic) also gets the font, size, weight and RTL flag.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        if (color != null) {
            r.setColor(color);
        }
        try {
            // XML sizes are half-points, so size 13 is written as 26; the first font, size and
            // bold elements are reused if present, while szCs, bCs and rtl are added on each call.
            // A failure here keeps whatever the POI setters already applied.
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
        } catch (Throwable ignored) {
        }
    }

    /**
     * Marks the paragraph as bidi, sets the right indent to max(0, indentStartTwips) and the left
     * indent to 0, then justifies it: CENTER maps to center, END to LEFT and START to RIGHT.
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
            // Justification is written both to the raw jc element and through setAlignment so the
            // two stay the same.
            p.setAlignment(ParagraphAlignment.CENTER);
        } else if (align == FlowAlign.END) {
            ppr.getJc().setVal(STJc.LEFT);
            p.setAlignment(ParagraphAlignment.LEFT);
        } else {
            ppr.getJc().setVal(STJc.RIGHT);
            p.setAlignment(ParagraphAlignment.RIGHT);
        }

        // Runs that already exist are flagged RTL; runs created later get the flag from
        // setRunFont.
        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Resets spacing to zero with single line spacing and clears all indents; callers set any
     * spacing or indent they need afterwards.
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
     * Cells created by POI already hold one empty paragraph; one is added only if the cell has
     * none.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() != null && !cell.getParagraphs().isEmpty()) {
            return cell.getParagraphs().get(0);
        }
        return cell.addParagraph();
    }

    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) return;
        // Removal goes from the last index down so removing a run does not shift the runs still to
        // be visited.
        for (int i = p.getRuns().size() - 1; i >= 0; i--) {
            p.removeRun(i);
        }
    }

    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        // Same reverse order for paragraphs; this leaves the cell with no paragraphs until the
        // caller adds one.
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) cell.removeParagraph(i);
    }

    /**
     * Table width in fiftieths of a percent: 88 becomes 4400 and 100 becomes 5000.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblWidth w = pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(STTblWidth.PCT);
        w.setW(BigInteger.valueOf((long) pct * 50));
    }

    /**
     * Fixed layout keeps the widths set here instead of auto-fitting to content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * All six edges, including the inner horizontal and vertical lines, get the same single 1 pt
     * border (size 8 eighths).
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
     * Sets all six edges, including the inner lines, to NIL with zero size so no border is drawn.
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
     * Applies the width to the given column of every row; rows that lack the column are skipped,
     * and an error in one row does not stop the others.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, double pct) {
        if (table == null) return;
        for (XWPFTableRow row : table.getRows()) {
            try {
                if (row == null) continue;
                List<XWPFTableCell> cells = row.getTableCells();
                if (cells == null || cells.size() <= colIndex) continue;
                XWPFTableCell cell = cells.get(colIndex);
                if (cell == null) continue;
                CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
                CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
                w.setType(STTblWidth.PCT);
                w.setW(BigInteger.valueOf(Math.round(pct * 50.0)));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Sets the same inner margin on all four sides in DXA units (twips), so 200 gives about 0.14
     * inch.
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
     * The CLEAR pattern with a fill color gives a solid background of fillHex.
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

    /**
     * bidiVisual lays out the table's columns from right to left, so cell 0 is on the right; cells
     * and paragraphs are not touched.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (!pr.isSetBidiVisual()) pr.addNewBidiVisual();
        pr.getBidiVisual().setVal("1");
    }

    /**
     * Adds vertical centering on every cell, both through the POI setter and through the raw
     * vAlign element.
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
     * Null becomes ""; everything else is trimmed, which is why fixed runs carry their own padding
     * spaces.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Blank or null input returns the fallback; with a fallback of "", the result is just the
     * trimmed value.
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * The escaped label is always printed; it is followed by the trimmed name, or by a dotted
     * blank when the name is empty.
     */
    private static String signatureNameLine(String name) {
        String cleanName = safe(name);
        return cleanName.isEmpty() ? "\u0627\u0644\u0625\u0633\u0645: ........................................"
                : "\u0627\u0644\u0625\u0633\u0645: " + cleanName;
    }

    /**
     * START is written as right justification and END as left (see
     * applyParagraphDirectionAndAlign).
     */
    private enum FlowAlign { START, CENTER, END }

    /**
     * Input values fixed at construction: strings trimmed with fallbacks applied, so the layout
     * methods never see null fields.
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

        private StudentTableView(String schoolName,
                                 String studentName,
                                 String safName,
                                 String faselName,
                                 String attendanceType,
                                 String thresholdText,
                                 String actionDate,
                                 List<String> absenceDateLines,
                                 String signatureName) {
            // The school falls back to fixed text, the safName and faselName fields to another
            // fixed text, and the remaining strings to "".
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.studentName = emptyTo(studentName, "");
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            this.attendanceType = emptyTo(attendanceType, "");
            this.thresholdText = emptyTo(thresholdText, "");
            this.actionDate = emptyTo(actionDate, "");
            // The list is copied, so later changes to the caller's list do not affect the export;
            // null becomes an empty list.
            this.absenceDateLines = absenceDateLines == null ? new ArrayList<>() : new ArrayList<>(absenceDateLines);
            // The vice principal name is stored without a fallback; signatureNameLine handles the
            // empty case.
            this.signatureName = safe(signatureName);
        }
    }
}
