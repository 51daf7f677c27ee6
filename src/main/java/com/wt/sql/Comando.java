/*
 * Wraps one SQL text and its parameter list around a JDBC connection, and runs it either as a
 * prepared statement or as a stored-procedure call, as chosen by setTipoComando. Each run goes
 * through montaComando, which prepares a fresh statement and binds the parameters; executa,
 * executaConsultaCache or executaConsulta then execute it. The first two close everything in their
 * finally blocks, while executaConsulta leaves the statement open behind the returned ResultSet
 * until fechaComando. The execution methods catch their failures, leave a message in erro and
 * return 0 or -1, null or false.
 */
package com.wt.sql;

import com.sun.rowset.CachedRowSetImpl;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.rowset.CachedRowSet;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.rowset.OracleCachedRowSet;

public class Comando {

   /**
    * Holds TipoComando.QUERY or STORED_PROCEDURE; it stays 0 until setTipoComando is called, and 0
    * makes montaComando fail with erro set.
    */
   private int tipoComando;
   /**
    * Set true by the two consulta methods and false by executa before building; it decides whether
    * an Oracle procedure call gets the extra cursor placeholder.
    */
   private boolean possuiRetorno;

   /**
    * Database product name read from the connection's metadata, compared case-insensitively with
    * ORACLE to pick the cursor-based procedure path and OracleCachedRowSet.
    */
   private String tipoBanco;
   private Connection conexao;
   /**
    * Only one of these two is set per run; each execution path clears both so the next run
    * prepares a new statement.
    */
   private PreparedStatement comandoQuery;
   private CallableStatement comandoStoredProcedure;
   /**
    * Raw list of Parametro in the order added; that order is the JDBC position for queries, while
    * procedure calls bind by name.
    */
   private ArrayList parametros;
   private String comandoSQL;
   /**
    * Last failure message, which for build and execution errors includes the stack frames; each
    * failure overwrites it.
    */
   private String erro;

   public Comando(String comandoSQL, Connection conexao) {
      try {
         // Metadata is read before any field is set, so if it throws, only erro records the cause
         // and parametros stays null.
         DatabaseMetaData estruturaBanco = conexao.getMetaData();
         setConexao(conexao);
         setComandoSQL(comandoSQL);
         setTipoBanco(estruturaBanco.getDatabaseProductName());
         setParametros(new ArrayList());
         estruturaBanco = null;
      } catch (Exception e) {
         setErro("Erro ao criar inst\u00E2ncia classe Comando (Erro: " + e.getMessage() + ")");
      }
   }

   /**
    * Parameters accumulate across runs until limpaParametros is called.
    */
   public void adicionaParametro(String nome, int tipoSQL, Object valor) {
      getParametros().add(new Parametro(nome, tipoSQL, valor));
   }

   public void limpaParametros() {
      getParametros().clear();
   }

   public int executa() {
      int retorno = 0;
      try {
         // Marks this run as returning no rows, so an Oracle procedure call gets no cursor
         // placeholder.
         setPossuiRetorno(false);
         if (montaComando()) {
            switch (getTipoComando()) {
               case TipoComando.QUERY:
                  // Returns the row count reported by the driver; if montaComando fails, retorno
                  // stays 0 and only erro tells that failure apart.
                  retorno = getComandoQuery().executeUpdate();
                  getComandoQuery().close();
               break;
               case TipoComando.STORED_PROCEDURE:
                  retorno = getComandoStoredProcedure().executeUpdate();
                  getComandoStoredProcedure().close();
               break;
            }
         }
      } catch (SQLException sqle) {
         // Builds one line per stack frame so erro carries the full trace after the message.
         String buffer = "";
         for (int x = 0; x < sqle.getStackTrace().length; x++) {
            buffer += sqle.getStackTrace()[x].toString() + "\n";
         }
         setErro("Erro ao executar atualiza\u00E7\u00E3o SQL (Erro: " + sqle.getMessage() + "\n" + buffer + ")");
         retorno = -1;
      } catch (Exception e) {
         String buffer = "";
         for (int x = 0; x < e.getStackTrace().length; x++) {
            buffer += e.getStackTrace()[x].toString() + "\n";
         }
         setErro("Erro ao executar atualiza\u00E7\u00E3o SQL (Erro: " + e.getMessage() + "\n" + buffer + ")");
         retorno = -1;
      } finally {
         // Runs on every path and then drops both references, so a later run cannot reach a closed
         // statement.
         fechaAposFalha(getComandoQuery(), getComandoStoredProcedure());
         setComandoQuery(null);
         setComandoStoredProcedure(null);
      }
      return retorno;
   }
   public CachedRowSet executaConsultaCache() {
      CachedRowSet retorno = null;
      ResultSet resultado = null;
      try {
         setPossuiRetorno(true);
         if (montaComando()) {
            // The concrete rowset class follows the product name; any product other than ORACLE
            // gets CachedRowSetImpl.
            if (getTipoBanco().equalsIgnoreCase("ORACLE")) {
               retorno = new OracleCachedRowSet();
            } else {
               retorno = new CachedRowSetImpl();
            }
            switch (getTipoComando()) {
               case TipoComando.QUERY:
                  resultado = getComandoQuery().executeQuery();
                  // populate copies the rows into the rowset, so the result set and statement can
                  // be closed before returning and the caller reads data without an open cursor.
                  retorno.populate(resultado);
                  resultado.close();
                  getComandoQuery().close();
               break;
               case TipoComando.STORED_PROCEDURE:
                  if (getTipoBanco().equalsIgnoreCase("ORACLE")) {
                     getComandoStoredProcedure().execute();
                     // On Oracle the rows come back through the cursor out parameter that
                     // montaComandoStoredProcedure registers as retornoConsulta, not from
                     // executeQuery.
                     resultado = (ResultSet)getComandoStoredProcedure().getObject("retornoConsulta");
                     retorno.populate(resultado);
                     resultado.close();
                     getComandoStoredProcedure().close();
                  } else {
                     resultado = getComandoStoredProcedure().executeQuery();
                     retorno.populate(resultado);
                     resultado.close();
                     getComandoStoredProcedure().close();
                  }
               break;
            }
         }
      } catch (SQLException sqle) {
         String buffer = "";
         for (int x = 0; x < sqle.getStackTrace().length; x++) {
            buffer += sqle.getStackTrace()[x].toString() + "\n";
         }
         setErro("Erro ao executar consulta SQL Cache (Erro: " + sqle.getMessage() + "\n" + buffer + ")");
         retorno = null;
      } catch (Exception e) {
         String buffer = "";
         for (int x = 0; x < e.getStackTrace().length; x++) {
            buffer += e.getStackTrace()[x].toString() + "\n";
         }
         setErro("Erro ao executar consulta SQL Cache (Erro: " + e.getMessage() + "\n" + buffer + ")");
         retorno = null;
      } finally {
         fechaAposFalha(resultado, getComandoQuery(), getComandoStoredProcedure());
         resultado = null;
         setComandoQuery(null);
         setComandoStoredProcedure(null);
      }
      return retorno;
   }
   /**
    * Returns the live ResultSet, so the statement stays open in its field; call fechaComando after
    * reading and before the next run, which would replace that reference.
    */
   public ResultSet executaConsulta() {
      ResultSet retorno = null;
      try {
         setPossuiRetorno(true);
         if (montaComando()) {
            switch (getTipoComando()) {
               case TipoComando.QUERY:
                  retorno = getComandoQuery().executeQuery();
               break;
               case TipoComando.STORED_PROCEDURE:
                  if (getTipoBanco().equalsIgnoreCase("ORACLE")) {
                     getComandoStoredProcedure().execute();
                     // Same cursor out parameter as in executaConsultaCache; here the call
                     // statement stays open until fechaComando.
                     retorno = (ResultSet)getComandoStoredProcedure().getObject("retornoConsulta");
                  } else {
                     retorno = getComandoStoredProcedure().executeQuery();
                  }
               break;
            }
         }
      } catch (SQLException sqle) {
         String buffer = "";
         for (int x = 0; x < sqle.getStackTrace().length; x++) {
            buffer += sqle.getStackTrace()[x].toString() + "\n";
         }
         setErro("Erro ao executar consulta SQL (Erro: " + sqle.getMessage() + "\n" + buffer + ")");
         retorno = null;
      } catch (Exception e) {
         String buffer = "";
         for (int x = 0; x < e.getStackTrace().length; x++) {
            buffer += e.getStackTrace()[x].toString() + "\n";
         }
         setErro("Erro ao executar consulta SQL (Erro: " + e.getMessage() + "\n" + buffer + ")");
         retorno = null;
      }
      return retorno;
   }

   /**
    * Closes only the statement matching tipoComando; if none was prepared, the resulting exception
    * becomes false with erro set, and both references are cleared either way.
    */
   public boolean fechaComando() {
      boolean retorno = true;
      try {
         switch (getTipoComando()) {
            case TipoComando.QUERY:
               getComandoQuery().close();
            break;
            case TipoComando.STORED_PROCEDURE:
               getComandoStoredProcedure().close();
            break;
         }
      } catch (Exception e) {
         setErro("Erro ao fechar comando SQL (Erro: " + e.getMessage() + ")");
         retorno = false;
      } finally {
         setComandoQuery(null);
         setComandoStoredProcedure(null);
      }
      return retorno;
   }

   /**
    * Closes what a failure left open before its reference is dropped. Closing again what is
    * already closed does nothing; a null or a failing close is skipped, so erro keeps the first
    * failure.
    */
   private void fechaAposFalha(AutoCloseable... abertos) {
      for (AutoCloseable aberto : abertos) {
         try {
            aberto.close();
         } catch (Exception e) {
         }
      }
   }

   private boolean montaComando() {
      switch (getTipoComando()) {
         case TipoComando.QUERY:
            return montaComandoQuery();
         case TipoComando.STORED_PROCEDURE:
            return montaComandoStoredProcedure();
         default:
            setErro("Erro ao definir tipo de comando de execu\u00E7\u00E3o no banco de dados.");
            return false;
      }
   }

   private boolean montaComandoQuery() {
      boolean retorno = true;
      try {
         // Scroll-insensitive and read-only, so a returned ResultSet can be moved in both
         // directions; procedure calls use the same options.
         setComandoQuery(getConexao().prepareStatement(getComandoSQL(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
         getComandoQuery().clearParameters();
         for (int x = 0; x < getParametros().size(); x++) {
            Parametro parametro = (Parametro)getParametros().get(x);
            // JDBC positions start at 1, so the first added parameter fills the first placeholder;
            // setObject converts valor using the stored Types code.
            getComandoQuery().setObject((x + 1), parametro.getValor(), parametro.getTipoSQL());
            parametro = null;
         }
      } catch (SQLException sqle) {
         String buffer = "";
         for (int x = 0; x < sqle.getStackTrace().length; x++) {
            buffer += sqle.getStackTrace()[x].toString() + "\n";
         }
         setErro("Erro ao montar comando SQL(Query) (Erro: " + sqle.getMessage() + "\n" + buffer + ")");
         retorno = false;
      } catch (Exception e) {
         String buffer = "";
         for (int x = 0; x < e.getStackTrace().length; x++) {
            buffer += e.getStackTrace()[x].toString() + "\n";
         }
         setErro("Erro ao montar comando SQL(Query) (Erro: " + e.getMessage() + "\n" + buffer + ")");
         retorno = false;
      }
      return retorno;
   }

   private boolean montaComandoStoredProcedure() {
      boolean retorno = true;
      try {
         int x = 0;
         // Builds the call escape; for example, two parameters on Oracle with possuiRetorno give
         // {call name (?, ?, ?)}, and no parameters without a result give {call name ()}.
         String comandoSQL = "{call " + getComandoSQL() + " (";
         for (x = 0; x < getParametros().size(); x++) {
            comandoSQL += (x == 0 ? "?" : ", ?");
         }
         // No Oracle, o cursor de retorno da consulta entra como parametro extra
         if (getTipoBanco().equalsIgnoreCase("ORACLE") && isPossuiRetorno()) {
            comandoSQL += (x == 0 ? "?" : ", ?");
         }
         comandoSQL += ")}";
         setComandoStoredProcedure(getConexao().prepareCall(comandoSQL, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
         getComandoStoredProcedure().clearParameters();
         for (x = 0; x < getParametros().size(); x++) {
            Parametro parametro = (Parametro)getParametros().get(x);
            // Bound by name, so each Parametro name must match a parameter the procedure declares,
            // and list order does not matter here.
            getComandoStoredProcedure().setObject(parametro.getNome(), parametro.getValor(), parametro.getTipoSQL());
            parametro = null;
         }
         if (getTipoBanco().equalsIgnoreCase("ORACLE") && isPossuiRetorno()) {
            // The cursor is registered by name too, so an Oracle procedure used by the consulta
            // methods must declare an out parameter called retornoConsulta.
            getComandoStoredProcedure().registerOutParameter("retornoConsulta", OracleTypes.CURSOR);
         }
      } catch (SQLException sqle) {
         String buffer = "";
         for (int x = 0; x < sqle.getStackTrace().length; x++) {
            buffer += sqle.getStackTrace()[x].toString() + "\n";
         }
         setErro("Erro ao montar comando SQL(StoredProcedure) (Erro: " + sqle.getMessage() + "\n" + buffer + ")");
         retorno = false;
      } catch (Exception e) {
         String buffer = "";
         for (int x = 0; x < e.getStackTrace().length; x++) {
            buffer += e.getStackTrace()[x].toString() + "\n";
         }
         setErro("Erro ao montar comando SQL(StoredProcedure) (Erro: " + e.getMessage() + "\n" + buffer + ")");
         retorno = false;
      }
      return retorno;
   }

   private Connection getConexao() {
      return conexao;
   }

   private void setConexao(Connection conexao) {
      this.conexao = conexao;
   }

   private int getTipoComando() {
      return tipoComando;
   }

   public void setTipoComando(int tipoComando) {
      this.tipoComando = tipoComando;
   }

   private String getComandoSQL() {
      return comandoSQL;
   }

   /**
    * Public, so one instance can run another statement; the parameter list is kept until
    * limpaParametros.
    */
   public void setComandoSQL(String comandoSQL) {
      this.comandoSQL = comandoSQL;
   }

   private ArrayList getParametros() {
      return parametros;
   }

   private void setParametros(ArrayList parametros) {
      this.parametros = parametros;
   }
   
   private PreparedStatement getComandoQuery() {
      return comandoQuery;
   }

   private void setComandoQuery(PreparedStatement comandoQuery) {
      this.comandoQuery = comandoQuery;
   }

   private CallableStatement getComandoStoredProcedure() {
      return comandoStoredProcedure;
   }

   private void setComandoStoredProcedure(CallableStatement comandoStoredProcedure) {
      this.comandoStoredProcedure = comandoStoredProcedure;
   }

   public String getTipoBanco() {
      return tipoBanco;
   }

   /**
    * Overrides the product name read in the constructor, which changes every ORACLE check in later
    * runs.
    */
   public void setTipoBanco(String tipoBanco) {
      this.tipoBanco = tipoBanco;
   }

   public String getErro() {
      return erro;
   }

   private void setErro(String erro) {
      this.erro = erro;
   }

   private boolean isPossuiRetorno() {
      return possuiRetorno;
   }

   private void setPossuiRetorno(boolean possuiRetorno) {
      this.possuiRetorno = possuiRetorno;
   }
}
