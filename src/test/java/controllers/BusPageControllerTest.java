/*
 * Drives the bus page end to end through the real dashboard and the real SQLite file.
 * importStudents seeds one grade, one section, three students and a school. Each test then inserts
 * its own bus rows, opens the page through the dashboard's openBusPage handler, fills dialogs and
 * fires buttons on the FX thread through Fx, and checks the database, the labels or the printed
 * PDFs. Dialogs are found by comparing the window list before and after a trigger, and saves are
 * awaited with Fx.waitFor. Distinct bus numbers (101/102, 201, 301/302, 401, 501, 601) keep each
 * test's rows apart in the shared database.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import main.SqliteConnection;
import support.Fx;

class BusPageControllerTest {

    /**
     * Index i of this array matches STUDENT_IDS[i] and the student code "11000000" + i.
     */
    private static final String[] NAMES = {"أحمد سالم العتيبي", "خالد ناصر القحطاني", "فهد عمر الشهري"};
    /**
     * Filled in importStudents by reading MAX(student_id) straight after each insert.
     */
    private static final int[] STUDENT_IDS = new int[3];
    /**
     * The assign test uses this to pick the seeded grade in the dialog's first combo box.
     */
    private static int safId;

    @BeforeAll
    static void importStudents() throws Exception {
        Fx.dashboard();

        // As the settings import writes them: a grade from the seeded classes, its section, the
        // students and their details, and one school row.
        Fx.sql("DELETE FROM bus_seats");
        // Seat rows are cleared before buses, so no seat row is left behind for a removed bus.
        Fx.sql("DELETE FROM buses");
        Fx.sql("INSERT INTO safs(saf_name, stage_id, saf_order) VALUES(?, ?, ?)", "الأول المتوسط", 2, 7);
        // MAX right after the insert yields the new row's id, because nothing else inserts at the
        // same time.
        safId = (int) number("SELECT MAX(saf_id) FROM safs");
        Fx.sql("INSERT INTO fasels(saf_id, fasel_num) VALUES(?, ?)", safId, 2);
        long faselId = number("SELECT MAX(fasel_id) FROM fasels");
        for (int i = 0; i < NAMES.length; i++) {
            // Codes come out as 110000000, 110000001 and 110000002.
            Fx.sql("INSERT INTO students(student_code, student_name) VALUES(?, ?)", "11000000" + i, NAMES[i]);
            STUDENT_IDS[i] = (int) number("SELECT MAX(student_id) FROM students");
            Fx.sql("INSERT INTO student_details(student_id, saf_id, fasel_id, general_path, phone) VALUES(?, ?, ?, ?, ?)",
                    STUDENT_IDS[i], safId, faselId, "عام", "0500000000");
        }
        // The school row uses stage_id 2, the same stage as the inserted grade.
        Fx.sql("INSERT INTO schools(stage_id, school_type, school_name, department, gender, academic_year) VALUES(?, ?, ?, ?, ?, ?)",
                2, "متوسطة", "متوسطة الاختبار", "", "", "1447");
    }

    @Test
    void addsTwoBusesAfterRejectingABadPhone() throws Exception {
        // The row count is taken first because buses from other tests may already be listed.
        Parent page = openFromSideMenu();
        int before = Fx.call(() -> rows(page));
        Parent dialog = dialog(() -> button(page, "#addBusButton").fire());
        // Values go to the dialog's text fields in lookup order: number, driver, phone, seats;
        // "06..." is the rejected phone.
        fill(dialog, "101", "سعيد الغامدي", "0612345678", "24");
        // Clearing first means the next assertion can only see the message from this save.
        Fx.clearMessage();
        Fx.run(() -> byText(dialog, "حفظ").fire());
        assertEquals("رقم الجوال يجب أن يتكون من 10 أرقام ويبدأ بـ 05.", Fx.lastMessage());
        // After the refusal the dialog stays open, so the same dialog is refilled with a "05..."
        // phone.
        assertTrue(Fx.call(() -> dialog.getScene().getWindow().isShowing()));
        fill(dialog, "101", "سعيد الغامدي", "0512345678", "24");
        Fx.run(() -> byText(dialog, "حفظ").fire());
        Fx.waitFor(() -> rows(page) == before + 1, 5000);

        addBus(page, "102", "ماجد الحربي");
        Fx.waitFor(() -> rows(page) == before + 2, 5000);
        // This confirms bus 101 was stored with the corrected phone and 24 seats.
        assertEquals(1L, number("SELECT COUNT(*) FROM buses WHERE bus_number = '101' AND driver_phone = '0512345678' AND seats_count = 24"));
        // The count label should show the table size as plain text.
        assertEquals(String.valueOf(before + 2), Fx.call(() -> ((Label) page.lookup("#busCountLabel")).getText()));
    }

    @Test
    void duplicateBusNumberIsRefusedWithWarning() throws Exception {
        // Inserted directly, so the page loads 201 before the UI tries to add the same number.
        Fx.sql("INSERT INTO buses(bus_number, driver_name, driver_phone, seats_count) VALUES('201', 'أ', '0511111111', 20)");
        Parent page = openFromSideMenu();
        Fx.clearMessage();
        addBus(page, "201", "سائق آخر");
        Fx.waitFor(() -> "رقم الباص موجود مسبقاً.".equals(message()), 5000);
        // Only the directly inserted row exists after the refusal.
        assertEquals(1L, number("SELECT COUNT(*) FROM buses WHERE bus_number = '201'"));
    }

    @Test
    void editsBusButRefusesShrinkingBelowAnOccupiedSeat() throws Exception {
        Fx.sql("INSERT INTO buses(bus_number, driver_name, driver_phone, seats_count) VALUES('301', 'قديم', '0511111111', 20)");
        long busId = number("SELECT bus_id FROM buses WHERE bus_number = '301'");
        // Seat 18 is occupied, so reducing the bus to 16 seats would cut it off.
        Fx.sql("INSERT INTO bus_seats(bus_id, seat_number, student_id) VALUES(?, 18, ?)", busId, STUDENT_IDS[0]);
        Parent page = openFromSideMenu();
        select(page, "301");

        Fx.clearMessage();
        Parent dialog = dialog(() -> button(page, "#editBusButton").fire());
        fill(dialog, "301", "قديم", "0511111111", "16");
        Fx.run(() -> byText(dialog, "حفظ").fire());
        Fx.waitFor(() -> message().startsWith("لا يمكن تقليل عدد المقاعد"), 5000);
        // The refused edit leaves the stored count at 20.
        assertEquals(20L, number("SELECT seats_count FROM buses WHERE bus_id = " + busId));

        // A second edit on the same selection: 30 seats still covers seat 18, and the number,
        // driver and phone all change.
        Parent again = dialog(() -> button(page, "#editBusButton").fire());
        fill(again, "302", "جديد", "0522222222", "30");
        Fx.run(() -> byText(again, "حفظ").fire());
        Fx.waitFor(() -> number("SELECT COUNT(*) FROM buses WHERE bus_id = " + busId
                + " AND bus_number = '302' AND driver_name = 'جديد' AND driver_phone = '0522222222' AND seats_count = 30") == 1, 5000);
    }

    @Test
    void deletesBusWithItsSeats() throws Exception {
        Fx.sql("INSERT INTO buses(bus_number, driver_name, driver_phone, seats_count) VALUES('401', 'س', '0511111111', 20)");
        long busId = number("SELECT bus_id FROM buses WHERE bus_number = '401'");
        Fx.sql("INSERT INTO bus_seats(bus_id, seat_number, student_id) VALUES(?, 1, ?)", busId, STUDENT_IDS[1]);
        Parent page = openFromSideMenu();
        select(page, "401");
        Parent confirm = dialog(() -> button(page, "#deleteBusButton").fire());
        Fx.run(() -> byText(confirm, "تأكيد").fire());
        Fx.waitFor(() -> number("SELECT COUNT(*) FROM buses WHERE bus_id = " + busId) == 0, 5000);
        // Deleting the bus must also remove its seat rows.
        assertEquals(0L, number("SELECT COUNT(*) FROM bus_seats WHERE bus_id = " + busId));
    }

    @Test
    void assignsThreeStudentsToSeatsAndRemovesOne() throws Exception {
        Fx.sql("INSERT INTO buses(bus_number, driver_name, driver_phone, seats_count) VALUES('501', 'س', '0511111111', 12)");
        long busId = number("SELECT bus_id FROM buses WHERE bus_number = '501'");
        Parent page = openFromSideMenu();
        select(page, "501");

        // Seats 1, 6 and 12 are the first, a middle and the last seat of the 12-seat bus.
        int[] seats = {1, 6, 12};
        for (int i = 0; i < 3; i++) {
            int seat = seats[i];
            Fx.run(() -> seat(page, seat).fire());
            Parent dialog = dialog(() -> button(page, "#assignStudentButton").fire());
            String name = NAMES[i];
            // The combo boxes are used in lookup order: the grade is matched by its safId field,
            // the section takes the first item, and the student is matched by name.
            Fx.run(() -> {
                List<ComboBox<Object>> combos = combos(dialog);
                for (Object saf : combos.get(0).getItems()) {
                    if ((int) get(saf, "safId") == safId) combos.get(0).setValue(saf);
                }
                combos.get(1).setValue(combos.get(1).getItems().get(0));
                for (Object student : combos.get(2).getItems()) {
                    if (name.equals(get(student, "studentName"))) combos.get(2).setValue(student);
                }
                byText(dialog, "تعيين").fire();
            });
            // A seat counts as assigned once its button text contains the student's name.
            Fx.waitFor(() -> seat(page, seat).getText().contains(name), 5000);
        }
        assertEquals(3L, number("SELECT COUNT(*) FROM bus_seats WHERE bus_id = " + busId));

        // Seat 6 holds NAMES[1], so removing it frees STUDENT_IDS[1].
        Fx.run(() -> seat(page, 6).fire());
        Parent confirm = dialog(() -> button(page, "#removeStudentButton").fire());
        Fx.run(() -> byText(confirm, "تأكيد").fire());
        Fx.waitFor(() -> number("SELECT COUNT(*) FROM bus_seats WHERE bus_id = " + busId) == 2, 5000);
        // A freed seat shows only its seat label again.
        assertEquals("مقعد 6", Fx.call(() -> seat(page, 6).getText()));
        assertEquals(0L, number("SELECT COUNT(*) FROM bus_seats WHERE student_id = " + STUDENT_IDS[1]));
    }

    @Test
    void printsSeatListAndSeatMapWithBusDriverAndSeatedStudents() throws Exception {
        Fx.sql("INSERT INTO buses(bus_number, driver_name, driver_phone, seats_count) VALUES('601', 'منصور الدوسري', '0533333333', 16)");
        long busId = number("SELECT bus_id FROM buses WHERE bus_number = '601'");
        Fx.sql("INSERT INTO bus_seats(bus_id, seat_number, student_id) VALUES(?, 3, ?)", busId, STUDENT_IDS[0]);
        Fx.sql("INSERT INTO bus_seats(bus_id, seat_number, student_id) VALUES(?, 14, ?)", busId, STUDENT_IDS[2]);
        Parent page = openFromSideMenu();
        select(page, "601");

        // The prints are expected on the user's Desktop, named by title and bus number; the folder
        // is created and any old file deleted, so isFile proves this run wrote it.
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        desktop.mkdirs();
        for (String[] print : new String[][]{{"#printListButton", "قائمة مقاعد الباص 601"}, {"#printMapButton", "مخطط مقاعد الباص 601"}}) {
            File pdf = new File(desktop, print[1] + ".pdf");
            pdf.delete();
            // The file is checked right after Fx.run, so the print must finish inside the button
            // handler.
            Fx.run(() -> button(page, print[0]).fire());
            assertTrue(pdf.isFile(), print[1]);
            String text;
            try (PDDocument doc = Loader.loadPDF(pdf)) {
                text = new PDFTextStripper().getText(doc);
            }
            assertTrue(text.contains("601") && text.contains("منصور الدوسري"), text);
            assertEquals("3", seatOf(text, NAMES[0]), text);
            assertEquals("14", seatOf(text, NAMES[2]), text);
            // NAMES[1] has no seat on bus 601, so the name must not appear.
            assertEquals("missing", seatOf(text, NAMES[1]), text);
        }
    }

    /** The seat shown with a name: PDFBox gives the text in logical order, the seat number after the name. */
    private static String seatOf(String pdfText, String name) {
        // For text "NAME 3 NEXT 14", searching NAME skips to " 3 NEXT 14" and returns "3".
        int at = pdfText.indexOf(name);
        if (at < 0) return "missing";
        // Returns the first all-digit token anywhere after the name, even past the end of that
        // row; it returns "none" if the name is found with no number after it.
        for (String token : pdfText.substring(at + name.length()).trim().split("\\s+")) {
            if (token.matches("\\d+")) return token;
        }
        return "none";
    }

    private static Parent openFromSideMenu() throws Exception {
        MainDashboardController dashboard = Fx.dashboard();
        return Fx.call(() -> {
            // The handler is called by reflection with an empty ActionEvent, and the page is
            // whatever sits first in contentHolder afterwards.
            Fx.invoke(dashboard, "openBusPage", new ActionEvent());
            return (Parent) ((StackPane) Fx.field(dashboard, "contentHolder")).getChildren().get(0);
        });
    }

    private static void addBus(Parent page, String number, String driver) throws Exception {
        Parent dialog = dialog(() -> button(page, "#addBusButton").fire());
        fill(dialog, number, driver, "0512345678", "20");
        Fx.run(() -> byText(dialog, "حفظ").fire());
    }

    /** Runs the trigger, which opens a modal dialog, and returns the dialog's root once shown. */
    private static Parent dialog(Runnable trigger) throws Exception {
        // The window list is read on the FX thread before the trigger, so only windows opened
        // afterwards count as new.
        Set<Window> before = new HashSet<>(Fx.call(Window::getWindows));
        // runLater does not wait for the trigger to finish, which matters if the handler keeps a
        // modal dialog open until it closes.
        Platform.runLater(trigger);
        Fx.waitFor(() -> modal(before) != null, 5000);
        return Fx.call(() -> modal(before).getScene().getRoot());
    }

    private static Stage modal(Set<Window> before) {
        for (Window window : Window.getWindows()) {
            // Only a new, showing, application-modal Stage qualifies; a window that was already
            // open is ignored.
            if (!before.contains(window) && window.isShowing() && window instanceof Stage stage
                    && stage.getModality() == Modality.APPLICATION_MODAL) {
                return stage;
            }
        }
        return null;
    }

    private static void fill(Parent dialog, String... values) throws Exception {
        Fx.run(() -> {
            // More values than text fields throws IndexOutOfBoundsException; fewer leaves the last
            // fields untouched.
            List<Node> fields = new ArrayList<>(dialog.lookupAll(".text-field"));
            for (int i = 0; i < values.length; i++) {
                ((TextField) fields.get(i)).setText(values[i]);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static List<ComboBox<Object>> combos(Parent dialog) {
        List<ComboBox<Object>> list = new ArrayList<>();
        for (Node node : dialog.lookupAll(".combo-box")) list.add((ComboBox<Object>) node);
        return list;
    }

    private static Button byText(Parent root, String text) {
        for (Node node : root.lookupAll(".button")) {
            // The first button with exactly this text is returned; no match fails the test with an
            // AssertionError.
            if (node instanceof Button b && text.equals(b.getText())) return b;
        }
        throw new AssertionError("no button " + text);
    }

    private static Button button(Parent page, String id) {
        return (Button) page.lookup(id);
    }

    private static Button seat(Parent page, int number) {
        // Seats are matched by their Integer user data, because their text changes once a student
        // is seated.
        GridPane grid = (GridPane) ((ScrollPane) page.lookup("#seatScrollPane")).getContent();
        for (Node node : grid.getChildren()) {
            if (node instanceof Button b && Integer.valueOf(number).equals(b.getUserData())) return b;
        }
        throw new AssertionError("no seat " + number);
    }

    @SuppressWarnings("unchecked")
    private static TableView<BusPageController.BusRow> table(Parent page) {
        return (TableView<BusPageController.BusRow>) page.lookup("#busTable");
    }

    private static int rows(Parent page) {
        return table(page).getItems().size();
    }

    private static void select(Parent page, String busNumber) throws Exception {
        Fx.run(() -> {
            // Every row with the number is selected; unique bus numbers make that a single row.
            for (BusPageController.BusRow row : table(page).getItems()) {
                if (busNumber.equals(row.getBusNumber())) table(page).getSelectionModel().select(row);
            }
        });
    }

    /**
     * Checked exceptions are wrapped, so this can be called inside lambdas passed to Fx.run.
     */
    private static Object get(Object target, String name) {
        try {
            return Fx.field(target, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String message() {
        try {
            return Fx.lastMessage();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static long number(String sql) {
        // Each call opens its own connection, closed with the result set, and reads the first
        // column; failures are rethrown unchecked so the method works inside waitFor conditions.
        try (Connection conn = SqliteConnection.connect(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            return rs.getLong(1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
