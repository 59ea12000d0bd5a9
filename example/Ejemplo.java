import com.miroren.conexion.Conexion;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Ejemplo de uso: abre la conexion desde un archivo de propiedades,
 * registra una visita, confirma y muestra cuantas hay.
 */
public class Ejemplo {

    public static void main(String[] args) throws Exception {
        // Mode 1 reads a properties file path; the tests pass a URL with mode 2. Running without
        // an argument throws ArrayIndexOutOfBoundsException.
        Conexion conexion = new Conexion(1, args[0]);
        Statement stm = conexion.getConnection().createStatement();
        stm.execute("create table if not exists visitas (fecha timestamp)");
        PreparedStatement ps = conexion.getConnection().prepareStatement("insert into visitas values (current_timestamp)");
        conexion.executeUpdate(ps);
        // Other sessions see the insert only after this commit.
        conexion.commit();
        conexion.closeQuiet(ps);
        ResultSet rs = stm.executeQuery("select count(*) from visitas");
        rs.next();
        System.out.println("Visitas: " + rs.getInt(1));
        conexion.closeQuiet(conexion.getConnection(), stm, rs);
    }
}
