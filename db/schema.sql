-- Tables of the database novachron that the web service reads and writes, in the product's own form.
-- The monthly tables bk<yyyymm> (the columns of badbooks) and ct<yyyymm> are made by db/setup.sh.
-- Safe to load again: it creates what is missing and leaves the data alone.

CREATE TABLE IF NOT EXISTS `termdef` (
  `rec_num` int(11) NOT NULL auto_increment,
  `code` int(11) default NULL,
  `termnr` char(30) default NULL,
  `door` char(3) default NULL,
  `name` char(30) default NULL,
  `termtype` char(3) default NULL,
  `interface` char(10) default NULL,
  `gueltig` char(1) default NULL,
  `cardnr` char(3) default NULL,
  `userid` char(3) default NULL,
  `port` char(10) default NULL,
  `extaccess` char(10) default NULL,
  `mc` char(5) default NULL,
  `password` char(20) default NULL,
  `l_access` char(19) default NULL,
  `l_clockid` char(20) default NULL,
  `l_userid` char(20) default NULL,
  `interval` char(5) default NULL,
  `timezone` char(5) default NULL,
  `door1` char(10) default NULL,
  `door2` char(10) default NULL,
  `door3` char(10) default NULL,
  `door4` char(10) default NULL,
  `terminfo` text default NULL,
  PRIMARY KEY  (`rec_num`),
  KEY `termnr` (`termnr`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- employees: filenr is the personnel number, cardnr the card, appid the mobile app's id
CREATE TABLE IF NOT EXISTS `persstam` (
  `rec_num` int(11) NOT NULL auto_increment,
  `filenr` char(9) default NULL,
  `name` char(60) default NULL,
  `cardnr` char(20) default NULL,
  `appid` char(40) default NULL,
  `atm` char(1) default '0',
  `injob` char(1) default 'F',
  `reception` char(1) default '0',
  `disabled` char(1) default 'F',
  PRIMARY KEY  (`rec_num`),
  KEY `filenr` (`filenr`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

CREATE TABLE IF NOT EXISTS `generaloptions` (
  `rec_num` int(11) NOT NULL auto_increment,
  `id` char(20) default NULL,
  `buffer` varchar(255) default NULL,
  PRIMARY KEY  (`rec_num`),
  UNIQUE KEY `id` (`id`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- the product's licence; none is shipped
CREATE TABLE IF NOT EXISTS `lctmp` (
  `rec_num` int(11) NOT NULL auto_increment,
  `ll` varchar(255) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- function codes (booking types, absences)
CREATE TABLE IF NOT EXISTS `mcdef` (
  `rec_num` int(11) NOT NULL auto_increment,
  `code` int(11) default NULL,
  `name` char(30) default NULL,
  `short` char(5) default NULL,
  `color` char(10) default NULL,
  `showinsoftterm` char(1) default NULL,
  `function` int(11) default NULL,
  `apgroup_id` char(5) default NULL,
  `chlog` char(1) default 'F',
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- texts of the user interface
CREATE TABLE IF NOT EXISTS `staticid` (
  `rec_num` int(11) NOT NULL auto_increment,
  `id` char(8) default NULL,
  `text` varchar(255) default NULL,
  PRIMARY KEY  (`rec_num`),
  UNIQUE KEY `id` (`id`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

INSERT IGNORE INTO `staticid` (`id`, `text`) VALUES
  ('ID000352', 'Noch nicht gebucht'),
  ('ID000444', 'Anwesend'),
  ('ID000445', 'Abwesend'),
  ('ID000753', 'Buchungsstornierung'),
  ('ID000795', 'Buchungsantrag'),
  ('ID000796', 'Abwesenheitsantrag'),
  ('ID000797', 'Stornierungsantrag');

CREATE TABLE IF NOT EXISTS `projects` (
  `rec_num` int(11) NOT NULL auto_increment,
  `code` char(20) default NULL,
  `name` char(60) default NULL,
  `produktiv` char(1) default NULL,
  `active` char(1) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

CREATE TABLE IF NOT EXISTS `works` (
  `rec_num` int(11) NOT NULL auto_increment,
  `code` char(20) default NULL,
  `name` char(60) default NULL,
  `produktiv` char(1) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

CREATE TABLE IF NOT EXISTS `cost` (
  `rec_num` int(11) NOT NULL auto_increment,
  `code` char(20) default NULL,
  `name` char(60) default NULL,
  `produktiv` char(1) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- clockings that can't be booked; the monthly clocking tables bk<yyyymm> have the same columns
CREATE TABLE IF NOT EXISTS `badbooks` (
  `rec_num` int(11) NOT NULL auto_increment,
  `persid` char(20) default NULL,
  `id` int(11) default NULL,
  `date` char(8) default NULL,
  `time` int(11) default NULL,
  `orgtime` int(11) default NULL,
  `sec` int(11) default NULL,
  `gstn` int(11) default NULL,
  `mc` int(11) default NULL,
  `geolong` char(20) default NULL,
  `geolat` char(20) default NULL,
  `cost` char(10) default NULL,
  `work` char(10) default NULL,
  `project` char(10) default NULL,
  `errorcode` char(3) default NULL,
  `mobilets` int(11) default NULL,
  PRIMARY KEY  (`rec_num`),
  KEY `searchstring` (`persid`,`date`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- terminal clockings waiting for the product's import
CREATE TABLE IF NOT EXISTS `clockings` (
  `rec_num` int(11) NOT NULL auto_increment,
  `clockstr` varchar(255) default NULL,
  `imported` char(1) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- days to be calculated by the product's calculation service, which answers in returnmsg and message
CREATE TABLE IF NOT EXISTS `calcta` (
  `rec_num` int(11) NOT NULL auto_increment,
  `persid` char(9) default NULL,
  `date` char(8) default NULL,
  `todate` char(8) default NULL,
  `reqid` char(11) default NULL,
  `returnmsg` int(11) default 0,
  `message` varchar(255) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- offline or late clockings
CREATE TABLE IF NOT EXISTS `oclocks` (
  `rec_num` int(11) NOT NULL auto_increment,
  `msgtype` char(2) default NULL,
  `tblname` char(20) default NULL,
  `recordid` char(11) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- user data sent by terminals
CREATE TABLE IF NOT EXISTS `ndsuserd` (
  `rec_num` int(11) NOT NULL auto_increment,
  `userid` char(20) default NULL,
  `line1` varchar(255) default NULL,
  `imported` char(1) default NULL,
  `received` char(19) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- fingerprint templates sent by terminals: enroll<finger><part>
CREATE TABLE IF NOT EXISTS `enrollsud` (
  `rec_num` int(11) NOT NULL auto_increment,
  `id` char(20) default NULL,
  `enroll00` varchar(254) default NULL, `enroll01` varchar(254) default NULL, `enroll02` varchar(254) default NULL, `enroll03` varchar(254) default NULL, `enroll04` varchar(254) default NULL, `enroll05` varchar(254) default NULL, `enroll06` varchar(254) default NULL,
  `enroll10` varchar(254) default NULL, `enroll11` varchar(254) default NULL, `enroll12` varchar(254) default NULL, `enroll13` varchar(254) default NULL, `enroll14` varchar(254) default NULL, `enroll15` varchar(254) default NULL, `enroll16` varchar(254) default NULL,
  `enroll20` varchar(254) default NULL, `enroll21` varchar(254) default NULL, `enroll22` varchar(254) default NULL, `enroll23` varchar(254) default NULL, `enroll24` varchar(254) default NULL, `enroll25` varchar(254) default NULL, `enroll26` varchar(254) default NULL,
  `enroll30` varchar(254) default NULL, `enroll31` varchar(254) default NULL, `enroll32` varchar(254) default NULL, `enroll33` varchar(254) default NULL, `enroll34` varchar(254) default NULL, `enroll35` varchar(254) default NULL, `enroll36` varchar(254) default NULL,
  `enroll40` varchar(254) default NULL, `enroll41` varchar(254) default NULL, `enroll42` varchar(254) default NULL, `enroll43` varchar(254) default NULL, `enroll44` varchar(254) default NULL, `enroll45` varchar(254) default NULL, `enroll46` varchar(254) default NULL,
  `enroll50` varchar(254) default NULL, `enroll51` varchar(254) default NULL, `enroll52` varchar(254) default NULL, `enroll53` varchar(254) default NULL, `enroll54` varchar(254) default NULL, `enroll55` varchar(254) default NULL, `enroll56` varchar(254) default NULL,
  `enroll60` varchar(254) default NULL, `enroll61` varchar(254) default NULL, `enroll62` varchar(254) default NULL, `enroll63` varchar(254) default NULL, `enroll64` varchar(254) default NULL, `enroll65` varchar(254) default NULL, `enroll66` varchar(254) default NULL,
  `enroll70` varchar(254) default NULL, `enroll71` varchar(254) default NULL, `enroll72` varchar(254) default NULL, `enroll73` varchar(254) default NULL, `enroll74` varchar(254) default NULL, `enroll75` varchar(254) default NULL, `enroll76` varchar(254) default NULL,
  `enroll80` varchar(254) default NULL, `enroll81` varchar(254) default NULL, `enroll82` varchar(254) default NULL, `enroll83` varchar(254) default NULL, `enroll84` varchar(254) default NULL, `enroll85` varchar(254) default NULL, `enroll86` varchar(254) default NULL,
  `enroll90` varchar(254) default NULL, `enroll91` varchar(254) default NULL, `enroll92` varchar(254) default NULL, `enroll93` varchar(254) default NULL, `enroll94` varchar(254) default NULL, `enroll95` varchar(254) default NULL, `enroll96` varchar(254) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- commands for terminals: command1 to command20 joined give C:<id>:<command>
CREATE TABLE IF NOT EXISTS `commandq` (
  `rec_num` int(11) NOT NULL auto_increment,
  `sn` char(30) default NULL,
  `jobid` char(11) default NULL,
  `command1` varchar(255) NOT NULL default '', `command2` varchar(255) NOT NULL default '', `command3` varchar(255) NOT NULL default '', `command4` varchar(255) NOT NULL default '', `command5` varchar(255) NOT NULL default '',
  `command6` varchar(255) NOT NULL default '', `command7` varchar(255) NOT NULL default '', `command8` varchar(255) NOT NULL default '', `command9` varchar(255) NOT NULL default '', `command10` varchar(255) NOT NULL default '',
  `command11` varchar(255) NOT NULL default '', `command12` varchar(255) NOT NULL default '', `command13` varchar(255) NOT NULL default '', `command14` varchar(255) NOT NULL default '', `command15` varchar(255) NOT NULL default '',
  `command16` varchar(255) NOT NULL default '', `command17` varchar(255) NOT NULL default '', `command18` varchar(255) NOT NULL default '', `command19` varchar(255) NOT NULL default '', `command20` varchar(255) NOT NULL default '',
  `executed` char(1) default 'F',
  `exec_ts` char(19) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- field lengths of the job string that terminals send: project, work, cost centre
CREATE TABLE IF NOT EXISTS `scrdecod` (
  `rec_num` int(11) NOT NULL auto_increment,
  `lentask` char(3) default NULL,
  `lenwork` char(3) default NULL,
  `lencost` char(3) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

CREATE TABLE IF NOT EXISTS `vacation` (
  `rec_num` int(11) NOT NULL auto_increment,
  `persid` char(9) default NULL,
  `year` char(4) default NULL,
  `r_left` char(10) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;

-- groups of employees: instance 0 a member, above 0 one who sees the members
CREATE TABLE IF NOT EXISTS `adgroup_employee` (
  `rec_num` int(11) NOT NULL auto_increment,
  `adgroup_id` char(5) default NULL,
  `persid` char(9) default NULL,
  `instance` int(11) default NULL,
  PRIMARY KEY  (`rec_num`)
) ENGINE=MyISAM DEFAULT CHARSET=latin1;
