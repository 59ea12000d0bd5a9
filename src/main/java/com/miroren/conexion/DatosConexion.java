/*
 * Plain holder for connection settings: database key, credentials, two hosts, port, service name
 * and balancing mode, each with a getter and setter and no checks. Conexion(DatosConexion) copies
 * these fields and connects at once.
 */
package com.miroren.conexion;

public class DatosConexion {

    /**
     * Database key such as "ORACLE"; Conexion passes it to getNombreDriver, while base_dato drives
     * the URL, so the two normally match.
     */
    private String driver = null;
    private String usuario = null;
    private String clave = null;
    private String base_dato = null;
    private String dir_ip = null;
    private String dir_ip2 = null;
    private String puerto = null;
    private String sid = null;
    /**
     * Same meaning as in Conexion: "1" for two balanced hosts, "2" for the single-host descriptor,
     * anything else the short form.
     */
    private String balanceo;
    /**
     * Not copied by Conexion(DatosConexion), which builds its own URL from the other fields.
     */
    private String url;

    public String getBalanceo() {
        return balanceo;
    }

    public void setBalanceo(String balanceo) {
        this.balanceo = balanceo;
    }

    public String getBase_dato() {
        return base_dato;
    }

    public void setBase_dato(String base_dato) {
        this.base_dato = base_dato;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getDir_ip() {
        return dir_ip;
    }

    public void setDir_ip(String dir_ip) {
        this.dir_ip = dir_ip;
    }

    public String getDir_ip2() {
        return dir_ip2;
    }

    public void setDir_ip2(String dir_ip2) {
        this.dir_ip2 = dir_ip2;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getPuerto() {
        return puerto;
    }

    public void setPuerto(String puerto) {
        this.puerto = puerto;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }
    
    
}
