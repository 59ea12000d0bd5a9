/*
 * Publishes a PostgreSQL DataSource under a JNDI name once per class, then checks that Conexion
 * looks it up by name, reports pool mode with autocommit off, and records a module and action on
 * the session.
 */
package com.miroren.conexion;

import static org.junit.Assert.*;

import java.sql.ResultSet;

import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Pruebas de la conexion por DataSource JNDI, como la da un servidor de
 * aplicaciones (aqui simple-jndi, ver src/test/resources/jndi.properties).
 */
public class DataSourceTest {

    @BeforeClass
    public static void publicarDataSource() throws Exception {
        PGSimpleDataSource ds = new PGSimpleDataSource();
        ds.setServerNames(new String[] {"localhost"});
        ds.setDatabaseName("backend");
        ds.setUser("backend");
        ds.setPassword("backend");
        InitialContext contexto = new InitialContext();
        // rebind replaces any earlier binding, so the setup can run again in the same JVM.
        contexto.rebind("jdbc/backend", ds);
    }

    @Test
    public void conectaPorDataSource() throws Exception {
        Conexion conexion = new Conexion("jdbc/backend");
        assertTrue(conexion.isPool());
        assertFalse(conexion.getConnection().getAutoCommit());
        ConexionTest.responde(conexion);

        // An unbound name is reported through isConectado and getERROR instead of an exception.
        Conexion mal = new Conexion("jdbc/noexiste");
        assertFalse(mal.isConectado());
        assertNotNull(mal.getERROR());
    }

    @Test
    public void registraModuloYAccion() throws Exception {
        Conexion conexion = new Conexion("jdbc/backend", "modulo-prueba", "accion-prueba");
        // current_setting raises an error for an unset custom parameter, so this query fails
        // unless the constructor set the action.
        ResultSet rs = conexion.getConnection().createStatement().executeQuery(
                "select current_setting('application_name'), current_setting('dbms_application_info.action')");
        rs.next();
        assertEquals("modulo-prueba", rs.getString(1));
        assertEquals("accion-prueba", rs.getString(2));
        conexion.close();
    }
}
