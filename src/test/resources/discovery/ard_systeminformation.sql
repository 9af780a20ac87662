-- An Apple Remote Desktop reporting database (PostgreSQL), laid out as ARDDiscoveryEngine reads
-- it: one systeminformation row per computer (its MAC address as computerid), object, item and
-- property. The kiosk has reported a single row, its serial number.
CREATE TABLE systeminformation (computerid VARCHAR(40), objectname VARCHAR(60), propertyname VARCHAR(60), itemseq INT, value VARCHAR(200));
INSERT INTO systeminformation VALUES
	('00:1b:63:aa:01:01', 'Mac_SystemInfoElement', 'ComputerName', 0, 'Lab Mac 1'),
	('00:1b:63:aa:01:01', 'Mac_SystemInfoElement', 'UnixHostName', 0, 'lab-mac-1'),
	('00:1b:63:aa:01:01', 'Mac_SystemInfoElement', 'MachineModel', 0, 'MacBookPro5,1'),
	('00:1b:63:aa:01:01', 'Mac_SystemInfoElement', 'MachineSerialNumber', 0, 'C02LAB0001'),
	('00:1b:63:aa:01:01', 'Mac_SystemInfoElement', 'SystemVersionString', 0, 'Mac OS X 10.6.8'),
	('00:1b:63:aa:01:01', 'Mac_NetworkInterfaceElement', 'PrimaryIPAddress', 0, '10.0.0.11'),
	('00:1b:63:aa:02:02', 'Mac_SystemInfoElement', 'MachineSerialNumber', 0, 'KIOSK0002'),
	('00:1b:63:aa:03:03', 'Mac_SystemInfoElement', 'UnixHostName', 0, 'office-mac-3'),
	('00:1b:63:aa:03:03', 'Mac_SystemInfoElement', 'MachineModel', 0, 'MacBook5,1'),
	('00:1b:63:aa:03:03', 'Mac_SystemInfoElement', 'MachineSerialNumber', 0, 'W8OFF0003');
