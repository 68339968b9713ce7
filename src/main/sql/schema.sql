-- Tables and columns that the service's queries name, in SQL Server's dialect.
CREATE TABLE Users (
	User_id INT PRIMARY KEY,
	User_Employee_AN8 INT,
	AD_Username VARCHAR(50),
	Lastname VARCHAR(100),
	User_Password VARCHAR(100),
	Has_Access_Unitec INT,
	Has_Access_Unicom INT,
	Security_Question_Id INT,
	Security_Question_Answer VARCHAR(200),
	Failed_Attempts INT DEFAULT 0,
	StatusFlag INT
);
CREATE TABLE Employee (
	AN8 INT PRIMARY KEY,
	install_agency_id INT,
	service_agency_id INT,
	StatusFlag INT
);
CREATE TABLE Agency_Vg (
	AN8 INT PRIMARY KEY,
	PA8 INT
);
CREATE TABLE Userroles (
	User_id INT,
	Role_id INT,
	StatusFlag INT
);
CREATE TABLE RolePermission (
	Role_id INT,
	Permission_id INT,
	StatusFlag INT
);
CREATE TABLE Permission (
	Permission_id INT PRIMARY KEY,
	Code VARCHAR(50),
	StatusFlag INT
);
CREATE TABLE Customer (
	id INT PRIMARY KEY,
	Original_id INT DEFAULT 0,
	ParentCustomerId VARCHAR(50),
	AN8 INT,
	AN81 INT,
	AN84 INT,
	PA8 INT,
	AC27 VARCHAR(10),
	ALKY VARCHAR(50),
	CPGP VARCHAR(50),
	User_id INT,
	install_agency_id INT,
	service_agency_id INT,
	internal_name VARCHAR(100),
	corporate_name VARCHAR(100),
	type VARCHAR(10),
	address_1 VARCHAR(100),
	address_2 VARCHAR(100),
	address_3 VARCHAR(100),
	zip_code VARCHAR(20),
	city VARCHAR(100),
	SIREN VARCHAR(20),
	SIRET VARCHAR(20),
	isConsistent INT,
	StatusFlag INT
);
CREATE TABLE Sub_Site (
	Customer_Id INT,
	StatusFlag INT
);
CREATE TABLE Customer_Installed_Base (
	LANO INT,
	ZE011 VARCHAR(50),
	LOTN VARCHAR(50),
	StatusFlag INT
);
CREATE TABLE UserCib (
	User_id INT,
	LANO1 INT,
	ZE011 VARCHAR(50)
);
CREATE TABLE UserCustomers (
	User_id INT,
	Customer_id INT,
	Customer_AN8 INT
);
CREATE TABLE F56HCOM (
	OORN VARCHAR(50),
	DEL1 VARCHAR(200),
	BilledCustomerId INT
);
CREATE TABLE Site_Activities_View (
	LANO INT,
	SRP6 VARCHAR(50)
);
CREATE TABLE QuotationOrderPDF (
	Quotation_Number VARCHAR(50),
	Quotation_Version VARCHAR(10),
	OrderPDF VARCHAR
);
CREATE TABLE QuotationAttachmentUpload (
	QuotationAttachmentUploadId INT PRIMARY KEY,
	Quotation_Number VARCHAR(50),
	Quotation_Version VARCHAR(10),
	Attachment VARCHAR,
	AttachmentBase64 VARCHAR
);
