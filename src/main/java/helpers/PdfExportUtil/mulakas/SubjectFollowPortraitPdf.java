/*
 * Produces an A4 portrait follow-up sheet as a PDF. The entry method first builds an XHTML string
 * and then renders it into the given file with openhtmltopdf. The string holds a header and
 * metadata row, plus a grid that gives each student a row of empty mark cells under five criteria.
 * Building the string reads the principal name from the SQLite schools table and passes every
 * caller-supplied value through esc. Rendering copies the Cairo fonts from the classpath to temp
 * files for the length of one call. All methods are static and share no state between calls.
 */
package helpers.PdfExportUtil.mulakas;

import com.openhtmltopdf.bidi.support.ICUBidiReorderer;
import com.openhtmltopdf.bidi.support.ICUBidiSplitter;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import main.SqliteConnection;

public final class SubjectFollowPortraitPdf {

	private SubjectFollowPortraitPdf() {
	}

	/**
	 * The XHTML, including the database lookup, is built before the FileOutputStream is opened, so
	 * a failure while building happens before outFile is created or truncated.
	 */
	public static void exportSubjectFollowReport(File outFile, SubjectFollowExportData data) throws Exception {
		Objects.requireNonNull(outFile, "outFile is required");
		Objects.requireNonNull(data, "data is required");

		String xhtml = buildXhtml(data);

		try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
			renderHtmlToStream(os, xhtml);
			os.flush();
		}
	}

	private static void renderHtmlToStream(OutputStream os, String xhtml) throws Exception {
		// The fonts are copied from the classpath to new temp files on every export and deleted
		// once rendering ends.
		File regular = extractResourceToTempFile("/fonts/Cairo-Regular.ttf", "cairo-regular", ".ttf");
		File bold = extractResourceToTempFile("/fonts/Cairo-Bold.ttf", "cairo-bold", ".ttf");

		try {
			PdfRendererBuilder builder = new PdfRendererBuilder();
			// Both font files are registered under the family name "Cairo", which is the first
			// family named in the body rule of css().
			builder.useFastMode();
			builder.useFont(regular, "Cairo");
			builder.useFont(bold, "Cairo");

			// The ICU bidi splitter and reorderer lay out runs of Arabic text right-to-left when
			// they are mixed with digits or Latin text.
			builder.useUnicodeBidiSplitter(new ICUBidiSplitter.ICUBidiSplitterFactory());
			builder.useUnicodeBidiReorderer(new ICUBidiReorderer());

			// The base URI is null, so no relative URLs can resolve; the fonts are passed to the
			// builder directly rather than referenced from the CSS.
			builder.withHtmlContent(xhtml, null);
			builder.toStream(os);
			builder.run();
		} finally {
			regular.delete();
			bold.delete();
		}
	}

	private static String buildXhtml(SubjectFollowExportData data) {
		StringBuilder sb = new StringBuilder(28_000);

		final String principalName = loadPrincipalName();

		// criteria and boxesPerCriterion are parallel arrays. Each count is both the header
		// colspan and the number of blank cells per row, so a row has 3+5+5+5+5 = 23 mark cells.
		final String[] criteria = new String[] { "الاختبارات", "بحوث ومشروعات", "المهام الأدائية", "الواجبات",
				"المشاركة" };

		final int[] boxesPerCriterion = new int[] { 3, 5, 5, 5, 5 };

		sb.append("<!DOCTYPE html>").append("<html xmlns='http://www.w3.org/1999/xhtml' lang='ar' dir='rtl'>")
				.append("<head><meta charset='UTF-8'/><style>").append(css()).append("</style></head><body>");

		// The CSS rule position:running takes this div out of the normal flow and draws it in the
		// top margin of every page after the first. The @page:first rule sets that margin's
		// content to none.
		sb.append("<div class='pageRepeatHeader'>")

				.append("<table class='topHeader'><tr>")
				.append("<td class='blankBox'>قائد/ة المدرسة: ").append(esc(principalName)).append("</td>")
				.append("<td class='titleBox'>")
				.append("<div class='mainTitle'>كشف المتابعة لمادة: ................................</div>")
				.append("</td>").append("<td class='schoolBox'>").append(esc(data.schoolName)).append("</td>")
				.append("</tr></table>")

				.append("<table class='meta'><tr>")
				.append("<td><b>العام:</b> <span class='metaValue'>").append(esc(data.hijriYear)).append(" هـ</span></td>")
				.append("<td><b>اسم المعلم/ة:</b> <span class='metaValue'>................................</span></td>")
				.append("<td><b>الفصل:</b> <span class='metaValue'>").append(esc(data.faselNumber)).append("</span></td>")
				.append("<td><b>الصف:</b> <span class='metaValue'>").append(esc(data.safName)).append("</span></td>")
				.append("<td><b>الفترة:</b> <span class='metaValue'>").append(esc(shortPeriodName(data.periodName)))
				.append("</span></td>")
				.append("<td><b>الفصل الدراسي:</b> <span class='metaValue'>")
				.append(esc(shortSemesterName(data.semesterName))).append("</span></td>")
				.append("</tr></table>")

				.append("</div>");

		// This copy of the header and meta tables stays in the normal flow, so it shows only on
		// page one, where the running header is suppressed.
		sb.append("<table class='topHeader'><tr>")
				.append("<td class='blankBox'>قائد/ة المدرسة: ").append(esc(principalName)).append("</td>")
				.append("<td class='titleBox'>")
				.append("<div class='mainTitle'>كشف المتابعة لمادة: ................................</div>")
				.append("</td>").append("<td class='schoolBox'>").append(esc(data.schoolName)).append("</td>")
				.append("</tr></table>");

		sb.append("<table class='meta'><tr>")
				.append("<td><b>العام:</b> <span class='metaValue'>").append(esc(data.hijriYear)).append(" هـ</span></td>")
				.append("<td><b>اسم المعلم/ة:</b> <span class='metaValue'>................................</span></td>")
				.append("<td><b>الفصل:</b> <span class='metaValue'>").append(esc(data.faselNumber)).append("</span></td>")
				.append("<td><b>الصف:</b> <span class='metaValue'>").append(esc(data.safName)).append("</span></td>")
				.append("<td><b>الفترة:</b> <span class='metaValue'>").append(esc(shortPeriodName(data.periodName)))
				.append("</span></td>")
				.append("<td><b>الفصل الدراسي:</b> <span class='metaValue'>")
				.append(esc(shortSemesterName(data.semesterName))).append("</span></td>")
				.append("</tr></table>");

		// With display:table-header-group and -fs-table-paginate, the criteria row is repeated at
		// the top of each page the table spans.
		sb.append("<table class='followTable'>").append("<thead>");

		// The table is styled direction:ltr, so cells are written from left to right: the total
		// first and the row number last, which puts the number at the right edge of the page.
		sb.append("<tr class='criteriaRow'>").append("<th class='totalCol totalHead'>المجموع</th>");

		for (int i = 0; i < criteria.length; i++) {
			sb.append("<th class='groupHead' colspan='").append(boxesPerCriterion[i]).append("'>").append(criteria[i])
					.append("</th>");
		}

		sb.append("<th class='nameCol nameHead'>اسم الطالب/ة</th>").append("<th class='numCol numHead'>م</th>")
				.append("</tr>").append("</thead><tbody>");

		int index = 1;

		// An empty students list yields only the header row. Row order and numbering follow list
		// order, and a null name gives an empty cell through esc.
		for (String student : data.students) {
			sb.append("<tr>");

			// Blank cells hold a numeric non-breaking space (&#160;) so that each cell has
			// content.
			sb.append("<td class='totalCell'>&#160;</td>");

			// The nth-child selectors in css() assume this layout: child 1 is the total, children
			// 2–24 are the mark cells, then the name and the number. Changing boxesPerCriterion
			// means updating those selectors.
			for (int c = 0; c < criteria.length; c++) {
				for (int i = 0; i < boxesPerCriterion[c]; i++) {
					sb.append("<td class='markCell'>&#160;</td>");
				}
			}

			sb.append("<td class='nameCol'>").append(esc(student)).append("</td>").append("<td class='numCol'>")
					.append(index++).append("</td>");

			sb.append("</tr>");
		}

		sb.append("</tbody></table>");

		sb.append("</body></html>");

		return sb.toString();
	}

	/**
	 * Checks are tried in order on the trimmed value, so a name containing both words yields
	 * "الأول". For example, "الفصل الدراسي الأول" becomes "الأول". Unmatched text is returned
	 * trimmed, and null gives "".
	 */
	private static String shortSemesterName(String value) {
		if (value == null) {
			return "";
		}

		String v = value.trim();

		if (v.contains("الأول")) {
			return "الأول";
		}

		if (v.contains("الثاني")) {
			return "الثاني";
		}

		return v;
	}

	/**
	 * For example, "الفترة الثانية" has no "1" and no "الأولى", so the second test matches and it
	 * yields "2". Any value containing the digit 1 returns "1", because that test runs first.
	 */
	private static String shortPeriodName(String value) {
		if (value == null) {
			return "";
		}

		String v = value.trim();

		if (v.contains("1") || v.contains("الأولى")) {
			return "1";
		}

		if (v.contains("2") || v.contains("الثانية")) {
			return "2";
		}

		return v;
	}

	private static String css() {
		// The 20mm top margin leaves room for the running header on later pages. Page one uses 7mm
		// and no header. Children 1, 4, 9, 14, 19 and 24 are the total cell and the last cell of
		// each criterion group, and they get thicker right borders to mark the group boundaries.
		return "@page{size:A4 portrait;margin:20mm 5mm 7mm 5mm;" + "@top-center{content:element(pageRepeatHeader);}}"
				+ "@page:first{margin:7mm 5mm 7mm 5mm;@top-center{content:none;}}"
				+ "*{box-sizing:border-box;}html,body{margin:0;padding:0;}"
				+ ".pageRepeatHeader{position:running(pageRepeatHeader);width:100%;}" + "body{font-family:'Cairo',"
				+ "Arial,sans-serif;color:#111;background:#fff;direction:rtl;" + "font-size:7px;}"
				+ ".topHeader{width:100%;border-collapse:collapse;table-layout:fixed;"
				+ "margin:0 0 1.8mm 0;direction:ltr;}"
				+ ".topHeader td{border:0;vertical-align:middle;}"
				+ ".schoolBox{width:30%;text-align:right;font-size:11px;font-weight:600;"
				+ "line-height:1.2;white-space:nowrap;direction:rtl;}"
				+ ".titleBox{width:40%;text-align:center;vertical-align:middle;direction:rtl;}"
				+ ".blankBox{width:30%;text-align:left;font-size:11px;font-weight:600;"
				+ "line-height:1.2;white-space:nowrap;direction:rtl;}"
				+ ".mainTitle{font-size:11px;font-weight:600;white-space:nowrap;}"
				+ ".meta{width:100%;border-collapse:collapse;table-layout:auto;" + "margin:0 auto 2mm auto;"
				+ "direction:ltr;}"
				+ ".meta td{border:0;text-align:center;font-size:11px;padding:0.7mm 0.4mm;"
				+ "white-space:nowrap;direction:rtl;}"
				+ ".meta b{font-weight:800;}.metaValue{font-size:11px;font-weight:600;}"
				+ ".followTable{width:100%;border-collapse:collapse;table-layout:fixed;" + "direction:ltr;"
				+ "border:1px solid #333;-fs-table-paginate:paginate;}"
				+ ".followTable thead{display:table-header-group;}"
				+ ".followTable th,.followTable td{border:0.55px solid #555;text-align:center;"
				+ "vertical-align:middle;padding:0;}" + ".followTable tr{page-break-inside:avoid;}"
				+ ".followTable th{font-weight:800;background:#f5f5f5;color:#111;}" + ".criteriaRow th{height:7mm;"
				+ "font-size:11px;direction:rtl;}"
				+ ".followTable tbody td{height:6.0mm;font-size:12px;line-height:1.1;}"
				+ ".numCol{width:4%;font-weight:600;direction:rtl;}"
				+ ".nameCol{width:27%;text-align:right!important;padding-right:1.2mm!important;"
				+ "font-weight:600;white-space:nowrap;direction:rtl;}"
				+ ".followTable tbody .nameCol{font-weight:400;overflow:hidden;}"
				+ ".followTable tbody .numCol{font-weight:400;}" + ".totalCol,.totalCell{width:7%;}"
				+ ".markCell{width:2.44%;}" + ".groupHead{font-size:11px!important;}"
				+ ".nameHead,.numHead,.totalHead{font-size:11px!important;}"
				+ ".nameHead{text-align:right!important;padding-right:1.2mm!important;}"
				+ ".criteriaRow .totalHead,.criteriaRow .groupHead{" + "border-right:1.2px solid #222!important;}"
				+ ".followTable tbody tr > *:nth-child(1)," + ".followTable tbody tr > *:nth-child(4),"
				+ ".followTable tbody tr > *:nth-child(9)," + ".followTable tbody tr > *:nth-child(14),"
				+ ".followTable tbody tr > *:nth-child(19)," + ".followTable tbody tr > *:nth-child(24){"
				+ "border-right:1.2px solid #222!important;}";
	}

	/**
	 * The leading slash makes resourcePath absolute from the classpath root. A missing resource
	 * throws before any temp file is created.
	 */
	private static File extractResourceToTempFile(String resourcePath, String prefix, String suffix)
			throws IOException {
		try (InputStream in = SubjectFollowPortraitPdf.class.getResourceAsStream(resourcePath)) {
			if (in == null) {
				throw new FileNotFoundException("Resource not found: " + resourcePath);
			}

			File temp = Files.createTempFile(prefix, suffix).toFile();
			temp.deleteOnExit();

			// REPLACE_EXISTING is needed because createTempFile has already created the empty
			// file; without it Files.copy would fail with FileAlreadyExistsException.
			Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);

			return temp;
		}
	}

	/**
	 * Returns the principal of the school with the lowest school_id. It returns "" when the
	 * connection is null, there are no rows, the column is null, or any exception occurs.
	 * Exceptions only print their message, so the export still proceeds with a blank name.
	 */
	private static String loadPrincipalName() {
		final String sql = "SELECT principal_name FROM schools ORDER BY school_id LIMIT 1";

		try (Connection conn = SqliteConnection.connect()) {
			if (conn == null) {
				return "";
			}

			try (PreparedStatement pstmt = conn.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
				if (rs.next()) {
					String name = rs.getString("principal_name");
					return name == null ? "" : name;
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return "";
	}

	/**
	 * "&" is replaced first so that the entities added by the later replacements are not escaped
	 * again. For example, "A<B" becomes "A&lt;B" and not "A&amp;lt;B".
	 */
	private static String esc(String value) {
		if (value == null) {
			return "";
		}

		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/**
	 * A mutable holder filled by the caller. The string fields default to "", so any field left
	 * unset renders as empty text. Names are added to the final students list in the order the
	 * rows should appear.
	 */
	public static final class SubjectFollowExportData {
		public String schoolName = "";
		public String hijriYear = "";
		public String semesterName = "";
		public String periodName = "";
		public String safName = "";
		public String faselNumber = "";

		public final List<String> students = new ArrayList<>();
	}
}
