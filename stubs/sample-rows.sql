-- Resets the sample installation's rows and its read-only role's md5-stored password.
-- psql variable uem_url: the url of the UEM stand-in.
SET password_encryption = 'md5';
ALTER ROLE sdpreader PASSWORD 'reader2026';

TRUNCATE ServerStatus, ServiceActionConfig, ServiceAction, Services, CustomTrustStore, CentralDataInfo;

-- 3: none of the statuses that stop the FIPS run
INSERT INTO ServerStatus (STATUS) VALUES (3);

INSERT INTO Services (SERVICEID, SERVICENAME) VALUES (1, 'UEM Products');
INSERT INTO ServiceAction (SERVICEACTIONID, SERVICEID) VALUES (1, 1);
-- accesstoken: uem-sample-access-token, encrypted with CryptoUtil
INSERT INTO ServiceActionConfig (SERVICEACTIONCONFIGID, SERVICEACTIONID, PARAM_KEY, PARAM_VALUE) VALUES
    (1, 1, 'url', :'uem_url'),
    (2, 1, 'accesstoken', 'PwWxjnm/Q6x/BNPvjuQl0d7l/JWRCx3DbOVr8GWpoYVvzsfeEh1B5SFEB/XJE3upRpJP');

INSERT INTO CustomTrustStore (TRUSTSTOREID, FILENAME, PASSWORD, HELPDESKID) VALUES
    (1, 'DCAPIChannel.keystore', 'uemchannel2026', 1);

INSERT INTO CentralDataInfo (CENTRALDATAID, IMPORTEDTIME) VALUES
    (1, (extract(epoch FROM now() - interval '10 days') * 1000)::bigint);
