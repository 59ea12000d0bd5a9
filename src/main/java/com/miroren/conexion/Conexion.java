/*
 * Wraps one JDBC connection with auto-commit turned off, opened in one of three ways: handed in
 * directly, looked up as a JNDI DataSource, or built by iniciar from a database key, hosts, port
 * and service name. For that last route the settings come from a properties file, a properties
 * URL, a DatosConexion or plain arguments; getNombreDriver picks the driver class and
 * getURLConexion assembles the URL from the same fields. Failures are recorded in ERROR and the
 * static ERROR_APLICACION and are not thrown. Static state shared by every instance holds the
 * locale, the query-timeout settings and a count of successful connects that decides whether salir
 * may end the program.
 */
package com.miroren.conexion;

import dao.DAOTransacciones;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.swing.JOptionPane;

public class Conexion {

    /**
     * Visible to subclasses; null after a failed DataSource lookup or a failed connect, and
     * possibly closed later, so getConnection re-checks it.
     */
    protected Connection conn = null;
    
    /**
     * Database key such as "ORACLE" or "POSTGRES"; getNombreDriver maps it to a driver class name.
     */
    private String driver = null;
    private String usuario = null;
    private String clave = null;
    /**
     * Database key read by getURLConexion; the properties-based constructors fill it from the same
     * BASE_DATO entry as driver.
     */
    private String base_dato = null;
    private String dir_ip = null;
    /**
     * Second host, used only by the "ORACLE" URL when balanceo is "1".
     */
    private String dir_ip2 = null;
    private String puerto = null;
    private String sid = null;
    /**
     * Selects the "ORACLE" URL form: "1" lists both hosts with load balancing, "2" a single-host
     * descriptor, anything else the short host:port:sid form.
     */
    private String balanceo;
    /**
     * Holds the last "ORACLE" URL built; the other database keys return their URL without storing
     * it.
     */
    private String url;

    /**
     * Set only by the DataSource constructors.
     */
    private InitialContext initCtx;
    private DataSource ds = null;

    /**
     * Applied as the JVM-wide default locale before every connect, so it affects the whole
     * process, not just this object.
     */
    private static Locale LOCALIDAD ;
    
    
    /**
     * 1 when built from a file path; salir only shows a dialog and exits in that case, and all
     * other constructors leave 0.
     */
    private int gi_tipoConexion = 0;
    /**
     * Static, so the last error from any instance is visible to all; iniciar resets it to null
     * after a successful connect.
     */
    private static String ERROR_APLICACION;
    /**
     * Both settings are static and read by executeUpdate; the timeout goes to setQueryTimeout, so
     * it is in seconds.
     */
    private static boolean UTILIZA_TIMEOUT_QRY ;
    private static int TIMEOUT_QRY ;

    public static int getTIMEOUT_QRY() {
        return TIMEOUT_QRY;
    }

    public static void setTIMEOUT_QRY(int TIMEOUT_QRY) {
        Conexion.TIMEOUT_QRY = TIMEOUT_QRY;
    }

    public static boolean isUTILIZA_TIMEOUT_QRY() {
        return UTILIZA_TIMEOUT_QRY;
    }

    public static void setUTILIZA_TIMEOUT_QRY(boolean UTILIZA_TIMEOUT_QRY) {
        Conexion.UTILIZA_TIMEOUT_QRY = UTILIZA_TIMEOUT_QRY;
    }

    public boolean isPool() {
        return pool;
    }

    public void setPool(boolean pool) {
        this.pool = pool;
    }
    
    
    /**
     * Counts successful iniciar calls across all instances; while it is still 0, salir treats a
     * failure as fatal for file-based connections.
     */
    private static int ESTADO_CONEXION = 0;
    static {
        // Defaults: locale es_ES, query timeout off, and 60 seconds when it is switched on.
        LOCALIDAD = new Locale("es", "ES");
        UTILIZA_TIMEOUT_QRY = false;
        TIMEOUT_QRY =60;
    }
    
    /**
     * Adopts a connection opened elsewhere and turns off auto-commit; conectado and pool keep
     * their false defaults, and a failure to change auto-commit is only logged.
     */
    public Conexion(Connection poConn){
        try {
        
        conn = poConn;
        conn.setAutoCommit(false);
        } catch (SQLException ex) {
            Logger.getLogger(Conexion.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println(ex.getMessage());
        }

    }

    public static String getERROR_APLICACION() {
        return ERROR_APLICACION;
    }

    public static void setERROR_APLICACION(String ERROR_APLICACION) {
        Conexion.ERROR_APLICACION = ERROR_APLICACION;
    }

    /**
     * Looks the name up through JNDI, takes one connection from the DataSource and marks the
     * object as pooled, which stops getConnection from calling iniciar.
     */
    public Conexion(String psNombreDatasource) {
        try {
            
            setInitCtx(new InitialContext());
            setDs((DataSource) initCtx.lookup(psNombreDatasource));
            Locale.setDefault(LOCALIDAD);
            conn = ds.getConnection();
            conn.setAutoCommit(false);
            conectado = true;
            pool = true;

        } catch (NamingException e) {
            // A lookup failure keeps the naming message in ERROR, while a connection failure
            // records the DataSource name instead; both leave conn null.
            ERROR = e.getMessage();
            setERROR_APLICACION(e.getMessage());
            conn = null;
            conectado = false;
            System.out.println(e.getMessage());
        } catch (SQLException e) {
            ERROR = "Error al conectarse al Datasource:" + psNombreDatasource;
            setERROR_APLICACION(e.getMessage());
            conn = null;
            conectado = false;
            System.out.println(e.getMessage());

        }
    }

    /**
     * Same steps as the DataSource constructor, then passes itself to DAOTransacciones to register
     * the module and action on the new connection.
     */
    public Conexion(String psNombreDatasource, String ps_modulo, String ps_accion) {
        try {
            
            setInitCtx(new InitialContext());
            setDs((DataSource) initCtx.lookup(psNombreDatasource));
            Locale.setDefault(LOCALIDAD);
            conn = ds.getConnection();
            conn.setAutoCommit(false);
            conectado = true;
            pool = true;

            DAOTransacciones dao = new DAOTransacciones(this);

            // An SQLException from this registration lands in the same catch as a connection
            // failure, which sets conn to null and conectado to false.
            dao.registrarModulo(ps_modulo, ps_accion);

        } catch (NamingException e) {
            ERROR = e.getMessage();
            setERROR_APLICACION(e.getMessage());
            conn = null;
            conectado = false;
            System.out.println(e.getMessage());
        } catch (SQLException e) {
            ERROR = "Error al conectarse al Datasource:" + psNombreDatasource;
            setERROR_APLICACION(e.getMessage());
            conn = null;
            conectado = false;
            System.out.println(e.getMessage());

        }
    }

    /**
     * The timeout is applied only when the static UTILIZA_TIMEOUT_QRY flag and this object's
     * reconectar flag are both true; otherwise the statement runs with whatever timeout it already
     * has, and any SQLException reaches the caller.
     */
    public void executeUpdate(PreparedStatement ps) throws SQLException {
        if (isUTILIZA_TIMEOUT_QRY() && (reconectar)) {
            ps.setQueryTimeout(getTIMEOUT_QRY());
        } 
        ps.executeUpdate();
    }
    
    

    public boolean isConectado() {
        return conectado;
    }

    public void setConectado(boolean conectado) {
        this.conectado = conectado;
    }

    public String getERROR() {
        return ERROR;
    }

    public void setERROR(String ERROR) {
        this.ERROR = ERROR;
    }

    
    /**
     * Error text for this instance only, unlike the static ERROR_APLICACION.
     */
    private String ERROR;
    private boolean pool = false;
    private boolean conectado ;
    /**
     * Must be true, together with pool being false, for getConnection to reopen a missing or
     * closed connection, and for executeUpdate to apply the query timeout.
     */
    private boolean reconectar = false;
    
    /**
     * Reads the connection fields from properties keys and connects at once; BASE_DATO feeds both
     * driver and base_dato.
     */
    public Conexion(Properties propiedades) {
        driver = propiedades.getProperty("BASE_DATO");
        usuario = propiedades.getProperty("USUARIO");
        clave = propiedades.getProperty("CLAVE");
        balanceo = propiedades.getProperty("BALANCEO").trim();
        base_dato = propiedades.getProperty("BASE_DATO");
        dir_ip = propiedades.getProperty("DIR_IP");
        dir_ip2 = propiedades.getProperty("DIR_IP2");
        puerto = propiedades.getProperty("PUERTO_BASE");
        sid = propiedades.getProperty("SID_BASE");
        iniciar();
    }

    /**
     * Copies every field except url from the holder and connects immediately.
     */
    public Conexion(DatosConexion pDatos) {
        driver = pDatos.getDriver();
        usuario = pDatos.getUsuario();
        clave = pDatos.getClave();
        balanceo = pDatos.getBalanceo();
        base_dato = pDatos.getBase_dato();
        dir_ip = pDatos.getDir_ip();
        dir_ip2 = pDatos.getDir_ip2();
        puerto = pDatos.getPuerto();
        sid = pDatos.getSid();
        iniciar();
    }
    
    
    /**
     * Constructor que crea la conexion en base a un archivo de propiedades.
     * Tipo de conexion 1: ruta del archivo de propiedades.
     * Tipo de conexion 2: url del archivo de propiedades.
     * @param piTipoConexion
     * @param psValorConexion
     */
    public Conexion(int piTipoConexion, String psValorConexion) {
        // Stored before iniciar runs so that salir can tell a file-based connection apart from the
        // others.
        gi_tipoConexion = piTipoConexion;
        Properties propiedades = new Properties();
        if(piTipoConexion==1){
            try {
                // A missing or unreadable file ends the program before any loading is tried.
                if(!existeFichero(psValorConexion)){
                    JOptionPane.showMessageDialog(null, "Archivo Properties no existe", "CONEXION", JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
                
                InputStream is = new FileInputStream(psValorConexion);

                propiedades.load(is);
                is.close();

                driver = propiedades.getProperty("BASE_DATO");
                usuario = propiedades.getProperty("USUARIO");
                clave = propiedades.getProperty("CLAVE");
                balanceo = propiedades.getProperty("BALANCEO").trim();
                base_dato = propiedades.getProperty("BASE_DATO");
                dir_ip = propiedades.getProperty("DIR_IP");
                dir_ip2 = propiedades.getProperty("DIR_IP2");
                puerto = propiedades.getProperty("PUERTO_BASE");
                sid = propiedades.getProperty("SID_BASE");
                iniciar();
            } catch (IOException ex) {
                System.out.println(ex.getMessage());
            }
        }else if(piTipoConexion==2){
            URL urlProperties = null;
            try {
                urlProperties = new URL(psValorConexion);
                propiedades.load(urlProperties.openStream());
                
                driver = propiedades.getProperty("BASE_DATO");
                usuario = propiedades.getProperty("USUARIO");
                clave = propiedades.getProperty("CLAVE");
                balanceo = propiedades.getProperty("BALANCEO").trim();
                base_dato = propiedades.getProperty("BASE_DATO");
                dir_ip = propiedades.getProperty("DIR_IP");
                dir_ip2 = propiedades.getProperty("DIR_IP2");
                puerto = propiedades.getProperty("PUERTO_BASE");
                sid = propiedades.getProperty("SID_BASE");
                iniciar();
                
            } catch (MalformedURLException ex) {
                conectado = false;
                ERROR = ex.getMessage();
                System.out.println(ex.getMessage());
            }  catch (IOException ex) {
                conectado = false;
                ERROR = ex.getMessage();
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * Takes every field directly and connects at once; failures are reported through isConectado
     * and getERROR.
     */
    public Conexion(String psDriver,
            String psUsuario,
            String psClave,
            String psBalanceo,
            String psBaseDatos,
            String psIP,
            String psIP2,
            String psPuerto,
            String psSid) {

        driver = psDriver;
        usuario = psUsuario;
        clave = psClave;
        balanceo = psBalanceo;
        base_dato = psBaseDatos;
        dir_ip = psIP;
        dir_ip2 = psIP2;
        puerto = psPuerto;
        sid = psSid;
        iniciar();


    }

    private void setDs(DataSource ds) {
        this.ds = ds;
    }

    private void setInitCtx(InitialContext initCtx) {
        this.initCtx = initCtx;
    }

    /**
     * Loads the driver for the database key, builds the URL and opens the connection with usuario
     * and clave under a 30-second login limit. Every failure is caught: it sets ERROR, prints the
     * message, calls salir and leaves conectado false, so callers must check isConectado or
     * getERROR. An unknown key makes getNombreDriver return null, and Class.forName then throws a
     * NullPointerException that the last catch handles.
     */
    public final void iniciar() {
        
        try {
            
            Class.forName(getNombreDriver(driver));
            Locale.setDefault(LOCALIDAD);
            String tmp_url = getURLConexion();
            // Establece el tiempo maximo de espera por una conexion de 30 seg.
            
            DriverManager.setLoginTimeout(30);
            
            System.out.println(tmp_url);
            conn = DriverManager.getConnection(tmp_url, usuario, clave);
            
            conn.setAutoCommit(false);
            
            // Success clears the shared error and bumps the static counter, so from then on a
            // failure no longer ends the program in salir.
            ERROR_APLICACION = null;
            ESTADO_CONEXION++;
            conectado = true;
            
        } catch (java.lang.ClassNotFoundException ex) {
            
            ERROR = ex.getMessage();
            System.err.println(ex.getMessage());
            salir(ex.getMessage());
            conectado = false;            
        } catch (SQLException ex) {
            ERROR = ex.getMessage();
            ERROR_APLICACION = ex.getMessage();
            System.err.println("SQLException: " + ex.getMessage());
            // The dialog text is the vendor error code, a dash and the message.
            salir(ex.getErrorCode() + "-" + ex.getMessage());
            conectado = false;            
        }catch(Exception ex){
            ERROR = ex.getMessage();
            System.err.println("ex: " + ex.getMessage());
            ERROR_APLICACION = ex.getMessage();
            salir("Error al conectarse a la aplicación "+ ex.getMessage());
            conectado = false;            
        }
    }

    /**
     * Shows the message and ends the JVM with status 0 only while no connection has yet succeeded
     * in this process and this object was built from a file path; otherwise it does nothing and
     * the caller carries on.
     */
    private void salir(String ps_mensaje) {
        if (ESTADO_CONEXION == 0) {
            if(gi_tipoConexion==1){
                JOptionPane.showMessageDialog(null, ps_mensaje, "ERROR DE CONEXIÓN", JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }
        }
    }

    /**
     * Maps a database key to its driver class name by exact, case-sensitive match; any other key
     * returns null, and a null key throws NullPointerException.
     */
    private String getNombreDriver(String _base) {

        if (_base.equals("ORACLE")) {
            return "oracle.jdbc.driver.OracleDriver";
        } else {
            if (_base.equals("POSTGRES")) {
                return "org.postgresql.Driver";
            } else {
                if (_base.equals("MYSQL")) {
                    return "org.gjt.mm.mysql.Driver";
                } else {
                    if (_base.equals("ODBC")) {
                        return "sun.jdbc.odbc.JdbcOdbcDriver";
                    } else if (_base.equals("SYBASE")) {
                        return "com.sybase.jdbc4.jdbc.SybDriver";
                    }

                }

            }
        }

        return null;

    }

    private String getURLConexion() {
        if (base_dato.equals("ORACLE")) {
            // With balanceo "1" the descriptor lists dir_ip and dir_ip2 on the same port and asks
            // the driver to balance between them.
            if (balanceo.equals("1")) {
                url = "jdbc:oracle:thin:@"
                        + "(DESCRIPTION =(LOAD_BALANCE=on)(ADDRESS=(PROTOCOL=TCP)(HOST=" + dir_ip + ")(PORT=" + puerto + "))"
                        + "(ADDRESS=(PROTOCOL=TCP)(HOST=" + dir_ip2 + ")(PORT=" + puerto + "))(CONNECT_DATA=(SERVICE_NAME=" + sid + ")))";
            } else if (balanceo.equals("2")) {
                url = "jdbc:oracle:thin:@"
                        + "(DESCRIPTION =(SDU=11280)(ADDRESS=(PROTOCOL=TCP)(HOST=" + dir_ip + ")(PORT=" + puerto + "))"
                        + "(CONNECT_DATA=(SERVICE_NAME=" + sid + "))) ";
            } else {
                // Example: dir_ip "db1", puerto "1521" and sid "ventas" give
                // jdbc:oracle:thin:@db1:1521:ventas.
                url = "jdbc:oracle:thin:@" + dir_ip + ":" + puerto + ":" + sid;
            }
            System.out.println(url);
            return url;

        } else {
            if (base_dato.equals("POSTGRES")) {
                return "jdbc:postgresql://" + dir_ip + ":" + puerto + "/" + sid;

            } else {
                if (base_dato.equals("MYSQL")) {
                    // This form and the remaining ones append only dir_ip, so any port or database
                    // part has to be included in dir_ip.
                    return "jdbc:mysql://" + dir_ip;

                } else {
                    if (base_dato.equals("SYBASE")) {
                        return "jdbc:sybase:" + dir_ip;

                    } else {
                        if (base_dato.equals("ODBC")) {
                            return "jdbc:odbc:" + dir_ip;

                        }
                    }

                }
            }
        }

        return null;

    }

    /**
     * Reopens through iniciar only when conn is missing or closed, the object is not pooled and
     * reconectar is true; in every other case it returns conn as it is, which may be null or
     * closed. An SQLException from isClosed is printed and the current conn is still returned.
     */
    public Connection getConnection() {
        try {
            
            if (conn == null || conn.isClosed()) {
                if( !isPool() && (reconectar)){

                    iniciar();
                }
            }

        } catch (SQLException e) {
            System.err.println("getConnection" + e.getMessage());

        }

        return conn;

    }

    /**
     * Rethrows after printing, so the caller sees a failed commit and can roll back.
     */
    public void commit() throws SQLException {
        try {
            conn.commit();
        } catch (SQLException ex) {
            System.err.println(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Unlike commit, failures are only printed and never reach the caller.
     */
    public void rollback() {
        try {
            conn.rollback();
        } catch (SQLException sql_exp) {
            System.err.println(sql_exp.getMessage());
        }
    }

    /**
     * Cierra una conexion sin provocar una excepcion.
     *
     * @param conn Conexion a cerrar
     */
    protected void closeQuiet(Connection conn) {
        if (null != conn) { // NO ES NULA ENTONCES CERRARLA
            try {
                conn.close(); // CERRAR CONEXION
            } catch (SQLException e) {
            } // IGNORAR ERROR NO IMPORTA SI SE QUEDA ABIERTA NO
            // SE PUEDE HACER NADA MAS.
        }
    }

    /**
     * Cierra un statement sin provocar una excepcion.
     *
     * @param stm Statement a cerrar
     */
    public void closeQuiet(Statement stm) {
        if (null != stm) { // NO ES NULO ENTONCES CERRARLO
            try {
                stm.close(); // CERRAR STATEMENT
            } catch (SQLException e) {
            } // IGNORAR ERROR NO IMPORTA SI SE QUEDA ABIERTO NO
            // SE PUEDE HACER NADA MAS.
        }
    }

      /**
     * Cierra un Callablestatement sin provocar una excepcion.
     *
     * @param stm Statement a cerrar
     */
    public void closeQuiet(CallableStatement stm) {
        if (null != stm) { // NO ES NULO ENTONCES CERRARLO
            try {
                stm.close(); // CERRAR STATEMENT
            } catch (SQLException e) {
            } // IGNORAR ERROR NO IMPORTA SI SE QUEDA ABIERTO NO
            // SE PUEDE HACER NADA MAS.
        }
    }

    /**
     * Cierra un result set sin provocar excepcion.
     *
     * @param rs ResultSet a cerrar
     */
    public void closeQuiet(ResultSet rs) {
        if (null != rs) { // NO ES NULO ENTONCES CERRARLO
            try {
                rs.close(); // CERRAR RESULTSET
            } catch (SQLException e) {
            } // IGNORAR ERROR NO IMPORTA SI SE QUEDA ABIERTO NO
            // SE PUEDE HACER NADA MAS.
        }
    }

    /**
     * Cierra conexion, statement y result set sin provocar errores
     *
     * @param conn Conexion a cerrar
     * @param stm Statement a cerrar
     * @param rs ResultSet a cerrar
     */
    public void closeQuiet(Connection conn, Statement stm, ResultSet rs) {
        // Closes in reverse order of creation: result set, statement, then connection.
        closeQuiet(rs);
        closeQuiet(stm);
        closeQuiet(conn);
    }

    public void close() {
        // Closes this object's own connection but keeps the reference, so getConnection later sees
        // it as closed.
        if (null != conn) { // NO ES NULA ENTONCES CERRARLA
            try {
                conn.close(); // CERRAR CONEXION
            } catch (SQLException e) {
            } // IGNORAR ERROR NO IMPORTA SI SE QUEDA ABIERTA NO
            // SE PUEDE HACER NADA MAS.
        }
    }

    /**
     * True only when the path exists and the process can read it.
     */
    private static boolean existeFichero(String ruta){
        File f = new File(ruta);
        return f.exists() && f.canRead();
        
    }
    
    /**
     * Static, so it works on any connection; the isClosed check skips already-closed ones and all
     * SQL errors are ignored.
     */
    public static void cerrarConexion(Connection p_conn ){
        try {
        if( null != p_conn && !p_conn.isClosed() ){
            p_conn.close();
        }
        } catch (SQLException e) {
        } 
    }
}
