-- reference data, read but never written by the program
CREATE TABLE IF NOT EXISTS stages (stage_id INTEGER PRIMARY KEY, stage_name TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS classes (
    class_id INTEGER PRIMARY KEY, class_name TEXT NOT NULL,
    stage_id INTEGER NOT NULL, class_order INTEGER NOT NULL);

CREATE TABLE IF NOT EXISTS signup (id INTEGER PRIMARY KEY, schoolName TEXT, schoolPhone TEXT,
    schoolCity TEXT, deviceID TEXT, status TEXT, is_signup INTEGER);
-- school
CREATE TABLE IF NOT EXISTS schools (
    school_id INTEGER PRIMARY KEY AUTOINCREMENT,
    stage_id INTEGER,
    school_type TEXT,
    school_name TEXT, department TEXT, gender TEXT, academic_year TEXT,
    principal_name TEXT, vice_principal_name TEXT);
CREATE TABLE IF NOT EXISTS school_terms (
    term_id INTEGER PRIMARY KEY AUTOINCREMENT, school_id INTEGER,
    term_order INTEGER NOT NULL, term_name TEXT NOT NULL,
    weeks_count INTEGER NOT NULL DEFAULT 15, start_date TEXT,
    FOREIGN KEY (school_id) REFERENCES schools(school_id));
CREATE TABLE IF NOT EXISTS teachers (teacher_id INTEGER PRIMARY KEY AUTOINCREMENT,
    teacher_name TEXT NOT NULL, phone TEXT);
-- grades, classes, students
CREATE TABLE IF NOT EXISTS safs (saf_id INTEGER PRIMARY KEY AUTOINCREMENT,
    saf_name TEXT, stage_id INTEGER, saf_order INTEGER);
CREATE TABLE IF NOT EXISTS fasels (fasel_id INTEGER PRIMARY KEY AUTOINCREMENT,
    saf_id INTEGER NOT NULL, fasel_num INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS students (student_id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_code TEXT, student_name TEXT);
CREATE TABLE IF NOT EXISTS student_details (
    id INTEGER PRIMARY KEY AUTOINCREMENT, student_id INTEGER NOT NULL,
    saf_id INTEGER, fasel_id INTEGER,
    status TEXT DEFAULT 'انتظام',
    general_path TEXT, phone TEXT);
-- attendance / behaviour
CREATE TABLE IF NOT EXISTS attendance_records (
    attendance_id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_detail_id INTEGER NOT NULL, attendance_date TEXT NOT NULL,
    status TEXT, term_order INTEGER, period_name TEXT);
CREATE TABLE IF NOT EXISTS behavior_records (
    id INTEGER PRIMARY KEY AUTOINCREMENT, student_detail_id INTEGER NOT NULL,
    violation_date TEXT NOT NULL, violation_type TEXT, violation_rule_id INTEGER,
    violation_degree INTEGER, violation_number INTEGER, repeat_count INTEGER,
    deducted_points INTEGER, term_order INTEGER, period_name TEXT);

-- a letter produced from the student file is the action taken on the record; dates ISO
CREATE TABLE IF NOT EXISTS attendance_record_actions (id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_detail_id INTEGER NOT NULL, attendance_id INTEGER,
    attendance_type TEXT, duration TEXT, action_text TEXT, action_date TEXT);
CREATE TABLE IF NOT EXISTS behavior_record_actions (id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_detail_id INTEGER NOT NULL, behavior_record_id INTEGER NOT NULL,
    action_text TEXT, action_date TEXT);
CREATE TABLE IF NOT EXISTS letter_records (id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_detail_id INTEGER NOT NULL, letter_type TEXT, source_table TEXT, source_id INTEGER);
CREATE TABLE IF NOT EXISTS pledge_records (id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_detail_id INTEGER NOT NULL, behavior_record_id INTEGER NOT NULL, pledge_date TEXT);
-- notifications
CREATE TABLE IF NOT EXISTS notifications (
    notification_id INTEGER PRIMARY KEY AUTOINCREMENT,
    student_detail_id INTEGER NOT NULL, student_id INTEGER,
    notification_type TEXT NOT NULL, title TEXT NOT NULL, message TEXT NOT NULL,
    source_table TEXT, source_id INTEGER,
    is_read INTEGER NOT NULL DEFAULT 0,
    created_at TEXT NOT NULL DEFAULT (datetime('now','localtime')),
    read_at TEXT,
    is_deleted INTEGER NOT NULL DEFAULT 0,
    deleted_at TEXT,
    event_date TEXT);
CREATE INDEX IF NOT EXISTS idx_notifications_event_date ON notifications(event_date, student_detail_id);
-- WhatsApp
CREATE TABLE IF NOT EXISTS whatsapp (
    id INTEGER PRIMARY KEY AUTOINCREMENT, student_id INTEGER NOT NULL,
    phone TEXT, message_text TEXT, attendance_date TEXT, attendance_status TEXT,
    send_status TEXT NOT NULL DEFAULT 'pending',
    attempts INTEGER NOT NULL DEFAULT 0, error_message TEXT, sent_at TEXT);
CREATE TABLE IF NOT EXISTS whatsapp_saved (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    page_key TEXT NOT NULL, content_type TEXT NOT NULL,
    text_content TEXT, file_path TEXT, file_name TEXT, mime_type TEXT,
    file_size INTEGER NOT NULL DEFAULT 0,
    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE(page_key, content_type));
-- buses
CREATE TABLE IF NOT EXISTS buses (
    bus_id INTEGER PRIMARY KEY AUTOINCREMENT,
    bus_number TEXT NOT NULL UNIQUE,
    driver_name TEXT, driver_phone TEXT,
    seats_count INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS bus_seats (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    bus_id INTEGER NOT NULL, seat_number INTEGER NOT NULL, student_id INTEGER NOT NULL);
-- reference rows
INSERT OR IGNORE INTO stages (stage_id, stage_name) VALUES (1,'Primary'), (2,'Middle'), (3,'Secondary');
INSERT OR IGNORE INTO classes (class_id, class_name, stage_id, class_order) VALUES
    (1,'الأول الابتدائي',1,1), (2,'الثاني الابتدائي',1,2), (3,'الثالث الابتدائي',1,3),
    (4,'الرابع الابتدائي',1,4), (5,'الخامس الابتدائي',1,5), (6,'السادس الابتدائي',1,6),
    (7,'الأول المتوسط',2,7), (8,'الثاني المتوسط',2,8), (9,'الثالث المتوسط',2,9),
    (10,'الأول الثانوي',3,10), (11,'الثاني الثانوي',3,11), (12,'الثالث الثانوي',3,12);
