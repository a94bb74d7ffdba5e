-- Seed of the SQL Server stand-in (standin.SqlStandIn): the system views the SQL Server tests read,
-- and SAP Business One's usr5 (user logins and logouts), on a server "NODE1" running SQL Server 2019 on
-- Windows, with databases Sales and HR mirrored and in the availability group AG1.
CREATE SCHEMA sys;
CREATE TABLE sys.server_properties(property_name VARCHAR(64) PRIMARY KEY, property_value VARCHAR(512));
INSERT INTO sys.server_properties VALUES
 ('ProductVersion', '15.0.4261.1'), ('IsHadrEnabled', '1'), ('HadrManagerStatus', '1'),
 ('VersionText', 'Microsoft SQL Server 2019 (RTM-CU18) (KB5017593) - 15.0.4261.1 (X64) ' || CHAR(10) || CHAR(9) || 'Sep 12 2022 15:07:06 ' || CHAR(10) || CHAR(9)
   || 'Copyright (C) 2019 Microsoft Corporation' || CHAR(10) || CHAR(9) || 'Enterprise Edition (64-bit) on Windows Server 2019 Standard 10.0 <X64> (Build 17763: ) (Hypervisor)' || CHAR(10));
CREATE ALIAS SERVERPROPERTY FOR 'standin.SqlStandIn.serverProperty';
CREATE ALIAS DB_NAME FOR 'standin.SqlStandIn.dbName';
CREATE TABLE sys.databases(database_id INT PRIMARY KEY, name VARCHAR(128));
INSERT INTO sys.databases VALUES (1, 'master'), (2, 'tempdb'), (5, 'Sales'), (6, 'HR');

-- AlwaysOn
CREATE TABLE sys.availability_groups(group_id VARCHAR(36), name VARCHAR(128));
INSERT INTO sys.availability_groups VALUES ('6c1f5a2e-1', 'ag1');
CREATE TABLE sys.availability_replicas(replica_id VARCHAR(36), group_id VARCHAR(36), replica_server_name VARCHAR(256));
INSERT INTO sys.availability_replicas VALUES ('a1', '6c1f5a2e-1', 'NODE1'), ('a2', '6c1f5a2e-1', 'NODE2\INST2');
CREATE TABLE sys.dm_hadr_availability_replica_states(replica_id VARCHAR(36), role_desc VARCHAR(60));
INSERT INTO sys.dm_hadr_availability_replica_states VALUES ('a1', 'PRIMARY'), ('a2', 'SECONDARY');
CREATE TABLE sys.dm_hadr_cluster_members(member_name VARCHAR(128), member_type_desc VARCHAR(50), member_state_desc VARCHAR(60));
INSERT INTO sys.dm_hadr_cluster_members VALUES ('node1', 'CLUSTER_NODE', 'UP'), ('node2', 'CLUSTER_NODE', 'UP'),
 ('node3', 'CLUSTER_NODE', 'DOWN'), ('Cloud Witness', 'CLOUD_WITNESS', 'UP');
CREATE TABLE sys.dm_hadr_database_replica_states(database_id INT, log_send_queue_size BIGINT, redo_queue_size BIGINT, redo_rate BIGINT, log_send_rate BIGINT);
INSERT INTO sys.dm_hadr_database_replica_states VALUES (5, 500, 5000, 250, 8000), (6, 0, 0, 120, 6000);

-- Mirroring
CREATE TABLE sys.database_mirroring(database_id INT, mirroring_role_desc VARCHAR(60));
INSERT INTO sys.database_mirroring VALUES (1, NULL), (2, NULL), (5, 'PRINCIPAL'), (6, 'MIRROR');

-- Performance counters: cntr_value grows by per_second each second from the clock's start; the clock
-- runs with real time, or stands at now_fixed when that is set.
CREATE TABLE sys.standin_clock(started TIMESTAMP, now_fixed TIMESTAMP);
INSERT INTO sys.standin_clock VALUES (LOCALTIMESTAMP, NULL);
CREATE TABLE sys.perf_counter_data(object_name VARCHAR(128), counter_name VARCHAR(128), instance_name VARCHAR(128), base_value BIGINT, per_second BIGINT, cntr_type INT);
CREATE VIEW sys.dm_os_performance_counters AS SELECT object_name, counter_name, instance_name,
 base_value + per_second * (SELECT DATEDIFF('SECOND', started, COALESCE(now_fixed, LOCALTIMESTAMP)) FROM sys.standin_clock) AS cntr_value, cntr_type
 FROM sys.perf_counter_data;
INSERT INTO sys.perf_counter_data VALUES
 ('SQLServer:Databases', 'Active Transactions', '_Total', 3, 0, 65792),
 ('SQLServer:Databases', 'Transactions/sec', '_Total', 1200000, 10, 272696576),
 ('SQLServer:Databases', 'Repl. Trans. Rate', '_Total', 5000, 1, 272696576),
 ('SQLServer:Databases', 'Repl. Pending Xacts', '_Total', 2, 0, 65792),
 ('SQLServer:Databases', 'Data File(s) Size (KB)', '_Total', 1600, 0, 65792),
 ('SQLServer:Databases', 'Log Flush Waits/sec', '_Total', 4000, 2, 272696576),
 ('SQLServer:Databases', 'Write Transactions/sec', '_Total', 800000, 4, 272696576),
 ('SQLServer:Databases', 'Active Transactions', 'Sales', 2, 0, 65792),
 ('SQLServer:Databases', 'Transactions/sec', 'Sales', 900000, 8, 272696576),
 ('SQLServer:Databases', 'Repl. Trans. Rate', 'Sales', 4000, 1, 272696576),
 ('SQLServer:Databases', 'Repl. Pending Xacts', 'Sales', 2, 0, 65792),
 ('SQLServer:Databases', 'Data File(s) Size (KB)', 'Sales', 1024, 0, 65792),
 ('SQLServer:Databases', 'Log Flush Waits/sec', 'Sales', 3000, 2, 272696576),
 ('SQLServer:Databases', 'Write Transactions/sec', 'Sales', 600000, 3, 272696576),
 ('SQLServer:Databases', 'Log Bytes Flushed/sec', 'Sales', 1000000, 10000, 272696576),
 ('SQLServer:Databases', 'Active Transactions', 'HR', 1, 0, 65792),
 ('SQLServer:Databases', 'Transactions/sec', 'HR', 300000, 2, 272696576),
 ('SQLServer:Databases', 'Repl. Trans. Rate', 'HR', 1000, 0, 272696576),
 ('SQLServer:Databases', 'Repl. Pending Xacts', 'HR', 0, 0, 65792),
 ('SQLServer:Databases', 'Data File(s) Size (KB)', 'HR', 576, 0, 65792),
 ('SQLServer:Databases', 'Log Flush Waits/sec', 'HR', 1000, 0, 272696576),
 ('SQLServer:Databases', 'Write Transactions/sec', 'HR', 200000, 1, 272696576),
 ('SQLServer:Databases', 'Log Bytes Flushed/sec', 'HR', 400000, 2000, 272696576),
 ('SQLServer:Database Mirroring', 'Log Send Queue KB', 'Sales', 120, 0, 65792),
 ('SQLServer:Database Mirroring', 'Log Bytes Sent/sec', 'Sales', 5000000, 4096, 272696576),
 ('SQLServer:Database Mirroring', 'Log Compressed Bytes Sent/sec', 'Sales', 2000000, 1024, 272696576),
 ('SQLServer:Database Mirroring', 'Transaction Delay', 'Sales', 150000, 20, 272696576),
 ('SQLServer:Database Mirroring', 'Log Send Flow Control Time (ms)', 'Sales', 300, 0, 272696576),
 ('SQLServer:Database Mirroring', 'Mirrored Write Transactions/sec', 'Sales', 700000, 3, 272696576),
 ('SQLServer:Database Mirroring', 'Log Harden Time (ms)', 'HR', 8000, 1, 272696576),
 ('SQLServer:Database Mirroring', 'Log Bytes Received/sec', 'HR', 3000000, 2048, 272696576),
 ('SQLServer:Database Mirroring', 'Log Compressed Bytes Rcvd/sec', 'HR', 1000000, 512, 272696576),
 ('SQLServer:Database Mirroring', 'Redo Bytes/sec', 'HR', 2900000, 2048, 272696576),
 ('SQLServer:Database Mirroring', 'Redo Queue KB', 'HR', 40, 0, 65792),
 ('SQLServer:Database Mirroring', 'Send/Receive Ack Time', 'HR', 900, 1, 272696576);

-- tempdb: space by page counts, its files (data_space_id 1 = data), and the volumes they are on
CREATE TABLE sys.dm_db_file_space_usage(database_id INT, file_id INT, user_object_reserved_page_count BIGINT, internal_object_reserved_page_count BIGINT,
 version_store_reserved_page_count BIGINT, unallocated_extent_page_count BIGINT, mixed_extent_page_count BIGINT);
INSERT INTO sys.dm_db_file_space_usage VALUES (2, 1, 100, 25, 0, 896, 3);
CREATE TABLE sys.master_files(database_id INT, file_id INT, data_space_id INT, size BIGINT, max_size BIGINT, growth BIGINT, physical_name VARCHAR(260));
INSERT INTO sys.master_files VALUES
 (2, 1, 1, 1024, -1, 8192, 'C:\Program Files\Microsoft SQL Server\MSSQL15.MSSQLSERVER\MSSQL\DATA\tempdb.mdf'),
 (2, 2, 0, 256, 268435456, 8192, 'C:\Program Files\Microsoft SQL Server\MSSQL15.MSSQLSERVER\MSSQL\DATA\templog.ldf'),
 (2, 3, 1, 1024, 12800, 0, 'D:\TempDB\tempdb_mssql_2.ndf'),
 (5, 1, 1, 131072, -1, 8192, 'C:\Program Files\Microsoft SQL Server\MSSQL15.MSSQLSERVER\MSSQL\DATA\Sales.mdf');
CREATE TABLE sys.dm_os_volume_stats(database_id INT, file_id INT, volume_mount_point VARCHAR(256), total_bytes BIGINT, available_bytes BIGINT);
INSERT INTO sys.dm_os_volume_stats VALUES (2, 1, 'C:\', 107374182400, 53687091200), (2, 2, 'C:\', 107374182400, 53687091200),
 (2, 3, '', 53687091200, 42949672960), (5, 1, 'C:\', 107374182400, 53687091200);

-- SAP Business One: usr5, the log of user logins (I), logouts (O) and failed logins (F), stamped
-- relative to the start: a few in the last two hours, then from the start one client login a minute for three hours,
-- each logging out two minutes later, and a failed login every fourth minute.
CREATE TABLE usr5(UserCode VARCHAR(50), SessionID VARCHAR(20), Date DATE, Time VARCHAR(12), Action VARCHAR(1), ClientIP VARCHAR(40),
 ProcessID VARCHAR(20), ReasonDesc VARCHAR(100), WinUsrName VARCHAR(50), ProcName VARCHAR(100), Source VARCHAR(254));
CREATE TABLE usr5_seed(UserCode VARCHAR(50), SessionID VARCHAR(20), minutes INT, Action VARCHAR(1), ClientIP VARCHAR(40), ProcessID VARCHAR(20),
 ReasonDesc VARCHAR(100), WinUsrName VARCHAR(50), ProcName VARCHAR(100), Source VARCHAR(254));
INSERT INTO usr5_seed VALUES
 ('manager', '101', -95, 'I', '10.0.0.21', '4312', '', 'CORP\manager', 'SAP Business One.exe', 'B1 Client'),
 ('sales1', '102', -70, 'I', '10.0.0.22', '5120', '', 'CORP\sales1', 'SAP Business One.exe', 'B1 Client'),
 ('sales2', '103', -50, 'I', '10.0.0.23', '5304', '', 'CORP\sales2', 'SAP Business One.exe', 'B1 Client'),
 ('B1i', '201', -40, 'I', '10.0.0.5', '2210', '', 'SVC\b1i', 'B1iService.exe', 'SBO_DI_API_10.0_x64_B1iServiceIntegrationFramework'),
 ('guest', '0', -30, 'F', '10.0.0.40', '0', 'Wrong password', 'CORP\guest', NULL, NULL),
 ('sales2', '103', -20, 'O', '10.0.0.23', '5304', '', 'CORP\sales2', 'SAP Business One.exe', 'B1 Client');
INSERT INTO usr5_seed SELECT 'clerk' || MOD(X, 5), CAST(1000 + X AS VARCHAR), X, 'I', '10.0.1.' || MOD(X, 5), CAST(6000 + X AS VARCHAR), '',
 'CORP\clerk' || MOD(X, 5), 'SAP Business One.exe', 'B1 Client' FROM SYSTEM_RANGE(0, 180);
INSERT INTO usr5_seed SELECT UserCode, SessionID, minutes + 2, 'O', ClientIP, ProcessID, '', WinUsrName, ProcName, Source FROM usr5_seed WHERE minutes >= 0;
INSERT INTO usr5_seed SELECT 'guest', '0', X, 'F', '10.0.0.40', '0', 'Wrong password', 'CORP\guest', NULL, NULL FROM SYSTEM_RANGE(0, 180) WHERE MOD(X, 4) = 0;
INSERT INTO usr5 SELECT UserCode, SessionID, CAST(DATEADD('MINUTE', minutes, LOCALTIMESTAMP) AS DATE), FORMATDATETIME(DATEADD('MINUTE', minutes, LOCALTIMESTAMP), 'HHmm:ss:00'),
 Action, ClientIP, ProcessID, ReasonDesc, WinUsrName, ProcName, Source FROM usr5_seed;
DROP TABLE usr5_seed;
