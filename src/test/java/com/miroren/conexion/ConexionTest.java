/*
 * Runs Conexion against live local databases: PostgreSQL and MariaDB at their default ports with
 * user, password and database all backend, plus an Oracle address where nothing listens. Every way
 * of building a Conexion is exercised (properties file, URL, Properties, DatosConexion, positional
 * arguments, an existing Connection), and each working one is checked by responde. Failures are
 * expected as state rather than exceptions: isConectado turns false and getERROR holds a message.
 * The remaining tests check commit and rollback visibility through a second session and that every
 * close method tolerates repeated and null input.
 */
package com.miroren.conexion;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

import org.junit.Test;

/**
 * Pruebas de Conexion contra las bases que prepara scripts/bases.sh.
 */
public class ConexionTest {

    private static Properties postgres() {
        Properties propiedades = new Properties();
        propiedades.setProperty("BASE_DATO", "POSTGRES");
        propiedades.setProperty("USUARIO", "backend");
        propiedades.setProperty("CLAVE", "backend");
        // The value is padded with spaces, so every test built on these properties also requires
        // that the padded balanceo still connects.
        propiedades.setProperty("BALANCEO", " 0 ");
        propiedades.setProperty("DIR_IP", "localhost");
        propiedades.setProperty("PUERTO_BASE", "5432");
        propiedades.setProperty("SID_BASE", "backend");
        return propiedades;
    }

    /**
     * Shared with DataSourceTest; the connection error is the assertion message, so a failed
     * connect shows why, and the Conexion is closed once select 1 returns 1.
     */
    static void responde(Conexion conexion) throws Exception {
        assertTrue(conexion.getERROR(), conexion.isConectado());
        ResultSet rs = conexion.getConnection().createStatement().executeQuery("select 1");
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        conexion.close();
    }

    @Test
    public void conectaDesdeArchivoYUrlDePropiedades() throws Exception {
        // The properties are stored to a temporary file so mode 1 can read it by path and mode 2
        // by its file: URL.
        File archivo = File.createTempFile("conexion", ".properties");
        archivo.deleteOnExit();
        FileOutputStream os = new FileOutputStream(archivo);
        postgres().store(os, null);
        os.close();

        responde(new Conexion(1, archivo.getPath()));
        responde(new Conexion(2, archivo.toURI().toURL().toString()));

        // A string with no URL scheme makes mode 2 fail without throwing.
        Conexion mal = new Conexion(2, "sin protocolo");
        assertFalse(mal.isConectado());
        assertNotNull(mal.getERROR());
    }

    @Test
    public void conectaConAjustesEnCodigo() throws Exception {
        responde(new Conexion(postgres()));

        DatosConexion datos = new DatosConexion();
        datos.setDriver("POSTGRES");
        datos.setBase_dato("POSTGRES");
        datos.setUsuario("backend");
        datos.setClave("backend");
        datos.setBalanceo("0");
        datos.setDir_ip("localhost");
        datos.setPuerto("5432");
        datos.setSid("backend");
        responde(new Conexion(datos));

        // Positional arguments mirror the DatosConexion setters above, with port and sid last.
        responde(new Conexion("POSTGRES", "backend", "backend", "0", "POSTGRES", "localhost", null, "5432", "backend"));

        // Same arguments with a wrong password: the constructor must not throw, and its error must
        // mention the user name.
        Conexion mal = new Conexion("POSTGRES", "backend", "otra", "0", "POSTGRES", "localhost", null, "5432", "backend");
        assertFalse(mal.isConectado());
        assertTrue(mal.getERROR(), mal.getERROR().contains("backend"));

        // Only the error text is checked here, and it must equal the Sybase driver class name
        // exactly.
        Conexion sybase = new Conexion("SYBASE", "backend", "backend", "0", "SYBASE", "Tds:localhost:5000/backend", null, null, null);
        assertEquals("com.sybase.jdbc4.jdbc.SybDriver", sybase.getERROR());
    }

    @Test
    public void conectaAMariaDB() throws Exception {
        // Port and sid are null because host, port, database and driver options all travel in the
        // address argument.
        responde(new Conexion("MYSQL", "backend", "backend", "0", "MYSQL", "localhost:3306/backend?useSSL=false", null, null, null));
    }

    @Test
    public void armaLaUrlDeOracleSegunBalanceo() throws Exception {
        // Binding port 0 picks a free port and closing it leaves nothing listening there, so each
        // Oracle connect fails, yet the URL it printed can still be compared.
        ServerSocket socket = new ServerSocket(0);
        String p = String.valueOf(socket.getLocalPort());
        socket.close();
        // Balanceo 1 yields a LOAD_BALANCE description with two addresses, 2 an SDU description
        // ending in a space, and 0 the short host:port:sid form.
        String[][] casos = {
            {"1", "jdbc:oracle:thin:@(DESCRIPTION =(LOAD_BALANCE=on)(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=" + p + "))"
                + "(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=" + p + "))(CONNECT_DATA=(SERVICE_NAME=XE)))"},
            {"2", "jdbc:oracle:thin:@(DESCRIPTION =(SDU=11280)(ADDRESS=(PROTOCOL=TCP)(HOST=localhost)(PORT=" + p + "))"
                + "(CONNECT_DATA=(SERVICE_NAME=XE))) "},
            {"0", "jdbc:oracle:thin:@localhost:" + p + ":XE"}};
        // Standard output is captured per case and restored in finally so a throwing constructor
        // cannot leave it redirected; the URL must appear as a whole printed line.
        PrintStream salida = System.out;
        for (String[] caso : casos) {
            ByteArrayOutputStream impreso = new ByteArrayOutputStream();
            System.setOut(new PrintStream(impreso, true));
            Conexion conexion;
            try {
                conexion = new Conexion("ORACLE", "backend", "backend", caso[0], "ORACLE", "localhost", "localhost", p, "XE");
            } finally {
                System.setOut(salida);
            }
            assertTrue(impreso.toString(), impreso.toString().contains(caso[1] + System.lineSeparator()));
            assertFalse(conexion.isConectado());
            assertNotNull(conexion.getERROR());
        }
    }

    @Test
    public void envuelveUnaConexion() throws Exception {
        // A DriverManager connection starts in autocommit, so the assertion shows that wrapping
        // switches it off while keeping the same object.
        Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/backend", "backend", "backend");
        Conexion conexion = new Conexion(conn);
        assertFalse(conn.getAutoCommit());
        assertSame(conn, conexion.getConnection());
        conexion.close();
    }

    @Test
    public void confirmaYDeshace() throws Exception {
        Conexion conexion = new Conexion(postgres());
        // A second session sees only committed rows, which is what the counts below measure.
        Connection otra = new Conexion(postgres()).getConnection();
        conexion.getConnection().createStatement().execute("create table if not exists prueba_conexion (valor varchar(36))");
        conexion.commit();
        // A fresh UUID keeps the counts independent of rows left by earlier runs.
        String valor = UUID.randomUUID().toString();
        String contar = "select count(*) from prueba_conexion where valor = '" + valor + "'";

        PreparedStatement ps = conexion.getConnection().prepareStatement("insert into prueba_conexion values (?)");
        ps.setString(1, valor);
        conexion.executeUpdate(ps);
        conexion.rollback();
        ResultSet rs = otra.createStatement().executeQuery(contar);
        rs.next();
        assertEquals(0, rs.getInt(1));

        conexion.executeUpdate(ps);
        conexion.commit();
        rs = otra.createStatement().executeQuery(contar);
        rs.next();
        assertEquals(1, rs.getInt(1));
        // A null statement is allowed here; only the second connection and its result set are
        // closed.
        conexion.closeQuiet(otra, null, rs);

        // A deferred unique constraint lets the duplicate insert succeed and moves the violation
        // to commit, which must throw an SQLException whose message contains unico.
        conexion.getConnection().createStatement().execute(
                "create temp table unico (valor int unique deferrable initially deferred); insert into unico values (1), (1)");
        try {
            conexion.commit();
            fail("commit sin error");
        } catch (SQLException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("unico"));
        }
        conexion.close();
    }

    @Test
    public void cierraSinErrores() throws Exception {
        Conexion conexion = new Conexion(postgres());
        Connection conn = conexion.getConnection();
        Statement stm = conn.createStatement();
        ResultSet rs = stm.executeQuery("select 1");
        conexion.closeQuiet(conn, stm, rs);
        // All three are closed; repeating the call on closed objects or passing all nulls must not
        // throw.
        assertTrue(rs.isClosed() && stm.isClosed() && conn.isClosed());
        conexion.closeQuiet(conn, stm, rs);
        conexion.closeQuiet(null, null, null);

        conexion = new Conexion(postgres());
        conexion.close();
        assertTrue(conexion.getConnection().isClosed());
        // Closing twice, and closing a Conexion that never connected, must also be silent; the
        // static cerrarConexion below is held to the same rules.
        conexion.close();
        new Conexion(2, "sin protocolo").close();

        conn = new Conexion(postgres()).getConnection();
        Conexion.cerrarConexion(conn);
        assertTrue(conn.isClosed());
        Conexion.cerrarConexion(conn);
        Conexion.cerrarConexion(null);
    }
}
