INSERT INTO st_dept (dept_id, dept_code, dept_name, fjm, sort, dept_manager) VALUES
('d1', 'dept_001', '总部', '000001', 1, 'boss'),
('d2', 'dept_002', '研发部', '000001000001', 2, 'mgr'),
('d3', 'dept_003', '财务部', '000001000002', 3, 'fin');
INSERT INTO st_user (user_id, user_code, user_name, dept_id, sort_id) VALUES
('1', 'admin', '管理员', 'd1', 1),
('2', 'boss', '老板', 'd1', 2),
('3', 'mgr', '经理', 'd2', 3),
('4', 'u1', '张三', 'd2', 4),
('5', 'u2', '李四', 'd2', 5),
('6', 'u3', '王五', 'd2', 6),
('7', 'fin', '财务', 'd3', 7);
INSERT INTO st_post (post_code, post_name, post_dept) VALUES
('post_lead', '组长', 'd2'),
('post_cfo', '财务总监', 'd1');
INSERT INTO st_user_post (user_code, post_code) VALUES
('u2', 'post_lead'),
('fin', 'post_cfo');
