#!/usr/bin/env bash
# Prepares the MariaDB database novachron of the web service on this machine: installs Debian's
# mariadb-server where it is missing, starts it, creates the database and its user novachron,
# loads db/schema.sql and makes the monthly tables of this month and the last. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    service mariadb start >/dev/null
fi

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS novachron;
CREATE USER IF NOT EXISTS 'novachron'@'localhost' IDENTIFIED BY 'novachron';
CREATE USER IF NOT EXISTS 'novachron'@'127.0.0.1' IDENTIFIED BY 'novachron';
GRANT ALL ON novachron.* TO 'novachron'@'localhost';
GRANT ALL ON novachron.* TO 'novachron'@'127.0.0.1';
SQL
mariadb novachron < schema.sql

# clockings go to bk<yyyymm>, the calculated days are read from ct<yyyymm> (as CorrRequest makes it)
for month in "$(date +%Y%m)" "$(date -d "$(date +%Y-%m-01) -1 day" +%Y%m)"; do
    sed "s/MONTH/$month/g" <<'SQL' | mariadb novachron
CREATE TABLE IF NOT EXISTS `bkMONTH` LIKE `badbooks`;
CREATE TABLE IF NOT EXISTS `ctMONTH` (`rec_num` int(11) NOT NULL auto_increment,`cardnr` char(9) default NULL,`datum` char(8) default NULL,`cost` char(7) default NULL,`project` char(10) default NULL,`ist` int(11) default NULL,`soll` int(11) default NULL,`dsaldo` int(11) default NULL,`saldo` int(11) default NULL,`mc` int(11) default NULL,`mcex` char(15) default NULL,`absent` int(11) default NULL, `cholidays` char(3) default NULL, `cillness` char(3) default NULL, `count1` char(6) default NULL,`count2` char(6) default NULL,`count3` char(6) default NULL,`count4` char(6) default NULL,`count5` char(6) default NULL,`count6` char(6) default NULL,`count7` char(6) default NULL,`count8` char(6) default NULL,`count9` char(6) default NULL,`count10` char(6) default NULL,`count11` char(6) default NULL,`count12` char(6) default NULL,`count13` char(6) default NULL,`count14` char(6) default NULL,`count15` char(6) default NULL,`count16` char(6) default NULL,`count17` char(6) default NULL,`count18` char(6) default NULL,`count19` char(6) default NULL,`count20` char(6) default NULL,`count21` char(6) default NULL,`count22` char(6) default NULL,`count23` char(6) default NULL, `count24` char(6) default NULL,`count25` char(6) default NULL,`count26` char(6) default NULL,`count27` char(6) default NULL,`count28` char(6) default NULL,`count29` char(6) default NULL,`count30` char(6) default NULL,`count31` char(6) default NULL,`count32` char(6) default NULL,`count33` char(6) default NULL,`count34` char(6) default NULL,`count35` char(6) default NULL,`count36` char(6) default NULL,`count37` char(6) default NULL,`count38` char(6) default NULL,`count39` char(6) default NULL,`count40` char(6) default NULL,`time1` char(6) default NULL,`time2` char(6) default NULL,`time3` char(6) default NULL,`time4` char(6) default NULL,`time5` char(6) default NULL,`time6` char(6) default NULL,`time7` char(6) default NULL,`time8` char(6) default NULL, `time9` char(6) default NULL,`time10` char(6) default NULL,`time11` char(6) default NULL,`time12` char(6) default NULL,`time13` char(6) default NULL, `time14` char(6) default NULL,`time15` char(6) default NULL,`time16` char(6) default NULL,`time17` char(6) default NULL,`time18` char(6) default NULL, `time19` char(6) default NULL, `time20` char(6) default NULL, `time21` char(6) default NULL, `time22` char(6) default NULL, `time23` char(6) default NULL, `time24` char(6) default NULL, `time25` char(6) default NULL, `time26` char(6) default NULL, `time27` char(6) default NULL, `time28` char(6) default NULL, `time29` char(6) default NULL, `time30` char(6) default NULL, `time31` char(6) default NULL, `time32` char(6) default NULL, `time33` char(6) default NULL, `time34` char(6) default NULL, `time35` char(6) default NULL, `time36` char(6) default NULL, `time37` char(6) default NULL, `time38` char(6) default NULL, `time39` char(6) default NULL, `time40` char(6) default NULL, `hard1` char(6) default NULL, `hard2` char(6) default NULL, `hard3` char(6) default NULL,  `hard4` char(6) default NULL, `hard5` char(6) default NULL, `hard6` char(6) default NULL, `hard7` char(6) default NULL, `hard8` char(6) default NULL, `hard9` char(6) default NULL, `hard10` char(6) default NULL, `hard11` char(6) default NULL, `hard12` char(6) default NULL, `hard13` char(6) default NULL, `hard14` char(6) default NULL, `hard15` char(6) default NULL, `hard16` char(6) default NULL, `hard17` char(6) default NULL, `hard18` char(6) default NULL, `hard19` char(6) default NULL, `hard20` char(6) default NULL, `sall` char(1) default NULL, `correction` char(1) default NULL, PRIMARY KEY  (`rec_num`), KEY `searchstring` (`cardnr`,`datum`)) ENGINE=MyISAM DEFAULT CHARSET=latin1;
SQL
done
echo "novachron ready"
