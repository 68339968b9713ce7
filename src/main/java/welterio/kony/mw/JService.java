/*
 * Serves as a middleware Java service that maps an operation name to one of fourteen handlers.
 * Each handler reads string inputs from the request map, runs parameterised SQL against the
 * database for the chosen environment, and returns rows or a status through a Result. Most
 * handlers build a statement and pass it to query, which binds the values in order, copies every
 * row into a Dataset on the shared Result, and closes the result set and connection. A few
 * handlers then open their own connection to insert or update rows and commit, and sendMail hands
 * off to MailManager instead. Each handler returns true on failure, and invoke turns that into the
 * message and opstatus params.
 */
package welterio.kony.mw;

import com.konylabs.middleware.common.JavaService;
import com.konylabs.middleware.dataobject.Dataset;
import com.konylabs.middleware.dataobject.Param;
import com.konylabs.middleware.dataobject.Record;
import com.konylabs.middleware.dataobject.Result;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The instance fields hold per-call state that invoke sets before it dispatches, so the private
 * handlers only work when reached through invoke on the same instance.
 */
public class JService implements JavaService {
	/**
	 * Holds the latest progress or error text, and invoke reports it as the message param when a
	 * handler fails.
	 */
	private String message;
	/**
	 * The request map taken from args[1]. Handlers call toString on every value they read, so any
	 * key a handler reads must be present, even one its branch does not use.
	 */
	private HashMap inputparams;
	/**
	 * Replaced on every invoke. query attaches its Dataset here, and some handlers add extra
	 * params before invoke adds message and opstatus.
	 */
	private Result result;
	/**
	 * Taken from the "env" input and passed to each DBConnection.getDBConnection call.
	 */
	private String environment;

	/**
	 * Only builds an instance and passes it to Debug.test.
	 */
	public static void main(String[] args) {
		System.out.println("main JService is called");
		JService j = new JService();
		Debug.test(j);
	}

	/**
	 * Expects args[1] to be a HashMap holding at least "env". An exception thrown by a handler or
	 * by input lookup is caught here and reported as opstatus 1 with the exception text, so those
	 * failures return a Result instead of propagating.
	 */
	public Object invoke(String methodName, Object[] args) throws Exception {
		message = "JService invoke() method starting.";
		Debug.log("test");
		result = new Result();
		Boolean hasError = false;
		try {
			message = "JService invoke() processing input parameters.";
			Debug.log(message);

			// If args has fewer than two elements, or "env" is absent, the resulting exception
			// lands in the catch below and the call reports opstatus 1.
			inputparams = (HashMap) args[1];
			environment = inputparams.get("env").toString();
			message = "JService invoke() executing method: " + methodName;
			Debug.log(message);

			// Rebuilt on each call to translate a name into a switch case. For example,
			// "searchSitesNew" maps to 5, which calls searchSitesNew.
			HashMap<String, Integer> methods = new HashMap<String, Integer>();
			methods.put("identifyUniTecUser", 0);
			methods.put("authenticateUniTecUser", 1);
			methods.put("authenticateUniComUser", 2);
			methods.put("fetchCustomerInstalledBase", 3);
			methods.put("searchSites", 4);
			methods.put("searchSitesNew", 5);
			methods.put("searchSitesContractNew", 6);
			methods.put("fetchCustomerDetail", 7);
			methods.put("fetchCustomerSubSites", 8);
			methods.put("fetchAllCustomerBases", 9);
			methods.put("fetchCustomers", 10);
			methods.put("loadOrderPDF", 11);
			methods.put("sendMail", 12);
			methods.put("loadAttachment", 13);

			// An unknown name, and also a null one since HashMap accepts a null key lookup, yields
			// -1 and falls to the default case.
			int methodRef = methods.getOrDefault(methodName, -1);
			switch (methodRef) {
			case 0:
				hasError = identifyUniTecUser();
				break;
			case 1:
				hasError = authenticateUniTecUser();
				break;
			case 2:
				hasError = authenticateUniComUser();
				break;
			case 3:
				hasError = fetchCustomerInstalledBase();
				break;
			case 4:
				hasError = searchSites();
				break;
			case 5:
				hasError = searchSitesNew();
				break;
			case 6:
				hasError = searchSitesContractNew();
				break;
			case 7:
				hasError = fetchCustomerDetail();
				break;
			case 8:
				hasError = fetchCustomerSubSites();
				break;
			case 9:
				hasError = fetchAllCustomerBases();
				break;
			case 10:
				hasError = fetchCustomers();
				break;
			case 11:
				hasError = loadOrderPDF();
				break;
			case 12:
				hasError = sendMail();
				break;
			case 13:
				hasError = loadAttachment();
				break;
			default:
				// No handler ran, so the result carries only message and opstatus.
				hasError = true;
				message = "JService did not receive a correct method name.";
				Debug.log(message);
			}
		} catch (Exception e) {
			// Overwrites any text a handler set, such as the SQL error message from query.
			message = "JService encountered exception: " + e.getMessage();
			hasError = true;
		}

		// constructing result object
		if (hasError) {
			// On failure the latest message goes back with opstatus 1. Datasets a handler already
			// attached stay on the result in both branches, so a caller can get rows and opstatus
			// 1 together.
			result.setParam(new Param("message", message, "String"));
			result.setParam(new Param("opstatus", "1", "Integer"));
		} else {
			// On success the message is always the literal "Success", whatever progress text was
			// stored.
			result.setParam(new Param("message", "Success", "String"));
			result.setParam(new Param("opstatus", "0", "Integer"));
		}
		return result;
	}

	/**
	 * Runs one parameterised select, stores all of its rows as a Dataset with the given id on the
	 * given Result, and returns true only when no connection could be opened. SQL and other
	 * exceptions are rethrown to the caller after the message is set.
	 */
	private Boolean query(String queryString, Result result, String id,
			Object... params) throws Exception {
		Boolean hasError = false;
		// we need a connection to the database
		Connection conn = null;
		ResultSet rs = null;
		message = "JService.query() opening database connection.";
		Debug.log(message);
		try {
			// A null connection is treated as a failure reported through DBConnection.getMessage,
			// not as an exception.
			conn = DBConnection.getDBConnection(environment);
			if (conn != null) {
				// if connection wasn't null, then execute the query
				message = "JService.query() executing query " + queryString;
				Debug.log(message);
				PreparedStatement sql = conn.prepareStatement(queryString);
				// bind the optional statement parameters in order
				for (int p = 0; p < params.length; p++) {
					// JDBC placeholders are 1-based, so with params [A, B] the first ? gets A and
					// the second gets B. The order of params must therefore match the order of ?
					// in the SQL text.
					sql.setObject(p + 1, params[p]);
				}
				rs = sql.executeQuery();
				message = "JService.query() collating results into Dataset.";
				Debug.log(message);

				// The Dataset id is the key that callers later pass to result.findDataset, for
				// example "records".
				Dataset records = new Dataset();
				records.setId(id);

				ResultSetMetaData rsmd = rs.getMetaData();
				int colCount = rsmd.getColumnCount();

				if (rs != null) {
					// Each row becomes one Record holding one Param per column, in column order.
					while (rs.next()) {
						Record record = new Record();
						for (int i = 1; i <= colCount; i++) {
							// Param names come from getColumnName, so SQL aliases decide the names
							// callers look up, such as CNT.
							String columnName = rsmd.getColumnName(i);
							Object value = rs.getObject(i);
							Param pm = new Param();
							pm.setName(columnName);
							// Every value is turned into a string. A SQL NULL becomes an empty
							// string, so callers cannot tell NULL apart from an empty value.
							if (value != null) {
								pm.setValue(value.toString());
								Debug.log("column is " + columnName
										+ ", value is " + value.toString());
							} else {
								pm.setValue("");
								Debug.log("column is " + columnName
										+ ", value is null ");
							}
							record.setParam(pm);
						}
						records.setRecord(record);
					}
				}
				// Attached even when the query returns no rows, so findDataset(id) always finds a
				// Dataset after a successful return.
				result.setDataSet(records);
				message = "JService.query() - Success";
				Debug.log(message);

			} else {
				// Connection was null. There could have been an exception such
				// as authorization failure
				message = "JService.query() cannot create connection to database: "
						+ DBConnection.getMessage();
				Debug.log(message);
				// The only path that returns true. Exceptions leave through the throw statements
				// below.
				hasError = true;
			}
		} catch (SQLException sqlEx) {
			message = "JService.query() encountered SQL exception: "
					+ sqlEx.getMessage();
			sqlEx.printStackTrace();
			hasError = true;
			// Rethrown so invoke's catch reports it. invoke then replaces this message with its
			// own text.
			throw sqlEx;
		} catch (Exception e) {
			message = "JService.query() encountered exception: "
					+ e.getMessage();
			e.printStackTrace();
			hasError = true;
			throw e;
		} finally {
			// close connection and cleanup
			if ((rs != null) && (!rs.isClosed())) {
				rs.close();
			}
			if ((conn != null) && (!conn.isClosed())) {
				conn.close();
			}
		}
		// A false result with an empty Dataset means the query ran but matched nothing.
		return hasError;
	}

	/**
	 * Returns a "userName" column in the employeeData dataset for an active user with access. An
	 * unknown AN8 gives an empty dataset and still succeeds.
	 */
	private Boolean identifyUniTecUser() throws Exception {
		String AN8 = inputparams.get("AN8").toString();
		String queryString = "select lastName as userName from   users where  has_access_unitec = 1 and user_employee_AN8 = ? "
				+ "and    coalesce(statusflag,0) = 0 ";
		return query(queryString, result, "employeeData", AN8);
	}

	/**
	 * A match yields one row with isValid = 1 in userData. A wrong AN8 or pwd gives an empty
	 * dataset with opstatus 0, so callers must check the row count.
	 */
	private Boolean authenticateUniTecUser() throws Exception {
		String AN8 = inputparams.get("AN8").toString();
		String pwd = inputparams.get("pwd").toString();
		String queryString = "select     1 isValid from       users where      User_employee_an8  = ?"
				+ " and has_access_unitec = 1 "
				+ " and user_password = ? "
				+ "and        coalesce(statusflag, 0) = 0 ";
		return query(queryString, result, "userData", AN8, pwd);
	}

	private Boolean authenticateUniComUser() throws Exception {
		// Uppercased so it matches the upper() comparisons in both queries. The same value is
		// bound against both AD_username and the AN8 text.
		String username = inputparams.get("username").toString().toUpperCase();
		String password = inputparams.get("password").toString();
		String queryString = "select         distinct a.PA8 region,                AD_Username,                u.User_id,                u.Lastname,                u.Security_Question_Id,                u.Security_Question_Answer,                u.Failed_Attempts,                e.AN8,                e.install_agency_id,                e.service_agency_id,                p.Code from           Users u inner join     Employee e on             u.User_Employee_AN8 = e.AN8 inner join     Agency_Vg a on             e.service_agency_id = a.AN8 inner join     Userroles ur on             u.User_id = ur.User_id inner join     RolePermission rp on             ur.Role_id = rp.Role_id inner join     Permission p on             rp.Permission_id = p.Permission_id where          (upper(u.AD_username) = ?"
				+ " or upper(CAST(u.User_Employee_AN8 as varchar(50))) = ?"
				+ ") "
				+ "and            u.User_Password = ? "
				+ "and            u.Has_Access_Unicom = 1 "
				+ "and            isnull(ur.StatusFlag,0) <> 1 "
				+ "and            isnull(rp.StatusFlag,0) <> 1 "
				+ "and            isnull(p.StatusFlag,0) <> 1 "
				+ "and            isnull(e.StatusFlag,0) <> 1 "
				+ "and            isnull(u.StatusFlag,0) <> 1 ";
		// The join yields one row per permission Code the user holds, so a valid login returns
		// several rows that differ by Code.
		Boolean hasError = query(queryString, result, "records", username,
				username, password);
		if (!hasError) {
			// check if records dataset has any rows
			if (result.findDataset("records").getRecords().size() == 0) {
				PreparedStatement stmt2 = null;
				// This is the same query as above minus the password condition, bound with
				// username twice.
				String userQuery = "select distinct a.PA8 region, AD_Username, u.User_id, u.Lastname, u.Security_Question_Id, u.Security_Question_Answer, u.Failed_Attempts, e.AN8, e.install_agency_id, e.service_agency_id, p.Code from  Users u inner join Employee e on u.User_Employee_AN8 = e.AN8 inner join Agency_Vg a on e.service_agency_id = a.AN8  inner join Userroles ur on u.User_id = ur.User_id inner join RolePermission rp on ur.Role_id = rp.Role_id inner join Permission p on rp.Permission_id = p.Permission_id  where (upper(u.AD_username) = ?"
						+ " or upper(CAST(u.User_Employee_AN8 as varchar(50))) = ?"
						+ ") "
						+ " and isnull(ur.StatusFlag,0) <> 1 and isnull(rp.StatusFlag,0) <> 1 and isnull(p.StatusFlag,0) <> 1 and isnull(e.StatusFlag,0) <> 1 and isnull(u.StatusFlag,0) <> 1 and u.Has_Access_Unicom = 1";
				Debug.log("found a user but wrong password was provided");
				Connection conn = DBConnection.getDBConnection(environment);
				PreparedStatement stmt = conn.prepareStatement(userQuery);
				stmt.setString(1, username);
				stmt.setString(2, username);
				ResultSet rs = stmt.executeQuery();
				// The loop runs once per permission row. Each pass writes that row's
				// Failed_Attempts plus one, and the failedattempts param keeps the value from the
				// last pass. If no user matches at all, the loop never runs, no failedattempts
				// param is added, and opstatus stays 0.
				while (rs.next()) {
					int failedAttempts = rs.getInt("Failed_Attempts");
					failedAttempts++;
					// This update compares AD_username and the AN8 text directly rather than
					// through upper().
					String updString = "UPDATE Users SET Failed_Attempts = ? where (AD_username = ?"
							+ " or CAST(User_Employee_AN8 as varchar(50)) = ?"
							+ ")";
					stmt2 = conn.prepareStatement(updString);
					stmt2.setInt(1, failedAttempts);
					stmt2.setString(2, username);
					stmt2.setString(3, username);
					result.setParam(new Param("failedattempts",
							Integer.toString(failedAttempts), "Integer"));
					stmt2.executeUpdate();
					// Commits after each row's update.
					conn.commit();
				}
				rs.close();
				stmt.close();
				if (stmt2 != null) {
					stmt2.close();
				}
				conn.close();
			}
		}
		return hasError;
	}

	/**
	 * Checks that the installed base has rows for LANO, optionally narrowed by ZE01. On a non-zero
	 * count it records the pairing in UserCib and touches the matching Customer_Installed_Base
	 * rows.
	 */
	private Boolean fetchCustomerInstalledBase() throws Exception {
		String LANO = inputparams.get("LANO").toString();
		String ZE01 = inputparams.get("ZE01").toString();
		String queryString = "select count(1) CNT from Customer_Installed_Base where isnull(StatusFlag,0) <> 1 and LANO = ?";
		List<Object> params = new ArrayList<Object>();
		params.add(LANO);
		// An empty ZE01 leaves only the LANO filter. For example, LANO "123" with ZE01 "" binds
		// just ["123"].
		if (ZE01.length() > 0) {
			queryString = queryString + " and ZE011 = ?";
			params.add(ZE01);
		}
		Boolean hasError = query(queryString, result, "records",
				params.toArray());
		if (!hasError) {
			// count(1) always returns exactly one row, so getRecord(0) exists whenever query
			// succeeded.
			if (result.findDataset("records").getRecord(0)
					.getParam("CNT").getValue().equalsIgnoreCase("0")) {
				Debug.log("Customer has no parc");
				// A zero count is reported as a failure, and the message left by query stays in
				// place.
				hasError = true;
			} else {
				Debug.log("Customer has a parc");
				hasError = false;
				// A separate connection from the one query used and already closed, and it is
				// closed again at the end of this branch.
				Connection conn = DBConnection.getDBConnection(environment);
				String Userid = inputparams.get("Userid").toString();
				// ZE01 is inserted even when it is empty.
				String insertUserCib = "INSERT INTO UserCib (User_id, LANO1, ZE011) VALUES (?, ?, ?)";
				PreparedStatement stmt = conn.prepareStatement(insertUserCib);
				stmt.setString(1, Userid);
				stmt.setString(2, LANO);
				stmt.setString(3, ZE01);
				stmt.executeUpdate();
				conn.commit();
				// Sets LOTN to its own value, so every row with this LANO is written without
				// changing LOTN.
				String updString = "UPDATE Customer_Installed_Base set LOTN = LOTN where LANO = ?";
				PreparedStatement stmt2 = conn.prepareStatement(updString);
				stmt2.setString(1, LANO);
				stmt2.executeUpdate();
				conn.commit();
				stmt.close();
				stmt2.close();
				conn.close();
			}
		} else {
			// This runs only when query returned true, which happens only for a missing
			// connection, and it replaces the connection error text.
			message = "JService received no query as a parameter.";
			hasError = true;
			Debug.log(message);
		}
		return hasError;
	}

	/**
	 * Builds the site search for searchSites (searchNew false) and searchSitesNew (searchNew
	 * true). The new mode takes its type list from input and adds the CPGP column, the user id
	 * filter, a looser AC27 match and the optional CPGP check.
	 */
	private Boolean searchSitesGeneric(Boolean searchNew) throws Exception {
		String AC27 = inputparams.get("AC27").toString();
		String SIRET = inputparams.get("SIRET").toString();
		String AN8 = inputparams.get("AN8").toString();
		String corporatename = inputparams.get("corporatename").toString();
		String sitename = inputparams.get("sitename").toString();
		String zipcode = inputparams.get("zipcode").toString();
		String city = inputparams.get("city").toString();
		String address1 = inputparams.get("address1").toString();
		String globalSearchTerm = inputparams.get("globalSearchTerm")
				.toString();
		String globalSearchTermAN8 = inputparams.get("globalSearchTermAN8")
				.toString();
		String searchType = inputparams.get("searchType").toString();
		String includeCM = inputparams.get("includeCM").toString();
		String inTypes;
		// In the old mode includeCM "Y" widens the fixed type list from 2 types to 4. In the new
		// mode includeTypes is passed through unchanged.
		if (searchNew)
			inTypes = inputparams.get("includeTypes").toString();
		else if (includeCM.equalsIgnoreCase("Y"))
			inTypes = "'CL','CC','CM','CF'";
		else
			inTypes = "'CL','CC'";
		Debug.log("getting inTypes - value is " + inTypes);
		List<Object> params = new ArrayList<Object>();
		// Called first because the type placeholders are the first ? in the SQL, so their values
		// must lead params.
		String typePlaceholders = placeholders(inTypes, params);
		// "top 100" caps the result at 100 rows in both modes.
		String queryString = "select top 100 c.AC27, c.install_agency_id, "
				+ "c.service_agency_id, c.User_id, c.AN84, c.PA8, c.AN81, "
				+ "c.id realid, isnull(parentCustomer.id, c.id) id, c.ParentCustomerId parentid, "
				+ "c.AN8, c.ALKY, c.internal_name, parentCustomer.corporate_name customername, "
				+ "c.corporate_name sitename, c.type, c.address_1 compAddress, c.address_2 compAddress2, "
				+ "c.address_3 compAddress3, c.zip_code compZIP, c.city compCity, "
				+ "c.SIREN customersiren, c.SIRET customersiret, c.AN81 AN81, c.type AT1, ";
		if (searchNew)
			queryString = queryString + "c.CPGP CPGP, ";
		// FOR XML PATH('') joins ',' + SRP6 across the site's rows, and STUFF removes the first
		// character. For example, values A and B give ",A,B", which becomes "A,B".
		queryString = queryString
				+ "STUFF((SELECT ',' + SRP6 FROM Site_Activities_View "
				+ "WHERE LANO = c.AN8 FOR XML PATH ('')), 1, 1, '') as activities "
				+ "from Customer c left outer join Customer parentCustomer "
				+ "on c.ParentCustomerId = parentCustomer.id "
				+ "and parentCustomer.Original_id = 0 "
				+ "where c.type in ("
				+ typePlaceholders
				+ ") "
				+ "and c.isConsistent = 1 "
				+ "and c.Original_id = 0 "
				+ "and coalesce(c.statusflag,0)=0 "
				+ "and coalesce(parentCustomer.statusflag,0) = 0 ";
		// The user id placeholders follow the type placeholders in both the SQL and params.
		if (searchNew) {
			String includeUserids = inputparams.get("includeUserids")
					.toString();
			String userPlaceholders = placeholders(includeUserids, params);
			queryString = queryString + "and c.User_id in (" + userPlaceholders
					+ ")";
		}
		// An AC27 of "0" skips AC27 filtering. The new mode also accepts stored values 'NULL', '0'
		// or SQL null alongside the given value.
		if (!AC27.equalsIgnoreCase("0")) {
			if (searchNew)
				queryString = queryString + "and (c.AC27 in ( ?"
						+ " , 'NULL', '0') or c.AC27 is null) ";
			else
				queryString = queryString + "and c.AC27 = ? ";
			params.add(AC27);
		}
		if (searchNew) {
			String onlyValidCPGP = inputparams.get("onlyValidCPGP").toString();
			if (onlyValidCPGP.equalsIgnoreCase("1"))
				queryString = queryString + "and c.CPGP is not null ";
		}
		// A global search ORs one pattern across six LIKE columns and compares AN8 exactly with
		// globalSearchTermAN8. For example, the term "lyon" is bound as "%lyon%" six times.
		if (searchType.equalsIgnoreCase("global")) {
			String pattern = "%" + globalSearchTerm + "%";
			queryString = queryString + "and (c.SIRET like ? "
					+ "OR c.AN8 = ? "
					+ "OR parentCustomer.corporate_name like ? "
					+ "OR c.corporate_name like ? " + "OR c.zip_code like ? "
					+ "OR c.city like ? " + "OR c.address_1 like ?)";
			// Seven values in the same order as the seven ? above. The second slot is the exact
			// AN8 value.
			params.add(pattern);
			params.add(globalSearchTermAN8);
			params.add(pattern);
			params.add(pattern);
			params.add(pattern);
			params.add(pattern);
			params.add(pattern);
		} else {
			// In field mode each non-empty field adds one AND clause and one value, in the same
			// fixed order. Empty fields add nothing, so with all fields empty only the base
			// filters apply.
			if (SIRET.length() > 0) {
				queryString = queryString + "and c.SIRET like ? ";
				params.add("%" + SIRET + "%");
			}
			if (corporatename.length() > 0) {
				queryString = queryString
						+ "and parentCustomer.corporate_name like ? ";
				params.add("%" + corporatename + "%");
			}
			if (sitename.length() > 0) {
				queryString = queryString + "and c.corporate_name like ? ";
				params.add("%" + sitename + "%");
			}
			if (zipcode.length() > 0) {
				queryString = queryString + "and c.zip_code like ? ";
				params.add("%" + zipcode + "%");
			}
			if (address1.length() > 0) {
				queryString = queryString + "and c.address_1 like ? ";
				params.add("%" + address1 + "%");
			}
			if (city.length() > 0) {
				queryString = queryString + "and c.city like ? ";
				params.add("%" + city + "%");
			}
			if (AN8.length() > 0) {
				queryString = queryString + "and c.AN8 = ?";
				params.add(AN8);
			}
		}
		// Rows go into the "records" dataset.
		return query(queryString, result, "records", params.toArray());
	}

	private Boolean searchSites() throws Exception {
		return searchSitesGeneric(false);
	}

	private Boolean searchSitesNew() throws Exception {
		return searchSitesGeneric(true);
	}

	/**
	 * Performs the same site search as the new mode of searchSitesGeneric, but restricted to
	 * customers with a matching F56HCOM row through BilledCustomerId. It also returns OORN and
	 * DEL1, and it can also search on contract number and description.
	 */
	private Boolean searchSitesContractNew() throws Exception {
		String AC27 = inputparams.get("AC27").toString();
		String SIRET = inputparams.get("SIRET").toString();
		String AN8 = inputparams.get("AN8").toString();
		String corporatename = inputparams.get("corporatename").toString();
		String sitename = inputparams.get("sitename").toString();
		String zipcode = inputparams.get("zipcode").toString();
		String city = inputparams.get("city").toString();
		String address1 = inputparams.get("address1").toString();
		String globalSearchTerm = inputparams.get("globalSearchTerm")
				.toString();
		String globalSearchTermAN8 = inputparams.get("globalSearchTermAN8")
				.toString();
		String searchType = inputparams.get("searchType").toString();
		String includeTypes = inputparams.get("includeTypes").toString();
		String includeUserids = inputparams.get("includeUserids").toString();
		String onlyValidCPGP = inputparams.get("onlyValidCPGP").toString();
		String contractNumber = inputparams.get("contractNumber").toString();
		String contractDescription = inputparams.get("contractDescription").toString();
		List<Object> params = new ArrayList<Object>();
		// Types then user ids must be collected first, matching their order in the WHERE clause
		// below.
		String typePlaceholders = placeholders(includeTypes, params);
		String userPlaceholders = placeholders(includeUserids, params);
		// The inner join yields one row per matching F56HCOM row, so one site can appear several
		// times with different OORN values.
		String queryString = "select top 100 h.OORN, isnull(h.DEL1, '') DEL1, c.AC27, c.install_agency_id, "
				+ "c.service_agency_id, c.User_id, c.AN84, c.PA8, c.AN81, "
				+ "c.id realid, isnull(parentCustomer.id, c.id) id, c.ParentCustomerId parentid, "
				+ "c.AN8, c.ALKY, c.internal_name, parentCustomer.corporate_name customername, "
				+ "c.corporate_name sitename, c.type, c.address_1 compAddress, c.address_2 compAddress2, "
				+ "c.address_3 compAddress3, c.zip_code compZIP, c.city compCity, "
				+ "c.SIREN customersiren, c.SIRET customersiret, c.AN81 AN81, c.type AT1, "
				+ "c.CPGP CPGP, "
				+ "STUFF((SELECT ',' + SRP6 FROM Site_Activities_View "
				+ "WHERE LANO = c.AN8 FOR XML PATH ('')), 1, 1, '') as activities "
				+ "from Customer c left outer join Customer parentCustomer "
				+ "on c.ParentCustomerId = parentCustomer.id "
				+ "and parentCustomer.Original_id = 0 "
				+ "inner join F56HCOM h on h.BilledCustomerId = c.id "
				+ "where c.type in ("
				+ typePlaceholders
				+ ") "
				+ "and c.isConsistent = 1 "
				+ "and c.Original_id = 0 "
				+ "and c.User_id in (" + userPlaceholders + ") "
				+ "and coalesce(c.statusflag,0)=0 "
				+ "and coalesce(parentCustomer.statusflag,0) = 0 ";
		Debug.log("queryString w/o params is " + queryString);

		if (!AC27.equalsIgnoreCase("0")) {
			queryString = queryString + "and (c.AC27 in ( ?"
						+ " , 'NULL', '0') or c.AC27 is null) ";
			params.add(AC27);
		}
		if (onlyValidCPGP.equalsIgnoreCase("1"))
			queryString = queryString + "and c.CPGP is not null ";
		// The global pattern is bound to eight LIKE slots plus the AN8 slot, which is nine values
		// in the SQL order of SIRET, AN8, the two names, zip, city, OORN, DEL1 and address.
		if (searchType.equalsIgnoreCase("global")) {
			String pattern = "%" + globalSearchTerm + "%";
			queryString = queryString + "and (c.SIRET like ? "
					+ "OR c.AN8 = ? "
					+ "OR parentCustomer.corporate_name like ? "
					+ "OR c.corporate_name like ? " + "OR c.zip_code like ? "
					+ "OR c.city like ? "
					+ "OR h.OORN like ? "
					+ "OR h.DEL1 like ? "
					+ "OR c.address_1 like ?)";
			params.add(pattern);
			params.add(globalSearchTermAN8);
			params.add(pattern);
			params.add(pattern);
			params.add(pattern);
			params.add(pattern);
			params.add(pattern);
			params.add(pattern);
			params.add(pattern);
		} else {
			// Same field-by-field filters as the site search, with contract number and description
			// added last.
			if (SIRET.length() > 0) {
				queryString = queryString + "and c.SIRET like ? ";
				params.add("%" + SIRET + "%");
			}
			if (corporatename.length() > 0) {
				queryString = queryString
						+ "and parentCustomer.corporate_name like ? ";
				params.add("%" + corporatename + "%");
			}
			if (sitename.length() > 0) {
				queryString = queryString + "and c.corporate_name like ? ";
				params.add("%" + sitename + "%");
			}
			if (zipcode.length() > 0) {
				queryString = queryString + "and c.zip_code like ? ";
				params.add("%" + zipcode + "%");
			}
			if (address1.length() > 0) {
				queryString = queryString + "and c.address_1 like ? ";
				params.add("%" + address1 + "%");
			}
			if (city.length() > 0) {
				queryString = queryString + "and c.city like ? ";
				params.add("%" + city + "%");
			}
			if (AN8.length() > 0) {
				queryString = queryString + "and c.AN8 = ?";
				params.add(AN8);
			}
			if (contractNumber.length() > 0) {
				queryString = queryString + "and h.OORN like ? ";
				params.add("%" + contractNumber + "%");
			}
			if (contractDescription.length() > 0) {
				queryString = queryString + "and h.DEL1 like ? ";
				params.add("%" + contractDescription + "%");
			}
			}
		Debug.log(queryString);
		return query(queryString, result, "records", params.toArray());
	}

	/**
	 * Returns every column of the one active, current-version Customer row with this id, or an
	 * empty dataset.
	 */
	private Boolean fetchCustomerDetail() throws Exception {
		String customerId = inputparams.get("customerId").toString();
		String queryString = "select * from Customer where id = ?"
				+ " and Original_id = 0 and coalesce(statusflag,0) = 0 ";
		return query(queryString, result, "records", customerId);
	}

	/**
	 * Returns every active Sub_Site row for the customer.
	 */
	private Boolean fetchCustomerSubSites() throws Exception {
		String customerId = inputparams.get("customerId").toString();
		String queryString = "select * from Sub_Site where Customer_Id = ?"
				+ " and coalesce(statusflag,0) = 0 ";
		return query(queryString, result, "records", customerId);
	}

	/**
	 * Counts installed-base rows whose LANO is the AN8 of the customer's sites: CC or CL children
	 * of the customer, the customer itself when it is CC, or the customer itself when it is a CL
	 * with no parent. On a non-zero count it copies those LANO values into UserCib and touches the
	 * matching rows.
	 */
	private Boolean fetchAllCustomerBases() throws Exception {
		String customerId = inputparams.get("customerId").toString();
		String queryString = "select count(1) CNT from Customer_Installed_Base "
				+ "where isnull(StatusFlag,0) <> 1 "
				+ "and LANO in ( "
				+ "\t\tselect AN8 "
				+ "\t\tfrom Customer "
				+ "\t\twhere ( "
				+ "\t\t\t(ParentCustomerId = ?"
				+ " and type in ('CC', 'CL')) "
				+ "\t\t\tor (id = ?"
				+ " and type = 'CC') "
				+ " \t\tor (id = ?"
				+ " and type = 'CC') "
				+ "\t\t\tor (id = ?"
				+ " and isnull(ParentCustomerId,'NULL') = 'NULL' and type = 'CL')"
				+ "\t\t) " + ")";
		// customerId fills all four placeholders of the subquery.
		Boolean hasError = query(queryString, result, "records", customerId,
				customerId, customerId, customerId);
		if (!hasError) {
			if (result.findDataset("records").getRecord(0)
					.getParam("CNT").getValue().equalsIgnoreCase("0")) {
				Debug.log("Customer sites have no parc");
				hasError = true;
			} else {
				Debug.log("Customer sites have a parc");
				hasError = false;
				Connection conn = DBConnection.getDBConnection(environment);
				String Userid = inputparams.get("Userid").toString();
				// Inserts one UserCib row per distinct LANO with an empty ZE011. Userid is the
				// first placeholder, and customerId fills the four after it.
				String insertUserCib = "insert into UserCib (User_id, LANO1, ZE011) "
						+ "\tselect distinct ?"
						+ ", LANO, '' "
						+ "\tfrom Customer_Installed_Base "
						+ "\twhere LANO in ("
						+ "\t\tselect AN8 "
						+ "\t\tfrom Customer "
						+ "\t\twhere ( "
						+ "\t\t\t(ParentCustomerId = ?"
						+ " and type in ('CC', 'CL')) "
						+ "\t\t\tor (id = ?"
						+ " and type = 'CC') "
						+ " \t\t\tor (id = ?"
						+ " and type = 'CC') "
						+ "\t\t\tor (id = ?"
						+ " and isnull(ParentCustomerId,'NULL') = 'NULL' and type = 'CL') "
						+ "\t\t) " + ")";
				PreparedStatement stmt = conn.prepareStatement(insertUserCib);
				stmt.setString(1, Userid);
				stmt.setString(2, customerId);
				stmt.setString(3, customerId);
				stmt.setString(4, customerId);
				stmt.setString(5, customerId);
				stmt.executeUpdate();
				conn.commit();
				// A self-assignment of LOTN that writes every matching row without changing its
				// value, using the same site subquery.
				String updString = "update Customer_Installed_Base set LOTN = LOTN where LANO in ("
						+ "\tselect AN8 "
						+ "\tfrom Customer "
						+ "\twhere ( "
						+ "\t\t(ParentCustomerId = ?"
						+ " and type in ('CC', 'CL')) "
						+ "\t\tor (id = ?"
						+ " and type = 'CC') "
						+ " \t\tor (id = ?"
						+ " and type = 'CC') "
						+ "\t\tor (id = ?"
						+ " and isnull(ParentCustomerId,'NULL') = 'NULL' and type = 'CL') "
						+ "\t) "
						+ ")";
				PreparedStatement stmt2 = conn.prepareStatement(updString);
				stmt2.setString(1, customerId);
				stmt2.setString(2, customerId);
				stmt2.setString(3, customerId);
				stmt2.setString(4, customerId);
				stmt2.executeUpdate();
				conn.commit();
				stmt.close();
				stmt2.close();
				conn.close();
			}
		} else {
			// This runs only when query found no connection.
			message = "JService received no query as a parameter.";
			hasError = true;
			Debug.log(message);
		}
		return hasError;
	}

	/**
	 * Collects the customer, its parent, and every customer whose CPGP matches theirs. It logs how
	 * many there are, then inserts one UserCustomers row per id for Userid.
	 */
	private Boolean fetchCustomers() throws Exception {
		String customerId = inputparams.get("customerId").toString();
		// The union drops duplicate ids between the two halves. A null CPGP on the left side is
		// compared as '-1'.
		String totalCustomerIdStr = "select distinct id from Customer where id in (?"
				+ ", (select ParentCustomerId from Customer where id = ?"
				+ ")) "
				+ "union "
				+ "select distinct id "
				+ "from Customer  "
				+ "where isNull(CPGP, '-1') in ("
				+ "select CPGP from Customer "
				+ "where id in (?"
				+ ", (select ParentCustomerId from Customer where id = ?"
				+ ")) " + ")";
		String queryString = "select count(1) CNT from (" + totalCustomerIdStr
				+ ") cnttab";
		Boolean hasError = query(queryString, result, "records", customerId,
				customerId, customerId, customerId);
		if (!hasError) {
			// The count is only logged, and the insert below runs whatever its value is.
			Debug.log("after select count - hasError is " + hasError + " - CNT is "
					+ result.findDataset("records").getRecord(0)
							.getParam("CNT").getValue());
			Connection conn = DBConnection.getDBConnection(environment);
			String Userid = inputparams.get("Userid").toString();
			Debug.log("deleting already inserted Customers for Userid "
					+ Userid);
			Debug.log("inserting Customers for Userid " + Userid);
			// Each half of the union selects Userid as a constant, so it binds Userid at slots 1
			// and 4 and customerId at the other four slots.
			String insertUserCustomers = "insert into UserCustomers (User_id, Customer_id, Customer_AN8) select distinct ?"
					+ ", id, AN8 "
					+ "from Customer "
					+ "where id in (?"
					+ ", (select ParentCustomerId from Customer where id = ?"
					+ ")) "
					+ "union "
					+ "select distinct ?"
					+ ", id, AN8 "
					+ "from Customer  "
					+ "where isNull(CPGP, '-1') in ("
					+ "select CPGP from Customer "
					+ "where id in (?"
					+ ", (select ParentCustomerId from Customer where id = ?"
					+ ")) " + ")";
			PreparedStatement stmt = conn
					.prepareStatement(insertUserCustomers);
			stmt.setString(1, Userid);
			stmt.setString(2, customerId);
			stmt.setString(3, customerId);
			stmt.setString(4, Userid);
			stmt.setString(5, customerId);
			stmt.setString(6, customerId);
			stmt.executeUpdate();
			conn.commit();
			Debug.log("inserted Customers for Userid " + Userid);
			stmt.close();
			conn.close();
		} else {
			// This runs only when query found no connection.
			message = "JService received no query as a parameter.";
			hasError = true;
			Debug.log(message);
		}
		Debug.log("leaving method fetchCustomers");
		return hasError;
	}

	/**
	 * Returns the OrderPDF column as its string form in "records" for one quotation number and
	 * version.
	 */
	private Boolean loadOrderPDF() throws Exception {
		String quotationnumber = inputparams.get("quotationnumber").toString();
		String quotationversion = inputparams.get("quotationversion")
				.toString();
		String queryString = "select OrderPDF from QuotationOrderPDF where Quotation_Number = ?"
				+ " and Quotation_Version = ?";
		return query(queryString, result, "records", quotationnumber,
				quotationversion);
	}

	/**
	 * Returns true when MailManager reports the mail was not sent, which matches the failure
	 * convention of the other handlers.
	 */
	private Boolean sendMail() throws Exception {
		String subject = inputparams.get("subject").toString();
		String body = inputparams.get("body").toString();
		Debug.log("preparing to send mail");
		Boolean mailSent;
		// use the explicit recipient when one was passed in
		if (inputparams.get("mailto") != null) {
			// Used only when the request map holds a "mailto" value, which then becomes the
			// recipient argument.
			mailSent = MailManager.sendMail(subject, body, inputparams
					.get("mailto").toString());
		} else
			mailSent = MailManager.sendMail(subject, body);

		if (mailSent) {
			Debug.log("\n\nMail were successfully sent:");

		}
		// Inverted because invoke treats true as an error.
		return !mailSent;
	}

	/**
	 * Returns the Attachment and AttachmentBase64 columns in "records" for one upload of a
	 * quotation version.
	 */
	private Boolean loadAttachment() throws Exception {
		String quotationnumber = inputparams.get("quotationnumber").toString();
		String quotationversion = inputparams.get("quotationversion")
				.toString();
		String quotationuploadid = inputparams.get("quotationuploadid")
				.toString();
		String queryString = "select Attachment, AttachmentBase64 from QuotationAttachmentUpload where Quotation_Number = ? "
				+ "and Quotation_Version = ? "
				+ "and QuotationAttachmentUploadId = ?";
		return query(queryString, result, "records", quotationnumber,
				quotationversion, quotationuploadid);
	}

	// turns a comma separated list of values (optionally quoted) into
	// statement placeholders and collects the values in order
	private static String placeholders(String list, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		// Splitting "'CL', 'CC'" gives "'CL'" and " 'CC'", which after trimming and quote removal
		// add CL and CC to params and return "?, ?". An empty list still yields one item, so it
		// returns "?" and adds an empty string.
		for (String item : list.split(",")) {
			String value = item.trim();
			// The length check keeps a lone quote character unchanged instead of cutting it to an
			// empty string.
			if (value.length() >= 2 && value.startsWith("'")
					&& value.endsWith("'"))
				value = value.substring(1, value.length() - 1);
			if (sb.length() > 0)
				sb.append(", ");
			sb.append("?");
			// Values are appended in list order, after whatever params already holds, so the
			// caller must call this at the point where these placeholders fall in the SQL.
			params.add(value);
		}
		return sb.toString();
	}
}
