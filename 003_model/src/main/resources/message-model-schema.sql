-- Tables of the message platform's data layer (MariaDB). Every statement can run again on a
-- database that already holds them; message-model-beans.xml runs this file on start.

CREATE TABLE IF NOT EXISTS application_info (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128) NOT NULL,
  token VARCHAR(128) NOT NULL,
  KEY idx_application_info_token (token)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS content (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  md5 CHAR(32),
  content_type INT,
  content MEDIUMTEXT,
  KEY idx_content_md5 (md5, content_type)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS template (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  content VARCHAR(4000)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS task (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  app_id BIGINT,
  subject_id BIGINT,
  content_id BIGINT,
  status INT,
  args TEXT,
  params TEXT,
  custom_params TEXT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sub_task (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  task_id BIGINT,
  type SMALLINT,
  status INT,
  receiver TEXT,
  update_time DATETIME,
  error_msg TEXT,
  KEY idx_sub_task_task (task_id, status),
  KEY idx_sub_task_status (status)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS mail_box (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  account VARCHAR(128) NOT NULL,
  app_id BIGINT,
  subject_id BIGINT,
  content_id BIGINT,
  status VARCHAR(16),
  create_time DATETIME,
  KEY idx_mail_box_account (account, status)
) DEFAULT CHARSET = utf8mb4;
