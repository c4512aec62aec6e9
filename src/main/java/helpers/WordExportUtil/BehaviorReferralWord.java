/*
 * Builds right-to-left A4 Word letters with Apache POI for referring a student: behavior referrals
 * to a counselor or to a guidance committee, and attendance referrals to a counselor. Each public
 * export packs its inputs into a StudentTableView, creates an XWPFDocument, then runs setupPage,
 * the header table and rule, and either the behavior or the attendance body, and finally writes
 * the file. Each body is a stack of tables appended in order: a shaded title, salutation
 * paragraphs, a letter box holding a nested student card, and a two-column signature and stamp
 * table. The helpers write raw OOXML properties such as bidi, justification, widths in fiftieths
 * of a percent, borders and shading. Call order matters because tightenPara and
 * applyParagraphDirectionAndAlign reset spacing and indentation, so values that must survive are
 * set after them.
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
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalJc;

/**
 * Behavior referrals (student to counselor / guidance committee) Word output.
 */
public final class BehaviorReferralWord {

    /**
     * Static-only utility; the private constructor blocks instantiation.
     */
    private BehaviorReferralWord() {
    }

    /**
     * setRunFont writes this font name to every run, in all four script slots (ASCII, high ANSI,
     * complex script, East Asian), so Arabic text uses it too.
     */
    private static final String FONT = "Cairo";
    /**
     * Classpath path of the header image; addHeaderLogo writes a bold text label instead when the
     * image is missing or cannot be added.
     */
    private static final String LOGO = "/images/moe.png";

    /**
     * Colors are six-digit hex with no leading '#', the form OOXML color and fill attributes take;
     * HEADER_LINE_COLOR draws the rule under the header and TEXT colors ordinary runs.
     */
    private static final String HEADER_LINE_COLOR = "9CA3AF";
    private static final String TEXT = "111827";

    /**
     * TABLE_HEADER_BG fills the title cell and also colors the letter box's left border.
     */
    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";

    /**
     * Point size of the header block text; setRunFont doubles it into half-points, so 10 is
     * written as 20.
     */
    private static final int FONT_SIZE = 10;

    /**
     * Logical alignment that applyParagraphDirectionAndAlign maps onto bidi paragraphs: START sets
     * justification RIGHT, CENTER sets CENTER and END sets LEFT.
     */
    private enum FlowAlign {START, CENTER, END}

    /**
     * Holds the normalized inputs that the header and both letter bodies read: each string is
     * trimmed, and blanks are replaced by a fallback, so later code sees no nulls. The behavior
     * path stores its violation text in attendanceType and its repeat count in thresholdText.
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

        private StudentTableView(String schoolName, String studentName, String safName, String faselName,
                                 String attendanceType, String thresholdText, String actionDate,
                                 List<String> absenceDateLines,
                                 String signatureName) {
            // A blank or null school name becomes a fixed placeholder label; safName and faselName
            // fall back to another fixed label, and the remaining texts fall back to an empty
            // string.
            this.schoolName = emptyTo(schoolName, "المدرسة");
            this.studentName = emptyTo(studentName, "");
            this.safName = emptyTo(safName, "الكل");
            this.faselName = emptyTo(faselName, "الكل");
            this.attendanceType = emptyTo(attendanceType, "");
            this.thresholdText = emptyTo(thresholdText, "");
            this.actionDate = emptyTo(actionDate, "");
            // The list is copied here, so later changes to the caller's list do not reach the
            // document; null becomes an empty list, which addAbsenceDatesToCell skips entirely.
            this.absenceDateLines = absenceDateLines == null
                    ? new ArrayList<String>()
                    : new ArrayList<String>(absenceDateLines);
            // No fallback here: a blank name stays empty, and signatureNameLine later prints a
            // dotted blank in its place.
            this.signatureName = safe(signatureName);
        }
    }

    /**
     * Writes the counselor version of the behavior referral by calling writeBehaviorReferral with
     * committee set to false; any text argument may be null or blank.
     */
    public static void exportBehaviorStudentCounselorReferralWord(
            File outFile,
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String violationText,
            String repeatCount,
            String actionDate,
            String actionText,
            String vicePrincipalName) throws Exception {

        writeBehaviorReferral(
                outFile,
                false,
                schoolName,
                studentName,
                saf,
                fasel,
                violationText,
                repeatCount,
                actionDate,
                actionText,
                vicePrincipalName);
    }

    /**
     * Same letter as the counselor export but with committee set to true, which swaps the title,
     * salutation and closing request in addBehaviorReferralBody.
     */
    public static void exportBehaviorGuidanceCommitteeReferralWord(
            File outFile,
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String violationText,
            String repeatCount,
            String actionDate,
            String actionText,
            String vicePrincipalName) throws Exception {

        writeBehaviorReferral(
                outFile,
                true,
                schoolName,
                studentName,
                saf,
                fasel,
                violationText,
                repeatCount,
                actionDate,
                actionText,
                vicePrincipalName);
    }

    private static void writeBehaviorReferral(
            File outFile,
            boolean committee,
            String schoolName,
            String studentName,
            String saf,
            String fasel,
            String violationText,
            String repeatCount,
            String actionDate,
            String actionText,
            String vicePrincipalName) throws Exception {

        // Throws a NullPointerException before any document is built.
        Objects.requireNonNull(outFile, "outFile is required");

        // The behavior letter reuses the attendance view: attendanceType carries the violation text
        // and thresholdText the repeat count.
        // addBehaviorReferralBody reads them back from those same fields. absenceDateLines is null
        // here, which the view turns into an empty list.
        StudentTableView view = new StudentTableView(
                schoolName,
                studentName,
                saf,
                fasel,
                violationText,
                repeatCount,
                actionDate,
                null,
                vicePrincipalName);

        try (XWPFDocument doc = new XWPFDocument()) {
            // Order matters: the page settings come first, then the header, then the body, because
            // each helper appends its content to the end of the document body.
            setupPage(doc);

            addOfficialHeaderInBody(doc, view);

            addBehaviorReferralBody(
                    doc,
                    view,
                    committee,
                    actionText);

            // Creates or overwrites outFile; the stream closes before the document does, and any
            // I/O failure propagates to the caller as an Exception.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * Convenience overload that passes an empty vice principal name, so the signature block shows
     * the dotted placeholder.
     */
    public static void exportAttendanceStudentCounselorReferralWord(
            File outFile,
            String schoolName,
            String studentName,
            String safName,
            String faselName,
            String attendanceType,
            String thresholdText,
            String actionDate,
            List<String> absenceDateLines) throws Exception {

        exportAttendanceStudentCounselorReferralWord(
                outFile,
                schoolName,
                studentName,
                safName,
                faselName,
                attendanceType,
                thresholdText,
                actionDate,
                absenceDateLines,
                "");
    }

    /**
     * Full attendance export: builds the view, adds the same header as the behavior letters, then
     * adds the attendance body with its absence date list.
     */
    public static void exportAttendanceStudentCounselorReferralWord(
            File outFile,
            String schoolName,
            String studentName,
            String safName,
            String faselName,
            String attendanceType,
            String thresholdText,
            String actionDate,
            List<String> absenceDateLines,
            String vicePrincipalName) throws Exception {

        Objects.requireNonNull(outFile, "outFile is required");

        StudentTableView view = new StudentTableView(
                schoolName,
                studentName,
                safName,
                faselName,
                attendanceType,
                thresholdText,
                actionDate,
                absenceDateLines,
                vicePrincipalName);

        try (XWPFDocument doc = new XWPFDocument()) {
            setupPage(doc);

            addOfficialHeaderInBody(doc, view);

            addAttendanceReferralBody(doc, view);

            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * Reuses the body's section properties when present and creates them otherwise. It then sets
     * 720-twip (half-inch) margins on all sides, 450-twip header and footer distances, no gutter,
     * and a portrait page size.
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

        if (!sectPr.isSetPgSz()) sectPr.addNewPgSz();
        sectPr.getPgSz().setW(BigInteger.valueOf(11906)); // A4
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    /**
     * The header is a borderless, full-width table inside the body rather than a page header, so
     * it appears once, at the top of the first page. Because bidiVisual is set at the end, cell 0
     * renders on the right with three fixed text lines ending in the school name. Cell 1 holds the
     * logo, and cell 2 holds three labeled dotted blanks.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView view) {
        // 1 row x 3 columns  (RTL order -> right to left)
        XWPFTable t = doc.createTable(1, 3);
        setTableWidthPct(t, 100);
        removeTableBorders(t);

        // Fixed layout so Word keeps the set column widths
        setTableFixedLayout(t);

        // Lock relative widths so Word does not auto-resize columns differently
        setColumnWidthPct(t, 0, 35.0);
        // In fiftieths of a percent, 35% becomes 1750 and 30% becomes 1500; the three columns add
        // up to 100%.
        setColumnWidthPct(t, 1, 30.0);
        setColumnWidthPct(t, 2, 35.0);

        XWPFTableRow row = t.getRow(0);

        // 420 twips is 21 points.
        row.setHeight(420);

        XWPFTableCell cRight = row.getCell(0); // right
        XWPFTableCell cLogo = row.getCell(1); // center
        XWPFTableCell cLeft = row.getCell(2); // left

        // A 30-twip padding on every side keeps the header compact.
        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);

        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // Repeats the view's fallback so that a null view still yields the placeholder school
        // label.
        String school = emptyTo(view == null ? "" : view.schoolName, "المدرسة");

        addHeaderRightBlock(cRight,
                "المملكة العربية السعودية",
                "وزارة التعليم",
                school);

        addHeaderLogo(cLogo);

        addHeaderLeftBlock(cLeft,
                "الرقم:",
                "...........",
                "التاريخ:",
                "...........",
                "المرفقات:",
                "...........");

        // bidiVisual is applied after the cells are filled; it only reverses the visual column
        // order and leaves cell contents alone.
        applyTableDirectionOnly(t);

        // An empty paragraph whose only visible part is a bottom border draws the rule under the
        // header. Size 6 is in eighths of a point (0.75 pt), and space 2 is the gap in points
        // between the text and the line.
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
        bottom.setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * Writes one END-aligned paragraph per line. Spacing after is 6 twips between lines and 0
     * after the last, so three lines get gaps of 6, 6 and 0.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        // Removes any paragraphs already in the cell, such as a default empty one, so the first
        // line is not preceded by a blank paragraph.
        clearCell(cell);
        for (int i = 0; i < lines.length; i++) {
            XWPFParagraph p = cell.addParagraph();
            applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
            tightenPara(p);
            // Set after tightenPara, because tightenPara resets spacing to 0.
            p.setSpacingAfter(i == lines.length - 1 ? 0 : 6);

            XWPFRun r = p.createRun();
            setRunFont(r, FONT, FONT_SIZE, false, TEXT);
            r.setText(safe(lines[i]));
        }
    }

    /**
     * Writes three key/value pairs through writeHeaderKV, one paragraph each, in argument order
     * from top to bottom.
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
     * Key and value are separate runs in one paragraph with no separator between them, so any gap
     * must be part of the strings.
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
     * The picture is 102 x 51 points (Units.toEMU converts points to EMU), a 2:1 box. If the
     * resource stream is null, or reading or embedding it throws, a bold text label is written
     * instead, so a missing logo never makes the export fail.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        try (InputStream is = BehaviorReferralWord.class.getResourceAsStream(LOGO)) {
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
     * Builds the behavior body in document order: the shaded title table, a spacer, the salutation
     * and greeting paragraphs, and the letter box. The box holds the intro, the student card, the
     * violation, optional repeat, action and date lines, and the request. The signature and stamp
     * table comes last. committee chooses one of two texts for the title, salutation and request;
     * everything else matches addAttendanceReferralBody.
     */
    private static void addBehaviorReferralBody(XWPFDocument doc,
                                                StudentTableView view,
                                                boolean committee,
                                                String actionText) {
        // BODY_MARGIN serves as a twip value for indents, padding and spacing (200 twips = 10 pt);
        // BODY_TABLE_WIDTH is a percent of the text width, used for both the letter box and the
        // signature table.
        final int BODY_MARGIN = 200;
        final int BODY_TABLE_WIDTH = 88;
        // These locals shadow the class constants and hold the same values.
        final String FONT = BehaviorReferralWord.FONT;
        final String TEXT = BehaviorReferralWord.TEXT;
        final String TABLE_HEADER_BG = BehaviorReferralWord.TABLE_HEADER_BG;

        // These fields hold the behavior values stored in the view: attendanceType is the violation
        // and thresholdText the repeat count.
        String studentNameText = safe(view == null ? "" : view.studentName);
        String safText = safe(view == null ? "" : view.safName);
        String faselText = safe(view == null ? "" : view.faselName);
        String violationText = safe(view == null ? "" : view.attendanceType);
        String repeatText = safe(view == null ? "" : view.thresholdText);
        // formatDateDayMonthYear returns an empty string for a blank date, so the date line below
        // is skipped; a non-blank date comes back wrapped in left-to-right marks.
        String actionDateText = formatDateDayMonthYear(safe(view == null ? "" : view.actionDate));
        String actionTextValue = safe(actionText);

        String title = committee
                ? "إحالة طالب/ة إلى لجنة التوجيه والإرشاد"
                : "إحالة طالب/ة الى الموجه الطلابي /الموجهة الطلابية";

        String salutationText = committee
                ? "المكرمين أعضاء لجنة التوجيه والإرشاد.."
                : "المكرم الموجه الطلابي / الموجهة الطلابية..";

        String requestText = committee
                ? "نأمل منكم دراسة حالة الطالب/ة واتخاذ ما ترونه مناسباً وفق الأنظمة والتعليمات."
                : "يرجى منكم متابعة الطالب/ة ودراسة حالته/حالتها، ووضع الحلول التربوية والعلاجية المناسبة.";

        // The title is a one-cell table at 78% width (3900 fiftieths) so that it can carry a fill
        // and padding; if centering throws, the failure is swallowed and the default alignment
        // stays.
        XWPFTable titleTable = doc.createTable(1, 1);
        setTableWidthPct(titleTable, 78);
        removeTableBorders(titleTable);
        try {
            titleTable.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }

        XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
        setCellShading(titleCell, TABLE_HEADER_BG);
        setCellPadding(titleCell, 180);
        // setCellTextFlow reuses the cell's first paragraph, writes the title bold at 14 pt in
        // white, and centers the cell vertically.
        setCellTextFlow(titleCell, title, true, 14, "FFFFFF",
                FlowAlign.CENTER, 0);

        // An empty paragraph whose 200 twips of spacing after separates the title from the
        // salutation.
        XWPFParagraph spacer1 = doc.createParagraph();
        tightenPara(spacer1);
        spacer1.setSpacingAfter(BODY_MARGIN);

        XWPFParagraph salutation = doc.createParagraph();
        // The alignment helper puts BODY_MARGIN on the right indent and zeroes the left one; the
        // left indent is set on the next line, after that call, so that it survives.
        applyParagraphDirectionAndAlign(salutation, FlowAlign.END, BODY_MARGIN);
        salutation.setIndentationLeft(BODY_MARGIN);
        salutation.setSpacingAfter(140);
        XWPFRun salutationRun = salutation.createRun();
        setRunFont(salutationRun, FONT, 13, false, TEXT);
        salutationRun.setText(salutationText);

        XWPFParagraph greeting = doc.createParagraph();
        applyParagraphDirectionAndAlign(greeting, FlowAlign.END, BODY_MARGIN);
        greeting.setIndentationLeft(BODY_MARGIN);
        greeting.setSpacingAfter(140);
        XWPFRun greetingRun = greeting.createRun();
        setRunFont(greetingRun, FONT, 13, false, TEXT);
        greetingRun.setText("السلام عليكم ورحمة الله وبركاته");

        // Letter box: a single cell with a pale fill, 200-twip padding and a 3-point (24 eighths)
        // left border in the title color. Table borders are removed first, and the cell-level
        // border then adds back only the left edge.
        XWPFTable letterBox = doc.createTable(1, 1);
        setTableWidthPct(letterBox, BODY_TABLE_WIDTH);
        try {
            letterBox.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }
        removeTableBorders(letterBox);

        XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
        setCellShading(letterCell, "FBFDFF");
        setCellPadding(letterCell, BODY_MARGIN);
        setCellLeftBorder(letterCell, TABLE_HEADER_BG, 24);

        // Clearing only removes paragraphs; the fill, padding and border set just above live in
        // the cell properties and stay.
        clearCell(letterCell);

        // Each addBoxParagraph call appends to the end of the cell, so the order of the calls
        // below is the reading order inside the box.
        addBoxParagraph(letterCell,
                "نحيل إليكم الطالب/ة:",
                13, false, 120);

        // The nested card is inserted at the cell's end, after the intro paragraph; the empty
        // paragraph that follows adds 80 twips before the violation line.
        addStudentCardToCell(letterCell, studentNameText, safText, faselText);
        addBoxParagraph(letterCell, "", 13, false, 80);

        addBehaviorReasonParagraph(letterCell, violationText, 80);

        // repeatText, actionTextValue and actionDateText are all trimmed, so a blank input drops
        // the whole labeled line instead of printing an empty label.
        if (!repeatText.isEmpty()) {
            addBoxParagraph(letterCell,
                    "عدد مرات التكرار: " + repeatText,
                    13, false, 80);
        }

        if (!actionTextValue.isEmpty()) {
            addBoxParagraph(letterCell,
                    "الإجراء المتخذ: " + actionTextValue,
                    13, false, 80);
        }

        if (!actionDateText.isEmpty()) {
            addBoxParagraph(letterCell,
                    "تاريخ الإجراء: " + actionDateText,
                    13, false, 80);
        }

        // The request paragraph closes the box with no spacing after it.
        addBoxParagraph(letterCell, requestText,
                13, false, 0);

        // Applied after the content is in place; the full helper sets bidiVisual and centers every
        // cell of the box vertically.
        applyTableDirection(letterBox);

        // Two equal columns of 50% (2500 fiftieths each). With bidiVisual set at the end, cell 0
        // (signature) shows on the right and cell 1 (stamp) on the left.
        XWPFTable signTable = doc.createTable(1, 2);
        setTableWidthPct(signTable, BODY_TABLE_WIDTH);
        try {
            signTable.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }
        removeTableBorders(signTable);
        setColumnWidthPct(signTable, 0, 50.0);
        setColumnWidthPct(signTable, 1, 50.0);

        XWPFTableRow signRow = signTable.getRow(0);
        // 760 twips is 38 points; together with 260 twips of padding per side, this leaves room
        // for a handwritten signature and a stamp.
        signRow.setHeight(760);

        XWPFTableCell sigCell = signRow.getCell(0);
        XWPFTableCell stampCell = signRow.getCell(1);

        setCellPadding(sigCell, 260);
        setCellPadding(stampCell, 260);

        clearCell(sigCell);
        clearCell(stampCell);

        // An empty paragraph above the label pushes the signature text down one line.
        XWPFParagraph sigSpacer = sigCell.addParagraph();
        sigSpacer.setSpacingAfter(0);

        XWPFParagraph sig = sigCell.addParagraph();
        applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);
        XWPFRun sigRun = sig.createRun();
        setRunFont(sigRun, FONT, 13, false, TEXT);
        sigRun.setText("وكيل/ة المدرسة:");
        // The label, the name line and the signature line share one paragraph and are separated by
        // line breaks; the second setText on sigRun2 adds a new text element after the break and
        // keeps the name.
        sigRun.addBreak();

        XWPFRun sigRun2 = sig.createRun();
        setRunFont(sigRun2, FONT, 13, false, TEXT);
        // Both callers pass a view they have just built, so signatureName is a trimmed, non-null
        // string here; signatureNameLine turns a blank name into a dotted placeholder.
        sigRun2.setText(signatureNameLine(view.signatureName));
        sigRun2.addBreak();
        sigRun2.setText("التوقيع: .....................................");

        XWPFParagraph stampSpacer = stampCell.addParagraph();
        stampSpacer.setSpacingAfter(0);

        XWPFParagraph stamp = stampCell.addParagraph();
        // START alignment sets RIGHT justification and a zero right indent; the 300-twip right
        // indent is set afterwards so the helper cannot reset it.
        applyParagraphDirectionAndAlign(stamp, FlowAlign.START, 0);
        stamp.setIndentationRight(300);
        XWPFRun stampRun = stamp.createRun();
        setRunFont(stampRun, FONT, 13, false, TEXT);
        stampRun.setText("الختم");

        applyTableDirectionOnly(signTable);
    }

    /**
     * Writes one paragraph with a plain lead-in run followed by the violation text as a bold run;
     * the trailing spaces inside the lead-in string separate the two runs.
     */
    private static void addBehaviorReasonParagraph(XWPFTableCell cell,
                                                   String violationText,
                                                   int spacingAfter) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);
        // Applied after tightenPara, which would otherwise reset it to 0.
        p.setSpacingAfter(spacingAfter);

        XWPFRun r1 = p.createRun();
        setRunFont(r1, FONT, 13, false, TEXT);
        r1.setText("وذلك بسبب المخالفة السلوكية:  ");

        XWPFRun r2 = p.createRun();
        setRunFont(r2, FONT, 13, true, TEXT);
        r2.setText(safe(violationText));
    }
    /**
     * Attendance body with the same layout as the behavior counselor letter and a fixed counselor
     * title, salutation and request. Inside the letter box, the absence type and threshold
     * sentence and the list of absence dates replace the violation, repeat and action lines.
     */
    private static void addAttendanceReferralBody(XWPFDocument doc, StudentTableView view) {
        final int BODY_MARGIN = 200;
        final int BODY_TABLE_WIDTH = 88;
        final String FONT = BehaviorReferralWord.FONT;
        final String TEXT = BehaviorReferralWord.TEXT;
        final String TABLE_HEADER_BG = BehaviorReferralWord.TABLE_HEADER_BG;

        String studentNameText = safe(view == null ? "" : view.studentName);
        String safText = safe(view == null ? "" : view.safName);
        String faselText = safe(view == null ? "" : view.faselName);
        String attendanceTypeText = safe(view == null ? "" : view.attendanceType);
        String thresholdText = safe(view == null ? "" : view.thresholdText);
        String actionDateText = formatDateDayMonthYear(safe(view == null ? "" : view.actionDate));

        XWPFTable titleTable = doc.createTable(1, 1);
        setTableWidthPct(titleTable, 78);
        removeTableBorders(titleTable);
        try {
            titleTable.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }

        XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
        setCellShading(titleCell, TABLE_HEADER_BG);
        setCellPadding(titleCell, 180);
        setCellTextFlow(titleCell,
                "إحالة طالب/ة الى الموجه الطلابي /الموجهة الطلابية",
                true,
                14,
                "FFFFFF",
                FlowAlign.CENTER,
                0);

        XWPFParagraph spacer1 = doc.createParagraph();
        tightenPara(spacer1);
        spacer1.setSpacingAfter(BODY_MARGIN);

        XWPFParagraph salutation = doc.createParagraph();
        applyParagraphDirectionAndAlign(salutation, FlowAlign.END, BODY_MARGIN);
        salutation.setIndentationLeft(BODY_MARGIN);
        salutation.setSpacingAfter(140);
        XWPFRun salutationRun = salutation.createRun();
        setRunFont(salutationRun, FONT, 13, false, TEXT);
        salutationRun.setText("المكرم الموجه الطلابي / الموجهة الطلابية..");

        XWPFParagraph greeting = doc.createParagraph();
        applyParagraphDirectionAndAlign(greeting, FlowAlign.END, BODY_MARGIN);
        greeting.setIndentationLeft(BODY_MARGIN);
        greeting.setSpacingAfter(140);
        XWPFRun greetingRun = greeting.createRun();
        setRunFont(greetingRun, FONT, 13, false, TEXT);
        greetingRun.setText("السلام عليكم ورحمة الله وبركاته");

        XWPFTable letterBox = doc.createTable(1, 1);
        setTableWidthPct(letterBox, BODY_TABLE_WIDTH);
        try {
            letterBox.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }
        removeTableBorders(letterBox);

        XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
        setCellShading(letterCell, "FBFDFF");
        setCellPadding(letterCell, BODY_MARGIN);
        setCellLeftBorder(letterCell, TABLE_HEADER_BG, 24);

        clearCell(letterCell);

        addBoxParagraph(letterCell,
                "نحيل إليكم الطالب/ة:",
                13,
                false,
                120);

        addStudentCardToCell(letterCell, studentNameText, safText, faselText);
        addBoxParagraph(letterCell, "", 13, false, 80);

        // The reason sentence ends with a colon that introduces the date lines that
        // addAbsenceDatesToCell appends right after it.
        addAbsenceReasonParagraph(letterCell, attendanceTypeText, thresholdText, 80);
        // An empty date list adds nothing, so the request paragraph then follows the reason
        // sentence directly.
        addAbsenceDatesToCell(letterCell, view.absenceDateLines);
        addBoxParagraph(letterCell,
                "يرجى منكم متابعة الطالب/ة ودراسة حالته/حالتها، ووضع الحلول التربوية والعلاجية المناسبة.",
                13,
                false,
                0);

        applyTableDirection(letterBox);

        XWPFTable signTable = doc.createTable(1, 2);
        setTableWidthPct(signTable, BODY_TABLE_WIDTH);
        try {
            signTable.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }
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

        XWPFParagraph sigSpacer = sigCell.addParagraph();
        sigSpacer.setSpacingAfter(0);

        XWPFParagraph sig = sigCell.addParagraph();
        applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);
        XWPFRun sigRun = sig.createRun();
        setRunFont(sigRun, FONT, 13, false, TEXT);
        sigRun.setText("وكيل/ة المدرسة:");
        sigRun.addBreak();

        XWPFRun sigRun2 = sig.createRun();
        setRunFont(sigRun2, FONT, 13, false, TEXT);
        sigRun2.setText(signatureNameLine(view.signatureName));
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
    }

    /**
     * Builds the sentence from five runs: a plain lead-in, the bold attendance type, a plain
     * connector, the bold threshold, and a colon. A blank type or threshold leaves its bold run
     * empty but keeps the connecting words.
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
     * Trims the line, and if it contains " - ", treats the part before it as a day name and the
     * part after it as a date, reformatting only the date: "Name - yyyy-m-d" becomes "Name - "
     * followed by the padded, marked date. Without the spaced separator the whole line is treated
     * as a date. A blank line yields "" so the caller can drop it.
     */
    private static String formatAbsenceDateLineForWord(String line) {
        String value = safe(line).trim();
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
     * Turns hyphens into slashes and splits on '/'. Only a value with exactly three parts whose
     * first part has four characters is rebuilt, with one-character second and third parts
     * zero-padded: "yyyy-m-d" becomes "yyyy/0m/0d". Any other shape is returned trimmed but
     * otherwise unchanged. Both results are wrapped in U+200E left-to-right marks so the digits
     * keep their order inside right-to-left text.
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
     * Formats the lines, drops the empty ones, then lays them out. Up to five lines become one
     * bold paragraph each. More than five are split into groups of 15, each shown as five rows of
     * up to three columns filled column by column, with twelve em spaces between columns. For
     * example, 12 lines give three columns: row 0 holds items 0, 5 and 10, and row 2 holds only
     * items 2 and 7.
     */
    private static void addAbsenceDatesToCell(XWPFTableCell cell, List<String> absenceDateLines) {
        List<String> cleanLines = new ArrayList<>();
        if (absenceDateLines != null) {
            for (String line : absenceDateLines) {
                String text = formatAbsenceDateLineForWord(line);
                if (!text.isEmpty()) {
                    cleanLines.add(text);
                }
            }
        }

        if (cleanLines.isEmpty()) return;

        if (cleanLines.size() <= 5) {
            for (String line : cleanLines) {
                addBoxParagraph(cell, line, 13, true, 40);
            }
            return;
        }

        for (int groupStart = 0; groupStart < cleanLines.size(); groupStart += 15) {
            int groupCount = Math.min(15, cleanLines.size() - groupStart);
            // (groupCount + 4) / 5 is groupCount / 5 rounded up, capped at three columns: a final
            // group of 2 lines gets one column, so rows 2 to 4 have no items.
            int columnCount = Math.min(3, (groupCount + 4) / 5);

            for (int rowIndex = 0; rowIndex < 5; rowIndex++) {
                StringBuilder lineBuilder = new StringBuilder();

                for (int col = 0; col < columnCount; col++) {
                    // Column-major index: column 1 of the first group starts at item 5, and column
                    // 2 at item 10.
                    int index = groupStart + (col * 5) + rowIndex;
                    // The bound is the end of the group, not the end of the list, so a column
                    // never takes items from the next group.
                    if (index < groupStart + groupCount) {
                        // The separator goes only between items, so a row holding a single item
                        // has no leading gap.
                        if (lineBuilder.length() > 0) {
                            lineBuilder.append("\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003\u2003");
                        }
                        lineBuilder.append(cleanLines.get(index));
                    }
                }

                // A row past the end of a short group collects no items, comes out empty, and is
                // skipped.
                String rowText = lineBuilder.toString().trim();
                if (!rowText.isEmpty()) {
                    addBoxParagraph(cell, rowText, 13, true, 40);
                }
            }

            // A 1-point empty paragraph with 90 twips after it separates one group from the next
            // and is never added after the last group; 17 lines give a full group of 15, this gap,
            // then a group of 2.
            if (groupStart + groupCount < cleanLines.size()) {
                addBoxParagraph(cell, "", 1, false, 90);
            }
        }
    }

    /**
     * Inserts the card as a nested table at the end of the cell, through an XML cursor placed on
     * the cell's end token, so it lands after every paragraph added so far; the cursor is disposed
     * right after use. Cells 0, 1 and 2 get widths of 58%, 30% and 12% (2900, 1500 and 600
     * fiftieths), fixed layout, light borders and a pale fill. With bidiVisual set, cell 0 (the
     * student name) shows on the right.
     */
    private static void addStudentCardToCell(XWPFTableCell cell,
                                             String studentNameText,
                                             String safText,
                                             String faselText) {
        XmlCursor cursor = cell.getCTTc().newCursor();
        cursor.toEndToken();
        XWPFTable studentCard = cell.insertNewTbl(cursor);
        cursor.dispose();

        setTableWidthPct(studentCard, 100);
        try {
            studentCard.setTableAlignment(TableRowAlign.CENTER);
        } catch (Throwable ignored) {
        }
        setTableBorders(studentCard, "D6E0EA");
        setTableFixedLayout(studentCard);

        XWPFTableRow studentRow = studentCard.getRow(0);
        // The new table may arrive without a row or with fewer than three cells, so a row is
        // created when missing and cells are added until there are three.
        if (studentRow == null) {
            studentRow = studentCard.createRow();
        }
        while (studentRow.getTableCells().size() < 3) {
            studentRow.addNewTableCell();
        }

        List<XWPFTableCell> cells = studentRow.getTableCells();
        setCellWidthPct(cells.get(0), 58.0);
        setCellWidthPct(cells.get(1), 30.0);
        setCellWidthPct(cells.get(2), 12.0);
        // 520 twips is 26 points.
        studentRow.setHeight(520);

        for (XWPFTableCell studentCell : cells) {
            setCellShading(studentCell, "FCFDFF");
            setCellPadding(studentCell, 200);
        }

        setCellTextFlow(cells.get(0), studentNameText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(cells.get(1), safText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(cells.get(2), faselText, false, 13, TEXT, FlowAlign.END, 0);

        applyTableDirectionOnly(studentCard);
    }

    /**
     * Writes a percent-type cell width; OOXML counts such widths in fiftieths of a percent, so
     * 58.0 becomes 2900 after rounding.
     */
    private static void setCellWidthPct(XWPFTableCell cell, double pct) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr tcPr =
                cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth w =
                tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
        w.setType(org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth.PCT);
        w.setW(BigInteger.valueOf(Math.round(pct * 50.0)));
    }

    /**
     * Every line inside the letter box is written here, as one END-aligned bidi paragraph with a
     * single run appended to the cell. spacingAfter is applied after tightenPara because
     * tightenPara resets spacing to 0. Null text prints as an empty run.
     */
    private static void addBoxParagraph(XWPFTableCell cell,
                                        String text,
                                        int size,
                                        boolean bold,
                                        int spacingAfter) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);
        p.setSpacingAfter(spacingAfter);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, TEXT);
        r.setText(safe(text));
    }

    /**
     * Adds or updates only the cell's left border. Size is in eighths of a point, so 24 is 3
     * points; any failure is swallowed and leaves the cell without that border.
     */
    private static void setCellLeftBorder(XWPFTableCell cell, String hexColor, int size) {
        try {
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr tcPr =
                    cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders borders =
                    tcPr.isSetTcBorders() ? tcPr.getTcBorders() : tcPr.addNewTcBorders();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder left =
                    borders.isSetLeft() ? borders.getLeft() : borders.addNewLeft();
            left.setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder.SINGLE);
            left.setSz(BigInteger.valueOf(size));
            left.setColor(hexColor);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Replaces the text of the cell's first paragraph instead of adding a paragraph, so a new
     * cell's default paragraph is reused and no blank line appears above the text. tightenPara
     * runs before the alignment call here, so indentStartTwips survives as the right indent; the
     * cell is then centered vertically.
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
     * Sets font, size, bold and color through the POI API, then writes the raw run properties for
     * complex scripts: rFonts for all four script slots, sz and szCs in half-points (13 pt gives
     * 26), b and bCs, and the rtl flag. A null color leaves the run color unchanged, and failures
     * in the raw part are swallowed after the basic settings are in place.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        if (color != null) r.setColor(color);

        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts fonts = pr.sizeOfRFontsArray() > 0 ? pr.getRFontsArray(0) : pr.addNewRFonts();
            fonts.setAscii(font);
            fonts.setHAnsi(font);
            fonts.setCs(font);
            fonts.setEastAsia(font);

            (pr.sizeOfSzArray() > 0 ? pr.getSzArray(0) : pr.addNewSz()).setVal(BigInteger.valueOf(size * 2L));
            pr.addNewSzCs().setVal(BigInteger.valueOf(size * 2L));

            (pr.sizeOfBArray() > 0 ? pr.getBArray(0) : pr.addNewB()).setVal(bold ? "1" : "0");
            pr.addNewBCs().setVal(bold ? "1" : "0");

            pr.addNewRtl().setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Marks the paragraph as bidi, writes indentStartTwips (negatives clamped to 0) as the right
     * indent, and zeroes the left indent. Justification from FlowAlign is set both on the raw jc
     * element and through setAlignment. Runs that already exist get the rtl flag; runs added later
     * get it from setRunFont. A caller that needs a left indent must set it after this call.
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
            ppr.getJc().setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc.CENTER);
            p.setAlignment(ParagraphAlignment.CENTER);
        } else if (align == FlowAlign.END) {
            ppr.getJc().setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc.LEFT);
            p.setAlignment(ParagraphAlignment.LEFT);
        } else {
            ppr.getJc().setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STJc.RIGHT);
            p.setAlignment(ParagraphAlignment.RIGHT);
        }

        for (XWPFRun r : p.getRuns()) {
            if (r == null) continue;
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Resets spacing before and after to 0, line spacing to single, and all indents to 0; anything
     * a caller wants to keep must be set after this call.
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
     * Returns the cell's first paragraph when there is one, and otherwise adds a new paragraph.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) {
            return cell.addParagraph();
        }
        return cell.getParagraphs().get(0);
    }

    /**
     * Removes runs from the last one down, so each removal leaves the indexes still to be visited
     * unchanged; a null paragraph or run list is a no-op.
     */
    private static void clearRuns(XWPFParagraph p) {
        if (p == null || p.getRuns() == null) return;
        for (int i = p.getRuns().size() - 1; i >= 0; i--) {
            p.removeRun(i);
        }
    }

    /**
     * Removes paragraphs from the last one down for the same reason, leaving the cell with none;
     * every caller shown adds its own paragraphs right afterwards.
     */
    private static void clearCell(XWPFTableCell cell) {
        if (cell == null) return;
        for (int i = cell.getParagraphs().size() - 1; i >= 0; i--) {
            cell.removeParagraph(i);
        }
    }

    /**
     * Sets the table width as a percent of the text area in fiftieths of a percent: 88 becomes
     * 4400 and 100 becomes 5000.
     */
    private static void setTableWidthPct(XWPFTable table, int pct) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr pr =
                table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth w =
                pr.isSetTblW() ? pr.getTblW() : pr.addNewTblW();
        w.setType(org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth.PCT);
        w.setW(BigInteger.valueOf(pct * 50L));
    }

    /**
     * Fixed layout makes Word use the set widths instead of resizing columns to fit their content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblLayoutType layout =
                pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Draws single 1-point (8 eighths) borders in one color on all four outer edges and on both
     * inner grid lines.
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

    private static void setBorder(org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBorder b, String hexColor) {
        b.setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets all six table borders to NIL with size 0 so that no table border is drawn; cell-level
     * borders such as the one from setCellLeftBorder can still add edges.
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
        b.setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder.NIL);
        b.setSz(BigInteger.ZERO);
    }

    /**
     * Writes the same percent width on the given column in every row. Rows that are null or too
     * short are skipped, and a failure in one row is swallowed without stopping the others; a null
     * table is a no-op.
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

                org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr tcPr =
                        cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
                org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth w =
                        tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();

                w.setType(org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth.PCT);
                w.setW(BigInteger.valueOf(Math.round(pct * 50.0)));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Sets the same cell margin on all four sides in DXA units (twips), so 200 is 10 points;
     * failures are swallowed and leave the default margins.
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
            top.setType(org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth.DXA);

            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth bottom =
                    mar.isSetBottom() ? mar.getBottom() : mar.addNewBottom();
            bottom.setW(BigInteger.valueOf(padTwips));
            bottom.setType(org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth.DXA);

            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth left =
                    mar.isSetLeft() ? mar.getLeft() : mar.addNewLeft();
            left.setW(BigInteger.valueOf(padTwips));
            left.setType(org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth.DXA);

            org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth right =
                    mar.isSetRight() ? mar.getRight() : mar.addNewRight();
            right.setW(BigInteger.valueOf(padTwips));
            right.setType(org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth.DXA);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A CLEAR pattern with a fill color gives a solid fillHex background.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr tcPr =
                cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd.CLEAR);
        shd.setFill(fillHex);
    }

    /**
     * Writes vAlign=center into the cell properties, creating the properties and the element when
     * they are absent.
     */
    private static void setCellVerticalCenter(XWPFTableCell cell) {
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr pr =
                cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        if (!pr.isSetVAlign()) pr.addNewVAlign();
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    /**
     * Sets only bidiVisual, which lays the columns out right to left; unlike applyTableDirection,
     * it leaves cell alignment untouched.
     */
    private static void applyTableDirectionOnly(XWPFTable t) {
        if (t == null) return;
        org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr pr = t.getCTTbl().getTblPr();
        if (pr == null) pr = t.getCTTbl().addNewTblPr();
        if (!pr.isSetBidiVisual()) pr.addNewBidiVisual();
        pr.getBidiVisual().setVal("1");
    }

    /**
     * Adds bidiVisual, then centers every cell vertically both through POI's setter and through
     * the raw vAlign element.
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
     * Maps null to an empty string and trims; every text written to a run passes through here, so
     * setText never receives null.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Returns the fallback when the value is null or blank after trimming: "  " with fallback X
     * gives X.
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * A blank name gives the label followed by a dotted line to fill in by hand; otherwise the
     * result is the label followed by the trimmed name.
     */
    private static String signatureNameLine(String name) {
        String cleanName = safe(name);
        return cleanName.isEmpty()
                ? "الإسم: ........................................"
                : "الإسم: " + cleanName;
    }

}
