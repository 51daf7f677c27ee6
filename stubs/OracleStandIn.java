/*
 * Plain stand-in for an Oracle server, for the tests only: no Oracle server can run here.
 * A JDBC driver for URLs jdbc:oraclestandin:<rest> that opens jdbc:<rest> (the MariaDB of the
 * tests) and hands that connection out as Oracle: its metadata names the product "Oracle", an
 * ALTER SESSION statement runs nothing, and a call with an OracleTypes.CURSOR OUT parameter runs
 * on MariaDB without the cursor's placeholder and hands the procedure's rows back through
 * getObject of the cursor's name. Everything else, and all the real work, is MariaDB's.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleTypes;

public class OracleStandIn implements Driver {

   private static final String PREFIXO = "jdbc:oraclestandin:";

   static {
      try {
         DriverManager.registerDriver(new OracleStandIn());
      } catch (SQLException sqle) {
         throw new ExceptionInInitializerError(sqle);
      }
   }

   public boolean acceptsURL(String url) {
      return url.startsWith(PREFIXO);
   }

   public Connection connect(String url, Properties info) throws SQLException {
      if (!acceptsURL(url)) {
         return null;
      }
      Connection conexao = DriverManager.getConnection("jdbc:" + url.substring(PREFIXO.length()), info);
      return proxy(Connection.class, (objeto, metodo, args) -> {
         switch (metodo.getName()) {
            case "getMetaData":
               DatabaseMetaData estruturaBanco = conexao.getMetaData();
               return proxy(DatabaseMetaData.class, (objetoMeta, metodoMeta, argsMeta) ->
                     metodoMeta.getName().equals("getDatabaseProductName") ? "Oracle" : invoca(estruturaBanco, metodoMeta, argsMeta));
            case "prepareStatement":
               if (((String)args[0]).toUpperCase().startsWith("ALTER SESSION")) {
                  return proxy(PreparedStatement.class, (objetoSessao, metodoSessao, argsSessao) ->
                        metodoSessao.getReturnType() == boolean.class ? false : null);
               }
            break;
            case "prepareCall":
               return proxy(CallableStatement.class, new Chamada(conexao, args));
         }
         return invoca(conexao, metodo, args);
      });
   }

   /**
    * A CallableStatement that keeps the by-name values and the cursor's name until it is executed.
    */
   private static class Chamada implements InvocationHandler {

      private final Connection conexao;
      private final Object[] argsPrepareCall;
      private final Map<String, Object[]> parametros = new LinkedHashMap<>();
      private String cursor;
      private CallableStatement comando;
      private ResultSet retornoCursor;

      Chamada(Connection conexao, Object[] argsPrepareCall) {
         this.conexao = conexao;
         this.argsPrepareCall = argsPrepareCall;
      }

      public Object invoke(Object objeto, Method metodo, Object[] args) throws Throwable {
         switch (metodo.getName()) {
            case "clearParameters":
               parametros.clear();
               return null;
            case "setObject":
               parametros.put((String)args[0], args);
               return null;
            case "registerOutParameter":
               // Only a CURSOR registration is kept. Other OUT registrations are never passed to
               // MariaDB, whereas Oracle's CallableStatement registers each of them.
               if ((Integer)args[1] == OracleTypes.CURSOR) {
                  cursor = (String)args[0];
               }
               return null;
            case "execute":
            case "executeQuery":
            case "executeUpdate":
               String comandoSQL = (String)argsPrepareCall[0];
               if (cursor != null) {
                  // The cursor's placeholder is the last one.
                  comandoSQL = comandoSQL.replaceFirst("(, )?\\?\\)\\}$", ")}");
               }
               comando = conexao.prepareCall(comandoSQL, (Integer)argsPrepareCall[1], (Integer)argsPrepareCall[2]);
               for (Object[] parametro : parametros.values()) {
                  // The stored by-name values are replayed with their SQL types only now, on the
                  // call prepared with the trimmed SQL.
                  comando.setObject((String)parametro[0], parametro[1], (Integer)parametro[2]);
               }
               Object retorno = invoca(comando, metodo, args);
               if (cursor != null) {
                  retornoCursor = comando.getResultSet();
               }
               return retorno;
            case "getObject":
               return args[0].equals(cursor) ? retornoCursor : invoca(comando, metodo, args);
            case "close":
               if (comando != null) {
                  comando.close();
               }
               return null;
         }
         return invoca(comando, metodo, args);
      }
   }

   private static Object invoca(Object alvo, Method metodo, Object[] args) throws Throwable {
      try {
         return metodo.invoke(alvo, args);
      } catch (InvocationTargetException ite) {
         throw ite.getCause();
      }
   }

   @SuppressWarnings("unchecked")
   private static <T> T proxy(Class<T> tipo, InvocationHandler tratador) {
      return (T)Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] {tipo}, tratador);
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
      return new DriverPropertyInfo[0];
   }

   public int getMajorVersion() {
      return 1;
   }

   public int getMinorVersion() {
      return 0;
   }

   public boolean jdbcCompliant() {
      return false;
   }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException {
      throw new SQLFeatureNotSupportedException();
   }
}
