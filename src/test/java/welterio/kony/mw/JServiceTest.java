/*
 * Drives JService end to end against one in-memory database: setup writes the settings file,
 * builds the schema and seeds users, roles, customers, installed bases, quotations and
 * attachments. Each test then calls JService methods through invoke, or once through main, and
 * checks the returned Result or the rows a call wrote. Helpers build the parameter map with
 * env=test by default and read params, dataset columns and first-column query results. All tests
 * share the seeded rows, and the writing tests each use their own Userid (9, 11, 12) so their rows
 * don't mix.
 */
package welterio.kony.mw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jakarta.mail.internet.MimeMessage;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Runs in target/ (see pom.xml): the settings go to a file named C:\KonyConfig\mw.properties there.
class JServiceTest {
	/**
	 * Name/value pairs with the default site-search parameters; siteSearch appends overrides after
	 * them.
	 */
	private static final String[] SITE_SEARCH = { "AC27", "0", "SIRET", "", "AN8", "", "corporatename", "",
			"sitename", "", "zipcode", "", "city", "", "address1", "", "globalSearchTerm", "",
			"globalSearchTermAN8", "", "searchType", "", "includeCM", "N", "onlyValidCPGP", "0",
			"contractNumber", "", "contractDescription", "" };

	@BeforeAll
	static void createDatabase() throws Exception {
		// The settings gain mw.url_test, a URL that SqlServerDriver accepts; with
		// DB_CLOSE_DELAY=-1, H2 keeps the in-memory database alive after this setup connection
		// closes, so the later connections see the seeded data.
		Files.writeString(Path.of("C:\\KonyConfig\\mw.properties"), Files.readString(Path.of("../config/mw.properties"))
				+ "mw.url_test=jdbc:standin:mem:jobs;DB_CLOSE_DELAY=-1\n");
		try (Connection conn = DBConnection.getDBConnection("test")) {
			// Builds the tables from the project's schema before any insert; each seed row below
			// depends on it.
			RunScript.execute(conn, new FileReader("../src/main/sql/schema.sql"));
			for (String row : new String[] {
					"Users values (1, 100, 'JDOE', 'Doe', 'secret', 1, 1, 3, 'blue', 0, 0)",
					"Users values (2, 200, 'NOACC', 'Noaccess', 'secret', 0, 0, 3, 'red', 0, 0)",
					"Employee values (100, 10, 20, 0)", "Agency_Vg values (20, 99)", "Userroles values (1, 5, 0)",
					"RolePermission values (5, 7, 0)", "Permission values (7, 'VIEW', 0)",
					"Customer (id, Original_id, ParentCustomerId, AN8, type, User_id, corporate_name, CPGP, isConsistent)"
							+ " values (1, 0, null, 1000, 'CL', 1, 'Acme', 'G1', 1), (2, 0, '1', 1001, 'CC', 1, 'Acme North', 'G1', 1),"
							+ " (3, 0, '1', 1002, 'CM', 1, 'Acme Mobile', null, 1), (4, 0, null, 1003, 'CC', 2, 'Other', 'G2', 1),"
							+ " (5, 1, null, 1000, 'CL', 1, 'Acme old', null, 1)",
					"Site_Activities_View values (1001, 'A'), (1001, 'B')",
					"Customer_Installed_Base values (1000, 'Z1', 'L1', 0), (1001, '', 'L2', 0), (1003, '', 'L3', 0)",
					"Sub_Site values (1, 0), (1, 0), (4, 0)", "F56HCOM values ('K1', 'Upkeep', 2), ('K2', 'Repair', 4)",
					"QuotationOrderPDF values ('Q1', '1', 'JVBERi0='), ('Q1', '2', 'other')",
					"QuotationAttachmentUpload values (1, 'Q1', '1', 'a.txt', 'aGk='), (2, 'Q1', '1', 'b.txt', 'Ynk=')" })
				conn.createStatement().execute("insert into " + row);
			// Commits the inserts so the connections the tests open later see the seeded rows.
			conn.commit();
		}
	}

	/**
	 * Pairs are read two at a time as name, value; an odd count throws
	 * ArrayIndexOutOfBoundsException. They are put after env=test, so a later pair wins, e.g.
	 * "env", "prod" replaces test.
	 */
	static Result call(String method, String... pairs) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("env", "test");
		for (int i = 0; i < pairs.length; i += 2)
			params.put(pairs[i], pairs[i + 1]);
		// invoke gets a null first argument and the parameter map second.
		return (Result) new JService().invoke(method, new Object[] { null, params });
	}

	static String value(Result result, String name) {
		// Throws NullPointerException when the Result has no param of that name.
		return result.getParam(name).getValue();
	}

	static List<String> column(Result result, String name) {
		return column(result, "records", name);
	}

	static List<String> column(Result result, String id, String name) {
		List<String> values = new ArrayList<String>();
		// Values come in record order; an unknown dataset id makes findDataset return null and
		// this loop throw.
		for (Record record : result.findDataset(id).getRecords())
			values.add(record.getParam(name).getValue());
		return values;
	}

	static List<String> rows(String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Connection conn = DBConnection.getDBConnection("test")) {
			// Each row is reduced to its first column as a string.
			ResultSet rs = conn.createStatement().executeQuery(sql);
			while (rs.next())
				values.add(rs.getString(1));
		}
		return values;
	}

	static String[] siteSearch(String... pairs) {
		// Example: the 30 default entries plus "sitename", "north" give 32 entries, and since call
		// puts them in order, "north" replaces the default empty sitename.
		String[] all = Arrays.copyOf(SITE_SEARCH, SITE_SEARCH.length + pairs.length);
		System.arraycopy(pairs, 0, all, SITE_SEARCH.length, pairs.length);
		return all;
	}

	@Test
	void unknownMethodAnswersOpstatus1() throws Exception {
		Result result = call("noSuchMethod");
		assertEquals("1", value(result, "opstatus"));
		assertEquals("JService did not receive a correct method name.", value(result, "message"));
	}

	@Test
	void unknownEnvironmentAnswersConnectionError() throws Exception {
		Result result = call("identifyUniTecUser", "env", "prod", "AN8", "100");
		assertEquals("1", value(result, "opstatus"));
		// The unknown environment has no URL in the settings, so the connection fails before any
		// query runs.
		assertEquals("JService.query() cannot create connection to database: The url cannot be null",
				value(result, "message"));
		result = call("fetchCustomers", "env", "prod", "customerId", "1", "Userid", "1");
		assertEquals("JService received no query as a parameter.", value(result, "message"));
	}

	@Test
	void identifyUniTecUser() throws Exception {
		assertEquals(List.of("Doe"), column(call("identifyUniTecUser", "AN8", "100"), "employeeData", "userName"));
		// 200 matches the NOACC user, which the test expects to give an empty dataset.
		assertEquals(List.of(), column(call("identifyUniTecUser", "AN8", "200"), "employeeData", "userName"));
	}

	@Test
	void authenticateUniTecUser() throws Exception {
		assertEquals(List.of("1"), column(call("authenticateUniTecUser", "AN8", "100", "pwd", "secret"), "userData", "isValid"));
		assertEquals(List.of(), column(call("authenticateUniTecUser", "AN8", "100", "pwd", "wrong"), "userData", "isValid"));
	}

	@Test
	void authenticateUniComUser() throws Exception {
		// "jdoe" matches the stored 'JDOE' because the driver opens H2 with IGNORECASE=TRUE.
		Result result = call("authenticateUniComUser", "username", "jdoe", "password", "secret");
		// VIEW comes through the chain Userroles (1, 5) → RolePermission (5, 7) → Permission 7;
		// region 99 comes through Employee (100, …, 20) → Agency_Vg (20, 99).
		assertEquals(List.of("VIEW"), column(result, "Code"));
		assertEquals(List.of("99"), column(result, "region"));
		result = call("authenticateUniComUser", "username", "100", "password", "wrong");
		assertEquals(List.of(), column(result, "Code"));
		// A wrong password for "100" must report the same failed-attempt count now stored for user
		// 1, while user 2 stays at 0.
		assertEquals(rows("select Failed_Attempts from Users where User_id = 1"), List.of(value(result, "failedattempts")));
		assertEquals(List.of("0"), rows("select Failed_Attempts from Users where User_id = 2"));
	}

	@Test
	void fetchCustomerInstalledBase() throws Exception {
		Result result = call("fetchCustomerInstalledBase", "LANO", "1000", "ZE01", "Z1", "Userid", "9");
		assertEquals("0", value(result, "opstatus"));
		assertEquals(List.of("1000 Z1"), rows("select LANO1 || ' ' || ZE011 from UserCib where User_id = 9"));
		// AN8 1002 has no installed-base row, so the call is expected to fail.
		assertEquals("1", value(call("fetchCustomerInstalledBase", "LANO", "1002", "ZE01", "", "Userid", "9"), "opstatus"));
	}

	@Test
	void searchSites() throws Exception {
		Result result = call("searchSites", siteSearch());
		// Customer 3 is type CM with includeCM N, and customer 5 has a nonzero Original_id;
		// neither is listed.
		assertEquals(List.of("1", "2", "4"), column(result, "realid"));
		// Customer 2 (AN8 1001) has activities A and B, joined by the STUFF…FOR XML PATH form that
		// the driver rewrites to LISTAGG.
		assertEquals(List.of("", "A,B", ""), column(result, "activities"));
		assertEquals(List.of("2"), column(call("searchSites", siteSearch("sitename", "north")), "realid"));
	}

	@Test
	void searchSitesNew() throws Exception {
		Result result = call("searchSitesNew", siteSearch("includeTypes", "'CM','CC'", "includeUserids", "1"));
		// includeTypes is passed quoted here and unquoted below; includeUserids 1 keeps customers
		// 2 and 3 of the seeded CC/CM rows.
		assertEquals(List.of("2", "3"), column(result, "realid"));
		// Customer 3's null CPGP comes back as an empty string.
		assertEquals(List.of("G1", ""), column(result, "CPGP"));
		assertEquals(List.of("2"), column(call("searchSitesNew", siteSearch("includeTypes", "CM,CC",
				"includeUserids", "1", "onlyValidCPGP", "1")), "realid"));
	}

	@Test
	void searchSitesContractNew() throws Exception {
		Result result = call("searchSitesContractNew", siteSearch("includeTypes", "CC", "includeUserids", "1,2",
				"searchType", "global", "globalSearchTerm", "repair", "globalSearchTermAN8", "0"));
		// Only customers 2 and 4 are CC for users 1,2; "repair" matches the F56HCOM row K2, whose
		// last column is 4.
		assertEquals(List.of("4"), column(result, "realid"));
		assertEquals(List.of("K2"), column(result, "OORN"));
	}

	@Test
	void fetchCustomerDetail() throws Exception {
		assertEquals(List.of("Acme"), column(call("fetchCustomerDetail", "customerId", "1"), "corporate_name"));
	}

	@Test
	void fetchCustomerSubSites() throws Exception {
		// Sub_Site holds two identical rows for customer 1, and both are returned.
		assertEquals(List.of("1", "1"), column(call("fetchCustomerSubSites", "customerId", "1"), "Customer_Id"));
	}

	@Test
	void fetchAllCustomerBases() throws Exception {
		Result result = call("fetchAllCustomerBases", "customerId", "1", "Userid", "11");
		// Customer 1 and its child 2 have installed bases 1000 and 1001; customer 3 (AN8 1002) has
		// none, so the second call fails.
		assertEquals(List.of("2"), column(result, "CNT"));
		assertEquals(List.of("1000", "1001"), rows("select LANO1 from UserCib where User_id = 11 order by LANO1"));
		assertEquals("1", value(call("fetchAllCustomerBases", "customerId", "3", "Userid", "11"), "opstatus"));
	}

	@Test
	void fetchCustomers() throws Exception {
		Result result = call("fetchCustomers", "customerId", "2", "Userid", "12");
		assertEquals(List.of("2"), column(result, "CNT"));
		// Customer 2 and its parent 1 are both written for user 12.
		assertEquals(List.of("1 1000", "2 1001"),
				rows("select Customer_id || ' ' || Customer_AN8 from UserCustomers where User_id = 12 order by 1"));
	}

	@Test
	void loadOrderPDFThroughTheProgramsStart() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream("method=loadOrderPDF\nenv=test\nquotationnumber=Q1\nquotationversion=1\n".getBytes()));
		// main reads key=value lines from stdin and prints the Result, so both streams are swapped
		// and restored in finally, keeping a failure from leaving later tests redirected.
		System.setOut(new PrintStream(printed));
		try {
			JService.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// Version '1' selects 'JVBERi0=' over the version 2 row; the expected text follows the
		// toString format of Param, Dataset and Result, and the printed output is the failure
		// message.
		assertTrue(printed.toString().contains("opstatus=0 (Integer)\ndataset records:\n  [OrderPDF=JVBERi0=]\n"), printed.toString());
	}

	@Test
	void loadAttachment() throws Exception {
		Result result = call("loadAttachment", "quotationnumber", "Q1", "quotationversion", "1", "quotationuploadid", "2");
		// Upload id 2 selects b.txt rather than a.txt of the same quotation and version.
		assertEquals(List.of("b.txt"), column(result, "Attachment"));
		assertEquals(List.of("Ynk="), column(result, "AttachmentBase64"));
	}

	// KONY_CONFIG_HOME is config/ (see pom.xml): its logsender.properties mails to localhost:3025
	@Test
	void sendMail() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try {
			assertEquals("0", value(call("sendMail", "subject", "Report", "body", "<b>done</b>"), "opstatus"));
			assertEquals("0", value(call("sendMail", "subject", "Hi", "body", "<i>you</i>", "mailto", "ann@localhost"), "opstatus"));
			MimeMessage[] mails = smtp.getReceivedMessages();
			// The first call has no mailto and reaches both configured recipients, and GreenMail
			// keeps one message per recipient, so two copies plus the one to ann make 3.
			assertEquals(3, mails.length);
			for (int i = 0; i < 3; i++) {
				assertEquals(i < 2 ? "Report" : "Hi", mails[i].getSubject());
				assertEquals(i < 2 ? "ops@localhost, support@localhost" : "ann@localhost", mails[i].getHeader("To", ","));
				assertTrue(GreenMailUtil.getBody(mails[i]).contains("text/html"));
			}
			assertTrue(GreenMailUtil.getBody(mails[2]).contains("<i>you</i>"));
		} finally {
			smtp.stop();
		}
		// The SMTP server is stopped by now, so the send fails and opstatus is 1.
		assertEquals("1", value(call("sendMail", "subject", "Report", "body", "lost"), "opstatus"));
	}
}
