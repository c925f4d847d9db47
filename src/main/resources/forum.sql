-- The forum tables and columns that UserManager, RpcUserManager and RpcMsgManager use.
CREATE TABLE IF NOT EXISTS UserInfo (
  id INT PRIMARY KEY,
  online INT NOT NULL DEFAULT 0,
  online_time INT NOT NULL DEFAULT 0,
  login_time DATETIME NULL,
  credits INT NOT NULL DEFAULT 0,
  silver INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ForumUserPromoteInfo (
  UserID INT NOT NULL,
  PromoteFrom VARCHAR(32),
  PromoteTo VARCHAR(32),
  Credits INT,
  PromoteDate DATETIME
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS UserAdminInfo (
  id INT PRIMARY KEY,
  username VARCHAR(64),
  password VARCHAR(64),
  mobile VARCHAR(32),
  randomstr VARCHAR(32),
  ztmobileid INT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS FamilyMember (
  FamilyID INT NOT NULL,
  userid INT NOT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS SameLoveUser (
  PondID INT NOT NULL,
  userid INT NOT NULL
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ForumFriends (
  userid INT NOT NULL,
  frienduserid INT NOT NULL,
  groupid INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ForumMessageStop (
  userid INT NOT NULL,
  isstopfamilymsg CHAR(1) DEFAULT '0',
  isstopsamelovemsg CHAR(1) DEFAULT '0'
) DEFAULT CHARSET=utf8mb4;

-- messages of the users below 200000 (RpcMsgManager.getMsgTable)
CREATE TABLE IF NOT EXISTS ForumMessage0 (
  receiveuserid INT NOT NULL,
  isread INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;
