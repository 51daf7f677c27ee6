/*
 * Opens one JDBC connection from a DataSource found through JNDI, from driver settings in a
 * resource bundle, or from driver settings passed in, and sets its auto-commit mode. Every open
 * path and fechaConexao reach the connection through getConexao, which on Oracle sets session
 * comparison and sort options on each call. Failures return false and leave a message in erro, and
 * a later open replaces the stored connection.
 */
package com.wt.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class Conexao {

   private Connection conexao;
   String erro;

   /**
    * Looks up recursoJDBC as a DataSource name in the given naming context; lookup failures and
    * SQL failures get separate messages.
    */
   public boolean abreConexao(InitialContext contexto, String recursoJDBC, boolean commitAutomatico) {
      boolean retorno = true;
      try {
         DataSource dataSource = (DataSource)contexto.lookup(recursoJDBC);
         setConexao(dataSource.getConnection());
         getConexao().setAutoCommit(commitAutomatico);
         dataSource = null;
      } catch (NamingException ne) {
         setErro("Erro ao localizar recurso JDBC no servidor (Erro: " + ne.getMessage() + ")");
         retorno = false;
      } catch (SQLException sqle) {
         setErro("Erro ao abrir conex\u00E3o com banco de dados (Erro: " + sqle.getMessage() + ")");
         retorno = false;
      } catch (Exception e) {
         setErro("Erro ao abrir conex\u00E3o com banco de dados (Erro: " + e.getMessage() + ")");
         retorno = false;
      }
      return retorno;
   }

   public boolean abreConexao(String caminhoArquivo, boolean commitAutomatico) {
      boolean retorno = true;
      String driver = "";
      String url = "";
      String banco = "";
      String usuario = "";
      String senha = "";
      ResourceBundle arquivoConfiguracao = null;
      try {
         // caminhoArquivo is a bundle base name resolved on the classpath, not a file path; all
         // five keys must exist or getString throws and the open fails, though banco may be empty.
         arquivoConfiguracao = ResourceBundle.getBundle(caminhoArquivo);
         driver = arquivoConfiguracao.getString("driver");
         url = arquivoConfiguracao.getString("url");
         banco = arquivoConfiguracao.getString("banco");
         usuario = arquivoConfiguracao.getString("usuario");
         senha = arquivoConfiguracao.getString("senha");

         if (!banco.equals("")) {
            url = "jdbc:" + url + "/" + banco;
         } else {
            url = "jdbc:" + url;
         }

         // Loads the driver class so DriverManager can find a driver for the URL.
         Class.forName(driver);
         conexao = DriverManager.getConnection(url, usuario, senha);
         getConexao().setAutoCommit(commitAutomatico);
         arquivoConfiguracao = null;
      } catch (SQLException sqle) {
         setErro("Erro ao abrir conex\u00E3o com banco de dados (Erro: " + sqle.getMessage() + ")");
         retorno = false;
         arquivoConfiguracao = null;
      } catch (Exception e) {
         setErro("Erro ao abrir conex\u00E3o com banco de dados (Erro: " + e.getMessage() + ")");
         retorno = false;
         arquivoConfiguracao = null;
      } finally {
         arquivoConfiguracao = null;
      }
      return retorno;
   }

   public boolean abreConexao(String driver, String url, String usuario, String senha, boolean commitAutomatico) {
      boolean retorno = true;
      try {
         Class.forName(driver);
         // url is expected without the jdbc: prefix, which is added here.
         url = "jdbc:" + url;
         conexao = DriverManager.getConnection(url, usuario, senha);
         getConexao().setAutoCommit(commitAutomatico);
      } catch (SQLException sqle) {
         setErro("Erro ao abrir conex\u00E3o com banco de dados (Erro: " + sqle.getMessage() + ")");
         retorno = false;
      } catch (Exception e) {
         setErro("Erro ao abrir conex\u00E3o com banco de dados (Erro: " + e.getMessage() + ")");
         retorno = false;
      }
      return retorno;
   }

   public boolean fechaConexao() {
      boolean retorno = true;
      try {
         // Going through getConexao, an Oracle connection runs the two session statements before
         // it is closed; a null connection fails here and returns false.
         getConexao().close();
      } catch (Exception e) {
         setErro("Erro ao fechar conex\u00E3o com banco de dados (Erro: " + e.getMessage() + ")");
         retorno = false;
      } finally {
         setConexao(null);
      }
      return retorno;
   }

   public Connection getConexao() {
      try {
         // Runs on every call, including the auto-commit setup in each open; a failure is recorded
         // in erro but the connection is still returned, and a null one comes back as null.
         DatabaseMetaData estruturaBanco = conexao.getMetaData();
         // No Oracle, ajusta a sessao para comparacoes e ordenacao sem acentos
         if (estruturaBanco.getDatabaseProductName().equalsIgnoreCase("ORACLE")) {
            PreparedStatement comando = conexao.prepareStatement("ALTER SESSION SET NLS_COMP=LINGUISTIC");
            comando.execute();
            comando.close();
            comando = null;
            comando = conexao.prepareStatement("ALTER SESSION SET NLS_SORT=BINARY_AI");
            comando.execute();
            comando.close();
            comando = null;
         }
         estruturaBanco = null;
      } catch (Exception e) {
         setErro("Erro ao recuperar conex\u00E3o com banco de dados (Erro: " + e.getMessage() + ")");
      }
      return conexao;
   }

   private void setConexao(Connection conexao) {
      this.conexao = conexao;
   }

   public String getErro() {
      return erro;
   }

   private void setErro(String erro) {
      this.erro = erro;
   }
}
