
CREATE TABLE IF NOT EXISTS st_instance (
    objectid VARCHAR(64) NOT NULL,
    biz_objectid VARCHAR(64),
    flow_code VARCHAR(100),
    flow_version INT,
    state INT,
    instance_name VARCHAR(500),
    sequence_no VARCHAR(100),
    originator VARCHAR(64),
    cur_stepid INT,
    exceptional INT DEFAULT 0,
    parent_instanceid VARCHAR(64),
    parent_activity_code VARCHAR(100),
    parent_step_id INT,
    start_time DATETIME,
    finish_time DATETIME,
    last_active_time DATETIME,
    create_by VARCHAR(64),
    update_by VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (objectid),
    KEY idx_st_instance_biz (biz_objectid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_step (
    objectid VARCHAR(64) NOT NULL,
    stepid INT,
    nodeid VARCHAR(100),
    instanceid VARCHAR(64),
    biz_objectid VARCHAR(64),
    state INT,
    approval INT,
    activity_code VARCHAR(100),
    activity_name VARCHAR(255),
    finish_time DATETIME,
    create_by VARCHAR(64),
    create_time DATETIME,
    update_by VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (objectid),
    KEY idx_st_step_instance (instanceid, stepid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_taskitem (
    objectid VARCHAR(64) NOT NULL,
    instanceid VARCHAR(64),
    biz_objectid VARCHAR(64),
    flow_code VARCHAR(100),
    flow_version INT,
    stepid INT,
    activity_code VARCHAR(100),
    activity_name VARCHAR(255),
    item_type VARCHAR(8),
    form_code VARCHAR(100),
    originator VARCHAR(64),
    participant VARCHAR(64),
    finisher VARCHAR(64),
    delegent VARCHAR(64),
    forwarder VARCHAR(64),
    state INT,
    auto_pass INT DEFAULT 0,
    source_task_id VARCHAR(64),
    receive_time DATETIME,
    start_time DATETIME,
    finish_time DATETIME,
    create_by VARCHAR(64),
    create_time DATETIME,
    update_by VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (objectid),
    KEY idx_st_taskitem_instance (instanceid, stepid),
    KEY idx_st_taskitem_biz (biz_objectid),
    KEY idx_st_taskitem_source (source_task_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_comment (
    id BIGINT NOT NULL AUTO_INCREMENT,
    biz_objectid VARCHAR(64),
    instanceid VARCHAR(64),
    task_item_id VARCHAR(64),
    user_code VARCHAR(64),
    comment TEXT,
    flag INT,
    create_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_st_comment_instance (instanceid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_logs (
    id BIGINT NOT NULL AUTO_INCREMENT,
    type VARCHAR(255),
    user_code VARCHAR(64),
    ip VARCHAR(64),
    platform VARCHAR(100),
    instance_id VARCHAR(64),
    task_id VARCHAR(64),
    task_name VARCHAR(255),
    create_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_st_logs_instance (instance_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_task_agent (
    id BIGINT NOT NULL AUTO_INCREMENT,
    user_code VARCHAR(64),
    agent_user_code VARCHAR(64),
    agent_begin_time DATETIME,
    agent_end_time DATETIME,
    flow_code_include TEXT,
    create_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_st_task_agent_user (user_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_add_participant (
    id BIGINT NOT NULL AUTO_INCREMENT,
    instance_id VARCHAR(64),
    activity_code VARCHAR(100),
    user_code VARCHAR(64),
    PRIMARY KEY (id),
    KEY idx_st_add_participant (instance_id, activity_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_flow_exceptional (
    id BIGINT NOT NULL AUTO_INCREMENT,
    instance_id VARCHAR(64),
    node_id VARCHAR(100),
    event_name VARCHAR(255),
    message TEXT,
    detail LONGTEXT,
    state VARCHAR(8) DEFAULT '0',
    create_by VARCHAR(64),
    create_time DATETIME,
    update_by VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_st_flow_exceptional_instance (instance_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_flow_template (
    id INT NOT NULL AUTO_INCREMENT,
    flow_code VARCHAR(100) NOT NULL,
    version INT,
    content LONGTEXT,
    main_content TEXT,
    published VARCHAR(8),
    create_by VARCHAR(64),
    create_time DATETIME,
    update_by VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_st_flow_template_code (flow_code, version)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_form_template (
    id INT NOT NULL AUTO_INCREMENT,
    flow_code VARCHAR(100) NOT NULL,
    type VARCHAR(20) NOT NULL DEFAULT '',
    content LONGTEXT,
    create_by VARCHAR(64),
    create_time DATETIME,
    update_by VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (id),
    UNIQUE KEY uk_st_form_template (flow_code, type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_form_template_history (
    id BIGINT NOT NULL AUTO_INCREMENT,
    flow_code VARCHAR(100) NOT NULL,
    type VARCHAR(20),
    version INT,
    content LONGTEXT,
    create_by VARCHAR(64),
    create_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_st_form_template_history (flow_code, type, version)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_script (
    objectid VARCHAR(64) NOT NULL,
    flow_code VARCHAR(100) NOT NULL,
    `key` VARCHAR(100),
    content LONGTEXT,
    create_by VARCHAR(64),
    create_time DATETIME,
    update_by VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (objectid),
    UNIQUE KEY uk_st_script (flow_code, `key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_script_history (
    objectid VARCHAR(64) NOT NULL,
    flow_code VARCHAR(100) NOT NULL,
    `key` VARCHAR(100),
    content LONGTEXT,
    version INT,
    create_by VARCHAR(64),
    create_time DATETIME,
    update_by VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (objectid),
    KEY idx_st_script_history (flow_code, `key`, version)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_data_template (
    id INT NOT NULL AUTO_INCREMENT,
    flow_code VARCHAR(100) NOT NULL,
    table_name VARCHAR(100),
    content LONGTEXT,
    create_by VARCHAR(64),
    create_time DATETIME,
    update_by VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (id),
    UNIQUE KEY uk_st_data_template (flow_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_flow_menu (
    id INT NOT NULL AUTO_INCREMENT,
    parent_id VARCHAR(64),
    fjm VARCHAR(100),
    menu_type VARCHAR(20),
    flow_code VARCHAR(100),
    flow_name VARCHAR(255),
    flow_name_prefix VARCHAR(100),
    flow_name_setting VARCHAR(500),
    create_by VARCHAR(64),
    create_time DATETIME,
    update_by VARCHAR(64),
    update_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_st_flow_menu_code (flow_code),
    KEY idx_st_flow_menu_fjm (fjm)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_query_main (
    id INT NOT NULL AUTO_INCREMENT,
    query_code VARCHAR(100) NOT NULL,
    query_name VARCHAR(255),
    query_sql TEXT,
    query_columns TEXT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_st_query_main (query_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_dict_main (
    id INT NOT NULL AUTO_INCREMENT,
    dict_type VARCHAR(100) NOT NULL,
    dict_name VARCHAR(255),
    source_type VARCHAR(8) DEFAULT '0',
    source_sql TEXT,
    PRIMARY KEY (id),
    UNIQUE KEY uk_st_dict_main (dict_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_dict (
    id INT NOT NULL AUTO_INCREMENT,
    dict_type VARCHAR(100) NOT NULL,
    label VARCHAR(255),
    `value` VARCHAR(255),
    sort_id INT,
    PRIMARY KEY (id),
    KEY idx_st_dict_type (dict_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_field_trace (
    id BIGINT NOT NULL AUTO_INCREMENT,
    biz_objectid VARCHAR(64),
    field_code VARCHAR(100),
    old_value TEXT,
    new_value TEXT,
    create_by VARCHAR(64),
    create_time DATETIME,
    PRIMARY KEY (id),
    KEY idx_st_field_trace_biz (biz_objectid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_sequence_code (
    flow_code VARCHAR(100) NOT NULL,
    cur_code INT,
    PRIMARY KEY (flow_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_dept (
    dept_id VARCHAR(64) NOT NULL,
    dept_code VARCHAR(64) NOT NULL,
    dept_name VARCHAR(255) NOT NULL,
    fjm VARCHAR(255) NOT NULL,
    sort INT,
    dept_manager VARCHAR(64),
    PRIMARY KEY (dept_id),
    UNIQUE KEY uk_st_dept_code (dept_code),
    UNIQUE KEY uk_st_dept_fjm (fjm)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_user (
    user_id VARCHAR(64) NOT NULL,
    user_code VARCHAR(64) NOT NULL,
    user_name VARCHAR(255) NOT NULL,
    dept_id VARCHAR(64),
    sort_id INT,
    image_url VARCHAR(500),
    PRIMARY KEY (user_id),
    UNIQUE KEY uk_st_user_code (user_code),
    KEY idx_st_user_dept (dept_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

ALTER TABLE st_user ADD COLUMN IF NOT EXISTS image_url VARCHAR(500);

CREATE TABLE IF NOT EXISTS st_post (
    post_code VARCHAR(64) NOT NULL,
    post_name VARCHAR(255) NOT NULL,
    post_dept VARCHAR(64) NOT NULL,
    PRIMARY KEY (post_code),
    KEY idx_st_post_dept (post_dept)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_user_post (
    user_code VARCHAR(64) NOT NULL,
    post_code VARCHAR(64) NOT NULL,
    PRIMARY KEY (user_code, post_code),
    KEY idx_st_user_post_post (post_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_admit (
    id BIGINT NOT NULL AUTO_INCREMENT,
    flow_code VARCHAR(100) NOT NULL,
    admit_type VARCHAR(8) NOT NULL,
    content_type VARCHAR(8) NOT NULL,
    content_code VARCHAR(64) NOT NULL,
    PRIMARY KEY (id),
    KEY idx_st_admit_flow (flow_code, admit_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_event_additive (
    id INT NOT NULL AUTO_INCREMENT,
    flow_code VARCHAR(100),
    event_name VARCHAR(255),
    url VARCHAR(1000),
    PRIMARY KEY (id),
    KEY idx_st_event_additive_flow (flow_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS st_sequence (
    id INT NOT NULL AUTO_INCREMENT,
    code_begin INT NOT NULL,
    code_length INT NOT NULL,
    data_format VARCHAR(32) NOT NULL,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

INSERT IGNORE INTO st_sequence (id, code_begin, code_length, data_format) VALUES (1, 1, 4, 'yyyyMMdd');
