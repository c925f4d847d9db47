/*
 * Runs one DDL statement, given through setDdl, on the inherited JdbcTemplate; a data source must
 * be set before createTable.
 */
package com.ralvira.session.remote.service;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class H2DataBaseManager extends JdbcDaoSupport {

    private String ddl = "";

    public void createTable() {
        getJdbcTemplate().execute(ddl);
    }

    public void setDdl(String ddl) {
        this.ddl = ddl;
    }
}
