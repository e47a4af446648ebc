-- Seed rows of the framework stand-in: one OU, the administrator the sign-in stand-in uses by default
-- (setting dxp.user=admin), its role, the data source types offered when a data source is added, and the exchange strategy codes.
INSERT IGNORE INTO frame_ou (ouguid, ouname, oushortname, parentouguid, baseouguid, ordernumber)
VALUES ('f9root-ou', '管理部门', '管理部门', NULL, NULL, 0);
INSERT IGNORE INTO frame_role (roleguid, rolename, ordernumber) VALUES ('admin-role', '系统管理员', 0);
INSERT IGNORE INTO frame_user (userguid, loginid, displayname, ouguid, roleguids, isadmin, ordernumber)
VALUES ('admin-user', 'admin', '系统管理员', 'f9root-ou', 'admin-role', 1, 0);
INSERT IGNORE INTO code_main (codeid, codename, ordernum) VALUES (1, '数据源类型', 0);
INSERT IGNORE INTO code_items (itemid, codeid, itemtext, itemvalue, ordernum) VALUES
(1, 1, 'MySQL', 'mysql', 1),
(2, 1, 'Oracle', 'oracle', 2),
(3, 1, 'SQL Server', 'sqlserver', 3),
(4, 1, 'PostgreSQL', 'postgresql', 4),
(5, 1, '达梦', 'dm', 5),
(6, 1, 'Kingbase8', 'kingbase8', 6),
(7, 1, 'GaussDB200', 'GaussDB200', 7),
(8, 1, 'Zenith', 'zenith', 8),
(9, 1, 'Hive2', 'hive2', 9),
(10, 1, 'Presto', 'presto', 10),
(11, 1, 'Kafka', 'kafka', 11),
(12, 1, 'Hadoop集群', 'HadoopCluster', 12),
(13, 1, 'MongoDB', 'mongodb', 13),
(14, 1, 'SFTP', 'SFTP', 14);
-- The template codes of the seeded exchange templates (dxp_exchange_type.templatecode), offered on the template page.
INSERT IGNORE INTO code_main (codeid, codename, ordernum) VALUES (2, '交换策略', 0);
INSERT IGNORE INTO code_items (itemid, codeid, itemtext, itemvalue, ordernum) VALUES
(15, 2, '全量交换', '001', 1),
(16, 2, '时间戳交换', '002', 2),
(17, 2, '触发器交换', '003', 3),
(18, 2, '接口全量', '004', 4),
(19, 2, '接口分页增量', '005', 5),
(20, 2, '消息队列消费', '006', 6),
(21, 2, 'CDC增量', '007', 7),
(22, 2, 'datats触发器方式', '008', 8),
(23, 2, '全量交换(脱敏)', '009', 9),
(24, 2, '时间戳交换(脱敏)', '010', 10),
(25, 2, '触发器交换(脱敏)', '011', 11),
(26, 2, 'SFTP文件同步', '012', 12),
(27, 2, 'SFTP文件入库', '013', 13);
