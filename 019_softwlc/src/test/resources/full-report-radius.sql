-- Sessions and users of hotel.root (stored reversed) between 2024-05-01 10:00 and 14:00:
-- hotspot (ssidtype 0), enterprise (1) and equipment (2); ann and bob came back after a day.
INSERT INTO radacct (acctsessionid, acctuniqueid, username, domain, nasipaddress, acctstarttime, acctstoptime,
    acctsessiontime, acctinputoctets, acctoutputoctets, callingstationid, acctapdomain, acctssid, ssidtype) VALUES
 ('s1', 'u1', 'ann', 'toor.letoh', '10.0.0.1', '2024-05-01 10:10:00', '2024-05-01 11:20:00', 4200, 1500000, 9000000, 'aa-00-00-00-00-01', 'toor.letoh', 'guest', 0),
 ('s2', 'u2', 'kim', 'toor.letoh', '10.0.0.1', '2024-05-01 11:05:00', '2024-05-01 12:30:00', 5100, 700000, 3000000, 'aa-00-00-00-00-02', 'toor.letoh.yddol', 'guest', 0),
 ('s3', 'u3', 'lea', 'toor.letoh', '10.0.0.1', '2024-05-01 12:15:00', '2024-05-01 13:40:00', 5100, 200000, 800000, 'aa-00-00-00-00-03', 'toor.letoh.yddol', 'guest', 0),
 ('s4', 'u4', 'ann', 'toor.letoh', '10.0.0.1', '2024-05-01 13:00:00', '2024-05-01 13:30:00', 1800, 300000, 1200000, 'aa-00-00-00-00-01', 'toor.letoh', 'guest', 0),
 ('s5', 'u5', 'bob', 'toor.letoh', '10.0.0.2', '2024-05-01 10:20:00', '2024-05-01 12:20:00', 7200, 4000000, 20000000, 'bb-00-00-00-00-01', 'toor.letoh', 'staff', 1),
 ('s6', 'u6', 'eve', 'toor.letoh', '10.0.0.2', '2024-05-01 11:30:00', '2024-05-01 13:10:00', 6000, 2500000, 6000000, 'bb-00-00-00-00-02', 'toor.letoh.yddol', 'staff', 1),
 ('s7', 'u7', 'cam', 'toor.letoh', '10.0.0.3', '2024-05-01 10:40:00', '2024-05-01 13:50:00', 11400, 800000, 400000, 'cc-00-00-00-00-01', 'toor.letoh', 'devices', 2);
INSERT INTO radstat (username, userdomain, create_date, user_update_date, dev_type, dev_os, dev_browser, dev_vendor,
    portal_lang, auth_type, apdomain, ssidtype, category, nasipaddress) VALUES
 ('ann', 'toor.letoh', '2024-04-20 09:00:00', '2024-05-01 10:10:00', 0, 'Android', 'Chrome', 'Samsung', 'ru', 0, 'toor.letoh', 0, 'hotspot', '10.0.0.1'),
 ('kim', 'toor.letoh', '2024-05-01 11:05:00', '2024-05-01 11:05:00', 1, 'iOS', 'Safari', 'Apple', 'en', 1, 'toor.letoh.yddol', 0, 'hotspot', '10.0.0.1'),
 ('lea', 'toor.letoh', '2024-05-01 12:15:00', '2024-05-01 12:15:00', 2, 'Windows', 'Firefox', 'Lenovo', 'ru', 3, 'toor.letoh.yddol', 0, 'hotspot', '10.0.0.1'),
 ('bob', 'toor.letoh', '2024-04-25 09:00:00', '2024-05-01 10:20:00', 2, 'Linux', 'Firefox', 'Dell', 'en', 0, 'toor.letoh', 1, 'enterprise', '10.0.0.2'),
 ('eve', 'toor.letoh', '2024-05-01 11:30:00', '2024-05-01 11:30:00', 0, 'Android', 'Chrome', 'Xiaomi', 'ru', 0, 'toor.letoh.yddol', 1, 'enterprise', '10.0.0.2');
