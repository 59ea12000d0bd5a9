/*
 * Tags the current Oracle session with a module and action name through
 * dbms_application_info.set_module, using the connection given at construction.
 */
package dao;

import com.miroren.conexion.Conexion;

import java.sql.CallableStatement;

public class DAOTransacciones{
	
	private Conexion lc_conexion = null;
    public DAOTransacciones(Conexion con) {
        this.lc_conexion = con;
    }
    
	public String registrarModulo(String ps_modulo, String ps_accion){
		CallableStatement l_clStmt = null;
		String ls_valorRetorno = null;
		try {
			// The first placeholder takes the module name and the second takes the action name.
			String ls_sql = "{call dbms_application_info.set_module(?,?)}";
			l_clStmt = this.lc_conexion.getConnection().prepareCall(ls_sql);
			l_clStmt.setString(1, ps_modulo);
			l_clStmt.setString(2, ps_accion);
			l_clStmt.execute();
		}catch (Exception ex) {
			System.err.println(ex.getMessage());
		}finally{
			// The statement is closed whether or not the call succeeded.
			this.lc_conexion.closeQuiet(l_clStmt);
			return ls_valorRetorno;
		}
	}
}
