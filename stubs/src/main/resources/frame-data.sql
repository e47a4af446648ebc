-- Seed rows of the framework stand-in: one OU, the administrator the sign-in stand-in uses by default
-- (setting dxp.user=admin), its role, and the data source types offered when a data source is added.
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
