package com.ralvira.session;

import org.springframework.jdbc.core.JdbcTemplate;

/** The sessions table, for tests that run without the session server, which creates it. */
public class SessionsTable {

    public static void create(JdbcTemplate sessions) {
        sessions.execute("create table if not exists sessions(id varchar(64) primary key, user_id bigint,"
                + " user_name varchar(255), creation_time timestamp, accessed_time timestamp, module varchar(255), data blob)");
    }
}
