-- 数据分析服务只读取以下表, 由对话服务与推荐服务写入

CREATE TABLE IF NOT EXISTS conversations (
    session_id    VARCHAR(64) NOT NULL PRIMARY KEY,
    corp_id       VARCHAR(64) NOT NULL,
    staff_id      VARCHAR(64),
    staff_name    VARCHAR(128),
    customer_id   VARCHAR(64),
    start_time    DATETIME,
    round_count   INT DEFAULT 0,
    intent_count  INT DEFAULT 0,
    idle_duration INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS conversation_turns (
    id         BIGINT AUTO_INCREMENT PRIMARY KEY,
    session_id VARCHAR(64) NOT NULL,
    created_at DATETIME
);

CREATE TABLE IF NOT EXISTS recommendations (
    id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    corp_id      VARCHAR(64) NOT NULL,
    staff_action VARCHAR(32),
    feedback     VARCHAR(32),
    elapsed_ms   BIGINT
);

CREATE TABLE IF NOT EXISTS utterances (
    utterance_id VARCHAR(64) NOT NULL PRIMARY KEY,
    corp_id      VARCHAR(64) NOT NULL,
    title        VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS utterance_performance (
    id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    utterance_id     VARCHAR(64) NOT NULL,
    corp_id          VARCHAR(64) NOT NULL,
    show_count       INT DEFAULT 0,
    click_count      INT DEFAULT 0,
    send_count       INT DEFAULT 0,
    positive_count   INT DEFAULT 0,
    conversion_count INT DEFAULT 0,
    score            DOUBLE,
    stat_date        DATE
);

-- 给早先建成的表补上 stat_date 列
ALTER TABLE utterance_performance ADD COLUMN IF NOT EXISTS stat_date DATE;
