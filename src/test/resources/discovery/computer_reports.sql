-- An inventory server's MySQL database, laid out as the engine of discovery plug-in 12
-- (ComputerReports) reads it: each computer's latest report (reports) holds its hardware, operating
-- system and installed applications; its latest location_history row gives its location (building,
-- department, user) and a peripheral; package_receipts hold its users and printers. Computer 1 has
-- two reports (5, then 7); report 1 is an old report of computer 2, so software looked up by
-- computer id instead of report id shows.
CREATE TABLE computers (computer_id INT, computer_name VARCHAR(60), last_ip VARCHAR(40), mac_address VARCHAR(40), asset_tag VARCHAR(40), bar_code_1 VARCHAR(40), bar_code_2 VARCHAR(40));
INSERT INTO computers (computer_id, computer_name, last_ip, mac_address, asset_tag) VALUES
	(1, 'lab-imac-1', '10.1.0.21', '00:17:f2:01:00:01', 'TAG-0001'),
	(2, 'studio-mbp-2', '10.1.0.22', '00:17:f2:02:00:02', NULL);
CREATE TABLE reports (report_id INT, computer_id INT);
INSERT INTO reports VALUES (1, 2), (5, 1), (6, 2), (7, 1);
CREATE TABLE hardware_reports (report_id INT, serial_number VARCHAR(40), model VARCHAR(40), make VARCHAR(40), processor_speed INT, processor_count INT,
	bus_speed INT, cache_size INT, nic_speed INT, optical_drive VARCHAR(60), total_ram INT, open_ram_slots INT, processor_type VARCHAR(60),
	processor_architecture VARCHAR(20), smc_version VARCHAR(20), battery_capacity INT);
INSERT INTO hardware_reports (report_id, serial_number, model, make, total_ram) VALUES
	(5, 'C02IMAC0001', 'iMac11,1', 'Apple', 2048),
	(6, 'C02MBP00002', 'MacBookPro5,1', 'Apple', 4096),
	(7, 'C02IMAC0001', 'iMac11,1', 'Apple', 4096);
CREATE TABLE operating_systems (report_id INT, operating_system VARCHAR(40), operating_system_version VARCHAR(20), operating_system_build VARCHAR(20),
	service_pack VARCHAR(20), boot_rom VARCHAR(40), active_directory VARCHAR(40), master_password VARCHAR(20));
INSERT INTO operating_systems (report_id, operating_system, operating_system_version, operating_system_build) VALUES
	(5, 'Mac OS X', '10.6.7', '10J869'),
	(6, 'Mac OS X', '10.6.8', '10K549'),
	(7, 'Mac OS X', '10.6.8', '10K549');
CREATE TABLE applications (report_id INT, application_name VARCHAR(60), application_version VARCHAR(20));
INSERT INTO applications VALUES
	(1, 'Old Editor', '1.0'),
	(5, 'Keynote', '4.0'),
	(6, 'Final Cut', '7.0'),
	(7, 'Safari', '5.1'),
	(7, 'Keynote', '5.0');
CREATE TABLE purchasing_information (computer_id INT, vendor VARCHAR(40), po_date DATE, applecare_id VARCHAR(40), po_number VARCHAR(40),
	os_maintenance_id VARCHAR(40), leased VARCHAR(5), purchased VARCHAR(5), lease_date DATE, warranty_date DATE, os_maintenance_date DATE,
	purchase_price VARCHAR(20), life_expectancy INT, purchasing_account VARCHAR(40), purchasing_contact VARCHAR(40));
INSERT INTO purchasing_information (computer_id, vendor, po_date, purchased) VALUES
	(1, 'Campus Store', '2010-09-01', 'true'),
	(2, 'Campus Store', NULL, 'false');
CREATE TABLE location_history (location_id INT, computer_id INT, peripheral_id INT);
INSERT INTO location_history VALUES (2, 1, NULL), (3, 1, NULL), (4, 2, 1);
CREATE TABLE locations (location_id INT, building INT, department INT, username VARCHAR(40), realname VARCHAR(60), room VARCHAR(20),
	position VARCHAR(40), phone VARCHAR(20), email VARCHAR(60));
INSERT INTO locations (location_id, building, department, username, room) VALUES
	(2, 1, NULL, 'former', '001'),
	(3, 1, 1, 'jdoe', '101'),
	(4, NULL, NULL, 'asmith', NULL);
CREATE TABLE buildings (building_id INT, building_name VARCHAR(60));
INSERT INTO buildings VALUES (1, 'Science Hall');
CREATE TABLE departments (department_id INT, department_name VARCHAR(60));
INSERT INTO departments VALUES (1, 'Physics');
CREATE TABLE package_receipts (computer_id INT, type VARCHAR(20), package_name VARCHAR(60), detail_1 VARCHAR(60), detail_2 VARCHAR(60),
	detail_3 VARCHAR(60), detail_4 VARCHAR(60), detail_5 VARCHAR(60));
INSERT INTO package_receipts (computer_id, type, package_name, detail_2, detail_3) VALUES
	(1, 'user', 'labadmin', NULL, NULL),
	(1, 'printer', 'Lab Printer', 'Laser', 'Room 101');
CREATE TABLE peripherals (peripheral_id INT, type VARCHAR(40), field_0 VARCHAR(40), field_1 VARCHAR(40), field_2 VARCHAR(40), field_3 VARCHAR(40),
	field_4 VARCHAR(40), field_5 VARCHAR(40), field_6 VARCHAR(40), bar_code_1 VARCHAR(40), bar_code_2 VARCHAR(40));
INSERT INTO peripherals (peripheral_id, type, field_0, bar_code_1) VALUES (1, 'Monitor', '24', 'X1');
CREATE TABLE peripheral_types (peripheral_type_name VARCHAR(40), field_0_label VARCHAR(40), field_1_label VARCHAR(40), field_2_label VARCHAR(40),
	field_3_label VARCHAR(40), field_4_label VARCHAR(40), field_5_label VARCHAR(40), field_6_label VARCHAR(40));
INSERT INTO peripheral_types (peripheral_type_name, field_0_label) VALUES ('Monitor', 'Size');
