-- MAC authorization entries (issue 19): the user a device logs in as, until when (ISO zoned date-time),
-- and how long after its last activity its services stay open (seconds).
ALTER TABLE macs ADD COLUMN user_name    VARCHAR(255) NULL;
ALTER TABLE macs ADD COLUMN expires      VARCHAR(64)  NULL;
ALTER TABLE macs ADD COLUMN open_timeout BIGINT       NULL;
