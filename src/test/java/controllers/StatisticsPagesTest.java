/*
 * Seeds one school with two grades, three classes and four students, then drives the absence and
 * violation statistics pages through their filters and exports and checks what each one shows. The
 * page's content pane is flattened to text by shown and dump, so charts, list rows and tables can
 * be matched with contains. PDF and Word exports are found as new files on the Desktop and read
 * back with PDFBox and POI. The seed runs once for the whole class and every test reads the same
 * rows, so each expected figure below follows from the inserts in data. The byDate and term
 * helpers change the page's radio button and combo values on the FX thread before shown reads the
 * page.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import support.Fx;

/** Absence and violation statistics pages: figures from the database and their four exports. */
class StatisticsPagesTest {

    /**
     * Grade names, stored as safs 1 and 2 and repeated in every expected row; G1 holds classes 1
     * and 2, and G2 holds class 3.
     */
    private static final String G1 = "الأول المتوسط";
    private static final String G2 = "الثاني المتوسط";
    /**
     * Names of the students behind details 1, 2 and 3; the fourth student, in G1 class 1 with no
     * records, only matters for the per-class violation percentage.
     */
    private static final String A = "أحمد محمد العتيبي";
    private static final String B = "خالد سعد القحطاني";
    private static final String C = "فهد علي الشهري";

    @BeforeAll
    static void data() throws Exception {
        Fx.dashboard();
        // Tables are emptied with rows that point at other rows going first, records before
        // details before students, and classes before grades, so the fixed ids below start from
        // nothing.
        for (String table : new String[]{"attendance_records", "behavior_records", "student_details", "students",
                "fasels", "safs", "school_terms", "schools"}) {
            Fx.sql("DELETE FROM " + table);
        }
        Fx.sql("INSERT INTO schools (school_id, stage_id, school_type, school_name) VALUES (1, 2, 'المرحلة المتوسطة', 'متوسطة الاختبار')");
        // Two terms for school 1; the records below carry term_order 1 or 2 to fall into one of
        // them.
        Fx.sql("INSERT INTO school_terms (school_id, term_order, term_name, weeks_count, start_date) VALUES (1, 1, 'الفصل الدراسي الأول', 18, '2025-08-24')");
        Fx.sql("INSERT INTO school_terms (school_id, term_order, term_name, weeks_count, start_date) VALUES (1, 2, 'الفصل الدراسي الثاني', 18, '2026-01-04')");
        Fx.sql("INSERT INTO safs (saf_id, saf_name, stage_id, saf_order) VALUES (1, ?, 2, 7), (2, ?, 2, 8)", G1, G2);
        Fx.sql("INSERT INTO fasels (fasel_id, saf_id, fasel_num) VALUES (1, 1, 1), (2, 1, 2), (3, 2, 1)");
        Fx.sql("INSERT INTO students (student_id, student_code, student_name) VALUES (1, '1100000001', ?), (2, '1100000002', ?), "
                + "(3, '1100000003', ?), (4, '1100000004', 'سلمان ناصر الدوسري')", A, B, C);
        // Details 1 and 4 share G1 class 1, detail 2 is in G1 class 2 and detail 3 is in G2 class
        // 1; records refer to these detail ids, not to student ids.
        Fx.sql("INSERT INTO student_details (id, student_id, saf_id, fasel_id) VALUES (1, 1, 1, 1), (2, 2, 1, 2), (3, 3, 2, 3), (4, 4, 1, 1)");
        // Absences by detail: detail 1 has one excused and two unexcused, detail 2 a late, an
        // early exit and an unexcused, and detail 3 an unexcused in term 1 and an excused in term
        // 2; the period-2 rows are the only ones the Word test's period filter keeps.
        absence(1, "2025-09-08", "غياب بعذر", 1, 1);
        absence(1, "2025-09-09", "غياب بدون عذر", 1, 1);
        absence(1, "2025-10-21", "غياب بدون عذر", 1, 2);
        absence(2, "2025-09-08", "متأخر", 1, 1);
        absence(2, "2025-10-21", "خروج مبكر", 1, 2);
        absence(2, "2025-10-22", "غياب بدون عذر", 1, 2);
        absence(3, "2025-09-10", "غياب بدون عذر", 1, 1);
        absence(3, "2026-01-13", "غياب بعذر", 2, 1);
        // Arguments are detail, date, type, degree, repeat, deducted points and term: detail 1 has
        // two degree-1 violations of one type, detail 2 one of degree 2, and detail 3 one of
        // degree 3 in term 1 and one of degree 1 in term 2.
        violation(1, "2025-09-08", "التأخر الصباحي", 1, 1, 1, 1);
        violation(1, "2025-09-15", "التأخر الصباحي", 1, 2, 1, 1);
        violation(2, "2025-09-09", "الهروب من الحصص", 2, 1, 2, 1);
        violation(3, "2025-09-10", "إتلاف ممتلكات المدرسة", 3, 1, 4, 1);
        violation(3, "2026-01-13", "النوم داخل الفصل", 1, 1, 1, 2);
    }

    private static void absence(int detailId, String date, String status, int term, int period) throws Exception {
        // Period 1 is stored under the first period's name and any other number under the
        // second's.
        Fx.sql("INSERT INTO attendance_records (student_detail_id, attendance_date, status, term_order, period_name) VALUES (?, ?, ?, ?, ?)",
                detailId, date, status, term, period == 1 ? "الفترة الأولى" : "الفترة الثانية");
    }

    private static void violation(int detailId, String date, String type, int degree, int repeat, int points, int term) throws Exception {
        // Every violation is stored in the first period; only the term varies.
        Fx.sql("INSERT INTO behavior_records (student_detail_id, violation_date, violation_type, violation_degree, repeat_count, "
                + "deducted_points, term_order, period_name) VALUES (?, ?, ?, ?, ?, ?, ?, 'الفترة الأولى')",
                detailId, date, type, degree, repeat, points, term);
    }

    @Test
    void absencePageCountsFollowTheFilter() throws Exception {
        // No filter has been touched yet, so the page is expected to count every record.
        Object page = page("/views/AbsenceStatistics.fxml");
        String all = shown(page);
        // term/period mode, "all": every row
        assertTrue(all.contains("1|" + A + "|" + G1 + "|1|1|2|"), all);
        // Row columns are rank, name, grade, class, excused, unexcused: A has 1 and 2 and ranks
        // first with 3, C has 1 and 1, and B has only one unexcused.
        assertTrue(all.contains("2|" + C + "|" + G2 + "|1|1|1|"), all);
        assertTrue(all.contains("3|" + B + "|" + G1 + "|2|0|1|"), all);
        // A second table lists lates and early exits; B has one of each across all terms.
        assertTrue(all.contains("1|" + B + "|" + G1 + "|2|1|1|"), all);

        byDate(page, "2025-09-01", "2025-09-30");
        String sept = shown(page);
        // In September there are 2 unexcused (details 1 and 3), 1 excused and 1 late; the pie
        // labels carry the count in brackets, and the unexcused slice comes first.
        assertTrue(sept.startsWith("غياب بدون عذر (2)\n") && sept.contains("\nغياب بعذر (1)\n")
                && sept.contains("\nمتأخر (1)\n"), sept);
        // The grade bars count only excused and unexcused absences: G1 gets detail 1's two but not
        // detail 2's late, and G2 gets detail 3's one.
        assertTrue(sept.contains(G1 + "=2\n" + G2 + "=1\n"), sept);
        // One absence on each of three weekdays and none on Thursday; the late record, on the same
        // Monday as the excused absence, is again left out.
        assertTrue(sept.contains("الاثنين=1\nالثلاثاء=1\nالأربعاء=1\nالخميس=0\n"), sept);
        assertTrue(sept.contains(G1 + " / 1=2\n" + G2 + " / 1=1\n"), sept);
        // A ranks above C with 2 against 1; B has no excused or unexcused absence in September, so
        // B only appears in the late table, with 1 late and 0 early exits.
        assertTrue(sept.contains("1|" + A + "|" + G1 + "|1|1|1|\n2|" + C + "|" + G2 + "|1|0|1|\n"), sept);
        assertTrue(sept.contains("1|" + B + "|" + G1 + "|2|1|0|\n"), sept);

        // Term 2 with all periods keeps only detail 3's excused absence.
        term(page, "الثاني", "الكل");
        String second = shown(page);
        assertTrue(second.contains("غياب بعذر (1)\n"), second);
        assertTrue(second.contains("1|" + C + "|" + G2 + "|1|1|0|\n"), second);
        assertFalse(second.contains(A), second);

        // A month with no records shows only the no-data label, and the tables are empty, so no
        // '|' appears.
        byDate(page, "2024-01-01", "2024-01-31");
        String empty = shown(page);
        assertTrue(empty.startsWith("لا يوجد بيانات\n"), empty);
        assertFalse(empty.contains("|"), empty);
    }

    @Test
    void violationPageCountsFollowTheFilter() throws Exception {
        Object page = page("/views/ViolationStatistics.fxml");
        String all = shown(page);
        // Over all terms, degree 1 counts detail 1's two violations and detail 3's term-2 one.
        assertTrue(all.contains("الدرجة 1=3\nالدرجة 2=1\nالدرجة 3=1\n"), all);
        // Columns are rank, name, grade, class, count, highest degree and deducted points: C has 2
        // violations, top degree 3 and 4+1 points, while A has 2 of degree 1 worth 1 each; C is
        // listed first although both have 2.
        assertTrue(all.contains("1|" + C + "|" + G2 + "|1|2|3|5|\n2|" + A + "|" + G1 + "|1|2|1|2|"), all);

        byDate(page, "2025-09-01", "2025-09-30");
        String sept = shown(page);
        // September drops only the term-2 degree-1 record.
        assertTrue(sept.contains("الدرجة 1=2\nالدرجة 2=1\nالدرجة 3=1\n"), sept);
        assertTrue(sept.contains("التأخر الصباحي=2\n"), sept);
        // a class of two students, one with violations: 50%
        assertTrue(sept.contains(G1 + " / 1=50\n"), sept);
        // The same class label appears again with 2, the number of detail 1's violations in that
        // class, so it comes from a second bar.
        assertTrue(sept.contains(G1 + " / 1=2\n"), sept);
        // A ranks first with 2 violations, and C second with 1 of degree 3 worth 4 points.
        assertTrue(sept.contains("1|" + A + "|" + G1 + "|1|2|1|2|\n2|" + C + "|" + G2 + "|1|1|3|4|"), sept);

        // Narrowing to grade G2 keeps the September range and leaves only detail 3's degree-3
        // record.
        Fx.run(() -> combo(page, "absenceSafMenu").setValue(G2));
        String g2 = shown(page);
        assertTrue(g2.contains("الدرجة 3=1\n"), g2);
        assertFalse(g2.contains(A), g2);

        byDate(page, "2024-01-01", "2024-01-31");
        String empty = shown(page);
        // On this page the empty case shows as a bar or row named by the no-data text with value
        // 0, not as a bare label.
        assertTrue(empty.contains("لا يوجد بيانات=0\n"), empty);
        assertFalse(empty.contains("|"), empty);
    }

    @Test
    void absencePdfHoldsTheFigures() throws Exception {
        Object page = page("/views/AbsenceStatistics.fxml");
        byDate(page, "2025-09-01", "2025-09-30");
        // -1 selects the PDF button rather than a menu item; the name is the prefix the exported
        // file name must start with.
        File pdf = export(page, -1, "تقرير إحصاءات الغياب", ".pdf");
        String text = pdfText(pdf);
        // table columns come out right to left: unexcused, excused, class, grade, name, number
        assertTrue(text.contains("1 1 1 " + G1 + " " + A + " 1\n1 0 1 " + G2 + " " + C + " 2\n"), text);
        // The late table comes out the same way: 0 early exits, 1 late, class 2, G1, B, ranked 1.
        assertTrue(text.contains("0 1 2 " + G1 + " " + B + " 1\n"), text);
        // the four chart cards are pictures on the first page
        assertTrue(images(pdf) >= 4);

        byDate(page, "2024-01-01", "2024-01-31");
        text = pdfText(export(page, -1, "تقرير إحصاءات الغياب", ".pdf"));
        // With no rows, the header's last cell, the number column, is directly followed by the
        // no-data line.
        assertTrue(text.contains("الرقم\nلا يوجد بيانات\n"), text);
        assertFalse(text.contains(A), text);
    }

    @Test
    void absenceWordHoldsTheFigures() throws Exception {
        Object page = page("/views/AbsenceStatistics.fxml");
        // Term 1, period 2 keeps the three period-2 absences: detail 1's unexcused, and detail 2's
        // early exit and unexcused; all of C's records are in period 1 or term 2.
        term(page, "الأول", "الثانية");
        // Item 2 of the right-click menu writes the Word report.
        File docx = export(page, 2, "تقرير إحصاءات الغياب", ".docx");
        String text = wordText(docx);
        // wordText puts paragraphs first and then each table row as cells ending in '|', so a
        // header row ends with its last two column names.
        assertTrue(text.contains("الفصل الدراسي (الأول) - الفترة (الثانية)"), text);
        assertTrue(text.contains("|غياب بعذر|غياب بدون عذر|\n1|" + A + "|" + G1 + "|1|0|1|\n2|" + B + "|" + G1 + "|2|0|1|\n"), text);
        assertTrue(text.contains("|التأخر|الخروج المبكر|\n1|" + B + "|" + G1 + "|2|0|1|\n"), text);
        assertFalse(text.contains(C), text);
        assertTrue(pictures(docx) >= 4);
    }

    @Test
    void violationPdfHoldsTheFigures() throws Exception {
        Object page = page("/views/ViolationStatistics.fxml");
        byDate(page, "2025-09-01", "2025-09-30");
        // In September, B's single degree-2 violation worth 2 points ranks third, behind A and C.
        File pdf = export(page, -1, "تقرير إحصاءات المخالفات", ".pdf");
        String text = pdfText(pdf);
        // deducted, highest degree, count, class, grade, name, number
        assertTrue(text.contains("2 1 2 1 " + G1 + " " + A + " 1\n4 3 1 1 " + G2 + " " + C + " 2\n2 2 1 2 "
                + G1 + " " + B + " 3\n"), text);
        assertTrue(images(pdf) >= 4);
    }

    @Test
    void violationWordHoldsTheFigures() throws Exception {
        Object page = page("/views/ViolationStatistics.fxml");
        // Term 2 keeps only detail 3's degree-1 violation, worth 1 point.
        term(page, "الثاني", "الكل");
        File docx = export(page, 2, "تقرير إحصاءات المخالفات", ".docx");
        String text = wordText(docx);
        assertTrue(text.contains("|الحسم|\n1|" + C + "|" + G2 + "|1|1|1|1|\n"), text);
        assertFalse(text.contains(A), text);
        assertTrue(pictures(docx) >= 4);

        byDate(page, "2024-01-01", "2024-01-31");
        text = wordText(export(page, 2, "تقرير إحصاءات المخالفات", ".docx"));
        // With no rows the last table has only its header, whose last cell is the deducted column.
        assertTrue(text.endsWith("|الحسم|\n"), text);
    }

    /** Loads a page as the side menu does and waits until it is drawn (the combo boxes report changes from then on). */
    private static Object page(String fxml) throws Exception {
        Object page = Fx.loadPage(fxml);
        Fx.waitFor(() -> combo(page, "statisticsTermMenu").getSkin() != null
                && combo(page, "absenceToDatePicker").getSkin() != null, 10000);
        return page;
    }

    /**
     * Counts every picture stored in the Word package, whichever part uses it.
     */
    private static int pictures(File docx) throws Exception {
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(docx))) {
            return doc.getAllPictures().size();
        }
    }

    /**
     * Counts the named XObjects in the first page's resources, images and forms alike, as a
     * measure of how many chart pictures were drawn.
     */
    private static int images(File pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            int n = 0;
            for (COSName ignored : doc.getPage(0).getResources().getXObjectNames()) {
                n++;
            }
            return n;
        }
    }

    /** Exports through the PDF button (menuItem -1) or through an item of the page's right-click menu. */
    private static File export(Object page, int menuItem, String name, String ext) throws Exception {
        // Exports land in the user's Desktop folder; the listing taken before the click is how the
        // new file is told apart from older files with the same prefix.
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        desktop.mkdirs();
        Set<String> before = new HashSet<>(Arrays.asList(desktop.list()));
        // The message is cleared so that the wait below cannot be satisfied by a previous export's
        // success text.
        Fx.clearMessage();
        Fx.run(() -> {
            try {
                if (menuItem < 0) {
                    Fx.invoke(page, "handleExportPdf", (Object) null);
                    return;
                }
                ScrollPane scroll = (ScrollPane) Fx.field(page, "mainScroll");
                // A context-menu request at fixed local and screen points opens the page's
                // right-click menu, which must then be showing before one of its items can be
                // fired.
                scroll.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 20, 20, 300, 300, false, null));
                ContextMenu menu = (ContextMenu) Fx.field(page, "statisticsContextMenu");
                assertTrue(menu.isShowing());
                menu.getItems().get(menuItem).fire();
                // The menu is hidden after firing so the next export starts with it closed.
                menu.hide();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Waits up to a minute for the success text; a failing lastMessage just counts as not yet.
        Fx.waitFor(() -> {
            try {
                return Fx.lastMessage().contains("تم تصدير");
            } catch (Exception e) {
                return false;
            }
        }, 60000);
        // Files that were already there before the click are skipped even when their names match;
        // only a new file with the right prefix and extension is returned.
        for (String f : desktop.list()) {
            if (!before.contains(f) && f.startsWith(name) && f.endsWith(ext)) {
                return new File(desktop, f);
            }
        }
        throw new AssertionError("no new " + name + ext);
    }

    private static String pdfText(File file) throws Exception {
        try (PDDocument doc = Loader.loadPDF(file)) {
            // NFKC folds the Arabic presentation forms that the text stripper can return back to
            // ordinary letters, so the plain strings in the assertions match.
            return Normalizer.normalize(new PDFTextStripper().getText(doc), Normalizer.Form.NFKC);
        }
    }

    private static String wordText(File file) throws Exception {
        // Paragraph text comes first, then every table with one row per line and each cell
        // followed by '|', the same shape dump gives the page's tables.
        StringBuilder sb = new StringBuilder();
        try (XWPFDocument doc = new XWPFDocument(new FileInputStream(file))) {
            for (XWPFParagraph p : doc.getParagraphs()) {
                sb.append(p.getText()).append('\n');
            }
            for (XWPFTable t : doc.getTables()) {
                t.getRows().forEach(r -> {
                    r.getTableCells().forEach(c -> sb.append(c.getText()).append('|'));
                    sb.append('\n');
                });
            }
        }
        return sb.toString();
    }

    /**
     * Fields are read reflectively; ComboBoxBase covers both the combo boxes and the date pickers,
     * whose values are then set as plain Objects.
     */
    private static ComboBoxBase<Object> combo(Object page, String name) {
        try {
            @SuppressWarnings("unchecked")
            ComboBoxBase<Object> box = (ComboBoxBase<Object>) Fx.field(page, name);
            return box;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fires the date radio button first, then sets both pickers, all in one FX-thread run.
     */
    private static void byDate(Object page, String from, String to) throws Exception {
        Fx.run(() -> {
            try {
                ((RadioButton) Fx.field(page, "searchByDateRadio")).fire();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            combo(page, "absenceFromDatePicker").setValue(LocalDate.parse(from));
            combo(page, "absenceToDatePicker").setValue(LocalDate.parse(to));
        });
    }

    /**
     * Term mode works the same way; term and period are the texts of the combo items, such as the
     * second term with all periods.
     */
    private static void term(Object page, String term, String period) throws Exception {
        Fx.run(() -> {
            try {
                ((RadioButton) Fx.field(page, "searchByTermPeriodRadio")).fire();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            combo(page, "statisticsTermMenu").setValue(term);
            combo(page, "statisticsPeriodMenu").setValue(period);
        });
    }

    /** What the page's content pane shows: chart points, list rows and table rows, one per line. */
    private static String shown(Object page) throws Exception {
        // The tree is read on the FX thread after Fx.settle returns.
        Fx.settle();
        return Fx.call(() -> {
            StringBuilder sb = new StringBuilder();
            dump((Node) Fx.field(page, "StatisticsContentPane"), sb);
            return sb.toString();
        });
    }

    /**
     * Flattens a node tree into lines: pie charts give their slice names, bar charts give 'x=y'
     * for every point of every series, and tables give a line of cell values ending in '|' per
     * item. An HBox starting with a Label gives 'last label=first label', and a lone Label is
     * written only when it is the no-data text. Charts, tables and matched rows are not searched
     * further; any other Parent is walked child by child, in order.
     */
    private static void dump(Node node, StringBuilder sb) {
        if (node instanceof PieChart) {
            ((PieChart) node).getData().forEach(d -> sb.append(d.getName()).append('\n'));
        } else if (node instanceof BarChart) {
            for (XYChart.Series<?, ?> s : ((BarChart<?, ?>) node).getData()) {
                s.getData().forEach(d -> sb.append(d.getXValue()).append('=').append(d.getYValue()).append('\n'));
            }
        } else if (node instanceof TableView) {
            TableView<?> table = (TableView<?>) node;
            for (int i = 0; i < table.getItems().size(); i++) {
                for (TableColumn<?, ?> col : table.getColumns()) {
                    sb.append(col.getCellData(i)).append('|');
                }
                sb.append('\n');
            }
        } else if (node instanceof HBox && ((HBox) node).getChildren().get(0) instanceof Label) {
            // For a row laid out as value ... caption this writes caption=value, the same shape as
            // a bar point.
            HBox row = (HBox) node;
            sb.append(((Label) row.getChildren().get(row.getChildren().size() - 1)).getText())
                    .append('=').append(((Label) row.getChildren().get(0)).getText()).append('\n');
        } else if (node instanceof Label) {
            String text = ((Label) node).getText();
            if ("لا يوجد بيانات".equals(text)) {
                sb.append(text).append('\n');
            }
        } else if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(c -> dump(c, sb));
        }
    }
}
