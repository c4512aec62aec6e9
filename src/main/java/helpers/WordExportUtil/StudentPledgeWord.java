/*
 * Writes a right-to-left Arabic student pledge form to a .docx file with Apache POI. The public
 * export method normalizes its string arguments into a StudentTableView, sizes the page, appends a
 * borderless three-column letterhead table with a grey rule under it, and then adds the body: a
 * shaded title, the student card, the pledge box, the guardian box, a signature and stamp row and
 * a closing note. It then writes the document out. Every block is a body table or paragraph
 * appended in that order, so the call order sets the layout. The private helpers edit the
 * underlying OOXML beans, reusing an element when it is present and adding it when it is absent.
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

public final class StudentPledgeWord {

    /**
     * Font family passed to every setRunFont call; setRunFont writes it into the ASCII, high-ANSI,
     * complex-script and East Asian slots so Arabic text also renders in it.
     */
    private static final String FONT = "Cairo"; 
    /**
     * Absolute classpath path (leading slash) of the PNG logo; when it cannot be read,
     * addHeaderLogo prints a bold text line in its place.
     */
    private static final String LOGO = "/images/moe.png";
    /**
     * Colours in this class are six-digit RGB hex without a leading '#', the form OOXML colour
     * attributes take.
     */
    private static final String BORDER = "CBD5E1";
    private static final String HEADER_LINE_COLOR = "9CA3AF"; // رمادي واضح لخط أسفل الترويسة
    private static final String TEXT = "111827";
    /**
     * Fill of the title cell and colour of the left accent border on the pledge box; the title
     * text is drawn on top of it in TABLE_HEADER_FG.
     */
    private static final String TABLE_HEADER_BG = "1F4E79";
    private static final String TABLE_HEADER_FG = "FFFFFF";
    private static final String STRIPE_BG = "F3F6FA";
    private static final int FONT_SIZE = 10;

    private static final int TABLE_FONT_SIZE = FONT_SIZE;
    // Padding في داخل خلايا الجدول (تويبس)
    private static final int CELL_PADDING = 70;
    private static final int HEADER_ROW_HEIGHT = 350;
    private static final int DATA_ROW_HEIGHT = 320;

    /**
     * Static-only utility; the private constructor blocks instantiation.
     */
    private StudentPledgeWord() {

    }

    /**
     * Builds the whole document and writes it to outFile, creating or overwriting it. Only outFile
     * is checked for null; the text arguments may be null or blank because StudentTableView trims
     * them and substitutes defaults. degreeViolation is split at its first ' - ' into degree and
     * description. Any POI or I/O failure propagates to the caller as an exception.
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

        // Normalization happens once here, so the layout methods only read trimmed, non-null
        // fields.
        StudentTableView view = new StudentTableView(
                schoolName, studentName, safName, faselName, degreeViolation, actionText, printText, principalName
        );

        // try-with-resources closes the document after writing, and also when a later step throws.
        try (XWPFDocument doc = new XWPFDocument()) {
            // Page size and margins are set first; the blocks after it are appended to the body in
            // the order they appear on the page.
            setupPage(doc);

            addOfficialHeaderInBody(doc, view);
            addAttendanceParentInvitationBody(doc, view);

            // Writing happens inside the document's try block because the document must still be
            // open while it is serialized.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                doc.write(fos);
            }
        }
    }

    /**
     * Reuses the body's section properties or creates them. It then sets 720-twip margins (0.5
     * inch, at 1440 twips per inch), 450-twip header and footer distances, no gutter, and an A4
     * portrait page of 11906 by 16838 twips (210 by 297 mm).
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

        // The page size element is created only if absent, so the three setters below always have
        // a target.
        if (!sectPr.isSetPgSz()) {
            sectPr.addNewPgSz();
        }
        sectPr.getPgSz().setW(BigInteger.valueOf(11906));
        sectPr.getPgSz().setH(BigInteger.valueOf(16838));
        sectPr.getPgSz().setOrient(STPageOrientation.PORTRAIT);
    }

    /**
     * Builds the letterhead as an ordinary body table rather than a Word header part, so it
     * appears once at the top of the body flow. The single row holds three cells: the authority
     * lines with the school name, the logo, and the number/date/attachments placeholders. With
     * bidiVisual set on the table, cell 0 is drawn on the right and cell 2 on the left. A
     * paragraph carrying only a bottom border follows and draws the rule under the letterhead.
     */
    private static void addOfficialHeaderInBody(XWPFDocument doc, StudentTableView view) {
        XWPFTable t = doc.createTable(1, 3);

        // Widths are in fiftieths of a percent: 100% becomes 5000, and the columns 35/30/35 become
        // 1750/1500/1750, which together fill the table.
        setTableWidthPct(t, 100);
        removeTableBorders(t);        // ✅ بدون أي حدود
        setTableFixedLayout(t);       // ✅ مهم لضبط الأعمدة بدقة
        setColumnWidthPct(t, 0, 35);  // يمين بيانات
        setColumnWidthPct(t, 1, 30);  // وسط شعار (أقل قليلاً)
        setColumnWidthPct(t, 2, 35);  // يسار بيانات

        XWPFTableRow row = t.getRow(0);
        row.setHeight(420);

        XWPFTableCell cRight = row.getCell(0);
        XWPFTableCell cLogo = row.getCell(1);
        XWPFTableCell cLeft = row.getCell(2);

        // Padding of 30 twips on every side keeps the three blocks close to the cell edges.
        setCellPadding(cRight, 30);
        setCellPadding(cLogo, 30);
        setCellPadding(cLeft, 30);
        cRight.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLogo.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
        cLeft.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);

        // A null view or a blank school name falls back to the fixed school label; the constructor
        // already applies the same default, so in practice this only covers a null view.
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

        // Only the table direction is set here, not vertical centering, so the TOP alignment
        // chosen above is kept; applyTableDirection would switch the cells to CENTER.
        applyTableDirectionOnly(t);

        // ✅ خط فاصل أفقي أسفل الترويسة مباشرةً
        XWPFParagraph line = doc.createParagraph();
        // tightenPara already zeroes the spacing; the explicit zeros below keep the rule directly
        // under the table.
        tightenPara(line);
        line.setSpacingBefore(0);
        line.setSpacingAfter(0);
        CTPPr ppr = line.getCTP().isSetPPr() ? line.getCTP().getPPr() : line.getCTP().addNewPPr();
        CTPBdr bdr = ppr.isSetPBdr() ? ppr.getPBdr() : ppr.addNewPBdr();
        CTBorder bottom = bdr.isSetBottom() ? bdr.getBottom() : bdr.addNewBottom();
        // Border size is in eighths of a point, so 6 gives a 0.75 pt line; space 2 places it 2
        // points below the paragraph text, which is empty here.
        bottom.setVal(STBorder.SINGLE);
        bottom.setSz(BigInteger.valueOf(6));
        bottom.setColor(HEADER_LINE_COLOR);
        bottom.setSpace(BigInteger.valueOf(2));
    }

    /**
     * Writes each argument as its own end-aligned paragraph in right-to-left flow, with 6 twips
     * after every line except the last so the block ends flush. A null line becomes an empty
     * paragraph through safe.
     */
    private static void addHeaderRightBlock(XWPFTableCell cell, String... lines) {
        // Removes the cell's existing paragraphs first, so the first string lands on the cell's
        // first line instead of after a blank one.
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

    /**
     * Writes three key/value pairs in argument order, one paragraph each; clearing the cell first
     * keeps any empty paragraph already in it from sitting above them.
     */
    private static void addHeaderLeftBlock(XWPFTableCell cell, String k1, String v1, String k2, String v2, String k3, String v3) {
        clearCell(cell);

        writeHeaderKV(cell, k1, v1);
        writeHeaderKV(cell, k2, v2);
        writeHeaderKV(cell, k3, v3);
    }

    /**
     * Key and value go in two runs of one paragraph with identical formatting, so they read as one
     * line; any separator between them must already be part of the strings.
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
     * Loads the logo from the classpath and places it centered at 102 by 51 points, a 2:1 box
     * converted to EMUs. A missing resource and any exception during loading or insertion both end
     * in the same bold text line, so the middle cell gets text instead of a picture.
     */
    private static void addHeaderLogo(XWPFTableCell cell) {
        clearCell(cell);
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.CENTER, 0);
        tightenPara(p);

        // try-with-resources accepts a null resource and skips closing it, which lets the null
        // check sit inside the block.
        try (InputStream is = ParentInvitationWord.class.getResourceAsStream(LOGO)) {
            if (is != null) {
                XWPFRun r = p.createRun();
                r.addPicture(is, Document.PICTURE_TYPE_PNG, "moe.png", Units.toEMU(102), Units.toEMU(51));
            } else {
                XWPFRun r = p.createRun();
                setRunFont(r, FONT, 10, true, TEXT); // ✅
                r.setText("وزارة التعليم");
            }
        } catch (Exception ex) {
            XWPFRun r = p.createRun();
            setRunFont(r, FONT, 10, true, TEXT); // ✅
            r.setText("وزارة التعليم");
        }
    }

    /**
     * Appends the pledge body below the letterhead. Every view field is read once into a trimmed
     * local, and a null view yields empty strings. BODY_MARGIN is a 200-twip indent.
     * BODY_TABLE_WIDTH is an 88% table width shared by the card, the two boxes and the signature
     * row so their edges line up; the title is narrower at 78%.
     */
    private static void addAttendanceParentInvitationBody(XWPFDocument doc, StudentTableView view) {
        final int BODY_MARGIN = 200;
        final int BODY_TABLE_WIDTH = 88;

        final String studentNameText = safe(view == null ? "" : view.studentName);
        final String safText = safe(view == null ? "" : view.safName);
        final String faselText = safe(view == null ? "" : view.faselName);
        final String violationDegreeText = safe(view == null ? "" : view.violationDegree);
        final String violationText = safe(view == null ? "" : view.violationText);

        // ================= العنوان داخل جدول =================
        XWPFTable titleTable = doc.createTable(1, 1);
        setTableWidthPct(titleTable, 78);
        removeTableBorders(titleTable);
        // A failure here is swallowed and leaves the table at its default position rather than
        // aborting the export.
        try { titleTable.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}

        XWPFTableCell titleCell = titleTable.getRow(0).getCell(0);
        setCellShading(titleCell, TABLE_HEADER_BG);
        // Padding of 180 twips on every side gives the title bar its height; setCellTextFlow then
        // centers the text vertically.
        setCellPadding(titleCell, 180);
        setCellTextFlow(
                titleCell,
                "تعهد بالانضباط السلوكي وعدم تكرار المخالفة",
                true,
                14,
                TABLE_HEADER_FG,
                FlowAlign.CENTER,
                0
        );

        // Spacer paragraph: tightenPara zeroes everything, then 200 twips of space after separates
        // the title from the introduction line.
        XWPFParagraph spacer1 = doc.createParagraph();
        tightenPara(spacer1);
        spacer1.setSpacingAfter(200);

        // ================= مقدمة =================
        XWPFParagraph body1 = doc.createParagraph();
        // applyParagraphDirectionAndAlign sets the right indent and resets the left one to 0, so
        // the left indent must come after it for the 200-twip margin to apply on both sides.
        applyParagraphDirectionAndAlign(body1, FlowAlign.END, BODY_MARGIN);
        body1.setIndentationLeft(BODY_MARGIN);
        body1.setSpacingAfter(140);

        XWPFRun bodyRun1 = body1.createRun();
        setRunFont(bodyRun1, FONT, 13, false, TEXT);
        bodyRun1.setText("أقرّ أنا الطالب/ة:");

        // ================= بطاقة الطالب =================
        XWPFTable studentCard = doc.createTable(1, 3);
        // The student card is one row holding the name, saf and fasel cells at 58/30/12 percent of
        // an 88%-wide table; fixed layout keeps those ratios whatever the text length.
        setTableWidthPct(studentCard, BODY_TABLE_WIDTH);
        try { studentCard.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        setTableBorders(studentCard, "D6E0EA");
        setTableFixedLayout(studentCard);

        setColumnWidthPct(studentCard, 0, 58);
        setColumnWidthPct(studentCard, 1, 30);
        setColumnWidthPct(studentCard, 2, 12);

        XWPFTableRow studentRow = studentCard.getRow(0);
        studentRow.setHeight(520);

        // Shading and padding are applied to every cell before any text; the 200-twip padding
        // applies on all four sides.
        for (XWPFTableCell cell : studentRow.getTableCells()) {
            setCellShading(cell, "FCFDFF");
            setCellPadding(cell, 200);
        }

        // Cell 0 holds the name; once applyTableDirection sets bidiVisual, it is drawn rightmost,
        // where a right-to-left reader starts.
        setCellTextFlow(studentRow.getCell(0), studentNameText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(1), safText, false, 13, TEXT, FlowAlign.END, 0);
        setCellTextFlow(studentRow.getCell(2), faselText, false, 13, TEXT, FlowAlign.END, 0);
        // Sets right-to-left column order and vertical centering on all three cells.
        applyTableDirection(studentCard);

        XWPFParagraph spacer2 = doc.createParagraph();
        tightenPara(spacer2);
        spacer2.setSpacingAfter(140);

        // ================= صندوق رسالة الطالب =================
        XWPFTable letterBox = doc.createTable(1, 1);
        setTableWidthPct(letterBox, BODY_TABLE_WIDTH);
        try { letterBox.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        removeTableBorders(letterBox);

        // The pledge box is a borderless single cell with a light fill and a 3-point accent border
        // on its left (size 24 in eighths of a point).
        XWPFTableCell letterCell = letterBox.getRow(0).getCell(0);
        setCellShading(letterCell, "FBFDFF");
        setCellPadding(letterCell, 200);
        setCellLeftBorder(letterCell, TABLE_HEADER_BG, 24);
        // The cell is cleared after styling and before any text, so the four addBoxParagraph calls
        // become its only paragraphs; clearCell removes paragraphs only, so the cell properties
        // set above remain.
        clearCell(letterCell);

        // The degree is the part of degreeViolation before ' - ' and is spliced into the fixed
        // sentence; the next paragraph holds the part after the separator, which is empty when
        // there was none.
        addBoxParagraph(letterCell,
                "بأنني قمت بالمخالفة من الدرجة " + violationDegreeText + " وهي :",
                13, false, 120);

        addBoxParagraph(letterCell, violationText, 13, false, 120);

        addBoxParagraph(letterCell,
                "وأتعهد بالانضباط السلوكي، والالتزام بأنظمة المدرسة وتعليماتها، وعدم تكرار هذه المخالفة أو أي مخالفة سلوكية أخرى. كما أتحمل ما يترتب على تكرار المخالفة من إجراءات نظامية وفق قواعد السلوك والمواظبة. وعليه جرى التوقيع.",
                13, false, 120);

        // The last paragraph gets 0 spacing after, so the box ends with only its padding below.
        addBoxParagraph(letterCell,
                "\u062a\u0648\u0642\u064a\u0639 \u0627\u0644\u0637\u0627\u0644\u0628: ................................",
                13, false, 0);

        applyTableDirection(letterBox);

        XWPFParagraph parentSpacerBefore = doc.createParagraph();
        tightenPara(parentSpacerBefore);
        parentSpacerBefore.setSpacingAfter(140);

        // ================= صندوق ولي الأمر =================
        XWPFTable parentBox = doc.createTable(1, 1);
        setTableWidthPct(parentBox, BODY_TABLE_WIDTH);
        try { parentBox.setTableAlignment(TableRowAlign.CENTER); } catch (Throwable ignored) {}
        setTableBorders(parentBox, "E5EDF6");

        // The guardian box is bordered, has 50-twip padding and holds three 12-point paragraphs.
        // These paragraphs skip tightenPara, so their spacing before and their line spacing stay
        // at the document defaults.
        XWPFTableCell parentCell = parentBox.getRow(0).getCell(0);
        setCellShading(parentCell, "FCFDFF");
        setCellPadding(parentCell, 50);
        // Clearing before adding makes the three paragraphs below the cell's only content.
        clearCell(parentCell);

        XWPFParagraph receive1 = parentCell.addParagraph();
        applyParagraphDirectionAndAlign(receive1, FlowAlign.END, 0);
        receive1.setSpacingAfter(0);
        XWPFRun receiveRun1 = receive1.createRun();
        setRunFont(receiveRun1, FONT, 12, false, TEXT);
        receiveRun1.setText("أتعهد أنا ولي أمر الطالب:");

        XWPFParagraph receive2 = parentCell.addParagraph();
        applyParagraphDirectionAndAlign(receive2, FlowAlign.END, 0);
        receive2.setSpacingAfter(0);
        XWPFRun receiveRun2 = receive2.createRun();
        setRunFont(receiveRun2, FONT, 12, false, TEXT);
        receiveRun2.setText(
                "أنني أبلغت بمخالفة ابني/ابنتي، وسأقوم بالتعاون مع المدرسة في تعديل سلوكه/ها بما يحقق المصلحة العامة. وعلى ذلك جرى التوقيع."
        );

        XWPFParagraph receive3 = parentCell.addParagraph();
        applyParagraphDirectionAndAlign(receive3, FlowAlign.END, 0);
        receive3.setSpacingAfter(0);
        XWPFRun receiveRun3 = receive3.createRun();
        setRunFont(receiveRun3, FONT, 12, false, TEXT);
        receiveRun3.setText("\u062a\u0648\u0642\u064a\u0639 \u0648\u0644\u064a \u0627\u0644\u0623\u0645\u0631:.............................");

        applyTableDirection(parentBox);

        XWPFParagraph signSpacerBefore = doc.createParagraph();
        tightenPara(signSpacerBefore);
        signSpacerBefore.setSpacingAfter(0);

        // ================= التوقيع والختم =================
        XWPFTable signTable = doc.createTable(1, 2);
        // The signature row has two borderless halves of 50% each, is 760 twips high and uses
        // 260-twip padding. Only the table direction is applied, so cell 0 (the principal) sits on
        // the right without the vertical centering that applyTableDirection would add.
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

        // An empty first paragraph in each cell pushes that cell's content down by one line.
        XWPFParagraph sigSpacer = sigCell.addParagraph();
        sigSpacer.setSpacingAfter(0);

        XWPFParagraph sig = sigCell.addParagraph();
        applyParagraphDirectionAndAlign(sig, FlowAlign.END, 0);
        XWPFRun sigRun = sig.createRun();
        setRunFont(sigRun, FONT, 13, false, TEXT);
        sigRun.setText("قائد/ة المدرسة:");
        // The break ends the label line; the next run carries the name line, a break, and the
        // signature line.
        sigRun.addBreak();

        XWPFRun sigRun2 = sig.createRun();
        setRunFont(sigRun2, FONT, 13, false, TEXT);
        // A blank principal name prints a dotted placeholder; otherwise the label is printed
        // followed by the name. A null view takes the placeholder branch, so view.principalName is
        // never read through a null reference.
        sigRun2.setText(
                safe(view == null ? "" : view.principalName).isEmpty()
                        ? "\u0627\u0644\u0625\u0633\u0645: ........................................"
                        : "الإسم: " + safe(view.principalName)
        );
        sigRun2.addBreak();
        // A second setText after addBreak appends text after the break within the same run; it
        // does not replace the name line.
        sigRun2.setText("\u0627\u0644\u062a\u0648\u0642\u064a\u0639: .....................................");

        XWPFParagraph stampSpacer = stampCell.addParagraph();
        stampSpacer.setSpacingAfter(0);
        XWPFParagraph stamp = stampCell.addParagraph();
        // START maps to right alignment; the 300-twip right indent is set after the helper because
        // the helper resets it to 0.
        applyParagraphDirectionAndAlign(stamp, FlowAlign.START, 0);
        stamp.setIndentationRight(300);
        XWPFRun stampRun = stamp.createRun();
        setRunFont(stampRun, FONT, 13, false, TEXT);
        stampRun.setText("الختم");

        applyTableDirectionOnly(signTable);

        // The closing note is centered with 200-twip indents on both sides, in bold 11-point dark
        // grey.
        XWPFParagraph note = doc.createParagraph();
        applyParagraphDirectionAndAlign(note, FlowAlign.CENTER, BODY_MARGIN);
        note.setIndentationLeft(BODY_MARGIN);
        note.setSpacingBefore(0);
        XWPFRun noteRun = note.createRun();
        setRunFont(noteRun, FONT, 11, true, "374151");
        noteRun.setText("ملاحظة: يسلم الطالب/ة الأصل وتحتفظ المدرسة بصورة منه بعد التوقيع.");
    }

    /**
     * Appends one end-aligned paragraph to a cell with the given size, weight and spacing after,
     * in the body text colour; tightenPara runs before the spacing so the spacing is not reset.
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
     * Same layout as addBoxParagraph: one end-aligned paragraph with a single run, with the
     * spacing applied after tightenPara.
     */
    private static void addParentBoxLine(XWPFTableCell cell, String text, int size, boolean bold, int spacingAfter) {
        XWPFParagraph p = cell.addParagraph();
        applyParagraphDirectionAndAlign(p, FlowAlign.END, 0);
        tightenPara(p);
        p.setSpacingAfter(spacingAfter);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, TEXT);
        r.setText(safe(text));
    }

    /**
     * Sets only the left edge of the cell's own borders, which overrides the table border on that
     * side; size is in eighths of a point, so 24 gives 3 points. Any failure is swallowed and the
     * cell keeps its previous borders.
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
     * Replaces the runs of the cell's first paragraph with a single formatted run and centers the
     * cell vertically. The order matters: tightenPara zeroes the indentation, so direction,
     * alignment and the start indent are applied after it. Paragraphs beyond the first are left as
     * they are.
     */
    private static void setCellTextFlow(XWPFTableCell cell, String text, boolean bold, int size, String colorHex, FlowAlign align, int indentStartTwips) {
        XWPFParagraph p = firstParagraph(cell);
        clearRuns(p);
        tightenPara(p);

        applyParagraphDirectionAndAlign(p, align, indentStartTwips);

        XWPFRun r = p.createRun();
        setRunFont(r, FONT, size, bold, colorHex);
        r.setText(safe(text));

        // ✅ الخلية متمركزة عموديًا
        setCellVerticalCenter(cell);
    }

    /**
     * Sets font, size, weight and colour through POI, then repeats them in the raw run properties
     * for complex scripts, which Arabic uses. That covers all four font slots, size and
     * complex-script size in half-points (10 points becomes 20), bold and complex-script bold, and
     * the rtl flag. A null colour leaves the run colour unset. Failures in the raw part are
     * swallowed, so the POI-level settings still apply.
     */
    private static void setRunFont(XWPFRun r, String font, int size, boolean bold, String color) {
        r.setFontFamily(font);
        r.setFontSize(size);
        r.setBold(bold);
        if (color != null) {
            r.setColor(color);
        }
        try {
            CTRPr pr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();

            // Reuses the first font element if one exists, so the four slots land on a single
            // element.
            CTFonts fonts = pr.sizeOfRFontsArray() > 0 ? pr.getRFontsArray(0) : pr.addNewRFonts();
            fonts.setAscii(font);
            fonts.setHAnsi(font);
            fonts.setCs(font);
            fonts.setEastAsia(font);

            (pr.sizeOfSzArray() > 0 ? pr.getSzArray(0) : pr.addNewSz()).setVal(BigInteger.valueOf(size * 2L));
            pr.addNewSzCs().setVal(BigInteger.valueOf(size * 2L));

            (pr.sizeOfBArray() > 0 ? pr.getBArray(0) : pr.addNewB()).setVal(bold ? "1" : "0");
            pr.addNewBCs().setVal(bold ? "1" : "0");

            // Marks the run as right-to-left text.
            pr.addNewRtl().setVal("1");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Makes the paragraph right-to-left (bidi on), sets its right indent to indentStartTwips
     * clamped at 0, resets the left indent to 0 and sets justification. In right-to-left flow the
     * start is the right edge, so START maps to RIGHT, END to LEFT and CENTER to CENTER; for
     * example, END gives left-aligned text. Runs already present get the rtl flag here, and runs
     * created later get it from setRunFont. A null paragraph is ignored.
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

        // Negative indents are clamped: -50 becomes 0.
        p.setIndentationRight(Math.max(0, indentStartTwips));
        p.setIndentationLeft(0);

        if (!ppr.isSetJc()) {
            ppr.addNewJc();
        }
        // The raw jc element and POI's setAlignment target the same property, and both are given
        // the same value.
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
            if (r == null) {
                continue;
            }
            CTRPr rpr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
            rpr.addNewRtl().setVal("1");
        }
    }

    /**
     * Resets spacing before and after to 0, line spacing to single and all indents to 0. Callers
     * must set any spacing or indent afterwards, because calling this later would wipe them.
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
     * Returns the first paragraph, adding one when the cell has none, so callers always get a
     * paragraph attached to the cell.
     */
    private static XWPFParagraph firstParagraph(XWPFTableCell cell) {
        if (cell.getParagraphs() == null || cell.getParagraphs().isEmpty()) {
            return cell.addParagraph();
        }
        return cell.getParagraphs().get(0);
    }

    /**
     * Removes runs from last to first, so each removal leaves the remaining indices valid.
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
     * Removes every paragraph from last to first and leaves the cell empty until a caller adds
     * one; a null cell is ignored.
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
     * Sets the table width as a percentage in fiftieths: 78 becomes 3900 and 100 becomes 5000.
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
     * Fixed layout makes Word use the set column widths instead of resizing the columns to their
     * content.
     */
    private static void setTableFixedLayout(XWPFTable table) {
        CTTblPr pr = table.getCTTbl().getTblPr() != null ? table.getCTTbl().getTblPr() : table.getCTTbl().addNewTblPr();
        CTTblLayoutType layout = pr.isSetTblLayout() ? pr.getTblLayout() : pr.addNewTblLayout();
        layout.setType(STTblLayoutType.FIXED);
    }

    /**
     * Sets all six table border edges, outer and inside, to a single 1-point line in the given
     * colour, creating any edge element that is missing.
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
     * Size 8 in eighths of a point is a 1-point line.
     */
    private static void setBorder(CTBorder b, String hexColor) {
        b.setVal(STBorder.SINGLE);
        b.setSz(BigInteger.valueOf(8));
        b.setColor(hexColor);
    }

    /**
     * Sets all six table border edges to NIL with zero size, so no table border is drawn;
     * cell-level borders such as the one from setCellLeftBorder still draw.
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
     * تحديد عرض عمود بنسبة (0..100) داخل كل صفوف الجدول.
     */
    private static void setColumnWidthPct(XWPFTable table, int colIndex, double pct) {
        // Rows with too few cells for colIndex are skipped rather than failing. A pct of 35 is
        // stored as Math.round(1750.0) = 1750, and 33.3 as 1665.
        for (XWPFTableRow row : table.getRows()) {
            if (row.getTableCells().size() <= colIndex) {
                continue;
            }
            XWPFTableCell cell = row.getCell(colIndex);
            CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
            CTTblWidth w = tcPr.isSetTcW() ? tcPr.getTcW() : tcPr.addNewTcW();
            w.setType(STTblWidth.PCT);
            // 5000 = 100%
            w.setW(BigInteger.valueOf(Math.round(pct * 50)));
        }
    }

    /**
     * Applies the same margin in twips (DXA) to all four sides of one cell; 200 twips is about
     * 0.14 inch. Failures are swallowed and leave the cell's margins as they were.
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
     * A CLEAR pattern with a fill paints a solid background in fillHex.
     */
    private static void setCellShading(XWPFTableCell cell, String fillHex) {
        CTTcPr tcPr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        CTShd shd = tcPr.isSetShd() ? tcPr.getShd() : tcPr.addNewShd();
        shd.setVal(STShd.CLEAR);
        shd.setFill(fillHex);
    }

    // ✅ محاذاة عمودية في الوسط
    private static void setCellVerticalCenter(XWPFTableCell cell) {
        // Writes the raw vAlign element, which may already exist from setVerticalAlignment because
        // both target the same element.
        CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
        if (!pr.isSetVAlign()) {
            pr.addNewVAlign();
        }
        pr.getVAlign().setVal(STVerticalJc.CENTER);
    }

    /**
     * Sets bidiVisual so the table's cells are laid out right to left and cell 0 appears at the
     * right edge. Unlike applyTableDirection, it leaves vertical alignment alone.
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
     * Sets right-to-left column order and centers every cell vertically, through both POI and the
     * raw element.
     */
    private static void applyTableDirection(XWPFTable t) {
        if (t == null) {
            return;
        }

        applyTableDirectionOnly(t);

        for (XWPFTableRow row : t.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
                setCellVerticalCenter(cell);
            }
        }
    }

    /**
     * Returns the trimmed text before the first ' - ', or the whole trimmed text when there is no
     * separator: 'B - late arrival' gives 'B', 'B' gives 'B', and null gives an empty string.
     */
    private static String extractViolationDegree(String degreeViolation) {
        final String text = safe(degreeViolation);
        final int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(0, idx)) : text;
    }

    /**
     * Returns the trimmed text after the first ' - ' (idx + 3 skips the three-character
     * separator), or an empty string when there is none: 'B - late - again' gives 'late - again'.
     */
    private static String extractViolationText(String degreeViolation) {
        final String text = safe(degreeViolation);
        final int idx = text.indexOf(" - ");
        return idx >= 0 ? safe(text.substring(idx + 3)) : "";
    }

    /**
     * Keeps the non-blank lines of printText that do not start with either of the two label
     * prefixes and do not contain ' - ', trimmed and joined with '\n'. If printText is blank or no
     * line survives, the trimmed actionText is returned instead. Example: 'X\n\nY - Z\n W ' gives
     * 'X\nW'.
     */
    private static String extractProceduresText(String printText, String actionText) {
        final String text = safe(printText);
        final String action = safe(actionText);

        if (text.isEmpty()) {
            return action;
        }

        // \R matches any line break, including \r\n, so Windows and Unix line endings split the
        // same way.
        final String[] lines = text.split("\\R");
        List<String> values = new ArrayList<>();

        for (String line : lines) {
            final String v = safe(line);
            if (v.isEmpty()) {
                continue;
            }
            if (v.startsWith("التاريخ:")) {
                continue;
            }
            if (v.startsWith("التكرار:")) {
                continue;
            }
            if (v.contains(" - ")) {
                continue;
            }
            values.add(v);
        }

        return values.isEmpty() ? action : String.join("\n", values);
    }

    /**
     * Null becomes an empty string and any other value is trimmed, so callers need no null checks
     * on text.
     */
    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Blank or whitespace-only input yields the fallback: '  ' with fallback 'X' gives 'X'.
     */
    private static String emptyTo(String s, String fallback) {
        String v = safe(s);
        return v.isEmpty() ? fallback : v;
    }

    /**
     * Alignment relative to the text flow; applyParagraphDirectionAndAlign maps START to the right
     * edge and END to the left, matching right-to-left paragraphs.
     */
    private enum FlowAlign {
        START,
        CENTER,
        END
    }

    /**
     * Immutable holder of the export's inputs after trimming and defaulting, with every field
     * non-null. School, saf and fasel fall back to fixed labels when blank, and degreeViolation is
     * split into degree and text.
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

        private StudentTableView(String schoolName, String studentName, String safName, String faselName,
                                 String degreeViolation, String actionText, String printText, String principalName) {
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
