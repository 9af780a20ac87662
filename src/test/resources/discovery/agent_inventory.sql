-- An inventory server's MySQL database, laid out as the engine of discovery plug-in 13
-- (AgentInventory) reads it: one agent_info row per agent with its hardware, software (operating
-- system) and display and volume rows, coded values resolved through the enum_* tables, plus
-- installed software, printers and custom fields. Agent 1 is a PC with a second (data) volume and a
-- second display; agent 2 is a virtual machine, left out unless the connection includes them; agent
-- 3 is a Mac known by its Apple model only.
CREATE TABLE agent_info (id INT, AgentSerial VARCHAR(40), AgentName VARCHAR(60), AgentIPv4 BIGINT, UserInfo0 VARCHAR(40), UserInfo1 VARCHAR(40),
	UserInfo2 VARCHAR(40), UserInfo3 VARCHAR(40), UserInfo4 VARCHAR(40), UserInfo5 VARCHAR(40), UserInfo6 VARCHAR(40), UserInfo7 VARCHAR(40),
	UserInfo8 VARCHAR(40), UserInfo9 VARCHAR(40));
INSERT INTO agent_info (id, AgentSerial, AgentName, AgentIPv4, UserInfo0) VALUES
	(1, 'AGENT-0001', 'lab-pc-1', 167772171, 'jdoe'),
	(2, 'AGENT-0002', 'vm-guest-2', 167772172, NULL),
	(3, 'AGENT-0003', 'office-mac-3', 167772173, NULL);
CREATE TABLE hardware_info (agent_info_record_id INT, primaryMACAddress VARCHAR(40), MachineSerialno VARCHAR(40), AppleProductName VARCHAR(60),
	ComputerManufacturer VARCHAR(60), ComputerModel VARCHAR(60), MachineModel INT, CPUName VARCHAR(60), CPUVendor VARCHAR(60), CPUSpeed INT,
	CPUCount INT, PhysicalMemorySize BIGINT, MemorySlotCount INT, MemorySlotsUsed INT, SMCVersion VARCHAR(20), AppleWarrantyStatus VARCHAR(40),
	ComputerServiceTag VARCHAR(40), SystemEnclosureType INT);
INSERT INTO hardware_info (agent_info_record_id, primaryMACAddress, MachineSerialno, AppleProductName, ComputerManufacturer, ComputerModel, MachineModel, PhysicalMemorySize, SystemEnclosureType) VALUES
	(1, '00:21:9b:00:00:01', 'DELL0001', NULL, 'Dell Inc.', 'OptiPlex 780', NULL, 4294967296, 3),
	(2, '00:0c:29:00:00:02', 'VMWARE0002', NULL, 'VMware, Inc.', 'VMware Virtual Platform', NULL, 1073741824, 1),
	(3, '00:1b:63:00:00:03', 'W8MAC0003', 'MacBook Pro', NULL, NULL, 5, 2147483648, 10);
CREATE TABLE software_info (agent_info_record_id INT, VirtualMachine INT, OSPlatform INT, OSVersion INT, OSBuildNumber VARCHAR(20),
	OSServicePack VARCHAR(40), OSSerialnumber VARCHAR(40), OSInstallationDate DATETIME, LastLoggedInShortUserName VARCHAR(40));
INSERT INTO software_info (agent_info_record_id, VirtualMachine, OSPlatform, OSVersion, OSBuildNumber, OSInstallationDate, LastLoggedInShortUserName) VALUES
	(1, 0, 2, 1552, '7601', '2011-03-01 09:00:00', 'jdoe'),
	(2, 1, 2, 1552, '7601', NULL, NULL),
	(3, NULL, 1, 4200, '10K549', NULL, 'asmith');
CREATE TABLE volumes_info (agent_info_record_id INT, BootVolume INT, Size BIGINT, FreeSpace BIGINT, FreeSpacePercent INT);
INSERT INTO volumes_info VALUES (1, 1, 250000000000, 100000000000, 40), (1, 0, 500000000000, 400000000000, 80);
CREATE TABLE display_info (agent_info_record_id INT, MainDisplay INT, ProductName VARCHAR(60), Resolution VARCHAR(20), videoCardModel INT, VRAM BIGINT);
INSERT INTO display_info VALUES (1, 1, 'P2210', '1680 x 1050', 1, 268435456), (1, 0, 'E1910', '1440 x 900', 1, 268435456);
CREATE TABLE enum_OSPlatform (enum_key INT, enum_value VARCHAR(60));
INSERT INTO enum_OSPlatform VALUES (1, 'Mac OS X'), (2, 'Windows');
CREATE TABLE enum_MachineModel (enum_key VARCHAR(60), enum_value VARCHAR(60));
INSERT INTO enum_MachineModel VALUES ('5', 'MacBook Pro (15-inch, Mid 2009)');
CREATE TABLE enum_VirtualMachine (enum_key INT, enum_value VARCHAR(60));
INSERT INTO enum_VirtualMachine VALUES (0, 'None'), (1, 'VMware');
CREATE TABLE enum_SystemEnclosureType (enum_key INT, enum_value VARCHAR(60));
INSERT INTO enum_SystemEnclosureType VALUES (3, 'Desktop'), (10, 'Notebook');
CREATE TABLE enum_VideoCardModel (enum_key INT, enum_value VARCHAR(60));
INSERT INTO enum_VideoCardModel VALUES (1, 'NVIDIA');
CREATE TABLE installed_software_info (agent_info_record_id INT, Name VARCHAR(60), Version VARCHAR(20));
INSERT INTO installed_software_info VALUES (1, 'Office', '14.0'), (1, 'Acrobat Reader', '10.1'), (3, 'Safari', '5.1');
CREATE TABLE printers_info (agent_info_record_id INT, Name VARCHAR(60), PrinterModel VARCHAR(60), PrinterID VARCHAR(40));
INSERT INTO printers_info VALUES (1, 'LAB-LASER', 'LaserJet 4250', 'P1');
CREATE TABLE custom_field_names (id INT, name VARCHAR(60), description VARCHAR(200));
INSERT INTO custom_field_names VALUES (1, 'Owner', NULL);
CREATE TABLE agent_custom_fields (id INT, agent_info_record_id INT, FieldID VARCHAR(10), Value VARCHAR(60));
INSERT INTO agent_custom_fields VALUES (1, 1, '1', 'Physics');
